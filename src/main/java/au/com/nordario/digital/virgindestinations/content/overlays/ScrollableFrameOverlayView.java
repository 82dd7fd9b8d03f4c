package au.com.nordario.digital.virgindestinations.content.overlays;

import android.view.View;
import android.widget.RelativeLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ScrollableFrameOverlay;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.content.OnImmediateScreenChangeListener;
import au.com.nordario.digital.virgindestinations.content.ScrollView2D;
import au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegate;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The view for scrollable overlays. Scrollable overlays are views that
 * contain a series of overlays inside of them, which are loaded and displayed
 * relative to the current scroll position.<br>
 * <br>
 * Overlay lifecycle is managed by the lifecycle delegate, which provides a
 * scrollable view with full lifecycle and window information. Overlay content
 * is handled through a chunking system, with the scroll view divided into
 * a series of chunks along both the horizontal and vertical axis. Overlay
 * objects are stored in each chunk, and match up to the regions of the view.
 * This allows overlays to be loaded relative to the focus of the view.<br>
 * <br>
 * The view sends immediate events to the overlay content that relate to
 * scroll position and focus.
 */
public class ScrollableFrameOverlayView implements OnImmediateScreenChangeListener, ScrollView2D.ScrollListener, IOverlayDataStore, IOverlayView {

	/**
	 * Window sizes (in chunks around the focus chunk) for in-view, near, far
	 * and outside content, one set per lifecycle state of this view.
	 */
	private enum Window {

		/**
		 * The windows used while this view is in view.
		 */
		IN_VIEW(1, 1, 1, 0),

		/**
		 * The windows used while this view is near.
		 */
		NEAR(0, 1, 1, 1),

		/**
		 * The windows used while this view is far.
		 */
		FAR(0, 0, 1, 2),

		/**
		 * The windows used while this view is outside.
		 */
		OUTSIDE(0, 0, 0, 3),

		;

		public final int inView;
		public final int near;
		public final int far;
		public final int outside;

		Window(int inView, int near, int far, int outside) {
			this.inView = inView;
			this.near = near;
			this.far = far;
			this.outside = outside;
		}

	}

	@Inject
	ViewFactory _viewFactory;

	@Inject
	OverlayFactory _overlayFactory;

	@Inject
	ArticleViewUtils _articleViewUtils;

	private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();
	private final Map<Overlay, IOverlayView> _inViewContent = new HashMap<Overlay, IOverlayView>();
	private Map<Overlay, IOverlayView> _addedContent = new HashMap<Overlay, IOverlayView>();

	private final ContentLifecycleDelegate _lifecycleDelegate;

	private final int _horizontalChunkCount;
	private final int _verticalChunkCount;

	private int _horizontalFocusChunkIndex = -1;
	private int _verticalFocusChunkIndex = -1;
	private int _leftChunkIndex = -1;
	private int _rightChunkIndex = -1;
	private int _topChunkIndex = -1;
	private int _bottomChunkIndex = -1;
	private Window _window = Window.OUTSIDE;
	private final CollectionContext _context;
	private final Article _article;
	private final ScrollableFrameOverlay _overlay;
	private final ScrollView2D _scrollView;

