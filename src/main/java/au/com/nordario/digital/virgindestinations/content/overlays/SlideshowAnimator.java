/*
 * Cross-fades two state views of a multi-state overlay. The fade-in view's alpha goes from 0 to 1
 * while the fade-out view's alpha goes from 1 to 0, both over the same duration and played
 * together in one AnimatorSet. The constructor builds the set, start runs it, and both the set's
 * end callback and cancel lead to terminate, which updates the flags while holding a shared lock
 * object. Visibility passes between the views through the MSO's blocker: start lifts it from the
 * fade-in view, and termination places it on the fade-out view. Only a natural end calls the
 * completion handler.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

public class SlideshowAnimator implements Animator.AnimatorListener {

    @Inject
    AnimatorSetFactory _animatorSetFactory;

    /**
     * Lock object supplied by the caller. start and terminate both synchronize on it, so animators
     * given the same object run their start and terminate steps one at a time.
     */
    private final Object _synchronizer;
    private final StateView _fadeInView;
    private final StateView _fadeOutView;
    private final AnimatorSet _animatorSet;
    private final MultiStateOverlayView _msoView;
    private final boolean _needsSoftwareRendering;

    private Signal.Handler<StateView> _handler;
    /**
     * _isCanceled is set only by the cancel path, while _isTerminated is set by both cancel and a
     * natural end.
     */
    private boolean _isCanceled = false;
    private boolean _isTerminated = false;


    public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int duration, SignalFactory signalFactory, Object synchronizer) {
        // Injection has to come first because _animatorSetFactory is used a few lines below, and
        // it is null until injected.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Either view may be null, giving a fade-in-only or fade-out-only animation, but at least
        // one view is required.
        if (fadeInView == null && fadeOutView == null) {
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
        }

        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;

        _animatorSet = _animatorSetFactory.createAnimatorSet();

        Collection<Animator> animators = new ArrayList<Animator>();

        if (fadeInView != null) {
            Animator fadeInAnimator = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0.0f, 1.0f);
            fadeInAnimator.setDuration(duration);
            animators.add(fadeInAnimator);
        }

        if (fadeOutView != null) {
            Animator fadeOutAnimator = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1.0f, 0.0f);
            fadeOutAnimator.setDuration(duration);
            animators.add(fadeOutAnimator);
        }

        // Registering this object as listener lets the set's onAnimationEnd reach terminate(true).
        _animatorSet.addListener(this);
        _animatorSet.playTogether(animators);

        // Software layers are used during the fade only on API level 15 devices
        _needsSoftwareRendering = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }


    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler) {
        _handler = handler;
    }


    public void start() {
        synchronized (_synchronizer) {
            // After a natural end or a cancel, start does nothing, so a terminated animator is
            // never replayed.
            if (!_isTerminated) {
                if (_fadeInView != null) {
                    // Software layers are set only on API 15, and only the cancel path switches
                    // them back to hardware.
                    if (_needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                    // Lift the MSO's visibility block so the fade in view can be shown
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }

                if (_fadeOutView != null) {
                    if (_needsSoftwareRendering) {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                }

                _animatorSet.start();
            }
        }
    }


    public void cancel() {
        terminate(false);
    }


    public boolean isCanceled() {
        return _isCanceled;
    }


    private void terminate(boolean hasEnded) {
        synchronized (_synchronizer) {
            if (!_isCanceled) {
                _isTerminated = true;

                if (!hasEnded) {
                    // This flag is set before end() runs. end() notifies onAnimationEnd, which
                    // re-enters terminate(true) on the same reentrant lock. Because the flag is
                    // already true, that call returns at once, so a cancel never fires the
                    // completion handler.
                    _isCanceled = true;

                    if (_animatorSet.isRunning()) {
                        _animatorSet.end();
                    }

                    if (_fadeInView != null && _needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }

                    if (_fadeOutView != null && _needsSoftwareRendering) {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                }

                if (_fadeOutView != null) {
                    // Block the fade out view's visibility on behalf of the MSO
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
                }

                // The handler gets the fade-in view, which is null for a fade-out-only animator.
                if (hasEnded && _handler != null) {
                    _handler.onDispatch(_fadeInView);
                }
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }


    @Override
    public void onAnimationRepeat(Animator animation) {
    }


    @Override
    public void onAnimationEnd(Animator animation) {
        terminate(true);
    }


    @Override
    public void onAnimationCancel(Animator animation) {
    }
}
