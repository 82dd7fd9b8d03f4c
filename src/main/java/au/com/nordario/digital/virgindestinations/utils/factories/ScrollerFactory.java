/*
 * Creates a new OverScroller for the given Context on every call; the factory itself keeps no
 * state.
 */
package au.com.nordario.digital.virgindestinations.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {
	@Inject
	public ScrollerFactory() {
	}

	public OverScroller createOverScroller(Context context) {
		return new OverScroller(context);
	}
}
