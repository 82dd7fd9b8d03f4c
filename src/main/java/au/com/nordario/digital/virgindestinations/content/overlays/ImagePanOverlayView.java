/*
 * Shows a pannable, zoomable asset in part of an article page and keeps it hidden until tapped.
 * The constructor injects its factories and wraps the asset in a content view: a single AssetView
 * for a raster asset, or a CrossfadeView of two AssetViews for a PDF. It places that view inside a
 * ScrollView2D, derives the scale limits and starting scroll from the overlay bounds, asset size
 * and initial viewport, and then hides the content. A single tap shows it, while a double tap or
 * loss of focus hides it and resets scale and scroll. Lifecycle steps are passed on to the content
 * view.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.ImagePanOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.PdfAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.RasterAsset;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.content.AssetView;
import au.com.nordario.digital.virgindestinations.content.CrossfadeView;
import au.com.nordario.digital.virgindestinations.content.IContent;
import au.com.nordario.digital.virgindestinations.content.LoadPriority;
import au.com.nordario.digital.virgindestinations.content.RendererFactory;
import au.com.nordario.digital.virgindestinations.content.ScrollView2D;
import au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegate;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * OverlayView for Pannable overlays that take up only part of the window
 */
public class ImagePanOverlayView implements IOverlayView {
    /**
     * These fields are filled by the graph's inject call in the constructor, and are
     * package-visible so the generated adapter can assign them.
     */
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject RendererFactory _rendererFactory;
    @Inject ViewFactory _viewFactory;

    private final Article _article;
    private final ImagePanOverlay _overlay;
    private final IContent _contentView;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ScrollView2D _scrollView;
    private final boolean _scalingEnabled;
    /**
     * The scroll position restored on every hide is computed once, from the initial viewport and
     * the anchor point.
     */
    private final int _initialScrollX;
    private final int _initialScrollY;

    public ImagePanOverlayView(CollectionContext context, Article article, ImagePanOverlay imagePanOverlay, SignalFactory signalFactory) {
        if (context == null || article == null || imagePanOverlay == null) {
            throw new IllegalArgumentException("Context, article, and overlay must not be null");
        }

        // This must run before the content and scroll views are built, because both use the
        // injected factories.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = imagePanOverlay;

        Rect initialViewport;
        // Without an initial viewport, the whole asset is the starting view.
        if (_overlay.initialViewport == null) {
            initialViewport = new Rect(0, 0, _overlay.asset.size.width, _overlay.asset.size.height);
        } else {
            initialViewport = _overlay.initialViewport;
        }

        // create the asset view...raster assets are treated as images and PDF assets
        // as non-images.
        if (_overlay.asset instanceof RasterAsset) {
            _contentView = new AssetView(context.getActivity(), _overlay.asset,
                    _rendererFactory.rendererForAsset(article, _overlay.asset),
                    LoadPriority.ContentType.OVERLAY, signalFactory);
        } else if (_overlay.asset instanceof PdfAsset) {
            // A PDF gets two views of the same asset: one from the general asset renderer, and one
            // from a PDF renderer loaded at OVERLAY_VIEWPORT priority. A CrossfadeView combines
            // the two.
            AssetView foreground = new AssetView(context.getActivity(), _overlay.asset,
                    _rendererFactory.rendererForAsset(article, _overlay.asset),
                    LoadPriority.ContentType.OVERLAY, signalFactory);
            AssetView viewport = new AssetView(context.getActivity(), _overlay.asset,
                    _rendererFactory.rendererForPdfAsset(article, (PdfAsset) _overlay.asset, true, true),
                    LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);
            _contentView = new CrossfadeView(context.getActivity(), LoadPriority.ContentType.OVERLAY, null,
                                                foreground, viewport, signalFactory, 200);
        }
        else {
            throw new IllegalArgumentException("Unhandled asset type " + _overlay.asset);
        }

        // Each visibility step runs the overlay's own handling first and then forwards the same
        // step to the content view, so both move through the lifecycle together.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation direction) {
                super.onNear(subPriority, direction);
                _contentView.getLifecycleDelegate().onNear(subPriority, direction);
            }

