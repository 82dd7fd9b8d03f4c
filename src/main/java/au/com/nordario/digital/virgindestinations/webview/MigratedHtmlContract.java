package au.com.nordario.digital.virgindestinations.webview;

/**
 * Contract for migrated content: viewer navigation is always enabled.
 */
public class MigratedHtmlContract implements IHtmlContract {

	/**
	 * Stored but never read; navigation does not depend on the webview here.
	 */
	private final DpsSystemWebView _webView;
	
	public MigratedHtmlContract(final DpsSystemWebView dpsAbstractWebView) {
		_webView = dpsAbstractWebView;
		
	}

	@Override
	public boolean isViewerNavigationEnabled() {
		return true;
	}
	
}
