/*
 * Geometry helpers for placing a rendered PDF page inside a window. calculateOverlayRect scales
 * the crop box to the window according to the scaling behaviour, caps the result at the window
 * size and places it by the two justifications. calculateOverlayOffset takes that rect's top-left
 * corner. calculateOverlaySrcRectClippedToViewport uses that corner to position the zoomed page,
 * clip it to the viewport and turn the result back into page-relative coordinates. The other
 * static methods stand alone: they scale a size with rounding, strip a trailing "#n" page index
 * from a source string, and compute the scale that fits an asset to the bitmap size limit.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.graphics.Point;
import android.graphics.Rect;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.HorizontalJustification;
import au.com.nordario.digital.virgindestinations.articlemodel.PdfAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.ScalingBehavior;
import au.com.nordario.digital.virgindestinations.articlemodel.VerticalJustification;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.image.BitmapFactory;

public class PdfUtils {

    public static boolean engraveRenderedDuration = false;
    public static boolean enableMuPDF = true;

    public static Dimension calScaledSize(Dimension oldSize, double newScale) {
        // Each side is rounded to the nearest integer on its own, with halves rounding up; for
        // example, 101x75 at scale 0.5 gives 51x38.
        return new Dimension((int)Math.round(oldSize.width * newScale), (int)Math.round(oldSize.height * newScale));
    }

    public static String getSourceWithoutPageIndex(String source) {
        // Only a '#' followed by one or more digits at the very end is removed, so "page.pdf#3"
        // becomes "page.pdf" while "a#3x" is left unchanged; a null source throws.
        return source.replaceAll("#[0-9]+$", "");
    }

    /**
     * Top-left corner of the overlay rect; calculateOverlayRect returns null when either size is
     * null or empty, and this then returns null too.
     */
    private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double zoomLevel, VerticalJustification vertJustification, HorizontalJustification horzJustification) {
        Rect overlayRect = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, zoomLevel, vertJustification, horzJustification);

        return overlayRect == null ? null : new Point(overlayRect.left, overlayRect.top);
    }

    /**
     * Returns the part of the zoomed page that shows through the viewport, in the zoomed page's
     * own coordinates. The page size comes from zoomLevel, while its offset comes from the scaling
     * behaviour and justification. Example: a window of 220x400, a crop box of 100x200, isomorphic
     * scaling and centring give an offset of (10,0); zoom 2 makes the page 200x400, which spans
     * 10,0 to 210,400; a viewport of 0,0,150,300 clips this to 10,0,150,300; subtracting the
     * offset yields 0,0,140,300.
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension cropBoxSize, Rect viewportRect, ScalingBehavior scalingBehavior, double zoomLevel, VerticalJustification vertJustification, HorizontalJustification horzJustification) {
        // cropBoxSize must be non-null here, because it is read before calculateOverlayRect gets
        // to make its own null check.
        int scaledSrcWidth = (int) Math.round(cropBoxSize.width * zoomLevel);
        int scaledSrcHeight = (int) Math.round(cropBoxSize.height * zoomLevel);

        // Initialise scaledSrcRect from 0,0 to cropBox scaled width,height
        Rect scaledSrcRect = new Rect(0,0,scaledSrcWidth,scaledSrcHeight);

        // Now offset scaledSrcRect to overlay position
        Point scaledSrcOffset = calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior, zoomLevel, vertJustification, horzJustification);
        // A null offset (the window or crop box is null or empty) leaves the page at the origin,
        // so the viewport clip then measures against 0,0.
        if (scaledSrcOffset != null)
            scaledSrcRect.offset(scaledSrcOffset.x, scaledSrcOffset.y);

        // Clip scaledSrcRect to visible viewport
        if (viewportRect != null && !viewportRect.isEmpty())
            scaledSrcRect.intersect(viewportRect);

        // And finally make the srcRect left and top coordinates relative to the overlay offset
        if (scaledSrcOffset != null) {
            // Intersection only moves edges inward, so an edge normally sits at or past the
            // offset, and subtracting the offset makes it a distance from the page's own origin.
            int left = scaledSrcRect.left >= scaledSrcOffset.x ? scaledSrcRect.left - scaledSrcOffset.x : scaledSrcRect.left;
            int top = scaledSrcRect.top >= scaledSrcOffset.y ? scaledSrcRect.top - scaledSrcOffset.y : scaledSrcRect.top;
            // width() and height() are read from the clipped rect before set runs, so the clipped
            // size is kept while the rect is moved.
            scaledSrcRect.set(left, top, left + scaledSrcRect.width(), top + scaledSrcRect.height());
        }

        return scaledSrcRect;
    }

    public static float calculateMaxAnchorScalingFactor(PdfAsset pdfAsset) {
        // Stays at 1 without an asset or when its size reports isNull; otherwise this is the scale
        // that makes the longer side equal BitmapFactory.MAX_BITMAP_SIZE, so if that limit were
        // 2048, a 4096x1000 asset would give 0.5. The asset's size field must be non-null.
        float scalingFactor = 1.0f;

        if (pdfAsset != null && !pdfAsset.size.isNull()) {
            int maxCropsize = Math.max(pdfAsset.size.width, pdfAsset.size.height);
            scalingFactor = (float)BitmapFactory.MAX_BITMAP_SIZE / (float)maxCropsize;
        }

        return scalingFactor;
    }

    /**
     * ISOMORPHIC fits both axes with the smaller of the two ratios, ANISOMORPHIC stretches each
     * axis on its own, and any other behaviour, including null, uses zoomLevel on both axes. A
     * null window or crop box, or one whose isNull is true, is logged and gives null.
     */
    public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double zoomLevel, VerticalJustification vertJustification, HorizontalJustification horzJustification) {
        Rect overlayRect = null;

        if (windowSize == null || windowSize.isNull())
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        else if (cropBoxSize == null || cropBoxSize.isNull())
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
        else {
            // The ratios are computed in double to avoid integer truncation; a window of 300x400
            // and a crop box of 600x400 give 0.5 and 1.0, which isomorphic scaling turns into
            // 300x200.
            double hScale = (double) windowSize.width / cropBoxSize.width;
            double vScale = (double) windowSize.height / cropBoxSize.height;

            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                hScale = Math.min(hScale, vScale);
                vScale = hScale;
            } else if (scalingBehavior != ScalingBehavior.ANISOMORPHIC) {
                hScale = zoomLevel;
                vScale = zoomLevel;
            }

            // Offset relative to the windowSize
            int left = 0;
            int top = 0;
            // Size is the scaled cropBoxSize restricted to be no larger than windowSize
            int scaledWidth = (int) Math.min(Math.round(cropBoxSize.width * hScale), windowSize.width);
            int scaledHeight = (int) Math.min(Math.round(cropBoxSize.height * vScale), windowSize.height);

            // The top stays zero for TOP justification
            if (vertJustification != VerticalJustification.TOP) {
                if (vertJustification == VerticalJustification.BOTTOM) {
                    top = windowSize.height - scaledHeight;
                } else {
                    // Centre vertically
                    top = (windowSize.height - scaledHeight) / 2;
                }
            }

            // The left stays zero for LEFT justification
            if (horzJustification != HorizontalJustification.LEFT) {
                if (horzJustification == HorizontalJustification.RIGHT) {
                    left = windowSize.width - scaledWidth;
                } else {
                    // Centre horizontally
                    left = (windowSize.width - scaledWidth) / 2;
                }
            }

            // Rect takes right and bottom edges, not width and height.
            overlayRect = new Rect(left,top,(left + scaledWidth),(top + scaledHeight));
        }

        return overlayRect;
    }
}
