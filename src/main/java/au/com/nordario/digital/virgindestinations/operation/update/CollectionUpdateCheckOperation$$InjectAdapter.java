/*
 * Lets Dagger fill the injected fields of an already constructed CollectionUpdateCheckOperation.
 * The linker calls attach first, which resolves a provider binding for CollectionDependencyHelper
 * and the members binding of EntityUpdateCheckOperation. getDependencies reports both so the
 * object graph can be validated. injectMembers sets the subclass field and then passes the same
 * object to the superclass binding so its inherited fields are filled as well. Both binding fields
 * stay null until attach has run.
 */
package au.com.nordario.digital.virgindestinations.operation.update;

import au.com.nordario.digital.virgindestinations.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A members-injection binding for {@link CollectionUpdateCheckOperation}.
 */
public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation>
        implements MembersInjector<CollectionUpdateCheckOperation>
{
	//=========================================================================
	// Private Variables
	//=========================================================================
    private Binding<CollectionDependencyHelper> _helper;
    private Binding<EntityUpdateCheckOperation> superMembersBinding;

	

	//=========================================================================
	// Constructors
	//=========================================================================
    public CollectionUpdateCheckOperation$$InjectAdapter()
    {
        // A null provide key means this binding only injects existing instances and never
        // constructs one; false marks it as not a singleton.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.update.CollectionUpdateCheckOperation", false, CollectionUpdateCheckOperation.class);
    }

	//=========================================================================
	// Overriding: Binding
	//=========================================================================
    @SuppressWarnings("unchecked")
	@Override 
    public void attach(Linker linker)
    {
        _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.helpers.CollectionDependencyHelper", CollectionUpdateCheckOperation.class, getClass().getClassLoader());
        // Members-injection key of the superclass; the two trailing flags relax the checks Dagger
        // applies to this inherited binding.
        superMembersBinding = (Binding<EntityUpdateCheckOperation>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.update.EntityUpdateCheckOperation", CollectionUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
    }

	//=========================================================================
	// Overriding: Binding
	//=========================================================================
    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Only members-injection dependencies exist, so the getBindings set is left untouched.
        injectMembersBindings.add(_helper);
        injectMembersBindings.add(superMembersBinding);
    }

	//=========================================================================
	// Implementing: MembersInjector
	//=========================================================================
    @Override 
    public void injectMembers(CollectionUpdateCheckOperation object)
    {
        // Assigns the package-private field directly, which is why this class must stay in the
        // operation's package.
        object._helper = _helper.get();
        superMembersBinding.injectMembers(object);
    }
}
