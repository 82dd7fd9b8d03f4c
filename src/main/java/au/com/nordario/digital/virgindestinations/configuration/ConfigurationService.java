package au.com.nordario.digital.virgindestinations.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Queries the configuration endpoint to retrieve information about the current API endpoints.
 */
@Singleton
class ConfigurationService {

	@Inject ConfigurationParser _configParser;
	@Inject SharedPreferencesFactory _sharedPreferencesFactory;
	@Inject HttpUtils _httpUtils;

	private Map<String, String> _endpoints = new ConcurrentHashMap<>();

	@Inject
	public ConfigurationService(){
	}

	/**
	 * Gets viewer API endpoint settings from the configuration API.
	 * Settings returned from the service are cached.
	 *
	 * @param endpoint the configuration API endpoint
	 *
	 * @return a map of endpoint names with the API URLs as values.
	 * @throws IOException an error occurred communicating with the configuration API.
	 */
	public synchronized Map<String, String> getEndpoints(String endpoint) throws IOException {
		// The network is only tried while nothing is held in memory. Once filled, later calls
		// return memory until refreshEndpoints is called directly.
		if (_endpoints.isEmpty()) {
			try {
				refreshEndpoints(endpoint);
			} catch (IOException e) {
				// getCachedEndpoints fills _endpoints from SharedPreferences as a side effect, so
				// the return below yields the cached values.
				if (getCachedEndpoints().isEmpty()) { //only throw the exception if no cached endpoints are available
					throw e;
				}
			}
		}
		return _endpoints;
	}

	/**
	 * Loads the cached viewer API endpoint settings if they aren't already in memory,
	 * and returns them.

	 * @return A map of viewer API endpoint names with the API URLs as values.
	 */
	public Map<String, String> getCachedEndpoints() {
		if (_endpoints.isEmpty()) {
			SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
			@SuppressWarnings("unchecked")
			Map<String, String> endpoints = (Map<String, String>) prefs.getAll();
			if (endpoints != null && !endpoints.isEmpty()) {
				_endpoints.putAll(endpoints);
			}
		}
		return _endpoints;
	}

	/**
	 * Refreshes the current viewer API endpoint URLs from the configuration endpoint.
	 * Cached in SharedPreferences and returned from future getEndpoints(String) calls.
	 * 
	 * @param endpoint a URL representing the configuration endpoint against which the request is done
	 *
	 * @throws IOException an error occurred communicating with the configuration API.
	 */
	public synchronized void refreshEndpoints(String endpoint) throws IOException {
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request");

		List<NameValuePair> sendQueryParams = new ArrayList<>();
		sendQueryParams.add(new BasicNameValuePair("role", "viewer"));

		// Example: endpoint "<endpoint>" becomes "<endpoint>/1?role=viewer".
		Request.Builder builder = _httpUtils.createRequestBuilder().url(endpoint + "/1" + "?" + _httpUtils.encodeUrlParameters(sendQueryParams)).get();
		Request request = builder.build();

		// A synchronous call that blocks the calling thread while this object's lock is held.
		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody body = response.body();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Response");

		try {
			if (!response.isSuccessful()) {
				// A non-2xx reply becomes an IOException carrying the response text, so
				// getEndpoints can fall back to the cache.
				throw new IOException(body.string());
			}

			setEndpoints(_configParser.parseViewerRoles(body.byteStream()));

		}
		finally {
			if (body != null){
				try { body.close(); } catch (IOException ignore) { }
			}
		}

	}

	/**
	 * Sets the current API endpoints in memory and in long-term storage.
	 *
	 * @param endpoints a map of the endpoints with the names as keys and paths as values.
	 * @throws IllegalArgumentException If endpoints is null or empty.
	 */
	private synchronized void setEndpoints(Map<String, String> endpoints) {
		// An empty map passes here while memory is also empty, so the throw below happens only
		// when a non-empty map would be replaced.
		if (endpoints != null && endpoints.equals(_endpoints)) {
			return; //no change
		}
		if (endpoints == null || endpoints.isEmpty()) {
			throw new IllegalArgumentException("Endpoints shouldn't be null");
		}
		_endpoints = endpoints;
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Cleared first because getCachedEndpoints loads every stored key; without it, names
		// dropped from the new set would come back.
		editor.clear();
		for (Entry<String, String> endpoint : _endpoints.entrySet()) {
			editor.putString(endpoint.getKey(), endpoint.getValue());
		}
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}
}
