/*
 * Supplies MemoryManager instances to a Dagger object graph. attach looks up the SignalFactory,
 * DeviceUtils and ThreadUtils bindings by key, getDependencies reports them to the linker, and get
 * builds a manager from the SignalFactory before filling its other two fields through
 * injectMembers. attach must run before get or injectMembers, because the binding fields stay null
 * until then.
 */
package au.com.nordario.digital.virgindestinations.content;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
	private Binding<SignalFactory> signalFactoryBinding;
	private Binding<DeviceUtils> deviceUtilsBinding;
	private Binding<ThreadUtils> threadUtilsBinding;

	public MemoryManager$$InjectAdapter() {
		// The first key serves provision requests and the members/ key serves field injection; the
		// boolean marks the binding as a singleton.
		super("au.com.nordario.digital.virgindestinations.content.MemoryManager", "members/au.com.nordario.digital.virgindestinations.content.MemoryManager",
				true, MemoryManager.class);
	}

	@Override
	public void attach(final Linker linker) {
		signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory",
				MemoryManager.class, getClass().getClassLoader());
		deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", MemoryManager.class,
				getClass().getClassLoader());
		threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils",
				MemoryManager.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
		getBindings.add(signalFactoryBinding);
		// These two go in the members set because they are assigned to fields after construction
		// rather than passed to the constructor.
		injectMembersBindings.add(deviceUtilsBinding);
		injectMembersBindings.add(threadUtilsBinding);
	}

	@Override
	public MemoryManager get() {
		// The constructor takes only the SignalFactory, so the field dependencies must be filled
		// in straight after.
		final MemoryManager result = new MemoryManager(signalFactoryBinding.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(final MemoryManager object) {
		object._deviceUtils = deviceUtilsBinding.get();
		object._threadUtils = threadUtilsBinding.get();
	}
}
