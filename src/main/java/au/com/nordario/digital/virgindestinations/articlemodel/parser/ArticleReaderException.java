/*
 * Checked exception for failures while reading article or manifest XML. Each constructor also
 * writes an error log entry in the article processing category, so building one logs it at once.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

/**
 * Article exceptions
 * 
 */
public class ArticleReaderException extends Exception {

	private static final long serialVersionUID = -857706129862830410L;

	/**
	 * Constructors.
	 * 
	 * @param detailMessage
	 */
	public ArticleReaderException(String detailMessage) {
		super(detailMessage);
		DpsLog.e(DpsLogCategory.ARTICLE_PROCESSING, detailMessage);
	}

	public ArticleReaderException(Throwable throwable) {
		super(throwable);
		DpsLog.e(DpsLogCategory.ARTICLE_PROCESSING, throwable);
	}

}
