/*
 * Loads an image URL for Glide as a stream through the client and request builder that HttpUtils
 * provides. loadData() makes a blocking call and returns a length-aware stream over the response
 * body. cleanup() closes the stream and body afterwards, and cancel() can abort the call from
 * another thread.
 */
package au.com.nordario.digital.virgindestinations.glide;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

/**
 * Glide fetcher that downloads a URL through the shared OkHttp client, with the DPS headers.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {

    @Inject
    HttpUtils _httpUtils;

    private final GlideUrl _url;
    /**
     * This is volatile because cancel() may read it on a thread other than the one running
     * loadData().
     */
    private volatile Call _call = null;
    private InputStream _stream = null;
    private ResponseBody _responseBody = null;

    public DpsOkHttpFetcher(GlideUrl url) {
        _url = url;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder().url(_url.toStringUrl());
        for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
            // addHeader appends, so the GlideUrl headers sit alongside any headers of the same
            // name that the builder already added.
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }
        _call = _httpUtils.getHttpClient().newCall(requestBuilder.build());
        Response response = _call.execute();
        // The body is stored before the status check, so cleanup() closes it even when the request
        // failed.
        _responseBody = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code());
        }
        // The wrapper carries the body's declared content length along with the stream.
        _stream = ContentLengthInputStream.obtain(_responseBody.byteStream(), _responseBody.contentLength());
        return _stream;
    }

    @Override
    public void cleanup() {
        try {
            if (_stream != null) {
                _stream.close();
            }
            if (_responseBody != null) {
                _responseBody.close();
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public String getId() {
        // The GlideUrl cache key is used, so the same URL shares Glide cache entries.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
        Call call = _call;
        if (call != null) {
            call.cancel();
        }
    }
}
