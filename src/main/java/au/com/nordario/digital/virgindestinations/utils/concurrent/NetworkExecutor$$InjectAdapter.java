/*
 * Supplies NetworkExecutor to the Dagger graph by calling its no-argument constructor, which also
 * lets idle core threads time out.
 */
package au.com.nordario.digital.virgindestinations.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NetworkExecutor$$InjectAdapter extends Binding<NetworkExecutor> implements Provider<NetworkExecutor> {
	public NetworkExecutor$$InjectAdapter() {
		// True marks the binding singleton, so one pool is shared.
		super("au.com.nordario.digital.virgindestinations.utils.concurrent.NetworkExecutor", "members/au.com.nordario.digital.virgindestinations.utils.concurrent.NetworkExecutor", true, NetworkExecutor.class);
	}

	@Override
	public NetworkExecutor get() {
		NetworkExecutor result = new NetworkExecutor();
		return result;
	}
}
