package au.com.nordario.digital.virgindestinations.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.content.MemoryManager;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton that provides an API to create bitmaps. Regular bitmaps can be created using a bitmap pool.
 * Bitmaps can also be created without the use of the bitmap pool. In this case an
 * OutOfMemory error is caught and reported to the memory manager.
 */
@Singleton
public class BitmapFactory {

    private final FileUtils _fileUtils;
    private final BitmapUtils _bitmapUtils;
    private final BitmapPool _bitmapPool;
    private final MemoryManager _memoryManager;

    /** The maximum bitmap size the current device supports */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    /**
     * Injected constructor
     */
    @Inject
    public BitmapFactory(FileUtils fileUtils, BitmapUtils bitmapUtils, BitmapPool bitmapPool,
                         MemoryManager memoryManager) {
        _fileUtils = fileUtils;
        _bitmapUtils = bitmapUtils;
        _bitmapPool = bitmapPool;
        _memoryManager = memoryManager;
    }

    /**
     * Decodes an asset given bitmap options without the use of the bitmap pool. If an OOM error occurs
     * the memory manager is notified.
     *
     * @param overlay
     *          - the overlay reported to the memory manager on OOM
     * @param contentState
     *          - the content state reported to the memory manager on OOM
     * @param asset
     *          - the asset object to decode
     * @param options
     *          - android.graphics.BitmapFactory.Options object
     *
     * @return BitmapFactory.Options containing the decoded bitmap
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Overlay overlay,
                                                IContentLifecycle.LifecycleState contentState, Asset asset,
                                                android.graphics.BitmapFactory.Options options) {
        if (options == null) {
            /// options doesn't exist to recycle so create a new one.
            options= new android.graphics.BitmapFactory.Options();
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        } else {
            if (options.inBitmap != null) {
                // The bitmap is reused only when it is decoded at full scale into the exact same
                // size. Any other case recycles it and decodes fresh at the device-limited sample
                // size.
                if ((options.inSampleSize == 1) &&
                        (asset.size.width == options.inBitmap.getWidth() &&
                         asset.size.height == options.inBitmap.getHeight())) {
                    /// can reuse the bitmap as is
                } else {
                    /// cannot reuse this bitmap, recycle
                    options.inBitmap.recycle();
                    options.inBitmap = null;
                    options.inSampleSize = getMinimumInSampleSize(asset.size);
                }
            }
        }

        Bitmap bitmap = null;
        String path = asset.uri.getPath();
        try {
            // On OOM the bitmap stays null, so the returned options carry inBitmap null. Callers
            // must treat that as a failed decode.
            bitmap = android.graphics.BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            _memoryManager.onOutOfMemory(overlay, contentState);
        }
        // The decoded bitmap goes back in inBitmap so a caller can pass these options into the
        // next call and reuse it.
        options.inBitmap = bitmap;
        return options;
    }

    /**
     * Decodes a file and scales it to fit within the provided width and height thresholds while
     * keeping its aspect ratio. The only caveat is that it loads a second copy of the image before it
     * eventually discards it.
     */
    public Bitmap decodeFileWithoutBitmapPool(File file, int widthThreshold, int heightThreshold) {
        Bitmap output = null;
        Bitmap loadedBitmap = null;
        String path = file.getAbsolutePath();
        Dimension dimensions = getDimensions(path);
        // Integer division, so an image smaller than a threshold gives 0 here; a threshold of 0
        // throws ArithmeticException before any decode.
        int widthInSampleSize = dimensions.width / widthThreshold;
        int heightInSampleSize = dimensions.height / heightThreshold;

        int minimumInSampleSize = getMinimumInSampleSize(dimensions);
        // The size needed to fit the thresholds is raised to at least the device minimum, so the
        // decode never exceeds MAX_BITMAP_SIZE, and the final fit is left to createScaledBitmap.
        int inSampleSize = Math.max(minimumInSampleSize, Math.max(widthInSampleSize, heightInSampleSize));

        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inMutable = true;
        options.inSampleSize= inSampleSize;
        try {
            loadedBitmap = android.graphics.BitmapFactory.decodeFile(path, options);
            // decodeFile returns null on a failed decode; null is then returned.
            if (loadedBitmap == null) {
                return null;
            }
            int loadedWidth = loadedBitmap.getWidth();
            int loadedHeight = loadedBitmap.getHeight();
            float widthRatio = (float)widthThreshold / loadedWidth;
            float heightRatio = (float)heightThreshold / loadedHeight;
            // Scales by the tighter ratio so both sides fit while the aspect ratio is kept. A
            // 1000x500 image into 400x400 gives ratios 0.4 and 0.8, so the output is 400x200.
            if (widthRatio > heightRatio) {
                int baseWidth = (int)(loadedWidth * heightRatio);
                output = createScaledBitmap(loadedBitmap, baseWidth, heightThreshold);
            } else {
                int baseHeight = (int)(loadedHeight * widthRatio);
                output = createScaledBitmap(loadedBitmap, widthThreshold, baseHeight);
            }
            // When the sizes already match, createScaledBitmap returns the same object as output,
            // so the loaded bitmap is only recycled when it differs from the returned one.
            if (output != loadedBitmap) {
                loadedBitmap.recycle();
            }
        } catch(OutOfMemoryError e) {
            /// OOM. notify the memory manager and return null
            _memoryManager.onOutOfMemory(path, null);
        }

        return output;
    }

