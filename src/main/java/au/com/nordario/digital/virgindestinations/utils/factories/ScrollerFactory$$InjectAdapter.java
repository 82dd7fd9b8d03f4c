/*
 * Supplies ScrollerFactory to the Dagger graph, building it with the empty constructor because it
 * takes no dependencies.
 */
package au.com.nordario.digital.virgindestinations.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
	public ScrollerFactory$$InjectAdapter() {
		// The true flag makes the graph keep a single shared instance.
		super("au.com.nordario.digital.virgindestinations.utils.factories.ScrollerFactory", "members/au.com.nordario.digital.virgindestinations.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
	}

	@Override
	public ScrollerFactory get() {
		ScrollerFactory result = new ScrollerFactory();
		return result;
	}
}
