/*
 * Injects the purchasing and entitlement services into an existing PurchaseOperation for Dagger,
 * then hands the same object to the Operation members binding so fields declared on the superclass
 * are filled too. attach resolves all three bindings, getDependencies reports them as members
 * dependencies, and injectMembers applies them. With no provide key, this adapter cannot construct
 * a PurchaseOperation itself.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** 
 * Dagger members injector that injects the {@link PurchasingService} and {@link EntitlementService}
 * fields of a {@link PurchaseOperation}.
 * 
 */
public final class PurchaseOperation$$InjectAdapter extends Binding<PurchaseOperation> implements MembersInjector<PurchaseOperation>
{
    private Binding<PurchasingService> _purchasingService;
    private Binding<EntitlementService> _entitlementService;
    private Binding<Operation> supertype;

    public PurchaseOperation$$InjectAdapter()
    {
        // Null provide key and a false singleton flag: this binding only injects members into
        // objects built elsewhere.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.PurchaseOperation", false, PurchaseOperation.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        this._purchasingService = (Binding<PurchasingService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.purchasing.PurchasingService", PurchaseOperation.class, getClass().getClassLoader());
        this._entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", PurchaseOperation.class, getClass().getClassLoader());
        // Members binding of the Operation supertype, so its own injected fields are supplied as
        // well.
        this.supertype = (Binding<Operation>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.Operation", PurchaseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_purchasingService);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(PurchaseOperation object)
    {
        // Subclass fields are assigned first, then the supertype binding fills Operation's fields
        // on the same object.
        object._purchasingService = _purchasingService.get();
        object._entitlementService = _entitlementService.get();
        supertype.injectMembers(object);
    }
}
