package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * @generated
 */
public final class Layout$$InjectAdapter
	extends Binding<Layout>
	implements MembersInjector<Layout>, Provider<Layout>
{
	private Binding<EntityDeliveryServiceParser>	_entityParser;
	private Binding<EntityFactory>					_entityFactory;
	private Binding<SignalFactory>					_signalFactory;
	private Binding<Entity>							supertype;

	public Layout$$InjectAdapter()
	{
		super(
			"au.com.nordario.digital.virgindestinations.model.Layout",
			"members/au.com.nordario.digital.virgindestinations.model.Layout",
			false,
			Layout.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(final Linker linker)
	{
		_entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
			"au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser",
			Layout.class,
			getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding(
			"au.com.nordario.digital.virgindestinations.model.factory.EntityFactory",
			Layout.class,
			getClass().getClassLoader());
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding(
			"au.com.nordario.digital.virgindestinations.signal.SignalFactory",
			Layout.class,
			getClass().getClassLoader());
		supertype = (Binding<Entity>) linker
			.requestBinding(
				"members/au.com.nordario.digital.virgindestinations.model.Entity",
				Layout.class,
				getClass().getClassLoader(),
				false,
				true);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_entityParser);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public Layout get()
	{
		final Layout result = new Layout();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(final Layout object)
	{
		object._entityParser = _entityParser.get();
		object._entityFactory = _entityFactory.get();
		object._signalFactory = _signalFactory.get();
		supertype.injectMembers(object);
	}

}
