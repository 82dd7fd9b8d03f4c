/*
 * Lets Dagger fill the entitlement and logging service fields of an existing
 * RefreshEntitlementsOperation, then those of its Operation superclass. The linker resolves the
 * three bindings in attach, getDependencies lists all of them as members-injection dependencies,
 * and injectMembers copies the resolved values in. Because the provide key is null, this adapter
 * can inject an operation built with new but never create one.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** 
 * Dagger members injector that injects the {@link EntitlementService} and {@link LoggingService}
 * fields of a {@link RefreshEntitlementsOperation}.
 * 
 */
public final class RefreshEntitlementsOperation$$InjectAdapter extends Binding<RefreshEntitlementsOperation> implements MembersInjector<RefreshEntitlementsOperation>
{
    private Binding<EntitlementService> _entitlementService;
    private Binding<LoggingService>     _loggingService;
    private Binding<Operation>          supertype;

    public RefreshEntitlementsOperation$$InjectAdapter()
    {
        // Null provide key and a false singleton flag: members injection only.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.RefreshEntitlementsOperation", false, RefreshEntitlementsOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        this._entitlementService = (Binding<EntitlementService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
        this._loggingService     =     (Binding<LoggingService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.logging.LoggingService",         RefreshEntitlementsOperation.class, getClass().getClassLoader());
        // Members key of Operation, so any injected fields it declares are supplied too.
        this.supertype =                          (Binding<Operation>)linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.Operation",                           RefreshEntitlementsOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(RefreshEntitlementsOperation object)
    {
        // Must run after attach; before it the binding fields are null and these calls would throw
        // a NullPointerException.
        object._entitlementService = _entitlementService.get();
        object._loggingService = _loggingService.get();
        supertype.injectMembers(object);
    }
}
