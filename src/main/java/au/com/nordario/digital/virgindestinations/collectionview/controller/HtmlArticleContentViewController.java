/*
 * Shows one HTML article of a collection in a web view that is built and torn down according to
 * the lifecycle states passed to setContentLifecycle. The controller's view is a container that
 * lasts for the controller's whole life. The web view inside it is created on the first state
 * other than EXIT_FAR and destroyed on EXIT_FAR or unloadController. The distance from the focused
 * article decides when open and view analytics fire and when the collection element is persisted.
 * Handlers on the fragment-resumed and named-anchor signals are added in the constructor and
 * removed in unloadController.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.analytics.ArticleEvents;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.content.ContentFactory;
import au.com.nordario.digital.virgindestinations.content.HtmlAssetView;
import au.com.nordario.digital.virgindestinations.content.IContent;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.signal.ChangeSignalMessage;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.webview.DpsAbstractWebView;

import javax.inject.Inject;

public class HtmlArticleContentViewController extends AbstractArticleContentViewController implements DpsAbstractWebView.ScrollListener {
    /** Content factory to create the web views */
    @Inject ContentFactory _contentFactory;
    
    /** Article view utilities */
    @Inject ArticleViewUtils _articleViewUtils;
    
    // ---------- Internal State Properties ----------
    
    /** Direct reference to the article and wrapping collection element */
    private final CollectionElement _collectionElement;
    private final Article _article;
    
    /** Reference to the HTML article content uri */
    private final Uri _webViewUri;
    
    /**
     * Zero means this is the focused article; the constructor always overwrites this initial
     * value.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    
    /**
     * Null until setContentLifecycle first gets a state other than EXIT_FAR, and null again after
     * unloadController.
     */
    private HtmlAssetView _webView = null;
    private final HtmlAssetViewContainer _webViewContainer;
    
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    
    private final Signal.Handler<Void> _fragmentResumedHandler;
    /**
     * Reads and resets the article's named anchor only while a web view exists to navigate;
     * senders that are not an Article are ignored.
     */
    private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<String> data) {
            final Object sender = data.getSender();
            if (sender instanceof Article && _webView != null) {
                final String newNamedAnchor = ((Article)sender).getAndResetNamedAnchor();
                _webView.navToNamedAnchor(newNamedAnchor);
            }
        }
    };
    
    public HtmlArticleContentViewController(CollectionContext context, CollectionElement collectionElement, int distanceFromFocusArticle, SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(context, signalFactory);
        // Injection must run before the URI lookup below, which uses the injected
        // _articleViewUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        _collectionElement = collectionElement;
        
        _article = (Article)_collectionElement.getContentElement();
        
        _distanceFromFocusArticle = distanceFromFocusArticle;
        
        _webViewUri = _articleViewUtils.getHtmlArticleUri(_article);
        
        _webViewContainer = new HtmlAssetViewContainer(context.getActivity());
        
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        
        // Each fragment resume fires the focus analytics again, but only while this is the focused
        // article.
        _fragmentResumedHandler = new Signal.Handler<Void>() {
			@Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
        _article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
        // A controller created already in focus records its events here, because a later change of
        // distance from zero to zero would not trigger them.
        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }
    
    @Override
    public View getView() {
        return _webViewContainer;
    }

    
    @Override
    public void setMaxDimensions(Dimension maxDimensions,
			int contentScaleWatermark) {
    	super.setMaxDimensions(maxDimensions, contentScaleWatermark);
    	
    	if (_articleViewUtils.isJupiterHtmlArticle(_article)) {
    		_webViewContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	} else {
    		// Other HTML articles are scaled to fit within the maximum dimensions.
	    	final Dimension articleDimensions = _article.getDimensions();
	    	// Scales uniformly by the smaller ratio so both sides fit. For example, a maximum of
	    	// 1000x1000 and an article of 500x250 give widthScale 2 and heightScale 4; 2 is used,
	    	// so the container becomes 1000x500. The int cast drops fractional pixels.
	    	final float widthScale = (float) maxDimensions.width / articleDimensions.width;
	    	final float heightScale = (float) maxDimensions.height / articleDimensions.height;
	    	final float scaleToFit = Math.min(widthScale, heightScale);
	    	
	    	ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
	        		(int)(articleDimensions.width * scaleToFit),
					(int)(articleDimensions.height * scaleToFit)
	    	);
	    	
	    	_webViewContainer.setLayoutParams(layoutParams);
    	}
    }
	
	@Override
    public void unloadController() {
        // Persists on every unload, whether or not a web view was ever created.
        _collectionElement.backgroundPersist();
        
        // The scroll listener is removed and the view detached before the web view is told it left
        // far range. The reference is dropped last, so the next state other than EXIT_FAR builds a
        // fresh web view.
        if (_webView != null) {
			// Remove the scroll listener
			_webView.removeScrollListener(this);

			// Forcibly remove the view from the container.
			_webViewContainer.removeAllViews();

			// Close the content
			_webView.getLifecycleDelegate().onExitFar();

			_webView = null;
		}
        
        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
        _article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
	}
    
    @Override
    public void setDistanceFromFocusArticle(int newDistance, boolean isInView) {
        // Leaving focus, as from 0 to 2, persists the element. Entering focus, as from 3 to 0,
        // records analytics. An unchanged distance, or a move between two non-zero distances, does
        // neither.
        if (_distanceFromFocusArticle == 0 && newDistance != 0) {
            _collectionElement.backgroundPersist();
        } else if (_distanceFromFocusArticle != newDistance) {
            if (newDistance == 0) {
                onFocus();
            }
        }
        
        _distanceFromFocusArticle = newDistance;
    }
    
    private void onFocus() {
        // Analytics events
        
        final CollectionElement parentCE = _context.getCollectionElement();
        if (parentCE != null) {
            // The collection open is tracked only when the context has a parent collection
            // element; the article view is tracked in every case.
            _collectionEvents.trackOpen(parentCE, _context);
        }
        
        _articleEvents.trackView(_collectionElement);
    }

	@Override
	public boolean addMemoryEstimate(final WindowLocation nearRequest) {
		// Returns true without adding any estimate.
		return true;
	}

	@Override
	public void setContentScaleToDefault() {
	}

	@Override
	public void setContentLifecycle(
			final WindowLocation windowLocation,
			final IContentLifecycle.LifecycleState state) {
		// EXIT_FAR tears down through unloadController, which also removes both signal handlers.
		// Every other state needs a web view and creates one if none exists.
		if (state == IContentLifecycle.LifecycleState.EXIT_FAR) {
			unloadController();
		} else {
			// Instantiate the web view
			if (_webView == null) {
				final boolean isJupiterHtmlArticle = _article.isMigrated();
				_webView = _contentFactory.getContentForHtmlUri(_context, _collectionElement, _webViewUri, isJupiterHtmlArticle);
				_webView.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				_webView.addScrollListener(this);
				_webViewContainer.addView(_webView.getView());
				// The ready handler is registered and then called directly, so a web view that is
				// already fully ready marks the controller ready without waiting for a signal.
				_webView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
				_readyHandler.onDispatch(_webView);
			}
			
			// Perform the lifecycle state change
			switch (state) {
			case IN_VIEW:
				_webView.getLifecycleDelegate().onInView();
				break;
			case NEAR:
				_webView.getLifecycleDelegate().onNear(0, windowLocation);
				break;
			case FAR:
				_webView.getLifecycleDelegate().onFar(0, windowLocation);
				break;
			case OUTSIDE:
				_webView.getLifecycleDelegate().onOutside();
				break;
			default:
				throw new IllegalStateException("Unhandled lifecycle state: " + state);
			}
		}
	}

	@Override
	public void updateWindowSize(final WindowSize windowSize) {
		// Consumes a vertical slice on every update, whatever the current lifecycle state.
		windowSize.consumeVerticalSlice();
	}

	@Override
	public void onLifecycleUpdateStarting() {
	}
	
	@Override
	public void setImmediateVisibility(final boolean isImmediate) {
	}
	
	private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>() {
		@Override
		public void onDispatch(final IContent data) {
			final IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
			// Only the FULL ready state marks the controller ready; other states leave the flag as
			// it was.
			if (readyState == IContentLifecycle.ReadyState.FULL) {
				setReadyToDisplay(true);
			}
		}
	};

	private static class HtmlAssetViewContainer extends ViewGroup {

		public HtmlAssetViewContainer(final Activity activity) {
			super(activity);
		}

		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			// Takes each spec's size whatever its mode, and offers children at most that size; for
			// example, an 800-pixel width spec measures each child with AT_MOST 800.
			final int myWidth = MeasureSpec.getSize(widthMeasureSpec);
			final int myHeight = MeasureSpec.getSize(heightMeasureSpec);

			setMeasuredDimension(myWidth, myHeight);

			for (int i = 0; i < getChildCount(); i++) {
				final View childView = getChildAt(i);
				childView.measure(
						MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.AT_MOST));
			}
		}

		@Override
		protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
			final int myWidth = getWidth();
			final int myHeight = getHeight();

			for (int i = 0; i < getChildCount(); i++) {
				final View childView = getChildAt(i);
				if (childView.getVisibility() != GONE) {
					// Every child that is not GONE is placed across the container's full bounds,
					// even if it measured smaller.
					childView.layout(0, 0, myWidth, myHeight);
				}
			}
		}
	}

	@Override
	public void onScrollEnd(final DpsAbstractWebView.Direction yDirection) {
		// Only vertical scroll endings are tracked; any other direction is ignored.
		if (yDirection == DpsAbstractWebView.Direction.DOWN || yDirection == DpsAbstractWebView.Direction.UP) {
			_articleEvents.trackScroll(_collectionElement);
		}
	}
}
