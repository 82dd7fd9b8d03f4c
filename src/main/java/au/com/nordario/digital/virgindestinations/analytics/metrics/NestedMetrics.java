/*
 * Records the name and title of a collection reached through a collection element, under
 * "dps.nest." keys.
 */
package au.com.nordario.digital.virgindestinations.analytics.metrics;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

public class NestedMetrics extends AnalyticsMetrics {

	//Statics
	
	private static int COMPLETE_SIZE = 2;
	
	//Public Interface
	
	public void setMetrics(CollectionElement collectionElement) {
		
		// Clearing first means a null element, or one wrapping non-Collection content, leaves the
		// map empty rather than stale.
		clearMetrics();
		
		ContentElement<?> content = collectionElement != null ? collectionElement.getContentElement() : null;
		
		if(content instanceof Collection) {
			
			Collection collection = (Collection)content;
			
			setData("name", collection.getName());
			// Null or blank titles produce no key at all, so consumers must treat an absent key as
			// empty.
			setData("title", collection.getTitle());
			
		} else {
			
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
			
		}
		
	}
	
	public String getPrefix() {
		return "dps.nest.";
	}
	
}
