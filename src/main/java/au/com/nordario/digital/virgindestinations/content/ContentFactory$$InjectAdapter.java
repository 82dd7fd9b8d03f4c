/*
 * Supplies ContentFactory instances to Dagger's object graph and fills their two injected fields.
 * attach must run first: it asks the Linker for the RendererFactory and SignalFactory bindings and
 * keeps them in fields. getDependencies reports those two bindings to the graph. get and
 * injectMembers read them later, and get builds a new ContentFactory and injects it before
 * returning it.
 */
package au.com.nordario.digital.virgindestinations.content;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link au.com.nordario.digital.virgindestinations.content.ContentFactory ContentFactory}
 * that injects its dependencies.
 */
public final class ContentFactory$$InjectAdapter extends Binding<au.com.nordario.digital.virgindestinations.content.ContentFactory>
implements MembersInjector<au.com.nordario.digital.virgindestinations.content.ContentFactory>, Provider<au.com.nordario.digital.virgindestinations.content.ContentFactory> {
	private Binding<RendererFactory> _rendererFactory;
	private Binding<SignalFactory> _signalFactory;

	public ContentFactory$$InjectAdapter() {
		// The two keys are the provide key and the members-injection key for ContentFactory, and
		// true marks the binding as a singleton, in line with the @Singleton annotation on
		// ContentFactory.
		super("au.com.nordario.digital.virgindestinations.content.ContentFactory", "members/au.com.nordario.digital.virgindestinations.content.ContentFactory", true, au.com.nordario.digital.virgindestinations.content.ContentFactory.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void attach(Linker linker) {
		// Each binding is requested by the fully qualified class name of the dependency, with
		// ContentFactory named as the class that requires it.
		_rendererFactory = (Binding<RendererFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.RendererFactory", au.com.nordario.digital.virgindestinations.content.ContentFactory.class, getClass().getClassLoader());
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", au.com.nordario.digital.virgindestinations.content.ContentFactory.class, getClass().getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both go into injectMembersBindings rather than getBindings because they fill fields,
		// while the constructor used by get takes no arguments.
		injectMembersBindings.add(_rendererFactory);
		injectMembersBindings.add(_signalFactory);
	}

	@Override
	public au.com.nordario.digital.virgindestinations.content.ContentFactory get() {
		au.com.nordario.digital.virgindestinations.content.ContentFactory result = new au.com.nordario.digital.virgindestinations.content.ContentFactory();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(au.com.nordario.digital.virgindestinations.content.ContentFactory object) {
		// This relies on attach having already filled both binding fields.
		object._rendererFactory = _rendererFactory.get();
		object._signalFactory = _signalFactory.get();
	}

}
