package au.com.nordario.digital.virgindestinations.collectionview.paywall;

import android.app.Activity;
import android.widget.Toast;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.analytics.ArticleEvents;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionScrollPositionManager;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ArticleScrollPosition;
import au.com.nordario.digital.virgindestinations.model.CollectionScrollPosition;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.ScrollPosition;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Monitors content for metering purposes - specifically dwell counters. If more than X seconds (configured value) are spent
 * on a given content element, then we register that element as viewed.
 */
public class MeteringDwellManager
{
    /**
     * Injected by the application graph in the constructor, so these fields are only usable after
     * that call returns.
     */
    @Inject BackgroundExecutor _executor;
    @Inject EntitlementService _entitlementService;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject ArticleEvents _articleEvents;

    /**
     * Dwell length in seconds, fixed for the life of this manager; the latch wait uses it as its
     * timeout.
     */
    private final int _dwellTime;

    private final CollectionScrollPositionManager _scrollPositionManager;
    private final CollectionContext _context;

    /**
     * The element at the scroll position's focus index, or null when the index is outside the
     * viewable list. Guarded by this object's monitor.
     */
    private CollectionElement _focusElement = null;
    /**
     * Elements currently displayed that still need a dwell to count as viewed. Entitled or
     * non-previewable articles are never added.
     */
    private final Set<CollectionElement> _dwellableElements;

    /**
     * A fresh latch per dwell. Counting it down before the timeout marks the dwell as cancelled
     * rather than completed.
     */
    private CountDownLatch _dwellLatch = null;
    /**
     * Start time of the current dwell, used to work out the preview duration when a dwell is
     * stopped early.
     */
    private long _analyticsDwellTimestamp = 0;
    private ContentElement _analyticsCachedContent = null;

