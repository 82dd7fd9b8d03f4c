/*
 * Turns navto and goto URIs into moves within a collection view. A URI is parsed into scheme,
 * authority, path segments, the openTo query and the fragment. Its target is then looked up among
 * the viewable elements of the current collection scroll position. The result is one of three
 * things: the collection scroll position moves after the old position is pushed onto the shared
 * BackStackManager, a page is chosen inside an article, or a LoadAt is handed to the
 * CollectionActivity on the UI thread. postConstruct must bind a context before any URI is
 * handled, and back navigation pops that same stack.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.LayoutType;
import au.com.nordario.digital.virgindestinations.articlemodel.TileData;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ArticleScrollPosition;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.CollectionScrollPosition;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.ScrollPosition;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.UriUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

/**
 * Handle navtos and go tos
 * 
 */
public class NavigationController
{
	/**
	 * Filled by the application graph inside the constructor, and package-visible so the injector
	 * can assign it.
	 */
	@Inject
	ThreadUtils _threadUtils;

	@Inject
	BackgroundExecutor _executor;

	/**
	 * Bound exactly once by postConstruct; it stays null until then, and the URI handlers refuse
	 * to run while it is null.
	 */
	private CollectionContext _context;
	/**
	 * Shared history of positions. doNavTo and doNavToCollection push to it, handleBackNavigation
	 * pops it, and goToHome clears it.
	 */
	private final BackStackManager _backStackManager;

	public NavigationController(BackStackManager backStackManager)
	{
		// Injection runs before anything else, so _threadUtils and _executor are usable by the
		// time any navigation call arrives.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_backStackManager = backStackManager;
	}

	public void postConstruct(CollectionContext context)
	{
		// A null context and a second call are both rejected, so the context can never be
		// replaced.
		if (context == null || _context != null)
		{
			throw new IllegalStateException();
		}
		_context = context;
	}

	public void handleNavToUri(Uri uri)
	{
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToUri: %s", uri);

		verifyInitialized();

		// The scheme is matched case-insensitively, and anything that is not navto is logged and
		// ignored.
		if (!"navto".equalsIgnoreCase(uri.getScheme()))
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a navto: %s", uri);
			return;
		}

		String authority = uri.getAuthority();
		List<String> pathSegments = uri.getPathSegments();
		// openTo only has an effect when the URI names a collection. It is parsed only when the
		// query parameter is present.
		String openToStr = uri.getQueryParameter("openTo");
		Collection.OpenTo openTo = null;
		String fragment;
		if (openToStr != null)
		{
			openTo = Collection.OpenTo.parse(openToStr);
		}
		// With no fragment the value "0" is used, so an article reached this way opens at tile 0
		// because handleFragment parses it as a number.
		if (uri.getFragment() != null)
		{
			fragment = uri.getFragment();
		}
		else
		{
			fragment = "0";
		}

