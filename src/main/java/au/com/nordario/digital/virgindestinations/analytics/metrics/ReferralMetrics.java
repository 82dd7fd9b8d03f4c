/*
 * Describes what a navigation came from: the entity kind, name and title of the content in a
 * collection element, and the gesture used, under "dps.ref." keys. Its own clearMetrics removes
 * only those four keys, so other entries in the map survive a reset.
 */
package au.com.nordario.digital.virgindestinations.analytics.metrics;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

public class ReferralMetrics extends AnalyticsMetrics {
	
	//Enums
	
	public enum EntityType {
		COLLECTION			("collection"),
		ARTICLE				("article");
	
		private final String _value;
		
		EntityType(String value) {
			_value = value;
		}
		
		public String toString() {
			return _value;
		}
	}
	
	public enum GestureType {
		CLICK				("click"),
		SWIPE				("swipe"),
		UP					("up"),
		BACK				("back"),
		NAVTO				("navto"),
		SCROLL				("scroll");
		
		private final String _value;
		
		GestureType(String value) {
			_value = value;
		}
		
		public String toString() {
			return _value;
		}
	}
	
	//Statics
	
	private static int COMPLETE_SIZE = 4;
	
	//Public Interface
	
	public void setMetrics(CollectionElement collectionElement, GestureType gestureType) {
		
		clearMetrics();
		
		if(collectionElement != null) {
			
			ContentElement contentElement = collectionElement.getContentElement();
			
			if(contentElement instanceof Collection) {
				// Only a top-level collection, one with no parent, gets the "collection" type; a
				// nested collection leaves the type unset.
				if (collectionElement.getCollection() == null) {
					setData("type", EntityType.COLLECTION);
				}
			} else if (contentElement instanceof Article) {
				setData("type", EntityType.ARTICLE);
			}
			
			setData("name", contentElement.getName());
			setData("title", contentElement.getTitle());
			// A null gesture removes the key instead of storing it.
			setData("gesture", gestureType);
			
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
		}
	}
	
	protected void clearMetrics() {
		// Passing null makes setData remove each prefixed key, e.g. "dps.ref.type", one by one.
		setData("type", null);
		setData("name", null);
		setData("title", null);
		setData("gesture", null);
	}
	
	public String getPrefix() {
		return "dps.ref.";
	}
}
