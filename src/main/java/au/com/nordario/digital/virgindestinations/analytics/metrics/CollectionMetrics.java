/*
 * Describes a collection under "dps.col." keys, plus entitlement subscriber details under fixed
 * keys outside that prefix. A collection element is unwrapped first and its kind derived from
 * whether it sits in a parent collection; the name can be read back and an open count written
 * directly.
 */
package au.com.nordario.digital.virgindestinations.analytics.metrics;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.Entitlement;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

public class CollectionMetrics extends AnalyticsMetrics {
	
	//Enums
	
	public enum CollectionType {
		STATIC				("static"),
		DYNAMIC				("dynamic"),
		MENU				("menu"),
		HOME                ("home");
		
		private final String _value;
		
		CollectionType(String value) {
			_value = value;
		}
		
		public String toString() {
			return _value;
		}
	}
	
	//Statics
	
	private static int COMPLETE_SIZE = 5;
	
	//Initialization
	
	public CollectionMetrics() {
		
	}
	
	public CollectionMetrics(CollectionElement collectionElement) {
		setMetrics(collectionElement);	
	}
	
	//Public Interface

	public void setMetrics(CollectionElement collectionElement) {
        
		ContentElement<?> content = collectionElement != null ? collectionElement.getContentElement() : null;
		
		if(content instanceof Collection) {
			
			// An element with no parent collection counts as the home collection and any nested
			// one as static, so DYNAMIC and MENU never come from this path.
			CollectionType type = collectionElement.getCollection() == null ? CollectionType.HOME : CollectionType.STATIC;
			setMetrics((Collection)content, type);
			
		} else {
			
			// Unlike the non-matching branch in some sibling metrics, unusable input here empties
			// the map instead of keeping earlier values.
			clearMetrics();
			
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
		}
		
	}
	
	public void setMetrics(Collection collection, CollectionType type) {

		clearMetrics();
		
		setData("name", collection.getName());
		setData("title", collection.getTitle());
		// The enum itself is stored, not its string; its toString gives the value, e.g. "home".
		setData("type", type);
		
		Entitlement entitlement = collection.getEntitlement();
		if (entitlement != null) {
			if (entitlement.getSubscriberId() != null) {
				// Written with put rather than setData, so the key has no "dps.col." prefix and
				// getData cannot reach it; clearMetrics still removes it because it empties the
				// whole map.
				_metrics.put("dps.subscriber.id", entitlement.getSubscriberId());
			}
			if (entitlement.getSubscriberType() != null) {
				_metrics.put("dps.subscriber.type", entitlement.getSubscriberType());
			}
		}
		
		
		if(collection.getLayout() != null) setData("layoutName", collection.getLayout().getName());
		else setData("layoutName", null);
	}
	
	public String getPrefix() {
		return "dps.col.";
	}

	public String getCollectionName() {
		try {
		    // A missing name makes get return null, whose toString throws; the catch turns that
		    // into a null result.
		    return this._metrics.get("dps.col.name").toString();
		} catch (NullPointerException ex) {
			return null;
		}
	}

	public void setCollectionOpenCount(int collectionOpenCount) {
		// Zero is kept as a valid count; only negative values remove the entry.
		if (collectionOpenCount < 0) {
			this._metrics.remove("dps.col.count");
		} else {
			this._metrics.put("dps.col.count", collectionOpenCount);
		}
	}
	
}
