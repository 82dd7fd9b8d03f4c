/*
 * Dagger members-injection binding for ArticleViewController: it fills the fields of an existing
 * instance and never constructs one. The constructor registers it under a "members/" key. attach
 * asks the linker for one binding per injected field, plus one for the members of
 * AbstractEntityViewController. getDependencies reports all of them so the graph can be linked and
 * validated, and injectMembers copies each binding's value into the matching field before running
 * the superclass binding on the same object. attach must run before the other two methods, because
 * every binding field is null until then.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.content.MemoryManager;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.placeholder.peekaboo.PeekabooManager;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link ArticleViewController} members
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
    /* Member dependencies */
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<MemoryManager> _memoryManager;
    private Binding<PreferencesService> _preferencesService;
    private Binding<PurgeManager> _purgeManager;
    private Binding<PeekabooManager> _peekabooManager;
    private Binding<OperationFactory> _operationFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<CollectionEvents> _collectionEvents;

    // View controller superclass dependency
    private Binding<AbstractEntityViewController> supertype;

    /**
     * Inject into the existing {@link ArticleViewController} via Dagger
     */
    public ArticleViewController$$InjectAdapter() {
        // The null first argument leaves this binding without a provide key, so it can only inject
        // into objects created elsewhere. The class literal records who required it, and false
        // means it is not a singleton.
        super(null, "members/au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewController", false, ArticleViewController.class);
    }

    /**
     * Link the members to the related injection adapters.
     *
     * @param linker linker to retrieve our injected adapters
     */
    @Override
    public void attach(Linker linker) {
        // Each dependency is looked up by its fully qualified class name, with
        // ArticleViewController recorded as the requester and this adapter's class loader used to
        // resolve it. The cast is unchecked because the linker returns a wildcard binding.
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService", ArticleViewController.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
        _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.CollectionEvents", ArticleViewController.class, getClass().getClassLoader());
        // This lookup uses the "members/" key, so only the superclass's injectable fields are
        // resolved, not a way to construct it. It passes two extra flags that the field lookups
        // above leave unset.
        supertype = (Binding<AbstractEntityViewController>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.collectionview.controller.AbstractEntityViewController", ArticleViewController.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All ten bindings go into the members set and getBindings is left untouched, because this
        // adapter has no constructor dependencies of its own.
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_peekabooManager);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(supertype);
    }

    /**
     * Uses dependency properties to "inject" new dependencies to an existing
     * objects.
     */
    @Override
    public void injectMembers(ArticleViewController object) {
        // Values are assigned straight to the controller's package-visible fields, which is why
        // this adapter sits in the same package as the controller.
        object._controllerFactory = _controllerFactory.get();
        object._memoryManager = _memoryManager.get();
        object._preferencesService = _preferencesService.get();
        object._purgeManager = _purgeManager.get();
        object._peekabooManager = _peekabooManager.get();
        object._operationFactory = _operationFactory.get();
        object._networkUtils = _networkUtils.get();
        object._entitlementService = _entitlementService.get();
        object._collectionEvents = _collectionEvents.get();
        // The superclass fields are filled last, on the same object, after all of this class's own
        // fields are set.
        supertype.injectMembers(object);
    }
}
