/*
 * Manages one state of a multi-state overlay as a view group whose children are the state's child
 * overlays, which are created lazily. Its lifecycle delegate forwards every lifecycle event to
 * those children. Whichever of onInView, onNear, onFar or onOutside comes first builds the
 * children from the store through the overlay factory. Readiness comes from two
 * ContentReadyHandlers: one drives this state's own ready state, and the other adds and removes a
 * visibility block on the children. Measuring and layout multiply each child's unscaled overlay
 * bounds by the current scaling factor, while the state's own size comes from its parent overlay's
 * bounds.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import au.com.nordario.digital.virgindestinations.articlemodel.MultiStateOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.content.ContentReadyHandler;
import au.com.nordario.digital.virgindestinations.content.IContent;
import au.com.nordario.digital.virgindestinations.content.IPlayableContent;
import au.com.nordario.digital.virgindestinations.content.IScalableContent;
import au.com.nordario.digital.virgindestinations.content.LoadPriority;
import au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegate;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayBindingActionService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages a single state for an MSO (analog to an overlay).
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {

	/**
	 * The kind of change to a state's active status.
	 */
	enum ActiveStateChange {
		BECOME_ACTIVE,
		BECOME_INACTIVE,
		NONE,
	}

	final ThreadUtils _threadUtils;
	final ArticleViewUtils _articleViewUtils;
	final OverlayFactory _overlayFactory;

	private final CollectionContext _context;
	private final Article _article;

	private final MultiStateOverlay.State _overlay;

	private final List<IContent> _children;
	private final ContentLifecycleDelegate _lifecycleDelegate;

	/**
	 * These are the last scaling values received, starting at 1, which means unscaled. onMeasure
	 * and onLayout use them, and addView passes them to children added later.
	 */
	private float _anchorScalingFactor = 1;
	private float _scalingFactor = 1;
	/**
	 * Stays null until setScalingFactor or setViewportWhenScaled provides a viewport, so children
	 * added before then are given a null viewport.
	 */
	private Rect _childViewport = null;
	private boolean _isLoaded = false;
	/**
	 * Both handlers remain null when the state has no children.
	 */
	private ContentReadyHandler _partialReadyHandler = null;
	private ContentReadyHandler _fullReadyHandler = null;


	/**
	 * Creates a view manager for a single MSO state.
	 */
	StateView(final CollectionContext context,
			  final Article article,
			  final MultiStateOverlay.State overlay,
			  final IOverlayDataStore store,
			  final OverlayFactory overlayFactory,
			  final ArticleViewUtils folioViewUtils,
			  final ThreadUtils threadUtils,
			  SignalFactory signalFactory) {
		// The collection's activity serves as this view's context.
		super(context.getActivity());

		_context = context;
		_article = article;
		_overlay = overlay;
		_overlayFactory = overlayFactory;
		_articleViewUtils = folioViewUtils;
		_threadUtils = threadUtils;
		_children = new ArrayList<IContent>();

		// Each override first runs the base delegate logic and then repeats the same call on every
		// child.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
			@Override
			public void onInView() {
				super.onInView();

				DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _article.getId(),
						_overlay.id);

				// The first of the four loading callbacks builds the children. Later calls return
				// at once because _isLoaded is already true.
				initializeChildOverlays(store);

				for (final IContent kid : _children) {
					kid.getLifecycleDelegate().onInView();
				}

			}

			@Override
			public void onNear(int scrollDirec, WindowLocation loc) {
				super.onNear(scrollDirec, loc);

				DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", scrollDirec,
						_article.getId(), _overlay.id);

				initializeChildOverlays(store);

				for (final IContent kid : _children) {
					kid.getLifecycleDelegate().onNear(scrollDirec, loc);
				}
			}

			@Override
			public void onFar(int scrollDirec, WindowLocation loc) {
				super.onFar(scrollDirec, loc);

				DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", scrollDirec,
						_article.getId(), _overlay.id);

				initializeChildOverlays(store);

				for (final IContent kid : _children) {
					kid.getLifecycleDelegate().onFar(scrollDirec, loc);
				}
			}

			@Override
			public void onOutside() {
				super.onOutside();

				DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _article.getId(),
						_overlay.id);

				initializeChildOverlays(store);

				for (final IContent kid : _children) {
					kid.getLifecycleDelegate().onOutside();
				}
			}

			@Override
			public void onExitFar() {
				super.onExitFar();

				DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _article.getId(),
						_overlay.id);

				// onExitFar, onFocus and onUnfocus do not build children, so if they arrive before
				// any loading callback they iterate an empty list.
				for (final IContent kid : _children) {
					kid.getLifecycleDelegate().onExitFar();
				}
			}

			@Override
			public void onFocus() {
				super.onFocus();

				DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _article.getId(),
						_overlay.id);

				for (final IContent kid : _children) {
					kid.getLifecycleDelegate().onFocus();
				}
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();

				DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _article.getId(),
						_overlay.id);

				for (final IContent kid : _children) {
					kid.getLifecycleDelegate().onUnfocus();
				}
			}

			@Override
			protected void setContentVisibility(Object obj, int v) {
				// Only VISIBLE and INVISIBLE are accepted, and anything else, such as GONE,
				// throws. The state's visibility is copied onto its children as a blocker keyed by
				// this view, so hiding the state also blocks its children.
				switch (v) {
					case VISIBLE:
						for (final IContent child : _children) {
							child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
						}
						break;
					case INVISIBLE:
						for (final IContent child : _children) {
							child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
						}
						break;
					default: throw new IllegalStateException("Unhandled visibility type: " + v);
				}
				// The base delegate is updated only after the children have been blocked or
				// unblocked.
				super.setContentVisibility(obj, v);
			}

		};
	}

	/**
	 * The state's name is its overlay id.
	 */
	public String getName() {
		return _overlay.id;
	}

	/**
	 * Creates the views for child overlays and sets up the partial and full
	 * ready handlers for this state.
	 */
	private synchronized void initializeChildOverlays(IOverlayDataStore store) {
		// The method is synchronized on this view and sets the flag before building, so the
		// children are created only once even if lifecycle calls arrive on different threads.
		// Nothing resets _isLoaded.
		if (!_isLoaded) {
			_isLoaded = true;

			if (_overlay.children != null) {
				// Children are kept in the same order as the overlay's child list.
				for (final Overlay childOverlay : _overlay.children) {
					IOverlayView content = _overlayFactory.contentForOverlay(_context, _article,
							childOverlay, store);

					// Skip overlays the factory could not create content for
					if (content != null) {
						_children.add(content);
						View view = content.getView();

						// Add each child view positioned at its overlay bounds
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								childOverlay.bounds.width(), childOverlay.bounds.height());
						// The layout params store unscaled overlay bounds, which onMeasure and
						// onLayout scale on every pass. For example, left 100 and width 200 at
						// factor 1.5 lay out from 150 to 450.
						params.leftMargin = childOverlay.bounds.left;
						params.topMargin = childOverlay.bounds.top;
						// This two-argument addView routes into the three-argument override below,
						// so each new child receives the current scale before it is attached.
						addView(view, params);
					}
				}
			}

			// If the factory created no children, the state becomes FULL immediately and no ready
			// handlers are created.
			if (_children.isEmpty()) {
				// Nothing to wait for when there are no children
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
			}
			else {
				// Set initial visibility block on all child loaded overlays
				for (final IContent child : _children) {
					// The block is keyed by the children list, not by StateView.this as in
					// setContentVisibility, so the loading block and the state-visibility block
					// are added and removed independently.
					child.getLifecycleDelegate().addVisibilityBlocker(_children);
				}

				// Rules for handling the partially loaded children overlays
				_partialReadyHandler = new ContentReadyHandler(this, _children,
						new ContentReadyHandler.ContentReadyListener() {
					@Override
					public void onShowContent(Object obj) {
						// The handler watching PARTIAL readiness is the one that moves this state
						// to FULL, and its hide callback moves the state back to NONE.
						_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
					}

					@Override
					public void onHideContent(Object obj) {
						_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
					}
				}, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

				// Rules for handling the fully loaded children overlays
				_fullReadyHandler = new ContentReadyHandler(this, _children,
						new ContentReadyHandler.ContentReadyListener() {
					@Override
					public void onShowContent(Object obj) {
						// Lifts the initial loading block from every child together, and
						// onHideContent puts it back.
						for (final IContent child : _children) {
							child.getLifecycleDelegate().removeVisibilityBlocker(_children);
						}
					}

					@Override
					public void onHideContent(Object obj) {
						for (final IContent child : _children) {
							child.getLifecycleDelegate().addVisibilityBlocker(_children);
						}
					}
				}, IContentLifecycle.ReadyState.FULL, _threadUtils);
			}
		}
	}

	/**
	 * Registers each child overlay with the binding service.
	 * 
	 * @param bindingService the OBAS
	 */
	void registerChildrenForBinding(final OverlayBindingActionService bindingService) {
		// The cast holds because _children is filled only from contentForOverlay results. Before
		// the children are built the list is empty, so nothing is registered.
		for (IContent child : _children) {
			IOverlayView overlayView = (IOverlayView)child;
			bindingService.registerOverlay(overlayView.getArticle(), overlayView.getData(),
					overlayView.getView());
		}
	}

	/**
	 * Unregisters each child overlay for binding.
	 * 
	 * @param bindingService the OBAS
	 */
	void unregisterChildrenForBinding(final OverlayBindingActionService bindingService) {
		for (IContent child : _children) {
			final IOverlayView overlayView = (IOverlayView)child;
			bindingService.unregisterOverlay(overlayView.getArticle(), overlayView.getData());
		}
	}

	/**
	 * Handles the change in focus for a state, pausing playable children when
	 * it is about to become inactive.
	 * 
	 * @param change the direction of the state change
	 */
	void onStateTransitionBegin(ActiveStateChange change) {
		// BECOME_ACTIVE focuses the state, and NONE unfocuses it.
		switch (change) {
			case BECOME_ACTIVE:
				_lifecycleDelegate.onFocus();
				break;
			// Becoming inactive only pauses playable children. It neither unfocuses the state nor
			// touches children that cannot play.
			case BECOME_INACTIVE:
				// Pause any playback in children before the state becomes inactive
				for (IContent child : _children) {
					if (child instanceof IPlayableContent) {
						IPlayableContent playableChild = (IPlayableContent)child;
						playableChild.getPlayDelegate().pause();
					}
				}
				break;
			case NONE:
				_lifecycleDelegate.onUnfocus();
				break;
		}
	}

	@Override
	public ContentLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// This returns true if at least one child accepts the layer type. For example, if two
		// children return false and true, the result is true, and every child is still asked.
		boolean responds = false;

		// The return value represents if any of the children respond to a layer
		// type change; if one does, this state responds
		for (IContent child : _children) {
			final IOverlayView overlayContent = (IOverlayView)child;
			if (overlayContent.setLayerType(layerType)) {
				responds = true;
			}
		}

		return responds;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState contentState) {
		// The estimate is the sum over the children, so it is 0 before they are built.
		int memoryEstimate = 0;

		for (IContent child : _children) {
			memoryEstimate += child.getMemoryEstimate(contentState);
		}

		return memoryEstimate;
	}

	///////////////////////////////////////////////////////////////////////////
	// Measuring, Drawing, and Scaling
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void setScalingFactor(
			float anchorScalingFactor,
			float currentScalingFactor,
			Rect viewport,
			boolean scaleEnded) {
		// Only propagate to children when the scale has ended or the factor
		// has changed
		if (scaleEnded || currentScalingFactor != _scalingFactor) {
			// Values are stored and pushed down only when the scale has ended or the factor
			// changed. Repeated mid-gesture calls with the same factor stop here, while an ended
			// scale always propagates.
			_anchorScalingFactor = anchorScalingFactor;
			_childViewport = viewport;
			_scalingFactor = currentScalingFactor;

			// Walks the attached child views and passes the call only to those that implement
			// IScalableContent.
			final int childCount = getChildCount();
			for (int index = 0; index < childCount; index++) {
				final View childView = getChildAt(index);
				if (childView instanceof IScalableContent) {
					final IScalableContent scalableChild = (IScalableContent)childView;
					scalableChild.setScalingFactor(anchorScalingFactor, currentScalingFactor,
							viewport, scaleEnded);
				}
			}
		}
	}

	@Override
	public void setViewportWhenScaled(
			Rect viewport,
			boolean isViewInMotion) {
		// Unlike setScalingFactor, this always stores the viewport and forwards it, with no check
		// for change.
		_childViewport = viewport;

		final int childCount = getChildCount();
		for (int index = 0; index < childCount; index++) {
			final View childView = getChildAt(index);
			if (childView instanceof IScalableContent) {
				final IScalableContent scalableChild = (IScalableContent)childView;
				scalableChild.setViewportWhenScaled(_childViewport, isViewInMotion);
			}
		}
	}

	@Override
	public void addView(
			View child,
			int index,
			LayoutParams params) {
		// New children may not have the core scaling factor data set (e.g.
		// views added after scaling begins)
		if (child instanceof IScalableContent) {
			final IScalableContent scalableChild = (IScalableContent)child;
			// Before any scaling has happened, this passes 1, 1 and a null viewport.
			scalableChild.setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport,
					true);
		}

		super.addView(child, index, params);
	}

	@Override
	protected void onMeasure(
			int widthMeasureSpec,
			int heightMeasureSpec) {
		for (IContent content : _children) {
			// Measure the children content views with scaled dimensions
			View contentView = content.getView();
			LayoutParams params = contentView.getLayoutParams();
			// Sizes are given as exact specs. For example, a width of 200 at factor 1.25 measures
			// exactly 250 pixels.
			int measureWidth = Math.round(_scalingFactor * params.width);
			int measureHeight = Math.round(_scalingFactor * params.height);
			contentView.measure(MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));
		}

		// The state's own size is the parent overlay's bounds scaled by the same factor, and the
		// incoming measure specs are ignored.
		int width = Math.round(_overlay.parent.bounds.width() * _scalingFactor);
		int height = Math.round(_overlay.parent.bounds.height() * _scalingFactor);

		// Set the overall measured dimensions using the scaled parent overlay
		// dimensions
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(
			boolean changed,
			int l,
			int t,
			int r,
			int b) {
		for (IContent content : _children) {
			View view = content.getView();

			// Gone children are not laid out; the others are placed at their
			// scaled margins and size
			if (view.getVisibility() != GONE) {
				LayoutParams params = view.getLayoutParams();
				// Children built by initializeChildOverlays always have RelativeLayout params, and
				// any child with other params is not placed.
				if (params instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)params;
					int left = Math.round(rlp.leftMargin * _scalingFactor);
					int top = Math.round(rlp.topMargin * _scalingFactor);
					int right = Math.round((rlp.leftMargin + rlp.width) * _scalingFactor);
					int bottom = Math.round((rlp.topMargin + rlp.height) * _scalingFactor);
					// Positions are relative to this view and are computed from margins and sizes,
					// so the l, t, r and b arguments are not used.
					view.layout(left, top, right, bottom);
				}
			}
		}
	}

	/**
	 * Resets the state so that it doesn't keep leftovers from previous
	 * transitions.
	 */
	void resetToInitialState() {
		// Reset the state's alpha
		setAlpha(1.0f);
	}
}
