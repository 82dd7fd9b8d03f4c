/*
 * Web view for one HTML article. The constructor records the article's index URI and starting
 * anchor, then creates the lifecycle delegate from the injected factory. navToNamedAnchor later
 * changes the anchor and reloads at once when content has already been loaded.
 */
package au.com.nordario.digital.virgindestinations.content;

import android.net.Uri;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegateFactory;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * Web view showing an HTML article: loads the article's index URI, optionally at a named anchor,
 * as its HtmlAssetLifecycleDelegate moves it in and out of view.
 */
public class HtmlAssetView extends DpsAbstractWebView {

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    /**
     * @param uri URI of the article's HTML index
     * @param namedAnchor anchor to open the article at, or null
     * @param isMigrated whether the article is a migrated HTML article
     */
    public HtmlAssetView(CollectionContext collectionContext, CollectionElement collectionElement, Uri uri, LoadPriority.ContentType contentType,
                         String namedAnchor, SignalFactory signalFactory, boolean isMigrated) {
        super(collectionContext, collectionElement.getContentElement(), collectionElement.getContentElement().getId(), isMigrated);
        _uri = uri;
        // A null anchor is stored as given here, unlike in navToNamedAnchor, which ignores null.
        _namedAnchor.set(namedAnchor);
        // The injected factory is set by the super constructor's graph injection.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, contentType, signalFactory, _threadUtils);

        // Runs after the URI, the anchor and the lifecycle delegate are all assigned.
        postConstructInitialize();
    }

    /**
     * Shows the given named anchor: loaded content is loaded again at that anchor, otherwise the
     * anchor is used by the next load.
     */
    public void navToNamedAnchor(String namedAnchor) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "navToNamedAnchor(%s) for HtmlAssetView: %s", namedAnchor, _uri);
        // A null anchor changes nothing and triggers no reload.
        if (namedAnchor != null) {
            _namedAnchor.set(namedAnchor);
            // The reload happens only once content has loaded and the Cordova web view exists;
            // otherwise the new anchor waits for the next load.
            if (_hasLoaded && _dpsCordovaWebView != null) {
                reloadContent();
            }
        }
    }
}
