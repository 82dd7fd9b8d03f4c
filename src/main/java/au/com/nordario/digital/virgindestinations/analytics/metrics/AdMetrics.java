/*
 * Fills the shared metrics map with an advertisement article's descriptive fields, each stored by
 * the inherited setData under a "dps.ad." key such as "dps.ad.advertiser".
 */
package au.com.nordario.digital.virgindestinations.analytics.metrics;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ContentElement;

public class AdMetrics extends AnalyticsMetrics {

	//Initialization
	
	public void setMetrics(ContentElement content) {
		
		initializeWithContentElement(content);
		
	}
	
	private void initializeWithContentElement(ContentElement content) {
		
		// Anything other than an Article, including null, only logs here, so entries from a
		// previous call stay in place.
		if(content instanceof Article){
			
			Article ad = (Article)content;
			
			clearMetrics();
			
			// Null or blank values are dropped rather than stored, so an ad with no advertiser
			// simply has no "dps.ad.advertiser" key.
			setData("name", ad.getName());
			setData("title", ad.getTitle());
			setData("type", ad.getType());
			setData("advertiser", ad.getAdvertiser());
			setData("category", ad.getCategory());
			
		} else {
			
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
			
		}
		
	}
	
	//Public Interface
	
	public String getPrefix() {
		return "dps.ad.";
	}
	
}
