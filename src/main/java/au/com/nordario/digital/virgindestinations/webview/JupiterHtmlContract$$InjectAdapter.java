/*
 * Dagger members-injection binding that sets the thread helper on JupiterHtmlContract. attach
 * resolves the helper binding through the linker, getDependencies lists it for members injection,
 * and injectMembers assigns the resolved instance, so attach must have run first.
 */
package au.com.nordario.digital.virgindestinations.webview;

import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dependencies injected for {@link au.com.nordario.digital.virgindestinations.webview.JupiterHtmlContract}.
 * 
 */
public final class JupiterHtmlContract$$InjectAdapter extends Binding<JupiterHtmlContract> implements MembersInjector<JupiterHtmlContract> {
	
	private Binding<ThreadUtils> _threadUtils;

	public JupiterHtmlContract$$InjectAdapter() {
		// The null provide key and false singleton flag mean instances are built elsewhere; this
		// binding only fills members.
		super(null, "members/au.com.nordario.digital.virgindestinations.webview.JupiterHtmlContract", false, JupiterHtmlContract.class);
	}

	@Override
	public void attach(Linker linker) {
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", JupiterHtmlContract.class, getClass().getClassLoader());
		
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_threadUtils);
	}

	@Override
	public void injectMembers(JupiterHtmlContract object) {
		object._threadUtils = _threadUtils.get();
	}

}
