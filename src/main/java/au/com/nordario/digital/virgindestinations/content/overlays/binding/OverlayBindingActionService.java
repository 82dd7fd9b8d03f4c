package au.com.nordario.digital.virgindestinations.content.overlays.binding;

import android.view.View;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.BaseOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.BindableOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.IOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.MatchOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment;
import au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionScrollPositionManager;
import au.com.nordario.digital.virgindestinations.content.overlays.IOverlayView;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.CollectionScrollPosition;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * Used to keep track of all loaded overlays and execute bindings between overlays for future actions.
 */
public class OverlayBindingActionService {
    //region Members
    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        // Pausing for a configuration change (such as rotation) keeps scheduled tasks alive; only
        // a real pause stops scheduling and cancels pending tasks. The flag and the cancel share
        // the scheduler lock with scheduleAction so no task slips in between.
        @Override
        public void onDispatch(Void data)
        {
            if (!OverlayBindingActionService.this._fragment.getActivity().isChangingConfigurations()) {
                synchronized (OverlayBindingActionService.this._taskScheduler) {
                    OverlayBindingActionService.this._isFragmentInForeground = false;
                    OverlayBindingActionService.this._taskScheduler.cancelAll();
                }
            }
        }
    };

    /**
     * A destroy caused by a configuration change keeps all registrations, since the same overlays
     * come back; any other destroy drops every overlay, handler and task.
     */
    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data)
        {
            if (!OverlayBindingActionService.this._fragment.getActivity().isChangingConfigurations()) {
                reset();
            }
        }
    };

    /**
     * Mirrors the paused handler: only a real resume re-enables scheduling, so a rotation never
     * flips the flag.
     */
    private final Signal.Handler<Void> _fragmentResumedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data)
        {
            if (!OverlayBindingActionService.this._fragment.getActivity().isChangingConfigurations()) {
                synchronized (OverlayBindingActionService.this._taskScheduler) {
                    OverlayBindingActionService.this._isFragmentInForeground = true;
                }
            }
        }
    };

    /**
     * Only a change of focus index counts as a scroll away from the current item; other scroll
     * position changes, or a change where either side is null, leave bindings intact.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change)
        {
            if ("scrollPosition".equals(change.getPropertyName())) {
                CollectionScrollPosition oldPosition = (CollectionScrollPosition) change.getOldValue();
                CollectionScrollPosition newPosition = (CollectionScrollPosition) change.getNewValue();

                if (oldPosition != null && newPosition != null) {
                    // Moving to another item invalidates every overlay registration, so the whole
                    // service is reset rather than a single article.
                    if (oldPosition.getFocusIndex() != newPosition.getFocusIndex()) {
                        // User has scrolled, reset
                        reset();
                    }
                }
            }
        }
    };

    @Inject
    BindingsFactory _bindingsFactory;
    private final OverlayActionTaskScheduler _taskScheduler;

    // Running list of overlays registered with the service, used to determine if we've been registered or not
    private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>();

    // Active map of pending actions for overlays.
    // Keyed by parent overlay and contains a list of children waiting to be moved to the registered list.
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();

    // Tracks event handlers registered on overlays, keyed by the overlay whose binding added them
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers =
            new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>();

    // Tracks property change handlers registered on the overlays, keyed like _eventHandlers
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers =
            new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();

    // Set when the collection fragment pauses/resumes
    private boolean _isFragmentInForeground = true;

    // Passed to the action tasks created for scheduled actions
    private CollectionContext _context = null;

    // Parent fragment; our signal handlers attach here
    private final CollectionFragment _fragment;
    //endregion

    //region Constructor
    public OverlayBindingActionService(Executor executor, CollectionFragment fragment)
    {
        // Injection must run before the scheduler is created, because _bindingsFactory is only set
        // by the graph here.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _taskScheduler = _bindingsFactory.getOverlayActionTaskScheduler(executor, 10);
        _fragment = fragment;

        // These handlers are added here and never removed in this class.
        _fragment.getPausedSignal().add(_fragmentPausedHandler);
        _fragment.getDestroyedSignal().add(_fragmentDestroyedHandler);
        _fragment.getResumedSignal().add(_fragmentResumedHandler);
    }

    /**
     * Must be called exactly once with a non-null context after construction; a null context or a
     * second call throws IllegalStateException.
     */
    public void postConstruct(CollectionContext context)
    {
        if (context != null && _context == null) {
            _context = context;
            _context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        }
        else {
            throw new IllegalStateException();
        }
    }
    //endregion

    //region Public Functions
    /**
     * For a given overlay, registers it and hooks up all EventListeners on anything it is bound to.
     *
     * @param article
     * @param overlay
     * @param target
     */
    public void registerOverlay(Article article, Overlay overlay, View target)
    {
        // Views that are not IOverlayView cannot be tracked and are skipped with a warning.
        if (target instanceof IOverlayView) {
            OverlayHashKey key = new OverlayHashKey(article, overlay);

            // Registering the same article and overlay id twice is a no-op, so listeners are never
            // hooked up twice.
            if (!_overlays.containsKey(key)) {
                IOverlayView overlayView = (IOverlayView) target;

                DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
                // The overlay is stored before hooking up, so bindings that target itself (or
                // children registering next) can find it in _overlays.
                _overlays.put(key, (IOverlayView) target);

                // Start hooking up any bindings
                hookupListeners(article, overlayView, null);

                // Let the overlay register its children as well
                if (overlayView instanceof IBindableOverlayView) {
                    IBindableOverlayView bindableView = (IBindableOverlayView) overlayView;
                    // Children register after the parent, so their bindings to the parent resolve
                    // at once instead of going pending.
                    bindableView.registerChildrenForBinding(this);
                }
            } else {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        } else {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    /**
     * Unregisters the overlay and removes it from the list of bindings
     *
     * @param article
     * @param overlay
     */
    public void unregisterOverlay(Article article, Overlay overlay)
    {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);

        OverlayHashKey key = new OverlayHashKey(article, overlay);
        // overlayView may be null if it was never registered; removeListeners ignores null because
        // null fails the instanceof check.
        IOverlayView overlayView = _overlays.remove(key);

        // Remove listeners / handlers from the overlay
        removeListeners(overlayView);
        // Handlers stored under this key are those that this overlay's own bindings attached to
        // other overlays; they are taken off every overlay that stays registered.
        List<Signal.Handler<IBindableOverlayView.Event>> eventHandlers = _eventHandlers.remove(key);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> changeHandlers = _changeHandlers.remove(key);
        for (IOverlayView registeredView : _overlays.values()) {
            if (registeredView instanceof IBindableOverlayView) {
                IBindableOverlayView bindableView = (IBindableOverlayView) registeredView;
                if (eventHandlers != null) {
                    for (Signal.Handler<IBindableOverlayView.Event> handler : eventHandlers) {
                        bindableView.getEventSignal().remove(handler);
                    }
                }
                if (changeHandlers != null) {
                    for (Signal.Handler<IBindableOverlayView.PropertyChange> handler : changeHandlers) {
                        bindableView.getPropertyChangeSignal().remove(handler);
                    }
                }
            }
        }

        if (overlayView != null) {
            // Unregister the children of this overlay
            if (overlayView instanceof IBindableOverlayView) {
                IBindableOverlayView bindableView = (IBindableOverlayView) overlayView;
                bindableView.unregisterChildrenForBinding(this);
            }
        }
    }

    /**
     * Resets the list of overlays and pending hookups, event handlers
     */
    public void reset()
    {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
        // Pending tasks are cancelled first so none fires against overlays that are about to be
        // forgotten.
        _taskScheduler.cancelAll();

        for (IOverlayView overlayView : _overlays.values()) {
            removeListeners(overlayView);
        }

        _overlays.clear();
        _pendingHookups.clear();

        _eventHandlers.clear();
        _changeHandlers.clear();
    }

    /**
     * Looks up a registered overlay view by its ID.
     *
     * @param article
     * @param targetId ID of the overlay to fetch
     * @return the registered view, or null if none is registered or it is not a View
     */
    public synchronized View getOverlayById(Article article, String targetId)
    {
        // Key is "targetId@articleId", the same form used at registration, so lookup matches only
        // within the same article.
        OverlayHashKey key = new OverlayHashKey(article, targetId);
        IOverlayView foundOverlay = _overlays.get(key);

        if (foundOverlay instanceof View) {
            return (View) foundOverlay;
        }
        else {
            return null;
        }
    }

    /**
     * Cancels any scheduled tasks of the given event type for an overlay.
     *
     * @param article Article skin renderer is currently displaying
     * @param type    Type of event that might trigger an action
     * @param targetId
     */
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type type, String targetId)
    {
        // Uses the same id form as scheduleAction, so only tasks scheduled for this overlay and
        // event type are cancelled.
        _taskScheduler.cancelTasksByIdAndEventType(makeId(article, targetId), type);
    }
    //endregion

    //region Helper Functions
    /**
     * Common function for scheduling actions as they come.  This will handle the basic boilerplate of
     * actually turning an action into a Runnable for use with the taskScheduler.
     * Any tasks already scheduled for the same overlay are cancelled first.
     *
     * @param action
     * @param target
     * @param overlay
     * @param eventType
     */
    private void scheduleAction(BaseOverlayAction action, IOverlayView target, Article article, Overlay overlay, OnEventOverlayBinding.Type eventType)
    {
        // Runs under the scheduler lock so a pause cannot interleave between the foreground check
        // and scheduling.
        synchronized (_taskScheduler) {
            if (_isFragmentInForeground) {
                String overlayId = overlay.id;

                Runnable task = OverlayActionTasks.createTaskForAction(_context, action, target, overlayId, eventType);

                // A null task means the action produced nothing to run, and any earlier task for
                // the overlay is left as is.
                if (task != null) {
                    String id = makeId(article, overlayId);
                    // At most one task per overlay: a newer event replaces whatever was still
                    // pending, whatever its event type.
                    _taskScheduler.cancelTasksById(id);
                    _taskScheduler.schedule(task, id, eventType);
                }
            } else {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; fragment is in the background");
            }
        }
    }

    /**
     * Clears out all listeners and event handlers from an overlay
     *
     * @param overlayView Overlay to remove listeners from
     */
    private void removeListeners(IOverlayView overlayView)
    {
        // Detach all handlers from this overlay's signals
        if (overlayView instanceof IBindableOverlayView) {
            IBindableOverlayView bindableView = (IBindableOverlayView) overlayView;
            // Clears every handler on the signals, including ones added for other bindings that
            // target this view.
            bindableView.getEventSignal().removeAll();
            bindableView.getPropertyChangeSignal().removeAll();
        }
    }

    /**
     * Create a hash key and tuck the event handler off somewhere so we can remove it later
     *
     * @param article
     * @param overlayId
     * @param eventHandler
     */
    private void registerEventHandler(Article article, String overlayId, Signal.Handler<IBindableOverlayView.Event> eventHandler)
    {
        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        List<Signal.Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(key);

        if (handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>();
            _eventHandlers.put(key, handlers);
        }

        handlers.add(eventHandler);
    }

    /**
     * Create a hash key and tuck the event handler off somewhere so we can remove it later
     *  @param article
     * @param overlay
     * @param eventHandler
     */
    private void registerChangeHandler(Article article, Overlay overlay, Signal.Handler<IBindableOverlayView.PropertyChange> eventHandler)
    {
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(key);

        if (handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>();
            _changeHandlers.put(key, handlers);
        }

        handlers.add(eventHandler);
    }

    /**
     * When finding a binding the parent isn't registered yet, we end up adding our overlay to the list
     * to watch when it's eventually registered.
     *
     * @param article
     * @param targetId ID of the parent overlay we are looking for
     * @param overlayView           Overlay to add to the list if the parent is found later
     */
    private void addPendingHookup(Article article, String targetId, IOverlayView overlayView)
    {
        OverlayHashKey key = new OverlayHashKey(article, targetId);

        Set<IOverlayView> pendingList = _pendingHookups.get(key);
        if (pendingList == null) {
            pendingList = new HashSet<IOverlayView>();
            _pendingHookups.put(key, pendingList);
        }

        // A set, so an overlay waiting on the same parent more than once is stored once.
        pendingList.add(overlayView);
    }

    /**
     * After a overlay first registers, we can then hookup any listeners
     *
     * @param article
     * @param overlayView View that is waiting to hook up bindings
     * @param targetId
     */
    private void hookupListeners(Article article, IOverlayView overlayView, String targetId)
    {
        Overlay overlay = overlayView.getData();
        String overlayId = overlay.id;

        // The overlay itself is listening to something
        if (overlay instanceof BindableOverlay) {
            BindableOverlay bindData = (BindableOverlay) overlay;
            if (bindData.bindings != null) {
                for (IOverlayBinding binding : bindData.bindings) {
                    processBinding(article, binding, overlayView, targetId);
                }
            }
        }

        // Look for overlays that might have been hooked up to this overlay
        Set<IOverlayView> pendingHookups = _pendingHookups.remove(new OverlayHashKey(article, overlayId));
        if (pendingHookups != null) {
            for (IOverlayView pending : pendingHookups) {
                hookupListeners(article, pending, overlayId);
            }
        }
    }

    /**
     * Turns the overlay into a new entry for a list of event handlers
     *  @param article
     * @param binding
     * @param overlayView
     * @param targetId
     */
    private void processBinding(final Article article, final IOverlayBinding binding, final IOverlayView overlayView, String targetId)
    {
        if (binding instanceof MatchOverlayBinding) {
            // Register a listener for a change on the watchedOverlayId
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding) binding;
            // A null target means the binding watches the owning overlay itself.
            if (targetId == null || targetId.equals(matchBinding.target)) {
                IOverlayView target = matchBinding.target != null
                        ? _overlays.get(new OverlayHashKey(article, matchBinding.target))
                        : overlayView;

                if (target != null) {
                    if (target instanceof IBindableOverlayView && overlayView instanceof IBindableOverlayView) {
                        IBindableOverlayView targetView = (IBindableOverlayView) target;
                        final IBindableOverlayView hookupView = (IBindableOverlayView) overlayView;

                        Signal.Handler<IBindableOverlayView.PropertyChange> handler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
                            @Override
                            public void onDispatch(IBindableOverlayView.PropertyChange data)
                            {
                                // A null attribute name in the binding throws here when any
                                // property change arrives.
                                if (matchBinding.attributeToMatch.equals(data.name)) {
                                    if (matchBinding.valueToMatch != null) {
                                        // handleMatch receives true or false on every change of
                                        // the watched attribute, so the owner can both enter and
                                        // leave the matched state.
                                        hookupView.handleMatch(matchBinding, matchBinding.valueToMatch.equals(data.value));
                                    } else {
                                        DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                                    }
                                }
                            }

                        };

                        Overlay overlay = overlayView.getData();
                        // Stored under the owner's key, so unregistering the owner takes it off
                        // the target.
                        registerChangeHandler(article, overlay, handler);
                        targetView.getPropertyChangeSignal().add(handler);
                    }
                } else {
                    // Register hookup to watch for the overlay being registered later
                    addPendingHookup(article, matchBinding.target, overlayView);
                }
            }
        } else if (binding instanceof OnEventOverlayBinding) {
            // Add the event to our list
            OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
            if (targetId == null || targetId.equals(eventBinding.target)) {
                IOverlayView target = eventBinding.target != null
                        ? _overlays.get(new OverlayHashKey(article, eventBinding.target))
                        : overlayView;

                if (target != null) {
                    addEventHandler(article, target, overlayView, eventBinding);
                } else {
                    // Target not registered yet; the binding is retried when an overlay with that
                    // id registers.
                    addPendingHookup(article, eventBinding.target, overlayView);
                }
            }
        }
    }

    private void addEventHandler(Article article, IOverlayView target, IOverlayView overlayView, final OnEventOverlayBinding eventBinding)
    {
        // Hookup to the overlay we're binding to
        if (target instanceof IBindableOverlayView) {
            IBindableOverlayView bindableView = (IBindableOverlayView) target;
            final IOverlayView bindingOwner = overlayView;

            Signal.Handler<IBindableOverlayView.Event> eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
                @Override
                public void onDispatch(IBindableOverlayView.Event data)
                {
                    Overlay overlay = bindingOwner.getData();

                    // One handler per binding, so a target with several bindings dispatches each
                    // event to all of them and each filters by type.
                    if (eventBinding.type == data.type) {
                        scheduleAction(eventBinding.action, bindingOwner, article, overlay, data.type);
                    }
                }
            };

            bindableView.getEventSignal().add(eventHandler);
            // Stored under the owner's id, so unregistering the owner takes it off the target.
            registerEventHandler(article, bindingOwner.getData().id, eventHandler);
        }
    }

    /**
     * Example: overlay "btn1" in article "a7" gives "btn1@a7", so equal overlay ids in different
     * articles stay distinct.
     */
    static String makeId(Article article, String overlayId)
    {
        return overlayId + "@" + article.getId();
    }
    //endregion

    //region Nested Classes
    public static class OverlayHashKey {
        private final String _key;

        public OverlayHashKey(Article article, Overlay overlay)
        {
            _key = makeId(article, overlay.id);
        }

        public OverlayHashKey(Article article, String overlayId)
        {
            _key = makeId(article, overlayId);
        }

        @Override
        public int hashCode()
        {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof OverlayHashKey ? _key.equals(((OverlayHashKey) other)._key) : false;
        }

        @Override
        public String toString()
        {
            return _key;
        }
    }
    //endregion
}
