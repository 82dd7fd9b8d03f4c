/*
 * Connects Dagger's object graph to SettingsFragment so it can be built and have its six service
 * fields filled. The constructor registers the binding's keys. attach must run first and resolves
 * one binding per dependency. getDependencies then reports those bindings to the linker.
 * injectMembers copies an instance from each binding into the fragment, and get builds a fragment
 * with the no-argument constructor and injects it.
 */
package au.com.nordario.digital.virgindestinations.library.settings;

import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.utils.BackdoorUtils;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for au.com.nordario.digital.virgindestinations.library.settings.SettingsFragment.
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
	/**
	 * One binding per injected field of SettingsFragment; each stays null until attach runs, so
	 * get or injectMembers called before attach would fail with a NullPointerException.
	 */
	private Binding<SettingsService> _settingsService;
	private Binding<StorageUtils> _storageUtils;
	private Binding<FileUtils> _fileUtils;
	private Binding<BackdoorUtils> _backdoorUtils;
	private Binding<AnalyticsTracker> _analyticsTracker;
	private Binding<DeviceUtils> _deviceUtils;

	public SettingsFragment$$InjectAdapter() {
		// The first key is what this binding provides, the second is the key for injecting members
		// only, and false means it is not a singleton, so each get call builds a new fragment.
		super("au.com.nordario.digital.virgindestinations.library.settings.SettingsFragment", "members/au.com.nordario.digital.virgindestinations.library.settings.SettingsFragment", false, SettingsFragment.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Each dependency is looked up by its fully qualified class name as the key, with
		// SettingsFragment named as the requirer so a missing binding can be reported against it.
		_settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", SettingsFragment.class, getClass().getClassLoader());
		_storageUtils = (Binding<StorageUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.StorageUtils", SettingsFragment.class, getClass().getClassLoader());
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.FileUtils", SettingsFragment.class, getClass().getClassLoader());
		_backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.BackdoorUtils", SettingsFragment.class, getClass().getClassLoader());
		_analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker", SettingsFragment.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", SettingsFragment.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All six go into the members-injection set and none into the get set, because the
		// fragment is built with a no-argument constructor and every dependency arrives through a
		// field.
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_storageUtils);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_backdoorUtils);
		injectMembersBindings.add(_analyticsTracker);
		injectMembersBindings.add(_deviceUtils);
	}

	@Override
	public SettingsFragment get() {
		// Construction and injection are separate steps, so the same injectMembers path serves
		// both new instances and fragments built elsewhere.
		SettingsFragment result = new SettingsFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(SettingsFragment object) {
		// The fragment's fields are package-private, which is why this adapter lives in the same
		// package; each get call asks its own binding, and the assignments do not depend on each
		// other's order.
		object._settingsService = _settingsService.get();
		object._storageUtils = _storageUtils.get();
		object._fileUtils = _fileUtils.get();
		object._backdoorUtils = _backdoorUtils.get();
		object._analyticsTracker = _analyticsTracker.get();
		object._deviceUtils = _deviceUtils.get();
	}
}
