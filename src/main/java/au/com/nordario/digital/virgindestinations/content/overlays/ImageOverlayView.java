/*
 * Draws an image or PDF overlay asset inside a view in one of two modes. With asset scaling on, it
 * hands drawing and resizing to AssetView. Otherwise the constructor fixes the asset's crop size
 * and the overlay's window size, and passes them to the renderer along with the scaling and
 * justification settings. onSizeChanged keeps the screen rectangle and the renderer window in step
 * with the view. onDraw takes the newest posted bitmap, calls updateRects to work out where it
 * lands, and then paints it and the margins around it.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.ImageOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.PdfAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.RasterAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.ScalingBehavior;
import au.com.nordario.digital.virgindestinations.content.AbstractRenderer;
import au.com.nordario.digital.virgindestinations.content.AssetView;
import au.com.nordario.digital.virgindestinations.content.LoadPriority;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.image.RefCountedPdfBitmap;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView {
    private final Background _background = new Background();

    /**
     * The screen, crop and overlay rectangles and both dimensions exist only when asset scaling is
     * off; otherwise they stay null, and onSizeChanged and onDraw branch to the superclass before
     * reaching them.
     */
    private final Rect _screenRect;
    /**
     * The crop box starts at the declared asset size, and updateRects overwrites it with a PDF
     * bitmap's own crop box once one arrives; the new value then persists across later draws.
     */
    private final Rect _cropBox;
    private final Rect _overlayRect;
    private final Dimension _assetDimensions;
    private final Dimension _overlayDimensions;
    private final boolean _useAssetScaling;
    private final Article _article;
    private final ImageOverlay _overlay;

    public ImageOverlayView(Activity activity, Article article, ImageOverlay overlay, Asset asset,
            AbstractRenderer renderer, LoadPriority.ContentType contentType,
            SignalFactory signalFactory, boolean useAssetScaling) {
        super(activity, asset, renderer, contentType, signalFactory);

        if (article == null) {
            throw new IllegalArgumentException("Article is null");
        }
        if (overlay == null) {
            throw new IllegalArgumentException("Overlay is null");
        }

        _article = article;
        _overlay = overlay;
        _useAssetScaling = useAssetScaling;
        if (_useAssetScaling) {
            _screenRect = null;
            _cropBox = null;
            _overlayRect = null;
            _assetDimensions = null;
            _overlayDimensions = null;
        } else {
            _screenRect = new Rect();
            _cropBox = new Rect();
            _overlayRect = new Rect();
            // Until onSizeChanged reports the laid-out size, both the screen rectangle and the
            // renderer window assume the overlay's bounds.
            _screenRect.set(0, 0, _overlay.bounds.width(), _overlay.bounds.height());
            _overlayDimensions = new Dimension(_overlay.bounds.width(), _overlay.bounds.height());

            // For a rasterAsset, the width and height of the dimension
            // come from the asset object of the overlay.
            if (_asset instanceof RasterAsset) {
                // A raster asset takes its size from the overlay's own asset record and is
                // rejected when that size is missing; other assets use the size of the asset
                // handed to this view.
                if(overlay.asset.size == null)
                    throw new IllegalArgumentException("pdfAsset size is null");

                _cropBox.set(0, 0, overlay.asset.size.width, overlay.asset.size.height);
                _assetDimensions = new Dimension(overlay.asset.size.width, overlay.asset.size.height);
            } else {
                _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
                _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
            }

            // The adjuster is the smaller of the width and height ratios, so the asset fits the
            // overlay in both directions: an 800x400 asset in a 400x300 overlay gives min(0.5,
            // 0.75) = 0.5. With ScalingBehavior.NONE the field is left as the superclass set it.
            if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
                _scalingFactorAdjuster = Math.min(  (float)_overlayDimensions.width / (float)_assetDimensions.width,
                                                    (float)_overlayDimensions.height / (float)_assetDimensions.height );
            }

            // The renderer receives the same scaling behaviour, size and justification inputs that
            // updateRects passes to PdfUtils.calculateOverlayRect.
            _renderer.setScalingBehavior(_overlay.scalingBehavior);
            _renderer.setContentDeclaredSize(_assetDimensions);
            _renderer.setWindowSize(_overlayDimensions);
            _renderer.setHorizontalJustification(_overlay.horizontalJustification);
            _renderer.setVerticalJustification(_overlay.verticalJustification);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (_useAssetScaling) {
            super.onSizeChanged(w, h, oldw, oldh);
        } else {
            // This replaces the bounds-based screen size from the constructor with the real view
            // size, which updateRects uses for placing and snapping.
            _screenRect.set(0, 0, w, h);
            _renderer.setWindowSize(new Dimension(w, h));
            DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true,
                    _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (_useAssetScaling) {
            super.onDraw(canvas);
            return;
        }
        // A bitmap posted since the last draw replaces the one on screen, and release() is called
        // on the old one first so that this view stops holding it.
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        // Image assets can be scaled at their current-viewport level...
        if( _renderer.isViewportScalable() ) {
            // A bitmap is drawn only when three things hold: its viewport is non-empty, the
            // scaling factor has moved away from the anchor factor, and the bitmap was rendered at
            // the current factor. A bitmap from another zoom level is therefore skipped.
            if (_canvasBitmap != null && _canvasBitmap.getViewport() != null
                    && !_canvasBitmap.getViewport().isEmpty()
                    && _scalingFactor != _anchorScalingFactor
                    && _canvasBitmap.getScalingFactor() == _scalingFactor) {
                // needs updating if viewport changes or pinch zooming is in progress
                updateRects(_canvasBitmap.getViewport());

                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
            } else {
                // draw nothing, so that the underlay can show through
                canvas.drawColor(Color.TRANSPARENT);
            }
 
        }
       
        // Documents (i.e. PDFs) have to be treated differently...
        else {
            // With no bitmap yet, the view's current viewport is used, so the rectangles are still
            // placed and the PDF background colour fills the page area.
            Rect viewport = _currentViewport;
            if (_canvasBitmap != null) {
                viewport = _canvasBitmap.getViewport();
            }
            updateRects(viewport);
  
            // The margins outside the overlay rectangle are painted before the page itself.
            paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);
            if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
            } else {
                // Clipping to the bitmap rectangle keeps the PDF background colour to the area
                // where the page will appear.
                canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
                canvas.drawColor(_overlay.pdfBackgroundColor);
            }
        }
    }

    /**
     * Fills up to four bands around overlayRect: full-width bands above and below it, and side
     * bands between its top and bottom. For a 1000x800 canvas and overlayRect (100, 50, 900, 750)
     * the bands are (0,0,1000,50), (0,750,1000,800), (0,50,100,750) and (900,50,1000,750). A band
     * of zero size, as when the overlay touches a canvas edge, is skipped.
     */
    private void paintBackgroundColor(Canvas canvas, Rect overlayRect, int backgroundColor) {
        _background.above.set(0, 0, canvas.getWidth(), overlayRect.top);
        _background.bottom.set(0, overlayRect.bottom, canvas.getWidth(), canvas.getHeight());
        _background.left.set(0, overlayRect.top, overlayRect.left, overlayRect.bottom);
        _background.right.set(overlayRect.right, overlayRect.top, canvas.getWidth(), overlayRect.bottom);

        _background.paint.setColor(backgroundColor);
        if (!_background.above.isEmpty()) {
            canvas.drawRect(_background.above, _background.paint);
        }
        if (!_background.left.isEmpty()) {
            canvas.drawRect(_background.left, _background.paint);
        }
        if (!_background.right.isEmpty()) {
            canvas.drawRect(_background.right, _background.paint);
        }
        if (!_background.bottom.isEmpty()) {
            canvas.drawRect(_background.bottom, _background.paint);
        }
    }

    /**
     * Recomputes _overlayRect and _canvasBitmapRect from the screen size, crop box and current
     * scaling factor. sourceRect, which is the bitmap's viewport or the current viewport, can push
     * the drawing origin right or down but never left or up of the overlay rectangle.
     */
    private void updateRects(Rect sourceRect) {
        Rect cropBoxFromPDF = null;
        if (_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null) {
            cropBoxFromPDF = ((RefCountedPdfBitmap)_canvasBitmap).getCropBox();
        }

        // An absent or empty PDF crop box leaves the previous crop box in place.
        if (cropBoxFromPDF != null && !cropBoxFromPDF.isEmpty()) {
            _cropBox.set(cropBoxFromPDF);
        }

        _overlayRect.set( PdfUtils.calculateOverlayRect( new Dimension(_screenRect.width(), _screenRect.height()),
                                                         new Dimension(_cropBox.width(), _cropBox.height()),
                                                         _overlay.scalingBehavior,
                                                         _scalingFactor,
                                                         _overlay.verticalJustification,
                                                         _overlay.horizontalJustification ) );

        // The origin is the larger of the overlay corner and the viewport corner: an overlay left
        // of 40 with a viewport left of 120 gives tx = 120.
        int tx = _overlayRect.left;
        int ty = _overlayRect.top;
        if (sourceRect != null && !sourceRect.isEmpty()) {
            tx = Math.max(tx, sourceRect.left);
            ty = Math.max(ty, sourceRect.top);
        }

        /*
         * For a viewport-scalable PDF asset the rendered bitmap may differ in size
         * from the declared asset size, so the bitmap's own size is used.
         */
        if (_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null 
                && _canvasBitmap.getBitmap() != null) {
            _canvasBitmapRect.set(tx, ty, _canvasBitmap.getBitmap().getWidth() + tx,
                    _canvasBitmap.getBitmap().getHeight() + ty);
        }
        else {
            // In every other case the bitmap is stretched to the overlay rectangle's size, shifted
            // to the chosen origin.
            _canvasBitmapRect.set(tx, ty, _overlayRect.width() + tx, _overlayRect.height() + ty);
        }
        
        // With isomorphic scaling, snap the edges to the screen edges when they
        // are within a few pixels of them.
        if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC && _overlayDimensions.equals(_assetDimensions) &&
            Math.abs(_assetDimensions.width - _cropBox.width()) < 3 &&
            Math.abs(_assetDimensions.height - _cropBox.height()) < 3)
        {

            // Any edge within 2 pixels of the matching screen edge is moved onto it. For example,
            // a left of 2 becomes 0, and a right of 1022 on a 1024-wide screen becomes 1024. This
            // snapping applies only when the overlay size equals the asset size and the crop box
            // is within 2 pixels of it in both directions.
            _canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3   ? _screenRect.left : _canvasBitmapRect.left;
            _canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3      ? _screenRect.top : _canvasBitmapRect.top;
            _canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right : _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;
            
            // The overlay rectangle takes the snapped edges, so the margins painted by
            // paintBackgroundColor meet the bitmap exactly.
            _overlayRect.set(_canvasBitmapRect);
        }
    }

    /**
     * The four rectangles and the paint live in one field and are reset on each call, so painting
     * the margins allocates nothing per frame.
     */
    private class Background {
        public final Rect above = new Rect();
        public final Rect bottom = new Rect();
        public final Rect left = new Rect();
        public final Rect right = new Rect();
        public final Paint paint = new Paint();
    }

    @Override
    public ImageOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