            @Override
            public void onFar(int subPriority, WindowLocation direction) {
                super.onFar(subPriority, direction);
                _contentView.getLifecycleDelegate().onFar(subPriority, direction);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Losing focus hides the content and resets its scale and scroll.
                setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Reports full readiness whatever state the content view is in.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        // construct the scroll view
        _scrollView = _viewFactory.createScrollView(context.getActivity());
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        float overlayWidth = _overlay.bounds.width();
        float overlayHeight = _overlay.bounds.height();

        // Chunk scale is asset size over overlay size: a 1600x900 asset in a 400x300 overlay gives
        // 4 across and 3 down.
        float chunkScaleX = _overlay.asset.size.width / overlayWidth;
        float chunkScaleY = _overlay.asset.size.height / overlayHeight;
        //default tile size is the same as overlay size
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, _overlay.bounds.width(), chunkScaleX,
                _overlay.bounds.height(), chunkScaleY);

        // The minimum scale is the larger of the two fill ratios, capped at 1, so zooming out
        // stops once the asset just covers the overlay. For example, 400/1600 = 0.25 and 300/900 =
        // 0.333 give 0.333. An asset no larger than the overlay in at least one direction gives 1.
        float minScale = Math.max(overlayWidth / (float) _overlay.asset.size.width,
                                  overlayHeight / (float) _overlay.asset.size.height);
        minScale = Math.min(minScale, 1);

        float maxScale = 1;

        // The default scale fits the initial viewport the same way and is then clamped into the
        // limits: an 800x600 viewport in the 400x300 overlay gives 0.5.
        float defaultScale = Math.max(overlayWidth / initialViewport.width(),
                                      overlayHeight / initialViewport.height());

        defaultScale = Math.max(defaultScale, minScale);
        defaultScale = Math.min(defaultScale, maxScale);

        _scrollView.addView(_contentView.getView(), 0,
                            new RelativeLayout.LayoutParams(_overlay.asset.size.width, _overlay.asset.size.height));

        // Zooming is allowed only when the limits differ, which means minScale fell below 1;
        // setOverlayEnabled reuses this flag when showing the content.
        _scalingEnabled = (minScale != maxScale);
        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(minScale, maxScale, defaultScale, true);
        _scrollView.setDoubletapEnabled(false);

        // calculate the initial scroll against the overlay bounds...
        int initialScrollX = initialViewport.left;
        // The anchor point shifts the starting scroll by its share of the size lost to zooming
        // out, and the sum is truncated to int. With left 100, anchor x 0.5, width 400 and scale
        // 0.5, the start is 100 + 0.5 * 400 * -0.5 = 0.
        initialScrollX += (_overlay.anchorPoint.x * overlayWidth * (defaultScale - 1));
        _initialScrollX = initialScrollX;

        int initialScrollY = initialViewport.top;
        initialScrollY += (_overlay.anchorPoint.y * overlayHeight * (defaultScale - 1));
        _initialScrollY = initialScrollY;

        // disable scroll view scrollbar painting
        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap is reported as consumed only when it changes visibility; every other tap
                // returns false.
                boolean consumed = false;
                // if hidden use single tap to show overlay
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    consumed = true;
                    setOverlayEnabled(true);
                }
                return consumed;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                boolean consumed = false;
                // if were visible use double tap to hide overlay
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    consumed = true;
                    setOverlayEnabled(false);
                }
                return consumed;
            }
        });


        // The content starts hidden, at its default scale and starting scroll, until the first
        // single tap.
        setOverlayEnabled(false);
    }

    /**
     * Shows the overlay content, or hides it and resets its scale and scroll position.
     */
    private void setOverlayEnabled(boolean enabled) {
        if (enabled) {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            _scrollView.setScalingEnabled(_scalingEnabled);
        } else {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            // Hiding returns to the default scale and ends any running animation before scrolling
            // back to the starting position, so the next show begins from the same view.
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY, false, true);
        }
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * The layer type and memory estimate come from the content view, which the scroll view only
     * holds.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return _contentView.setLayerType(layerType);
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState humanFriendlyGoalstate) {
        return _contentView.getMemoryEstimate(humanFriendlyGoalstate);
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
