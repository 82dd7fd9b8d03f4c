/*
 * Lets the Dagger object graph create PinCollectionDialogFragment and fill in its fields. attach
 * asks the Linker for the PinManager, BackgroundExecutor, CollectionEvents and DatabaseUtils
 * bindings, and getDependencies declares them only as members-injection dependencies.
 * injectMembers writes each resolved value into the matching fragment field, and get combines
 * construction with injection. attach has to run first, because the binding fields start out null.
 */
package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A graph adapter for {@link PinCollectionDialogFragment}.
 */
public final class PinCollectionDialogFragment$$InjectAdapter extends Binding<PinCollectionDialogFragment>
        implements MembersInjector<PinCollectionDialogFragment>, Provider<PinCollectionDialogFragment> {
    private Binding<PinManager> _pinManager;
    private Binding<BackgroundExecutor> _executor;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<DatabaseUtils> _databaseUtils;

    public PinCollectionDialogFragment$$InjectAdapter() {
        // Both the provider key and the members key name the fragment; false means not singleton,
        // so every get returns a new instance.
        super("au.com.nordario.digital.virgindestinations.collectionview.pinning.PinCollectionDialogFragment", "members/au.com.nordario.digital.virgindestinations.collectionview.pinning.PinCollectionDialogFragment", false, PinCollectionDialogFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // PinManager lives in the fragment's own package, so it needs no import, but its key is
        // still the fully qualified name.
        _pinManager = (Binding<PinManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager", PinCollectionDialogFragment.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", PinCollectionDialogFragment.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.CollectionEvents", PinCollectionDialogFragment.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DatabaseUtils", PinCollectionDialogFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Nothing goes into getBindings, since the fragment is built with its no-argument
        // constructor.
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_databaseUtils);
    }

    @Override
    public PinCollectionDialogFragment get() {
        // Construction followed by injection, so the returned fragment already has all four fields
        // set.
        PinCollectionDialogFragment result = new PinCollectionDialogFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PinCollectionDialogFragment object) {
        // Direct field writes, so the target fields in the fragment must stay non-private.
        object._pinManager = _pinManager.get();
        object._executor = _executor.get();
        object._collectionEvents = _collectionEvents.get();
        object._databaseUtils = _databaseUtils.get();
    }

}
