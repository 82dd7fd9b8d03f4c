package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.collectionview.controller.NavigationController.ScrollDescriptor;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.ChunkElementsAddedData;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.Collection.OpenTo;
import au.com.nordario.digital.virgindestinations.model.CollectionScrollPosition;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.IChunkList;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.Signal.Handler;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory.SignalImpl;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * This class abstracts away the following logic: 
 * 
 * 1) Updating the scroll position of a CollectionElement based on the contents of a collection.
 * That is, when the collection adds more articles to the chunk, the scroll position of the
 * collection element may move.
 * 
 * 2) Keeping the scroll position of a CollectionElement up to date from a view/fragment.
 * That is, when the user interacts with the view, the scroll position of the collection
 * element may be persisted.
 */
public class CollectionScrollPositionManager {

	public enum ScrollPositionManagerMode {
		/**
		 * In this mode the scroll position is set from the view, and every change is stored
		 * in the collection element.
		 */
		COLLECTION_FRAGMENT,
		
		/**
		 * In this mode the scroll position follows the scroll position changes of the collection element.
		 * Setting the scroll position directly is unsupported.
		 */
		PINNING
	}
	
	/**
	 * Registers handlers on the chunk list, the chosen chunk and, in pinning mode, the element;
	 * onDestroy must be called to remove them.
	 */
	@SuppressWarnings("unchecked")
	public CollectionScrollPositionManager(CollectionElement collectionElement, 
										   Collection collection, 
										   ScrollPositionManagerMode managerMode, 
										   SignalFactory signalFactory, 
										   boolean isExecutingOpenTo) {
		_collectionElement = collectionElement;
		_managerMode = managerMode;
		_scrollChangedSignal = signalFactory.createSignal();

		IChunkList storyPackChunkList = collection.getChunks();
		storyPackChunkList.getChunkMergedSignal().add(_chunkMergedHandler);

		String articleId = null;

		ISignalingPagedChunk chunk = null;
		ArrayList<CollectionElement> viewableElements = null;
		
		if (_collectionElement.getScrollPosition() instanceof CollectionScrollPosition) {
			CollectionScrollPosition scrollPosition = (CollectionScrollPosition)_collectionElement.getScrollPosition();
			articleId = scrollPosition.getFocusEntityName();
		}

		// The reading position is reset, or the element has no containing collection:
		// clear the scroll positions of all elements.
		if (_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT && (Collection.ReadingPosition.RESET.equals(collection.getReadingPosition()) || _collectionElement.getCollection() == null)) {
			for (ISignalingPagedChunk storyPackChunk: storyPackChunkList.getChunks()) {
				for (CollectionElement element: storyPackChunk.getElementsClone()) {
					element.setScrollPosition(null, new ScrollDescriptor(this, false), false);
				}
			}
			
			if (!collectionElement.isTopLevelCollection() && collection != null &&
					collection.getOpenTo() == OpenTo.CONTENT_VIEW) {
				// Content-view collections opened outside an open-to flow discard the remembered
				// article so the view starts at the beginning.
				if (!isExecutingOpenTo) {
					articleId = null;
				}
			}
		}  
		
		// Looks up the remembered article by name across chunks; the first match fixes both the
		// chunk and a snapshot of its viewable elements.
		if (articleId != null) {
			for (ISignalingPagedChunk storyPackChunk: storyPackChunkList.getChunks()) {
				ArrayList<CollectionElement> chunkViewableElements = new ArrayList<CollectionElement>(storyPackChunk.getViewableElements());
				for (int i = 0; i < chunkViewableElements.size(); i++) {
					CollectionElement collectionArticle = chunkViewableElements.get(i);
					if (collectionArticle.getContentElement().getName().equals(articleId)) {
						// Found our existing article
						chunk = storyPackChunk;
						viewableElements = chunkViewableElements;

						int articleIndex = i;
						int leftIndex = articleIndex;
						int rightIndex = articleIndex;
						int viewableIndex = articleIndex;
						
						_scrollPosition = new CollectionScrollPosition(leftIndex, rightIndex, viewableIndex, articleId, chunk, viewableElements);
						break;
					}
				}
				
				if (chunk != null) {
					break;
				}
			}
		}
		
		// Falls back to the leading chunk at index 0; with an empty chunk the article id stays as
		// it was, possibly null.
		if (chunk == null) {
			// Fall back to the first element of the leading chunk.
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Setting scroll position to beginning for content name %s and collection %s", articleId, collection.getId());
			chunk = collection.getLeadingChunk();
			viewableElements = new ArrayList<CollectionElement>(chunk.getViewableElements());
			if (chunk.currentViewableSize() > 0) {
				articleId = chunk.getViewableElement(0).getContentElement().getName();
			}

			int articleIndex = 0;
			int leftIndex = articleIndex;
			int rightIndex = articleIndex;
			int viewableIndex = articleIndex;
			
			_scrollPosition = new CollectionScrollPosition(leftIndex, rightIndex, viewableIndex, articleId, chunk, viewableElements);
		}
		
		// Listen for elements added to the chunk the scroll position is built on
		chunk.getElementsAddedSignal().add(_elementsAddedHandler);
		
		// The snapshot may be older than the chunk if elements arrived between the copy and
		// registering the listener; resync to avoid missing them.
		if (chunk.getViewableElements().size() > viewableElements.size()) {
			// New elements were added to the chunk meanwhile; update the scroll position to reflect this
			_scrollPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, chunk, new ArrayList<CollectionElement>(chunk.getViewableElements()));
		}

