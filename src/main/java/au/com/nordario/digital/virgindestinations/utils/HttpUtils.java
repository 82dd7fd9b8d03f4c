package au.com.nordario.digital.virgindestinations.utils;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Provides HTTP utility functionality.
 *
 */
@Singleton
public class HttpUtils {

    /**
     * Filled in by the constructor's own graph injection, and again by the adapter's injectMembers
     * after construction.
     */
    @Inject
    OkHttpClient _httpClient;

    /**
     * Random session id, sent with every request.
     */
    private String _sessionId = null;
    private Boolean _isPreview = null;

	@Inject
	public HttpUtils() {
		// Injection must run before the timeouts are set, because _httpClient is null until then.
		// The timeouts are set on the shared injected client, so they apply to every user of it.
		MainApplication.getApplication().getApplicationGraph().inject(this);

        // Set time out.
        _httpClient.setConnectTimeout(10L, TimeUnit.SECONDS);
        _httpClient.setReadTimeout(10L, TimeUnit.SECONDS);
        _httpClient.setWriteTimeout(10L, TimeUnit.SECONDS);
	}

    /**
     * @return a new Request builder with DPS headers.
     */
	public Request.Builder createRequestBuilder() {
		Request.Builder requestBuilder = new Request.Builder().headers(getDpsHeaders());
		return requestBuilder;
	}

    /**
     * Gets the HTTP client.
     * @return The {@link com.squareup.okhttp.OkHttpClient}.
     */
	public OkHttpClient getHttpClient() {
		return _httpClient;
	}

    /**
     * Gets the DPS headers.
     * @return Returns a valid instance of com.squareup.okhttp.Headers.
     */
	public Headers getDpsHeaders() {
        // Keep a constant session id (in the lifetime of this HttpUtils object).
        if (_sessionId == null) {
            // Created once per HttpUtils instance and reused. Because the class is a singleton,
            // this is one session id per application graph.
            _sessionId = UUID.randomUUID().toString();
        }

        // Headers identifying the client.
		String requestId = UUID.randomUUID().toString();
        Headers.Builder hb = new Headers.Builder()
				.add("x-dps-client-id", "viewer_android_google")
				.add("x-dps-client-version", "2016.4.0")
				.add("x-dps-client-session-id", _sessionId)
				.add("x-dps-client-request-id", requestId);

        // A preview flag that was never set counts as false.
        if (getIsPreview()) {
            hb.add("x-dps-preview", "true");
        }

        return hb.build();
	}


	/**
	 * Returns a string of URL parameters.
	 * @param urlParams List of parameters.
	 * @return A string of url parameters.
	 */
	public String encodeUrlParameters(List<NameValuePair> urlParams) {
		// A null list gives an empty string. The result has no leading "?".
		String urlParamString = (urlParams != null) ? URLEncodedUtils.format(urlParams, "utf-8") : "";
		return urlParamString;
	}

	/**
	 * Validates a HTTP response code. Valid means response code is in the range 200..299.
	 * @param responseCode The response code to check
	 * @return True if the response code specifies a successful operation.
	 */
	public static boolean isHttpSuccessful(int responseCode) {
		// The upper bound is exclusive: 200 through 299 count as success, and 300 does not.
		return (responseCode >= 200 && responseCode < 300);
	}

    /**
     * Convenience function to define if content is previewable. The value will be used by other methods.
     * @param b TRUE if requests should be previewable.
     */
    public void setIsPreview(boolean b) {
        _isPreview = b;
    }

    /**
     * Helper method that adds a mime type to an OkHttpClient request.
     * @param request The request to that is being created.
     * @param mimeType The mime type value.
     * @return The request with the mime type added.
     */
    public Request addMimeType(Request request, String mimeType) {
        if (mimeType != null) {
            Request.Builder builder = request.newBuilder();
            builder.addHeader("Accept", mimeType);
            request = builder.build();
        }

        return request;
    }

    /**
     * Check the response header of the server match the expected content type.
     * @param response The incoming response of the http request.
     * @param expectedMimeType The expected MIME type.
     * @return True if the expected and actual MIME type are equal.
     */
    public boolean isContentTypeValid(Response response, String expectedMimeType) {
        boolean isValid = true;
        String contentType = response.header("Content-Type");

        // Any null argument or header counts as invalid. The comparison ignores case but needs an
        // exact match, so "application/json; charset=utf-8" does not match "application/json".
        if (expectedMimeType == null || contentType == null || !contentType.equalsIgnoreCase(expectedMimeType)) {
            DpsLog.e(DpsLogCategory.NETWORK, "HttpUtils.validateFromResponseHeader failed, expected=%s, actual=%s", expectedMimeType, (contentType == null ? "" : contentType));
            isValid = false;
        }

        return isValid;
    }

    /**
     * @return true when previewable content is requested.
     */
    private boolean getIsPreview() {
        return (_isPreview == null) ? false : _isPreview.booleanValue();
    }

}
