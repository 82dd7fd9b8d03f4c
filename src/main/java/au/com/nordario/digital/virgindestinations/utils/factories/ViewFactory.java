/*
 * Builds the collection screen's views and fragment, and passes the services it receives by field
 * injection on to views the inflater creates. Most methods get a LayoutInflater from the context,
 * inflate one layout and cast its root to the expected view class. Paywall and pin views then get
 * a postConstruct call carrying injected services. The collection container is also offset around
 * the system bars, and the collection fragment is either restored from saved state or added fresh.
 */
package au.com.nordario.digital.virgindestinations.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.browseview.view.UpdatePill;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.PaywallView;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinView;
import au.com.nordario.digital.virgindestinations.collectionview.view.ArticleView;
import au.com.nordario.digital.virgindestinations.collectionview.view.CollectionDrawerLayout;
import au.com.nordario.digital.virgindestinations.collectionview.view.CollectionView;
import au.com.nordario.digital.virgindestinations.collectionview.view.EntityView;
import au.com.nordario.digital.virgindestinations.collectionview.view.SplashScreenView;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.content.ScrollView2D;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.enums.Orientation;
import au.com.nordario.digital.virgindestinations.purchasing.PurchasingService;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {

	/**
	 * These fields are set by the injector after the empty constructor runs, so the methods that
	 * use them need an instance obtained from the graph.
	 */
	@Inject
	EntitlementService _entitlementService;

	@Inject
	AuthenticationModel _authModel;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	SettingsService _settingsService;

	@Inject
	PinManager _pinManager;

	@Inject
	CollectionEvents _collectionEvents;

	@Inject
	PurchasingService _purchasingService;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	public ViewFactory() {
	}

	/**
	 * With a null root, the layout's root comes back unattached and without parent-generated
	 * layout params, and the caller must add it to a container. The cast throws ClassCastException
	 * if the layout's root is not a ScrollView2D.
	 */
	public ScrollView2D createScrollView(Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (ScrollView2D) inflater.inflate(R.layout.collection_step_item_scroll_view_2d, null);
	}

	public void inflateVideoOverlayView(Context activity, ViewGroup container) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A non-null container with no attach flag adds the overlay to container, and inflate then
		// returns the container, which is why nothing is returned.
		inflater.inflate(R.layout.video_overlay, container);
	}

	public void inflateVideoControls(Context activity, ViewGroup container) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.video_controls, container);
	}

	public ViewGroup createFullscreenVideoView(Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (ViewGroup) inflater.inflate(R.layout.collection_step_item_video_fullscreen, null);
	}

	public ArticleView createArticleView(Activity activity) {
		// Built in code, not inflated, and it gets none of the injected services.
		return new ArticleView(activity);
	}

	public EntityView createBrowseView(Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (EntityView) inflater.inflate(R.layout.collection_browse_view, null);
	}

	public SplashScreenView createSplashScreenView(Activity activity, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot false gives the root layout params generated by parent but leaves adding it
		// to the caller.
		SplashScreenView splashScreenView = (SplashScreenView) inflater.inflate(R.layout.view_splashscreen, parent,
				false);
		splashScreenView.postConstruct();
		return splashScreenView;
	}

	public PaywallView createPaywallView(Activity activity, ViewGroup parent, Collection collection,
			ContentElement contentElement) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PaywallView paywallView = (PaywallView) inflater.inflate(R.layout.view_paywall, parent, false);
		// Inflated views never pass through the injector, so this call is how the paywall gets the
		// collection and element it is shown for plus seven services.
		paywallView.postConstruct(collection, contentElement, _entitlementService, _authModel, _threadUtils, _executor,
				_settingsService, _purchasingService, _deviceUtils);
		return paywallView;
	}

	public UpdatePill createUpdatePill(Activity activity, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		UpdatePill pill = (UpdatePill) inflater.inflate(R.layout.browse_installation_status, parent, false);
		return pill;
	}

	public PinView createPinView(Activity activity, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PinView pinView = (PinView) inflater.inflate(R.layout.view_pin, parent, false);
		pinView.postConstruct(_pinManager, _threadUtils, _collectionEvents);
		return pinView;
	}

	public CollectionView createCollectionFragmentLayout(Activity activity) {
		/* Inflate the view from the resources */
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CollectionView layout = (CollectionView) inflater.inflate(R.layout.collection_fg_layout, null);
		return layout;

	}

	public CollectionDrawerLayout createCollectionViewContainer(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CollectionDrawerLayout layout = (CollectionDrawerLayout) inflater.inflate(R.layout.collection_fg_container,
				null);

		// Read once and applied as the top margin of both the drawer and the toolbar; for example,
		// 63 px puts each 63 px down.
		int statusBarHeight = _deviceUtils.getStatusBarHeight();

		/* Adjust the drawer layout */

		View drawerPopout = layout.findViewById(R.id.drawer);
		// Both casts require the drawer's parent to be a DrawerLayout and the toolbar's parent to
		// be an AppBarLayout. The params are edited in place before the layout is attached to any
		// window.
		DrawerLayout.LayoutParams drawerParams = (DrawerLayout.LayoutParams) drawerPopout.getLayoutParams();
		drawerParams.topMargin = statusBarHeight;

		/* Adjust the toolbar layout */

		View toolbar = layout.findViewById(R.id.collection_toolbar);
		AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		toolbarParams.topMargin = statusBarHeight;

		/* On landscape, there is a soft navigation bar at the side of the screen, so this must be adjusted */

		if (Orientation.LANDSCAPE == _deviceUtils.getCurrentOrientation() && !MainApplication.isTablet()) {

			// Only phones in landscape reach here. A navigation bar width of 126 px gives the app
			// bar a rightMargin of 126, or 0 when TalkBack is on. The cast needs the app bar's
			// parent to be a FrameLayout.
			View appBarLayout = layout.findViewById(R.id.collection_appbar);
			FrameLayout.LayoutParams appBarParams = (FrameLayout.LayoutParams) appBarLayout.getLayoutParams();
			appBarParams.rightMargin = !_deviceUtils.isTalkbackEnabled() ? _deviceUtils.getSoftNavigationBarWidth() : 0;

		} else {

			// In portrait, or on tablets, the drawer's bottom margin takes the navigation bar
			// height, or 0 when TalkBack is on.
			drawerParams.bottomMargin = !_deviceUtils.isTalkbackEnabled() ? _deviceUtils.getSoftNavigationBarHeight()
					: 0;
		}

		return layout;
	}

	public CollectionFragment createCollectionFragment(FragmentActivity activity, Bundle savedInstanceState, String tag) {

		CollectionFragment collectionFragment;

		if (savedInstanceState == null) {
			collectionFragment = this.addFragment(activity, tag);
		} else {
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			// Uses tag as the key into the saved bundle, which finds the fragment only if it was
			// stored with putFragment under that key. When nothing is found a new fragment is
			// added, so the result is never null.
			collectionFragment = (CollectionFragment) fragmentManager.getFragment(savedInstanceState, tag);

			if (collectionFragment == null) {
				collectionFragment = this.addFragment(activity, tag);
			}
		}

		return collectionFragment;
	}

	private CollectionFragment addFragment(FragmentActivity activity, String tag) {

		FragmentManager fragmentManager = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		CollectionFragment collectionFragment = new CollectionFragment();
		transaction.add(R.id.collection_fragment_container, collectionFragment, tag);
		// commit() is asynchronous, so the fragment comes back before it is attached or has a
		// view. Committing after the activity has saved its state throws IllegalStateException.
		transaction.commit();

		return collectionFragment;
	}
}
