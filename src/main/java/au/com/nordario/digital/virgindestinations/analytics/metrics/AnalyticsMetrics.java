package au.com.nordario.digital.virgindestinations.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base holder for one set of analytics key/value pairs. Keys are stored with the subclass prefix
 * prepended; the map is concurrent.
 */
abstract class AnalyticsMetrics {
	
	//Private members
	
	protected Map<String, Object> _metrics = new ConcurrentHashMap<String, Object>();
	
	//Public Interface
	
	public abstract String getPrefix();	
	
	protected void clearMetrics() {
		
		//Clears all metrics
		
		_metrics.clear();
		
	}
	
	/**
	 * Returns the live map itself, so later setData or clearMetrics calls show up in it.
	 */
	public Map<String, Object> getMapForObject() {
		
		return _metrics;
	}
	
	public Object getData(String key) {
		
		// Reads with the same prefix that setData adds, so callers pass the short key, for example
		// "name".
		return _metrics.get(getPrefix()+key);
		
	}
	
	public void setData(String key, Object object) {
		
		//If the object value is null or a string with no characters, remove the element from the hash.
		
		if(object == null || (object instanceof String && ((String)object).trim().isEmpty())) {
			// Whitespace-only strings such as "  " are treated as empty and removed. A
			// ConcurrentHashMap cannot hold a null value.
			_metrics.remove(getPrefix()+key);
		} else {
			
			//Note: The string prefix is automatically prepended to the key.
			_metrics.put(getPrefix()+key, object);
			
		}
		
	}
	
	public String getPageName() {
		Object pageName = getData("name");
		// Returns null when "name" is missing or holds something other than a String.
		return pageName instanceof String ? (String)pageName : null;
	}
	
	//Note: there are also some get or set methods in children contexts for data types
	
}
