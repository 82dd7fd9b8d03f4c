/*
 * Lets Dagger fill the four injected fields of an existing EntityUpdateCheckOperation and then
 * those of its Operation superclass. attach resolves a provider binding for each service and the
 * Operation members binding, and must run before injection. getDependencies reports all five as
 * members-injection dependencies so the graph can check them. injectMembers obtains each service
 * from its binding, writes it into the package-private field, and then delegates to the Operation
 * binding.
 */
package au.com.nordario.digital.virgindestinations.operation.update;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.VersionedEntityMimeTypes;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A members-injection binding for {@link EntityUpdateCheckOperation}.
 */
public final class EntityUpdateCheckOperation$$InjectAdapter extends Binding<EntityUpdateCheckOperation>
        implements MembersInjector<EntityUpdateCheckOperation>
{
	//=========================================================================
	// Private Variables
	//=========================================================================
    private Binding<HttpUtils> _httpUtils;
    /**
     * Each binding field supplies the service for the same-named field on the operation and is set
     * only in attach.
     */
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
    /**
     * Members binding of Operation, used to inject fields declared further up the hierarchy.
     */
    private Binding<Operation> superMembersBinding;

	

	//=========================================================================
	// Constructors
	//=========================================================================
    public EntityUpdateCheckOperation$$InjectAdapter()
    {
        // A null provide key means this adapter only injects instances; false means no singleton
        // scoping.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.update.EntityUpdateCheckOperation", false, EntityUpdateCheckOperation.class);
    }

	//=========================================================================
	// Overriding: Binding
	//=========================================================================
    @SuppressWarnings("unchecked")
	@Override 
    public void attach(Linker linker)
    {
        // Each service is looked up by its fully qualified class name, with the operation class
        // recorded as the requester for error reporting.
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.HttpUtils", EntityUpdateCheckOperation.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", EntityUpdateCheckOperation.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", EntityUpdateCheckOperation.class, getClass().getClassLoader());
        _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.VersionedEntityMimeTypes", EntityUpdateCheckOperation.class, getClass().getClassLoader());
        // The extra flags relax the checks applied to the Operation superclass binding, since it
        // is reached only through inheritance.
        superMembersBinding = (Binding<Operation>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.Operation", EntityUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
    }

	//=========================================================================
	// Overriding: Binding
	//=========================================================================
    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Every dependency is a members-injection dependency; getBindings stays empty.
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_versionedMimeTypes);
        injectMembersBindings.add(superMembersBinding);
    }

	//=========================================================================
	// Implementing: MembersInjector
	//=========================================================================
    @Override 
    public void injectMembers(EntityUpdateCheckOperation object)
    {
        // Direct field writes need this adapter to live in the operation's package.
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._versionedMimeTypes = _versionedMimeTypes.get();
        // Superclass injection runs last, after all four fields of this class are set.
        superMembersBinding.injectMembers(object);
    }
}
