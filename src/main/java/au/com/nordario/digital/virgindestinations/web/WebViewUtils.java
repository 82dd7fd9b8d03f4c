/*
 * Applies the WebView settings that the app's viewer shares: scripts, DOM storage and databases
 * on, local file and content access, and media that may play without a gesture.
 */
package au.com.nordario.digital.virgindestinations.web;

import android.webkit.WebSettings;
import android.webkit.WebView;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The settings all of the viewer's web views share; callers add their own on top.
 */
@Singleton
public class WebViewUtils {

	@Inject
	public WebViewUtils() {
	}

	public void applyViewerConfig(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// Article content is read from local files, which may load their own neighbouring files.
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		// Media overlays may start playing without a tap.
		settings.setMediaPlaybackRequiresUserGesture(false);
	}
}
