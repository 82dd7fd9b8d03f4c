/*
 * Fills the factory and executor fields declared on LayoutRefreshOperation, then hands the object
 * to the EntityRefreshOperation adapter, which fills the parent's services and continues up to
 * Operation. LayoutRefreshOperation declares its own _entityFactory field with the same name as
 * one in its parent. This adapter sets the subclass field, and the supertype binding sets the
 * parent's field, so both receive a factory. attach must run before injectMembers.
 */
package au.com.nordario.digital.virgindestinations.operation.refresh;

import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code LayoutRefreshOperation}'s static members and a {@code MembersInjector}
 * to inject instances of {@code LayoutRefreshOperation} with the appopriate dependencies.
 */
public final class LayoutRefreshOperation$$InjectAdapter extends Binding<LayoutRefreshOperation> implements MembersInjector<LayoutRefreshOperation>
{
    private Binding<EntityFactory> _entityFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntityRefreshOperation> supertype;

    public LayoutRefreshOperation$$InjectAdapter()
    {
        // Members-only binding: the layout refresh is constructed in code and only has its fields
        // injected here.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.refresh.LayoutRefreshOperation", false, LayoutRefreshOperation.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _entityFactory = (Binding<EntityFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory",
            LayoutRefreshOperation.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor",
            LayoutRefreshOperation.class, getClass().getClassLoader());
        // The false and true flags let the parent's members binding resolve as a library binding
        // without requiring injections.
        supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation",
            LayoutRefreshOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // The supertype binding is listed too, so the whole chain up to Operation is linked before
        // any injection.
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(LayoutRefreshOperation object)
    {
        // Because the static type is LayoutRefreshOperation, this assigns the subclass's own
        // _entityFactory field; the parent's field of the same name is set by the supertype call
        // below.
        object._entityFactory = _entityFactory.get();
        object._executor = _executor.get();
        supertype.injectMembers(object);
    }
}
