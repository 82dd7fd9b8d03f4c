/*
 * Glide model loader that turns each DpsGlideUrl request into a DpsContentElementFetcher, ignoring
 * the requested width and height.
 */
package au.com.nordario.digital.virgindestinations.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream> {

    public DpsContentElementLoader() {
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(DpsGlideUrl model, int width, int height) {
        // Builds a new fetcher for each request, because each one keeps its own open stream or
        // download until its cleanup.
        return new DpsContentElementFetcher(model);
    }

    public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream> {

        @Override
        public ModelLoader<DpsGlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new DpsContentElementLoader();
        }

        /**
         * The loaders hold no state, so teardown has nothing to release.
         */
        @Override
        public void teardown() {
        }
    }
}
