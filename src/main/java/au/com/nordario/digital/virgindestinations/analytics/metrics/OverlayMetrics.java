/*
 * Describes an article overlay under "dps.rich." keys: its id, a type chosen by the overlay's
 * class and, for video, its source URL. A separate constructor holds only the engagement kind, and
 * two shared instances of that form are kept statically. getPageName reads the id instead of the
 * name.
 */
package au.com.nordario.digital.virgindestinations.analytics.metrics;

import au.com.nordario.digital.virgindestinations.articlemodel.ButtonOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.VideoOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.WebviewOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.OverlayType;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

public class OverlayMetrics extends AnalyticsMetrics {

	//Enums
	
	public enum EngagementType {
		USER_INITIATED		("userInitiated"),
		AUTO_PLAY			("autoPlay");
		
		private final String _value;
		
		EngagementType(String value) {
			_value = value;
		}
		
		public String toString() {
			return _value;
		}
	}
	
	//Statics
	
	public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);
	/**
	 * Shared by every caller; calling setMetrics on either instance would clear its engagement
	 * entry for all of them.
	 */
	public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(EngagementType.USER_INITIATED);
	
	private static int COMPLETE_SIZE = 6;
	
	//Initialization
	
	/**
	 * Creates metrics holding only the engagement type ("userInitiated" or "autoPlay").
	 */
	public OverlayMetrics(EngagementType type) {
		// The key becomes "dps.rich.engagement" and the value is the enum object, not its string.
		setData("engagement", type);
	}
	
	public OverlayMetrics(Overlay overlay) {
		
		setMetrics(overlay);
		
	}
	
	//Public Interface
	
	public void setMetrics(Overlay overlay) {
		
		clearMetrics();
		
		if(overlay != null) {
			
			setData("id", overlay.id);
			
			if(overlay instanceof VideoOverlay) {
				
				setData("type", OverlayType.VIDEO);
				setData("url", ((VideoOverlay)overlay).source);
				
			} else if (overlay instanceof ButtonOverlay) {
				
				setData("type", OverlayType.HYPERLINK);
				
			} else if (overlay instanceof WebviewOverlay){
				
				setData("type", OverlayType.WEBVIEW);
				
			} else {
				
				// An unknown overlay class keeps its id but gets no "type" key.
				DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
				
			}
			
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
		}
	}
	
	public String getPrefix() {
		return "dps.rich.";
	}
	
	public String getPageName() {
		Object pageName = getData("id");
		// Only a String id is returned; an id of any other type yields null.
		return pageName instanceof String ? (String)pageName : null;
	}
	
	
}
