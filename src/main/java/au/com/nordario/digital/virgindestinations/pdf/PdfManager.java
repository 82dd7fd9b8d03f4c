/*
 * Renders PDF asset pages to bitmaps while keeping up to three renderers open, keyed by file path,
 * and dropping the least recently used one. renderPage is synchronized on the manager, so only one
 * thread uses a document at a time, as the one-open-page rule needs. On a cache miss it opens the
 * document first. It then clears the bitmap to white and passes a zero-based page index to
 * MuPdfLibrary. Any error is logged and returned as false.
 */
package au.com.nordario.digital.virgindestinations.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.PdfAsset;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.PdfUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the few most recently used PDF documents open and renders their pages one at a time,
 * since an open document allows only one page to be rendered at once.
 */
@Singleton
public class PdfManager {

    private static final int MAX_OPEN_DOCUMENTS = 3;

    /** Access ordered, so the eldest entry is the least recently used document. */
    private final Map<String, PdfRenderer> _documents = new LinkedHashMap<String, PdfRenderer>(4, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PdfRenderer> eldest) {
            // Runs after each put. Example: A, B and C are open, A is used again, then D is
            // opened. B is now eldest, so it is closed and removed.
            if (size() > MAX_OPEN_DOCUMENTS) {
                eldest.getValue().close();
                return true;
            }
            return false;
        }
    };

    @Inject
    public PdfManager() {
    }

    /**
     * Renders the region srcRect of the asset's page, scaled to pageSize pixels, onto a white
     * bitmap.
     *
     * @return false when MuPDF rendering is disabled or the page could not be rendered
     */
    public synchronized boolean renderPage(PdfAsset asset, Bitmap bitmap, Dimension pageSize, Rect srcRect) {
        // Checked on every call; documents already cached stay open while rendering is disabled.
        if (!PdfUtils.enableMuPDF) {
            return false;
        }
        final String path = asset.uri.getPath();
        try {
            PdfRenderer document = _documents.get(path);
            if (document == null) {
                document = MuPdfLibrary.openDocument(path);
                // A document that fails to open is not cached, so the next call tries to open it
                // again.
                _documents.put(path, document);
            }
            // Cleared before drawing so that any area the page leaves uncovered shows white rather
            // than earlier contents.
            bitmap.eraseColor(Color.WHITE);
            // The asset's page index counts from 1.
            MuPdfLibrary.renderPage(document, asset.pageIndex - 1, bitmap, pageSize, srcRect);
            return true;
        } catch (Exception e) {
            // Catches every exception, including runtime ones from the renderer; a cached document
            // stays cached after a failed render.
            DpsLog.e(DpsLogCategory.PDF, e, "Failed to render page %d of %s", asset.pageIndex, path);
            return false;
        }
    }
}
