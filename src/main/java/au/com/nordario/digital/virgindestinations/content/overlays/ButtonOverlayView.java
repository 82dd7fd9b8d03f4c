/*
 * An image button overlay that renders a normal and a pressed bitmap asynchronously and shows them
 * through a state list drawable. The lifecycle delegate drives loading: NEAR and IN_VIEW start
 * rendering, while FAR, OUTSIDE and EXIT_FAR unload; exit-far also saves the pressed flag into the
 * overlay data store, which the constructor reads back. Touches reach the button through the
 * gesture and double-tap listeners it hands out, not through onTouchEvent. Those listeners set the
 * pressed state and send CLICK or DOUBLECLICK on the event signal. Match bindings on "selected"
 * and StartOverlayAction let bound overlays set the pressed state and trigger clicks from outside.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import au.com.nordario.digital.virgindestinations.analytics.OverlayTracker;
import au.com.nordario.digital.virgindestinations.articlemodel.ButtonOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.IOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.MatchOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.StartOverlayAction;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnDoubleTapListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.content.AbstractRenderer;
import au.com.nordario.digital.virgindestinations.content.IContent;
import au.com.nordario.digital.virgindestinations.content.RendererFactory;
import au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegate;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.IBindableOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.IOverlayActionTarget;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayBindingActionService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.image.RefCountedBitmap;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;

public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, HasOnDoubleTapListener, HasOnGestureListener, IContent,
		IBindableOverlayView, IOverlayActionTarget
{
	// UI fields
	private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
	/**
	 * Pressed state captured in onDown before the button is forced pressed, so a scroll, scale or
	 * double tap can put it back.
	 */
	private boolean _isPressedBeforeOnDown = false;
	/**
	 * Set once the current gesture is consumed (long press, scroll, scale, double tap or a sent
	 * click); onUp sends CLICK only while it is still false.
	 */
	private boolean _gestureHandled;

	// Renderer / asset management
	private AbstractRenderer _upStateRenderer = null;
	/**
	 * Non-null from the start of a render until unloadAssets, which stops loadAssets from starting
	 * a second render for the same state.
	 */
	private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
	/**
	 * Held by this view once rendering succeeds; unloadAssets releases it and sets it to null.
	 */
	private RefCountedBitmap _upStateBitmap = null;

	private AbstractRenderer _downStateRenderer = null;
	private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
	private RefCountedBitmap _downStateBitmap = null;

	// statistics
	private OverlayTracker _tracker = null;

	// Context
	private final SignalFactory _signalFactory;
	private final ThreadUtils _threadUtils;
	private final OverlayBindingActionService _bindingService;
	private final RendererFactory _rendererFactory;

	/**
	 * Copy of the last value given to setPressed, read back by onWindowFocusChanged.
	 */
	private boolean _pressed;

	private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
	private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
	private final Article _article;
	private final ButtonOverlay _overlay;
	/**
	 * When true, lifting the finger does not clear the pressed look, so a matching binding through
	 * handleMatch can keep it.
	 */
	private final boolean _hasMatchBinding;
	private ContentLifecycleDelegate _lifecycleDelegate;
	/**
	 * Estimated bytes of both asset bitmaps, computed once and reported by getMemoryEstimate.
	 */
	private final int _memoryEstimate;

	// Construction
	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Create a new Button.
	 */
	ButtonOverlayView(CollectionContext collectionContext, Article article, ButtonOverlay overlay, final IOverlayDataStore dataStore,
			RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils)
	{
		super(collectionContext.getActivity());

		_bindingService = collectionContext.getOverlayBindingActionService();
		_rendererFactory = rendererFactory;
		_signalFactory = signalFactory;
		_threadUtils = threadUtils;
		_propertyChangeSignal = _signalFactory.createSignal();
		_eventSignal = _signalFactory.createSignal();

		_article = article;
		_overlay = overlay;
		_tracker = new OverlayTracker(overlay, article, collectionContext.getCollectionElement());

		if (overlay.contentDescriptionForAutomation != null)
		{
			setContentDescription(overlay.contentDescriptionForAutomation);
		}

		// A null bindings list, or one with no MatchOverlayBinding, leaves this false.
		boolean hasMatchBinding = false;
		if (_overlay.bindings != null)
		{
			for (IOverlayBinding binding : _overlay.bindings)
			{
				if (binding instanceof MatchOverlayBinding)
				{
					hasMatchBinding = true;
					break;
				}
			}
		}
		_hasMatchBinding = hasMatchBinding;

		// A transparent background, FIT_XY and zero padding make the bitmap fill the view bounds
		// exactly.
		setBackgroundColor(Color.TRANSPARENT);
		setScaleType(ImageView.ScaleType.FIT_XY);
		setPadding(0, 0, 0, 0);

		initializeGestureDetector();
		// A renderer exists only for an asset the overlay defines; a missing asset leaves its
		// renderer null, and allBitmapsAreLoaded counts that state as loaded.
		if (_overlay.normalAsset != null)
		{
			_upStateRenderer = _rendererFactory.rendererForAsset(article, _overlay.normalAsset);
		}

		if (_overlay.downAsset != null)
		{
			_downStateRenderer = _rendererFactory.rendererForAsset(article, _overlay.downAsset);
		}

		// Applies a stored pressed flag if the store holds a Boolean for this overlay; anything
		// else leaves the button as it is.
		restoreFromDataStore(dataStore);

		// Moves toward view call super before loadAssets, and moves away call unloadAssets before
		// super.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory)
		{
			@Override
			public void onNear(int windowSize, WindowLocation windowLocation)
			{
				super.onNear(windowSize, windowLocation);
				loadAssets();
			}

			@Override
			public void onInView()
			{
				super.onInView();
				loadAssets();
			}

			@Override
			public void onFar(int windowSize, WindowLocation windowLocation)
			{
				unloadAssets();
				super.onFar(windowSize, windowLocation);
			}

			@Override
			public void onOutside()
			{
				unloadAssets();
				super.onOutside();

			}

			@Override
			public void onExitFar()
			{
				unloadAssets();
				// Saves the pressed flag so a later view for the same overlay gets it back through
				// restoreFromDataStore.
				storeIntoDataStore(dataStore);
				super.onExitFar();
			};
		};

		restoreFromDataStore(dataStore);

		// Example: a normal asset with no down asset gives the normal bitmap's estimate plus 0.
		int estimate = (_overlay.normalAsset == null) ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.normalAsset.size.width,
				_overlay.normalAsset.size.height);
		estimate += (_overlay.downAsset == null) ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.downAsset.size.width,
				_overlay.downAsset.size.height);

		_memoryEstimate = estimate;
	}

	private void initializeGestureDetector()
	{
		_gestureListener = new OnGestureListener.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
				// Recorded before forcing pressed, so a gesture that turns into a scroll, scale or
				// double tap can restore the earlier state.
				_isPressedBeforeOnDown = ButtonOverlayView.this.isPressed();
				_gestureHandled = false;
				ButtonOverlayView.this.setPressed(true);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
				_gestureHandled = true;
			}

			@Override
			public boolean onUp(MotionEvent e)
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");

				// With a match binding the button stays shown as pressed after release, leaving
				// the state to handleMatch.
				if (!_hasMatchBinding)
				{
					ButtonOverlayView.this.setPressed(false);
				}

				// Example: down then up gives one CLICK; down, long press, then up gives none,
				// because onLongPress already set the flag.
				if (_gestureHandled == false)
				{
					dispatchEvent(OnEventOverlayBinding.Type.CLICK);
					_gestureHandled = true;
				}
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
				if (!_hasMatchBinding)
				{
					ButtonOverlayView.this.setPressed(false);
				}
				return true;
			}

			@Override
			public void onCancel()
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
			}

			@Override
			public ScrollDescriptor canScroll(Vector2D scrollVector)
			{
				// A scroll is not a tap: it restores the earlier pressed state and marks the
				// gesture handled so that onUp sends no click.
				ButtonOverlayView.this.setPressed(_isPressedBeforeOnDown);
				_gestureHandled = true;
				return null;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
				// A double tap is not a click: restore the previous pressed state, send DOUBLECLICK and swallow the gesture.
				ButtonOverlayView.this.setPressed(_isPressedBeforeOnDown);
				_gestureHandled = true;
				dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
				return true;
			}
		};
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		// A pinch is treated like a scroll: it restores the earlier pressed state and stops onUp
		// from sending a click.
		setPressed(_isPressedBeforeOnDown);
		_gestureHandled = true;
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		return false;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		// Empty
	}

	/**
	 * When every needed bitmap is present it only reports FULL. Otherwise it passes the delegate's
	 * current load priority to each renderer on every call and starts a render only where no
	 * future is pending.
	 */
	private void loadAssets()
	{
		if (allBitmapsAreLoaded())
		{
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		}
		else
		{
			if (_upStateRenderer != null)
			{
				_upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());

				if (_upStateFuture == null)
				{
					_upStateFuture = startRendering(_upStateRenderer);
				}
			}

			if (_downStateRenderer != null)
			{
				_downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());

				if (_downStateFuture == null)
				{
					_downStateFuture = startRendering(_downStateRenderer);
				}
			}
		}
	}

	/**
	 * The renderer identifies which state a result belongs to. A null result is stored as it is,
	 * so allBitmapsAreLoaded stays false for that asset. The drawable is built on the UI thread.
	 */
	private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer)
	{
		return renderer.renderAsync(new FutureCallback<RefCountedBitmap>()
		{
			public void onSuccess(RefCountedBitmap result)
			{
				// A result that arrives after the view has left NEAR or closer (any state declared
				// before NEAR) is released at once instead of kept.
				if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal())
				{
					if (result != null)
					{
						result.release();
					}
					return;
				}

				if (result == null)
				{
					DpsLog.w(DpsLogCategory.HYPERLINKS, "Failed to load button state! Resulting bitmap was null.");
				}

				if (renderer == _downStateRenderer)
				{
					_downStateBitmap = result;
				}
				else if (renderer == _upStateRenderer)
				{
					_upStateBitmap = result;
				}

				// The drawable is built only when every defined asset has a bitmap, so it never
				// shows just one of the two states.
				if (allBitmapsAreLoaded())
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							updateDrawable();
						}
					});
				}
			}

			public void onFailure(Throwable t)
			{
				// Cancellations come from unloadAssets and are expected, so only real failures are
				// logged.
				if (!(t instanceof CancellationException))
				{
					DpsLog.w(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
				}
			}
		});
	}

	private boolean allBitmapsAreLoaded()
	{
		// Every asset the overlay defines must have its bitmap loaded.
		return (_overlay.downAsset == null || _downStateBitmap != null) && (_overlay.normalAsset == null || _upStateBitmap != null);
	}

	private void updateDrawable()
	{
		// Shows the down bitmap while pressed and the normal bitmap otherwise
		StateListDrawable drawable = new StateListDrawable();

		// The pressed entry is added before the empty state set because StateListDrawable uses the
		// first matching entry, and an empty set matches every state.
		if (_downStateBitmap != null)
		{
			drawable.addState(new int[]
			{ android.R.attr.state_pressed }, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
		}

		if (_upStateBitmap != null)
		{
			drawable.addState(new int[] {}, new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
		}

		setImageDrawable(drawable);
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The view handles no raw touches itself; input arrives through the listeners from
		// getOnGestureListener and getOnDoubleTapListener.
		return false;
	}

	/**
	 * The drawable is cleared first so the view no longer draws from the bitmaps before they are
	 * released. Each step checks for null, so repeated calls do no further work.
	 */
	private void unloadAssets()
	{
		this.setImageDrawable(null);

		if (_downStateFuture != null)
		{
			_downStateFuture.cancel(true);
			_downStateFuture = null;
		}

		if (_downStateRenderer != null)
		{
			_downStateRenderer.cancel();
		}

		if (_downStateBitmap != null)
		{
			_downStateBitmap.release();
			_downStateBitmap = null;
		}

		if (_upStateFuture != null)
		{
			_upStateFuture.cancel(true);
			_upStateFuture = null;
		}

		if (_upStateRenderer != null)
		{
			_upStateRenderer.cancel();
		}

		if (_upStateBitmap != null)
		{
			_upStateBitmap.release();
			_upStateBitmap = null;
		}
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	/**
	 * Layer types are not supported; always returns false.
	 */
	@Override
	public boolean setLayerType(int layerType)
	{
		return false;
	};

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState loadedLevel)
	{
		// Memory is counted at NEAR and IN_VIEW, where the bitmaps are loaded; every other level reports 0.
		switch (loadedLevel)
		{
		case NEAR:
		case IN_VIEW:
			return _memoryEstimate;
		}

		return 0;
	}

	@Override
	public ButtonOverlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	private void storeIntoDataStore(IOverlayDataStore dataStore)
	{
		// Stores a Boolean, the type that restoreFromDataStore checks for.
		dataStore.storeDataForOverlay(getData(), isPressed());
	}

	private void restoreFromDataStore(IOverlayDataStore dataStore)
	{
		Object data = dataStore.retrieveDataForOverlay(getData());
		if (data instanceof Boolean)
		{
			setPressed((Boolean) data);
		}
	}

	@Override
	public void handleMatch(MatchOverlayBinding match, boolean isMatch)
	{
		// Only the "selected" attribute maps to the pressed state; other attributes are ignored.
		if (match.attributeToSet.equals("selected"))
		{
			// postSetPressed sets the state directly on the main thread and posts it from any
			// other thread.
			postSetPressed(isMatch);
		}
	}

	@Override
	public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal()
	{
		return _propertyChangeSignal;
	}

	@Override
	public Signal<IBindableOverlayView.Event> getEventSignal()
	{
		return _eventSignal;
	}

	private void dispatchEvent(OnEventOverlayBinding.Type eventType)
	{
		IBindableOverlayView.Event e = new IBindableOverlayView.Event();
		e.type = eventType;
		e.view = this;
		_eventSignal.dispatch(e);
	}

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService service)
	{
		// We don't have child overlays
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService service)
	{
		// We don't have child overlays
	}

	@Override
	public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate executionDelegate, final OnEventOverlayBinding.Type triggeringEvent)
	{
		// A start action acts like a tap by posting a CLICK to the UI thread; done() is called
		// without waiting for that post. Every action reports done, including unhandled ones.
		if (action instanceof StartOverlayAction)
		{
			DpsLog.d(DpsLogCategory.OVERLAYS, "Button is handling action %s: \"%s\"", action.getClass().getSimpleName(), _overlay.id);
			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					dispatchEvent(OnEventOverlayBinding.Type.CLICK);
				}
			});
			executionDelegate.done();
		}
		else
		{
			DpsLog.w(DpsLogCategory.OVERLAYS, "Unhandled action %s", action);
			executionDelegate.done();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		// Keep the pressed state across a window focus change.
		boolean p = _pressed;
		// The framework handler can clear the pressed state when focus changes, so the saved value
		// is applied again afterwards.
		super.onWindowFocusChanged(hasWindowFocus);
		setPressed(p);
	}

	@Override
	public void setPressed(boolean pressed)
	{
		super.setPressed(pressed);
		// Tracks every setPressed call, including calls made by the framework.
		_pressed = pressed;
	}
	
	private void postSetPressed(final boolean pressed)
	{
		if(_threadUtils.isMainThread())
		{
			setPressed(pressed);
		}
		else
		{
			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					setPressed(pressed);
				}
			});
		}
	}
}
