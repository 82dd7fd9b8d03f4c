/*
 * Supplies ContentElement instances to Dagger's object graph. attach looks up two bindings: one
 * for the entitlement service and one for Entity's member injection. getDependencies reports both
 * as member-injection dependencies. get builds an element with the no-argument constructor and
 * then calls injectMembers to fill it. attach must run before get or injectMembers, because both
 * read the bindings it sets.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ContentElement>} for constructor injection.
 */
public final class ContentElement$$InjectAdapter extends Binding<ContentElement>
        implements MembersInjector<ContentElement>, Provider<ContentElement> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<Entity> supertype;

    public ContentElement$$InjectAdapter() {
        // The false argument marks the binding as not a singleton, so each get call builds a new
        // element.
        super("au.com.nordario.digital.virgindestinations.model.ContentElement<T>", "members/au.com.nordario.digital.virgindestinations.model.ContentElement", false, ContentElement.class);
    }


    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", ContentElement.class, getClass().getClassLoader());
        supertype = (Binding<Entity>)linker.requestBinding("members/au.com.nordario.digital.virgindestinations.model.Entity", ContentElement.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ContentElement get() {
        ContentElement result = new ContentElement();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ContentElement object) {
        object._entitlementService = _entitlementService.get();
        // Entity's own injected fields are set through the supertype binding, after this class's
        // entitlement service field.
        supertype.injectMembers(object);
    }

}
