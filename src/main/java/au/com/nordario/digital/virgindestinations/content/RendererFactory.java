/*
 * Builds the renderer for each asset of an article. One prioritized scheduler, made here on the
 * background executor, is handed to every renderer, so all renders queue together by load
 * priority. PDF assets get a page renderer with the PDF manager, bitmap pool and bitmap utils;
 * other assets get an image renderer with the bitmap factory.
 */
package au.com.nordario.digital.virgindestinations.content;

import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.articlemodel.PdfAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.RasterAsset;
import au.com.nordario.digital.virgindestinations.image.BitmapFactory;
import au.com.nordario.digital.virgindestinations.image.BitmapPool;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.pdf.PdfManager;
import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.PrioritizedTaskScheduler;

import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the renderers that turn an article's assets into bitmaps. All renderers share one
 * scheduler, so the most urgent loads (by {@link LoadPriority}) run first.
 */
@Singleton
public class RendererFactory {

    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _taskScheduler;
    private final BitmapFactory _bitmapFactory;
    private final BitmapPool _bitmapPool;
    private final BitmapUtils _bitmapUtils;
    private final PdfManager _pdfManager;

    @Inject
    public RendererFactory(BackgroundExecutor executor, BitmapFactory bitmapFactory, BitmapPool bitmapPool,
            BitmapUtils bitmapUtils, PdfManager pdfManager) {
        // The second argument is the processor count, but never below 2: one core gives 2, eight
        // give 8.
        _taskScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(executor,
                Math.max(2, Runtime.getRuntime().availableProcessors()));
        _bitmapFactory = bitmapFactory;
        _bitmapPool = bitmapPool;
        _bitmapUtils = bitmapUtils;
        _pdfManager = pdfManager;
    }

    /**
     * A PDF asset gets a plain (whole page) PDF renderer, any other asset an image renderer.
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        // Chosen by the asset's runtime type, so a RasterAsset held as a plain Asset also gets an
        // image renderer here.
        return asset instanceof PdfAsset
                ? rendererForPdfAsset(article, (PdfAsset) asset, false, false)
                : new RasterRenderer(_taskScheduler, _bitmapFactory, asset);
    }

    /**
     * This overload is picked at compile time when the caller's static type is RasterAsset.
     */
    public AbstractRenderer rendererForAsset(Article article, RasterAsset asset) {
        return new RasterRenderer(_taskScheduler, _bitmapFactory, asset);
    }

    /**
     * @param isOverlay whether the asset belongs to an overlay rather than a page tile; overlays
     *            place the page by the declared size, window size and justification set on the renderer
     * @param isViewport true for a renderer that draws only the visible part at the current scale
     */
    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset, boolean isOverlay, boolean isViewport) {
        // isViewport becomes the renderer's viewport-scalable flag, which fixes its render mode
        // for life.
        return new PdfPageRenderer(_taskScheduler, _pdfManager, _bitmapPool, _bitmapUtils, asset, isViewport);
    }
}
