/*
 * Opens PDF files and draws page regions into bitmaps using Android's PdfRenderer. openDocument
 * turns a path into a read-only file descriptor wrapped in a renderer. renderPage opens one page,
 * builds a scale-then-shift matrix, renders into the caller's bitmap and closes the page whatever
 * happens. Everything is static, including the injected FileUtils, which must be set before
 * openDocument is called.
 */
package au.com.nordario.digital.virgindestinations.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

/**
 * Low level PDF document access: opening a document and rasterising a region of one page. The
 * pages are drawn by the platform's {@link PdfRenderer}. A document allows one open page at a time,
 * so callers must serialise the use of each document (see {@link PdfManager}).
 */
public final class MuPdfLibrary {

    @Inject static FileUtils _fileUtils;

    private MuPdfLibrary() {
    }

    /**
     * Opens the PDF file at the given path; the caller must close the returned document.
     */
    public static PdfRenderer openDocument(String path) throws IOException {
        // The path's Unicode is normalised through FileUtils before the file is opened.
        final ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                new File(_fileUtils.normalizeUnicodeInFilePath(path)), ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            // The renderer owns the descriptor from here and closes it with the document.
            return new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException e) {
            // If the renderer cannot be built, nothing else owns the descriptor, so it is closed
            // here before the exception is rethrown.
            descriptor.close();
            throw e;
        }
    }

    /**
     * Draws part of a page into the bitmap. The page is scaled so that the whole page would measure
     * pageSize pixels, and the pixel region srcRect of that scaled page lands at the bitmap's origin.
     *
     * @param pageIndex zero-based, clamped to the document's pages
     */
    public static void renderPage(PdfRenderer document, int pageIndex, Bitmap bitmap, Dimension pageSize, Rect srcRect) {
        // Example: with 5 pages, index 7 becomes 4 and index -1 becomes 0.
        final int index = Math.max(0, Math.min(pageIndex, document.getPageCount() - 1));
        final PdfRenderer.Page page = document.openPage(index);
        try {
            final Matrix matrix = new Matrix();
            // Each axis is scaled on its own. Example: a 612x792 page with pageSize 1224x1584
            // gives a scale of 2 on both axes; unequal ratios would stretch the page.
            matrix.setScale((float) pageSize.width / page.getWidth(), (float) pageSize.height / page.getHeight());
            // The translation is applied after scaling, so srcRect is in scaled pixels. With left
            // 300 and top 400, scaled pixel (300,400) lands at bitmap (0,0), and anything beyond
            // the bitmap's edges is cut off.
            matrix.postTranslate(-srcRect.left, -srcRect.top);
            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            // Closed in finally because a document allows only one open page, and a page left open
            // would block the next render.
            page.close();
        }
    }
}
