/*
 * Dagger binding for SharedResource that both constructs instances and injects their members.
 * attach must run first: it fetches the members-only binding of Entity, the superclass, which
 * getDependencies reports and injectMembers delegates to, since SharedResource's own @Inject
 * fields are static.
 */
package au.com.nordario.digital.virgindestinations.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SharedResource$$InjectAdapter extends Binding<SharedResource> implements MembersInjector<SharedResource>, Provider<SharedResource> {
    private Binding<Entity> supertype;

    public SharedResource$$InjectAdapter() {
        super("au.com.nordario.digital.virgindestinations.model.SharedResource", "members/au.com.nordario.digital.virgindestinations.model.SharedResource", false, SharedResource.class);
    }

    @Override
    public void attach(Linker linker) {
        supertype = (Binding<Entity>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.model.Entity", SharedResource.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(supertype);
    }

    @Override
    public SharedResource get() {
        // Uses the package-private no-argument constructor, then runs member injection on the new
        // object.
        SharedResource result = new SharedResource();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SharedResource object) {
        supertype.injectMembers(object);
    }

}
