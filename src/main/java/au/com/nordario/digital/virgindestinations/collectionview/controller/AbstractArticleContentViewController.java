package au.com.nordario.digital.virgindestinations.collectionview.controller;

import android.view.View;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

/**
 * Base of the controllers that show an article's content inside its {@link ArticleViewController}. The article
 * controller passes through sizing, focus, visibility, window and lifecycle calls, and waits on the ready-to-display
 * signal before it hides its splash screen.
 */
public abstract class AbstractArticleContentViewController {

    protected final CollectionContext _context;
    private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
    private boolean _isReadyToDisplay = false;
    private int _viewableElementIndex = -1;

    protected AbstractArticleContentViewController(CollectionContext context, SignalFactory signalFactory) {
        _context = context;
        _readyToDisplaySignal = signalFactory.createSignal();
    }

    public abstract View getView();

    public abstract void setDistanceFromFocusArticle(int distance, boolean visibleToUser);

    public abstract void setImmediateVisibility(boolean visibleToUser);

    public abstract void updateWindowSize(WindowSize maxSize);

    public abstract boolean addMemoryEstimate(WindowLocation location);

    public abstract void onLifecycleUpdateStarting();

    public abstract void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state);

    public abstract void setContentScaleToDefault();

    public abstract void unloadController();

    /** Remembers the article's index among the viewable elements; subclasses scale their content. */
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        _viewableElementIndex = viewableElementIndex;
    }

    int getViewableElementIndex() {
        return _viewableElementIndex;
    }

    public boolean isReadyToDisplay() {
        return _isReadyToDisplay;
    }

    /** Dispatches the new state to the ready handlers when it changes. */
    protected void setReadyToDisplay(boolean readyToDisplay) {
        if (_isReadyToDisplay != readyToDisplay) {
            _isReadyToDisplay = readyToDisplay;
            _readyToDisplaySignal.dispatch(readyToDisplay);
        }
    }

    public void addReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        _readyToDisplaySignal.add(handler);
    }

    public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        _readyToDisplaySignal.remove(handler);
    }
}
