package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import au.com.nordario.digital.virgindestinations.utils.Version;

/**
 * Constants required for parsing the article XML file.
 * 
 */
final class ArticleXmlParserConstants {

	/**
	 * Used when an article manifest has no targetViewer attribute.
	 */
	static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
