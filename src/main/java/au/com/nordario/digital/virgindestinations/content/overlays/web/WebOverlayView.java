/*
 * Shows a web overlay of an article inside a scalable page, built on DpsAbstractWebView. The
 * constructor copies the overlay's uri and display flags into inherited fields and creates a
 * lifecycle delegate from the injected factory. It then calls postConstructInitialize and pins the
 * web view's scaling pivot to its top-left corner. When the page zooms, setScalingFactor scales
 * the inner web view and divides its layout size by the same factor, so the visible size stays as
 * laid out.
 */
package au.com.nordario.digital.virgindestinations.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import au.com.nordario.digital.virgindestinations.analytics.OverlayTracker;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.WebviewOverlay;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.content.IScalableContent;
import au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegateFactory;
import au.com.nordario.digital.virgindestinations.content.overlays.IOverlayDataStore;
import au.com.nordario.digital.virgindestinations.content.overlays.IOverlayView;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements IScalableContent, IOverlayView
{
	@Inject
	ContentLifecycleDelegateFactory     _contentLifecycleDelegateFactory;
	private final WebviewOverlay     _overlay;
	private final OverlayTracker     _tracker;
    /**
     * Last applied zoom relative to the anchor; it starts at 0, so the first call with any nonzero
     * ratio is applied.
     */
    private       float              _localScalingFactor;

    /**
     * Layout width and height captured on the first scale with a positive value; values below 1
     * are not kept, so they are read again on later calls.
     */
    private int _origWidth;
    private int _origHeight;


	public WebOverlayView(CollectionContext collectionContext, Article article, WebviewOverlay overlay, IOverlayDataStore overlayDataStore,
						  SignalFactory signalFactory, ThreadUtils threadUtils)
	{
		super(collectionContext, article, overlay.id, article.isMigrated());
		_overlay = overlay;
		// One tracker per view, built from the overlay, its article and the collection element of
		// the context.
		_tracker = new OverlayTracker(overlay, article, collectionContext.getCollectionElement());

		// These inherited fields are set ahead of postConstructInitialize, so they are in place
		// when it runs.
		_uri = _overlay.uri;
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;
		_userInteractionEnabled = _overlay.userInteractionEnabled;
		// Reads the injected factory, so the field must already be set when construction reaches
		// this line; a null field throws NullPointerException here.
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay,
				_context, _backgroundExecutor, signalFactory, threadUtils);

        postConstructInitialize();

        if (_overlay.contentDescriptionForAutomation != null) {
            _dpsCordovaWebView.getView().setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // A pivot of (0, 0) makes setScaleX/Y grow the view from its top-left corner rather than
        // its centre, keeping its origin fixed while zooming.
        _dpsCordovaWebView.getView().setPivotX( 0 );
        _dpsCordovaWebView.getView().setPivotY( 0 );
	}

    public WebviewOverlay getArticleOverlay() {
        return _overlay;
    }

	@Override
	public void unloadContent() {
		super.unloadContent();
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		// Throws ClassCastException if the inherited content element is not an Article.
		return (Article) _contentElement;
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean isScaling) {
		// no op
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect currentViewport, boolean includeInContentStore) {

        // Kept so that a repeated call with the same ratio does no work.
        float prevScaleFactor = _localScalingFactor;

        // We only care about the difference after the last anchor
        _localScalingFactor = scalingFactor/anchorScalingFactor;

        // Float.compare is used for an exact equality test that also handles NaN consistently.
        if (Float.compare(_localScalingFactor, prevScaleFactor) != 0)
        {
            View webView = _dpsCordovaWebView.getView();
            webView.setScaleX(_localScalingFactor);
            webView.setScaleY(_localScalingFactor);

            if (webView.getLayoutParams() != null)
            {
                if (_origHeight < 1)
                {
                    _origHeight = webView.getLayoutParams().height;
                }

                if (_origWidth < 1)
                {
                    _origWidth = webView.getLayoutParams().width;

                }

                // Dividing undoes the scale in layout: with an anchor of 2 and a factor of 3 the
                // ratio is 1.5, and a 600-pixel original width becomes round(600 / 1.5) = 400,
                // which draws as 600 once scaled. Sizes below 1, such as MATCH_PARENT (-1) or
                // WRAP_CONTENT (-2), are left unchanged.
                webView.getLayoutParams().height = _origHeight < 1 ? _origHeight : Math.round(_origHeight / _localScalingFactor);
                webView.getLayoutParams().width = _origWidth < 1 ? _origWidth : Math.round(_origWidth / _localScalingFactor);
            }

        }
	}


    public OverlayTracker getTracker() {
        return _tracker;
    }
}
