/*
 * Injects three dependencies into an already-built ScrollView2D for Dagger 1. attach must run
 * first: it asks the linker for each binding by its fully qualified type name, with ScrollView2D
 * as the requester. getDependencies reports those bindings to the linker, and injectMembers copies
 * each binding's get() result into the matching field of the view.
 */
package au.com.nordario.digital.virgindestinations.content;

import au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} for {@link ScrollView2D}.
 */
public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D>
		implements MembersInjector<ScrollView2D> {
	private Binding<ThreadUtils> _threadUtils;
	private Binding<DpsGestureDetector> _gestureDetector;
	private Binding<ScrollerFactory> _scrollerFactory;

	public ScrollView2D$$InjectAdapter() {
		// A null provide key makes this a members-only binding: it fills the fields of a view
		// created elsewhere rather than constructing one, and false marks it as not singleton.
		super(null, "members/au.com.nordario.digital.virgindestinations.content.ScrollView2D", false,
				ScrollView2D.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(final Linker linker) {
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
				"au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", ScrollView2D.class,
				getClass().getClassLoader());
		_gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding(
				"au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector",
				ScrollView2D.class,
				getClass().getClassLoader());
		_scrollerFactory = (Binding<ScrollerFactory>) linker.requestBinding(
				"au.com.nordario.digital.virgindestinations.utils.factories.ScrollerFactory", ScrollView2D.class,
				getClass().getClassLoader());
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings,
			final Set<Binding<?>> injectMembersBindings) {
		// All three go in the members-injection set because they feed fields, not a constructor,
		// so getBindings is left untouched.
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_gestureDetector);
		injectMembersBindings.add(_scrollerFactory);
	}

	@Override
	public void injectMembers(final ScrollView2D object) {
		// The binding fields stay null until attach has run, so attach must come before this call.
		object._threadUtils = _threadUtils.get();
		object._gestureDetector = _gestureDetector.get();
		object._scrollerFactory = _scrollerFactory.get();
	}
}
