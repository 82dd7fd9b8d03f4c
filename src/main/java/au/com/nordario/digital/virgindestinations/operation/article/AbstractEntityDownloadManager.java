/*
 * Tracks whether an entity has pending downloads and announces each change through a Boolean
 * signal. Subclasses supply the entity and the blocker handling, and call setHasPendingDownloads
 * as their queue state changes. Both the flag read and the flag write are synchronized on this
 * instance.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.model.Entity;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

public abstract class AbstractEntityDownloadManager {
	private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;
	private boolean _hasPendingDownloads = false;

	abstract Entity getEntity();

	protected AbstractEntityDownloadManager(SignalFactory signalFactory) {
		_hasDownloadsSignal = signalFactory.createSignal();
	}

	public Signal<Boolean> getHasDownloadsSignal() {
		return _hasDownloadsSignal;
	}

	/**
	 * Dispatches only when the value actually changes. For example, going from false to true sends
	 * true once, and a second call with true sends nothing. The dispatch runs while the monitor is
	 * held.
	 */
	protected synchronized void setHasPendingDownloads(boolean hasDownloads) {
		if (_hasPendingDownloads != hasDownloads) {
			_hasPendingDownloads = hasDownloads;
			_hasDownloadsSignal.dispatch(_hasPendingDownloads);
		}
	}

	synchronized boolean hasPendingDownloads() {
		return _hasPendingDownloads;
	}

	abstract void addDownloadBlocker(Object blocker, boolean isHighPriority);

	abstract void removeDownloadBlocker(Object blocker);
}
