package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * @generated
 */
public final class Layout$$StaticInjection
	extends StaticInjection
{

	private Binding<PersistenceManager>	_persistenceManager;

	@Override
	@SuppressWarnings("unchecked")
	public void attach(final Linker linker)
	{
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
			"au.com.nordario.digital.virgindestinations.persistence.PersistenceManager",
			Layout.class,
			getClass().getClassLoader());
	}

	@Override
	public void inject()
	{
		Layout._persistenceManager = _persistenceManager.get();
	}

}
