/*
 * Names the interaction events analytics can report; toString yields the event name, so
 * ARTICLE_VIEW prints as "ArticleView".
 */
package au.com.nordario.digital.virgindestinations.analytics.metrics;

public enum AnalyticsEventType {
	
	//Interaction Events
	
	ARTICLE_VIEW		("ArticleView"),
	ARTICLE_SCROLL		("ArticleScroll"),
	ARTICLE_CLICK		("ArticleClick"),
	ARTICLE_IMPRESSION	("ArticleImpression"),
	ARTICLE_PREVIEW     ("ArticlePreview");
	
	//Private members
	
	private final String _eventName;
	
	//Initialization
	
	AnalyticsEventType(String eventName) {
		_eventName = eventName;
	}
	
	@Override
	public String toString() {
		return _eventName;
	}
	
}
