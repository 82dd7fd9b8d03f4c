/*
 * Supplies Publication objects to the Dagger object graph. attach resolves bindings for the
 * parser, the factory and Entity's field injector, and getDependencies reports all three as
 * member-injection dependencies. get builds a Publication with its no-argument constructor and
 * then fills its fields. attach must run before get or injectMembers, because the three binding
 * fields stay null until then.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injector for Publication
 */
public final class Publication$$InjectAdapter extends Binding<Publication>
        implements MembersInjector<Publication>, Provider<Publication> {
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<EntityFactory> _entityFactory;
    private Binding<Entity> supertype;

    public Publication$$InjectAdapter() {
        // The first key names the provided type and the second names its field injection. The
        // false argument means the binding is not a singleton, so each get call builds a new
        // Publication.
        super("au.com.nordario.digital.virgindestinations.model.Publication", "members/au.com.nordario.digital.virgindestinations.model.Publication", false, Publication.class);
    }

    @Override
    public void attach(Linker linker) {
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser", Publication.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", Publication.class, getClass().getClassLoader());
        // Entity is requested by its members key, so injectMembers can also fill the injected
        // fields that Entity declares.
        supertype = (Binding<Entity>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.model.Entity", Publication.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public Publication get() {
        Publication result = new Publication();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Publication object) {
        object._entityParser = _entityParser.get();
        object._entityFactory = _entityFactory.get();
        // Publication's own two fields are set first, then the fields Entity declares.
        supertype.injectMembers(object);
    }

}
