/*
 * Singleton, constructor-injected factory that wraps each Article in a new InAppBrowserClient;
 * nothing is cached per article.
 */
package au.com.nordario.digital.virgindestinations.webview;

import au.com.nordario.digital.virgindestinations.model.Article;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory {
    
    @Inject
    public WebViewClientFactory() {
    }
    
    public InAppBrowserClient createInAppBrowserClient(Article article) {
        return new InAppBrowserClient(article);
    }

}
