/*
 * Tracks whether every item in a content list has reached a target ready state, and tells a
 * listener to show or hide the content for a key. Items are sorted into ready and pending sets.
 * The handler registers itself on each item's lifecycle delegate and re-sorts an item whenever
 * that item dispatches, always on the main thread. updateContentShown calls onShowContent when the
 * pending set empties and onHideContent when it fills again, but only on a change. Disabling
 * unregisters the handler and clears both sets without notifying the listener, and re-enabling
 * rebuilds the sets from the items' current states.
 */
package au.com.nordario.digital.virgindestinations.content;

import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.content.overlays.IOverlayView;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent> {
	private final ThreadUtils _threadUtils;

	public interface ContentReadyListener {
		public abstract void onShowContent(Object key);

		public abstract void onHideContent(Object key);
	}

	private final Object _key;
	private final ContentReadyListener _listener;
	private final List<IContent> _contentList;
	private final Set<IContent> _pendingContent = new HashSet<IContent>();
	private final Set<IContent> _readyContent = new HashSet<IContent>();
	private final IContentLifecycle.ReadyState _readyState;
	/**
	 * An item counts as ready when its state's ordinal is at least this one, so any state later in
	 * the enum also counts as ready.
	 */
	private final int _readyStateOrdinal;
	private boolean _enabled = true;
	/**
	 * Remembers the last state reported to the listener so that each show or hide is sent once per
	 * change.
	 */
	private boolean _contentShown = false;

	public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils) {

		_threadUtils = threadUtils;

		_key = key;
		_listener = listener;
		_contentList = contentList;
		_readyState = readyState;
		_readyStateOrdinal = readyState.ordinal();

		// Example: with two items, where only the first has reached the target state, pending
		// holds one item and no show is sent; when the second item dispatches a qualifying state,
		// pending empties and onShowContent fires.
		for (IContent content : contentList) {
			if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
				_readyContent.add(content);
			} else {
				_pendingContent.add(content);
			}
			content.getLifecycleDelegate().addReadyToDisplayHandler(this);
		}

		// With an empty list the pending set is empty, so onShowContent fires during construction.
		updateContentShown();
	}

	public void setEnabled(boolean enabled) {
		if (_enabled != enabled) {
			_enabled = enabled;
			for (IContent content : _contentList) {
				if (_enabled) {
					IContentLifecycle.ReadyState readyState = content.getLifecycleDelegate().getReadyState();
					if (readyState.ordinal() >= _readyStateOrdinal) {
						_readyContent.add(content);
						_pendingContent.remove(content);
					} else {
						_pendingContent.add(content);
						_readyContent.remove(content);
					}
					content.getLifecycleDelegate().addReadyToDisplayHandler(this);
				} else {
					// _contentShown is left unchanged here, so after re-enabling,
					// updateContentShown compares the rebuilt sets against the last state the
					// listener saw.
					content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
					_pendingContent.clear();
					_readyContent.clear();
				}
			}
			if (_enabled) {
				updateContentShown();
			}
		}
	}

	@Override
	public void onDispatch(final IContent data) {
		// Dispatches from other threads are reposted to the UI thread, so the sets and listener
		// calls are only touched on the main thread.
		if (!_threadUtils.isMainThread()) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onDispatch(data);
				}
			});
			return;
		}

		// Drops a dispatch that arrives while disabled, such as one already posted to the UI
		// thread before setEnabled(false) removed the handler.
		if (_enabled) {
			IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
			if (readyState.ordinal() >= _readyStateOrdinal) {
				_readyContent.add(data);
				_pendingContent.remove(data);
			} else {
				_pendingContent.add(data);
				_readyContent.remove(data);
			}
			DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", _key, readyState, _readyState, _pendingContent.size(), _readyContent.size(), data.getClass().getSimpleName(), (data instanceof IOverlayView) ? ((IOverlayView) data).getData().id : null);

			updateContentShown();
		}
	}

	/**
	 * Calls the listener only when the shown state changes; repeated updates with the same result
	 * send nothing.
	 */
	private void updateContentShown() {
		if (_pendingContent.isEmpty()) {
			if (!_contentShown) {
				_contentShown = true;
				_listener.onShowContent(_key);
			}
		} else {
			if (_contentShown) {
				_contentShown = false;
				_listener.onHideContent(_key);
			}
		}
	}

}
