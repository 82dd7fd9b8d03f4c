/*
 * Holds a video overlay's playback state, the seek position and playing flag, behind the inherited
 * read/write lock. It announces changes through two signals when the caller asks for it. The
 * constructor also builds a tracker for the overlay, article and collection element. reset clears
 * the position and playing state without dispatching either signal, and it leaves the finished
 * seek time untouched.
 */
package au.com.nordario.digital.virgindestinations.collectionview.model;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.analytics.OverlayTracker;
import au.com.nordario.digital.virgindestinations.analytics.VideoOverlayTracker;
import au.com.nordario.digital.virgindestinations.articlemodel.VideoOverlay;
import au.com.nordario.digital.virgindestinations.content.overlays.CustomVideoView;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

public class VideoOverlayViewModel extends AbstractContentViewModel<VideoOverlay> {
    private int _seekTime = 0;
    private boolean _isPlaying = false;
    /**
     * Starts at -1 until setFinishedSeekTime is called.
     */
    private int _finishedPlayingSeekTime = -1;

    /**
     * These initializers run after the superclass constructor has injected _signalFactory, which
     * is why createSignal can be called here.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();

    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay overlay, Article article, CollectionElement collectionElement) {
        super(overlay, article);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _tracker = new VideoOverlayTracker(overlay, article, collectionElement);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatchChange) {
        _writeLock.lock();
        try { _seekTime = seekTime; }
        finally {
            _writeLock.unlock();
        }

        // The signal fires after the write lock is released, so listeners run without it held.
        // With DispatchChange.NO the value changes silently. The sender is passed as the signal's
        // payload.
        if (dispatchChange == DispatchChange.YES) _seekTimeChangedSignal.dispatch(sender);
    }

    public int getSeekTime() {
        // Taking the read lock lets many readers proceed together, but it blocks while a setter or
        // reset holds the write lock.
        _readLock.lock();
        try { return _seekTime; }
        finally {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    public void setPlaying(boolean isPlaying, Object sender, DispatchChange dispatchChange) {
        _writeLock.lock();
        try { _isPlaying = isPlaying; }
        finally {
            _writeLock.unlock();
        }
        // Same pattern as setSeekTime: store the value under the write lock, then optionally
        // dispatch sender to listeners.
        if (dispatchChange == DispatchChange.YES) _isPlayingChangedSignal.dispatch(sender);
    }

    public boolean isPlaying() {
        _readLock.lock();
        try { return _isPlaying; }
        finally {
            _readLock.unlock();
        }
    }

    public void setFinishedSeekTime(int finishedSeekTime) {
        _finishedPlayingSeekTime = finishedSeekTime;
    }

    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    public void reset() {
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        }
        finally {
            _writeLock.unlock();
        }
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }
}
