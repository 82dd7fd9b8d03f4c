/*
 * Builds a search URL from the current publication's search template. It substitutes the
 * URL-encoded user query for "{query}" and the fixed value "all" for "{embed}". If encoding fails,
 * the result is an empty string.
 */
package au.com.nordario.digital.virgindestinations.search;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.model.Publication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SearchService {
	
	@Inject
    public SearchService() {
    }

    public String getSearchHref(String query) {
    	Publication publication = MainApplication.getPublication().getCurrent();
    	String href = publication.getSearchHref();
    	// Pattern.quote makes the braces literal text, so they are not read as a regex quantifier.
    	String queryElementNameRegex = Pattern.quote("{query}");
    	String embedRegex = Pattern.quote("{embed}");
    	String ret = "";
    	try {
    		
			// URL encoding also protects replaceAll, which treats $ and \ in replacement text
			// specially. For example, "a$b c" becomes "a%24b+c" before substitution.
			ret =  href.replaceAll(queryElementNameRegex, URLEncoder.encode(query, "UTF-8"));
			
		} catch (UnsupportedEncodingException e) {
			// On failure ret stays "", so the embed replacement below returns an empty string.
			e.printStackTrace();
		}
    	return ret.replaceAll(embedRegex, "all");
    }

}
