/*
 * Base activity that logs each lifecycle callback it overrides with the class name and identity
 * hash, and tracks whether it is paused. It keeps MainApplication's current-activity reference in
 * step, registering itself on resume and clearing the reference on destroy only while it is still
 * the current one. It also routes activity results to the injected PurchasingService and asks that
 * service to cancel purchases when destroyed.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.purchasing.PurchasingService;

import javax.inject.Inject;

public abstract class DpsActivity extends AppCompatActivity {

	@Inject
	PurchasingService _purchasingService;

	/**
	 * Starts false, is set false after super.onResume and true after super.onPause, so between
	 * those calls it reports the paused state. Stopping or destroying does not reset it.
	 */
	private boolean _isPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The hex identity hash tells apart two instances of the same class, such as the old and
		// new activity during a recreation.
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

		super.onStart();
	}

	@Override
	protected void onResume() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

		super.onResume();
		_isPaused = false;
		// Set on each resume, so the most recently resumed DpsActivity is the current one.
		MainApplication.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b",
				this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()), this.isFinishing());

		super.onPause();
		_isPaused = true;
	}

	@Override
	protected void onStop() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b",
				this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()), this.isChangingConfigurations());

		super.onStop();
	}

	@Override
	protected void onRestart() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b",
				this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()), this.isFinishing(), this.isChangingConfigurations());
		// Runs before super.onDestroy. If another activity resumed first, for example A resumes,
		// then B resumes, then A is destroyed, the reference stays on B.
		clearReferences();

		super.onDestroy();

		// The field is null unless something injected this activity, in which case purchase
		// handling is skipped.
		if (_purchasingService != null) {
			_purchasingService.cancelPurchases();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b",
				this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()), this.isFinishing(), this.isChangingConfigurations());

		super.onActivityResult(requestCode, resultCode, data);

		if (_purchasingService != null) {
			// Every result is forwarded regardless of requestCode, after the superclass has
			// handled it.
			_purchasingService.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onSaveInstanceState()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

		super.onSaveInstanceState(outState);
	}

	private void clearReferences() {
		Activity curActivity = MainApplication.getCurrentActivity();
		if (this.equals(curActivity)) {
			MainApplication.setCurrentActivity(null);
		}
	}

	/**
	 * {@code true} if the activity has been paused.
	 * 
	 * <p>Subclasses can check this before sending broadcasts, starting dialogs
	 * and/or fragment transactions, to ensure that the activity is in a safe
	 * to interact with state.
	 * 
	 * @return {@code true} if the activity has been paused; {@code false}
	 * otherwise
	 */
	public boolean isPaused() {
		return _isPaused;
	}

}
