/*
 * Holds the settings one web view needs for a content element. It keeps the collection context,
 * the element and its id, the migration flag and the lifecycle delegate, plus three display flags
 * for fitting, transparent background and user interaction. All values are set once in the
 * constructor and read back through getters, with no logic of their own.
 */
package au.com.nordario.digital.virgindestinations.webview;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;
import au.com.nordario.digital.virgindestinations.model.ContentElement;

public class DpsWebViewContext {
    private final CollectionContext _context;
    private final ContentElement _contentElement;
    private final String _id;
    private final boolean _isMigrated;
    private final IContentLifecycle _lifecycleDelegate;
    private final boolean _scaleContentToFit;
    private final boolean _useTransparentBackground;
    private final boolean _userInteractionEnabled;
    /**
     * This is the only non-final field, but nothing in this class assigns it outside the
     * constructor.
     */
    private DpsAbstractWebView _dpsAbstractWebView;

    /**
     * Arguments are stored as given, with no null checks and no copies. The first parameter
     * becomes the web view returned by getDpsAbstractWebView.
     */
    public DpsWebViewContext(DpsAbstractWebView dpsOverlayView, CollectionContext context, ContentElement contentElement,
                             String id, boolean isMigrated, IContentLifecycle lifecycleDelegate, boolean scaleContentToFit, boolean useTransparentBackground, boolean userInteractionEnabled) {
        _dpsAbstractWebView = dpsOverlayView;
        _context = context;
        _contentElement = contentElement;
        _id = id;
        _isMigrated = isMigrated;
        _lifecycleDelegate = lifecycleDelegate;
        _scaleContentToFit = scaleContentToFit;
        _useTransparentBackground = useTransparentBackground;
        _userInteractionEnabled = userInteractionEnabled;
    }

    public DpsAbstractWebView getDpsAbstractWebView() {
        return _dpsAbstractWebView;
    }

    public CollectionContext getCollectionContext() {
        return _context;
    }

    public ContentElement getContentElement() {
        return _contentElement;
    }

    public String getId() {
        return _id;
    }

    public boolean getIsMigrated() {
        return _isMigrated;
    }

    public IContentLifecycle getContentLifecycle() {
        return _lifecycleDelegate;
    }

    public boolean getScaleContentToFit() {
        return _scaleContentToFit;
    }

    public boolean getUseTransparentBackground() {
        return _useTransparentBackground;
    }

    public boolean getUserInteractionEnabled() {
        return _userInteractionEnabled;
    }
}
