/*
 * Sends client error events to a remote logging endpoint as an HTTP request whose query string
 * carries device details and event fields. Callers use logClientEvent or the builder from
 * createLogBuilder. The richer overload flattens its arguments into a space-separated key=value
 * data string, and the simpler one builds the description from the error type the same way; both
 * hand the send to the background executor. The background task reads the endpoint from settings,
 * adds default device and account parameters and the non-empty event fields, sends the request,
 * and only logs failures.
 */
package au.com.nordario.digital.virgindestinations.logging;

import android.os.Build;

import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.UriUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Strings;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A wrapper service for whatever logging will be used to communicate out from the client.
 */
@Singleton
public class LoggingService {

    /**
     * These fields are set by LoggingService$$InjectAdapter after construction, so none of them is
     * available inside the constructor.
     */
    @Inject
    SettingsService _settingsService;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    AnalyticsTracker _analyticsTracker;
    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    public LoggingService() {
    }

    /**
     * This overload only builds strings on the caller's thread and queues the send. A null event
     * gives a null code, and a null errorType gives an empty description; sendClientEvent leaves
     * both out of the query.
     */
    public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String data) {
        String eventString = null;
        if (event != null) {
            eventString = event.toString();
        }
        Map<String, String> desc = new HashMap<String, String>();
        desc.put("errorType", errorType != null ? errorType.toString() : null);
        String description = getKeyValuePairsString(desc);

        sendClientEventInBackground(entityId, eventString, description, data);
    }

    /**
     * Null arguments drop out because getKeyValuePairsString skips null values, and HashMap
     * iteration fixes no order for the pairs. For example, articleId "a1" and message "timeout"
     * with everything else null give "articleId=a1 message=timeout", or the same pairs in the
     * other order. A payload's own pairs are then appended after one space.
     */
    public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String integratorId, String articleId, String responseSizeExpected,
                               String responseSizeActual, String message, ClientEventUnderlyingReason reason, ClientEventPayload payload) {
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("articleId", articleId);
        dataMap.put("integratorId", integratorId);
        dataMap.put("responseSizeActual", responseSizeActual);
        dataMap.put("responseSizeExpected", responseSizeExpected);
        dataMap.put("message", message);
        dataMap.put("underlayingReason", reason == null ? null : reason.toString());
        String data = getKeyValuePairsString(dataMap);
        if (payload != null) {
            String payloadString = getKeyValuePairsString(payload.getPropertiesMap());
            data += " " + payloadString;
        }
        logClientEvent(entityId, event, errorType, data);
    }

    /**
     * @return will return a helper builder to help streamline calling this service
     */
    public LoggingServiceParameterBuilder createLogBuilder() {
        return new LoggingServiceParameterBuilder(this);
    }

    /**
     * The parameters are final so the anonymous Runnable can capture them. Callers do not run the
     * request themselves and get no result or error back.
     */
    protected void sendClientEventInBackground(final String entityId, final String code, final String description, final String data) {
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                sendClientEvent(entityId, code, description, data);
            }
        };
        _backgroundExecutor.execute(runner);
    }

    /**
     * This method runs the request synchronously, which is why sendClientEventInBackground wraps
     * it in a task for the executor. A null or empty endpoint setting makes it return without
     * sending anything.
     */
    protected void sendClientEvent(String entityId, String code, String description, String data) {
        try {
            String endpoint = _settingsService.getLoggingEndpoint();
            if (Strings.isNullOrEmpty(endpoint)) {
                //No endpoint set up
                return;
            }

            // getDefaultQueryParams creates a new list on each call, so appending event fields
            // here does not affect other sends.
            List<NameValuePair> params = getDefaultQueryParams();
            // Each optional field is added only when it is non-empty, so an empty description from
            // a null error type never reaches the server as an empty parameter.
            if (!Strings.isNullOrEmpty(entityId)) {
                params.add(new BasicNameValuePair("entityId", entityId));
            }
            if (!Strings.isNullOrEmpty(code)) {
                params.add(new BasicNameValuePair("code", code));
            }
            if (!Strings.isNullOrEmpty(description)) {
                params.add(new BasicNameValuePair("description", description));
            }
            if (!Strings.isNullOrEmpty(data)) {
                params.add(new BasicNameValuePair("data", data));
            }

            // The trailing ? lets the encoded parameter string be appended directly as the query.
            String relativeUrl = "/logClientEvent?";
            String absoluteUrl = UriUtils.combinePathParts(endpoint, relativeUrl);
            Request request = _httpUtils.createRequestBuilder()
                    .url(absoluteUrl + _httpUtils.encodeUrlParameters(params)).build();
            // execute blocks until the server answers; transport failures surface as IOException
            // and are caught below.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            ResponseBody responseBody = response.body();
            try {
                // A non-2xx status is only logged as a warning, and the event is not retried.
                if (!response.isSuccessful()) {
                    DpsLog.w(DpsLogCategory.LOGGING, "Unsuccessful response code [%d] received from logging server.",
                            response.code());
                }
            } finally {
                // The body is closed in finally so the connection is released even if logging the
                // status throws. An error while closing is ignored because the request has already
                // completed.
                try {
                    if (responseBody != null) {
                        responseBody.close();
                    }
                } catch (IOException e) {
                }
            }
        } catch (IOException ex) {
            // Only IOException is caught here; other exceptions propagate out of the executor's
            // task.
            DpsLog.w(DpsLogCategory.LOGGING, ex, "Error while logging using logClientEvent");
        }
    }

    /**
     * Six pairs identify the device, app and account on every request. sessionId takes the
     * analytics tracker's device id, and clientOs takes the Android release string.
     */
    protected List<NameValuePair> getDefaultQueryParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
        params.add(new BasicNameValuePair("sessionId", _analyticsTracker.getDeviceId()));
        params.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("clientVersion", _deviceUtils.getMarketingVersion()));
        params.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
        params.add(new BasicNameValuePair("accountId", _settingsService.getProjectId()));
        return params;
    }

    /**
     * Writes each non-null entry as key=value followed by a space, then removes the final space.
     * For {errorType=xmlParse} the loop gives "errorType=xmlParse " and the result is
     * "errorType=xmlParse". An empty map, or one with only null values, returns "". Empty string
     * values are kept, so a message of "" becomes "message=".
     */
    protected String getKeyValuePairsString(Map<String, String> map) {
        String result = "";
        String sep = " ";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                result += String.format("%s=%s", entry.getKey(), entry.getValue()) + sep;
            }
        }
        if (!Strings.isNullOrEmpty(result)) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Each constant's toString returns its wire string, which here matches the constant name;
     * logClientEvent sends that string as the errorType value.
     */
    public static enum ClientEventErrorType {
        xmlParse("xmlParse"),
        jsonParse("jsonParse"),
        entitlement("entitlement"),
        unexpectedResponse("unexpectedResponse"),
        failureResponse("failureResponse"),
        missingData("missingData"),
        extraction("extraction");
        private String _type;

        ClientEventErrorType(String type) {
            _type = type;
        }

        @Override
        public String toString() {
            return _type;
        }
    }

    /**
     * toString supplies the value sent as the code query parameter.
     */
    public static enum ClientEvent {
        ArticleManifestError("ArticleManifestError"),
        ArticleParseError("ArticleParseError"),
        CollectionManifestError("CollectionManifestError"),
        DownloadError("DownloadError"),
        UpdateError("UpdateError"),
        ArticleDownloadError("ArticleDownloadError"),
        CollectionDownloadError("CollectionDownloadError"),
        CollectionPurchaseError("CollectionPurchaseError"),
        ArticlePurchaseError("ArticlePurchaseError"),
        PublicationViewUpdateError("PublicationViewUpdateError"),
        ArticleUpdateError("ArticleUpdateError"),
        CollectionUpdateError("CollectionUpdateError"),
        EntitlementUpdateError("EntitlementUpdateError"),
        EntitlementRejection("EntitlementRejection"),
        EntitlementError("EntitlementError");
        private String _event;

        ClientEvent(String event) {
            _event = event;
        }

        @Override
        public String toString() {
            return _event;
        }
    }

    /**
     * toString supplies the underlayingReason value in the data string.
     */
    public static enum ClientEventUnderlyingReason {
        CannotParseResponse("CannotParseResponse"),
        RequestFailed("RequestFailed"),
        MD5Mismatch("MD5Mismatch"),
        ArticleSizeMismatch("ArticleSizeMismatch"),
        ArticleDownloadFailed("ArticleDownloadFailed"),
        CannotAddReceipt("CannotAddReceipt"),
        PurchaseFailed("PurchaseFailed"),
        CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
        MissingPurchaseInfo("MissingPurchaseInfo"),
        WrongUserSignedIn("WrongUserSignedIn"),
        UserNotSignedIn("UserNotSignedIn"),
        PublisherQuotaExceeded("PublisherQuotaExceeded"),
        CannotContactStore("CannotContactStore"),
        CannotLoadArticle("CannotLoadArticle");
        private String _reason;

        ClientEventUnderlyingReason(String reason) {
            _reason = reason;
        }

        @Override
        public String toString() {
            return _reason;
        }
    }

    /**
     * Public fields left null are skipped when the map is flattened, so only the fields that were
     * set reach the data string.
     */
    public static class ClientEventPayload {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;

        public Map<String, String> getPropertiesMap() {
            Map<String, String> prop = new HashMap<String, String>();
            prop.put("httpStatusCode", httpStatusCode);
            prop.put("httpStatusString", httpStatusString);
            prop.put("message", message);
            prop.put("requestUrl", requestUrl);
            prop.put("entitlementTicket", entitlementTicket);
            return prop;
        }
    }
}
