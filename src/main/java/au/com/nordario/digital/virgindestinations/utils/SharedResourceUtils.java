/*
 * Two helpers for article content: one rewrites a local file URI so that it points into an
 * article's shared resource location, and the other looks up a MIME type from a URL's file
 * extension.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedResourceUtils {

    @Inject
    public SharedResourceUtils() {
    }

    /**
     * URIs that are not file URIs, and articles without shared resources, are returned unchanged.
     * For a file URI, the first resource whose from-path is a string prefix of the URI wins.
     */
    public Uri convertArticleSharedResourceUri(Article article, Uri uri) {
        Uri res = uri;

        // Only for local files
        if (UriUtils.isFileUri(uri)) {
            // The article must be non-null whenever the URI is a file URI.
            List<ArticleSharedResource> articleSharedResources = article.getArticleSharedResources();

            if (articleSharedResources != null && !articleSharedResources.isEmpty()) {
                // Apply file URI with shared location instead of the active one
                String strUri = uri.toString();
                for (ArticleSharedResource articleSharedResource : articleSharedResources) {
                    Uri symbolicLinkFrom = Uri.fromFile(articleSharedResource.getSymbolicLinkFrom());
                    Uri symbolicLinkTo = Uri.fromFile(articleSharedResource.getSymbolicLinkTo());
                    if (strUri.startsWith(symbolicLinkFrom.toString())) {
                        res = Uri.parse(strUri.replace(symbolicLinkFrom.toString(), symbolicLinkTo.toString()));
                        break;
                    }
                }
            }
        }

        return res;
    }

    public String getMimeType(String url) {
        String type = null;
        // The extension comes from the URL text alone; an unknown extension gives a null type, so
        // callers must handle null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
