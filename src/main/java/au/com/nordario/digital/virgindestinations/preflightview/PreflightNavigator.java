/*
 * Starts the preflight screens from a given activity and decides whether that activity finishes
 * afterwards. Each public method passes a fixed set of NavigationDetails to launchActivity, which
 * turns them into intent flags and finish calls.
 */
package au.com.nordario.digital.virgindestinations.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;

import java.util.Arrays;
import java.util.List;

public class PreflightNavigator {

	
	/**
	 * These options can be combined freely in the varargs of launchActivity; passing none starts
	 * the target with no flags and leaves the current activity running.
	 */
	public enum NavigationDetails {
	    FINISH,
	    FINISH_AND_REMOVE_TASK,
		CLEAR_TOP,
		NEW_TASK;
	}
	
	
	private static void launchActivity(Activity currentActivity, Class<?> activityClass, NavigationDetails... details) {
		Context context = currentActivity.getApplicationContext();
		// The intent is built on the application context but started from the current activity.
		Intent intent = new Intent(context, activityClass);

		List<NavigationDetails> detailsList = Arrays.asList(details);
		
		if (detailsList.contains(NavigationDetails.CLEAR_TOP)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if (detailsList.contains(NavigationDetails.NEW_TASK)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		// The new activity is started before the current one finishes.
		currentActivity.startActivity(intent);
		if (detailsList.contains(NavigationDetails.FINISH) || detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK)) {
            // FINISH_AND_REMOVE_TASK also removes the task on Lollipop and later; on older
            // versions it falls back to a plain finish, the same as FINISH.
            if (detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                currentActivity.finishAndRemoveTask();
            } else {
                currentActivity.finish();
            }
		}
	}
	
	public static void goToLoginActivity(Activity activity) {
		launchActivity(activity, PreflightLoginActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
	}
	
	public static void goToDrawerActivity(Activity activity) {
	    // Leaving a CollectionActivity ends its whole task where the platform supports it; from
	    // any other activity, only the caller finishes.
	    if (activity instanceof CollectionActivity) {
	        launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH_AND_REMOVE_TASK);
	    } else {
	        launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
	    }
	}
	
	public static void goToProfileActivity(Activity activity) {
		launchActivity(activity, PreflightProfileActivity.class);
	}

    public static void goToCollectionActivity(Activity activity) {
        launchActivity(activity, CollectionActivity.class, NavigationDetails.NEW_TASK);
    }
}
