package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager;
import au.com.nordario.digital.virgindestinations.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A manifest of {@code UpdatePinnedCollectionOperationList}'s dependencies for Dagger's code gen. Logically this maps
 * the
 * injectable fields to how to create them.
 */
public final class UpdatePinnedCollectionOperationList$$InjectAdapter extends
        Binding<UpdatePinnedCollectionOperationList> implements MembersInjector<UpdatePinnedCollectionOperationList>
{
    /** A binding to the field {@code UpdatePinnedCollectionOperationList._pinManager} */
    private Binding<PinManager> _pinManager;
    /** A binding to the parent type of {@code UpdatePinnedCollectionOperationList} */
    private Binding<OperationList> supertype;

    /**
     * Constructs a new members binding for the injectable {@link UpdatePinnedCollectionOperationList} type.
     */
    public UpdatePinnedCollectionOperationList$$InjectAdapter()
    {
        // The null provide key means instances are never constructed here, only their members
        // injected. The members key must match the fully qualified class name.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.pinning.UpdatePinnedCollectionOperationList", false, UpdatePinnedCollectionOperationList.class);
    }

    /**
     * Links to all of the injectable dependencies that {@code UpdatePinnedCollectionOperationList} needs to get the
     * fields for initialized.
     *
     * @param linker
     *            the linker used to find dependencies.
     */
    @Override
    public void attach(Linker linker)
    {
        // The key must equal PinManager's fully qualified name, so moving that class means
        // updating this string.
        _pinManager = (Binding<PinManager>) linker.requestBinding(
                "au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager",
                UpdatePinnedCollectionOperationList.class, getClass().getClassLoader());
        // The parent OperationList is requested by its members key with the extra flags, so its
        // own members are linked for injection too.
        supertype = (Binding<OperationList>) linker.requestBinding(
                "members/au.com.nordario.digital.virgindestinations.operation.OperationList",
                UpdatePinnedCollectionOperationList.class, getClass().getClassLoader(),
                false, true);
    }

    /**
     * Adds the bindings needed to inject the members of {@code UpdatePinnedCollectionOperationList}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers)
    {
        // The pin manager and supertype are members-only bindings, so the get set stays empty.
        injectMembers.add(_pinManager);
        injectMembers.add(supertype);
    }

    /**
     * Sets the fields on the specified {@code UpdatePinnedCollectionOperationList} object.
     *
     * @param object
     *            The object having its fields injected.
     */
    @Override
    public void injectMembers(UpdatePinnedCollectionOperationList object)
    {
        // The own field is set before the supertype injects the inherited members.
        object._pinManager = _pinManager.get();
        supertype.injectMembers(object);
    }
}
