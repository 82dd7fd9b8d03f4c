/*
 * Holds metered-access figures, consumed count and dwell time, under "dps.metered." keys;
 * primitives are boxed, so zero values are stored rather than removed.
 */
package au.com.nordario.digital.virgindestinations.analytics.metrics;

public class MeteredMetrics extends AnalyticsMetrics {

	//Statics
	
	private static int COMPLETE_SIZE = 2;
	
	//Public Interface
	
	public void setConsumed(int consumed) {
		setData("consumed", consumed);
	}
	
	public void setDwellTime(double dwellTime) {
		setData("dwellTime", dwellTime);
	}
	
	public String getPrefix() {
		return "dps.metered.";
	}
	
}
