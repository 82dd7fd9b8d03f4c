package au.com.nordario.digital.virgindestinations.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import au.com.nordario.digital.virgindestinations.InAppBrowserActivity;
import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ContentElement;

import java.io.File;
import java.util.Locale;

import javax.inject.Inject;

//	General utilities for handling file:// and http:// URIs
//	 - Handles the gathering of info about these two basic
//	   types of URI and the conversion between them
//	 - TODO: make this easier to develop... setup logging
//	   and make this a static class to allow for testing, since
//	   it's just a group of pure functions
public final class UriUtils {
	@Inject
	public UriUtils() {}
	
	// Convenience test for file:// URIs
	public static boolean isFileUri(Uri uri) {
		// The scheme comparison ignores case; a relative URI has a null scheme and yields false.
		return "file".equalsIgnoreCase(uri.getScheme());
	}
	
	// Convenience test for http(s):// URIs
	public static boolean isHttpUri(Uri uri){
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}
	
	// Utility convenience function
	//  - TODO: move to helper functions
	public static Uri stringToAndroidUri(String uriString) {
		return Uri.parse(uriString);
	}
	
	// Tests the validity of an input file:// or http:// URI
	//  - Checks whether file:// hrefs are actually paths to existing files
	//    on the current device
	//  - Checks whether the device is online for http hrefs
	public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils)  {
	    boolean result = true;
	    
	    if(isFileUri(uri)) {
	    	// This throws IllegalArgumentException for relative file URIs rather than returning
	    	// false.
	    	result = fileFromUri(uri).exists();
	    } else {
	    	if(isHttpUri(uri)) {
		    	result = networkUtils.isOnline();	    		
	    	} else {
	    		// Any other scheme is assumed to be resolvable without checking it.
	    		result = true;
	    	}
	    }
	    
	    return result;
	}
	
	// Convert Uri to absolute-path File on device
	//  - Will only work for file:// URIs
	public static File fileFromUri(Uri uri) {
	    if (uri == null) {
	        throw new NullPointerException("URI must not be null.");
	    }
	    if (uri.isRelative() || !isFileUri(uri)) {
	        throw new IllegalArgumentException("The URI must be an absolute file URI.");
	    }
	    return new File(uri.getPath());
	}
	
	// Returns a string created by concatenating the inputString arguments,
	// intelligently attaching a forward-slash, as necessary
	public static String combinePathParts(String part1, String part2) {
		String path;
		
		// Exactly one side supplies the slash, so the parts are joined as they are. Both parts
		// must be non-null.
		if((part1.endsWith("/") && !part2.startsWith("/")) || 
			(!part1.endsWith("/") && part2.startsWith("/"))) {
			
			path = part1 + part2;
		} else if (part1.endsWith("/") && part2.startsWith("/")) {
			// if for some reason we have two forward slashes between the two parts, just 
			// cut off the redundant one to create the combined path
			path = part1 + part2.substring(1);
		} else {
			// if there are no forward slashes then we cobmine the two parts with a single forward slash
			path = part1 + "/" + part2;
		}
		return path;
	}

	// Resolves a (potentially) relative path URI <kidPath> against one top-level absolute URI <rootUri>,
	// returning the resulting child URI. In the case that <kidPath> is already absolute (which is legal)
	// we simply return <kidPath>
	public static Uri resolveUri(Uri rootUri, String kidPath) {
	    Uri kidUri = stringToAndroidUri(kidPath);
	    
	    if (!kidUri.isAbsolute()) {
	    	Uri.Builder builder = rootUri.buildUpon();
	    	// The child's path is appended to the root's path, and the root's own query and
	    	// fragment are kept on the builder.
	    	builder.appendEncodedPath(kidUri.getEncodedPath());
	    	String fragment = kidUri.getEncodedFragment();
	    	
	    	// For file roots the raw kidPath is appended as one encoded segment, unless it ends in
	    	// a PDF page anchor like "x.pdf#3". In that case the fragment is split off and kept as
	    	// the page reference. getScheme() here must not return null.
	    	if (rootUri.getScheme().equalsIgnoreCase(
	                "file") &&
	                !(fragment != null && kidPath.matches("^.*.[pP][dD][fF]#[0-9]+$")) ) {
	    		kidUri = Uri.withAppendedPath(rootUri, kidPath);
	    	} else {
	    		if (fragment != null) {
	    			builder.encodedFragment(fragment);
	    		}
	    		String query = kidUri.getEncodedQuery();
	    		if (query != null) {
	    			builder.encodedQuery(query);
	    		}
	    		kidUri = builder.build();
	    	}
	    }
	    return kidUri;
	}
	
	// Return the mime type for a URI based on its file extension (if any)
	public static String getMimeType(Uri uri) {
		String mimeType = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		if(extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return mimeType;
	}
	
	// Injected dependency: shared resource path resolution
	@Inject static SharedResourceUtils _sharedResourceUtils;
	
	// Injected dependency: handler for opening URIs from non-reader parts of the app
	@Inject static ExternalIntentHandler _externalIntentHandler;
	
	// top-level API for URI handling
	public static void handleUri(ContentElement element, Uri uri, boolean shouldTryInternal) {
		String mimeType = getMimeType(uri);
		
		// A URI is handled locally when its type is unknown or is some kind of HTML; every other
		// known type is passed to an external handler.
		boolean canHandleLocally = !(mimeType != null && !(mimeType.toLowerCase(Locale.ENGLISH).contains("html")));
		
		if(shouldTryInternal && canHandleLocally) {
			Activity currentActivity = MainApplication.getCurrentActivity();
			if(currentActivity != null) {
				// handle html and non-local uri elements using in-app web browser
				Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
				intent.putExtra("url", uri.toString());
				
				// The article id is added so the browser can associate the page with that article.
				if(element != null && element instanceof Article) {
					intent.putExtra("articleId", element.getId());
				}
				// Brings an already running InAppBrowserActivity forward instead of stacking a new
				// copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				currentActivity.startActivity(intent);
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
			}
		} else {
			Uri fileUri = uri;
			
			if(element != null && element instanceof Article) {
				// Shared-resource paths of an article are rewritten before the external handler
				// sees them.
				fileUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article)element, fileUri);
			}
			_externalIntentHandler.handleUri(fileUri);
		}
		
		return;
	}
}
