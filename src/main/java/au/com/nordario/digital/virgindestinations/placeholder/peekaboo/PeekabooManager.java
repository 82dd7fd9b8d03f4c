/*
 * Singleton that keeps two lookup maps: one from a collection view to its peekaboo controller, and
 * one from an entity view controller to its collection view. Both maps are created empty in the
 * constructor, and the injected context and preferences service are stored alongside them.
 */
package au.com.nordario.digital.virgindestinations.placeholder.peekaboo;

import android.content.Context;

import au.com.nordario.digital.virgindestinations.collectionview.controller.AbstractEntityViewController;
import au.com.nordario.digital.virgindestinations.collectionview.view.CollectionView;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the peekaboo controllers of the collection views.
 */
@Singleton
public class PeekabooManager
{

	// members
	@SuppressWarnings("unused")
	private final Context _context;
	@SuppressWarnings("unused")
	private final PreferencesService _preferencesService;

	// peekaboo collection helpers
	private Map<CollectionView, PeekabooController> _collectionViewMap;
	/**
	 * Both maps are HashMaps keyed on the view and controller objects, so lookups depend on those
	 * classes' equals and hashCode.
	 */
	private Map<AbstractEntityViewController, CollectionView> _viewControllerMap;


	/**
	 * Creates a new instance of the PeekabooManager.
	 */
	@Inject
	public PeekabooManager(Context context, PreferencesService preferencesService)
	{
		_collectionViewMap = new HashMap<CollectionView, PeekabooController>();
		_viewControllerMap = new HashMap<AbstractEntityViewController, CollectionView>();

		_context = context;
		_preferencesService = preferencesService;
	}
}
