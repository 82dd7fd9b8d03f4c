/*
 * WebViewClient that serves an article's shared resources from local files and decides which
 * navigations the WebView performs itself. When the content element is an Article, both callbacks
 * first pass the URL through SharedResourceUtils. shouldOverrideUrlLoading claims any URL that
 * UriUtils finds unresolvable with the current NetworkUtils. shouldInterceptRequest answers from
 * disk only when the conversion produced a different Uri, and otherwise returns null so the
 * WebView loads the request itself.
 */
package au.com.nordario.digital.virgindestinations.webview;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils;
import au.com.nordario.digital.virgindestinations.utils.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;

public class InAppBrowserClient extends WebViewClient
{
    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SharedResourceUtils _sharedResourceUtils;

    private final ContentElement _contentElement;

    public InAppBrowserClient(final ContentElement contentElement)
    {
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
        _contentElement = contentElement;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url)
    {
        Uri newUri = Uri.parse(url);
        // A null or non-Article element fails instanceof, so the URL is checked unchanged.
        if (_contentElement instanceof Article)
        {
            newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, Uri.parse(url));
        }

        boolean shouldOverrideUrlLoading;
        // Returning true stops the WebView from loading the URL; returning false lets it proceed.
        if (!UriUtils.isResolvableUri(newUri, _networkUtils))
        {
            // Resource not available - we handle this internally
            shouldOverrideUrlLoading = true;
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
        }
        else
        {
            // Let webview handle normally
            shouldOverrideUrlLoading = false;
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
        }

        return shouldOverrideUrlLoading;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
    {
        // Ensure we're not interfering with normal browser behaviour.
        WebResourceResponse webResourceResponse = null;
        if (_contentElement instanceof Article)
        {
            Uri uri = Uri.parse(url);
            Uri newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, uri);

            // Reference comparison: an unchanged URL comes back as the same instance, while any
            // new Uri object counts as converted, even one equal to the original.
            if (newUri != uri)
            {
                // Did it convert the resource?
                final String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());
                InputStream is;
                try
                {
                    // The converted Uri's path is opened as a local file, so converted Uris must
                    // point at files on the device.
                    File file = new File(newUri.getPath());
                    is = new FileInputStream(file);
                    if (is != null)
                    {
                        // The WebView reads the stream; UTF-8 is declared whatever the MIME type.
                        webResourceResponse = new WebResourceResponse(mimeType, "UTF-8", is);
                    }
                }
                catch (FileNotFoundException ex)
                {
                    // On a missing file the method returns null, so the WebView falls back to
                    // requesting the URL normally.
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }
        }
        return webResourceResponse;
    }
}
