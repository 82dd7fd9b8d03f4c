/*
 * Shows a full-screen loading splash for an Operation, with a progress wheel, a circular icon and
 * a retry button stacked at the centre and any other children placed above and below them. The
 * constructor pulls dependencies from the application graph, and postConstruct, run lazily from
 * setOperation or onLayout, looks the child views up by id. setOperation must be called on the
 * main thread; it moves the child-state listener and the removed-signal handler to the new
 * operation, and both post their updates of the status text, wheel, retry button and highlight to
 * the UI thread. Each layout ends by starting, at most once per view, a background build of the
 * icon URL, which is then handed to Glide on the UI thread. animate hides the view with a circular
 * reveal or with fades, and every path ends in GONE.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnDoubleTapListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.DynamicSizedImageHref;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationBucket;
import au.com.nordario.digital.virgindestinations.operation.OperationChildItemListener;
import au.com.nordario.digital.virgindestinations.operation.OperationList;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;
import au.com.nordario.digital.virgindestinations.operation.exceptions.ModelObjectException;
import au.com.nordario.digital.virgindestinations.operation.refresh.SearchRefreshOperation;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.CalledFromWrongThreadException;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Both gesture getters return the same listener, so double-tap and general gesture callbacks come
 * from one instance whose only override claims every down event.
 */
