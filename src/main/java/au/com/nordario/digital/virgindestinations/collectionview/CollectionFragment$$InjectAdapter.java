/*
 * Connects CollectionFragment to Dagger's object graph. attach asks the linker for the bindings of
 * the fragment's three injected fields, and getDependencies reports them as members-injection
 * dependencies. get and injectMembers then copy each binding's value into the fragment's
 * package-visible fields.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewUtils;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ViewControllerFactory;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment> implements MembersInjector<CollectionFragment>, Provider<CollectionFragment> {
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<CollectionViewUtils> _collectionViewUtils;
	private Binding<SignalFactory> _signalFactory;

	public CollectionFragment$$InjectAdapter() {
		// The two keys are the fragment's provide key and members key. false marks the binding as
		// not a singleton, so each get() yields a new fragment.
		super("au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment", "members/au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment",
				false, CollectionFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(final Linker linker) {
		_controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding(
				"au.com.nordario.digital.virgindestinations.collectionview.controller.ViewControllerFactory", CollectionFragment.class, getClass().getClassLoader());
		_collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding(
				"au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewUtils", CollectionFragment.class, getClass().getClassLoader());
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", CollectionFragment.class, getClass()
				.getClassLoader());
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_controllerFactory);
		injectMembersBindings.add(_collectionViewUtils);
		injectMembersBindings.add(_signalFactory);
	}

	@Override
	public CollectionFragment get() {
		final CollectionFragment result = new CollectionFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(final CollectionFragment object) {
		// Writes directly into the fields, which is why they are package-private and why this
		// class sits in the fragment's package.
		object._controllerFactory = _controllerFactory.get();
		object._collectionViewUtils = _collectionViewUtils.get();
		object._signalFactory = _signalFactory.get();
	}

}
