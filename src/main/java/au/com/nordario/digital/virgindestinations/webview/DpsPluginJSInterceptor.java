package au.com.nordario.digital.virgindestinations.webview;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsPluginJSInterceptor {

	// Cordova Plugin JavaScript
	private static List<String> _pluginJSList = new ArrayList<>();

	// Compiled pattern
	private static final Pattern _p = Pattern.compile("\"file\": ");

	// Single matcher instance
	private static final Matcher _m = _p.matcher("");

	// Initialization flag
	private static final AtomicBoolean _initialized = new AtomicBoolean(false);

	@Inject
	public DpsPluginJSInterceptor() {
	}

	/**
	 * Gets the asset path of the Cordova plugin script matching the request
	 * @param url - The requested JS file
	 * @return String - The asset path of the plugin JS, or null if none matches
	 */
	public String getPluginJSAssetPath(String url) {
		initialize();

		// Matching is by suffix, so "a/b/cordova.js" matches "cordova.js"; the first hit in list
		// order wins.
		for (String pluginJS : _pluginJSList) {
			if (url.endsWith(pluginJS)) {
				// The returned path is relative to the app assets, e.g. "www/cordova.js".
				return "www" + '/' + pluginJS;
			}
		}

		return null;
	}

	private synchronized void initialize() {
		// The flag is set before the read, so a failed read is never retried and leaves only the
		// two base scripts.
		if (!_initialized.getAndSet(true)) {
			// Ensure the full list of plugin scripts are read in only once
			InputStream is = null;
			try {
				_pluginJSList.add("cordova.js");
				_pluginJSList.add("cordova_plugins.js");

				is = MainApplication.getAppContext().getAssets().open("www" + '/' + "cordova_plugins.js");
				if (is != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
					String line = null;
					while ((line = br.readLine()) != null) {
						// The shared matcher is reset per line; it is only used while the
						// synchronized initialize is held.
						_m.reset(line);
						if (_m.find()) {
							// The substring skips the opening quote and drops the last two
							// characters, so a line like "file": "plugins/x.js", gives
							// plugins/x.js.
							String jsFile = line.substring(_m.end() + 1, line.length() - 2);
							_pluginJSList.add(jsFile);
						}
					}
				}
			} catch (IOException ex) {
				DpsLog.e(DpsLogCategory.PLUGIN, "cordova_plugins.js could not be read");
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException ioe) {
					DpsLog.e(DpsLogCategory.PLUGIN, ioe, "InputStream for cordova_pluins.js could not be closed");
				}
			}
		}
	}
}
