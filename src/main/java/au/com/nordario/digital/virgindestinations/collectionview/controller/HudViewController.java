/*
 * Drives the bars that overlay a collection viewer. It slides the toolbar in or out, switches the
 * immersive system UI flags, keeps the title and search view in step with the focused content, and
 * decides whether the pin icon, offers button and refresh button appear. Callers wire it up with
 * setCollectionContext, setCollectionViewContainer and setActionBarMenu, then report focus through
 * setFocusContent. Signal handlers for network, entitlement, sign-in, scroll position and element
 * property changes feed back into show, hide, hideDelayed and updateActionBarButtons. Button
 * visibility is worked out first on the UI thread from cached state, then again on a background
 * executor that may block on refresh operations before posting its result back.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.NetworkInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.PaywallDialogFragment;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinView;
import au.com.nordario.digital.virgindestinations.collectionview.view.CollectionDrawerLayout;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.entitlement.Offer;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.CollectionScrollPosition;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.search.DpsSearchView;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the activity, drawer layout and menu through weak references, so many UI steps fetch them
 * first and skip the work when the reference is empty.
 */
public class HudViewController {
	
	
	/**
	 * Supplies the scroll position manager and, in updateTitle, the window used for accessibility
	 * announcements; it stays null until setCollectionContext runs.
	 */
	private CollectionContext _context = null;
	/**
	 * Set by setCollectionViewContainer; the search click listener closes its drawers.
	 */
	private WeakReference<CollectionDrawerLayout> _drawerLayout;
	
	/**
	 * Null until setActionBarMenu runs; the accessibility listeners use that null to skip button
	 * updates before a menu exists.
	 */
	private WeakReference<Menu> _actionBarMenu = null;
	
	private final WeakReference<AppCompatActivity> _activity;
	private final ThreadUtils _threadUtils;
	private final ReferralMetrics _referralMetrics;
	private final BackgroundExecutor _executor;
	private final NetworkUtils _networkUtils;
	private final EntitlementService _entitlementService;
	private final AuthenticationModel _authenticationModel;
	private final ViewFactory _viewFactory;
	private final PreferencesService _preferencesService;
	private final DeviceUtils _deviceUtils;
	
	//pin icon customview/menuitem
	private final PinView _pinView;
	/**
	 * Search menu item, looked up once by enableSearch. Null means search is not set up yet, and
	 * setActionBarMenu clears it so that a new menu gets a fresh lookup.
	 */
	private MenuItem _searchItem;
	
	/**
	 * Root collection element taken from the context; updateTitle does nothing while it is null.
	 */
	private CollectionElement _collectionElement;
	/**
	 * Element currently in focus. While it is focused, its changed signal (and, for unversioned
	 * elements, its reference's signal) carries this controller's handlers.
	 */
	private CollectionElement _focusCollectionElement = null; 
	/**
	 * Content currently in focus. Buttons, title and search view follow it, and background passes
	 * compare against it to discard stale results.
	 */
	private ContentElement _focusContentElement = null;
	
	//hud state
	private HudState _hudState = HudState.SHOWN;
	/**
	 * While this is SHOWN, show and hide still record _hudState but leave the screen as it is, and
	 * system bar changes are ignored; unlock replays the recorded state.
	 */
	private HudState _lock = null;
	
