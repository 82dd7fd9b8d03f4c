/*
 * Fragment that shows a URL in an embedded WebView, with back, forward, refresh/cancel and
 * open-externally buttons in a custom action bar. The first onCreateView inflates the layout,
 * configures the WebView and reads "url" and an optional "articleId" from the host activity's
 * intent. It looks the article up in the database and passes it to the client factory so that
 * article resources can be served locally. Later onCreateView calls reuse the same container,
 * keeping the page and its history. Progress callbacks from the WebChromeClient drive the progress
 * bar, the refresh/cancel icon and the enabled state of the navigation buttons.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.utils.ExternalIntentHandler;
import au.com.nordario.digital.virgindestinations.web.WebViewUtils;

import java.sql.SQLException;

import javax.inject.Inject;

public class InAppBrowserFragment extends Fragment
{
	@Inject
	WebViewUtils _webViewUtils;
	
	@Inject
	ExternalIntentHandler _externalIntentHandler;
	
	@Inject
	WebViewClientFactory _webViewClientFactory;

    /**
     * Kept across view recreation so the WebView and its back/forward history survive.
     */
    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;

    private String _url = null;
    private String _articleId = null;

    public InAppBrowserFragment()
    {
    	// Injecting in the constructor means the fields are set before any lifecycle callback.
    	MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onDestroy()
    {
        // Clear the webview
        _webView.loadUrl("about:blank");
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view;

        if (_containerView != null)
        {
            // A view can have only one parent; adding it again while still attached would throw.
            if (_containerView.getParent() instanceof ViewGroup)
            {
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            }
            // The action bar is rebuilt because the activity's bar does not keep the old custom
            // view; this call reassigns all four button fields.
            updateActionBar(inflater);

            view = _containerView;
        }
        else
        {
            final LayoutInflater layoutInflater = (LayoutInflater) MainApplication.getAppContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            _containerView = (ViewGroup) layoutInflater.inflate(R.layout.fragment_in_app_browser, null);
            _webView = (WebView) _containerView.findViewById(R.id.InAppBrowserWebView);
            // Both _webView and _progressBar must be set before updateActionBar, which reads them
            // through updateProgress.
            _progressBar = (ProgressBar) _containerView.findViewById(R.id.InAppBrowserProgressBar);

            // Update the Action Bar with the custom actions
            updateActionBar(layoutInflater);

            // Configure WebView
            _webViewUtils.applyViewerConfig(_webView);
            _webView.getSettings().setLoadWithOverviewMode(true);
            _webView.getSettings().setUseWideViewPort(true);
            _webView.getSettings().setSupportZoom(true);
            _webView.getSettings().setBuiltInZoomControls(true);
            _webView.getSettings().setDisplayZoomControls(false);

            // Retrieve url
            final Bundle extras = getActivity().getIntent().getExtras();

            // The extras are read from the host activity's intent; a missing "articleId" leaves
            // article null.
            _url = extras.getString("url");
            _articleId = extras.getString("articleId");

            Article article = null;

            if (_articleId != null)
            {
                // Look up the article in the database
                synchronized (Article.DATABASE_LOCK)
                {
                    try
                    {
                        article = Article.getDao().queryForId(_articleId);
                    }
                    catch (final SQLException ex)
                    {
                        // On failure the article stays null and the page still loads, just without
                        // shared-resource mapping.
                        DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to load Article from Database");
                    }
                }
            }

            // With a null article the client's instanceof checks fail, so no URLs are rewritten.
            InAppBrowserClient client = _webViewClientFactory.createInAppBrowserClient(article);
            
            // Attach webview listeners & load
            _webView.setWebViewClient(client);
            _webView.setWebChromeClient(_webChromeClient);
            _webView.loadUrl(_url);

            view = _containerView;
        }

        return view;
    }

    /**
     * Each call inflates a fresh custom view and rebinds every button, so it is safe on both the
     * first and the reused view path.
     */
    private void updateActionBar(final LayoutInflater inflater)
    {
        // Customise the action-bar
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // Remove home button and title
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

        // Enable custom bar
        actionBar.setDisplayShowCustomEnabled(true);

        // Inflate the custom content
        final View actionBarCustomView = inflater.inflate(R.layout.in_app_browser_action_bar, null);
        actionBar.setCustomView(actionBarCustomView);

        // Setup the back button
        _backButton = (ImageButton) actionBarCustomView.findViewById(R.id.InAppBrowserActionBarBackButton);
        _backButton.setOnClickListener(_goBackClickListener);

        // Setup the forward button
        _forwardButton = (ImageButton) actionBarCustomView.findViewById(R.id.InAppBrowserActionBarForwardButton);
        _forwardButton.setOnClickListener(_goForwardClickListener);

        updateNavigationButtons();

        // Setup the cancel/refresh button
        _cancelRefreshButton = (ImageButton) actionBarCustomView
                .findViewById(R.id.InAppBrowserActionBarRefreshCancelButton);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);

        // Must come after _cancelRefreshButton is assigned, because updateProgress changes its
        // icon.
        updateProgress(_webView.getProgress());

        // Setup the open externally button
        _externalButton = (ImageButton) actionBarCustomView.findViewById(R.id.InAppBrowserActionBarExternalButton);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    private final OnClickListener _cancelRefreshClickListener = new OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // Progress 100 means loading has finished, so the button reloads; otherwise it stops
            // the load. This matches the icon chosen in updateProgress.
            if (_webView.getProgress() == 100)
            {
                _webView.reload();
            }
            else
            {
                _webView.stopLoading();
            }
        }
    };

    private final OnClickListener _goBackClickListener = new OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            _webView.goBack();

            // The progress callbacks of the new load refresh the buttons again as the page loads.
            updateNavigationButtons();
        }
    };

    private final OnClickListener _goForwardClickListener = new OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            _webView.goForward();

            updateNavigationButtons();
        }
    };

    private final OnClickListener _openExternalClickListener = new OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // Hands the page currently shown, not the initial URL, to an external app.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    private final WebChromeClient _webChromeClient = new WebChromeClient()
    {
        @Override
        public void onProgressChanged(final WebView view, final int progress)
        {
            updateProgress(progress);
            // Buttons are refreshed on every progress tick so that redirects and link clicks
            // update them.
            updateNavigationButtons();
        }
    };

    private void updateNavigationButtons()
    {
        // Update enabled status
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    private void updateProgress(final int progress)
    {
        // Only interested if we've actually added to the activity
        if (isAdded())
        {
            // Update the progress
            if (progress < 100 && _progressBar.getVisibility() == View.GONE)
            {
                _progressBar.setVisibility(View.VISIBLE);

                _cancelRefreshButton.setImageResource(R.drawable.ic_action_cancel);
                _cancelRefreshButton.setContentDescription(getResources().getString(
                        R.string.a11y_inApp_cancelButton_contentDescription));
            }

            _progressBar.setProgress(progress);

            if (progress == 100)
            {
                _progressBar.setVisibility(View.GONE);

                _cancelRefreshButton.setImageResource(R.drawable.ic_navigation_refresh);
                _cancelRefreshButton.setContentDescription(getResources().getString(
                        R.string.a11y_inApp_refreshButton_contentDescription));
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The WebView is null until the first onCreateView, so pause and resume are only forwarded
        // once it exists.
        if (_webView != null)
        {
            _webView.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (_webView != null)
        {
            _webView.onResume();
        }
    }
}
