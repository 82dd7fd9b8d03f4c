/*
 * Connects EntitlementService to the Dagger object graph so that it can be built and have its
 * fields filled. The linker first calls attach, which looks up one binding for each dependency by
 * its type's fully qualified name. getDependencies then reports three of these as constructor
 * dependencies and the other nine as field dependencies. Finally get calls the three-argument
 * constructor and then injectMembers, which assigns the nine package-private fields. attach must
 * run before get or injectMembers, because every binding field is null until then.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.purchasing.PurchasingService;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * One object serves as the binding, the Provider and the MembersInjector for EntitlementService,
 * so the graph can either create instances or inject fields into an existing instance.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements MembersInjector<EntitlementService>, Provider<EntitlementService>
{
	/**
	 * Each field holds the binding for one dependency and stays null until attach stores what the
	 * linker returns.
	 */
	private Binding<SignalFactory> signalFactoryBinding;
	private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
	private Binding<NetworkUtils> networkUtilsBinding;
	private Binding<HttpUtils> httpUtilsBinding;
	private Binding<SettingsService> settingsServiceBinding;
	private Binding<EntitlementParser> entitlementParserBinding;
	private Binding<DeviceUtils> deviceUtilsBinding;
	private Binding<DirectEntitlementService> directEntitlementServiceBinding;
	private Binding<BackgroundExecutor> backgroundExecutorBinding;
	private Binding<EntityFactory> entityFactoryBinding;
	private Binding<PurchasingService> purchasingServiceBinding;
	private Binding<AnalyticsTracker> analyticsTrackerBinding;

	public EntitlementService$$InjectAdapter()
	{
		// The arguments are the key for provided instances, the separate "members/" key for field
		// injection, true to mark the binding as a singleton (matching @Singleton on the class),
		// and the class that requires the binding.
		super("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", "members/au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", true, EntitlementService.class);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Each key is the dependency's fully qualified class name, so it must match the declared
		// field or parameter type exactly. Passing EntitlementService.class names the requester in
		// linker errors, and this adapter's class loader is used to find the dependency's own
		// adapter.
		signalFactoryBinding = (Binding<SignalFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", EntitlementService.class, getClass().getClassLoader());
		sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory", EntitlementService.class, getClass().getClassLoader());
		networkUtilsBinding = (Binding<NetworkUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", EntitlementService.class, getClass().getClassLoader());
		httpUtilsBinding = (Binding<HttpUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.HttpUtils", EntitlementService.class, getClass().getClassLoader());
		settingsServiceBinding = (Binding<SettingsService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", EntitlementService.class, getClass().getClassLoader());
		entitlementParserBinding = (Binding<EntitlementParser>)linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementParser", EntitlementService.class, getClass().getClassLoader());
		deviceUtilsBinding = (Binding<DeviceUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", EntitlementService.class, getClass().getClassLoader());
		directEntitlementServiceBinding = (Binding<DirectEntitlementService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.DirectEntitlementService", EntitlementService.class, getClass().getClassLoader());
		backgroundExecutorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", EntitlementService.class, getClass().getClassLoader());
		entityFactoryBinding = (Binding<EntityFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", EntitlementService.class, getClass().getClassLoader());
		purchasingServiceBinding = (Binding<PurchasingService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.purchasing.PurchasingService", EntitlementService.class, getClass().getClassLoader());
		analyticsTrackerBinding = (Binding<AnalyticsTracker>)linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker", EntitlementService.class, getClass().getClassLoader());
	}
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// The first three bindings feed the constructor inside get(), so they are reported as
		// get-bindings; their order matches the constructor's parameters.
		getBindings.add(signalFactoryBinding);
		getBindings.add(sharedPreferencesFactoryBinding);
		getBindings.add(networkUtilsBinding);
		// The remaining nine bindings are only read by injectMembers, so they are reported as
		// members-injection dependencies.
		injectMembersBindings.add(httpUtilsBinding);
		injectMembersBindings.add(settingsServiceBinding);
		injectMembersBindings.add(entitlementParserBinding);
		injectMembersBindings.add(deviceUtilsBinding);
		injectMembersBindings.add(directEntitlementServiceBinding);
		injectMembersBindings.add(backgroundExecutorBinding);
		injectMembersBindings.add(entityFactoryBinding);
		injectMembersBindings.add(purchasingServiceBinding);
		injectMembersBindings.add(analyticsTrackerBinding);
	}
	@Override
	public EntitlementService get()
	{
		// The constructor gets only these three values; the injected fields are still null while
		// it runs, so the constructor body can rely only on its parameters and the preferences it
		// opens.
		EntitlementService result = new EntitlementService(signalFactoryBinding.get(), sharedPreferencesFactoryBinding.get(), networkUtilsBinding.get());
		injectMembers(result);
		return result;
	}
	@Override
	public void injectMembers(EntitlementService object)
	{
		// These direct assignments need the target fields to be package-private and non-final,
		// since this adapter sits in the same package and writes them after construction.
		object._httpUtils = httpUtilsBinding.get();
		object._settingsService = settingsServiceBinding.get();
		object._entitlementParser = entitlementParserBinding.get();
		object._deviceUtils = deviceUtilsBinding.get();
		object._directEntitlementService = directEntitlementServiceBinding.get();
		object._backgroundExecutor = backgroundExecutorBinding.get();
		object._entityFactory = entityFactoryBinding.get();
		object._purchasingService = purchasingServiceBinding.get();
		object._analyticsTracker = analyticsTrackerBinding.get();
	}
}