		// An opaque URI such as navto:x has no authority and is rejected here.
		if (authority == null)
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid NavTo: null authority.");
			return;
		}
		else
		{
			if ("relative".equalsIgnoreCase(authority))
			{
				DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO ", uri);
				// The focus index is read once, and every relative qualifier below is computed
				// from it.
				int currentElementIndex = _context.getScrollPositionManager().getScrollPosition().getFocusIndex();

				// we expect just a single qualifier path segment here
				if (pathSegments.size() != 1)
				{
					// Zero segments or two or more segments are logged and nothing else happens.
					DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO pathSegments not equals 1", uri, pathSegments.size());
				}
				else
				{
					String qualifier = pathSegments.get(0);
					DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO qualifier [%s]", uri, qualifier);

					int targetElementIndex = currentElementIndex;
					// parent is not handled here directly: it is posted to the UI thread, where
					// the activity moves to its parent.
					if (qualifier.equalsIgnoreCase("parent"))
					{
						LaunchNavToParentRunnable runnable = new LaunchNavToParentRunnable(_context);
						_threadUtils.postOnUiThread(runnable, 0, true);
					}
					else if (qualifier.equalsIgnoreCase("first"))
					{
						DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier);
						// first always means viewable index 0, whatever the current focus is.
						targetElementIndex = 0;
						handleNavTo(targetElementIndex, fragment, false);
					}
					else if (qualifier.equalsIgnoreCase("next"))
					{
						DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_NEXT [%s]", uri, qualifier);
						// next and previous are not range-checked here. For example, previous at
						// focus 0 gives -1, getCollectionElementAt returns null, and handleNavTo
						// logs and returns.
						targetElementIndex++;
						handleNavTo(targetElementIndex, fragment, false);
					}
					else if (qualifier.equalsIgnoreCase("previous"))
					{
						DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifier);
						targetElementIndex--;
						handleNavTo(targetElementIndex, fragment, false);
					}
					else if (qualifier.equalsIgnoreCase("current"))
					{
						DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);
						// Only current passes allowRelativeNavTo as true, so a fragment of next or
						// previous turns the page inside the focused article.
						handleNavTo(targetElementIndex, fragment, true);
					}
					else
					{
						DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO unrecognized qualifier", uri, qualifier);
					}
				}
			}
			else if (!"FolioNavigation".equalsIgnoreCase(authority) && !"ApplicationViewState".equalsIgnoreCase(authority))
			{
				// works for both articles and collections

				LoadAt.Target parent = null;
				LoadAt.Target target = null;

				if (pathSegments == null || pathSegments.isEmpty())
				{
					// navto to article so it must be article id
					target = new LoadAt.ArticleTarget(authority, fragment);
				}
				else if (pathSegments.size() == 1)
				{
					// could be to an nested article or collection
					if (authority.equalsIgnoreCase("collection"))
					{
						// A collection with one segment sets only the parent, and leaving target
						// null is what later selects the branch that opens the collection itself.
						parent = new LoadAt.CollectionTarget(pathSegments.get(0), openTo);
					}
					else if (authority.equalsIgnoreCase("article"))
					{
						target = new LoadAt.ArticleTarget(pathSegments.get(0), fragment);
					}
					else
					{
						// invalid
						DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
						return;
					}

				}
				else if (pathSegments.size() == 3)
				{
					// could be article or collection within collection
					parent = new LoadAt.CollectionTarget(pathSegments.get(0), null);
					if (pathSegments.get(1).equalsIgnoreCase("collection"))
					{
						target = new LoadAt.CollectionTarget(pathSegments.get(2), openTo);
					}
					else if (pathSegments.get(1).equalsIgnoreCase("article"))
					{
						target = new LoadAt.ArticleTarget(pathSegments.get(2), fragment);
					}
					else
					{
						// invalid
						DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
						return;
					}

				}
				else
				{
					// invalid
					DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
					return;
				}

				if (parent instanceof LoadAt.CollectionTarget)
				{
					// we're loading a specific element in another collection. Do we already have that collection open?
					Collection currentCollection = _context.getCollection();
					// The parent is compared with the current collection's name
					// case-insensitively. If it matches and target is null, nothing happens.
					if (parent.name.equalsIgnoreCase(currentCollection.getName()))
					{
						// this is the current collection. check that the target is not the current element. if it is, nothing to do.
						if (target != null)
						{
							CollectionScrollPosition currentPosition = _context.getScrollPositionManager().getScrollPosition();
							int currentElementIndex = currentPosition.getFocusIndex();
							// Resolving the target by name in the viewable list lets the code skip
							// a move to the element that already has focus.
							int targetElementIndex = currentPosition.getViewablePosition(target.name);
							if (targetElementIndex != currentElementIndex)
							{
								// The lookup uses exact names and the matching content kind. If
								// the target is not viewable here, the request is silently
								// dropped.
								CollectionElement targetElement = getCollectionElement(target);
								if (targetElement != null)
								{
									handleNavTo(targetElement, fragment, false);
								}
							}
						}
					}
					else
					{
						// this is a new collection (a parallel collection) - load it
						// get the target collectionElement
						@SuppressWarnings({ "unchecked", "rawtypes" })
						CollectionElement targetElement = getCollectionElement(parent);
						// Two cases decide the path. A nested collection found with no inner
						// target is opened directly. If the parent is not viewable, or an inner
						// target is given, the code goes through a reload.
						if (targetElement != null && target == null)
						{
							// open to the browse page or the content view
							Collection targetCollection = (Collection)targetElement.getContentElement();
							// An openTo in the query overrides the collection's own setting. For
							// example, with no query value and a collection set to BROWSE_PAGE,
							// the browse page is opened. Any other combination opens the content
							// view.
							if ((openTo == null && targetCollection.getOpenTo() == Collection.OpenTo.BROWSE_PAGE) || (openTo != null && openTo == Collection.OpenTo.BROWSE_PAGE))
							{
								handleNavToCollectionBrowsePage(targetElement);
							}
							else
							{
								handleNavToCollectionContentView(targetElement);
							}
						}
						else
						{
							// The reload is anchored on the element that owns the current
							// collection.
							handleNavToViaNewCollectionFragment(_context.getCollectionElement(), parent, target);
						}
					}
				}
				else
				{
					// This path is reached only for article-only URIs, where parent is null. It
					// reuses the viewable element when it exists, and otherwise loads it through a
					// new collection fragment.
					CollectionElement existingTargetElement = getCollectionElement(target);
					if (existingTargetElement != null)
					{
						handleNavTo(existingTargetElement, fragment, false);
					}
					else
					{
						handleNavToViaNewCollectionFragment(_context.getCollectionElement(), parent, target);
					}
				}

			}
		}
	}

	public void handleGoToUri(Uri uri)
	{
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleGoToUri: %s", uri);

		verifyInitialized();

		if (!"goto".equalsIgnoreCase(uri.getScheme()))
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a goto: %s", uri);
			return;
		}

		String authority = uri.getAuthority();
		String path = uri.getPath();

		if ("ApplicationViewState".compareTo(authority) == 0 && "/library".compareTo(path) == 0)
		{
			goToHome();
		}

		else if ("FolioNavigation".compareTo(authority) == 0 && "/lastview".compareTo(path) == 0)
		{
			goToLastSavedPosition();
		}

	}

	/**
	 * Open a uri, either in the app or externally.
	 */
	public void handleUri(ContentElement contentElement, Uri uri, boolean allowInAppBrowser)
	{
		// This method only delegates and keeps no state of its own.
		UriUtils.handleUri(contentElement,uri,allowInAppBrowser);
	}

	public static enum ArticleBoundary
	{
		FIRST, LAST
	}

	/**
	 * 
	 * position the articleElement
	 * 
	 * @param articleElement the collection element containing the article we want to set the position for
	 * @param boundary can be first or last
	 */
	public void setArticlePosition(CollectionElement articleElement, ArticleBoundary boundary)
	{

		// The element's content must be an Article, since it is cast without a check.
		if (articleElement == null)
		{
			throw new IllegalArgumentException("Null articleElement");
		}
		Article article = (Article)articleElement.getContentElement();
		List<Tile> tiles = article.getTiles();

		// FIRST maps to tile 0 and LAST to the last tile; for example, a 5-tile article gives 4.
		// An empty article gives -1, which the private overload accepts as its special value.
		setArticlePosition(articleElement, boundary == ArticleBoundary.FIRST ? 0 : tiles.size() - 1, ArticleScrollPosition.ScrollPositionOptions.NONE);

	}

	/**
	 * Restore the most recent back stack position that differs from the current element. Returns false if there is none.
	 */
	public boolean handleBackNavigation()
	{
		// Entries that resolve to the focused viewable index are popped and discarded, so stale
		// copies of the current element are skipped. Example: with focus 5 and a top entry at 5
		// above one at 2, the first is dropped and the second is restored.
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleBackNavigation");

		boolean status = false;
		int elementIndex = 0;

		BackStackManager.BackStackEntry entry = _backStackManager.popFromBackStack();
		CollectionScrollPosition currentPosition = _context.getScrollPositionManager().getScrollPosition();
		int focusIndex = currentPosition.getFocusIndex();

		while (entry != null)
		{
			String name = entry.getElement().getContentElement().getName();
			// Unnamed elements fall back to their stored index. Named ones are looked up again in
			// the current viewable list.
			if (name == null)
			{
				elementIndex = entry.getElement().getIndex();
			}
			else
			{
				elementIndex = currentPosition.getViewablePosition(name);
			}
			if (elementIndex != focusIndex)
			{
				break;
			}
			entry = _backStackManager.popFromBackStack();
		}

		if (entry != null)
		{
			CollectionElement collectionElement = currentPosition.getViewableElements().get(elementIndex);

			// restore article position
			ScrollPosition articlePosition = entry.getArticlePosition();
			// The article position is restored before the collection scroll. In both calls the
			// back stack manager is passed as the caller instead of this controller.
			collectionElement.setScrollPosition(articlePosition, new ScrollDescriptor(_backStackManager, false), true);

			// restore collection position
			_context.getScrollPositionManager().setScrollPosition(entry.getElement(), new ScrollDescriptor(_backStackManager, false), true);

			status = true;
		}
		return status;
	}

	public void clearBackStack()
	{
		_backStackManager.clear();
	}

	/**
	 * Only the two URI handlers check this; the other public methods use _context directly.
	 */
	private void verifyInitialized()
	{
		if (_context == null)
		{
			throw new IllegalStateException("Attempted to use NavigationController before setting the context!");
		}
	}

	/**
	 * Records who asked for a scroll and whether it should animate. Every setScrollPosition call
	 * in this class passes one, and toString supports the log output.
	 */
	public static class ScrollDescriptor
	{
		public ScrollDescriptor(Object caller, boolean animate)
		{
			this.caller = caller;
			this.animate = animate;
		}

		public boolean animate;
		public Object caller;

		public String toString()
		{
			return getClass().getSimpleName() + ": animate=" + animate + ", caller=" + caller;
		}
	}

	/**
	 * No fragment is passed, and unlike doNavToCollection a back-stack entry is pushed even when
	 * the element already has focus.
	 */
	public void navTo(CollectionElement collectionElement, boolean animate)
	{
		doNavTo(collectionElement, null, false, animate);
	}

	/**
	 * Synchronously open a target collection in browse mode, position on the parent element of this collection
	 */
	private void handleNavToCollectionBrowsePage(CollectionElement collectionElement)
	{
		// The cast relies on the caller passing an element whose content is a Collection.
		Collection navToCollection = (Collection)collectionElement.getContentElement();
		CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
		String elementName = navToCollection.getName();
		int viewableIndex;
		if (elementName == null)
		{
			viewableIndex = collectionElement.getIndex();
		}
		else
		{
			viewableIndex = currentCollectionPos.getViewablePosition(elementName);
		}

		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToCollectionBrowsePage: elementName=\"%s\", viewableIndex=%d, navToCollection=\"%s\"", elementName, viewableIndex,
			navToCollection.getName());

		// Only the range of the index is checked before moving. The move itself is never animated.
		if (viewableIndex >= currentCollectionPos.getViewableElements().size() || viewableIndex < 0)
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, openTo: %d", viewableIndex);
			return;
		}
		doNavToCollection(collectionElement, false);
	}

	/**
	 * Asynchronously open a target collection in content mode with the first element displayed. If not already loaded, we need to load the target collection nested in a childCollectionFragment
	 */
	private void handleNavToCollectionContentView(CollectionElement collectionElement)
	{
		// instantiate the loading task that launches the collection in a new collection fragment
		_executor.execute(new NavToCollectionContentViewRunnable(collectionElement));
	}

	/**
	 * Used when the target is not in the current collection
	 * 
	 * @param currentCollectionElement
	 * @param parent
	 * @param target
	 */
	private void handleNavToViaNewCollectionFragment(CollectionElement currentCollectionElement, LoadAt.Target parent, LoadAt.Target target)
	{
		// If the current content is not a Collection, nothing happens.
		ContentElement contentElement = currentCollectionElement.getContentElement();
		if (contentElement instanceof Collection)
		{
			LoadAt loadAt = null;
			String forceReloadHref = ((Collection)contentElement).getFindElementHref();
			// A null or empty find-element href selects a local-cache lookup, and any other value
			// selects lookup through that link.
			if (forceReloadHref == null || forceReloadHref.isEmpty())
			{
				// reload can just find the child from its local data.
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_LOCAL_CACHE, currentCollectionElement.getId(), parent, target, _context, null);
			}
			else
			{
				// find the child through the collection's find element link
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, currentCollectionElement.getId(), parent, target, _context, null);
			}

			if (loadAt != null)
			{
				LaunchNewCollectionFragmentRunnable runnable = new LaunchNewCollectionFragmentRunnable(_context, loadAt);
				// Activity navigation is posted to the UI thread, whichever thread called this
				// method.
				_threadUtils.postOnUiThread(runnable, 0, true);
			}
		}
	}

	/**
	 * @param index - index of the element in the list of viewable elements
	 * @param fragment
	 */
	private void handleNavTo(int index, String fragment, boolean allowRelativeNavTo)
	{
		// An out-of-range index becomes null here, and the overload then logs it and returns.
		CollectionElement toElement = getCollectionElementAt(index);
		handleNavTo(toElement, fragment, allowRelativeNavTo);
	}

	private void handleNavTo(CollectionElement toElement, String fragment, boolean allowRelativeNavTo)
	{
		// validate request
		if (toElement == null)
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request: %s", fragment);
			return;
		}

		// Only elements that are viewable can be reached this way.
		if (toElement.isViewable() == false)
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Can't navto a non-viewable element: %s", fragment);
			return;
		}

		CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
		int currentElementIndex = currentCollectionPos.getFocusIndex();
		String elementName = toElement.getContentElement().getName();
		int viewableIndex;
		if (elementName == null)
		{
			viewableIndex = toElement.getIndex();
		}
		else
		{
			viewableIndex = currentCollectionPos.getViewablePosition(elementName);
		}

		// If the target already has focus, only the fragment is applied and no back-stack entry is
		// pushed. For example, with focus 2 and a target at 2, the page is changed in place.
		if (viewableIndex == currentElementIndex)
		{
			handleFragment(toElement, fragment, allowRelativeNavTo);

		}
		else if (viewableIndex >= currentCollectionPos.getViewableElements().size() || viewableIndex < 0)
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, fragment: %s", viewableIndex, fragment);
			return;
		}
		else
		{
			doNavTo(toElement, fragment, allowRelativeNavTo, false);
		}
	}

	/**
	 * Only Article content is acted on. The fragment, which must be non-null, is stored as the
	 * named anchor and then read in this order: first or last, then next or previous when allowed,
	 * and otherwise a tile number.
	 */
	private void handleFragment(CollectionElement toElement, String fragment, boolean allowRelativeNavTo)
	{
		ContentElement contentElement = toElement.getContentElement();

		if (contentElement instanceof Article)
		{

			Article article = (Article)contentElement;
			article.setNamedAnchor(fragment);

			// position the article according to the fragment
			ArticleBoundary boundary = parseBoundary(fragment);
			if (boundary != null)
			{
				int tileIndex = 0;
				if (boundary == ArticleBoundary.FIRST)
				{
					tileIndex = 0;
				}
				else
				{
					// last on an article with no tiles gives -1.
					tileIndex = article.getTiles().size() - 1;
				}
				// null options are turned into NONE by the private overload when the tile has
				// bounds.
				setArticlePosition(toElement, tileIndex, null);
			}
			else if (allowRelativeNavTo && fragment.equalsIgnoreCase("next"))
			{
				// Example: tile 3 has focus in a 4-tile article, so next gives 4, which is out of
				// range and ignored.
				int tileIndex = getCurrentFocusedPageNumber(toElement) + 1;
				if (tileIndex >= 0 && tileIndex < article.getTiles().size())
				{
					setArticlePosition(toElement, tileIndex, ArticleScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
				}
			}
			else if (allowRelativeNavTo && fragment.equalsIgnoreCase("previous"))
			{
				int tileIndex = getCurrentFocusedPageNumber(toElement) - 1;
				if (tileIndex >= 0 && tileIndex < article.getTiles().size())
				{
					setArticlePosition(toElement, tileIndex, ArticleScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
				}
			}
			else
			{
				try
				{
					// A numeric fragment such as "2.25" means tile 2, a quarter of the way in. A
					// fragment that is not a number is only logged.
					Double tileNumber = Double.parseDouble(fragment);
					setArticlePosition(toElement, tileNumber, ArticleScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);

				}
				catch (NumberFormatException e)
				{
					DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unable to parse navto fragment.");
				}

			}
		}
	}

	/**
	 * 
	 * @param toCollectionElement - collectionElement in the collection we will navigate TO
	 */
	private void doNavToCollection(CollectionElement toCollectionElement, boolean animate)
	{
		// record where we are right now
		CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
		// The current position is captured before anything moves, so the back-stack entry records
		// where the user was.
		ScrollPosition currentElementPos = getElementCurrentPosition();
		CollectionElement currentElement = currentCollectionPos.getViewableElements().get(currentCollectionPos.getFocusIndex());
		// Elements are compared by reference. An element that already has focus gets no back-stack
		// entry and no scroll.
		if (currentElement == toCollectionElement)
		{
			return;
		}

		// push the current position onto the back stack so that we can come back here later
		_backStackManager.pushToBackStack(currentElement, currentElementPos);

		// assign the new position so that the collection scroller can process it
		_context.getScrollPositionManager().setScrollPosition(toCollectionElement, new ScrollDescriptor(this, animate), true);

	}

	/**
	 * Unlike doNavToCollection, this pushes the current position unconditionally.
	 */
	private void doNavTo(CollectionElement toCollectionElement, String fragment, boolean allowRelativeNavTo, boolean animate)
	{
		ContentElement toContentElement = toCollectionElement.getContentElement();
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "doNavTo: collectionElement=\"%s\", fragment=\"%s\", allowRelativeNavTo=%b", toContentElement.getName(), fragment, allowRelativeNavTo);
		// record where we are right now
		CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
		ScrollPosition currentElementPos = getElementCurrentPosition();
		CollectionElement currentElement = currentCollectionPos.getViewableElements().get(currentCollectionPos.getFocusIndex());

		// push the current position onto the back stack so that we can come back here later
		_backStackManager.pushToBackStack(currentElement, currentElementPos);

		if (toContentElement instanceof Article)
		{
			// process the fragment
			if (fragment != null && !fragment.isEmpty())
			{
				handleFragment(toCollectionElement, fragment, allowRelativeNavTo);
			}
		}

		// assign the new position so that the collection scroller can process it
		_context.getScrollPositionManager().setScrollPosition(toCollectionElement, new ScrollDescriptor(this, animate), true);
	}

	/**
	 * Nothing happens when the drawer collection has no leading chunk. Otherwise it moves to the
	 * first viewable element of the top-level collection and then clears the back stack.
	 */
	public void goToHome()
	{
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome");

		// get the top level collection
		Collection topLevelCollection = _context.getDrawerCollection();
		CollectionElement topLevelCollectionElement = _context.getDrawerCollectionElement();

		if (topLevelCollection.getLeadingChunk() != null)
		{
			CollectionElement firstElementInTopLevelCollection = topLevelCollection.getLeadingChunk().getViewableElement(0);
			// At top level the move happens in place. Otherwise the drawer element's position is
			// persisted and CollectionActivity is restarted in a fresh task that loads via the
			// top-level content.
			if (_context.isTopLevelElement())
			{
				// The move animates only when horizontal navigation is enabled on the top-level
				// content.
				boolean animate = ((Collection)_context.getPublication().getCurrent().getTopLevelContent().getContentElement()).isHorizontalNavigationEnabled();
				navTo(firstElementInTopLevelCollection, animate);
			}
			else
			{
				// make the active collection element (owner of the child collection) point to the first element in the top level collection
				topLevelCollectionElement.setScrollPosition(new CollectionScrollPosition(firstElementInTopLevelCollection.getContentElement().getName()),
					new ScrollDescriptor(this, false), false);
				// The position is persisted before the activity is restarted.
				topLevelCollectionElement.backgroundPersist();

				LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, _context.getDrawerCollectionElement().getId(), null, null, _context, null);
				Activity a = _context.getActivity();
				Intent intent = new Intent(a, CollectionActivity.class);
				intent.putExtra("load_at", loadAt);
				// These flags clear the existing task, so the old activity stack is discarded.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				a.startActivity(intent);
			}
			clearBackStack();
		}
	}

	private void goToLastSavedPosition()
	{
		DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToLastSavedPosition");

		// When no back-stack entry differs from the current element, the activity's own back
		// handling runs instead.
		boolean navigated = handleBackNavigation();

		if (!navigated )
		{
			Activity a = _context.getActivity();
			a.onBackPressed();
		}
	}

	private ScrollPosition getElementCurrentPosition()
	{
		int currentElementIndex = _context.getScrollPositionManager().getScrollPosition().getFocusIndex();
		CollectionElement collectionElement = getCollectionElementAt(currentElementIndex);
		// This relies on the focus index being within the viewable list; otherwise the lookup
		// returns null.
		return collectionElement.getScrollPosition();
	}

	private CollectionElement getCollectionElementAt(int index)
	{
		List<CollectionElement> elementsList = _context.getScrollPositionManager().getScrollPosition().getViewableElements();
		// Example: with 4 viewable elements, index 4 or -1 returns null instead of throwing.
		return (index < 0 || index >= elementsList.size()) ? null : elementsList.get(index);
	}

	/**
	 * The match is case-insensitive and returns null for anything other than first or last. The
	 * argument must be non-null.
	 */
	private static ArticleBoundary parseBoundary(String string)
	{
		ArticleBoundary b = null;
		if (string.equalsIgnoreCase("first"))
			b = ArticleBoundary.FIRST;
		else if (string.equalsIgnoreCase("last"))
			b = ArticleBoundary.LAST;

		return b;
	}

	/**
	 * A missing position, or one that is not an ArticleScrollPosition, counts as page 0.
	 */
	private int getCurrentFocusedPageNumber(CollectionElement kvo)
	{
		int tileIndex = 0;
		ScrollPosition currentElementPosition = kvo.getScrollPosition();
		if (currentElementPosition != null)
		{
			if (currentElementPosition instanceof ArticleScrollPosition)
			{
				tileIndex = ((ArticleScrollPosition)currentElementPosition).getFocusIndex();
			}
			else
			{
				DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unsupported ScrollPosition type %s", currentElementPosition);
			}
		}
		return tileIndex;
	}

	/**
	 * 
	 * @param tilePos the tile index to scroll to; the fractional part is the position within the tile.
	 *            -1 is also accepted
	 */
	private void setArticlePosition(CollectionElement articleElement, double tilePos, ArticleScrollPosition.ScrollPositionOptions options)
	{
		// Valid values are 0 and above, plus exactly -1; for example, -0.5 is rejected.
		if (tilePos < 0 && tilePos != -1)
		{
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition, invalid tilePos %f", tilePos);
			return;
		}

		Article article = (Article)articleElement.getContentElement();

		List<Tile> tiles = article.getTiles();
		// An article with no tiles always proceeds with no tile data. Otherwise tilePos must be
		// below the tile count.
		if (tiles.size() == 0 || tilePos < tiles.size())
		{
			double subTileOffset = 0;
			if (tilePos != -1)
			{
				// The fractional part is the offset within the tile; for example, 2.75 gives 0.75.
				subTileOffset = tilePos - Math.floor(tilePos);
			}
			int tileIndex = (int)tilePos;
			Tile tile = (tiles.size() == 0) ? null : tiles.get(tileIndex);
			TileData tileData = (tile == null) ? null : tile.getTileData();
			if (tileData == null)
			{
				// With no tile bounds, the offset is -1 and FORCE_RECALCULATE_PIXELOFFSET is set
				// instead; the caller's options are not applied on this path.
				ArticleScrollPosition newPos = new ArticleScrollPosition(-1, tileIndex, tileIndex, tileIndex);
				newPos.setOptions(ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET);
				articleElement.setScrollPosition(newPos, new ScrollDescriptor(this, false), true);
			}
			else
			{
				Rect tileArea = tileData.bounds;

				int pixelOffset;
				// Horizontal layouts measure along x from the left edge, and other layouts along y
				// from the top. Example: left 1000, width 800 and offset 0.25 give 1200.
				if (article.getLayoutPolicy() == LayoutType.HORIZONTAL)
				{
					pixelOffset = tileArea.left + (int)Math.round((double)tileArea.width() * subTileOffset);
				}
				else
				{
					pixelOffset = tileArea.top + (int)Math.round((double)tileArea.height() * subTileOffset);
				}

				ArticleScrollPosition newPos;
				// Offsets up to one half advance the second index; larger ones also advance the
				// third. Both are clamped to the last tile. With 5 tiles, 2.25 gives indexes
				// (2,3,2) and 2.75 gives (2,3,3).
				if (subTileOffset > 0 && subTileOffset <= .5)
				{
					newPos = new ArticleScrollPosition(pixelOffset, tileIndex, (tileIndex + 1 < tiles.size() ? tileIndex + 1 : tileIndex), tileIndex);
				}

				else if (subTileOffset > .5)
				{
					newPos = new ArticleScrollPosition(pixelOffset, tileIndex, (tileIndex + 1 < tiles.size() ? tileIndex + 1 : tileIndex), (tileIndex + 1 < tiles.size() ? tileIndex + 1
						: tileIndex));
				}
				else
				{
					newPos = new ArticleScrollPosition(pixelOffset, tileIndex, tileIndex, tileIndex);
				}

				// null options become NONE, so any options from an earlier position are not left
				// in place.
				if (options != null)
				{
					newPos.setOptions(options);
				}
				else
				{
					newPos.setOptions(ArticleScrollPosition.ScrollPositionOptions.NONE);
				}

				articleElement.setScrollPosition(newPos, new ScrollDescriptor(this, false), true);
			}
		}
		else
		{
			// Reached when tilePos is at or beyond the tile count of a non-empty article.
			DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition failed: %s, tileIndex=%f", article.getContentHref(), tilePos);
		}
	}

	/**
	 * A linear scan that returns the first viewable element whose name equals the target's exactly
	 * and whose content kind matches: a CollectionTarget matches only a Collection and an
	 * ArticleTarget only an Article. Unnamed elements never match, and null means no match.
	 */
	@SuppressWarnings("rawtypes")
	private CollectionElement getCollectionElement(LoadAt.Target item)
	{

		CollectionElement foundCollectionElement = null;
		List<CollectionElement> currentViewableElements = _context.getScrollPositionManager().getScrollPosition().getViewableElements();
		Iterator<CollectionElement> it = currentViewableElements.iterator();
		while (it.hasNext())
		{
			CollectionElement collectionElement = it.next();
			ContentElement contentElement = collectionElement.getContentElement();
			String name = contentElement.getName();

			if (name != null && name.equals(item.name)
				&& ((item instanceof LoadAt.CollectionTarget && contentElement instanceof Collection) || (item instanceof LoadAt.ArticleTarget && contentElement instanceof Article)))
			{
				// this is it!
				foundCollectionElement = collectionElement;
				break;
			}
		}
		return foundCollectionElement;
	}

	/**
	 * Holds a context and a LoadAt and hands them to the activity's navigateTo when run on the UI
	 * thread.
	 */
	private static class LaunchNewCollectionFragmentRunnable
		implements
		Runnable
	{
		private final CollectionContext _context;
		private final LoadAt _loadAt;

		LaunchNewCollectionFragmentRunnable(CollectionContext context, LoadAt loadAt)
		{
			_context = context;
			_loadAt = loadAt;
		}

		@Override
		public void run()
		{
			DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "LaunchNewCollectionFragmentRunnable.run() %s", _loadAt);

			CollectionActivity a = _context.getActivity();
			a.navigateTo(_loadAt, null);
		}
	}

	/**
	 * Asks the context's activity to move to its parent; it is posted to the UI thread from
	 * handleNavToUri.
	 */
	private static class LaunchNavToParentRunnable
		implements
		Runnable
	{
		private final CollectionContext _context;

		LaunchNavToParentRunnable(CollectionContext context)
		{
			_context = context;
		}

		@Override
		public void run()
		{
			DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "LaunchNavToParentRunnable.run()");

			CollectionActivity a = _context.getActivity();
			a.navigateToParent();
		}
	}

	/**
	 * Not static, because it needs the outer _context and _threadUtils.
	 */
	private class NavToCollectionContentViewRunnable
		implements
		Runnable
	{

		private final CollectionElement _collectionElement;

		public NavToCollectionContentViewRunnable(CollectionElement collectionElement)
		{

			_collectionElement = collectionElement;
		}

		@Override
		public void run()
		{
			Collection navToCollection = (Collection)_collectionElement.getContentElement();
			ISignalingPagedChunk chunk = navToCollection.getLeadingChunk();
			DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentRunnable.run() %s", navToCollection.getName());

			// If the leading chunk is missing or empty, the collection is refreshed and this
			// thread blocks until that finishes, then the content is read again.
			if ((chunk == null || chunk.isEmpty()))
			{
				try
				{
					// Any exception from the refresh or the wait is dropped. The empty-chunk check
					// below then decides, and logs the failure.
					EntityRefreshOperation op = ((Collection)_collectionElement.getContentElement()).refresh();
					op.waitForCompletion();
					navToCollection = (Collection)_collectionElement.getContentElement();
					chunk = navToCollection.getLeadingChunk();
				}
				catch (Exception e)
				{
				}
			}

			if (chunk != null && !chunk.isEmpty())
			{
				// The collection is positioned on its first viewable element and persisted before
				// the new fragment is launched by element id.
				CollectionElement collectionElementOpenTo = chunk.getViewableElement(0);
				// assign the position to the target element
				_collectionElement.setScrollPosition(new CollectionScrollPosition(collectionElementOpenTo.getContentElement().getName()), new ScrollDescriptor(this, false), false);
				_collectionElement.backgroundPersist();

				LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, _collectionElement.getId(), null, null, _context, null);

				LaunchNewCollectionFragmentRunnable runnable = new LaunchNewCollectionFragmentRunnable(_context, loadAt);
				// The launch is moved back onto the UI thread, since this runnable runs on the
				// background executor.
				_threadUtils.postOnUiThread(runnable, 0, true);

			}
			else
			{
				DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentViewRunnable failed: %s", navToCollection.getName());
			}
		}

	}
}
