/*
 * Dagger binding that can both create InAppBrowserFragment instances and inject existing ones.
 * attach resolves the WebViewUtils, ExternalIntentHandler and WebViewClientFactory bindings, and
 * getDependencies lists them as members-injection dependencies. get builds a fragment with the
 * no-argument constructor and then calls injectMembers. Because that constructor already injects
 * itself from the application graph, fragments obtained through get have their fields assigned
 * twice.
 */
package au.com.nordario.digital.virgindestinations.webview;

import au.com.nordario.digital.virgindestinations.utils.ExternalIntentHandler;
import au.com.nordario.digital.virgindestinations.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code members/au.com.nordario.digital.virgindestinations.webview.InAppBrowserFragment}
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements Provider<InAppBrowserFragment>, MembersInjector<InAppBrowserFragment> {
	private Binding<WebViewUtils> _webViewUtils;
	private Binding<ExternalIntentHandler> _externalIntentHandler;
	private Binding<WebViewClientFactory> _webViewClientFactory;

	public InAppBrowserFragment$$InjectAdapter() {
		// The non-null first key is the provide key that lets this binding supply the fragment by
		// type, unlike the members-only adapters.
		super("au.com.nordario.digital.virgindestinations.webview.InAppBrowserFragment", "members/au.com.nordario.digital.virgindestinations.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
	}

	@Override
	public void attach(Linker linker) {
		_webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.web.WebViewUtils", InAppBrowserFragment.class, getClass().getClassLoader());
		_externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ExternalIntentHandler", InAppBrowserFragment.class, getClass().getClassLoader());
		_webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.webview.WebViewClientFactory", InAppBrowserFragment.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_webViewUtils);
		injectMembersBindings.add(_externalIntentHandler);
		injectMembersBindings.add(_webViewClientFactory);
	}

	@Override
	public InAppBrowserFragment get() {
		// Fragments need a public no-argument constructor, which is the one used here.
		InAppBrowserFragment result = new InAppBrowserFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(InAppBrowserFragment object) {
		object._webViewUtils = _webViewUtils.get();
		object._externalIntentHandler = _externalIntentHandler.get();
		object._webViewClientFactory = _webViewClientFactory.get();
	}

}
