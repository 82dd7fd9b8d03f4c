/*
 * Lets the Dagger object graph supply BackgroundExecutor, building each instance through its
 * no-argument constructor because the class needs no injected fields or parameters.
 */
package au.com.nordario.digital.virgindestinations.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
	public BackgroundExecutor$$InjectAdapter() {
		// The true flag marks the binding singleton, so the graph keeps one instance.
		super("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", "members/au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
	}

	@Override
	public BackgroundExecutor get() {
		BackgroundExecutor result = new BackgroundExecutor();
		return result;
	}
}
