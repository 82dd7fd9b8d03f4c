/*
 * Hosts a collection view as a support fragment. On the first onCreateView it builds a
 * CollectionViewController from a LoadAt taken from the fragment arguments or the activity intent;
 * on later calls it reuses the same view and resyncs the activity's HUD. A shared-element
 * transition view is shown on entry and faded out once no such transition applies. Lifecycle
 * callbacks are forwarded to the controller and then announced through per-event signals that
 * other objects can listen to.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewController;
import au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewUtils;
import au.com.nordario.digital.virgindestinations.collectionview.controller.LoadAt;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ViewControllerFactory;
import au.com.nordario.digital.virgindestinations.collectionview.view.CollectionView;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import javax.inject.Inject;

/**
 * A fragment which displays a collection of data (ie. a list, a carousel).
 */
public class CollectionFragment extends Fragment {
	@Inject
	ViewControllerFactory _controllerFactory;

	@Inject
	CollectionViewUtils _collectionViewUtils;

	@Inject
	SignalFactory _signalFactory;

	private CollectionViewController _collectionController = null;
	private CollectionView _contentView = null;
	private View _transitionView = null;
	private String _transitionName = null;

	private final SignalFactory.SignalImpl<Void> _fragmentStartedSignal;
	private final SignalFactory.SignalImpl<Void> _fragmentResumedSignal;
	private final SignalFactory.SignalImpl<Void> _fragmentPausedSignal;
	private final SignalFactory.SignalImpl<Void> _fragmentStoppedSignal;
	private final SignalFactory.SignalImpl<Void> _fragmentDestroyedSignal;
	
	/**
	 * Injection must run before the signals are created, because only the inject call sets
	 * _signalFactory; in the reverse order the factory would still be null.
	 */
	public CollectionFragment() {
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_fragmentStartedSignal = _signalFactory.createSignal();
		_fragmentResumedSignal = _signalFactory.createSignal();
		_fragmentPausedSignal = _signalFactory.createSignal();
		_fragmentStoppedSignal = _signalFactory.createSignal();
		_fragmentDestroyedSignal = _signalFactory.createSignal();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onCreateView()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

		CollectionActivity mainActivity = (CollectionActivity) getActivity();

		// A non-null view means this same fragment instance is recreating its view, for example on
		// return from the back stack, so the existing view and controller are reused.
		if (_contentView != null) {
			final ViewParent parent = _contentView.getParent();

			// A view can have only one parent, so it is detached from its old container before
			// being returned for reattachment.
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(_contentView);
			}

			// Keep the hud view controller in sync with this collection.
			CollectionContext collectionContext = _collectionController.getCollectionContext();
			if (collectionContext != null) {
				mainActivity.getHudViewController().setCollectionContext(collectionContext);

				// The focus content is only updated when an element is in focus.
				CollectionElement collectionElement = collectionContext.getCollectionElementInFocus();
				if (collectionElement != null) {
					mainActivity.getHudViewController().setFocusContent(collectionElement, collectionElement.getContentElement());
				}
			}
		} else {
			LoadAt loadAt;

			boolean useSharedElementTransitions = true;

			// Arguments take priority over the intent. Only a LoadAt supplied through the
			// arguments keeps shared element transitions possible.
			if (getArguments() != null && getArguments().containsKey("load_at")) {
				loadAt = (LoadAt) getArguments().getSerializable("load_at");
			} else {
				// Pull loadAt from the intent.
				loadAt = _collectionViewUtils.getLoadAtFromIntent(getActivity().getIntent());
				useSharedElementTransitions = false;
			}

			_collectionController = _controllerFactory.createCollectionViewController(mainActivity, mainActivity.getHudViewController(), this, loadAt);
			_contentView = (CollectionView) _collectionController.getView();

			final CollectionElement collectionElement = _collectionController.getCollectionElement();

			_transitionView = _contentView.findViewById(R.id.transitionView);

			// Since Lollipop the supeior shared element transitions API has been available
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getSharedElementEnterTransition() != null) {
				_transitionView.setTransitionName(_transitionName);
			} else {
				useSharedElementTransitions = false;
			}

			// Hide the transition view if there's no element, the element is sideloaded or no shared element transition is used.
			if ((collectionElement == null) || (collectionElement.getContentElement().isSideloaded()) || !useSharedElementTransitions) {
				_collectionController.setActivityTransitionCompleted();
				hideTransitionView();
			}
		}

		return _contentView;
	}

	@SuppressLint("NewApi")
	public void hideTransitionView() {
		_collectionController.setActivityTransitionCompleted();

		// Fades the view from fully opaque to transparent over 1000 ms, then sets it INVISIBLE,
		// which hides it but keeps its space in the layout.
		ObjectAnimator alpha = ObjectAnimator.ofFloat(_transitionView, View.ALPHA, 1f, 0f);
		alpha.setDuration(1000);
		alpha.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(final Animator animation) {
			}

			@Override
			public void onAnimationRepeat(final Animator animation) {
			}

			@Override
			public void onAnimationEnd(final Animator animation) {
				_transitionView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationCancel(final Animator animation) {
			}
		});

		alpha.start();
	}

	@Override
	public void onStart() {
		DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onStart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

		super.onStart();

		// Lifecycle signals are dispatched after super. In resume, pause and destroy they are also
		// dispatched after the controller is notified, so listeners observe the already-updated
		// state.
		_fragmentStartedSignal.dispatch(null);
	}

	@Override
	public void onResume() {
		DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

		super.onResume();

		// The controller is null until onCreateView runs, so lifecycle calls before that point are
		// not forwarded to it.
		if (_collectionController != null) {
			_collectionController.onResume();
		}

		_fragmentResumedSignal.dispatch(null);
	}

	@Override
	public void onPause() {
		DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onPause()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

		super.onPause();

		if (_collectionController != null) {
			_collectionController.onPause();
		}

		_fragmentPausedSignal.dispatch(null);
	}

	@Override
	public void onStop() {
		DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onStop()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

		super.onStop();

		_fragmentStoppedSignal.dispatch(null);
	}

	@Override
	public void onDestroy() {
		DpsLog.d(DpsLogCategory.FRAGMENT, "%s@%s - onDestroy()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

		super.onDestroy();

		if (_collectionController != null) {
			_collectionController.onDestroy();
		}

		_fragmentDestroyedSignal.dispatch(null);
	}

	/**
	 * Valid only after onCreateView has created the controller. Before that, _collectionController
	 * is null and this call throws.
	 */
	public CollectionContext getCollectionContext() {
		return _collectionController.getCollectionContext();
	}

	public View getTransitionView() {
		return _transitionView;
	}

	public void setTransitionName(String transitionName) {
		_transitionName = transitionName;
	}

	/**
	 * Exposes the resume signal through the Signal interface. It fires on every onResume, after
	 * the controller has resumed.
	 */
	public Signal<Void> getResumedSignal() {
		return _fragmentResumedSignal;
	}

	public Signal<Void> getPausedSignal() {
		return _fragmentPausedSignal;
	}

	public Signal<Void> getDestroyedSignal() {
		return _fragmentDestroyedSignal;
	}
}
