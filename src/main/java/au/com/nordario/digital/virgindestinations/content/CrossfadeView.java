/*
 * Stacks up to three content children, an optional background, a required foreground and an
 * optional viewport, each filling this view in that order, and presents them as one content item.
 * The anonymous lifecycle delegate passes each lifecycle call on to the children before handling
 * it itself, while handlers on the children's ready signals derive this view's ready state and add
 * or remove a visibility blocker on the foreground. Removing that blocker starts a fade-in of the
 * foreground on the UI thread; if that is requested off the UI thread before the view has a
 * handler, the request is parked in a flag and replayed from onAttachedToWindow. When the fade
 * ends, the background is hidden with its own blocker. Scaling and viewport changes are forwarded
 * to the children, and the viewport view gets a rect translated relative to this view's position.
 */
package au.com.nordario.digital.virgindestinations.content;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegate;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.UiUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class for content that crossfades from an optional background view to a foreground view, with an optional
 * viewport view on top. Additionally, the view implements the IContent and IScalableContent interfaces.
 * <ul>
 * <li>The foreground view is required and receives the lifecycle calls while foreground views are enabled.
 * <li>The viewport view is optional and must implement IScalableContent.
 * <li>The background view is optional and is hidden once the foreground has faded in.
 * </ul>
 */
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {
    /**
     * Set by the application graph during the constructor; used for main-thread checks and for
     * posting crossfade work to the UI thread.
     */
    @Inject ThreadUtils _threadUtils;

    /**
     * Holds the handler registered on the background's ready signal; stays null when there is no
     * background.
     */
    private Signal.Handler<IContent> _backgroundReadyHandler = null;
    /**
     * Set when a crossfade is requested off the UI thread while getHandler() is null, and consumed
     * by onAttachedToWindow. It is also the lock that keeps that handler check and attachment from
     * interleaving.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    /**
     * True from a crossfade request until the fade ends, a zero-length fade completes or the
     * crossfade is cancelled. While true, the foreground turning VISIBLE does not hide the
     * background, so the background stays behind the fading foreground.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);

    /**
     * Last scaling factor passed on; setScalingFactor skips a repeat of this value unless the
     * scale has ended.
     */
    private float _viewportViewScale = 1.0f;
    /**
     * Scratch rects reused by every scaling call rather than allocated per call.
     */
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);
    /**
     * When false, onInView, onNear, onFar and onOutside are not passed to the foreground and
     * viewport; onExitFar and blocker changes still are.
     */
    private boolean _foregroundViewsEnabled = true;

    /**
     * One shared runnable, posted through ThreadUtils so the crossfade runs on the UI thread.
     */
    private final Runnable _crossfadeRunnable = new Runnable() {
        @Override public void run() {
            crossfadeToForegroundView();
        }
    };

    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    protected final IContent _viewportView;

    /**
     * Fade-in length in milliseconds. Zero or less skips the animation, and a negative value also
     * stops a parked request from being replayed on attach.
     */
    private final int _crossfadeDuration;

    protected final ContentLifecycleDelegate _lifecycleDelegate;

    private final Signal.Handler<IContent> _foregroundReadyHandler;
    private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;

    /**
     * Throws IllegalArgumentException for a null foreground or a viewport that is not
     * IScalableContent; the children are added as background, foreground, viewport, so later ones
     * draw on top.
     */
    public CrossfadeView(Activity activity, LoadPriority.ContentType contentType, IContent backgroundView,
            IContent foregroundView, IContent viewportView, SignalFactory signalFactory, int crossfadeDuration) {
        super(activity);
        // Injection runs first so _threadUtils is set before any handler registered below can
        // reach the post methods.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (foregroundView == null) {
            throw new IllegalArgumentException("Foreground view was null");
        }
        if (viewportView != null && !(viewportView instanceof IScalableContent)) {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }

        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewportView;

        _crossfadeDuration = crossfadeDuration;

        // Each override passes the call to the children before calling super, so children change
        // state before this view's own listeners hear about it.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {

            @Override
            public void onInView() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }
                if (_foregroundViewsEnabled) {
                    _foregroundView.getLifecycleDelegate().onInView();
                    if (_viewportView != null) {
                        _viewportView.getLifecycleDelegate().onInView();
                    }
                }
                super.onInView();
            }

            @Override
            public void onNear(int priority, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(priority, windowLocation);
                }
                if (_foregroundViewsEnabled) {
                    _foregroundView.getLifecycleDelegate().onNear(priority, windowLocation);
                    if (_viewportView != null) {
                        _viewportView.getLifecycleDelegate().onNear(priority, windowLocation);
                    }
                }
                super.onNear(priority, windowLocation);
            }

            @Override
            public void onFar(int priority, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(priority, windowLocation);
                }
                if (_foregroundViewsEnabled) {
                    _foregroundView.getLifecycleDelegate().onFar(priority, windowLocation);
                    if (_viewportView != null) {
                        _viewportView.getLifecycleDelegate().onFar(priority, windowLocation);
                    }
                }
                // Recomputes this view's ready state from the children before the base delegate
                // handles the FAR transition.
                updateReadyState();

                super.onFar(priority, windowLocation);
            }

            @Override
            public void onOutside() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onOutside();
                }
                if (_foregroundViewsEnabled) {
                    _foregroundView.getLifecycleDelegate().onOutside();
                    if (_viewportView != null) {
                        _viewportView.getLifecycleDelegate().onOutside();
                    }
                }
                // Leaving the near range resets the ready state to NONE whatever the children
                // report.
                setReadyState(IContentLifecycle.ReadyState.NONE);
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }
                // Unlike the other transitions, onExitFar reaches the foreground and viewport even
                // while foreground views are disabled.
                _foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }
                setReadyState(IContentLifecycle.ReadyState.NONE);
                super.onExitFar();
            }

            // Blockers go to the viewport and foreground but never the background; the result is
            // the foreground's answer alone.
            @Override
            public boolean addVisibilityBlocker(Object visibilityBlocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(visibilityBlocker);
                }
                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(visibilityBlocker);
            }

            @Override
            public boolean removeVisibilityBlocker(Object visibilityBlocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().removeVisibilityBlocker(visibilityBlocker);
                }
                // Only when the foreground reports the blocker as removed is a crossfade
                // requested, so removing an unknown blocker does not fade.
                if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(visibilityBlocker)) {
                    postCrossfadeToForegroundView();
                    return true;
                }
                return false;
            }
        };

        // Keeps the foreground blocked by this view until it is FULL. Example: NONE to PARTIAL
        // cancels any fade and adds the blocker; PARTIAL to FULL removes it, which starts the
        // crossfade through removeVisibilityBlocker above.
        _foregroundReadyHandler = new Signal.Handler<IContent>() {
            @Override
            public void onDispatch(IContent content) {
                if (content.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                } else {
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
                }
                updateReadyState();
            }
        };
        _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

        /*
         * The background view is optional, don't bother adding handlers to it if it's null.
         */
        if (_backgroundView != null) {
            // Added before the foreground so it draws underneath.
            addView(_backgroundView.getView(), LayoutParams.MATCH_PARENT);

            // Background readiness only feeds this view's ready state; it never starts or cancels
            // a crossfade.
            _backgroundReadyHandler = new Signal.Handler<IContent>() {
                @Override
                public void onDispatch(IContent content) {
                    updateReadyState();
                }
            };
            _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);

            // Keeps the background's visibility the opposite of the foreground's, using this view
            // as the background's blocker.
            _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
                @Override
                public void onDispatch(Integer visibility) {
                    switch (visibility) {
                        /*
                         * When the foreground is made visible without a crossfade, hide the background view...
                         */
                        case View.VISIBLE:
                            // During a crossfade the background is hidden later, in
                            // onAnimationEnd, once the foreground is opaque.
                            if (!_crossfadeToForegroundInitiated.get()) {
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            }
                            break;
                        /*
                         * ...and show it again when the foreground view is made invisible.
                         */
                        case View.INVISIBLE:
                            _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
                            break;
                    }
                }
            };
            _foregroundView.getLifecycleDelegate().getChangingVisibilitySignal()
                    .add(_foregroundChangingVisibilityHandler);
        } else {
            // The final field has to be assigned on every path, so it is null when there is no
            // background.
            _foregroundChangingVisibilityHandler = null;
        }

        /*
         * Add the foreground view above the background view.
         */
        addView(_foregroundView.getView(), LayoutParams.MATCH_PARENT);

        /*
         * Add the viewport view, if we have one.
         */
        if (_viewportView != null) {
            addView(_viewportView.getView(), LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter() {
        // Passed to the background only when it listens for this and the foreground is not yet
        // FULL.
        if (_backgroundView instanceof OnImmediateScreenChangeListener && _foregroundView.getLifecycleDelegate()
                .getReadyState() != IContentLifecycle.ReadyState.FULL) {
            ((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    /**
     * Disabling only stops later forwarding. Enabling replays the current lifecycle state through
     * the delegate so the foreground and viewport catch up; the background receives the replayed
     * call too.
     */
    public void setForegroundEnabled(boolean enabled) {
        if (_foregroundViewsEnabled != enabled) {
            _foregroundViewsEnabled = enabled;
            if (enabled) {
                switch (_lifecycleDelegate.getLifecycleState()) {
                    case IN_VIEW:
                        _lifecycleDelegate.onInView();
                        break;
                    case NEAR:
                        _lifecycleDelegate.onNear(_lifecycleDelegate.getLoadPriority().getSubPriority(),
                                _lifecycleDelegate.getWindowLocation());
                        break;
                    case FAR:
                        _lifecycleDelegate.onFar(_lifecycleDelegate.getLoadPriority().getSubPriority(),
                                _lifecycleDelegate.getWindowLocation());
                        break;
                    case OUTSIDE:
                        _lifecycleDelegate.onOutside();
                        break;
                }
            }
        }
    }

    /**
     * Maps the foreground's ready state onto this view: FULL to FULL, PARTIAL to PARTIAL, and NONE
     * to PARTIAL when a background exists and is not NONE, otherwise NONE. Example: foreground
     * NONE, background FULL gives PARTIAL.
     */
    private void updateReadyState() {
        switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case NONE:
                if (_backgroundView != null && _backgroundView.getLifecycleDelegate()
                        .getReadyState() != IContentLifecycle.ReadyState.NONE) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                } else {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
        }
    }

    /**
     * The flag is set before any thread check so the visibility handler sees a crossfade pending
     * even while the request is parked or posted. On the main thread it runs at once; otherwise,
     * under the lock, it is parked when there is no handler yet, else posted.
     */
    private void postCrossfadeToForegroundView() {
        _crossfadeToForegroundInitiated.set(true);
        if (_threadUtils.isMainThread()) {
            crossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(true);
                } else {
                    _threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
                }
            }
        }
    }

    /**
     * Throws if called off the UI thread. Does nothing when the flag was cleared by a cancel
     * between posting and running.
     */
    private void crossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        if (_crossfadeToForegroundInitiated.get()) {
            if (_crossfadeDuration > 0) {
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(_crossfadeDuration);
                // Fill-after keeps the foreground at full alpha once the animation finishes.
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (_backgroundView != null) {
                            // The background is hidden only after the foreground is fully faded
                            // in.
                            _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                        }
                        _crossfadeToForegroundInitiated.set(false);
                    }
                });
                // Giving the animation an explicit start time of now makes it run from now rather
                // than from the first frame it is drawn.
                animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                _foregroundView.getView().setAnimation(animation);
            } else {
                _crossfadeToForegroundInitiated.set(false);
            }
        }
    }

    /**
     * Mirrors postCrossfadeToForegroundView: off the UI thread with no handler yet, it drops a
     * parked request; with a handler, the cancel runs through runOnUiThread.
     */
    private void postCancelCrossfadeToForegroundView() {
        if (_threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(false);
                } else {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }

    /**
     * getAndSet clears the flag, so a crossfade runnable still queued finds it false and does
     * nothing.
     */
    private void cancelCrossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        /*
         * Only clear the animation if a crossfade was in progress.
         */
        if (_crossfadeToForegroundInitiated.getAndSet(false)) {
            _foregroundView.getView().clearAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (_needsCrossfadeOnAttach) {
            // Replays a parked request once a handler exists; the lock stops a post method on
            // another thread from checking getHandler() between attachment and this check.
            if (_needsCrossfadeOnAttach.getAndSet(false) && _crossfadeDuration >= 0) {
                postCrossfadeToForegroundView();
            }
        }
    }

    /**
     * Ignores factors of zero or less, and a factor equal to the last one unless onScaleEnd is
     * true. Example: 1.5 then 1.5 with onScaleEnd false forwards only the first; 0 is never
     * forwarded.
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect parentViewport,
            boolean onScaleEnd) {
        synchronized (this) {
            if ((onScaleEnd || currentScalingFactor != _viewportViewScale) && currentScalingFactor > 0) {
                _viewportViewScale = currentScalingFactor;

                /*
                 * Only pass the scaling to any background views if we have them
                 */
                if (_backgroundView != null) {
                    ((IScalableContent) _backgroundView).setScalingFactor(anchorScalingFactor, currentScalingFactor,
                            null, onScaleEnd);
                }
                ((IScalableContent) _foregroundView).setScalingFactor(anchorScalingFactor, currentScalingFactor, null,
                        onScaleEnd);

                if (_viewportView != null) {
                    // The viewport's rect is derived from this view's bounds in its parent,
                    // translated against the parent's viewport.
                    _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());

                    UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, parentViewport,
                            _viewportRect);
                    ((IScalableContent) _viewportView).setScalingFactor(anchorScalingFactor, currentScalingFactor,
                            _viewportRect, onScaleEnd);
                }

                // Layout is requested only when the scale was actually forwarded.
                requestLayout();
            }
        }
    }

    /**
     * Only the viewport view needs a viewport; background and foreground are not told.
     */
    @Override
    public void setViewportWhenScaled(Rect parentViewport, boolean forceNotify) {
        synchronized (this) {
            if (_viewportView != null) {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());

                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, parentViewport,
                        _viewportRect);
                ((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, forceNotify);
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Reports the layer type as not applied and leaves it unchanged.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * Sums the children's estimates for the given state. Example: foreground 4, background 2, no
     * viewport gives 6.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        int memory = _foregroundView.getMemoryEstimate(lifecycleState);
        if (_backgroundView != null) {
            memory += _backgroundView.getMemoryEstimate(lifecycleState);
        }
        if (_viewportView != null) {
            memory += _viewportView.getMemoryEstimate(lifecycleState);
        }
        return memory;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode, so this view claims all the space offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are measured with AT_MOST limits but onLayout still gives each the full
            // bounds.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children are skipped; every other child is laid out at the origin over the
            // whole view.
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, width, height);
            }
        }
    }
}
