/*
 * Chrome client that sends JavaScript console output to DpsLog, with the level picked from the
 * message severity. It also handles JavaScript alerts, which are dismissed unless _jsAlertsEnabled
 * is set.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import org.apache.cordova.engine.SystemWebChromeClient;

/**
 * Custom WebChromeClient
 *
 * Currently used to capture the messages from Javascript console
 */
public class DpsSystemWebChromeClient extends SystemWebChromeClient {

	/**
	 * While this is false, onJsAlert confirms every alert itself and no dialog is shown.
	 */
	private boolean _jsAlertsEnabled = false;

	public DpsSystemWebChromeClient(DpsSystemWebViewEngine dpsSystemWebViewEngine) {
		super(dpsSystemWebViewEngine);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		String logFormat = "%s\n    at %s:%s";
		if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
			DpsLog.e(DpsLogCategory.WEBVIEW, logFormat, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		} else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
			DpsLog.i(DpsLogCategory.WEBVIEW, logFormat, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		} else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
			DpsLog.w(DpsLogCategory.WEBVIEW, logFormat, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		} else {
			// Any level other than ERROR, LOG or WARNING, such as TIP or DEBUG, is logged at debug
			// level.
			DpsLog.d(DpsLogCategory.WEBVIEW, logFormat, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}

		// Returning true tells the WebView the message was handled.
		return true;
	}

	/**
	 * Hook of Javascript alerts so they can be dismissed
	 */
	@Override
	public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
		DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

		if (_jsAlertsEnabled) {
			// Returning false lets the WebView show its default alert dialog.
			return false;
		} else {
			// Always dismiss JS alerts
			result.confirm();
			// The result must be confirmed before returning true, or the page's alert call never
			// returns.
			return true;
		}
	}

}