    /**
     * Tracks whether or not a dwell request is requested - this is set to true by the main thread and set to false by the
     * background thread once it has been consumed.
     */
    private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);

    /**
     * Tracks whether or not the fragment is currently paused
     */
    private boolean _isFragmentPaused;

    /**
     * Latest position from the scroll position manager, replaced on every "scrollPosition" change.
     */
    private CollectionScrollPosition _scrollPosition;

    public MeteringDwellManager(final CollectionContext context, final CollectionScrollPositionManager scrollPositionManager)
    {
        // Injection must run first because the settings service is read in the next few lines.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Initialize set of dwellable elements
        _dwellableElements = new HashSet<>();

        // Retrieve the dwell time from the settings service. The initial value is set depending on if we are on a tablet
        // or a phone. There should be settings configured so that we never have to use these values.
        boolean isTablet = MainApplication.isTablet();
        // The setting key depends on device class, so tablets and phones can use different dwell
        // lengths.
        Integer dwellTime = _settingsService.getInteger(isTablet ? "MeteringDwell/Tablet" : "MeteringDwell/Phone");
        // With no configured value, the fallback is 25 seconds on a tablet and 15 on a phone.
        _dwellTime = dwellTime == null ? (isTablet ? 25 : 15) : dwellTime;

        _scrollPositionManager = scrollPositionManager;
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        // Cache the current position now, because the change handler only fires on later changes.
        _scrollPosition = _scrollPositionManager.getScrollPosition();

        _context = context;
        // Only a DpsActivity exposes a paused state; any other activity is treated as running.
        _isFragmentPaused = _context.getActivity() instanceof DpsActivity ? _context.getActivity().isPaused() : false;
        _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
    }

    /**
     * (Re)start a dwell countdown
     */
    private synchronized void restartDwell()
    {
        // Always cancel any running countdown first, so that at most one latch is live at a time.
        stopDwell();

        // If the fragment is currently paused, or if this element is not in the dwellable list, we do nothing else
        if (_isFragmentPaused || !_dwellableElements.contains(_focusElement))
        {
            // A paused fragment or a non-dwellable focus leaves the countdown stopped until a
            // later resume or registration restarts it.
            return;
        }

        // If we haven't already requested a dwell timer for this element, do it now. If we have an element
        // that has not yet actioned the current dwell request, no need to queue another.
        // Initialize the new dwell timer
        _dwellLatch = new CountDownLatch(1);
        if (!_dwellRequested.getAndSet(true))
        {
            // The runnable consumes _dwellRequested under this monitor. Because this method holds
            // the monitor, the runnable sees the latch assigned just above.
            _executor.execute(_dwellRunnable);

            ContentElement<?> content = _focusElement.getContentElement();
            // Smooth-scrolling articles have no pager pages, so only paged articles restart their
            // dwell on a page change.
            if (content instanceof Article && !((Article) content).isSmoothscrolling())
            {
                // For articles, if the pager page changes we need to restart the dwell so that it starts counting
                // for the new page.
                _focusElement.getChangedSignal().add(_articlePageChangedHandler);
            }

            // If the toast is set to be displayed, show it on the UI thread.
            if (_entitlementService.shouldShowMeteringToast())
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(
                                MainApplication.getAppContext(),
                                String.format(MainApplication.getAppContext().getResources().getString(2131230815), _deviceUtils.getApplicationLabel()),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Stop a currently active dwell countdown (if exists)
     */
    private synchronized void stopDwell()
    {
        // Counting down wakes the background await early; its getCount of 0 then routes it to the
        // stopped branch.
        if (_dwellLatch != null)
        {
            DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
            _dwellLatch.countDown();
            _dwellLatch = null;
        }
    }

    /**
     * Update the currently focussed content element. This will handle if the focus has moved from an element or collection
     * that cannot be dwelt on (e.g. automatically entitled) to one that can be dwelt upon.
     * @param index
     *          The focus index
     */
    private synchronized void updateFocusIndex(int index)
    {
        // Detach the page handler from the old element, otherwise its page changes would keep
        // restarting dwells.
        if (_focusElement != null)
        {
            _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
            _focusElement = null;
        }
        stopDwell();

        // An index at or beyond the list size leaves _focusElement null, and no dwell starts.
        if (_scrollPosition.getViewableElements() != null && _scrollPosition.getViewableElements().size() > index)
        {
            _focusElement = _scrollPosition.getViewableElements().get(index);
            restartDwell();
        }
    }

    /**
     * Mark a given element as being displayed. Before a dwell timer can be restarted, all elements that are being displayed
     * must be registered to indicate that the elements are still able to be viewed.
     * @param element
     *          The content element that is being displayed.
     */
    public synchronized void registerDisplayedElement(CollectionElement element)
    {
        if (element == null)
        {
            throw new IllegalArgumentException("Cannot register null element.");
        }

        // If no focus element has been initializes yet, do it now
        if (_focusElement == null)
        {
            // The focus is set up lazily on the first registration, so early scroll changes with
            // no displayed elements do no work.
            updateFocusIndex(_scrollPosition.getFocusIndex());
        }

        ContentElement<?> content = element.getContentElement();
        if (content instanceof Article)
        {
            Article article = (Article) content;

            // If the collection is entitled, we don't care (we're free!). If the article is already entitled, we
            // can skip as well because, just like collection entitlements, the content is free.
            if (element.getCollection().isEntitled() || article.isEntitled())
            {
                return;
            }

            if (!article.canPreview()) {
                return;
            }

            // If we can add the element to the dwellables list, return and restart the dwell if this is the element we are
            // currently focussed on.
            if (_dwellableElements.add(element))
            {
                DpsLog.v(DpsLogCategory.METERING, "Registered dwellable content element %s", article.getId());
                // Reference equality: only the exact focused element object restarts the
                // countdown.
                if (_focusElement == element)
                {
                    restartDwell();
                }
            }
        }
    }

    /**
     * Mark a given element as no longer being displayed.
     * @param element
     *          The element that should stop being displayed
     */
    public synchronized void unregisterDisplayedElement(CollectionElement element)
    {
        if (element == null)
        {
            throw new IllegalArgumentException("Cannot unregister null element.");
        }

        // Have we already removed the element? If so, we have nothing to do now.
        if (_dwellableElements.remove(element))
        {
            DpsLog.v(DpsLogCategory.METERING, "Unregistered dwellable content element %s", element.getContentElement().getId());
            if (_focusElement == element)
            {
                stopDwell();
            }
        }
    }

    /**
     * Handler for collection scroll position change events
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>()
    {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change)
        {
            if ("scrollPosition".equals(change.getPropertyName()))
            {
                CollectionScrollPosition oldValue = (CollectionScrollPosition) change.getOldValue();
                _scrollPosition = (CollectionScrollPosition) change.getNewValue();

                // If the focus index or viewable elements has changed, simply need to update the focus
                if (oldValue.getFocusIndex() != _scrollPosition.getFocusIndex() || oldValue.getViewableElements() != _scrollPosition.getViewableElements())
                {
                    updateFocusIndex(_scrollPosition.getFocusIndex());
                }
            }
        }
    };

    /**
     * Handler for the article page change events
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articlePageChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes)
        {
            for (PropertyChange<CollectionElement> change : changes)
            {
                if ("scrollPosition".equals(change.getPropertyName()))
                {
                    // Restart the dwell whenever the focused page of the article changes.
                    ScrollPosition oldValue = (ScrollPosition) change.getOldValue();
                    ScrollPosition newValue = (ScrollPosition) change.getNewValue();

                    if (newValue instanceof ArticleScrollPosition)
                    {
                        // A change from a non-article position to an article position always
                        // restarts the dwell.
                        if (!(oldValue instanceof ArticleScrollPosition) || ((ArticleScrollPosition) oldValue).getFocusIndex() != ((ArticleScrollPosition) newValue).getFocusIndex())
                        {
                            restartDwell();
                        }
                    }
                }
            }
        }
    };

    private final Runnable _dwellRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Keep the latch local for this method - so if it gets reassigned in the background, we can
            // ensure that we wait on the same latch and not different ones
            CountDownLatch dwellLatch = null;
            // The request flag and latch are read together under the monitor. If restartDwell was
            // called twice before this runs, only one run gets the request; the other sees false
            // and exits.
            synchronized (MeteringDwellManager.this)
            {
                if (_dwellRequested.getAndSet(false) && _dwellLatch != null)
                {
                    dwellLatch = _dwellLatch;

                    // Save the timestamp and content for making the analytics call later.
                    _analyticsDwellTimestamp = System.currentTimeMillis();
                    _analyticsCachedContent = _focusElement.getContentElement();
                }
            }

            if (dwellLatch != null)
            {
                DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");
                try
                {
                    // Returns when stopped or after _dwellTime seconds, whichever comes first. The
                    // count then tells the two cases apart.
                    dwellLatch.await(_dwellTime, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
                    return;
                }

                // If the latch count is 0, then it means that the countdown latch must have been canceled/stopped. We still
                // need to run the analytics for an article preview that just finished, but we do not count this dwell towards
                // the metered consumption.
                if (dwellLatch.getCount() == 0)
                {
                    // Track the article preview using the start timestamp that was stored. The duration will by the
                    // difference between the time that the dwell was started and when it was stopped.
                    if (_analyticsCachedContent != null && _analyticsCachedContent instanceof Article) {
                        Article cachedArticle = (Article) _analyticsCachedContent;
                        if (cachedArticle.canPreview()) {
                            final int preview_duration_ms = 1000;
                            long dwellTimeSpentMs = System.currentTimeMillis() - _analyticsDwellTimestamp;
                            double dwellTimeSpentSeconds = (double) dwellTimeSpentMs / (double) preview_duration_ms;
                            _articleEvents.trackPreview(_analyticsCachedContent, dwellTimeSpentSeconds, _entitlementService.getConsumedPreviews());
                        }
                    }
                    DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
                }
                else
                {
                    // If the dwell is completed, then mark the article as viewed.
                    Article articleToRegister = null;
                    synchronized (MeteringDwellManager.this)
                    {
                        // Focus is read again under the monitor, since it may have moved during
                        // the wait. The article registered is the one focused now, which may
                        // differ from the one the dwell started on.
                        ContentElement<?> content = _focusElement == null ? null : _focusElement.getContentElement();
                        if (_dwellableElements.contains(_focusElement) && content instanceof Article)
                        {
                            articleToRegister = (Article) content;
                        }
                    }

                    if (articleToRegister != null && articleToRegister.canPreview()) {
                        DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s", articleToRegister.getId());
                        _entitlementService.registerArticleViewed(articleToRegister);

                        // When we finished dwelling, call analytics to track the article preview. Define the analytics time as
                        // the configured dwell time since we waited for that period.
                        _articleEvents.trackPreview(articleToRegister, _dwellTime, _entitlementService.getConsumedPreviews());
                    }
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            Activity activity = _context.getActivity();
            // A configuration change such as rotation keeps the dwell running, because pause and
            // resume follow immediately.
            if (!activity.isChangingConfigurations())
            {
                _isFragmentPaused = true;
                stopDwell();

                // On finish, every signal subscription is detached so the sources no longer hold
                // this manager.
                if (activity.isFinishing())
                {
                    _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
                    _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
                    _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);

                    if (_focusElement != null)
                    {
                        _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentResumedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            // Skipped during configuration changes, matching the paused handler, so the paused
            // flag stays consistent.
            if (!_context.getActivity().isChangingConfigurations())
            {
                _isFragmentPaused = false;
                restartDwell();
            }
        }
    };
}
