/*
 * Dagger members injector for DpsAbstractWebView that fills its five protected @Inject fields.
 * attach asks the linker for each binding by its fully qualified type key, getDependencies lists
 * all five as members-injection dependencies so the graph can check them, and injectMembers
 * assigns each binding's instance to the matching field. attach has to run before injectMembers,
 * since the binding fields start out null.
 */
package au.com.nordario.digital.virgindestinations.webview;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for
 * {@code au.com.nordario.digital.virgindestinations.webview.DpsAbstractWebView}.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView>
		implements MembersInjector<DpsAbstractWebView> {
	private Binding<BackgroundExecutor> _backgroundExecutor;
	private Binding<DpsCordovaWebViewFactory> _dpsCordovaWebViewFactory;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<SignalFactory> _signalFactory;
	private Binding<ThreadUtils> _threadUtils;

	public DpsAbstractWebView$$InjectAdapter() {
		// No provide key is given, so this binding only injects members into an existing instance;
		// the abstract class is never constructed here.
		super(null, "members/au.com.nordario.digital.virgindestinations.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", DpsAbstractWebView.class, getClass().getClassLoader());
		_backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", DpsAbstractWebView.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", DpsAbstractWebView.class, getClass().getClassLoader());
		_dpsCordovaWebViewFactory = (Binding<DpsCordovaWebViewFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.webview.DpsCordovaWebViewFactory", DpsAbstractWebView.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Only the members set is filled and getBindings stays untouched, because no constructor
		// injection happens.
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_backgroundExecutor);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_dpsCordovaWebViewFactory);
	}

	@Override
	public void injectMembers(DpsAbstractWebView object) {
		// Fields are assigned directly, which works because they are protected and this adapter
		// lives in the same package.
		object._signalFactory = _signalFactory.get();
		object._backgroundExecutor = _backgroundExecutor.get();
		object._networkUtils = _networkUtils.get();
		object._threadUtils = _threadUtils.get();
		object._dpsCordovaWebViewFactory = _dpsCordovaWebViewFactory.get();
	}

}
