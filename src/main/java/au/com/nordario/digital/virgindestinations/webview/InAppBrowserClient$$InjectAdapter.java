/*
 * Dagger members-injection binding for InAppBrowserClient. attach resolves the NetworkUtils and
 * SharedResourceUtils bindings through the linker, and getDependencies declares both as
 * members-injection dependencies. injectMembers assigns their instances to the client's fields. It
 * has no provide key, so it only fills in a client that was built elsewhere, and attach must have
 * run first.
 */
package au.com.nordario.digital.virgindestinations.webview;

import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/au.com.nordario.digital.virgindestinations.webview.InAppBrowserClient}
 */
public final class InAppBrowserClient$$InjectAdapter extends Binding<InAppBrowserClient> implements MembersInjector<InAppBrowserClient> {
	private Binding<NetworkUtils> _networkUtils;
	private Binding<SharedResourceUtils> _sharedResourceUtils;

	public InAppBrowserClient$$InjectAdapter() {
		// A null provide key and false singleton flag mean it never creates clients and never
		// caches them.
		super(null, "members/au.com.nordario.digital.virgindestinations.webview.InAppBrowserClient", false, InAppBrowserClient.class);
	}

	@Override
	public void attach(Linker linker) {
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", InAppBrowserClient.class, getClass().getClassLoader());
		_sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils", InAppBrowserClient.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_sharedResourceUtils);
	}

	@Override
	public void injectMembers(InAppBrowserClient object) {
		object._networkUtils = _networkUtils.get();
		object._sharedResourceUtils = _sharedResourceUtils.get();
	}

}
