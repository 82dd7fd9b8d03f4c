/*
 * Gates the extensibility layer for each content element, on the element's own flag or on a stored
 * override setting.
 */
package au.com.nordario.digital.virgindestinations.utils;

import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ContentElement;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Decides whether a content element's web views get the extensibility (Cordova plugin) layer.
 */
@Singleton
public class ExtensibilityUtils {

	@Inject PreferencesService _preferencesService;

	@Inject
	public ExtensibilityUtils() {
	}

	/**
	 * True for trusted article content, or for any element when the "EnableExtensibility" test setting is on.
	 */
	public boolean isExtensibilityEnabled(ContentElement contentElement) {
		// Short-circuits: the preference is only read when the element is not an Article whose
		// isTrusted() is true, and a missing setting counts as off.
		return (contentElement instanceof Article && ((Article) contentElement).isTrusted())
				|| _preferencesService.getBoolean("EnableExtensibility", false);
	}
}
