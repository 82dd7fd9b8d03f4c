/*
 * Dagger provider binding that builds WebViewClientFactory with its no-argument constructor and
 * injects no members. The true flag marks it singleton, so get returns a new factory on each call
 * and the linker caches one instance.
 */
package au.com.nordario.digital.virgindestinations.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * The {@link javax.inject.Provider} for the {@link WebViewClientFactory}
 */
public final class WebViewClientFactory$$InjectAdapter
        extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {

    public WebViewClientFactory$$InjectAdapter() {
        super("au.com.nordario.digital.virgindestinations.webview.WebViewClientFactory",
                "members/au.com.nordario.digital.virgindestinations.webview.WebViewClientFactory",
                true,
                WebViewClientFactory.class);
    }

    @Override
    public WebViewClientFactory get() {
        WebViewClientFactory result = new WebViewClientFactory();
        return result;

    }
}
