/*
 * Supplies SharedPreferences through MainApplication's context: either a named file with the given
 * mode, or the default preferences that PreferenceManager keeps for the app.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import au.com.nordario.digital.virgindestinations.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory
{
	@Inject
	public SharedPreferencesFactory()
	{
	}

	public SharedPreferences getSharedPreferences(String prefsName, int mode)
	{
		return MainApplication.getAppContext().getSharedPreferences(prefsName, mode);
	}

	public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager()
	{
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
	}
}
