/*
 * Records a banner's name, title, tap action and web link under "dps.ban." keys; callers pass
 * either the banner itself or the collection element wrapping it, which is unwrapped first.
 */
package au.com.nordario.digital.virgindestinations.analytics.metrics;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Banner;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

public class BannerMetrics extends AnalyticsMetrics {
    
	//Statics
	
	private static int COMPLETE_SIZE = 1;
	
	//Initialization
	
	public BannerMetrics() {
		
	}

	
	public void setMetrics(CollectionElement collectionElement) {
		
		ContentElement<?> content = collectionElement != null ? collectionElement.getContentElement() : null;
		
		// A null element, or one wrapping anything but a Banner, only logs here without clearing,
		// so earlier banner values survive.
		if(content instanceof Banner) {
			
			setMetrics((Banner)content);
			
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
		}
		
	}
	
	public void setMetrics(Banner banner) {
		
		// Clearing before the null check means setMetrics(null) leaves the map empty.
		clearMetrics();
		
		if (banner != null) {
			setData("name", banner.getName());
			setData("title", banner.getTitle());
			setData("tapAction", banner.getTapAction());
			setData("webLinkUrl", banner.getWebLinkUrl());
			// Stored as the string "false", not a Boolean, so readers get text for both this key
			// and "autoplay".
			setData("isVideo", "false");
			setData("autoplay", "false");
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
		}
	}

	
	public String getPrefix() {
		return "dps.ban.";
	}
    
}
