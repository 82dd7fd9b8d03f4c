/*
 * Bundles the per-collection services that a collection fragment and its controllers share, so
 * they can be passed around as one object. The constructor builds them from the
 * ViewControllerFactory in a fixed order: the binding service, then the scroll position manager,
 * then a download manager that is fed by that scroll position and registered with the
 * application-wide download manager, then the back stack and navigation, and last the metering
 * dwell manager. It also caches one overlay view model per overlay. onDestroy tears down the
 * download and scroll state that the constructor set up.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.VideoOverlay;
import au.com.nordario.digital.virgindestinations.collectionview.controller.BackStackManager;
import au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionScrollPositionManager;
import au.com.nordario.digital.virgindestinations.collectionview.controller.HudViewController;
import au.com.nordario.digital.virgindestinations.collectionview.controller.NavigationController;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ViewControllerFactory;
import au.com.nordario.digital.virgindestinations.collectionview.model.AbstractContentViewModel;
import au.com.nordario.digital.virgindestinations.collectionview.model.VideoOverlayViewModel;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.MeteringDwellManager;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayBindingActionService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.CollectionScrollPosition;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.operation.article.ApplicationDownloadManager;
import au.com.nordario.digital.virgindestinations.operation.article.CollectionDownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains the context of a single {@link CollectionElement} in a Collection.
 * The context contains state and services related to the collection (eg. it's {@link MeteringDwellManager} and it's {@link CollectionScrollPositionManager}).
 */
public class CollectionContext
{
	private final CollectionActivity _activity;
	private final HudViewController _hudViewController;
	private final CollectionElement _collectionElement;
	private final UnversionedReference<Publication> _publication;
	private final CollectionElement _drawerCollectionElement;
	private final CollectionFragment _fragment;
	private final OverlayBindingActionService _bindingService;
	private final CollectionScrollPositionManager _scrollPositionManager;
	private final CollectionDownloadManager _collectionDownloadManager;
	private final ApplicationDownloadManager _applicationDownloadManager;
	private final BackStackManager _backStackManager;
	private final NavigationController _navController;
	private final MeteringDwellManager _meteringDwellManager;

	/**
	 * Caches one view model per overlay, keyed by the overlay's equals and hashCode. getOverlay
	 * guards it by synchronizing on the map itself.
	 */
	private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<Overlay, AbstractContentViewModel<?>>();

	private Dimension _targetDimension = null;

	/**
	 * The collection element's content must be a Collection, because it is cast to one here and in
	 * getCollection; any other content throws a ClassCastException during construction.
	 * isExecutingOpenTo is passed only to the scroll position manager.
	 */
	public CollectionContext(final CollectionActivity activity, final HudViewController hudViewController, final CollectionElement collectionElement, final UnversionedReference<Publication> publication,
			final CollectionElement drawerCollectionElement, final CollectionFragment fragment, final ApplicationDownloadManager applicationDownloadManager,
			final ViewControllerFactory controllerFactory, final boolean isExecutingOpenTo)
	{
		_activity = activity;
		_hudViewController = hudViewController;
		_collectionElement = collectionElement;
		_publication = publication;
		_drawerCollectionElement = drawerCollectionElement;
		_fragment = fragment;
		_bindingService = controllerFactory.createOverlayBindingActionService(_fragment);

		// The scroll position manager is built before the download manager because the download
		// manager takes it as an argument.
		_scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(_collectionElement, (Collection) _collectionElement.getContentElement(),
				CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT, isExecutingOpenTo);
		_collectionDownloadManager = controllerFactory.createCollectionDownloadManager(_collectionElement, _scrollPositionManager);
		_applicationDownloadManager = applicationDownloadManager;
		// The download manager is registered here and removed again in onDestroy. If onDestroy is
		// never called, the application download manager keeps holding this context's download
		// manager.
		_applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);

		_backStackManager = new BackStackManager();
		_navController = new NavigationController(_backStackManager);

		// These calls run after the download, scroll and navigation objects are assigned, so both
		// services can reach those objects through this context's getters.
		_bindingService.postConstruct(this);
		_navController.postConstruct(this);
		
		// The metering manager is built last, when this context and the scroll position manager
		// are both in place.
		_meteringDwellManager = controllerFactory.createMeteringDwellManager(this, _scrollPositionManager);
	}

	public CollectionActivity getActivity()
	{
		return _activity;
	}

	public CollectionFragment getFragment()
	{
		return _fragment;
	}

	public OverlayBindingActionService getOverlayBindingActionService()
	{
		return _bindingService;
	}

	public CollectionDownloadManager getCollectionDownloadManager()
	{
		return _collectionDownloadManager;
	}
	
	public NavigationController getNavigationController()
	{
		return _navController;
	}
	
	public MeteringDwellManager getMeteringDwellManager()
	{
		return _meteringDwellManager;
	}

	public CollectionScrollPositionManager getScrollPositionManager()
	{
		return _scrollPositionManager;
	}

	public CollectionElement getCollectionElement()
	{
		return _collectionElement;
	}

	public Collection getCollection()
	{
		return (Collection) _collectionElement.getContentElement();
	}

	public UnversionedReference<Publication> getPublication()
	{
		return _publication;
	}

	public CollectionElement getDrawerCollectionElement()
	{
		return _drawerCollectionElement;
	}

	/**
	 * Casts the same way as getCollection, so the drawer element's content must also be a
	 * Collection.
	 */
	public Collection getDrawerCollection()
	{
		return (Collection) _drawerCollectionElement.getContentElement();
	}

	public HudViewController getHudViewController()
	{
		return _hudViewController;
	}

	/**
	 * Looks up the focused element in the current scroll position's viewable list. An index past
	 * the end yields null instead of throwing; for example, focus index 3 with three viewable
	 * elements returns null.
	 */
	public CollectionElement getCollectionElementInFocus()
	{
		CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();
		int focusIndex = scrollPosition.getFocusIndex();
		return (focusIndex < scrollPosition.getViewableElements().size()) ? scrollPosition.getViewableElements().get(focusIndex) : null;
	}

	public void setTargetDimension(Dimension dim)
	{
		_targetDimension = dim;
	}

	/**
	 * Returns the cached view model for this overlay, or creates one. Only a VideoOverlay gets a
	 * model, so any other overlay type returns null and is never cached. Once a model is cached,
	 * later calls return that same model even when they pass a different article or collection
	 * element.
	 */
	public AbstractContentViewModel<?> getOverlay(Overlay overlay, Article article, CollectionElement collectionElement)
	{
		// Locking the map makes the lookup and the insert a single step, so two threads asking for
		// the same overlay get one shared view model.
		synchronized (_currentOverlays)
		{
			AbstractContentViewModel<?> viewModel = _currentOverlays.get(overlay);
			if (viewModel == null)
			{
				if (overlay instanceof VideoOverlay)
				{
					viewModel = new VideoOverlayViewModel((VideoOverlay) overlay, article, collectionElement);
					_currentOverlays.put(overlay, viewModel);
				}
			}

			return viewModel;
		}
	}

	/**
	 * Undoes the constructor's setup. The download manager is purged before it is unregistered
	 * from the application download manager, and then the scroll position manager is shut down.
	 */
	public void onDestroy()
	{
		_collectionDownloadManager.purgeAndDestroy();
		_applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
		_scrollPositionManager.onDestroy();
	}

	/**
	 * Compares references, not equality. The result is true only when the same element object was
	 * passed as both the collection element and the drawer element.
	 */
	public boolean isTopLevelElement()
	{
		return _drawerCollectionElement == _collectionElement;
	}

}
