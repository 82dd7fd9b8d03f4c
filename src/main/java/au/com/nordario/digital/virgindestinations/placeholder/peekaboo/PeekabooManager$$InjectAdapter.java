/*
 * Dagger binding that builds PeekabooManager. attach asks the linker for the Context and
 * PreferencesService bindings, and getDependencies reports both of them. get then builds a manager
 * from their current values. attach has to run before get, because until then both binding fields
 * are null.
 */
package au.com.nordario.digital.virgindestinations.placeholder.peekaboo;

import android.content.Context;

import au.com.nordario.digital.virgindestinations.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link PeekabooManager}.
 */
public final class PeekabooManager$$InjectAdapter extends Binding<PeekabooManager> implements Provider<PeekabooManager> {

	// binding for the Android context
	private Binding<Context> context;

	// binding for the preferences service
	private Binding<PreferencesService> preferencesService;


	/**
	 * Constructor
	 */
	public PeekabooManager$$InjectAdapter()
	{
		// The arguments are the provide key, the members-injection key, the singleton flag (true,
		// to match @Singleton) and the class the binding belongs to.
		super("au.com.nordario.digital.virgindestinations.placeholder.peekaboo.PeekabooManager", "members/au.com.nordario.digital.virgindestinations.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
	}


	/**
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Bindings are requested by fully qualified type name, with PeekabooManager named as the
		// class that requires them.
		context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, getClass().getClassLoader());
		preferencesService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService", PeekabooManager.class, getClass().getClassLoader());
	}


	/**
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Both are constructor arguments, so they go only into getBindings and nothing is added to
		// injectMembersBindings.
		getBindings.add(context);
		getBindings.add(preferencesService);
	}


	/**
	 * @see javax.inject.Provider#get()
	 */
	@Override
	public PeekabooManager get()
	{
		// Each call builds a new instance. A single shared instance follows from the singleton
		// flag passed to the constructor.
		PeekabooManager result = new PeekabooManager(context.get(), preferencesService.get());
		return result;
	}
}
