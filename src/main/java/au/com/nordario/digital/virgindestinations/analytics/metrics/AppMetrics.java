/*
 * Builds app-level metrics once, at construction, under the "dps.app." prefix: the build kind, the
 * viewer version, the package name, the publication id and the app label read from the package
 * manager.
 */
package au.com.nordario.digital.virgindestinations.analytics.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.ConfigurationUtils;

public class AppMetrics extends AnalyticsMetrics {

	//Static variables
	
    public static String APP_PREFIX = "dps.app.";
    
	private static int COMPLETE_SIZE = 9;
	
	//Initialization
	
	public AppMetrics(String pubId) {
		final Context context = MainApplication.getAppContext();
		
		//is Debug Build?
		setData("viewerType", ConfigurationUtils.isDevelopmentBuild(context) ? "Development" : "Distribution");
		setData("viewerVer", "2016.4.0".toString());
		
		String pkgName = context.getPackageName();
		PackageManager pm = context.getPackageManager(); 
		ApplicationInfo ai;
		
		setData("pubName", pkgName);
		// A null or blank pubId leaves no "dps.app.pubId" entry, because setData removes the key
		// instead of storing it.
		setData("pubId", pubId);
		
		try { 
		    ai = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA); 
		    setData("pubTitle", String.valueOf(pm.getApplicationLabel(ai)));
		} catch (final PackageManager.NameNotFoundException e) { 
		    DpsLog.d(DpsLogCategory.ANALYTICS, "Could not get the application name, because the package name is invalid.");
		}	
	}
	
	//Public Interface
	
	public String getPrefix() {
		return APP_PREFIX;
	}
	
}