	/**
	 * @param context The context.
	 * @param article The article that the overlay is being displayed in.
	 * @param scrollableOverlay The overlay object.
	 * @param signalFactory The signal factory.
	 */
	public ScrollableFrameOverlayView(CollectionContext context, Article article, ScrollableFrameOverlay scrollableOverlay, final SignalFactory signalFactory) {

		if (context == null || article == null || scrollableOverlay == null) {
			throw new IllegalArgumentException("Context, article, and overlay must not be null");
		}

		MainApplication.getApplication().getApplicationGraph().inject(this);

		_context = context;
		_article = article;
		_overlay = scrollableOverlay;

		/*
		 * Create the lifecycle delegate
		 */
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {

			@Override
			public void onInView() {

				super.onInView();

				setWindowSize(Window.IN_VIEW);
			}

			@Override
			public void onNear(int subPriority, WindowLocation location) {

				// The state has to be read before super changes it, to tell a drop from in view
				// apart from a rise from far.
				final IContentLifecycle.LifecycleState previousState = getLifecycleState();

				super.onNear(subPriority, location);

				if (previousState == IContentLifecycle.LifecycleState.IN_VIEW) {

					// Coming out of in view the scroll view may have been re-laid out, so the
					// tracked indexes are read fresh rather than trusted.
					resetChunkIndexes();
				}

				setWindowSize(Window.NEAR);
			}

			@Override
			public void onFar(int subPriority, WindowLocation location) {

				super.onFar(subPriority, location);

				setWindowSize(Window.FAR);
			}

			@Override
			public void onOutside() {

				super.onOutside();

				setWindowSize(Window.OUTSIDE);
			}

			@Override
			public void onExitFar() {

				super.onExitFar();

				/*
				 * Unload all of the content
				 */
				final Overlay[] createdOverlays = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
				for (final Overlay overlay : createdOverlays) {

					removeAndUnloadOverlay(overlay);
				}
				_inViewContent.clear();
			}

			@Override
			public void onFocus() {

				super.onFocus();

				loadVisibleContent();
				for (final IOverlayView content : _addedContent.values()) {

					if (content != null) {

						content.getLifecycleDelegate().onFocus();
					}
				}
			}

			@Override
			public void onUnfocus() {

				super.onUnfocus();

				// Stored overlay data lasts only while this view has focus.
				_overlayDataStore.clear();

				resetScrollPosition();

				for (final IOverlayView content : _addedContent.values()) {

					if (content != null) {

						content.getLifecycleDelegate().onUnfocus();
					}
				}
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState() {

				// FULL is always reported, so the lifecycle delegate never waits on this view's
				// own readiness.
				return IContentLifecycle.ReadyState.FULL;
			}
		};

		/*
		 * Create the scroll view
		 */
		_scrollView = _viewFactory.createScrollView(_context.getActivity());
		_scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
		_scrollView.setScalingEnabled(false);
		_scrollView.setDoubletapEnabled(false);
		_scrollView.addScrollListener(this);

		final int frameWidth = _overlay.bounds.width();
		final int frameHeight = _overlay.bounds.height();

		/*
		 * Determine the chunk counts
		 */
		final float horizontalChunkCount = (float) _overlay.scrollableBounds.width() / (float) frameWidth;
		final float verticalChunkCount = (float) _overlay.scrollableBounds.height() / (float) frameHeight;
		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, frameWidth, horizontalChunkCount, frameHeight, verticalChunkCount);
		_horizontalChunkCount = (int) Math.ceil(horizontalChunkCount);
		_verticalChunkCount = (int) Math.ceil(verticalChunkCount);

		// Indicators appear only when there is more than one chunk along that axis.
		_scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && _verticalChunkCount > 1);
		_scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && _horizontalChunkCount > 1);

		/*
		 * Bring the scroll view into position
		 */
		resetScrollPosition();

		/*
		 * Initialise the chunk indexes
		 */
		onScrollChanged(_scrollView, -_overlay.scrollableBounds.left, -_overlay.scrollableBounds.top, 0, 0);
	}

	/**
	 * Resets the scroll view position to the scrollable overlay's position.
	 */
	private void resetScrollPosition() {

		/*
		 * Bring the scroll view into position
		 */
		_scrollView.finishAnimation();
		_scrollView.scrollToScaledPosition(-_overlay.scrollableBounds.left, -_overlay.scrollableBounds.top, false, true);
	}

	/**
	 * Resets the chunk indexes based on the current scroll position. Used for
	 * initialising the location of the indexes when a relayout of the scroll
	 * view occurs.
	 */
	private void resetChunkIndexes() {

		_topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
		_bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
		_leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
		_rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		_horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
		_verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);

		// Focus has to sit inside the visible span, or the window calculations would be centred
		// off screen.
		if (_horizontalFocusChunkIndex > _rightChunkIndex) {

			throw new IllegalStateException("Horizontal focus " + _horizontalFocusChunkIndex + " did not fall between " + _leftChunkIndex + " and " + _rightChunkIndex);

		} else if (_verticalFocusChunkIndex > _bottomChunkIndex) {

			throw new IllegalStateException("Vertical focus " + _verticalFocusChunkIndex + " did not fall between " + _topChunkIndex + " and " + _bottomChunkIndex);
		}
	}

	/**
	 * Sets the size of the in view, near and far windows. This triggers an
	 * recalculation in both the visible and displayed content.
	 * @param window The size of the window.
	 */
	private void setWindowSize(Window window) {

		_window = window;
		loadVisibleContent();
		loadDisplayedContent();
	}

	@Override
	public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {

		boolean focusPositionChanged = false;

		/*
		 * Horizontal updating
		 */

		final int leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
		final int rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

		// Focus moves only when the focus chunk leaves the visible span, giving hysteresis: small
		// scrolls within the viewport do not reload the windows.
		if (leftChunkIndex > _horizontalFocusChunkIndex) {

			_horizontalFocusChunkIndex = leftChunkIndex;
			// The other axis is re-read from the inner region whenever focus jumps, so both
			// indexes describe the same chunk.
			_verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
			focusPositionChanged = true;
		} else if (rightChunkIndex < _horizontalFocusChunkIndex) {

			_horizontalFocusChunkIndex = rightChunkIndex;
			_verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
			focusPositionChanged = true;
		}

		/*
		 * Vertical updating
		 */

		final int topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
		final int bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);

		if (topChunkIndex > _verticalFocusChunkIndex) {

			_verticalFocusChunkIndex = topChunkIndex;
			_horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
			focusPositionChanged = true;
		} else if (bottomChunkIndex < _verticalFocusChunkIndex) {

			_verticalFocusChunkIndex = bottomChunkIndex;
			_horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
			focusPositionChanged = true;
		}

		/*
		 * Check on visible region chunks changes
		 */

		boolean visibleWindowChanged = false;

		// Visible content is recalculated only when an edge chunk changes, not on every pixel of
		// scroll.
		if (leftChunkIndex != _leftChunkIndex
				|| rightChunkIndex != _rightChunkIndex
				|| topChunkIndex != _topChunkIndex
				|| bottomChunkIndex != _bottomChunkIndex) {

			_leftChunkIndex = leftChunkIndex;
			_rightChunkIndex = rightChunkIndex;
			_topChunkIndex = topChunkIndex;
			_bottomChunkIndex = bottomChunkIndex;
			visibleWindowChanged = true;
		}

		/*
		 * Update content loading
		 */
		if (visibleWindowChanged) {

			loadVisibleContent();
		}
		if (focusPositionChanged) {

			loadDisplayedContent();
		}
	}

	@Override
	public void onScrollEnd(ScrollView2D.Direction xDirection, ScrollView2D.Direction yDirection) {

		/*
		 * Unused
		 */
	}

	@Override
	public void onImmediateScreenEnter() {

		DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "onImmediateScreenEnter %s : %d : %s", getClass().getSimpleName(), hashCode(), _overlay.id);

		final List<Overlay> visibleContent = getVisibleContent();

		for (int i = 0; i < visibleContent.size(); i++) {

			final Overlay overlay = visibleContent.get(i);
			final IOverlayView content = _addedContent.get(overlay);

			if (content instanceof OnImmediateScreenChangeListener) {

				((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
			}
		}
	}

	@Override
	public void onImmediateScreenExit() {
		/*
		 * Unused
		 */
	}

	/**
	 * Triggers the loading and unloading of content in the visible window.
	 */
	private void loadVisibleContent() {

		// Visibility is tracked only in the IN_VIEW window. In every other state the in-view set
		// is emptied without sending exit events.
		if (_window.inView < 1) {

			/*
			 * We don't need to pay attention to visibility unless this view is
			 * inside the inView window.
			 */

			_inViewContent.clear();

		} else {

			final List<Overlay> visibleContent = getVisibleContent();

			/*
			 * Trigger exit on content that is no longer visible.
			 */

			final Overlay[] keys = _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()]);

			for (final Overlay overlay : keys) {

				if (visibleContent.contains(overlay)) {

					continue;
				}

				final IOverlayView content = _inViewContent.get(overlay);

				/*
				 * Exit the content
				 */
				if (content instanceof OnImmediateScreenChangeListener) {

					((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
				}

				/*
				 * Unload the content
				 */
				_inViewContent.remove(overlay);
			}

			/*
			 * Add any new visible content
			 */
			for (int i = 0; i < visibleContent.size(); i++) {

				final Overlay overlay = visibleContent.get(i);
				final IOverlayView content = _inViewContent.get(overlay);

				if (content != null) {

					/*
					 * This content was already in view
					 */
					continue;
				}

				/*
				 * Add the content
				 */
				final IOverlayView addedView = _addedContent.get(overlay);

				/*
				 * Enter the content
				 */
				if (addedView instanceof OnImmediateScreenChangeListener) {

					((OnImmediateScreenChangeListener) addedView).onImmediateScreenEnter();
				}

				/*
				 * Set the view to be visible
				 */
				if (addedView.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {

					addedView.getLifecycleDelegate().onInView();
				}

				/*
				 * Add the content to the in view content map
				 */
				_inViewContent.put(overlay, addedView);
			}
		}
	}

	/**
	 * Gets the overlays that are in view given the current views chunks,
	 * creating any that have not been created yet.
	 */
	private List<Overlay> getVisibleContent() {

		final List<Overlay> visibleContent = new ArrayList<Overlay>();

		// Chunk indexes from the scroll view are used as they are, so they must lie within
		// overlayChunkGrid.
		for (int horizontalIndex = _leftChunkIndex; horizontalIndex <= _rightChunkIndex; horizontalIndex++) {

			for (int verticalIndex = _topChunkIndex; verticalIndex <= _bottomChunkIndex; verticalIndex++) {

				final Overlay[] chunk = _overlay.overlayChunkGrid[horizontalIndex][verticalIndex];

				createAndPlaceOverlays(chunk);

				// An overlay that spans several chunks appears in each of them, so duplicates are
				// skipped.
				for (final Overlay overlay : chunk) {

					if (_addedContent.containsKey(overlay)) {

						if (!visibleContent.contains(overlay)) {

							visibleContent.add(overlay);
						}
					}
				}
			}
		}

		return visibleContent;
	}

	/**
	 * Reloads the scrollable overlay in-view, near, far and outside content.
	 * Any added content outside of these ranges is unloaded.
	 */
	private void loadDisplayedContent() {

		final Map<Overlay, IOverlayView> addedContent = new HashMap<Overlay, IOverlayView>();
		// A window of 0 gives -1, so no chunk is close enough to be in view; IN_VIEW's 1 gives 0,
		// the focus chunk only. For NEAR the distances are -1, 0, 1, 2.
		final int inViewDistance = _window.inView - 1;
		final int nearDistance = inViewDistance + _window.near;
		final int farDistance = nearDistance + _window.far;
		// Each distance is cumulative: an overlay's ring is the first whose limit covers its
		// distance, so the checks below must stay in this order.
		final int outsideDistance = farDistance + _window.outside;
		final WindowLocation location = _lifecycleDelegate.getWindowLocation();

		final int horizontalStartIndex = Math.max(0, _horizontalFocusChunkIndex - outsideDistance);
		final int horizontalEndIndex = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + outsideDistance);
		final int verticalStartIndex = Math.max(0, _verticalFocusChunkIndex - outsideDistance);
		final int verticalEndIndex = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + outsideDistance);

		for (int x = horizontalStartIndex; x <= horizontalEndIndex; x++) {

			for (int y = verticalStartIndex; y <= verticalEndIndex; y++) {

				final Overlay[] overlaysAtPosition = _overlay.overlayChunkGrid[x][y];

				if (overlaysAtPosition == null || overlaysAtPosition.length == 0) {

					continue;
				}

				createAndPlaceOverlays(overlaysAtPosition);

				final int xDistance = Math.abs(_horizontalFocusChunkIndex - x);
				final int yDistance = Math.abs(_verticalFocusChunkIndex - y);
				// Chebyshev distance: a diagonal neighbour counts as distance 1, so each window is
				// a square of chunks around the focus chunk.
				final int distance = Math.max(xDistance, yDistance);

				for (final Overlay overlay : overlaysAtPosition) {

					final IOverlayView content = _addedContent.get(overlay);

					if (content == null) {

						continue;
					}

					// Overlays already entered as visible keep their state, so a focus change
					// never demotes content that is still on screen.
					if (_inViewContent.containsKey(overlay)) {

						addedContent.put(overlay, content);

					} else if (distance <= inViewDistance) {

						if (!addedContent.containsKey(overlay)) {

							addedContent.put(overlay, content);

							if (content.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {

								content.getLifecycleDelegate().onInView();
							}
						}

					} else if (distance <= nearDistance) {

						if (!addedContent.containsKey(overlay)) {

							addedContent.put(overlay, content);

							// The sub-priority counts from the start of the near ring. With
							// IN_VIEW windows a chunk at distance 1 gets 0.
							content.getLifecycleDelegate().onNear(distance - _window.inView, location);
						}

					} else if (distance <= farDistance) {

						if (!addedContent.containsKey(overlay)) {

							addedContent.put(overlay, content);
							// As with near, the sub-priority is counted from the start of the far
							// ring.
							content.getLifecycleDelegate().onFar(distance - _window.inView - _window.near, location);
						}

					} else if (distance <= outsideDistance) {

						if (!addedContent.containsKey(overlay)) {

							addedContent.put(overlay, content);
							content.getLifecycleDelegate().onOutside();
						}
					}
				}
			}
		}

		/*
		 * Unload any content that hasn't remained inside the windows
		 */

		final Overlay[] overlays = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);

		for (final Overlay overlay : overlays) {

			if (!addedContent.containsKey(overlay)) {

				removeAndUnloadOverlay(overlay);
			}
		}

		// The map is swapped only after unloading, because removeAndUnloadOverlay looks overlays
		// up in the old map.
		_addedContent = addedContent;
	}

	/**
	 * Adds the overlays.
	 */
	private void createAndPlaceOverlays(Overlay[] overlays) {

		int currentZLevel = -1;

		// Overlays are walked from last to first and each is inserted at the index of the one
		// placed after it, so array order becomes z order with the first overlay lowest.
		for (int i = overlays.length - 1; i >= 0; i--) {

			final int nextZLevel = createAndPlaceOverlay(overlays[i], currentZLevel);

			// A -1 result means the overlay was not added or placed, so the previous index is kept
			// as the insertion point.
			if (nextZLevel != -1) {

				currentZLevel = nextZLevel;
			}
		}
	}

	/**
	 * Adds the given overlay to the scroll view at the given z level. If -1 is
	 * passed as the level, it will be added on to the top of the scroll view.
	 * @param overlay The overlay.
	 * @param zLevel The z level to add the view at. If -1 is passed, it will
	 * 				 be put on top.
	 * @return The index of the view in the scroll view, or -1 if it was not added.
	 */
	private int createAndPlaceOverlay(Overlay overlay, int zLevel) {

		int index = -1;

		if (zLevel < -1) {

			throw new IllegalArgumentException("Unsupported z level " + zLevel);
		}

		/*
		 * Check if the content is already created
		 */
		if (_addedContent.containsKey(overlay)) {

			final IOverlayView content = _addedContent.get(overlay);
			final View contentView = content.getView();
			// An existing view's index is returned so that new siblings in the same chunk go
			// beneath it.
			index = _scrollView.getContentView().indexOfChild(contentView);

		} else {
			/*
			 * Factory the content
			 */
			final IOverlayView content = _overlayFactory.contentForOverlay(_context, _article, overlay, this);

			if (content != null) {

				// Content without bounds is dropped: it is never added, so the factory will be
				// asked for it again on the next pass.
				if (overlay.bounds == null) {

					DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Missing bounds for overlay %s", overlay.id);

				} else {
					/*
					 * Position the view
					 */
					final View contentView = content.getView();
					final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(overlay.bounds.width(), overlay.bounds.height());
					// Children are laid out relative to the scrollable content's origin, so
					// overlay bounds are shifted by the scrollable bounds' top-left corner.
					params.leftMargin = overlay.bounds.left - _overlay.scrollableBounds.left;
					params.topMargin = overlay.bounds.top - _overlay.scrollableBounds.top;

					contentView.setLayoutParams(params);

					if (zLevel == -1) {

						zLevel = _scrollView.getContentView().getChildCount();
					}

					_scrollView.addView(contentView, zLevel);

					_addedContent.put(overlay, content);

					/*
					 * If this view is focused give the new content immediate
					 * focus.
					 */
					if (_lifecycleDelegate.isFocused()) {

						content.getLifecycleDelegate().onFocus();
					}

					index = zLevel;
				}
			}
		}

		return index;
	}

	/**
	 * Removes an overlay from the scroll view.
	 * @param overlay The overlay.
	 */
	private void removeAndUnloadOverlay(Overlay overlay) {

		if (_addedContent.containsKey(overlay)) {

			/*
			 * Clean up if we were in view
			 */
			_inViewContent.remove(overlay);

			/*
			 * Remove from the added content cache.
			 */
			final IOverlayView content = _addedContent.remove(overlay);
			final View contentView = content.getView();
			_scrollView.removeView(contentView);

			content.getLifecycleDelegate().onExitFar();
		}
	}

	/*
	 * IOverlayDataStore
	 */

	@Override
	public void storeDataForOverlay(Overlay key, Object data) {

		// Storing null deletes the key, so retrieval cannot tell stored null apart from absent
		// data.
		if (data != null) {

			_overlayDataStore.put(key, data);

		} else {

			_overlayDataStore.remove(key);
		}
	}

	@Override
	public Object retrieveDataForOverlay(Overlay key) {

		return _overlayDataStore.get(key);
	}

	/*
	 * IOverlayView
	 */

	@Override
	public View getView() {

		return _scrollView;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {

		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {

		// True if any loaded child accepted the layer type.
		boolean responds = false;

		for (final IOverlayView kid : _addedContent.values()) {

			if (kid.setLayerType(layerType)) {

				responds = true;
			}
		}

		return responds;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {

		final Window window;

		switch (state) {

			case IN_VIEW:
				window = Window.IN_VIEW;
				break;

			case NEAR:
				window = Window.NEAR;
				break;

			case FAR:
				window = Window.FAR;
				break;

			// Outside and exit-far states count as no memory, even though content in the outside
			// ring stays loaded.
			case OUTSIDE:
			case EXIT_FAR:
				return 0;

			default:
				throw new IllegalArgumentException("Unhandled state: " + state);
		}

		int memory = 0;

		// This map exists only to count each overlay once when it spans several chunks.
		final Map<Overlay, IOverlayView> addedContent = new HashMap<Overlay, IOverlayView>();
		final int inViewDistance = window.inView - 1;
		final int nearDistance = inViewDistance + window.near;
		final int farDistance = nearDistance + window.far;

		// Only the rings up to far are counted, and only for content that is already loaded;
		// unloaded overlays add nothing.
		final int horizontalStartIndex = Math.max(0, _horizontalFocusChunkIndex - farDistance);
		final int horizontalEndIndex = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + farDistance);
		final int verticalStartIndex = Math.max(0, _verticalFocusChunkIndex - farDistance);
		final int verticalEndIndex = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + farDistance);

		for (int x = horizontalStartIndex; x <= horizontalEndIndex; x++) {

			for (int y = verticalStartIndex; y <= verticalEndIndex; y++) {

				final Overlay[] overlaysAtPosition = _overlay.overlayChunkGrid[x][y];

				if (overlaysAtPosition == null || overlaysAtPosition.length == 0) {

					continue;
				}

				final int xDistance = Math.abs(_horizontalFocusChunkIndex - x);
				final int yDistance = Math.abs(_verticalFocusChunkIndex - y);
				final int distance = Math.max(xDistance, yDistance);

				for (final Overlay overlay : overlaysAtPosition) {

					final IOverlayView content = _addedContent.get(overlay);

					if (content == null) {

						continue;
					}

					if (distance <= inViewDistance) {

						if (!addedContent.containsKey(overlay)) {

							addedContent.put(overlay, content);
							memory += content.getMemoryEstimate(IContentLifecycle.LifecycleState.IN_VIEW);
						}

					} else if (distance <= nearDistance) {

						if (!addedContent.containsKey(overlay)) {

							addedContent.put(overlay, content);
							memory += content.getMemoryEstimate(IContentLifecycle.LifecycleState.NEAR);
						}

					} else if (distance <= farDistance) {

						if (!addedContent.containsKey(overlay)) {

							addedContent.put(overlay, content);
							memory += content.getMemoryEstimate(IContentLifecycle.LifecycleState.FAR);
						}
					}
				}
			}
		}

		return memory;
	}

	@Override
	public Overlay getData() {

		return _overlay;
	}

	@Override
	public Article getArticle() {

		return _article;
	}

}
