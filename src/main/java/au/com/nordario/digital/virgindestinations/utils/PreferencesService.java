/*
 * Reads and writes string and boolean values in the app's default SharedPreferences, fetched from
 * the injected factory on first use and then cached. Writes use apply, so later reads see them at
 * once while disk storage happens asynchronously. The resource-id overloads first turn the id into
 * a key string through the application context.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.content.SharedPreferences;

import au.com.nordario.digital.virgindestinations.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService
{
	private SharedPreferences _sharedPreferences;
	private SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	public PreferencesService(SharedPreferencesFactory preferencesFactory)
	{
		_sharedPreferences = null;
		_sharedPreferencesFactory = preferencesFactory;
	}

	public SharedPreferences getSharedPreferences()
	{
		if (_sharedPreferences == null)
			_sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();

		return _sharedPreferences;
	}

	public void setString(String key, String value)
	{
		getSharedPreferences().edit().putString(key, value).apply();
	}

	public void setBoolean(int keyResource, boolean value)
	{
		String keyString = MainApplication.getAppContext().getString(keyResource);
		setBoolean(keyString, value);
	}

	public void setBoolean(String key, boolean value)
	{
		getSharedPreferences().edit().putBoolean(key, value).apply();
	}

	public String getString(String key)
	{
		// Returns null for a missing key, so absence can be told apart from a stored value.
		return getSharedPreferences().contains(key) ? getSharedPreferences().getString(key, null) : null;
	}

	public Boolean getBoolean(int keyResource)
	{
		String keyString = MainApplication.getAppContext().getString(keyResource);
		return getBoolean(keyString);
	}

	public Boolean getBoolean(String key)
	{
		// A boxed null means the key was never stored, which is distinct from a stored false;
		// assigning the result to a primitive boolean throws in that case.
		return getSharedPreferences().contains(key) ? getSharedPreferences().getBoolean(key, false) : null;
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		// Unlike the one-argument form, a missing key returns defaultValue instead of null.
		return getSharedPreferences().getBoolean(key, defaultValue);
	}
}
