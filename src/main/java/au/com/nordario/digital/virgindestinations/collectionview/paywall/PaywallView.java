/*
 * Draws a full-size overlay across restricted content that offers sign-in, a purchase-options list
 * or a metered-access notice. postConstruct must run once after inflation: it looks up the child
 * views, picks a PaywallMode from the content element and entitlement service, and wires the click
 * and layout listeners. goToPaywallScreen switches between the lock screen and the purchase
 * options, and updateLayoutParams recomputes margins so the status block stays directly above
 * whichever bottom element is showing. In PROTECTED and OFFERS_DIALOG modes an offers-changed
 * handler is removed on detach and re-added on reattach. The background image URL is built on a
 * background executor and loaded with Glide on the UI thread once both the URL and the view size
 * are known.
 */
package au.com.nordario.digital.virgindestinations.collectionview.paywall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.auth.NativeAuthenticationFragment;
import au.com.nordario.digital.virgindestinations.auth.WebViewAuthenticationFragment;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnDoubleTapListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.entitlement.Offer;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.DynamicSizedImageHref;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.enums.AccessState;
import au.com.nordario.digital.virgindestinations.purchasing.PurchasingService;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.SizeListeningImageView;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaywallView extends FrameLayout implements HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * Read once, when the class is first loaded, from the application context's resources, so that
     * context must already exist by then. getDimension returns pixels as a float, and the cast
     * truncates them.
     */
    private static final int MARGIN_BOTTOM = (int)MainApplication.getAppContext().getResources().getDimension(R.dimen.contentElement_paywall_takeOver_inset_bottom);

    /**
     * Bottom margin of the tap-to-purchase text while purchase options show. It is the base margin
     * plus an extra gap, so the text ChangeBounds-animates upward by exactly that gap.
     */
    private static final int TAP_TO_PURCHASE_MARGIN_BOTTOM_END = MARGIN_BOTTOM + (int)MainApplication.getAppContext().getResources().getDimension(R.dimen.contentElement_paywall_accessDenied_tapForOptions_margin_bottom);

    private boolean _hasPostConstructed = false;
    /**
     * Tri-state: null means updateAuthenticationState has not run yet, so its first call always
     * applies. updateStatusTextForProtectedArticle unboxes this value, so it needs a non-null
     * value before that method runs.
     */
    private Boolean _showSignInOption = null;

    /**
     * Set by the transition and animator listeners below. While it is true, animated calls to
     * goToPaywallScreen return at once.
     */
    private boolean _isAnimating = false;

    private Collection _collection = null;
    private ContentElement<?> _contentElement = null;
    private String _parentPath = null;
    private DynamicSizedImageHref _dynamicImageUrl = null;
    /**
     * compareAndSet in loadImage lets only one fetch start per reset. The size listener clears the
     * flag so a new size triggers a new fetch.
     */
    private AtomicBoolean _hasLoadedImage = new AtomicBoolean(false);
    private PaywallMode _paywallMode = null;
    private View _offersViewGroup = null;
    private View _statusViewGroup = null;
    private TextView _statusTitleTextView = null;
    private TextView _statusSubtextTextView = null;
    private View _signInViewGroup = null;
    private TextView _tapToPurchaseView = null;
    private View _closeView = null;
    private OffersRecyclerView _offersRecyclerView = null;
    private View _gradientView = null;
    private SizeListeningImageView _backgroundImageView = null;

    private EntitlementService _entitlementService = null;
    private AuthenticationModel _authenticationModel = null;
    private ThreadUtils _threadUtils = null;
    private BackgroundExecutor _executor = null;
    private SettingsService _settingsService = null;
    private DeviceUtils _deviceUtils = null;

    /**
     * Shared by getOnDoubleTapListener and getOnGestureListener. Only onDown is overridden, and it
     * returns true to claim the touch.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        @Override
        public boolean onDown(final MotionEvent e) {
            // Overriding this to return true allows other elements behind us to easily identify when to ignore touch events, as documented
            // for the OnGestureListener.onDown() method.
            return true;
        }
    };

    /**
     * Decided once in postConstruct. METERED means a metered article with metering enabled.
     * OFFERS_DIALOG means a visible filtered collection with a purchasing service present.
     * PROTECTED covers every other article or collection. For any other element type it stays
     * null.
     */
    private enum PaywallMode {
        PROTECTED,
        METERED,
        OFFERS_DIALOG
    }

    /**
     * LOCK shows the initial bottom block and tap-to-purchase text. PURCHASE_OPTIONS shows the
     * offers group instead.
     */
    private enum PaywallScreen {
        LOCK,
        PURCHASE_OPTIONS
    }

    /**
     * Set on detach in PROTECTED and OFFERS_DIALOG modes. The next attach then re-subscribes and
     * refreshes any offers that changed while the view was detached.
     */
    private boolean _needsUpdateOnReAttach = false;

    /**
     * Only calls super, so the view has no children wired and no mode until postConstruct is
     * called.
     */
    public PaywallView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called exactly once, after the layout with all the referenced ids has been inflated;
     * a second call throws IllegalStateException. The collection argument feeds the article's
     * offers adapter and offers lookups. For a Collection element, it is replaced by the element
     * itself.
     */
    public void postConstruct(final Collection collection, final ContentElement contentElement, final EntitlementService entitlementService, final AuthenticationModel authenticationModel, final ThreadUtils threadUtils, final BackgroundExecutor executor, final SettingsService settingsService, final PurchasingService purchasingService, final DeviceUtils deviceUtils) {
        // Do not allow this method to be called more than once
        if (_hasPostConstructed) {
            throw new IllegalStateException("Must only call postConstruct once");
        }
        _hasPostConstructed = true;

        // Initialise fields
        _contentElement = contentElement;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _threadUtils = threadUtils;
        _executor = executor;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        // Every child lookup and cast assumes the inflated layout contains these ids with these
        // view types.
        _offersViewGroup = dpsFindViewById(R.id.view_contentElement_paywall_offers);
        _statusTitleTextView = (TextView)dpsFindViewById(R.id.view_contentElement_paywall_status_title);
        _statusSubtextTextView = (TextView)dpsFindViewById(R.id.view_contentElement_paywall_status_subtext);
        _signInViewGroup = dpsFindViewById(R.id.view_contentElement_paywall_accessDenied_user);
        _offersRecyclerView = (OffersRecyclerView)dpsFindViewById(R.id.view_contentElement_paywall_recyclerView_offers);
        _closeView = dpsFindViewById(R.id.view_contentElement_paywall_close);
        _tapToPurchaseView = (TextView)dpsFindViewById(R.id.view_contentElement_paywall_accessDenied_tapForOptions);
        _backgroundImageView = (SizeListeningImageView) dpsFindViewById(R.id.view_contentElement_paywall_image);

        // Keep the purchase options/sign in/subscribe/etc. view (and everything below it) anchored to the height of the light box
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            private int _previousHeight = 0;

            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                final int height = getMeasuredHeight();
                if (height != _previousHeight) {
                    _previousHeight = height;
                    updateLayoutParams();
                }
            }
        });

        // Load the background page image once we have the maximum width and height of the view
        _backgroundImageView.setOnSizeChangedListener(new SizeListeningImageView.OnSizeChangedListener() {

            @Override
            public void onSizeChanged(final int w, final int h) {
                // Zero sizes are ignored, so a collapsed view never triggers a fetch. A real
                // resize clears the flag so loadImage fetches a variant sized for the new
                // dimensions.
                if (w > 0 && h > 0) {
                    // Re-fetch with the new dimensions
                    _hasLoadedImage.set(false);
                    loadImage();
                }
            }
        });

        // Adjust the status view layout params as the height of the offers view changes (linked by top margin)
        _offersViewGroup.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            private int _previousHeight = 0;

            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                final int height = _offersViewGroup.getMeasuredHeight();
                if (height != _previousHeight) {
                    _previousHeight = height;
                    updateLayoutParams();
                }
            }
        });

        // Handle click on sign in view group
        _signInViewGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Opens the web-view or native sign-in dialog on the current activity, depending
                // on the entitlement service's setting.
                final Activity activity = MainApplication.getCurrentActivity();
                if (_entitlementService.isAuthenticationUsingWebView()) {
                    WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                } else {
                    NativeAuthenticationFragment.showAuthenticationDialog(activity);
                }
            }
        });

        // If there is no purchasing service we will be unable to subscribe, so adjust the copy to log in instead
        if (purchasingService == null && _authenticationModel.hasAuthentication()) {
            _tapToPurchaseView.setText(R.string.contentElement_paywall_accessDenied_logIn);
            _tapToPurchaseView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    final Activity activity = MainApplication.getCurrentActivity();
                    if (_entitlementService.isAuthenticationUsingWebView()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                    } else {
                        NativeAuthenticationFragment.showAuthenticationDialog(activity);
                    }
                }
            });
        } else {
            _tapToPurchaseView.setText(R.string.contentElement_paywall_accessDenied_tapToPurchase);
            _tapToPurchaseView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Transition to the offers view
                    goToPaywallScreen(PaywallScreen.PURCHASE_OPTIONS, true);
                }
            });
        }

        // This is the fallback collection for the Article branch; the Collection branch below
        // overwrites it with the element itself.
        _collection = collection;
        _statusViewGroup = dpsFindViewById(R.id.view_contentElement_paywall_status);
        _gradientView = dpsFindViewById(R.id.view_contentElement_paywall_gradient);
        _gradientView.setBackgroundResource(R.drawable.paywall_gradient);

        if (contentElement instanceof Article) {

            final Article article = (Article)contentElement;
            final AccessState accessState = article.getAccessState();
            // Both conditions are needed for METERED. A metered article with metering turned off
            // falls back to PROTECTED, which shows the app label as the status title and
            // subscribes to offer changes.
            if (accessState == AccessState.METERED && entitlementService.isMeteringEnabled()) {
                _paywallMode = PaywallMode.METERED;
                _statusViewGroup.setVisibility(View.VISIBLE);
            } else {
                _paywallMode = PaywallMode.PROTECTED;
                final View labelView = dpsFindViewById(R.id.view_contentElement_paywall_appLabel);
                labelView.setVisibility(View.VISIBLE);
                _statusTitleTextView.setText(_deviceUtils.getApplicationLabel());
                _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
            }

            // Update the layout once the tap to purchase view has been measured
            _tapToPurchaseView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    if (_tapToPurchaseView.getMeasuredHeight() > 0) {
                        _tapToPurchaseView.removeOnLayoutChangeListener(this);
                        updateLayoutParams();
                    }
                }
            });

            // Maps the metering period to wording. For example, "week" selects the this-week
            // string. Null or any other value keeps the in-days string, and calling equals on the
            // literal means a null period cannot throw.
            if (_paywallMode == PaywallMode.METERED) {
                _statusTitleTextView.setText(R.string.contentElement_paywall_meteredPeriodFree_before);
                final String period = entitlementService.getMeteringPeriod();
                int resourceId = R.string.contentElement_paywall_meteredPeriodFree_inDays;
                if ("day".equals(period)) {
                    resourceId = R.string.contentElement_paywall_meteredPeriodFree_today;
                } else if ("week".equals(period)) {
                    resourceId = R.string.contentElement_paywall_meteredPeriodFree_inThisWeek;
                } else if ("month".equals(period)) {
                    resourceId = R.string.contentElement_paywall_meteredPeriodFree_inThisMonth;
                }
                _statusSubtextTextView.setText(resourceId);
            }

            // The close button returns to the lock screen with the animated transition.
            _closeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    goToPaywallScreen(PaywallScreen.LOCK, true);
                }
            });

            _offersRecyclerView.setCustomGesturesEnabled(true);
            // The article adapter is built from the collection argument with the flag set to true;
            // the offers-dialog adapter passes false.
            _offersRecyclerView.setAdapter(new OffersAdapter(_collection, true, entitlementService, _executor));

        } else if (contentElement instanceof Collection) {

            // Treat a collection that is an offers dialog differently to a parent of restricted content
            _collection = (Collection) contentElement;

            // Because && short-circuits, the FilteredCollection cast is only evaluated when a
            // purchasing service exists. The collection's isVisible result then chooses between
            // the overlay dialog and protected mode.
            if (purchasingService != null && ((FilteredCollection) _collection).isVisible()) {
                // Show the offers dialog as an overlay over content
                _paywallMode = PaywallMode.OFFERS_DIALOG;
                _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);

                _statusViewGroup.setVisibility(View.VISIBLE);

                _statusTitleTextView.setText(_deviceUtils.getApplicationLabel());
                _statusSubtextTextView.setText(R.string.contentElement_paywall_offers_tapOnProductToSubscribe);

                // The dialog has no close button or tap-to-purchase text. The gradient starts
                // invisible so the fade in goToPaywallScreen can bring it in when purchase options
                // open.
                _closeView.setVisibility(View.GONE);
                _gradientView.setVisibility(View.INVISIBLE);
                _tapToPurchaseView.setVisibility(View.INVISIBLE);
                _offersRecyclerView.setCustomGesturesEnabled(false);
                _offersRecyclerView.setAdapter(new OffersAdapter(_collection, false, entitlementService, _executor));
            } else {
                // Otherwise switch to protected mode
                _paywallMode = PaywallMode.PROTECTED;
                // A protected collection does not subscribe to offer changes here, unlike a
                // protected article. It first subscribes on a reattach after a detach.
                updateStatusTextForProtectedCollection();
            }

        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted rather than run directly, so the animated switch to purchase options runs on a
        // later main-thread pass once attachment has completed.
        if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
            post(new Runnable() {

                @Override
                public void run() {
                    goToPaywallScreen(PaywallScreen.PURCHASE_OPTIONS, true);
                }
            });
        }

        // The flag is cleared before subscribing, so repeated attaches without a detach in between
        // do not add the handler twice.
        if (_needsUpdateOnReAttach) {
            _needsUpdateOnReAttach = false;
            _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
            updateOffersOnUiThread();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // METERED mode never subscribes, so it is skipped. Both other modes set the re-attach
        // flag, even a protected collection that never subscribed.
        if (_paywallMode == PaywallMode.PROTECTED || _paywallMode == PaywallMode.OFFERS_DIALOG) {
            _entitlementService.getOffersChangedSignal().remove(_offersChangedHandler);
            _needsUpdateOnReAttach = true;
        }
    }

    /**
     * Every child lookup in this class goes through this package-private wrapper.
     */
    View dpsFindViewById(final int id) {
        return findViewById(id);
    }

    @SuppressLint("NewApi")
    private void goToPaywallScreen(final PaywallScreen screen, final boolean animate) {
        final View firstScreen = dpsFindViewById(R.id.view_contentElement_paywall_initial_bottom);
        final boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (animate) {

            // Do not attempt to animate any changes if animation is already in progress
            if (_isAnimating) {
                return;
            }

            // Create a delayed transition
            final TransitionSet transitionSet = new TransitionSet();
            // Every transition in the set runs for 500 ms.
            transitionSet.setDuration(500L);

            // Fade views in/out
            final Fade fade = new Fade();
            // In OFFERS_DIALOG mode the fade targets only the gradient. Otherwise it has no
            // targets, so it applies to every view that changes within this scene.
            if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
                final View gradientView = _gradientView;
                fade.addTarget(gradientView);
            }
            transitionSet.addTransition(fade);

            // Only do on Lollipop or above
            if (lollipop) {

                // Slide up/down the first screen
                final Slide slide = new Slide(Gravity.TOP);
                slide.addTarget(firstScreen);
                transitionSet.addTransition(slide);

                // Smoothly automate changes to tap to purchase bottom margin
                final ChangeBounds tapToPurchaseTransition = new ChangeBounds();
                tapToPurchaseTransition.addTarget(_tapToPurchaseView);
                transitionSet.addTransition(tapToPurchaseTransition);

                final ChangeBounds statusTransition = new ChangeBounds();
                statusTransition.addTarget(_statusViewGroup);
                transitionSet.addTransition(statusTransition);

                // Slide up/down the purchase options view
                final Slide slideOffersView = new Slide(Gravity.BOTTOM);
                slideOffersView.addTarget(_offersViewGroup);
                transitionSet.addTransition(slideOffersView);

            }

            // Track whether the transition is running
            transitionSet.addListener(new Transition.TransitionListener() {

                @Override
                public void onTransitionStart(final Transition transition) {
                    _isAnimating = true;
                }

                @Override
                public void onTransitionResume(final Transition transition) {
                    // Required by interface only
                }

                @Override
                @SuppressLint("Override")
                public void onTransitionPause(final Transition transition) {
                    // Required by interface only
                }

                @SuppressLint("Override")
                public void onTransitionEnd(final Transition transition) {
                    _isAnimating = false;

                    // Before Lollipop, lay out again after going back to the lock screen
                    if (!lollipop && screen == PaywallScreen.LOCK) {
                        updateLayoutParams();
                    }
                }

                @SuppressLint("Override")
                public void onTransitionCancel(final Transition transition) {
                    _isAnimating = false;
                }
            });

            // Start running the transition
            TransitionManager.beginDelayedTransition(this, transitionSet);
        }

        switch (screen) {
            case LOCK:

                // The status block is hidden on the lock screen only in PROTECTED mode. METERED
                // and OFFERS_DIALOG keep it visible on both screens.
                firstScreen.setVisibility(View.VISIBLE);
                _tapToPurchaseView.setVisibility(View.VISIBLE);
                _offersViewGroup.setVisibility(View.INVISIBLE);
                if (_paywallMode == PaywallMode.PROTECTED) {
                    _statusViewGroup.setVisibility(View.INVISIBLE);
                }

                // Only do on Lollipop or above
                if (lollipop) {
                    // Move the tap to purchase back to its starting position
                    final LayoutParams statusLayoutParams = (FrameLayout.LayoutParams)_tapToPurchaseView.getLayoutParams();
                    // Restores the starting margin so the status block, positioned by
                    // updateLayoutParams from this margin, moves back down with the text.
                    statusLayoutParams.bottomMargin = PaywallView.MARGIN_BOTTOM;
                    _tapToPurchaseView.setLayoutParams(statusLayoutParams);

                    // Adjust the status margin to reflect the new position of the text
                    updateLayoutParams();
                }
                break;
            case PURCHASE_OPTIONS:
                firstScreen.setVisibility(View.INVISIBLE);
                _tapToPurchaseView.setVisibility(View.INVISIBLE);
                _offersViewGroup.setVisibility(View.VISIBLE);
                if (_paywallMode == PaywallMode.PROTECTED) {
                    _statusViewGroup.setVisibility(View.VISIBLE);
                }

                // The dialog fades its gradient in. The other modes instead raise the
                // still-measured, now invisible tap-to-purchase text to the end margin, so
                // ChangeBounds can animate its bounds.
                if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
                    _gradientView.setVisibility(View.VISIBLE);
                } else {
                    // Only do on Lollipop or above
                    if (lollipop) {
                        // Move the tap to purchase to its end position
                        final LayoutParams statusLayoutParams = (FrameLayout.LayoutParams)_tapToPurchaseView.getLayoutParams();
                        statusLayoutParams.bottomMargin = PaywallView.TAP_TO_PURCHASE_MARGIN_BOTTOM_END;
                        _tapToPurchaseView.setLayoutParams(statusLayoutParams);
                    }
                }

                // Adjust the status margin to reflect the new position of the text
                updateLayoutParams();
                break;
            default:
                throw new IllegalArgumentException("Unhandled screen type: " + screen);
        }
    }

    /**
     * Positions the status block from the top using measured heights, so results only make sense
     * after a measure pass; the layout listeners call it again afterwards. With offers visible,
     * view height 1000 and status height 200 give a cap of 800. Offers measuring 500 get height
     * 500, and the status top margin is 1000 - 500 - 200 = 300, just above the offers. Offers
     * wanting 900 are capped at 800, so the top margin is 0.
     */
    private void updateLayoutParams() {

        final LayoutParams statusLayoutParams = (FrameLayout.LayoutParams)_statusViewGroup.getLayoutParams();
        if (_offersViewGroup.getVisibility() == View.VISIBLE) {

            // Measure the status view height
            final int statusHeight = _statusViewGroup.getMeasuredHeight();

            // Limit the offers view to the height left over by the status view
            final int maxSize = getMeasuredHeight() - statusHeight;
            // Re-measures the offers group with an AT_MOST limit so its natural height is known
            // before it is capped.
            _offersViewGroup.measure(LayoutParams.MATCH_PARENT, MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.AT_MOST));
            final LayoutParams offersLayoutParams = (FrameLayout.LayoutParams)_offersViewGroup.getLayoutParams();
            offersLayoutParams.height = Math.min(_offersViewGroup.getMeasuredHeight(), maxSize);

            // Calculate the status view top margin (from the bottom)
            statusLayoutParams.topMargin = getMeasuredHeight() - offersLayoutParams.height - statusHeight;
            _offersViewGroup.setLayoutParams(offersLayoutParams);

        } else {

            // Work out the position of the status view relative to the bottom
            final LayoutParams tapToPurchaseLayoutParams = (FrameLayout.LayoutParams)_tapToPurchaseView.getLayoutParams();
            // Lock screen: with height 1000, a tap-to-purchase bottom margin of 40, text height 60
            // and status height 200, the top margin is 1000 - 40 - 60 - 200 = 700. This puts the
            // status block directly above the text.
            statusLayoutParams.topMargin = getMeasuredHeight() - tapToPurchaseLayoutParams.bottomMargin - _tapToPurchaseView.getMeasuredHeight() - _statusViewGroup.getMeasuredHeight();
        }

        _statusViewGroup.setLayoutParams(statusLayoutParams);
    }

    /**
     * Hides the whole overlay. On Lollipop and above it uses a shrinking circular reveal from the
     * centre. Earlier versions use a fade, and the view ends up GONE on both paths.
     */
    @SuppressLint("NewApi")
    public void hidePaywall() {

        // Only do animated reveal if we are on Lollipop or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Do a nice animated reveal to show the hidden content again
            final int radius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;
            final Animator reveal = ViewAnimationUtils.createCircularReveal(PaywallView.this, getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, 0);
            reveal.setDuration(700L);
            reveal.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(final Animator animation) {
                    super.onAnimationStart(animation);
                    _isAnimating = true;
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                    // Visibility becomes GONE only once the reveal ends, so the content shows
                    // through as the circle shrinks. A cancelled reveal clears the flag but leaves
                    // the view visible.
                    PaywallView.this.setVisibility(View.GONE);
                    _isAnimating = false;
                    PaywallView.this.clearAnimation();
                }

                @Override
                public void onAnimationCancel(final Animator animation) {
                    super.onAnimationCancel(animation);
                    _isAnimating = false;
                }
            });
            reveal.start();

        } else {

            // Do a simple fade
            final Fade fade = new Fade();
            fade.setDuration(700L);
            fade.addListener(new Transition.TransitionListener() {

                @Override
                public void onTransitionStart(final Transition transition) {
                    _isAnimating = true;
                }

                @Override
                public void onTransitionResume(final Transition transition) {
                    // Required by interface only
                }

                @Override
                @SuppressLint("Override")
                public void onTransitionPause(final Transition transition) {
                    // Required by interface only
                }

                @SuppressLint("Override")
                public void onTransitionEnd(final Transition transition) {
                    _isAnimating = false;
                    PaywallView.this.clearAnimation();
                }

                @SuppressLint("Override")
                public void onTransitionCancel(final Transition transition) {
                    _isAnimating = false;
                }
            });
            // The delayed transition must begin before setVisibility so the change to GONE is
            // captured and faded out instead of applied instantly.
            TransitionManager.beginDelayedTransition(this, fade);
            setVisibility(View.GONE);
        }
    }

    /**
     * If the view has no size yet, loadImage does nothing and the size listener loads the image
     * later. If an image was already fetched, the flag stays set, so this call fetches again only
     * after the size listener clears it.
     */
    public void setImageViewUrl(final String parentPath, final DynamicSizedImageHref dynamicUrl) {
        // Store the image location and load it if the view has already been sized
        _parentPath = parentPath;
        _dynamicImageUrl = dynamicUrl;
        loadImage();
    }

    public void setTitle(final String title) {
        final TextView titleView = (TextView)dpsFindViewById(R.id.view_contentElement_paywall_title);
        titleView.setText(title);
    }

    public void setAuthor(final String author) {
        final View authorView = dpsFindViewById(R.id.view_contentElement_paywall_author);
        // Null and empty authors both remove the author view from the layout entirely. Otherwise
        // the name is formatted into the localized "by" string.
        if (author == null || author.isEmpty()) {
            authorView.setVisibility(View.GONE);
        } else {
            authorView.setVisibility(View.VISIBLE);
            ((TextView)authorView).setText(String.format(getResources().getString(R.string.contentElement_paywall_by), author));
        }
    }

    /**
     * Shows the sign-in option only when authentication exists and the user is not signed in. It
     * acts only on the first call or when that answer changes. For example, signing in flips true
     * to false, which refreshes the protected status text, hides the sign-in group and recomputes
     * margins.
     */
    public void updateAuthenticationState() {

        // Offer sign in if authentication is available and the user is not signed in
        final boolean showSignInOption = _authenticationModel.hasAuthentication() && !_authenticationModel.isSignedIn();
        if (_showSignInOption == null || _showSignInOption.booleanValue() != showSignInOption) {
            _showSignInOption = Boolean.valueOf(showSignInOption);

            // Only PROTECTED mode rewrites status text here. METERED and OFFERS_DIALOG keep the
            // wording set in postConstruct.
            if (_paywallMode == PaywallMode.PROTECTED) {
                if (_contentElement instanceof Article) {
                    updateStatusTextForProtectedArticle();
                } else if (_contentElement instanceof Collection){
                    updateStatusTextForProtectedCollection();
                }
            }

            // Show or hide the login view (bottom of lock instructions)
            _signInViewGroup.setVisibility(showSignInOption ? View.VISIBLE : View.GONE);
            updateLayoutParams();
        }
    }

    public ImageView getBackgroundImageView() {
        return _backgroundImageView;
    }

    /**
     * When sign-in is offered, the text asks the user to sign in. Otherwise a non-empty offers
     * list asks them to tap a matching product, and a null or empty list says none match. The mode
     * check makes the method do nothing outside PROTECTED mode.
     */
    private void updateStatusTextForProtectedArticle() {
        if (_paywallMode == PaywallMode.PROTECTED) {
            if (_showSignInOption) {
                _statusSubtextTextView.setText(R.string.contentElement_paywall_accessDenied_signInRequired);
            } else {
                // Work out the correct text to display in the status view based on whether the signed in user has any offers
                final List<Offer> offers = _entitlementService.getExistingOffers(_collection);
                if (offers != null && !offers.isEmpty()) {
                    _statusSubtextTextView.setText(R.string.contentElement_paywall_offers_tapOnMatchingProductToSubscribe);
                } else {
                    _statusSubtextTextView.setText(R.string.contentElement_paywall_offers_noMatchingProducts);
                }
            }
        }
    }

    /**
     * Shows the app label and the lock screen's initial block and removes the close button. Only a
     * signed-in user gets the access-restricted status with the tap-to-purchase text hidden. For a
     * signed-out user, status and tap-to-purchase visibility are left as they were.
     */
    private void updateStatusTextForProtectedCollection() {
        // Switch to protected mode
        final View labelView = dpsFindViewById(R.id.view_contentElement_paywall_appLabel);
        labelView.setVisibility(View.VISIBLE);

        final View firstScreen = dpsFindViewById(R.id.view_contentElement_paywall_initial_bottom);
        firstScreen.setVisibility(View.VISIBLE);

        _closeView.setVisibility(View.GONE);
        if (_authenticationModel.isSignedIn()) {
            _statusViewGroup.setVisibility(View.VISIBLE);
            _statusTitleTextView.setText(R.string.contentElement_paywall_accessDenied_accessRestricted);
            _statusSubtextTextView.setText(R.string.contentElement_paywall_accessDenied_noSubscription);
            _tapToPurchaseView.setVisibility(View.INVISIBLE);
        }
    }

    private final Signal.Handler<Set<String>> _offersChangedHandler = new Signal.Handler<Set<String>>() {

        @Override
        public void onDispatch(final Set<String> productIdentifiers) {
            // Listen to offers changed and keep the UI in sync
            if (productIdentifiers.equals(ImmutableSet.copyOf(_collection.getProductIds()))) {
                updateOffersOnUiThread();
            }
        }
    };

    private void updateOffersOnUiThread() {
        // All of the refresh runs through _threadUtils on the UI thread, so the handler and
        // reattach path can call this without touching views directly.
        _threadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final List<Offer> offers = _entitlementService.getExistingOffers(_collection);
                DpsLog.d(DpsLogCategory.OFFERS, "Offers changed. Updating paywall offers for element %s to %s", _collection.getId(), offers);

                // If displaying status text as an overlay over the paywall, update it
                updateStatusTextForProtectedArticle();

                // Update adapter
                final OffersAdapter adapter = (OffersAdapter)_offersRecyclerView.getAdapter();
                // A null adapter means postConstruct set none, which happens for a protected
                // collection; the new offers are then only logged.
                if (adapter != null) {
                    adapter.setOffers(offers);
                }

                // Now resize the offers to fit as the offers data has changed
                updateLayoutParams();
            }
        });
    }

    private void loadImage() {
        // Load the background image once we have its location and the size of the view
        if (_parentPath != null && _dynamicImageUrl != null && _backgroundImageView.getWidth() > 0 && _backgroundImageView.getHeight() > 0 && _hasLoadedImage.compareAndSet(false, true)) {
            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The URL is built on the executor because createDeliveryUrl can throw
                        // IOException. The image size is chosen from the view's current width and
                        // height.
                        final String url = _settingsService.createDeliveryUrl(_parentPath, _dynamicImageUrl.getHrefForSize(_backgroundImageView.getWidth(), _backgroundImageView.getHeight()));
                        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching paywall background %s", url);
                        DpsLog.d(DpsLogCategory.DOWNSAMPLING, "paywall %s x %s url: %s", _backgroundImageView.getWidth(), _backgroundImageView.getHeight(), url);
                        _threadUtils.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Load the image with Glide on the main thread
                                if (url != null) {
                                    final Context context = MainApplication.getAppContext();
                                    // The application context is passed rather than the view's
                                    // context. The image is centre-cropped, cross-faded in, and
                                    // cached on disk as source data.
                                    Glide.with(context).load(url).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(_backgroundImageView);
                                }
                            }
                        });

                    } catch (final IOException e) {
                        // On failure nothing is loaded and the flag stays set, so the next fetch
                        // waits for a size change.
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get paywall thumbnail url");
                    }
                }
            });
        }
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        // Returns the same shared listener as getOnGestureListener, whose onDown returns true.
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

}
