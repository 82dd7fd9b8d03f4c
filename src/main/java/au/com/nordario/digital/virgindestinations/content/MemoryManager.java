/*
 * Keeps a per-pass estimate of memory reserved for content and decides which content may load,
 * capping the reserve at 40% of the device maximum. A caller brackets each pass with
 * startMemoryPass and endMemoryPass and calls addContent or removeContent in between. Once an
 * IN_VIEW item overflows the cap, only further IN_VIEW additions are accepted. Out-of-memory
 * reports shrink the non-IN_VIEW window locations to OUTSIDE once and fire the out-of-memory
 * signal on the UI thread. onLifecycleWindowsInvalidated resets the windows and fires the
 * invalidate signal, and turning accessibility on disables every window location except IN_VIEW.
 */
package au.com.nordario.digital.virgindestinations.content;

import android.text.format.DateUtils;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityManager.AccessibilityStateChangeListener;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle.LifecycleState;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory.SignalImpl;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryManager {

	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	ThreadUtils _threadUtils;

	/**
	 * True between startMemoryPass and endMemoryPass; it makes a nested start or an unmatched end
	 * throw.
	 */
	private boolean _memoryUpdateActive;
	/**
	 * Set by the first new out-of-memory report, so the windows shrink only once until
	 * onLifecycleWindowsInvalidated clears it.
	 */
	private boolean _loadWindowsDecreased;
	/**
	 * Content already reported out of memory; repeat reports for it are ignored until the windows
	 * are invalidated.
	 */
	private final Set<Object> _outOfMemoryContent;
	private int _reservedMemory;
	/**
	 * Cleared when an IN_VIEW addition overflows the cap; while false, addContent throws for any
	 * request that is not IN_VIEW.
	 */
	private boolean _inViewContentCanFit;
	private final int _maxReservedMemory;
	private final int _maxDeviceMemory;
	private final SignalImpl<Void> _invalidateReservedMemorySignal;
	private final SignalImpl<Void> _outOfMemorySignal;

	@Inject
	public MemoryManager(final SignalFactory signalFactory) {
		_memoryUpdateActive = false;
		_loadWindowsDecreased = false;
		_reservedMemory = 0;
		_inViewContentCanFit = true;
		_outOfMemoryContent = new HashSet<Object>();

		// Injection has to happen here, because _deviceUtils is read a few lines below and would
		// otherwise still be null.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_invalidateReservedMemorySignal = signalFactory.createSignal();
		_outOfMemorySignal = signalFactory.createSignal();
		// getMaxMemory is treated as megabytes and scaled to bytes: for example 256 gives
		// 268435456, and the 40% cap then becomes 107374182.
		_maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
		_maxReservedMemory = (int) (_maxDeviceMemory * 0.4f);

		// Register with accessibility manager
		final AccessibilityManager am = _deviceUtils.getAccessibilityManager();
		if (am != null) {
			am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
			// Applies the current state at once, since the listener is only called on later
			// changes.
			_accessibilityStateChangeListener.onAccessibilityStateChanged(am.isEnabled());
		}
	}

	/**
	 * Static, so every instance shares it; accessibility on disables each location but IN_VIEW,
	 * and accessibility off enables them again.
	 */
	private static final AccessibilityStateChangeListener _accessibilityStateChangeListener = new AccessibilityStateChangeListener() {
		@Override
		public void onAccessibilityStateChanged(final boolean enabled) {
			for (final WindowLocation location : WindowLocation.values()) {
				if (location != WindowLocation.IN_VIEW) {
					location.setEnabled(!enabled);
				}
			}
		}
	};

	public Signal<Void> getInvalidateReservedMemorySignal() {
		return _invalidateReservedMemorySignal;
	}

	public Signal<Void> getOutOfMemorySignal() {
		return _outOfMemorySignal;
	}

	/**
	 * Clears the running total and restores the IN_VIEW fit flag, so each pass starts its estimate
	 * from zero.
	 */
	public synchronized void startMemoryPass() {
		if (_memoryUpdateActive) {
			throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
		} else {
			DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
			_reservedMemory = 0;
			_inViewContentCanFit = true;
			_memoryUpdateActive = true;
		}
	}

	/**
	 * Add content to be included in the memory estimate
	 * 
	 * @param content - the content to add
	 * @return TRUE of the content should be loaded, FALSE otherwise
	 */
	public boolean addContent(final IContent content, final WindowLocation location, final LifecycleState requestedState) {
		// IN_VIEW requests are always counted, even after an earlier IN_VIEW overflow; other
		// requests are counted only while IN_VIEW content still fits.
		if (_inViewContentCanFit || requestedState == LifecycleState.IN_VIEW) {
			final int memory = content.getMemoryEstimate(requestedState);
			_reservedMemory += memory;

			DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, location,
					requestedState, content.getClass().getSimpleName(), memory);

			// The estimate stays in the total even when false is returned: with a cap of 100 and
			// 90 reserved, adding 20 leaves 110 and returns false.
			if (_reservedMemory > _maxReservedMemory) {
				if (requestedState == LifecycleState.IN_VIEW) {
					// Only an IN_VIEW overflow blocks later additions; an overflow for any other
					// state just returns false.
					_inViewContentCanFit = false;
				}
				return false;
			}
		} else {
			throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
		}
		return true;
	}

	/**
	 * Remove content from be included in the memory estimate
	 * 
	 * @param content - the content to remove
	 */
	public void removeContent(final IContent content, final WindowLocation location, final LifecycleState requestedState) {
		// The estimate is taken for the given requested state, so it must match the one addContent
		// added for the total to stay correct.
		final int memory = content.getMemoryEstimate(requestedState);
		_reservedMemory -= memory;

		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, location, requestedState,
				content.getClass().getSimpleName(), memory);
	}

	public synchronized void endMemoryPass() {
		if (!_memoryUpdateActive) {
			throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
		} else {
			DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
			_memoryUpdateActive = false;
		}
	}

	public synchronized boolean isMemoryPassActive() {
		return _memoryUpdateActive;
	}

	public synchronized void onOutOfMemory(final Object content, final LifecycleState state) {
		// Membership uses the HashSet's equals and hashCode on the content object.
		if (_outOfMemoryContent.contains(content)) {
			DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.",
					state, content);
		} else {
			_outOfMemoryContent.add(content);

			// First new report since the last invalidation: every non-IN_VIEW window is set to
			// OUTSIDE and the signal is posted with no delay.
			if (!_loadWindowsDecreased) {
				_loadWindowsDecreased = true;
				DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", state, content);
				for (final WindowLocation location : WindowLocation.values()) {
					if (location != WindowLocation.IN_VIEW) {
						location.setLifecycleState(LifecycleState.OUTSIDE);
					}
				}

				_threadUtils.postOnUiThread(_outOfMemoryRunnable, 0, true);
			} else {
				// Once the windows have shrunk, only IN_VIEW failures trigger the signal again,
				// after a delay of 3000 ms.
				if (state == LifecycleState.IN_VIEW) {
					DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", state,
							content.getClass().getSimpleName(), DateUtils.SECOND_IN_MILLIS * 3);
					_threadUtils.postOnUiThread(_outOfMemoryRunnable, DateUtils.SECOND_IN_MILLIS * 3, true);
				} else {
					DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", state, content);
				}

			}
		}
	}

	/**
	 * Undoes the out-of-memory shrinking, clears the tracked content and posts the invalidate
	 * signal.
	 */
	public synchronized void onLifecycleWindowsInvalidated() {
		// Reset the lifecycle windows
		for (final WindowLocation location : WindowLocation.values()) {
			location.reset();
		}

		_loadWindowsDecreased = false;
		_outOfMemoryContent.clear();
		_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
	}

	/**
	 * Dispatch is wrapped in a Runnable so ThreadUtils can post it to the UI thread instead of
	 * running it on the caller's thread.
	 */
	private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {

		@Override
		public void run() {
			_invalidateReservedMemorySignal.dispatch(null);
		}
	};

	private final Runnable _outOfMemoryRunnable = new Runnable() {

		@Override
		public void run() {
			_outOfMemorySignal.dispatch(null);
		}
	};
}
