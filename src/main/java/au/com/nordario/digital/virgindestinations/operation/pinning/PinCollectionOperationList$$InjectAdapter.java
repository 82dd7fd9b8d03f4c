package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A manifest of {@code PinCollectionOperationList}'s dependencies for Dagger's code gen. Logically this maps the
 * injectable fields to how to create them.
 */
public final class PinCollectionOperationList$$InjectAdapter extends Binding<PinCollectionOperationList> implements
        MembersInjector<PinCollectionOperationList>
{
    /** A binding to the field {@code PinCollectionOperationList._operationFactory} */
    private Binding<OperationFactory> _operationFactory;
    /** A binding to the field {@code PinCollectionOperationList._pinUtils} */
    private Binding<PinUtils> _pinUtils;
    /** A binding to a parent of {@code PinCollectionOperationList} */
    private Binding<OperationList> supertype;

    /** Constructs a new members binding for the injectable {@link PinCollectionOperationList} type. */
    public PinCollectionOperationList$$InjectAdapter()
    {
        // The null first argument is the provide key, so this binding injects members into an
        // existing instance but never constructs one. The members key must match the fully
        // qualified class name, or lookups fail when the app runs.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionOperationList", false, PinCollectionOperationList.class);
    }

    /**
     * Links to all of the injectable dependencies that {@code PinCollectionOperationList} needs to get the fields
     * for
     * initialized.
     *
     * @param linker
     *            the linker used to find dependencies.
     */
    @Override
    public void attach(Linker linker)
    {
        // Each key is the fully qualified type name of the field, so moving or renaming
        // OperationFactory or PinUtils means changing these strings too.
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding(
                "au.com.nordario.digital.virgindestinations.operation.OperationFactory",
                PinCollectionOperationList.class, getClass().getClassLoader());
        _pinUtils = (Binding<PinUtils>) linker.requestBinding(
                "au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils",
                PinCollectionOperationList.class, getClass().getClassLoader());
        // The supertype is requested by its members key with the two extra flags, so the parent's
        // injectable members are linked as well.
        supertype = (Binding<OperationList>) linker.requestBinding(
                "members/au.com.nordario.digital.virgindestinations.operation.OperationList",
                PinCollectionOperationList.class, getClass().getClassLoader(),
                false, true);
    }

    /**
     * Adds the bindings needed to inject the members of {@code PinCollectionOperationList}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers)
    {
        // All bindings go into the members set and none into the get set, because nothing here is
        // injected through a constructor.
        injectMembers.add(_operationFactory);
        injectMembers.add(_pinUtils);
        injectMembers.add(supertype);
    }

    /**
     * Sets the fields on the specified {@code PinCollectionOperationList} object.
     *
     * @param object
     *            The object having its fields injected.
     */
    @Override
    public void injectMembers(PinCollectionOperationList object)
    {
        // Own fields are set first, then the supertype injects the inherited members of the same
        // object.
        object._operationFactory = _operationFactory.get();
        object._pinUtils = _pinUtils.get();
        supertype.injectMembers(object);
    }
}
