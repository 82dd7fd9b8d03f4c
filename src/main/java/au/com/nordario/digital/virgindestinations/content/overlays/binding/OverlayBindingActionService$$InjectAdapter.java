/*
 * Dagger adapter that sets OverlayBindingActionService's _bindingsFactory field on an existing
 * instance. attach looks up the BindingsFactory binding through the linker, getDependencies
 * reports it, and injectMembers copies its value into the field. attach must run before
 * injectMembers, which dereferences the stored binding.
 */
package au.com.nordario.digital.virgindestinations.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding of OverlayBindingActionService.
 */
public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService>
		implements MembersInjector<OverlayBindingActionService> {
	private Binding<BindingsFactory> _bindingsFactory;

	/** Binding of OverlayBindingActionService. */
	public OverlayBindingActionService$$InjectAdapter() {
		// Only a members key is passed, because the service is built by its own constructor, which
		// then injects itself.
		super(null,
				"members/au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayBindingActionService",
				false, OverlayBindingActionService.class);
	}

	@Override
	public void attach(final Linker linker) {
		_bindingsFactory = (Binding<BindingsFactory>) linker
				.requestBinding(
						"au.com.nordario.digital.virgindestinations.content.overlays.binding.BindingsFactory",
						OverlayBindingActionService.class,
						getClass().getClassLoader());
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings,
			final Set<Binding<?>> injectMembersBindings) {
		// Listed as a members-injection dependency, since only field injection uses it.
		injectMembersBindings.add(_bindingsFactory);
	}

	@Override
	public void injectMembers(final OverlayBindingActionService object) {
		object._bindingsFactory = _bindingsFactory.get();
	}
}
