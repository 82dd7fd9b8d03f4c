/*
 * Glide module that configures the image pipeline: it sets the default decode format, puts the
 * disk cache in a DpsDiskCache folder capped at 250 MB, and routes GlideUrl and DpsGlideUrl models
 * to their own loaders.
 */
package au.com.nordario.digital.virgindestinations.glide;

import android.content.Context;

import au.com.nordario.digital.virgindestinations.MainApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.File;
import java.io.InputStream;

public class DpsGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

        builder.setDecodeFormat(DecodeFormat.DEFAULT);
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // Prefers external cache storage and falls back to internal cache when
                // getExternalCacheDir returns null, as it does when that storage is unavailable.
                File cacheDir = MainApplication.getAppContext().getExternalCacheDir();

                if (cacheDir == null) {
                    cacheDir = MainApplication.getAppContext().getCacheDir();
                }
                cacheDir = new File(cacheDir, "DpsDiskCache");

                cacheDir.mkdirs();
                // The cap is 250 × 1024 × 1024 = 262,144,000 bytes.
                return DpsDiskLruCacheWrapper.get(cacheDir, 250 * 1024 * 1024);
            }
        });
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
        // DpsGlideUrl has its own factory so those requests check local collection storage before
        // any download.
        glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
    }
}