public class SplashScreenView extends ViewGroup implements HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * Package-visible rather than private so the injection adapter can assign them; they stay null
     * until the constructor's inject call returns.
     */
    @Inject
    BackgroundExecutor _backgroundExecutor;
    @Inject
    SettingsService _settingsService;
    @Inject
    ThreadUtils _threadUtils;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener =
        new OnGestureListener.SimpleOnGestureListener() {

            /** Overriding so that gestures are captured. */
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }
        };
    /**
     * Registered only on OperationList or OperationBucket operations; only ACTIVE and PAUSED child
     * states are handled here, while final states reach the view through the removed-signal
     * handler instead.
     */
    private final OperationChildItemListener _operationChildItemStateListener =
        new OperationChildItemListener() {

            @Override
            public void onOperationChildItemStateChange(final Operation<OperationProgress> operation,
                                                        final OperationState state) {
                switch (state) {
                    case ACTIVE:
                    case PAUSED:
                        // All work on _pausedOperations and the views is posted to the UI thread,
                        // so the set is only ever touched from one thread.
                        _threadUtils.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Paused children are tracked as a set so the active label returns
                                // only when none is paused; e.g. two children pause, one resumes,
                                // the set still holds one and the early return keeps the paused
                                // label.
                                if (state == OperationState.PAUSED) {
                                    _pausedOperations.add(operation);
                                } else {
                                    _pausedOperations.remove(operation);
                                    if (!_pausedOperations.isEmpty()) {
                                        return;
                                    }
                                }
                                // A null text map means no state labels at all; once a failure is
                                // shown, child state changes no longer overwrite the error text
                                // until setOperation clears the flag.
                                if (null != _operationStateTextMap) {
                                    if (!_hasOperationFailed) {
                                        _operationProgressView.setText(_operationStateTextMap.get(state));
                                    }
                                }
                            }
                        });
                        break;
                }
            }
        };

    /**
     * These fields are filled by postConstruct, and every method that uses them relies on it
     * having run first.
     */
    private TextView _operationProgressView = null;
    private TextView _titleView = null;
    private OperationProgressWheel _progressWheel = null;
    private CircularImageView _imageView = null;
    private TextView _downloadThrowableView = null;
    private ImageView _retryButton = null;

    /**
     * Built once and reused, so repeated preview failures show one dialog rather than several.
     */
    private AlertDialog _previewHintDialog = null;

    /**
     * Set on the wheel in setOperation; the status text becomes visible as soon as the wheel
     * starts drawing determinate progress.
     */
    private final ProgressWheel.ProgressCallback _progressCallback = new ProgressWheel.ProgressCallback() {

        @Override
        public void onProgressUpdate(final float progress) {
            // We don't care about progress updates yet.
        }

        @Override
        public void onStartedDrawingDeterminateProgress() {
            _operationProgressView.setVisibility(VISIBLE);
        }
    };

    /**
     * loadImage does nothing unless both the image href and the parent path have been set through
     * setImageViewUrl.
     */
    private DynamicSizedImageHref _dynamicImageUrl = null;
    private String _parentPath = null;
    /**
     * Flipped once by compareAndSet and never reset, so the icon is fetched at most once per view
     * even though onLayout runs many times.
     */
    private AtomicBoolean _isImageLoaded = new AtomicBoolean(false);
    /**
     * Keeps postConstruct to a single round of lookups.
     */
    private boolean _hasPostConstructed = false;
    /**
     * The operation currently observed; setOperation detaches the listeners from it before
     * replacing it.
     */
    private Operation _operation = null;
    private Map<OperationState, String> _operationStateTextMap = null;
    /**
     * Set by a failure and cleared by setOperation.
     */
    private boolean _hasOperationFailed = false;
    /**
     * Children of the current operation that reported PAUSED and have not since reported ACTIVE;
     * cleared whenever a new operation is set.
     */
    private final Set<Operation> _pausedOperations = new HashSet<Operation>();

    /**
     * Kept for building the preview dialog; the icon load uses the application context instead.
     */
    private Context _context;

    /**
     * Listens on the operation's removed signal; setOperation also calls it once directly, so an
     * operation that already ended is reflected as soon as it is set.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler =
        new Signal.Handler<Operation<OperationProgress>>() {

            @Override
            public void onDispatch(final Operation<OperationProgress> operation) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // States other than FAILED, COMPLETED and CANCELLED leave the view
                        // untouched, so the direct call from setOperation on a running operation
                        // changes nothing.
                        OperationState state = operation.getState();
                        switch (state) {
                            case FAILED:
                                // On failure the text and retry button are shown and the image
                                // highlighted; an indeterminate wheel is hidden, while a
                                // determinate one stays so its last progress remains visible.
                                _hasOperationFailed = true;
                                _operationProgressView.setVisibility(VISIBLE);
                                if (!_progressWheel.isDeterminate()) {
                                    _progressWheel.setVisibility(INVISIBLE);
                                }
                                _retryButton.setVisibility(VISIBLE);
                                _imageView.setHightlightEnabled(true);
                                Throwable throwable = operation.getThrowable();
                                // A failed host lookup gets the web error label and skips the
                                // other checks below.
                                if (throwable instanceof UnknownHostException) {
                                    _operationProgressView.setText(R.string.collection_viewer_web_error_label);
                                    break;
                                }

                                if (throwable instanceof DistributionException) {
                                    DistributionException de = (DistributionException)throwable;

                                    // A missing preview publication also opens the hint dialog, in
                                    // addition to setting the error text below.
                                    if (isErrorFromNonExistingPreviewPublication(de)) {
                                        showPreviewHintDialog();
                                    }

                                    ViewerExceptionCode viewerExceptionCode = de.getErrorCode();
                                    // NETWORK_UNAVAILABLE shares the unknown-host label; every
                                    // other code shows the exception's own user-facing message.
                                    if (viewerExceptionCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                                        _operationProgressView.setText(R.string.collection_viewer_web_error_label);
                                    } else {
                                        _operationProgressView.setText(de.getUserFacingErrorMessage());
                                    }
                                } else if (throwable instanceof ModelObjectException && operation instanceof SearchRefreshOperation) {
                                    // A model error from a search refresh shows its own message
                                    // and, unlike the other failures, hides retry and removes the
                                    // highlight again, so no retry is offered.
                                    _operationProgressView.setText(((ModelObjectException)throwable).getUserFacingErrorMessage());
                                    _retryButton.setVisibility(INVISIBLE);
                                    _imageView.setHightlightEnabled(false);
                                } else {
                                    // Any other throwable, including a null one, since instanceof
                                    // is false for null, gets the generic error label.
                                    _operationProgressView.setText(R.string.collection_viewer_generic_error_label);
                                }
                                break;

                            case COMPLETED:
                            case CANCELLED:
                                // Completion and cancellation only change the text; the wheel,
                                // retry button and highlight keep whatever state they were left
                                // in.
                                if (_operationStateTextMap != null) {
                                    _operationProgressView.setText(_operationStateTextMap.get(state));
                                }
                                break;
                        }
                    }
                });
            }
        };

    /**
     * Injection runs here so the injected fields are ready before any other method, but child
     * lookup waits for postConstruct, since an inflated view's children are added after its
     * constructor returns.
     */
    public SplashScreenView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
    }

    /**
     * Must first run after the children exist, because the flag is set even if a lookup finds
     * nothing, and later calls then do no further lookups.
     */
    public void postConstruct() {
        if (!_hasPostConstructed) {
            _titleView = (TextView)dpsFindViewById(R.id.splash_screen_title_text_view);
            _progressWheel = (OperationProgressWheel)dpsFindViewById(R.id.splash_screen_progress_wheel);
            _imageView = (CircularImageView)dpsFindViewById(R.id.article_icon_image_view);
            _operationProgressView = (TextView)dpsFindViewById(R.id.operation_progress_text_view);
            _retryButton = (ImageView)dpsFindViewById(R.id.retry_button);
            _hasPostConstructed = true;
        }
    }
    
    /**
     * Every child lookup in postConstruct goes through this package-visible wrapper.
     */
    View dpsFindViewById(int id) {
        return findViewById(id);
    }
    
    /**
     * Requires postConstruct to have run, otherwise the title view is still null.
     */
    public void setTitle(final String title) {
        _titleView.setText(title);
    }

    /**
     * Only stores the values; the fetch happens in loadImage on the next layout, and once an image
     * has been requested, later calls do not change the shown icon.
     */
    public void setImageViewUrl(final String parentPath, final DynamicSizedImageHref dynamicUrl) {
        _parentPath = parentPath;
        _dynamicImageUrl = dynamicUrl;
    }

    /**
     * Does nothing.
     */
    public void setThrowable(final Throwable t) {
    }

    public void setOperation(final Operation operation, final Map<OperationState, String> operationStateTextMap) {
        // The main-thread check keeps view changes and _pausedOperations on the same thread the
        // listeners post to.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must set Operation from main thread.");
        }
        // Creates the view fields even when no layout has happened yet.
        postConstruct();
        _operationStateTextMap = operationStateTextMap;
        _hasOperationFailed = false;
        _pausedOperations.clear();
        // The previous operation is detached first so its late callbacks cannot change this view;
        // the same listener instances are then reused for the new operation.
        if (_operation != null) {
            if (_operation instanceof OperationList) {
                ((OperationList)_operation).removeOperationChildItemListener(_operationChildItemStateListener);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket)_operation).removeOperationChildItemListener(_operationChildItemStateListener);
            }
            _operation.getRemovedSignal().remove(_operationRemovedHandler);
        }

        _operation = operation;

        // A non-null operation resets the UI to running with cleared text, a visible wheel, a
        // hidden retry button and no highlight; null only detaches and leaves the previous UI in
        // place.
        if (null != _operation) {
            _operationProgressView.setText(null);
            _progressWheel.setVisibility(VISIBLE);
            _retryButton.setVisibility(INVISIBLE);
            _imageView.setHightlightEnabled(false);
            // Only list and bucket operations report child pause and resume; any other operation
            // updates the view solely through the removed signal.
            if (_operation instanceof OperationList) {
                ((OperationList)_operation).addOperationChildItemListener(_operationChildItemStateListener);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket)_operation).addOperationChildItemListener(_operationChildItemStateListener);
            }
            _operation.getRemovedSignal().add(_operationRemovedHandler);
            // This manual dispatch covers an operation that failed, completed or was cancelled
            // before this view subscribed.
            _operationRemovedHandler.onDispatch(_operation);
        }
        // The wheel receives the callback and the operation even when the operation is null.
        _progressWheel.setCallback(_progressCallback);
        _progressWheel.setOperation(_operation);
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * NewApi is suppressed because createCircularReveal exists only from Lollipop, which the
     * version check below guards.
     */
    @SuppressLint("NewApi")
    public void animate(final AnimationType type) {
        switch (type) {
            case REVEAL_AND_HIDE:
                // On a 1080 by 1920 view the circle starts centred at (540, 960) with radius 960
                // and shrinks to zero; older versions fall back to the two-stage fade.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // start from half of the larger side
                    int radius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;

                    // create the animation (the final radius is zero)
                    final Animator animator =
                        ViewAnimationUtils.createCircularReveal(this, getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius,
                                                                0);
                    // Once the circle has shrunk to nothing the view is set GONE, so it no longer
                    // takes part in layout.
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            super.onAnimationEnd(animation);
                            setVisibility(GONE);
                        }
                    });

                    // start the animation
                    animator.start();
                } else {
                    animate(AnimationType.TWO_STAGE_FADE_AND_HIDE);
                }
                break;
            case FADE_AND_HIDE:
                // Fades the whole view's alpha from 1 to 0 over 150 ms and then sets it GONE; the
                // alpha stays at 0, so showing the view again requires restoring it.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f);
                objectAnimator.setDuration(150);
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        setVisibility(GONE);
                    }
                });

                objectAnimator.start();
                break;
            case TWO_STAGE_FADE_AND_HIDE:
                // Stage one fades each child's alpha rather than the view's, so the background
                // remains while the content disappears; after its 150 ms, stage two fades the
                // whole view for another 150 ms.
                final ValueAnimator contentFadeOut = ValueAnimator.ofFloat(1f, 0f);
                contentFadeOut.setDuration(150);
                contentFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        final float alpha = (Float)animation.getAnimatedValue();
                        for (int i = 0; i < getChildCount(); i++) {
                            final View child = getChildAt(i);
                            child.setAlpha(alpha);
                        }
                    }
                });
                contentFadeOut.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // When the child fade ends it chains into FADE_AND_HIDE, which fades the
                        // view itself and hides it; the children are left at alpha 0.
                        animate(AnimationType.FADE_AND_HIDE);
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {
                    }
                });
                contentFadeOut.start();
                break;
        }
    }

    /**
     * Gives inflated children MarginLayoutParams, which onLayout casts to so it can read the top
     * and bottom margins.
     */
    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The view takes whatever size the parent's specs carry as its own, whatever their mode.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // GONE children are neither measured here nor placed in onLayout.
            if (child.getVisibility() != GONE) {
                LayoutParams lp = child.getLayoutParams();

                int childWidthMeasureSpec;
                int childHeightMeasureSpec;

                int width;
                if (lp.width == LayoutParams.MATCH_PARENT) {
                    width = parentWidth;
                } else {
                    width = lp.width;
                }

                int height;
                if (lp.height == LayoutParams.MATCH_PARENT) {
                    height = parentHeight;
                } else {
                    height = lp.height;
                }

                // A fixed size is measured EXACTLY and MATCH_PARENT as AT_MOST the parent size;
                // e.g. a 48 px child gets exactly 48, while a match-parent child in a 1080 px wide
                // view gets at most 1080 and may come out smaller.
                if (lp.width == LayoutParams.MATCH_PARENT) {
                    childWidthMeasureSpec = MeasureSpec.AT_MOST;
                } else if (lp.width == LayoutParams.WRAP_CONTENT) {
                    childWidthMeasureSpec = MeasureSpec.UNSPECIFIED;
                } else {
                    childWidthMeasureSpec = MeasureSpec.EXACTLY;
                }

                if (lp.height == LayoutParams.MATCH_PARENT) {
                    childHeightMeasureSpec = MeasureSpec.AT_MOST;
                } else if (lp.height == LayoutParams.WRAP_CONTENT) {
                    childHeightMeasureSpec = MeasureSpec.UNSPECIFIED;
                } else {
                    childHeightMeasureSpec = MeasureSpec.EXACTLY;
                }

                int widthSpec = MeasureSpec.makeMeasureSpec(width, childWidthMeasureSpec);
                int heightSpec = MeasureSpec.makeMeasureSpec(height, childHeightMeasureSpec);
                child.measure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Handles a layout that comes before any setOperation call.
        if (!_hasPostConstructed) {
            postConstruct();
        }

        // Center progress wheel.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int childWidth = _progressWheel.getMeasuredWidth();
        int childHeight = _progressWheel.getMeasuredHeight();
        // The integer division happens before Math.round, so odd differences round down; e.g.
        // width 1080 and child 101 give left 489.
        int childLeft = Math.round((width - childWidth) / 2);
        int childTop = Math.round((height - childHeight) / 2);
        int childRight = childLeft + childWidth;
        int childBottom = childTop + childHeight;

        _progressWheel.layout(childLeft, childTop, childRight, childBottom);

        // Center image view.
        childWidth = _imageView.getMeasuredWidth();
        childHeight = _imageView.getMeasuredHeight();
        childLeft = Math.round((width - childWidth) / 2);
        int imageViewTop = Math.round((height - childHeight) / 2);
        childRight = childLeft + childWidth;
        int imageViewBottom = imageViewTop + childHeight;

        _imageView.layout(childLeft, imageViewTop, childRight, imageViewBottom);
        
        // Center retry button
        childWidth = _retryButton.getMeasuredWidth() + _retryButton.getPaddingLeft() + _retryButton.getPaddingRight();
        childHeight = _retryButton.getMeasuredHeight() + _retryButton.getPaddingTop() + _retryButton.getPaddingBottom();
        childLeft = Math.round((width - childWidth) / 2);
        int retryButtonTop = Math.round((height - childHeight) / 2);
        childRight = childLeft + childWidth;
        int retryButtonBottom = retryButtonTop + childHeight;
        
        _retryButton.layout(childLeft, retryButtonTop, childRight, retryButtonBottom);
        
        // childTop and childBottom still hold the wheel's edges, because the image and retry
        // sections used their own variables; children between the wheel and the retry button in
        // child order get only the fixed placement above.
        int startIndex = indexOfChild(_progressWheel) - 1;
        
        // Now we put the other children above the progress wheel; the bottom margin is added to the child's height.
        for (int index = startIndex; index >= 0; index--) {
            View child = getChildAt(index);
            if (child.getVisibility() != GONE) {
                // The cast relies on the MarginLayoutParams that generateLayoutParams supplies.
                MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();

                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
                
                childLeft = Math.round((width - childWidth) / 2);

                // The bottom margin is counted inside the child's bounds; e.g. wheel top 900,
                // child height 40 and margin 10 give bounds 850 to 900, and the next child upward
                // ends at 850.
                childHeight += lp.bottomMargin;
                childTop -= childHeight;
                
                childRight = childLeft + childWidth;

                child.layout(childLeft, childTop, childRight, childTop + childHeight);
            }
        }
        
        // Children after the retry button are stacked downward from the wheel's bottom edge.
        startIndex = indexOfChild(_retryButton) + 1;
        
        // Now we put the other children below the progress wheel.
        for (int index = startIndex; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() != GONE) {
                MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();

                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
                
                childLeft = Math.round((width - childWidth) / 2);

                childRight = childLeft + childWidth;

                // The top margin acts as a gap; e.g. wheel bottom 1000, margin 20 and height 40
                // give bounds 1020 to 1060, and the next child starts from 1060.
                child.layout(childLeft, childBottom + lp.topMargin, childRight, childBottom + childHeight + lp.topMargin);
                childBottom += (childHeight + lp.topMargin);
            }
        }

        // Runs after every layout, when the image view has its size, which selects the image size;
        // the atomic flag in loadImage limits this to one fetch.
        loadImage();
    }
    
    private boolean isErrorFromNonExistingPreviewPublication(DistributionException de) {
        // True only when the app is in preview mode, the response is a 404, the failed URL ends
        // with the configured publication href and the current publication is a shell; the checks
        // short-circuit from left to right.
        return _settingsService.isPreview()
            && de.getResponseCode() == 404 && de.getUrl().toString().endsWith(_settingsService.getPublicationHref())
            && MainApplication.getPublication().getCurrent().isShell();
    }
    
    private void showPreviewHintDialog() {
        if (_previewHintDialog == null) {
            // The yes button has no listener, so it only closes the dialog.
            _previewHintDialog = new AlertDialog.Builder(_context).setTitle(R.string.collection_viewer_dialog_preview_title_label)
                                                      .setMessage(R.string.collection_viewer_dialog_preview_message_label)
                                                      .setPositiveButton(android.R.string.yes, null).create();
        }
        // Showing is skipped while the dialog is already visible, so repeated failures do not open
        // it twice.
        if (!_previewHintDialog.isShowing()) {
            _previewHintDialog.show();
        }
    }

    private void loadImage() {
        // compareAndSet claims the single load before any work starts, so repeated or concurrent
        // layouts start at most one; the flag stays set even if building the URL fails.
        if (_dynamicImageUrl != null && _parentPath != null
            && _isImageLoaded.compareAndSet(false, true)) {
            _backgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The href is chosen for the image view's current width and height and
                        // then turned into a delivery URL under the parent path, off the UI
                        // thread.
                        final String url =
                            _settingsService.createDeliveryUrl(_parentPath,
                                                               _dynamicImageUrl.getHrefForSize(_imageView.getWidth(),
                                                                                               _imageView.getHeight()));
                        DpsLog.d(DpsLogCategory.DOWNSAMPLING,
                                 "splashscreen size %s x %s url: %s",
                                 _imageView.getWidth(),
                                 _imageView.getHeight(),
                                 url);

                        // Glide is started on the UI thread with the image view as target, using
                        // the application context so the request follows the application's
                        // lifecycle.
                        _threadUtils.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching splash screen icon %s", url);
                                // A null URL skips the load and leaves the image view empty.
                                if (url != null) {
                                    Context context = MainApplication.getAppContext();
                                    Glide.with(context)
                                            .load(url)
                                            .centerCrop()
                                            .crossFade()
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(_imageView);
                                }
                            }
                        });
                    } catch (IOException e) {
                        // The failure is only logged; because the flag remains set, this view
                        // never requests the icon again.
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get splashscreen thumbnail url");
                    }
                }
            });
        }
    }

    /**
     * REVEAL_AND_HIDE shrinks a circle on Lollipop and later and otherwise falls back to
     * TWO_STAGE_FADE_AND_HIDE, which fades the children and then the view; FADE_AND_HIDE fades
     * only the view.
     */
    public enum AnimationType {
        REVEAL_AND_HIDE, FADE_AND_HIDE, TWO_STAGE_FADE_AND_HIDE
    }

}
