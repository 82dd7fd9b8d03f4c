/*
 * Lets Dagger inject an existing CollectionVisibilityCheckOperation. attach must run first; it
 * resolves the EntitlementService provider and the superclass members binding. getDependencies
 * then exposes both for validation. injectMembers assigns the entitlement service and delegates to
 * the EntityUpdateCheckOperation binding, which fills the fields the operation inherits.
 */
package au.com.nordario.digital.virgindestinations.operation.update;

import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A members-injection binding for {@link CollectionVisibilityCheckOperation}.
 */
public final class CollectionVisibilityCheckOperation$$InjectAdapter extends Binding<CollectionVisibilityCheckOperation>
        implements MembersInjector<CollectionVisibilityCheckOperation>
{
	//=========================================================================
	// Private Variables
	//=========================================================================
    private Binding<EntitlementService> _entitlementService;
    private Binding<EntityUpdateCheckOperation> superMembersBinding;

	

	//=========================================================================
	// Constructors
	//=========================================================================
    public CollectionVisibilityCheckOperation$$InjectAdapter()
    {
        // The members-only key with a null provide key means instances are never created here,
        // only injected; the binding is not a singleton.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.update.CollectionVisibilityCheckOperation", false, CollectionVisibilityCheckOperation.class);
    }

	//=========================================================================
	// Overriding: Binding
	//=========================================================================
    @SuppressWarnings("unchecked")
	@Override 
    public void attach(Linker linker)
    {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", CollectionVisibilityCheckOperation.class, getClass().getClassLoader());
        // Requested with the same relaxed flags as other superclass bindings, so the parent's
        // injection chain can resolve even without strict member checks.
        superMembersBinding = (Binding<EntityUpdateCheckOperation>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.update.EntityUpdateCheckOperation", CollectionVisibilityCheckOperation.class, getClass().getClassLoader(), false, true);
    }

	//=========================================================================
	// Overriding: Binding
	//=========================================================================
    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_entitlementService);
        // Both bindings are members-injection dependencies; nothing is added to getBindings.
        injectMembersBindings.add(superMembersBinding);
    }

	//=========================================================================
	// Implementing: MembersInjector
	//=========================================================================
    @Override 
    public void injectMembers(CollectionVisibilityCheckOperation object)
    {
        // The field is package-private, so this direct assignment works only from the same
        // package.
        object._entitlementService = _entitlementService.get();
        // Runs after the subclass field is set, continuing up the class hierarchy.
        superMembersBinding.injectMembers(object);
    }
}
