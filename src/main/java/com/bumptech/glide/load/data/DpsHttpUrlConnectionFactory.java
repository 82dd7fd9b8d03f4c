/*
 * Opens the HttpURLConnection that Glide's HttpUrlFetcher uses, adding every header that HttpUtils
 * supplies before the request is sent.
 */
package com.bumptech.glide.load.data;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import com.squareup.okhttp.Headers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;

/**
 * Connection factory for Glide's HttpUrlFetcher that opens connections carrying the DPS headers.
 * It lives in Glide's package because HttpUrlFetcher.HttpUrlConnectionFactory and the
 * HttpUrlFetcher constructor taking it are package-private.
 */
public class DpsHttpUrlConnectionFactory implements HttpUrlFetcher.HttpUrlConnectionFactory {

    @Inject
    HttpUtils _httpUtils;

    public DpsHttpUrlConnectionFactory() {
        // Fills _httpUtils from the application graph, so MainApplication must be set up before
        // this factory is constructed.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public HttpURLConnection build(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Fetched on every build rather than once, so each connection gets what getDpsHeaders
        // returns at that moment.
        Headers headers = _httpUtils.getDpsHeaders();
        for (int i = 0; i < headers.size(); i++) {
            connection.addRequestProperty(headers.name(i), headers.value(i));
        }
        return connection;
    }
}
