/*
 * Connects Dagger's object graph to StorageSelectorFragment, supplying its executor, storage, file
 * and preference services. The constructor registers the provide and members keys. attach resolves
 * one binding per dependency and must run before anything else. getDependencies reports them all
 * as member dependencies. get builds a fragment and injectMembers fills its four fields.
 */
package au.com.nordario.digital.virgindestinations.library.settings;

import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.StorageUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for au.com.nordario.digital.virgindestinations.library.settings.StorageSelectorFragment.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment> implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
	/**
	 * Null until attach runs; each holds the binding for one injected field of the fragment.
	 */
	private Binding<BackgroundExecutor> _executor;
	private Binding<StorageUtils> _storageUtils;
	private Binding<FileUtils> _fileUtils;
	private Binding<PreferencesService> _preferencesService;

	public StorageSelectorFragment$$InjectAdapter() {
		// Not a singleton, so each get call yields a new dialog fragment.
		super("au.com.nordario.digital.virgindestinations.library.settings.StorageSelectorFragment", "members/au.com.nordario.digital.virgindestinations.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Keys are fully qualified class names, with StorageSelectorFragment named as the requirer
		// for error reporting.
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class, getClass().getClassLoader());
		_storageUtils = (Binding<StorageUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.StorageUtils", StorageSelectorFragment.class, getClass().getClassLoader());
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.FileUtils", StorageSelectorFragment.class, getClass().getClassLoader());
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService", StorageSelectorFragment.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every dependency is a field, so all four go into the members-injection set and the get
		// set stays empty.
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_storageUtils);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_preferencesService);
	}

	@Override
	public StorageSelectorFragment get() {
		// The no-argument constructor is used, then the same member-injection path fills the
		// fields.
		StorageSelectorFragment result = new StorageSelectorFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(StorageSelectorFragment object) {
		// Direct field writes rely on the fragment's fields being package-private in this package.
		object._executor = _executor.get();
		object._storageUtils = _storageUtils.get();
		object._fileUtils = _fileUtils.get();
		object._preferencesService = _preferencesService.get();
	}
}