		// In PINNING mode the scroll position follows the collection element;
		// otherwise the scroll position is stored in the collection element.
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			_collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
		} else {
			_collectionElement.setScrollPosition(_scrollPosition, new ScrollDescriptor(this, false), false);
			_collectionElement.backgroundPersist();
		}
	}
	
	public synchronized CollectionScrollPosition getScrollPosition() {
		return _scrollPosition;
	}

	public void setScrollPosition(String id, ScrollDescriptor justification) {
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
		}
		
		CollectionScrollPosition newScrollPosition;
		CollectionScrollPosition oldScrollPosition;
		synchronized (this) {
			oldScrollPosition = _scrollPosition;

			// A -1 result means the id is absent from the snapshot; the position is left unchanged
			// and nothing is dispatched.
			int viewablePosition = oldScrollPosition.getViewablePosition(id);
			if (viewablePosition == -1) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to scroll to element. Element not found %s", id);
				return;
			}
			_scrollPosition = new CollectionScrollPosition(viewablePosition, viewablePosition, viewablePosition, id, oldScrollPosition.getChunk(), oldScrollPosition.getViewableElements());
			newScrollPosition = _scrollPosition;
		}

		// The position is always a new object here, so this dispatches on every successful lookup,
		// even to the same index.
		if (oldScrollPosition != newScrollPosition) {
			_collectionElement.setScrollPosition(newScrollPosition, null, false /* forceSignalDispatch */);
			_scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition", oldScrollPosition, newScrollPosition, justification));
		}
	}
	
	/**
	 * Sets the internal collection scroll position to the new scroll position. This will also persist the ScrollPosition to the underlying ContentElement.
	 * The signal that is dispatched in this function lets a listening view update the user's scroll position.
	 * @param newScrollPosition The scroll position
	 * @param descriptor A justification. If a justification is not provided, it should not be assumed for this to be a spurious change. 
     * @param forceSignalDispatch if true, the scroll position change signal is sent to listeners, regardless of whether the underlying position changed.
     * @param forceSetToNewScrollPosition if true, the new scroll position is taken as it is and the signal is sent.
	 */
	public void setScrollPosition(CollectionScrollPosition newScrollPosition, ScrollDescriptor descriptor, boolean forceSignalDispatch, boolean forceSetToNewScrollPosition) {
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
		}
		
		CollectionScrollPosition oldScrollPosition;
		boolean changed = false;
		synchronized (this) {
			oldScrollPosition = _scrollPosition;
			
			// Identity comparison: positions built from another snapshot are remapped by focus
			// name onto the current elements unless forced.
			if (!forceSetToNewScrollPosition && oldScrollPosition.getViewableElements() != newScrollPosition.getViewableElements()) {
				// The new position was built on a different set of viewable elements; adjust it to the current elements.
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Attempted to set a scroll position using an old set of viewable elements.");
				newScrollPosition = getUpdatedScrollPositionWithFocusEntityName(newScrollPosition, oldScrollPosition.getChunk(), oldScrollPosition.getViewableElements());
			}
			
			// Only a change in the index window counts as changed; an equal window with other
			// fields is stored but not announced unless forced.
			if (!oldScrollPosition.equals(newScrollPosition) || forceSetToNewScrollPosition) {
				if (!oldScrollPosition.equalsIntervalIndexWindow(newScrollPosition)) {
					changed = true;
				}
				_scrollPosition = newScrollPosition;
			}
		}

		if (changed || forceSignalDispatch || forceSetToNewScrollPosition) {
			_collectionElement.setScrollPosition(newScrollPosition, null /* descriptor */, forceSignalDispatch);
			_scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition", oldScrollPosition, _scrollPosition, descriptor));
		}
	}
		
	/**
	 * Sets the internal collection scroll position to the given element. This will also persist the ScrollPosition to the underlying ContentElement.
	 * The signal that is dispatched in this function lets a listening view update the user's scroll position.
	 * @param element The CollectionElement that is being landed at.
	 * @param descriptor A justification. If a justification is not provided, it should not be assumed for this to be a spurious change. 
     * @param forceSignalDispatch if true, the scroll position change signal is sent to listeners, regardless of whether the underlying position changed.
	 */
	public void setScrollPosition(CollectionElement element, ScrollDescriptor descriptor, boolean forceSignalDispatch) {
		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
		}
		
		String id = element.getContentElement().getName();
		if (id != null) {
			setScrollPosition(id, descriptor);
		} else {
			// Unnamed elements fall back to their own index, with a null focus name, through the
			// four-argument setter.
			int viewablePosition = element.getIndex();
			
			CollectionScrollPosition newScrollPosition;
			synchronized (this) {
				CollectionScrollPosition oldScrollPosition = _scrollPosition;
				newScrollPosition = new CollectionScrollPosition(viewablePosition, viewablePosition, viewablePosition, null, oldScrollPosition.getChunk(), oldScrollPosition.getViewableElements());
			}
			
			setScrollPosition(newScrollPosition, descriptor, forceSignalDispatch, false);
		}
	}
	
	public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal() {
		return _scrollChangedSignal;
	}
	
	protected int getViewablePosition(String contentElementId, List<CollectionElement> viewableElements) {
		int position = 0;
		for (CollectionElement element: viewableElements) {
			ContentElement<?> contentElement = element.getContentElement();
			if (contentElement.getName() != null && contentElement.getName().equals(contentElementId)) {
				return position;
			}
			position++;
		}
		
		// Element was not found. Return -1
		return -1;
	}

	/**
	 * Keeps the window's offsets around the focus when remapping. Example: left 3, focus 5, right
	 * 8 with the focus now at 10 gives left 8, right 13.
	 */
	protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(CollectionScrollPosition scrollPosition, ISignalingPagedChunk chunk, List<CollectionElement> viewableElements) {

		CollectionScrollPosition newScrollPosition;

		String articleId = scrollPosition.getFocusEntityName();
		if (articleId == null) {
			// No focus element name, so start at the beginning.
			DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Previous scroll position did not contain a content element id. Resetting scroll position.");
			int leftIndex = 0;
			int rightIndex = 0;
			int viewableIndex = 0;
			newScrollPosition = new CollectionScrollPosition(leftIndex, rightIndex, viewableIndex, null, chunk, viewableElements);
		} else {
			// Find the article in the viewable elements
			int viewableIndex = getViewablePosition(articleId, viewableElements);
			// A missing focus resets to index 0 and drops the focus name.
			if (viewableIndex < 0 || viewableIndex >= viewableElements.size()) {
				// The element is not among the viewable elements; reset to the first one.
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Viewable position is outside the bounds of the chunk. Resetting scroll position.");
				viewableIndex = 0;
				newScrollPosition = new CollectionScrollPosition(viewableIndex, viewableIndex,viewableIndex, null, chunk, viewableElements);
			} else {

				int relativeLeftIndexDelta = scrollPosition.getFocusIndex() - scrollPosition.getLeftIndex();
				int relativeRightIndexDelta = scrollPosition.getRightIndex() - scrollPosition.getFocusIndex();

				int leftIndex = viewableIndex - relativeLeftIndexDelta;
				int rightIndex = viewableIndex + relativeRightIndexDelta;
				newScrollPosition = new CollectionScrollPosition(leftIndex, rightIndex, viewableIndex, scrollPosition.getFocusEntityName(), chunk, viewableElements);
			}
		}
		
		return newScrollPosition;
	}
	
	/**
	 * Assumes the element's content is a Collection; the cast fails otherwise.
	 */
	public synchronized void onDestroy() {		
		Collection collection = (Collection) _collectionElement.getContentElement();
		
		IChunkList storyPackChunkList = collection.getChunks();
		storyPackChunkList.getChunkMergedSignal().remove(_chunkMergedHandler);

		_scrollPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);

		if (_managerMode == ScrollPositionManagerMode.PINNING) {
			_collectionElement.getChangedSignal().remove(_scrollPositionChangeHandler);
		}
	}

	/**
	 * When chunks merge, the elements-added listener follows the position's chunk so later
	 * additions still update it.
	 */
	private final Handler<PropertyChange<IChunkList>> _chunkMergedHandler = 
			new Handler<PropertyChange<IChunkList>>() {
				@Override
				public void onDispatch(PropertyChange<IChunkList> propertyData) {
					ISignalingPagedChunk oldChunk = (ISignalingPagedChunk)propertyData.getOldValue();
					ISignalingPagedChunk newChunk = (ISignalingPagedChunk)propertyData.getNewValue();
					
					// Move the elements added handler over to the merged chunk.
					synchronized (CollectionScrollPositionManager.this) {
						CollectionScrollPosition scrollPosition = _scrollPosition;
						
						if (scrollPosition.getChunk() == oldChunk) {
							// Listen to changes in the new chunk
							oldChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
							newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
						}
					}		
			}
	};
	
    private final Handler<ChunkElementsAddedData> _elementsAddedHandler = new Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {	        	
        	CollectionScrollPosition newScrollPosition;
        	CollectionScrollPosition oldScrollPosition;
        	// Locks on the instance, as the other paths do, and reads the field under the lock.
        	synchronized (CollectionScrollPositionManager.this) {
        		// Keep the scroll position in line with the new viewable elements of the chunk.
        		oldScrollPosition = _scrollPosition;
	            _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldScrollPosition, data.chunk, new ArrayList<CollectionElement>(data.chunk.getViewableElements()));
       			newScrollPosition = _scrollPosition;
        	}
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Elements added to the chunk. Updating scroll position from %s <<< TO >>> %s.", oldScrollPosition, newScrollPosition);

            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition", oldScrollPosition, newScrollPosition, new ScrollDescriptor(CollectionScrollPositionManager.this, false)));
        }
	};

	private final Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler =
			new Handler<List<PropertyChange<CollectionElement>>>() {
				@Override
				public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
					CollectionScrollPosition newScrollPosition = null;

					for (PropertyChange<CollectionElement> change: changes) {
						String propertyName = change.getPropertyName();

						if (!"scrollPosition".equals(propertyName)) {
							// We don't actually care about any other changes.
							continue;
						}

						// Follow the scroll position of the collection element.
						newScrollPosition = (CollectionScrollPosition)change.getNewValue();
						// A pinned position without viewable elements stops the loop; later
						// changes in the same batch are ignored.
						if (newScrollPosition.getViewableElements() == null) {
							// No viewable elements to pin to; stop processing the changes.
							break;
						}

						CollectionScrollPosition oldScrollPosition;
                        synchronized (CollectionScrollPositionManager.this) {
							oldScrollPosition = _scrollPosition;
							_scrollPosition = newScrollPosition;
						}

						// Pass the change on to the listeners.
						_scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition", oldScrollPosition, newScrollPosition, new ScrollDescriptor(CollectionScrollPositionManager.this, false)));
					}
				}
			};

	private CollectionScrollPosition _scrollPosition = null;

	private final CollectionElement _collectionElement;
	private final SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;
	private final ScrollPositionManagerMode _managerMode;
}
