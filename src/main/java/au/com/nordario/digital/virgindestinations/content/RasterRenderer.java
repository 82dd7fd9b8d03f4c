/*
 * Decodes an image asset's file into a bitmap through the bitmap factory, on a thread of the
 * shared scheduler. The result depends only on the asset's path; this renderer keeps no scale or
 * viewport of its own.
 */
package au.com.nordario.digital.virgindestinations.content;

import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.image.BitmapFactory;
import au.com.nordario.digital.virgindestinations.image.RefCountedBitmap;
import au.com.nordario.digital.virgindestinations.utils.concurrent.PrioritizedTaskScheduler;

import com.google.common.util.concurrent.ListenableFutureTask;

/**
 * Decodes an image asset's file into a pooled bitmap.
 */
class RasterRenderer extends AbstractRenderer {
    private final BitmapFactory _bitmapFactory;
    private final Asset _asset;

    RasterRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler, BitmapFactory bitmapFactory, Asset asset) {
        super(taskScheduler);
        _bitmapFactory = bitmapFactory;
        _asset = asset;
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException {
        // Thread.interrupted clears the flag; a cancelled task stops here, before any file is
        // read.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        // The file path comes from the asset's URI, and whatever the factory returns, null
        // included, is passed on.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }
}
