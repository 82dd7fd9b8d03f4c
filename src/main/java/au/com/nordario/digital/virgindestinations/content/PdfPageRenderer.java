/*
 * Renders one PDF page, or the visible part of it, into a bitmap taken from the shared pool, on a
 * thread of the renderer's scheduler. The synchronized setters store the scale, viewport, sizes,
 * scaling behavior and justification. render copies what it needs under the same lock, picks a
 * source rect and a full page size, then has the PDF manager draw that rect of the scaled page
 * into a bitmap of exactly the rect's size. The viewport-scalable flag, fixed at construction,
 * chooses between the whole-page and visible-part modes. The returned bitmap is tagged with the
 * viewport (null in whole-page mode) and the scale it was drawn at.
 */
package au.com.nordario.digital.virgindestinations.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.HorizontalJustification;
import au.com.nordario.digital.virgindestinations.articlemodel.PdfAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.ScalingBehavior;
import au.com.nordario.digital.virgindestinations.articlemodel.VerticalJustification;
import au.com.nordario.digital.virgindestinations.image.BitmapPool;
import au.com.nordario.digital.virgindestinations.image.RefCountedBitmap;
import au.com.nordario.digital.virgindestinations.pdf.PdfManager;
import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.PdfUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.PrioritizedTaskScheduler;

import com.google.common.util.concurrent.ListenableFutureTask;

/**
 * Renders a PDF asset's page. A plain renderer draws the whole page at the anchor scale (capped
 * to the largest bitmap the device allows); a viewport renderer draws only the visible part of the
 * page at the current scale, for sharp zoomed content.
 */
class PdfPageRenderer extends AbstractRenderer {
    private final PdfManager _pdfManager;
    private final BitmapPool _bitmapPool;
    private final BitmapUtils _bitmapUtils;
    private final PdfAsset _asset;
    /**
     * Fixed for the renderer's life; chooses which branch of render runs.
     */
    private final boolean _viewportScalable;

    /**
     * The anchor factor is used only in whole-page mode, the current factor only in viewport mode.
     */
    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    private Rect _viewport = null;
    /**
     * When set, replaces the asset's own size as the crop box in both modes.
     */
    private Dimension _declaredSize = null;
    /**
     * Read only in viewport mode; when null, the crop box scaled by the current factor takes its
     * place.
     */
    private Dimension _windowSize = null;
    private ScalingBehavior _scalingBehavior = null;
    private HorizontalJustification _horizontalJustification = null;
    private VerticalJustification _verticalJustification = null;

    PdfPageRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler, PdfManager pdfManager,
            BitmapPool bitmapPool, BitmapUtils bitmapUtils, PdfAsset asset, boolean viewportScalable) {
        super(taskScheduler);
        _pdfManager = pdfManager;
        _bitmapPool = bitmapPool;
        _bitmapUtils = bitmapUtils;
        _asset = asset;
        _viewportScalable = viewportScalable;
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException {
        final Rect viewport;
        final Rect srcRect;
        final Dimension pageSize;
        final float scale;
        // The state is copied under the lock and rendered outside it, so setters on the UI thread
        // never wait for a render.
        synchronized (this) {
            // All sizes below derive from this crop box, so a declared size changes both the page
            // size and the source rect.
            final Dimension cropBox = _declaredSize != null ? _declaredSize : _asset.size;
            if (_viewportScalable) {
                // Until a non-empty viewport is set, a viewport renderer has nothing to draw and
                // returns null.
                if (_viewport == null || _viewport.isEmpty()) {
                    return null;
                }
                // A copy, so the rect tagged on the result shares nothing with the renderer's
                // field.
                viewport = new Rect(_viewport);
                scale = _scalingFactor;
                // Example: a 600 by 800 crop box at scale 2 with no window size gives a 1200 by
                // 1600 window.
                final Dimension window = _windowSize != null ? _windowSize : PdfUtils.calScaledSize(cropBox, scale);
                srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(window, cropBox, viewport, _scalingBehavior,
                        scale, _verticalJustification, _horizontalJustification);
                // A viewport missing the page leaves the whole page as the source rect.
                if (srcRect.width() > viewport.width() || srcRect.height() > viewport.height()) {
                    // The source rect is larger than the viewport on at least one axis, so nothing
                    // is drawn.
                    return null;
                }
            } else {
                viewport = null;
                // Example: an anchor factor of 2.0 with a maximum of 1.5 for this asset renders at
                // 1.5.
                scale = Math.min(_anchorScalingFactor, PdfUtils.calculateMaxAnchorScalingFactor(_asset));
                final Dimension size = PdfUtils.calScaledSize(cropBox, scale);
                // The whole scaled page, from its top left corner: a 600 by 800 crop box at 1.5
                // gives a 900 by 1200 rect.
                srcRect = new Rect(0, 0, size.width, size.height);
            }
            // In both modes the page is laid out at full scaled size, and only srcRect of it is
            // drawn into the bitmap.
            pageSize = PdfUtils.calScaledSize(cropBox, scale);
        }
        // A zero scale or a zero-sized crop box ends here, before any bitmap is taken from the
        // pool.
        if (srcRect.isEmpty()) {
            return null;
        }
        // Thread.interrupted also clears the flag; checking before the pool call keeps a cancelled
        // task from taking a bitmap.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        // One bitmap pixel per source-rect pixel, so a 900 by 1200 rect takes a 900 by 1200
        // ARGB_8888 bitmap.
        final RefCountedBitmap result = _bitmapPool.getBitmap(new Dimension(srcRect.width(), srcRect.height()), Bitmap.Config.ARGB_8888, false);
        // The pool may return no bitmap, and then render returns null without drawing.
        if (result != null) {
            // Full-size options let the bitmap go back to the pool on release.
            result.setOptions(_bitmapUtils.createOptionsToRecycle(result.getBitmap(), 1));
            if (!_pdfManager.renderPage(_asset, result.getBitmap(), pageSize, srcRect)) {
                // Without this release, the reference taken from the pool would never be given
                // back.
                result.release();
                return null;
            }
            // Set only after a successful draw, so a failed render leaves no tagged bitmap behind.
            result.setViewport(viewport);
            result.setScalingFactor(scale);
        }
        return result;
    }

    @Override
    public boolean isViewportScalable() {
        return _viewportScalable;
    }

    @Override
    public synchronized void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        // Both factors change together under the lock, so render never reads one old and one new
        // value.
        _anchorScalingFactor = anchorScalingFactor;
        _scalingFactor = scalingFactor;
    }

    @Override
    public synchronized void setViewport(Rect viewport) {
        // The caller's rect is copied, so later changes to it never reach render.
        _viewport = viewport != null ? new Rect(viewport) : null;
    }

    @Override
    public synchronized Rect getViewport() {
        return _viewport;
    }

    @Override
    public synchronized void setContentDeclaredSize(Dimension dimension) {
        _declaredSize = dimension;
    }

    @Override
    public synchronized void setScalingBehavior(ScalingBehavior scalingBehavior) {
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public synchronized void setWindowSize(Dimension windowSize) {
        _windowSize = windowSize;
    }

    @Override
    public synchronized void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        _horizontalJustification = horizontalJustification;
    }

    @Override
    public synchronized void setVerticalJustification(VerticalJustification verticalJustification) {
        _verticalJustification = verticalJustification;
    }
}
