/*
 * Fills the injected helper field of a CollectionRefreshOperation and then passes the same object
 * to the parent class's members binding, so fields declared higher up the hierarchy are filled as
 * well. The linker must call attach before injectMembers, because both bindings stay null until
 * then. getDependencies reports both bindings so the graph links them first.
 */
package au.com.nordario.digital.virgindestinations.operation.refresh;

import au.com.nordario.digital.virgindestinations.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code CollectionRefreshOperation}'s static members and a {@code MembersInjector}
 * to inject instances of {@code CollectionRefreshOperation} with the appopriate dependencies.
 */
public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation> implements MembersInjector<CollectionRefreshOperation>
{
    private Binding<CollectionDependencyHelper> _helper;
    private Binding<EntityRefreshOperation> supertype;

    public CollectionRefreshOperation$$InjectAdapter()
    {
        // The provide key is null and only a members key is given, so this binding fills fields on
        // an existing object and never constructs one; false marks it as not a singleton.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.refresh.CollectionRefreshOperation", false,
            CollectionRefreshOperation.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.helpers.CollectionDependencyHelper",
                CollectionRefreshOperation.class, getClass().getClassLoader());
        // The trailing false and true let the parent's members binding resolve even when that
        // class has no injectable fields of its own.
        supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation",
            CollectionRefreshOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_helper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionRefreshOperation object)
    {
        object._helper = _helper.get();
        // Runs after this class's own field is set, so one call fills the fields at every level of
        // the same object.
        supertype.injectMembers(object);
    }
}
