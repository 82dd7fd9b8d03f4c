/*
 * Signs a user in against a direct entitlement endpoint and returns the outcome as a
 * DirectEntitlementResponse. getToken rejects empty credentials locally. Otherwise it builds an
 * XML credentials body through DirectEntitlementParser, adds app ID, app version and device ID as
 * query parameters, and posts the request synchronously with the shared HTTP client. A successful
 * reply is handed to the parser, while a failing one only records the HTTP status. Once a response
 * arrives its body is closed on both branches, and the method never returns null.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import com.google.common.base.Strings;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Obtains a "direct entitlement" for the given credentials from the entitlement
 * service for the given bundle ID.
 */
@Singleton
public class DirectEntitlementService {

    /** {@linkplain MediaType} to represent an xml content type */
    protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");

    /**
     * Package-visible so the injection adapter can assign it directly; like the other injected
     * fields it is null until injection runs.
     */
    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    DirectEntitlementParser _xmlParser;

    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    public DirectEntitlementService() {}

    /**
     * Signs in with the given credentials and returns the server's response.
     */
    public DirectEntitlementResponse getToken(String endpoint, String username, String password, String bundleId) throws IOException {
        DirectEntitlementResponse result = null;
        // Missing credentials skip the network entirely and yield a default response whose
        // httpResponseCode stays -1 and token null, which is distinct from any real server status.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
            result = new DirectEntitlementResponse();
        } else {
            // build post body
            String postBody = _xmlParser.createCredentialsPayload(username, password);
            // build query parameters
            List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
            // Parameters are encoded by HttpUtils and appended in this order, giving a URL of the
            // form endpoint + "/SignInWithCredentials?appId=...&appVersion=...&uuid=...".
            queryParams.add(new BasicNameValuePair("appId", bundleId));
            queryParams.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            queryParams.add(new BasicNameValuePair("uuid", _analyticsTracker.getDeviceId()));
            // build the request
            Request request = _httpUtils.createRequestBuilder()
                    .url(endpoint + "/SignInWithCredentials?" + _httpUtils.encodeUrlParameters(queryParams))
                    .post(RequestBody.create(CONTENT_TYPE_XML, postBody))
                    .addHeader("Accept", CONTENT_TYPE_XML.toString())
                    .build();
            // send the request
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            // execute blocks the calling thread and propagates an IOException on network failure
            // before any result exists. The body must be closed whether or not it is read, and the
            // finally block below does this for both branches.
            ResponseBody responseBody = response.body();
            // handle the response	
            result = new DirectEntitlementResponse();
            try {
                // isSuccessful holds for 2xx codes. Only then is the body parsed, and the parsed
                // response replaces the default one, carrying the server's own httpResponseCode
                // and errorCode attributes.
                if (response.isSuccessful()) {
                    result = _xmlParser.parseSignInResponse(responseBody.byteStream());
                } else {
                    // For a 401 reply, the result holds httpResponseCode 401 with a null token and
                    // a null errorCode.
                    result.httpResponseCode = response.code();
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", response.code());
                }
            } finally {
                if (responseBody != null) {
                    try {
                        // A failure to close is ignored so it cannot replace the result already
                        // obtained.
                        responseBody.close();
                    } catch (IOException e) {
                        // Do Nothing
                    }
                }
            }
            // Guards against the parser returning null, so callers always receive an object.
            if (result == null) {
                result = new DirectEntitlementResponse();
            }
        }
        return result;
    }

}