	/**
	 * Requires a non-null activity that has a support action bar. Sets the action bar to an up
	 * arrow and an empty title, installs the pin view as a hidden custom view at the end, switches
	 * the window to a stable full-screen layout, and subscribes to network, entitlement, sign-in
	 * and accessibility changes.
	 */
	HudViewController(AppCompatActivity activity,
			ThreadUtils threadUtils,
			ReferralMetrics referralMetrics,
			BackgroundExecutor executor,
			NetworkUtils networkUtils,
			EntitlementService entitlementService,
			AuthenticationModel authenticationModel,
			ViewFactory viewFactory,
			PreferencesService preferencesService,
			DeviceUtils deviceUtils) {		
		
		if (activity == null) 
			throw new NullPointerException("Expected a non-null activity!");
		
		_activity = new WeakReference<AppCompatActivity>(activity);
		_threadUtils = threadUtils;			
		_referralMetrics = referralMetrics;
		_executor = executor;
		_networkUtils = networkUtils;
		_entitlementService = entitlementService;
		_authenticationModel = authenticationModel;
		_viewFactory = viewFactory;
		_preferencesService = preferencesService;
		_deviceUtils = deviceUtils;
		
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");
		
		_pinView = _viewFactory.createPinView(activity, null);		
			
    	// Reads the theme's action bar height so the pin slot is as wide as the bar is tall; for
    	// example, a 56dp bar gives a 56dp square slot.
    	TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.actionBarSize });
    	
    	ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
    			(int)styledAttributes.getDimension(0, 0), 
    			LayoutParams.MATCH_PARENT);     
    	    	
		// Recycled right after reading, as TypedArray requires; the dimension has already been
		// copied into the layout.
		styledAttributes.recycle();		  
		layout.gravity = Gravity.END;		
		actionBar.setCustomView(_pinView, layout);
		// Stays hidden until updateActionBarButtons decides the pin icon should show.
		actionBar.setDisplayShowCustomEnabled(false);
		
		View decorView = getDecorView();
	    if (decorView != null) {
	    	// Lays the content out behind the system bars from the start, so showing and hiding
	    	// the bars later does not resize the content.
	    	decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	    	
	    	 // Detect when the status bar or nav bar to show/hide
		    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
	            @Override
	            public void onSystemUiVisibilityChange(int visibility) {
	            	// Keep the HUD in sync with the system bars
	            	if (_lock == null) {
		            	// A cleared FULLSCREEN bit means the status bar came back, so the HUD
		            	// follows it; this branch is skipped entirely while a lock is held.
		            	if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {	            		
		            		show(); 
		            	} else {
		            		hide(); 
		            	}
	            	}
	            }
	        });
	    }
	    
	    _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
	    _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
	    _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
	    // The accessibility manager may be null, in which case neither accessibility listener is
	    // registered.
	    AccessibilityManager am = _deviceUtils.getAccessibilityManager();
	    if (am != null) {
	    	am.addTouchExplorationStateChangeListener(_touchExplorationStateChangeListener);
	    	am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
	    }
	}
	
	/**
	 * Its collection element becomes _collectionElement, which updateTitle requires. A null
	 * context throws here.
	 */
	public void setCollectionContext(CollectionContext context) {
		_context = context;
		_collectionElement = _context.getCollectionElement();
		_context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);		
	}
		
	/**
	 * Moves the signal handlers from the previous focus to the new one. Only when the content
	 * itself changed does it refresh the title, search view and buttons and choose HUD visibility:
	 * a visible filtered collection without a paywall shows the HUD, and an article schedules a
	 * hide. Passing the same content with a new collection element only moves the handlers.
	 */
	public void setFocusContent(CollectionElement collectionElement, ContentElement contentElement) {

		
		if (_focusCollectionElement != collectionElement) {
			
			
			// Remove our handlers from the old collection element, if any.
			if (_focusCollectionElement != null) {
				_focusCollectionElement.getChangedSignal().remove(_propertyChangedHandler);
				// Unversioned elements also carry a reference whose forceAutoUpdate change affects
				// the buttons.
				if (!_focusCollectionElement.isVersioned()) {
					_focusCollectionElement.getUnversionedReference().getChangedSignal().remove(_unversionedRefChangedHandler);
				}
			}
			
			_focusCollectionElement = collectionElement;
			
			if (_focusCollectionElement != null) {
				// Add our handlers to the new collection element.
				_focusCollectionElement.getChangedSignal().add(_propertyChangedHandler);
				if (!_focusCollectionElement.isVersioned()) {
					_focusCollectionElement.getUnversionedReference().getChangedSignal().add(_unversionedRefChangedHandler);
				}
			}
		}
		
		
		// Compared by identity, so an equal but distinct object counts as a change.
		boolean contentChanged = (_focusContentElement != contentElement); 

		if (contentChanged) {

			// Remove our contentChangedHandler from the old content, if any.
			if (_focusContentElement != null)
				_focusContentElement.getChangedSignal().remove(_contentChangedHandler);

			// Save the new content.
			_focusContentElement = contentElement;

			// Add our contentChangedHandler to the new content.
			if (_focusContentElement != null)
				_focusContentElement.getChangedSignal().add(_contentChangedHandler);
			
			updateTitle();
			// Must run before updateActionBarButtons, which reads whether the search view is
			// expanded.
			updateSearchView();			
						
			updateActionBarButtons(_focusCollectionElement, _focusContentElement);
			
			// if paywall is shown - do not show hud
			if (_focusContentElement instanceof FilteredCollection) {						
				FilteredCollection collection = (FilteredCollection)_focusContentElement;				
				// _focusCollectionElement is dereferenced here, so a FilteredCollection focus
				// expects a non-null collection element.
				if (collection.isVisible() 
						&& !_focusCollectionElement.isPaywallShown()) {
					show();
				}
			} else if (_focusContentElement instanceof Article) {
				// The HUD hides when the posted hide runnable runs, and only if the element is
				// ready or paywalled by then.
				hideDelayed();
			}
		}
	}
	
	public void setCollectionViewContainer(CollectionDrawerLayout contentView) {
		_drawerLayout = new WeakReference<CollectionDrawerLayout>(contentView);
	}
	
	public void setActionBarMenu(Menu menu) {
		_actionBarMenu = new WeakReference<Menu>(menu);		
		// Drops the cached search item so enableSearch looks it up again in the new menu.
		_searchItem = null;
		enableSearchIfNecessary(); // Replacing the menu could cause the search item to disappear
		updateActionBarButtons(_focusCollectionElement, _focusContentElement);
	}
	
	/**
	 * Uses the content's title, falling back to the search keyword for a search collection that
	 * has no title, and announces the result for accessibility.
	 */
	private void updateTitle() {
		if (_collectionElement != null) {
			AppCompatActivity activity = _activity.get();
			if (activity != null && _focusContentElement != null) {
				String title = _focusContentElement.getTitle();
				
				if (title == null && _focusContentElement instanceof Collection) {
					if (((Collection)_focusContentElement).isSearch()) {
						title = ((Collection)_focusContentElement).getSearchKeyword();
					}
				}
				
				activity.getSupportActionBar().setTitle(title);
				// Goes through the context's activity, so setCollectionContext must have been
				// called first.
				_context.getActivity().getWindow().getDecorView().announceForAccessibility(title);
			}
		}
	}
	
	/**
	 * Works in two passes. On the UI thread it decides from cached entitlement state, applies the
	 * pin view and menu items at once, and queues a second call on the background executor. That
	 * call runs off the UI thread, refreshes offers and entitlements while waiting on each
	 * operation, then posts the resulting visibilities back to the UI thread. Only a Collection
	 * whose reference does not force auto update, with the search view collapsed, can show the pin
	 * or offers button.
	 */
	private void updateActionBarButtons(CollectionElement collectionElement, ContentElement contentElement, boolean isSearchViewExpanded) {
		
		final boolean isUIThread = _threadUtils.isMainThread();
		
		// This will be reset to true if we fail to contact DPS
		if (!isUIThread) {
			// Uses an atomic set because the network handler reads and clears the same flag on
			// another thread.
			_needsOffersRefreshOnReconnect.set(false);
		}
		
		String id = (contentElement == null ? null : contentElement.getId());
			
		final boolean showPinIcon;
		final boolean showOffersButton;
		final boolean showRefreshButton;
		
		// collectionElement must be non-null whenever contentElement is a Collection, since its
		// reference is read here.
		if (contentElement instanceof Collection &&
				!collectionElement.getUnversionedReference().shouldForceAutoUpdate() &&				
				!isSearchViewExpanded)
		{
			final FilteredCollection collection = (FilteredCollection)contentElement;

			boolean allowDownload = collection.isPinnable();
			boolean isFree = false;
			// The refresh button follows TalkBack; in this branch it is applied only by the
			// background pass's posted update.
			showRefreshButton = _deviceUtils.isTalkbackEnabled();
			if (!isUIThread) 
			{
				// refresh offer
                Operation operation = collection.refreshOffers();
                
                try {
                    // Blocks the executor thread until the refresh finishes. An exception is only
                    // logged, and the state check below decides the outcome.
                    operation.waitForCompletion();
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.HUD, e);
                }
                if (operation.getState() == OperationState.FAILED) {
                    DpsLog.e(DpsLogCategory.HUD, "Failed to refresh offers for contentElementId=%s", id);
                    
                    // Refresh again once the network comes back
                    _needsOffersRefreshOnReconnect.set(true);
                }				
			}
				
			// Offers come from the entitlement service's existing list, which the background pass
			// has just refreshed; any free offer makes the collection free.
			List<Offer> offers = _entitlementService.getExistingOffers(collection);
			// The labelled block lets the loop stop at the first free offer; null or empty offers
			// leave isFree false.
			find_free:
			{
				if (offers != null && !offers.isEmpty()) {
					for (Offer offer : offers) {
						if (offer.isFree) {
							isFree = true;
							break find_free;
						}
					}
				} 
			}
			
			// Determine whether we should show the pin icon.				
			boolean isEntitled = false;
							
			// Pin icon is only shown if the collection is pinnable and explicit download is enabled.
			if (allowDownload && _preferencesService.getBoolean("EnableExplicitDownload", true))
			{
				// With download allowed, a free collection shows the pin without any entitlement
				// check, so isEntitled stays false.
				if (isFree)
				{
					showPinIcon = true;
					DpsLog.d(DpsLogCategory.HUD, "Showing hud pin icon because allowDownload=true and the collection is free. contentElementId=%s", id);
				}
				else 
				{
					// On a background thread, check DPS explicitly instead of relying on
					// the cached entitlement state.
					if (isUIThread) {
						// The UI thread uses the cached flag so it does not block; the background
						// pass may refresh entitlements through isCollectionEntitled.
						isEntitled = collection.isEntitled();
					} else {
						isEntitled = isCollectionEntitled(collection);
					}
					showPinIcon = isEntitled;
					if (showPinIcon) {
						DpsLog.d(DpsLogCategory.HUD, "Showing hud pin icon because allowDownload=true and the collection is not free but we're entitled to it. contentElementId=%s", id);
					} else {
						DpsLog.d(DpsLogCategory.HUD, "Hiding hud pin icon because allowDownload=true and the collection is not free and we're not entitled to it. contentElementId=%s", id);
					}
				}
			}
			else 
			{
				DpsLog.d(DpsLogCategory.HUD, "Hiding hud pin icon because allowDownload=false. contentElementId=%s", id);
				showPinIcon = false;
				
				// Entitlement is still needed here for the offers button decision.
				if (isUIThread) {
					isEntitled = collection.isEntitled();
				} else {
					isEntitled = isCollectionEntitled(collection);
				}
			}
				
			// Determine whether we should show the offers button
			if (!showPinIcon && !isEntitled && offers != null && !offers.isEmpty() && !isFree) {
				// Reached only when the pin is hidden, the collection is not entitled, not free,
				// and has at least one offer. Example: a paid collection with two offers and no
				// entitlement shows the button; once the user is entitled, the same collection
				// hides it.
				showOffersButton = true;
				DpsLog.d(DpsLogCategory.HUD, "Showing hud offers button. showPinIcon=%b, isEntitled=%b, hasFreeOffer=%b, offers=%s, contentElementId=%s", showPinIcon, isEntitled, isFree, offers, id);
			} else {
				showOffersButton = false;
				DpsLog.d(DpsLogCategory.HUD, "Hiding hud offers button. showPinIcon=%b, isEntitled=%b, hasFreeOffer=%b, offers=%s, contentElementId=%s", showPinIcon, isEntitled, isFree, offers, id);
			}
			
			//if on ui thread - refresh
			if (isUIThread) {
			
				// Set these views' entitlement data on the UI thread
				_pinView.setCollection(collectionElement, collection);
	
				
				// Show / hide the whole custom view rather than the pin view itself
				AppCompatActivity activity = _activity.get();
				if (activity != null) {
					// Toggles the whole custom view, which leaves the pin view's own visibility to
					// the pin view.
					activity.getSupportActionBar().setDisplayShowCustomEnabled(showPinIcon);
				}				
			
				// Now update the visibility of the items that need to exhibit entitlement behaviour
				
				// Schedule a separate update of the offers button on a background thread since it could potentially block
				_executor.execute(new Runnable() {						
					@Override
					public void run() {
						// Reads the focus fields at run time rather than the arguments, so the
						// background pass uses whatever is focused at that moment. Because it runs
						// off the UI thread, it does not queue a further pass.
						updateActionBarButtons(_focusCollectionElement, _focusContentElement);
					}
				});					
				
				// Expects setActionBarMenu to have run before a Collection gains focus on the UI
				// thread, since _actionBarMenu is dereferenced here.
				Menu menu = _actionBarMenu.get();
				if (menu != null) {
					MenuItem item = menu.findItem(R.id.action_offers);
					item.setVisible(showOffersButton);					
					// The click opens the paywall dialog for this collection; returning false lets
					// normal menu item handling continue.
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Activity activity = _activity.get();
							if (activity != null)
								PaywallDialogFragment.showDialog(activity, collection);
							return false;
						}
					});					
				}						
			}
		} 
		else 
		{
			// Make sure this stuff is hidden
			showPinIcon = false;
			showOffersButton = false;
			showRefreshButton = false;
			
			DpsLog.d(DpsLogCategory.HUD, "Hiding hud offers and pin buttons because the focus element is not a Collection, or it is a collection that is not in a ready state, or the searchview is expanded. contentElementId=%s", id);
			
			// Clears the pin view's collection and the offers click listener so nothing from the
			// previous collection remains.
			if (isUIThread) {
				_pinView.setCollection(null, null);
				AppCompatActivity activity = _activity.get();
				if (activity != null) {
					activity.getSupportActionBar().setDisplayShowCustomEnabled(showPinIcon);
				}
				Menu menu = _actionBarMenu.get();
				if (menu != null) {
					// Set the visibility of the offers button
					MenuItem item = menu.findItem(R.id.action_offers);
					item.setVisible(showOffersButton);
					item.setOnMenuItemClickListener(null);
					// Set the visibility of the refresh button
					item = menu.findItem(R.id.action_refresh);
					item.setVisible(showRefreshButton);	
				}							
			}
		}
		
		// Set these on the UI thread
		if (!isUIThread) {

			final boolean pinIconShown = showPinIcon;
			final boolean offersButtonShown = showOffersButton;
			final boolean refreshButtonShown = showRefreshButton;
			final String elementId = id;
			
			// The results are applied on the UI thread because the action bar and menu items
			// belong to the view hierarchy.
			_threadUtils.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					// Check that we're still on the same ContentElement
					if (contentElement == _focusContentElement) {
						// An identity match means focus did not move during the blocking
						// refreshes; otherwise the stale result is only logged.
						AppCompatActivity activity = _activity.get();
						if (activity != null) {
							activity.getSupportActionBar().setDisplayShowCustomEnabled(pinIconShown);
						}
					
						Menu menu = _actionBarMenu.get();
						if (menu != null) {
							// Set the visibility of the offers button
							MenuItem item = menu.findItem(R.id.action_offers);
							item.setVisible(offersButtonShown);
							// Set the visibility of the refresh button
							item = menu.findItem(R.id.action_refresh);
							item.setVisible(refreshButtonShown);							
						}						
						
					}
					else 
					{
						DpsLog.d(DpsLogCategory.HUD, "Focus element changed while we were updating offers. Not changing the visibility of the offers button from element %s", elementId);
					}
				}
			});
		
		}
	}
	
	/**
	 * Uses the live expansion state of the search view.
	 */
	private void updateActionBarButtons(CollectionElement collectionElement, ContentElement contentElement)
	{
		updateActionBarButtons(collectionElement, contentElement, isSearchViewExpanded());
	}

	
	/**
	 * Expands the search view for search collections and collapses it for everything else.
	 */
	private void updateSearchView() {
		if (_focusContentElement instanceof Collection 
				&& ((Collection)_focusContentElement).isSearch()) {
			setSearchViewVisibility(true);
		} else {
			setSearchViewVisibility(false);
		}
	}
	
	/**
	 * False until enableSearch has found the menu item.
	 */
	private boolean isSearchViewExpanded() {
		return _searchItem != null && _searchItem.isActionViewExpanded();
	}
	
	/**
	 * Does nothing until enableSearch has run. When showing, it expands the view if needed, copies
	 * the collection's keyword into the field without submitting it, and clears focus from the
	 * field.
	 */
	private void setSearchViewVisibility(boolean visible) {
		
		if (_searchItem != null) {
			if (visible) {
				if (!isSearchViewExpanded()) {
					_searchItem.expandActionView();
				}
				
				if (_focusContentElement instanceof Collection) {
					SearchView searchView = (SearchView) _searchItem.getActionView();
					searchView.setQuery(((Collection)_focusContentElement).getSearchKeyword(), false);
					searchView.clearFocus();					
				}				
			} else if (isSearchViewExpanded()) {
				_searchItem.collapseActionView();
			}
		}		
	}
	
	
	/**
	 * If the current publication is missing, is a shell, or lacks search, it waits for the next
	 * version through _publicationChangedHandler instead.
	 */
	private void enableSearchIfNecessary(){
		// Enable search only if the current publication supports it.		
		Publication currentPub = MainApplication.getPublication().getCurrent();
		if (currentPub == null || currentPub.isShell() || !currentPub.isSearchEnabled()){
			// Disable for now. Enable when publication has been updated.
			MainApplication.getPublication().getChangedSignal().add(_publicationChangedHandler);	
		} else {
			enableSearch();
		}
	}
	
	/**
	 * Runs at most once per menu, guarded by _searchItem. It finds and shows the search item,
	 * binds this activity's searchable configuration, adds the search IME action, and wires the
	 * click, expand and collapse behaviour.
	 */
	private void enableSearch() {
		if (_searchItem == null && _actionBarMenu != null) {
			
			_searchItem = _actionBarMenu.get().findItem(android.support.design.R.id.search_button);
			_searchItem.setVisible(true);
			
			DpsSearchView searchView = (DpsSearchView) _searchItem.getActionView();
		    SearchManager searchManager = (SearchManager) _activity.get().getSystemService(Context.SEARCH_SERVICE);
		    AppCompatActivity activity = _activity.get();
		    searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));		  
		    // ORs the flag in so the view's other IME options are kept.
		    searchView.setImeOptions(searchView.getImeOptions() 
		    		| EditorInfo.IME_ACTION_SEARCH	);
		    
		    // In preflight the hint is generic; otherwise the application label is formatted into
		    // the hint string.
		    if (MainApplication.isPreflight()) {
		    	searchView.setQueryHint(activity.getResources().getString(R.string.str_search_universal));
		    } else {
		    	searchView.setQueryHint(String.format(activity.getResources().getString(R.string.str_search_universal_title), 
		    			_deviceUtils.getApplicationLabel()));
		    }
		    
		    searchView.setOnSearchClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Make the search view use the full width of the action bar.
					searchView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
					// Runs on every open; _drawerLayout must already be set by
					// setCollectionViewContainer.
					_drawerLayout.get().closeDrawers();	
					
					if (_focusContentElement instanceof Collection && ((Collection)_focusContentElement).isSearch()) {						
						searchView.setQuery(((Collection)_focusContentElement).getSearchKeyword(), false);
					}
				}
			});

		    MenuItemCompat.setOnActionExpandListener(_searchItem,
					new MenuItemCompat.OnActionExpandListener() {
		    	// Passing true sends the button logic into its hidden branch whatever the focused
		    	// content is.
		    	@Override
				public boolean onMenuItemActionExpand(MenuItem item) {		    		
		    		// Set the hud icons to look like search mode (no paywall, no pin icon)
		    		updateActionBarButtons(_focusCollectionElement, _focusContentElement, true);

					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {	
					
					// Restore the pin icon
					_pinView.setVisibility(View.VISIBLE);
					
					// If we're in a search collection, then go up a level, otherwise just reset the pin icon
					if (_focusContentElement instanceof Collection && ((Collection)_focusContentElement).isSearch()) {
						// Posted with no delay, so the back navigation runs after this collapse
						// callback has returned.
						_threadUtils.postOnUiThread(new Runnable() {							
							@Override
							public void run() {
								_activity.get().onBackPressed();	
							}
						}, 0, true);						
					} else {
						// Any other content gets its buttons recomputed now that search mode is
						// over.
						_threadUtils.postOnUiThread(_updateOffersAndPinningRunnable, 0, true);
						if (_focusContentElement instanceof Article) {
							hideDelayed();
						}
					}
					
					return true;

				}
		    });
		    
		    
		}
		
	}

	/**
	 * Turns the HUD off.
	 */
	public void hide() {
		// Only articles and paywalled elements can hide the HUD. For other content the call is
		// ignored and _hudState stays SHOWN.
		if (_hudState != HudState.HIDDEN) { 
			
			// only hide for articles or when the paywall is shown
			if (_focusContentElement instanceof Article 
					|| (_focusCollectionElement != null && _focusCollectionElement.isPaywallShown())) {
			
				// Set the state variable first because all the special rules surrounding
				// it (like lockShown)
				_hudState = HudState.HIDDEN;
				
				//because this is called repeatedly
				stopTimer();
								
				// While locked, only the state is recorded; unlock applies it later.
				if (_lock == null){
					_hide();
				}
			} 
		}		
	}
	
	/**
	 * Slides the toolbar up by its own height with an accelerating animation, enters sticky
	 * immersive mode with the status and navigation bars hidden, then re-syncs the search view
	 * with the focused content.
	 */
	private void _hide() {
		DpsLog.v(DpsLogCategory.HUD, "Hiding HUD.");
		AppCompatActivity activity = _activity.get();
		if (activity != null)
		{
			View actionbarView = activity.findViewById(R.id.toolbarLayout);				
			if (actionbarView != null) {
				// Example: a 168px toolbar ends at translationY -168, fully above the top of the
				// window.
				actionbarView.animate().translationY(-actionbarView.getHeight()).setInterpolator(new AccelerateInterpolator(2)).start();
			}
		}
		
		View decorView = getDecorView();
	    if (decorView != null) {	        
	        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	    }	   
	    
	    updateSearchView();
	}
	
	/**
	 * Schedules hiding the HUD on the UI thread.
	 */
	public void hideDelayed() {
		
		// Marking the timer as running makes the property handler wait; the hide itself happens
		// when _hideRunnable runs, and stopTimer can cancel it first.
		_timerFinished = false;
		_threadUtils.runOnUiThread(_hideRunnable);
	}
	
	/**
	 * Turns the HUD on.
	 */
	@SuppressLint("InlinedApi")
	public void show() {
		// Unlike hide, showing is allowed for any content.
		if (_hudState != HudState.SHOWN) {
			// Set the state variable first because all the special rules surrounding
			// it (like lockShown)
			_hudState = HudState.SHOWN;
			
			stopTimer();
			
			if (_lock == null){
				_show();
			}
		}		
	}
	
	/**
	 * Slides the toolbar back to its resting position and restores the system bars while keeping
	 * the stable full-screen layout flags.
	 */
	private void _show() {
		DpsLog.v(DpsLogCategory.HUD, "Showing HUD.");
		AppCompatActivity activity = _activity.get();
		if (activity != null)
		{
			View actionbarView = activity.findViewById(R.id.toolbarLayout);
			if (actionbarView != null) {
				actionbarView.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
			}			
		}
		
		View decorView = getDecorView();
	    if (decorView != null) {
	    	decorView.setSystemUiVisibility(
	    			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	    }	    
	}
	
	/**
	 * Gets if the HUD is hidden or visible.
	 * @return true if the HUD is shown
	 */
	public boolean isVisible() {
		return _hudState == HudState.SHOWN;
	}
	
	/**
	 * Toggles the HUD view.
	 */
	public void toggle() {
		// Works from the recorded state, not from what is on screen. From shown, toggling does
		// nothing for content that hide refuses.
		if (isVisible())
			hide();
		else
			show();
	}
	
	/**
	 * Forces the HUD on screen and holds it there; the recorded _hudState is left as it is.
	 */
	public void lockShown(){
		if (_lock != HudState.SHOWN){
			_lock = HudState.SHOWN;
			_show();
		}
	}
	
	/**
	 * Example: after lockShown, a hide() on an article records HIDDEN; unlock then calls _hide so
	 * the screen catches up.
	 */
	public void unlock(){
		if (_lock != null){
			_lock = null;
			
			
			// Changes in state while the HUD was locked will have been ignored.
			// Therefore, call the corresponding mode-switching function again.
			switch(_hudState){
			case SHOWN:
				_show();
				break;
			case HIDDEN:
				_hide();
				break;
			}
		}
	}

	// Private helpers

	
	/**
	 * Gets the decor view for the activity.
	 */
	private View getDecorView() {
		Activity activity = _activity.get();
		return (activity == null ? null : activity.getWindow().getDecorView());
	}
	
	
	/**
	 * 
	 * @return the collection element in the specified position, or null if there isn't one
	 */
	private CollectionElement getCollectionElementAtIndex(CollectionScrollPosition pos, int index) {
		
		// Returns null for a null position or an out-of-range index; for example, index 3 of a
		// three-element list gives null.
		CollectionElement element = null;
		if (pos != null) {
			List<CollectionElement> viewableElements = pos.getViewableElements();
			if (index >= 0 && index < viewableElements.size()) 
				element = viewableElements.get(index);
		}
		
		return element;
	}
	
	/**
	 * Marks the timer finished first so the property handler reacts from then on, then hides only
	 * if the focused element is ready or paywalled. Otherwise, a later isReady or isPaywallShown
	 * change can hide the HUD.
	 */
	private Runnable _hideRunnable = new Runnable() {
		
		@Override
		public void run() {
			_timerFinished = true;
			CollectionElement element = _focusCollectionElement;
			if (element != null && (element.isReady() || element.isPaywallShown()))
				hide();
		}
	};
	
	/**
	 * Cancels a pending hide and marks the timer finished, so show and hide each cancel an earlier
	 * hideDelayed.
	 */
	private void stopTimer() {		
		_threadUtils.removeUiThreadRunnable(_hideRunnable);
		_timerFinished = true;
	}	
	
	/**
	 * Detaches from the services, the scroll manager and the focused element; the content handler
	 * is removed from the focused collection element's own content element.
	 */
	public void onDestroy() {
	    
	    _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
	    _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
	    _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
	    if (_context != null){
	    	_context.getScrollPositionManager().getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
	    }
	    
	    if (_focusCollectionElement != null) {
	    	_focusCollectionElement.getChangedSignal().remove(_propertyChangedHandler);
	    	_focusCollectionElement.getContentElement().getChangedSignal()
	    			.remove((Signal.Handler) _contentChangedHandler);
	    	if (!_focusCollectionElement.isVersioned()) {
	    		_focusCollectionElement.getUnversionedReference().getChangedSignal().remove(_unversionedRefChangedHandler);
	    	}
	    }

	    _deviceUtils.getAccessibilityManager().removeTouchExplorationStateChangeListener(_touchExplorationStateChangeListener);
	    _deviceUtils.getAccessibilityManager().removeAccessibilityStateChangeListener(_accessibilityStateChangeListener);
	    // This class does NOT unregister itself as a SearchView listener!
	    // So remember to do it!
	}

	
	////////////////////
	// Updating logic //
	////////////////////
	
	private final Runnable _updateOffersAndPinningRunnable = new Runnable() {
		@Override
		public void run() {
			// One shared instance serves the handlers and the search collapse, and it reads the
			// current focus each time it runs.
			updateActionBarButtons(_focusCollectionElement, _focusContentElement);				
		}
	};
	
	/**
	 * True once the hide timer has finished or been stopped.
	 */
	private boolean _timerFinished = false;
	
	/**
	 * Ignored while a hide is pending, that is, while _timerFinished is false. An isReady change
	 * hides the HUD for a ready article when search is collapsed. An isPaywallShown change hides
	 * it when the paywall appears and shows it for filtered collections when the paywall goes
	 * away.
	 */
	private final Signal.Handler<List<PropertyChange<CollectionElement>>> _propertyChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
		public void onDispatch(List<PropertyChange<CollectionElement>> data) {
			
			if (_timerFinished) {
			
				CollectionElement element = _focusCollectionElement;
				if (element != null) {
					for (PropertyChange<CollectionElement> pc : data) {
						String propertyName = pc.getPropertyName();
						if ("isReady".equals(propertyName)) {
							// Only hide when the ready has occured for the Article.
							if (element.isReady()
									&& _focusContentElement instanceof Article
									&& !isSearchViewExpanded()) {
								hide();
							}
						} else 	if ("isPaywallShown".equals(propertyName)) {
							if (element.isPaywallShown()) {
								hide();
							} else {
								if (_focusContentElement instanceof FilteredCollection) {
									show();
								}
							}
						}
					}
				} 
			}
		}
	};
	
	/**
	 * Title changes update the title on the UI thread; productIds changes recompute the buttons,
	 * because offers and entitlement depend on those ids.
	 */
	private final Signal.Handler<List<PropertyChange<ContentElement<?>>>> _contentChangedHandler = new Signal.Handler<List<PropertyChange<ContentElement<?>>>>() {
		public void onDispatch(List<PropertyChange<ContentElement<?>>> data) {
			for (PropertyChange<ContentElement<?>> pc : data) {
				String propertyName = pc.getPropertyName();
				
				if ("title".equals(propertyName)) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateTitle();
						}
					});					
				} else 	if ("productIds".equals(propertyName)) {
					_threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
				}
			}
		}
	};
	
	
	/**
	 * forceAutoUpdate changes matter because such collections never show the pin or offers button.
	 */
	private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _unversionedRefChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> () {
		
		@Override
		public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> data) {
			
			for (PropertyChange<UnversionedReference<ContentElement>> pc : data) {
				String propertyName = pc.getPropertyName();
				
				if ("forceAutoUpdate".equals(propertyName)) {
					_threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
				}
			}
		}
	};
			
	/**
	 * Acts on a currentVersion change: it enables search on the UI thread if the new publication
	 * supports it, then removes itself from the signal either way.
	 */
	private final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> () {
		
		@Override
		public void onDispatch(List<PropertyChange<UnversionedReference<Publication>>> data) {			
			for (PropertyChange<UnversionedReference<Publication>> pc : data) {
				String propertyName = pc.getPropertyName();
				
				if ("currentVersion".equals(propertyName)) {
					Publication currentPub = MainApplication.getPublication().getCurrent();
					if (!currentPub.isShell() && currentPub.isSearchEnabled()) {
						_threadUtils.runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								enableSearch();								
							}
						});
					}
					
					// Remove self from public changed signal;
					MainApplication.getPublication().getChangedSignal().remove(_publicationChangedHandler);					
				}
			}		
			
		}
	};
						
	/**
	 * Turns viewport changes into HUD visibility and focus changes into referral metrics.
	 */
	private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
		@Override
		public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
			if ("scrollPosition".equals(data.getPropertyName())) {
				
				CollectionScrollPosition oldPos = (CollectionScrollPosition)data.getOldValue();
				CollectionScrollPosition newPos = (CollectionScrollPosition)data.getNewValue();
				
				int newLeft = newPos.getLeftIndex();
				int newFocus = newPos.getFocusIndex();
				int newRight = newPos.getRightIndex();
				
				int oldLeft = oldPos.getLeftIndex();
				int oldFocus = oldPos.getFocusIndex();
				int oldRight = oldPos.getRightIndex();
				
				// Handle changes in the collectionViewPort.
				// Invoked when scrolling back and forth in an article.
				Integer changedFocusIndex = null;
				// Example: when left moves from 4 to 5, the element at viewable index 5 is treated
				// as newly focused; right is checked only when left did not move.
				if (oldLeft != newLeft) {
					// INHERENT ASSUMPTION:
					// Swiping right will always cause 'right' to get removed, and swiping
					// left will always insert to the 'left' spot.
					changedFocusIndex = newLeft;
				} else if (oldRight != newRight) {
					changedFocusIndex = newRight;
				}

				if (changedFocusIndex != null) {
					CollectionElement changeCollectionElement = getCollectionElementAtIndex(newPos, changedFocusIndex);
					
					ContentElement changedContent = changeCollectionElement == null ? null : changeCollectionElement.getContentElement(); 
					// A paywall on the new element takes precedence over its content type.
					if (changeCollectionElement != null && 
							changeCollectionElement.isPaywallShown()) {
						// Paywall must have been reached by swiping
						hideDelayed();
					} else if (changedContent instanceof FilteredCollection){
						show();
						
					} else if (changedContent instanceof Article) {						
						hideDelayed();
					}
				}
								
				// Handle changes in the focused index.
				// Invoked when navigating external to an article, or swiping through a
				// carousel.
				if (oldFocus != newFocus) {
					// Metrics are credited to the element being left, and the gesture type depends
					// on which controller issued the scroll.
					CollectionElement reportingContentElement = getCollectionElementAtIndex(oldPos, oldFocus);
					// The signal's origin is expected to be a ScrollDescriptor.
					NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor)data.getOrigin();
					if (desc.caller instanceof CollectionViewController) {
						_referralMetrics.setMetrics(reportingContentElement, ReferralMetrics.GestureType.SWIPE);
					} else if (desc.caller instanceof NavigationController) {
						_referralMetrics.setMetrics(reportingContentElement, ReferralMetrics.GestureType.NAVTO);
					}
				}
			}
		}
	};	
	
	/**
	 * True if we need to update our background/pinning when we regain the network connection
	 */
	private final AtomicBoolean _needsOffersRefreshOnReconnect = new AtomicBoolean(false);
	
	/**
	 * Acts only on a transition to connected while a background pass has asked for a retry.
	 */
	private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
		
		public void onDispatch(PropertyChange<NetworkUtils> data) {
			
			NetworkInfo oldNetwork = (NetworkInfo)data.getOldValue();
			NetworkInfo newNetwork = (NetworkInfo)data.getNewValue();
			
			boolean oldConnected = oldNetwork != null && oldNetwork.isConnected();
			// A null new network counts as connected here, while a null old network counts as
			// disconnected.
			boolean newConnected = newNetwork == null || newNetwork.isConnected();
			
			// Did we just come online?
			if (!oldConnected && newConnected)
			{				
				// getAndSet clears the flag atomically, so one reconnect triggers at most one
				// retry.
				if (_needsOffersRefreshOnReconnect.getAndSet(false))
				{
					_threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
				}
			}			
		}
	};
	
	/**
	 * Recomputes the buttons only when a changed identifier appears among the focused content's
	 * product ids; for example, changes to ids x and y overlap content ids y and z on y.
	 */
	private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {		
		public void onDispatch(List<String> identifiers) {
			ContentElement content = _focusContentElement;
			if (content != null) {				
				boolean refreshNeeded = !Collections.disjoint(identifiers, content.getProductIds());			

				if (refreshNeeded) {
					_threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
				}
			}										
		}		
	};
	
	/**
	 * Only signing in triggers a refresh; signing out leaves the buttons as they are.
	 */
	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {		
		public void onDispatch(List<PropertyChange<AuthenticationModel>> authModelProperties) {
			
			for (PropertyChange<AuthenticationModel> authModelProperty : authModelProperties) {
				if (authModelProperty.getPropertyName().equals("isSignedIn")) {
					// If we sign in, then we need to refresh the entitlement state
					if (_authenticationModel.isSignedIn()) {
						_threadUtils.runOnUiThread(_updateOffersAndPinningRunnable);
					}										
				}
			}			
		}
	};
	
	/**
	 * Refreshes the action bar buttons when accessibility is turned on or off.
	 */
	private AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener() {
		// Both accessibility listeners skip updates until a menu has been set; TalkBack state
		// drives the refresh button.
		@Override
		public void onAccessibilityStateChanged(boolean enabled) {			
			if (_actionBarMenu != null) {
				updateActionBarButtons(_focusCollectionElement, _focusContentElement);				
			}
		}
	};
	
	private AccessibilityManager.TouchExplorationStateChangeListener _touchExplorationStateChangeListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
		public void onTouchExplorationStateChanged(boolean enabled) {
			if (_actionBarMenu != null) {
				updateActionBarButtons(_focusCollectionElement, _focusContentElement);				
			}
		};
	};
	
	/**
	 * Returns the cached entitlement if it is true; otherwise it blocks on a refresh and reads the
	 * flag again, keeping false when the refresh fails. Called only from background passes,
	 * because it waits for the operation.
	 */
	private boolean isCollectionEntitled(Collection collection) {
		boolean isEntitled = collection.isEntitled();
		
		if (!isEntitled) {
			// Try refreshing entitlements
            Operation operation = collection.refreshEntitlements();

            try {
                operation.waitForCompletion();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.HUD, e);
            }

            if (operation.getState() == OperationState.FAILED) {
                DpsLog.e(DpsLogCategory.HUD, "Failed to refresh entitlement for %s", collection.getId());
            } else {
            	isEntitled = collection.isEntitled();
            }
		}
		
		return isEntitled;
	}
	
	/**
	 * Recorded visibility, which together with _lock decides what unlock applies.
	 */
	public enum HudState {
		HIDDEN,
		SHOWN
	}
	
}
