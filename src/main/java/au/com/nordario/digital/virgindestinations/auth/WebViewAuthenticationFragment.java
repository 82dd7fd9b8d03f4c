package au.com.nordario.digital.virgindestinations.auth;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.web.WebViewUtils;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The fragment used to show a optin subscriber authentication WebView to the
 * user, as obtained from the entitlement service.
 */
public class WebViewAuthenticationFragment extends DialogFragment implements AuthenticationFragment {

	@Inject
	AuthenticationHandlerFactory _authenticationHandlerFactory;

	@Inject
	EntitlementService _entitlementService;

	@Inject
	HttpUtils _httpUtils;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	AnalyticsTracker _analyticsTracker;

	@Inject
	WebViewUtils _webViewUtils;

	@Inject
	NetworkUtils _networkUtils;

	private WebView _webViewAuth = null;

	private TextView _closeButton = null;
	/** The root view of this fragment. */
	private LinearLayout _view = null;

	/** auth token received from the authentication callback */
	public String token = null;
	private AuthenticationHandler _handler = null;

	/**
	 * Initialises the authentication fragment and injects DI providers.
	 */
	public WebViewAuthenticationFragment() {

		// Injecting here means a plain new WebViewAuthenticationFragment(), as in
		// showAuthenticationDialog, already has its fields set before onCreateView runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DpsDialogFullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The handler gets this fragment so it can read the token back through getToken.
		_handler = _authenticationHandlerFactory.createAuthenticationHandler(this);
		// Inflate the layout for this fragment
		_view = (LinearLayout) inflater.inflate(R.layout.v_fragment_rl_webview_auth, container);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DpsDialogFullscreen);
		// When offline, the WebView is neither configured nor loaded and its field stays null;
		// only the close button is wired, so the user can still leave the dialog.
		if (validateNetwork()) {
			// setup webview
			_webViewAuth = (WebView) _view.findViewById(R.id.v_atmpt_wv_auth);
			_webViewUtils.applyViewerConfig(_webViewAuth);

			// we set the webview client to make sure links within the launched
			// url stay within our
			// webview.
			_webViewAuth.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					boolean ret = true;
					if (url.contains("dps://authentication/")) {
						System.out.println("GOOOO");
						finishAuthentication(url);
						ret = false;
					} else {
						view.loadUrl(url);// load url as normal to stay within
											// webview and continue to resolve
											// request to success or failure
											// callback.
						ret = true;
					}
					return ret;
				}
			});
			String url  = buildAuthenticationURL();
			_webViewAuth.loadUrl(url);
		}

		_closeButton = (TextView) _view.findViewById(R.id.v_atmpt_tv_close);
		_closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismissDialogAllowingStateLoss();
			}
		});

		return _view;
	}
	
	private void finishAuthentication(String callbackUrl) {
		_webViewAuth.setVisibility(View.INVISIBLE);
		Uri uri = Uri.parse(callbackUrl);
		
		// Any non-empty errorMessage ends in a dismissal; the invalid-request and sign-in codes
		// are logged first, and unknown codes are dismissed without a log.
		String errorMessage = uri.getQueryParameter("errorMessage");
		if (!Strings.isNullOrEmpty(errorMessage)) {
			if (errorMessage.contains("CANCELLED_BY_USER")) {
				dismissDialogAllowingStateLoss();
			}
			else if (errorMessage.contains("INVALID_PARAMETERS") || errorMessage.contains("INVALID_PROJECT_NAME")) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "Could not finish authentication: Server returned ERROR_INVALID_PARAMETERS/ERROR_INVALID_PROJECT_NAME");
			}
			else if (errorMessage.contains("SIGN_IN_ERROR")) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "Could not finish authentication: Server returned ERROR_SIGN_IN_ERROR");
			}
			dismissDialogAllowingStateLoss();
		}
		else {
			// A missing authorizationToken only logs and leaves the dialog open; an empty value
			// such as "authorizationToken=" gives an empty string, which still counts as a token
			// here.
			token = uri.getQueryParameter("authorizationToken");
			if (token != null) {
				_handler.handleAuthentication();
			}
			else {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "Authentication finished but the token is null");
			}
		}
	}

	public String buildAuthenticationURL(){
		        
		// Entries are matched by substring, so an entry containing "locale" adds the default
		// Locale, for example en_AU; entries matching neither name are ignored.
		Set<String> requiredParams = _entitlementService.getWebAuthenticationParams();
		List<NameValuePair> authparams = new ArrayList<>();
		authparams.add(new BasicNameValuePair("appId", _entitlementService.getBundleId()));
		authparams.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
		authparams.add(new BasicNameValuePair("uuid", _analyticsTracker.getDeviceId()));
		for (String param : requiredParams) {
			if(param.contains("locale")){
				authparams.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
			}else if(param.contains("appName")){
				authparams.add(new BasicNameValuePair("appName", _deviceUtils.getApplicationLabel()));
			}
			
		}
		// The braces are literal text, encoded like any other value.
		authparams.add(new BasicNameValuePair("callback", "dps://authentication/?authorizationToken={authToken}&emailAddress={email}&errorMessage={error}"));
		
		// The parameters are joined with & rather than ?, so they extend a query the base URL
		// already carries.
		String url = _entitlementService.getWebAuthenticationBaseURL() + "&" + _httpUtils.encodeUrlParameters(authparams);
		return url;
	}

	/**
	 * Shows a dialog for authenticating a optin subscriber.
	 */
	public static void showAuthenticationDialog(Activity activity) {

		FragmentManager fm = activity == null ? null : activity.getFragmentManager();
		if (fm != null) {

			// The tag lookup stops a repeat call from stacking a second dialog.
			if (fm.findFragmentByTag("WebViewAuthenticationFragment") == null) {

				// Don't do anything if the fragment was already displayed.
				WebViewAuthenticationFragment fragment = new WebViewAuthenticationFragment();
				fragment.show(fm, "WebViewAuthenticationFragment");
				// Commits the show at once, so an immediate repeat call finds the tag.
				fm.executePendingTransactions();
			}
		}
	}

	/**
	 * The web flow collects no ID or password, so only getToken returns a result.
	 */
	@Override
	public String getAuthId() {

		return null;
	}

	@Override
	public String getPassword() {

		return null;
	}

	@Override
	public String getToken() {

		return token;
	}

	@Override
	public void showProgressDialog() {

	}

	@Override
	public void dismissProgressDialog() {

	}

	@Override
	public boolean clearError() {

		return true;
	}

	@Override
	public void showTransientError(String message) {

	}

	@Override
	public boolean isReadyToStartAuthentication() {

		// Stays false until a token has arrived, even when the device is online.
		return validateNetwork() && getToken() != null;
	}

	private boolean validateNetwork() {

		boolean hasNetwork = _networkUtils.isOnline();
		return hasNetwork;
	}

	@Override
	public void dismissDialogAllowingStateLoss() {

		// The state-loss variant keeps a dismissal made after the activity has saved its state
		// from throwing.
		dismissAllowingStateLoss();
	}
}
