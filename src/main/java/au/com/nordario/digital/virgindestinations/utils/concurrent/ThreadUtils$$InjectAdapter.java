/*
 * Supplies ThreadUtils to the Dagger graph through its empty constructor; instances hold no state
 * of their own, since the map and handler are static.
 */
package au.com.nordario.digital.virgindestinations.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {
	public ThreadUtils$$InjectAdapter() {
		super("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", "members/au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
	}

	@Override
	public ThreadUtils get() {
		ThreadUtils result = new ThreadUtils();
		return result;
	}
}
