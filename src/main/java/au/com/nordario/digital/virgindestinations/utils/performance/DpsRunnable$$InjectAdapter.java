/*
 * Dagger members injector for DpsRunnable: attach resolves the ThreadUtils binding through the
 * linker, getDependencies reports it as a members-injection dependency, and injectMembers copies
 * its instance into the runnable's field, so attach must run before injectMembers.
 */
package au.com.nordario.digital.virgindestinations.utils.performance;

import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for
 * {@code au.com.nordario.digital.virgindestinations.utils.performance.DpsRunnable}.
 */
public final class DpsRunnable$$InjectAdapter extends Binding<DpsRunnable>
		implements MembersInjector<DpsRunnable> {
	private Binding<ThreadUtils> _threadUtils;

	public DpsRunnable$$InjectAdapter() {
		// A null provide key means this binding only injects members into an existing DpsRunnable
		// and never constructs one.
		super(null, "members/au.com.nordario.digital.virgindestinations.utils.performance.DpsRunnable", false, DpsRunnable.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", DpsRunnable.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_threadUtils);
	}

	@Override
	public void injectMembers(DpsRunnable object) {
		object._threadUtils = _threadUtils.get();
	}

}
