/*
 * Fills the five service fields of an EntityRefreshOperation and then delegates to the Operation
 * members binding for the fields above it. Subclass adapters chain into this one through their own
 * supertype binding. As a result, a single injectMembers call on a collection or layout refresh
 * fills every level in turn. The required order is attach, then getDependencies, then
 * injectMembers; the fields are null bindings until attach has run.
 */
package au.com.nordario.digital.virgindestinations.operation.refresh;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.VersionedEntityMimeTypes;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code EntityRefreshOperation}'s static members and a {@code MembersInjector}
 * to inject instances of {@code EntityRefreshOperation} with the appopriate dependencies.
 */
public final class EntityRefreshOperation$$InjectAdapter extends Binding<EntityRefreshOperation> implements MembersInjector<EntityRefreshOperation>
{
    /**
     * Each field holds a binding that the linker resolves in attach; calling get on it yields the
     * instance that is assigned to the matching field of the operation.
     */
    private Binding<EntityFactory> _entityFactory;
    private Binding<HttpUtils> _httpUtils;
    private Binding<LoggingService> _loggingService;
    private Binding<SettingsService> _settingsService;
    private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
    private Binding<Operation> supertype;

    public EntityRefreshOperation$$InjectAdapter()
    {
        // The members key is the only key, so the graph never constructs this operation and only
        // injects into instances made by their own constructors.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation", false, EntityRefreshOperation.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // These keys are plain type names without the members prefix, so each one resolves to a
        // provided instance rather than to another members injector.
        _httpUtils = (Binding<HttpUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.HttpUtils",
            EntityRefreshOperation.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService",
            EntityRefreshOperation.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory",
            EntityRefreshOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.logging.LoggingService",
            EntityRefreshOperation.class, getClass().getClassLoader());
        _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>)linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.VersionedEntityMimeTypes",
            EntityRefreshOperation.class, getClass().getClassLoader());
        // The false and true flags allow Operation's members binding to resolve even if that class
        // has no injectable fields of its own.
        supertype = (Binding<Operation>)linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.Operation", EntityRefreshOperation.class,
            getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Only the members-injection set is filled, because no constructor injection takes place;
        // each binding listed here must be linked before injectMembers runs.
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_versionedMimeTypes);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(EntityRefreshOperation object)
    {
        // Each get call asks the binding for an instance at injection time, so whether operations
        // share a service depends on how that service is bound.
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._loggingService = _loggingService.get();
        object._versionedMimeTypes = _versionedMimeTypes.get();
        // Runs last, so Operation's fields are filled on the same object after this class's
        // fields.
        supertype.injectMembers(object);
    }
}
