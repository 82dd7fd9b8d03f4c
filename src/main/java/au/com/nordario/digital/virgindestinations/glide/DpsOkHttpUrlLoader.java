/*
 * Plugs DpsOkHttpFetcher into Glide. The factory builds a stateless loader, and the loader gives
 * each request its own fetcher for the URL, ignoring the width and height asked for.
 */
package au.com.nordario.digital.virgindestinations.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * Maps a GlideUrl to a DpsOkHttpFetcher, so Glide's network loads go through OkHttp.
 */
public class DpsOkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // A new fetcher is made for each load, because a fetcher holds per-request call and stream
        // state.
        return new DpsOkHttpFetcher(model);
    }

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new DpsOkHttpUrlLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
