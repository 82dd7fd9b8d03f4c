package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A manifest of {@code UnpinCollectionOperation}'s dependencies for Dagger's code gen. Logically this maps the
 * injectable fields to how to create them.
 */
public final class UnpinCollectionOperation$$InjectAdapter extends Binding<UnpinCollectionOperation> implements
        MembersInjector<UnpinCollectionOperation>
{
    /** A binding to the field {@code UnpinCollectionOperation._purgeManager} */
    private Binding<PurgeManager> _purgeManager;
    /** A binding to the field {@code UnpinCollectionOperation._pinUtils} */
    private Binding<PinUtils> _pinUtils;
    /** A binding to the parent type of {@code UnpinCollectionOperation} */
    private Binding<Operation> supertype;

    /** Constructs a new members binding for the injectable {@link UnpinCollectionOperation} type. */
    public UnpinCollectionOperation$$InjectAdapter()
    {
        // The null provide key means this binding only injects members and never constructs the
        // operation. The members key must match the fully qualified class name.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.pinning.UnpinCollectionOperation",
                false, UnpinCollectionOperation.class);
    }

    /**
     * Links to all of the injectable dependencies that {@code UnpinCollectionOperation} needs to get the fields for
     * initialized.
     *
     * @param linker
     *            the linker used to find dependencies.
     */
    @Override
    public void attach(Linker linker)
    {
        // The keys are the fully qualified names of the field types, so a moved or renamed
        // PurgeManager or PinUtils needs these strings changed.
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding(
                "au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager",
                UnpinCollectionOperation.class, getClass().getClassLoader());
        _pinUtils = (Binding<PinUtils>) linker.requestBinding(
                "au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils",
                UnpinCollectionOperation.class, getClass().getClassLoader());
        // The parent Operation is linked by its members key with the extra flags, so members it
        // declares can be injected as well.
        supertype = (Binding<Operation>) linker.requestBinding(
                "members/au.com.nordario.digital.virgindestinations.operation.Operation",
                UnpinCollectionOperation.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Adds the bindings needed to inject the members of {@code UnpinCollectionOperation}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers)
    {
        // Everything here is injected into fields, so the get set is left empty.
        injectMembers.add(_purgeManager);
        injectMembers.add(_pinUtils);
        injectMembers.add(supertype);
    }

    /**
     * Sets the fields on the specified {@code UnpinCollectionOperation} object.
     *
     * @param object
     *            The object having its fields injected.
     */
    @Override
    public void injectMembers(UnpinCollectionOperation object)
    {
        // Subclass fields are set first, then the supertype binding injects the members it
        // declares into the same object.
        object._purgeManager = _purgeManager.get();
        object._pinUtils = _pinUtils.get();
        supertype.injectMembers(object);
    }
}
