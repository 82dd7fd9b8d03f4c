package au.com.nordario.digital.virgindestinations.content.overlays.binding;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link BindingsFactory} instances.
 */
public final class BindingsFactory$$InjectAdapter extends Binding<BindingsFactory> implements Provider<BindingsFactory> {

	public BindingsFactory$$InjectAdapter() {
		// The trailing true marks the binding as singleton, matching the @Singleton annotation on
		// the class.
		super("au.com.nordario.digital.virgindestinations.content.overlays.binding.BindingsFactory", "members/au.com.nordario.digital.virgindestinations.content.overlays.binding.BindingsFactory", true, BindingsFactory.class);
	}

	/**
	 * Returns the fully provisioned instance satisfying this binding.
	 */
	@Override
	public BindingsFactory get() {
		// No members are injected here, so the plain constructor yields a fully provisioned
		// instance.
		BindingsFactory result = new BindingsFactory();
		return result;
	}

}
