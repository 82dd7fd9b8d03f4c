/*
 * Fills the injectable fields of an existing DpsSystemWebView from the application's object graph.
 * The linker first calls attach, which looks up one binding per dependency by its fully qualified
 * type name, plus a binding for the SystemWebView superclass members. getDependencies then reports
 * all seven as member-injection dependencies. injectMembers copies an instance from each binding
 * into the matching field and finishes by injecting the superclass. Every binding field stays null
 * until attach has run, so injectMembers depends on that order.
 */
package au.com.nordario.digital.virgindestinations.webview;

import au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebView;

/**
 * A {@code dagger.internal.Binding} for {@code DpsSystemWebView}.
 *
 */
public final class DpsSystemWebView$$InjectAdapter extends Binding<DpsSystemWebView>
    implements MembersInjector<DpsSystemWebView>
{
    /**
     * Binding fields hold what attach resolved; each is used only by injectMembers.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<DpsGestureDetector> _centralGestureDetector;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<ThreadUtils> _threadUtils;
    /**
     * Resolved under a "members/" key, so it injects the superclass's fields rather than providing
     * an instance.
     */
    private Binding<SystemWebView> supertype;

    public DpsSystemWebView$$InjectAdapter()
    {
        // A null provide key makes this binding inject members of a view built elsewhere; it never
        // constructs one. False means it is not a singleton.
        super(null, "members/au.com.nordario.digital.virgindestinations.webview.DpsSystemWebView", false,
              DpsSystemWebView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Each request names DpsSystemWebView as the requiring class and uses this adapter's class
        // loader, so all keys resolve against the same loader.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
            "au.com.nordario.digital.virgindestinations.signal.SignalFactory", DpsSystemWebView.class,
            getClass().getClassLoader());
        _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding(
            "au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector",
            DpsSystemWebView.class,
            getClass().getClassLoader());
        _backgroundExecutor =
            (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor",
                                                                DpsSystemWebView.class,
                                                                getClass().getClassLoader());

        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils",
                                                                      DpsSystemWebView.class,
                                                                      getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils",
                                                                    DpsSystemWebView.class,
                                                                    getClass().getClassLoader());
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.web.WebViewUtils",
                                                                      DpsSystemWebView.class,
                                                                      getClass().getClassLoader());
        // Unlike the field requests, this one passes two extra flags with the members key,
        // relaxing the requirements for linking the superclass's member injector.
        supertype = (Binding<SystemWebView>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebView", DpsSystemWebView.class,
                                                                   getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Everything goes into the member-injection set and getBindings stays empty, because
        // nothing here is injected through a constructor.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_centralGestureDetector);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DpsSystemWebView object)
    {
        object._signalFactory = _signalFactory.get();
        object._centralGestureDetector = _centralGestureDetector.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        object._webViewUtils = _webViewUtils.get();
        // Superclass members are injected last, after this class's own six fields have been
        // assigned.
        supertype.injectMembers(object);
    }
}