    /**
     * Creates and returns a scaled bitmap using the passed in parameters
     *
     * @param srcBitmap
     *          - bitmap to scale
     * @param requestedWidth
     *          - scaled bitmap width
     * @param requestedHeight
     *          - scaled bitmap height
     *
     * @return the scaled bitmap
     */
    public Bitmap createScaledBitmap(Bitmap srcBitmap, int requestedWidth, int requestedHeight) {
        Bitmap outputBitmap = null;
        int srcBitmapWidth = srcBitmap.getWidth();
        int srcBitmapHeight = srcBitmap.getHeight();

        DpsLog.d(DpsLogCategory.PINNING, "createScaledBitmap requestedWidth=%d, requestedHeight=%d, srcWidth=%d, srcHeight=%d",
                requestedWidth, requestedHeight, srcBitmapWidth, srcBitmapHeight);

        /// Only scale the bitmaps if absolutely required
        if ((requestedWidth != srcBitmapWidth) || (requestedHeight != srcBitmapHeight)) {
            /// the images are NOT a match - scale these bad boys
            /// create output bitmap
            outputBitmap = Bitmap.createBitmap(requestedWidth, requestedHeight, Bitmap.Config.ARGB_8888);
            /// create canvas to transform bitmap
            Canvas canvas = new Canvas();
            /// set canvas configuration
            Paint paint = new Paint();
            // Filtering smooths the result when the bitmap is drawn at a different size.
            paint.setFilterBitmap(true);
            canvas.setBitmap(outputBitmap);
            /// perform rescaling
            Rect dstRect = new Rect(0, 0, requestedWidth, requestedHeight);
            canvas.drawBitmap(srcBitmap, null, dstRect, paint);
        } else {
            /// the images are a match, return the loaded bitmap
            outputBitmap = srcBitmap;
        }

        return outputBitmap;
    }


    /**
     * Decodes a file using the android.graphics.BitmapFactory object and attempts to pool the resulting bitmap.
     *
     * @param filePath
     *          - the file to be decoded
     * @return a RefCountedBitmap object wrapping the decoded bitmap or null if the bitmap could not be pooled
     */
    public RefCountedBitmap decodeFile(String filePath) {
        RefCountedBitmap refBitmap;
        String normalizedPath = _fileUtils.normalizeUnicodeInFilePath(filePath);
        Dimension dimensions = getDimensions(normalizedPath);
        int inSampleSize = getMinimumInSampleSize(dimensions);
        Dimension scaledDimensions = getScaledDimensions(dimensions, inSampleSize);

        // Only full-scale decodes are taken from the pool. Subsampled ones are decoded fresh and
        // then registered with the pool for ref counting.
        if (inSampleSize == 1) {
            /// attempt to retrieve a bitmap from the bitmap pool
            refBitmap = _bitmapPool.getBitmap(scaledDimensions, Bitmap.Config.ARGB_8888, false);
            if (refBitmap != null) {
                /// bitmap pool hit
                android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(refBitmap.getBitmap(), inSampleSize);

                /// decode the asset using the normalized path and recycled bitmap options
                Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(normalizedPath, options);
                /// make sure we received what we expected, otherwise this is not a match; release and return null
                if (bitmap != null && bitmap == refBitmap.getBitmap()) {
                    /// set using the same options for recycling purposes
                    refBitmap.setOptions(options);
                } else {
                    /// no match. release the bitmap obtained from the pool and return null
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        } else {
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(normalizedPath, options);
            /// ref count the decoded bitmap through the bitmap pool and use the returned bitmap
            refBitmap = _bitmapPool.refCountBitmap(bitmap, options);
        }

        if (refBitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refBitmap;
    }

    /**
     * Gets the minimum in sample size (a power of two) which satisfies the device's maximum
     * bitmap size.
     *
     * @param dimensions
     *          - the dimensions of the original image
     *
     * @return int - the minimum in sample size which enables loading of the image
     */
    public int getMinimumInSampleSize(Dimension dimensions) {

        int inSampleSize = 1;

        // Sample size is the next power of two at or above the largest overflow ratio. With
        // MAX_BITMAP_SIZE 2048 and a 5000x3000 image, ceil(5000/2048)=3, so exp=2 and
        // inSampleSize=4, giving a 1250x750 bitmap. Images within the limit on both sides keep 1.
        if (dimensions.width > MAX_BITMAP_SIZE || dimensions.height > MAX_BITMAP_SIZE) {
            int largestDimension = (dimensions.width > dimensions.height) ?
                    (int)Math.ceil((double)dimensions.width / MAX_BITMAP_SIZE) :
                    (int)Math.ceil((double)dimensions.height / MAX_BITMAP_SIZE);
            // Rounding the exponent up keeps the result a power of two that never falls below the
            // ratio; a ratio of exactly 2 gives exp=1, not 2.
            int exp = (int)Math.ceil((Math.log(largestDimension) / Math.log(2)));
            inSampleSize = (int)Math.pow(2, exp);
        }

        return inSampleSize;
    }

    /**
     * Calculates and returns the dimensions of the bitmap that will be decoded into memory
     * given the original dimensions and the inSampleSize (scale).
     * @param dimensions The dimensions of the original bitmap
     * @param inSampleSize The inSampleSize (scale) used to decode the original bitmap
     * @return Dimension of the bitmap that will be of the decoded image into memory
     */
    public Dimension getScaledDimensions(Dimension dimensions, int inSampleSize) {
        // A sample size below 1 would divide by zero or invert the scale, so it is rejected.
        if (inSampleSize < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        } else {
            // Integer division matches the decoder's rounding down; for example, 5000/4 gives
            // 1250.
            return (inSampleSize == 1) ? dimensions : new Dimension(dimensions.width / inSampleSize,
                    dimensions.height / inSampleSize);
        }
    }

    /**
     * Copies a Bitmap and returns a RefCountedPdfBitmap. The bitmap pool is drained first if it
     * cannot create a bitmap of the required size.
     *
     * @param bitmap
     *          - the bitmap to copy and create a RefCountedPdfBitmap from
     * @return RefCountedPdfBitmap - the RefCountedPdfBitmap that was created or null
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap) {
        RefCountedPdfBitmap refCountedPdfBitmap = null;

        if (bitmap != null) {
            // The pool is drained first so that the copy below has memory to allocate into.
            if (!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())) {
                _bitmapPool.drain();
            }
            Bitmap bmpCopy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(bmpCopy, 1);
            refCountedPdfBitmap = _bitmapPool.refCountPdfBitmap(bmpCopy, options);
        }

        return refCountedPdfBitmap;
    }

    /**
     * Attempts to release resources held by the bitmap pool.
     *
     * @param dumpRefCountedBitmaps - true will get the bitmap pool to release the weakly
     *                  referenced bitmaps, false otherwise
     */
    public void releaseResources(boolean dumpRefCountedBitmaps) {
        _bitmapPool.releaseResources(dumpRefCountedBitmaps);
    }

    /**
     * Determines the dimensions of a bitmap.
     *
     * @param path
     *            - uri path of bitmap to get dimensions for
     * @return Dimension - dimensions of the bitmap
     */
    private Dimension getDimensions(String path) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // Bounds-only decode: no pixels are allocated and only outWidth and outHeight are filled.
        // If the file is unreadable these are reported as -1.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Retrieves the maximum bitmap size that can be created by the application. The maximum bitmap
     * size represents a square bitmap with equal sides. This method currently supports a maximum size
     * of 4096 pixels width x 4096 pixels height.
     *
     * @return MAX_BITMAP_SIZE
     */
    private static int getMaxBitmapSize() {
        int maxBitmapSize = 0;
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The largest screen side decides the bucket: at most 2048 gives 2048, otherwise 4096.
        // Anything above 4096 is logged and clamped to 4096.
        int maxDimension = Math.max(width, height);

        if (maxDimension <= 2048) {
            maxBitmapSize = 2048;
        } else if (maxDimension > 2048 && maxDimension <= 4096) {
            maxBitmapSize = 4096;
        } else {
            // Screens above 4096 still use 4096, so images for them may be subsampled.
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxDimension);
            maxBitmapSize = 4096;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);
        return maxBitmapSize;
    }
}
