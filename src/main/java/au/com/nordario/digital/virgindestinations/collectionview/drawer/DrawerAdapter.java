package au.com.nordario.digital.virgindestinations.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ChunkElementsAddedData;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.CollectionScrollPosition;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.IChunkList;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadMoreElementsOperation;
import au.com.nordario.digital.virgindestinations.operation.exceptions.OperationException;
import au.com.nordario.digital.virgindestinations.operation.update.EntityUpdateCheckOperation;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages a list of menu items to display to the user in the designated RecyclerView.
 * RecyclerView items are managed by a ViewHolder
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder> {

    // Context is the Collection Activity.
    private final Context _context;
    /**
     * Null until setCollectionContext runs; the auth handler only redraws on "isSignedIn" until
     * then.
     */
    private CollectionElement _topLevelCollectionElement;
    private ThreadUtils _threadUtils;
    private final Selector<CollectionElement> _selector;
    private final List<DrawerMenuItem> _drawerItems;
    private CollectionContext _collectionContext;
    private AuthenticationModel _authModel;
    private SettingsService _settingsService;
    private Executor _executor;

    private boolean _showBrandImage = true;
    /**
     * Guards against overlapping load-more requests: only the caller that flips it from false to
     * true starts a load, and the worker resets it when done.
     */
    private final AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);

    private ImageView _brandImage;

    /**
     * Guarded by the adapter's monitor; the merge handler swaps it and moves the elements-added
     * subscription with it.
     */
    private ISignalingPagedChunk _leadingChunk = null;

    // Updates the selection when the top level element's scroll position changes
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _collectionElementChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            // Only "scrollPosition" changes matter here; other properties of the element are
            // ignored.
            for (final PropertyChange<CollectionElement> change : data) {
                switch (change.getPropertyName()) {
                    case "scrollPosition":
                        updateSelection();
                        break;
                }
            }
        }
    };
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> data) {
            for (PropertyChange<UnversionedReference<ContentElement>> change : data) {
                if (change.getPropertyName().equals("currentVersion")) {
                    // Signals may arrive on any thread, so the rebuild is posted to the UI thread
                    // before it touches the adapter.
                    _threadUtils.runOnUiThread(_updateDrawer);
                }
            }
        }
    };
    /**
     * Rebuilds the list first so the selection is computed against the fresh items.
     */
    private final Runnable _updateDrawer = new Runnable() {
        @Override
        public void run() {
            updateList();
            updateSelection();
        }
    };

    // Refreshes the drawer when the chunks of the drawer collection change
    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangeHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> changes) {
            for (PropertyChange<Collection> change : changes) {
                if (change.getPropertyName().equals("chunks")) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                }
            }
        }
    };
    // Reacts to changes of "hasAuthentication" and "isSignedIn" on the authentication model
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authChangeHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> it : data) {
                if (it.getPropertyName().equals("hasAuthentication")) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                } else if ("isSignedIn".equals(it.getPropertyName())) {
                    // When the reference asks for an automatic visibility check, that blocking
                    // check runs on the dispatching thread instead of a direct redraw.
                    if (_topLevelCollectionElement != null && _topLevelCollectionElement.getUnversionedReference().shouldTryAutoVisibilityUpdate()) {
                        updateCollectionVisibility();
                    } else {
                        _threadUtils.runOnUiThread(_updateDrawer);
                    }
                }
            }
        }
    };
    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            _threadUtils.runOnUiThread(_updateDrawer);
        }
    };

    // Where a signal is generated, this attaches a _elementsAddedHandler to the current _leadingChunk and
    // removes a _elementsAddedHandler from the old _leadingChunk
    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> data) {
            // Both values are cast unchecked; the chunk list is expected to hold signalling paged
            // chunks only.
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk)data.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk)data.getNewValue();
            synchronized (DrawerAdapter.this) {
                // Identity check: a merge involving some other chunk leaves the subscription
                // alone.
                if (_leadingChunk == oldChunk) {
                    _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                    _leadingChunk = newChunk;
                    _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                }
            }
        }
    };

    // If the logo image of the publication has changed, call refreshBrandImage
    private Signal.Handler<List<PropertyChange<Publication>>> _publicationChangeHandler = new Signal.Handler<List<PropertyChange<Publication>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Publication>> data) {
            for (PropertyChange<Publication> it : data) {
                if (it.getPropertyName().equals("logo")) {
                    // A new logo clears an earlier load failure so the image is tried again.
                    _showBrandImage = true;
                    refreshBrandImage();
                }
            }
        }
    };

    /**
     * The context is later cast to both Activity and CollectionActivity, so it must be a
     * CollectionActivity.
     */
    public DrawerAdapter(Context context, ThreadUtils threadUtils, SignalFactory signalFactory, AuthenticationModel authenticationModel, SettingsService settingsService, Executor executor) {
        _context = context;
        _topLevelCollectionElement = null;
        _threadUtils = threadUtils;
        _selector = new Selector<>(signalFactory);
        //Initialise _drawerItems
        _drawerItems = new ArrayList<>();
        //Initialise _collectionContext
        _collectionContext = null;
        //Seperately track authentication state
        _authModel = authenticationModel;
        //Add a signal Handler for authentication model
        _authModel.getChangedSignal().add(_authChangeHandler);
        _settingsService = settingsService;
        _executor = executor;
        // Runs before any collection context is set, so the list holds only the divider, the
        // optional sign-in item and settings.
        _updateDrawer.run();
    }

    /**
     * Sets the Collection Context, registers the change handlers on the drawer collection
     * and its leading chunk, and refreshes the drawer.
     * @param collectionContext the context providing the drawer collection
     */
    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
        // The element's handlers are added here and never removed, so calling this twice registers
        // them twice.
        _topLevelCollectionElement = collectionContext.getDrawerCollectionElement();
        _topLevelCollectionElement.getChangedSignal().add(_collectionElementChangeHandler);




        _topLevelCollectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);

        _collectionContext.getDrawerCollection().getChangedSignal().add(_collectionChangeHandler);
        _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().add(_chunkMergedHandler);

        // Track elements added to the leading chunk of the drawer collection
        _leadingChunk = _collectionContext.getDrawerCollection().getLeadingChunk();
        // Only the leading chunk is watched; elements added to other chunks do not refresh the
        // drawer.
        _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);

        _updateDrawer.run();
        // Starts paging the drawer collection right away so items beyond the first page appear
        // without user action.
        loadMoreElementsIfNecessary();
    }

    /**
     * This method rebuilds _drawerItems: an optional BRANDING_IMAGE with a DIVIDER, the COLLECTION_ELEMENTs,
     * a DIVIDER, an optional SIGN_IN and SETTINGS.
     * Articles hidden from the browse page are not added.
     */
    private synchronized void updateList() {
        // clear the drawer items - we're about to repopulate it.
        _drawerItems.clear();

        // Without a context only the trailing fixed items are built.
        if (_collectionContext !=null) {

            Collection drawerCollection = _collectionContext.getDrawerCollection();
            if (drawerCollection.isShell()) {
                // Returns before the divider and settings are added, leaving the list empty while
                // the collection is a shell.
                notifyDataSetChanged();
                return; // Don't do anything when drawerCollection is a shell.
            }

            ISignalingPagedChunk leadingChunk = drawerCollection.getLeadingChunk();
            final Publication publication = _collectionContext.getPublication().getCurrent();

            // add the brand image to the drawer if it is to be shown and we have an image to place
            if (_showBrandImage && publication.getLogoHref() != null && !publication.getLogoHref().isEmpty()) {
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.BRANDING_IMAGE, publication.getLogoHref()));
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
            }

            // Add the viewable articles and collections of the leading chunk.
            if (leadingChunk != null) {
                // make a copy of the viewable elements at this point in time
                ArrayList<CollectionElement> viewableElements = new ArrayList<>(leadingChunk.getViewableElements());

                for (CollectionElement element : viewableElements) {
                    ContentElement<?> contentElement = element.getContentElement();
                    if (contentElement instanceof Article) {
                        // Show the article in drawer, as long as the hideFromBrowsePage is not true
                        if (!((Article) contentElement).hideFromBrowsePage()) {
                            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, element));
                        }
                    } else if (contentElement instanceof Collection) {
                        // Collections are always listed; only articles can be hidden from the
                        // drawer.
                        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, element));
                    }
                }
            }
        }

        // The divider, optional sign-in and settings are always last, so element indices are
        // offset only by the two brand items.
        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));

        if (_authModel.hasAuthentication()) {
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SIGN_IN, _authModel));
        }

        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));

        // Redraw all bound views.
        notifyDataSetChanged();
    }

    private void updateCollectionVisibility(){
        // Check the visibility of the top level element and wait for the result
        try {
            UnversionedReference<ContentElement> reference = _topLevelCollectionElement.getUnversionedReference();
            EntityUpdateCheckOperation op = reference.checkForVisibility();
            // Blocks the calling thread until the check finishes; failures are logged and the
            // drawer is not refreshed here.
            op.waitForCompletion();
        } catch (Exception e){
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for visibility");
        }
    }

    /**
     * Called when RecyclerView needs a new RecyclerView.ViewHolder of the given type to represent an item
     *
     * @param parent - The ViewGroup into which the new View will be added after it is bound to an adapter position.
     * @param viewType - The view type of the new View.
     * @return - A new ViewHolder that holds a View of the given view type.
     */
    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DrawerItemHolder holder = null;

        // These numbers must match getItemViewType: 0 text, 1 divider, 2 brand image.
        if (viewType == 0) {
            // Create a new view
            TextView drawerItemText = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);
            // Pass the view to Holder
            holder = new DrawerItemHolder(drawerItemText, _selector, (CollectionActivity) _context);
        } else if (viewType == 1) {
            // Create a new view
            View line = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_line, parent, false);
            // Pass the view to Holder
            holder = new DrawerItemHolder(line, _selector, (CollectionActivity) _context);
        } else if (viewType == 2) {
            // Only the most recently created brand view is kept; refreshBrandImage always loads
            // into it.
            _brandImage = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_brand_image, parent, false);
            refreshBrandImage();
            _collectionContext.getPublication().getCurrent().getChangedSignal().add(_publicationChangeHandler);
            holder = new DrawerItemHolder(_brandImage, _selector, (CollectionActivity) _context);
        }

        // Null for any unknown view type.
        return holder;
    }

    /**
     * Fetches the URL of the branding logo and updates the _brandImage ImageView
     * If a load error occurs, the brand image is hidden
     */
    private void refreshBrandImage() {
        final Publication publication = _collectionContext.getPublication().getCurrent();
        // Called on whatever thread triggered the refresh, despite its name suggesting the UI
        // thread.
        final String url = _settingsService.createDeliveryUrlOnUiThread(publication.getLogoHref());

        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = (Activity)_context;
                // Skips loading into a destroyed activity.
                if (!activity.isDestroyed()) {
                    Glide
                            .with(activity)
                            .load(url)
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                                    // On failure the brand image and its divider are dropped from
                                    // the list; returning false lets the request's normal error
                                    // handling continue.
                                    _showBrandImage = false;
                                    updateList();
                                    notifyDataSetChanged();
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable glideDrawable, String url, Target<GlideDrawable> target, boolean b, boolean b1) {
                                    return false;
                                }

                            })
                            .into(_brandImage);
                }
            }
        });
    }

    @Override
    /**
     * Called byRecyclerView to display the data at the specified position. This method should update the contents of the RecyclerView.ViewHolder.itemView to reflect the item at the given position.
     *
     * @param holder - The ViewHolder which should be updated to represent the contents of the item at the given position in the data set.
     * @param pos - The position of the item within the adapter's data set.
     */
    public void onBindViewHolder(DrawerItemHolder holder, int pos) {
        holder.bindMenuItem(_drawerItems.get(pos));
    }

    @Override
    /**
     * Returns the number of entries in _drawerItems.
     * Called by RecyclerView to determine how many items to display.
     */
    public int getItemCount() {
        return _drawerItems.size();
    }

    private void updateSelection() {
        if (_collectionContext!=null) {

        Collection drawerCollection = _collectionContext.getDrawerCollection();

        if (!drawerCollection.isShell()) {

            ISignalingPagedChunk chunk = drawerCollection.getLeadingChunk();
            if (chunk != null && chunk.getViewableElements() != null && !chunk.getViewableElements().isEmpty()) {

                // Cast assumes the top-level element's scroll position is a
                // CollectionScrollPosition.
                CollectionScrollPosition position = (CollectionScrollPosition) _topLevelCollectionElement.getScrollPosition();
                String previousFocusEntityName = position.getFocusEntityName();
                // Defaults to the first viewable element when there is no focus name or it no
                // longer matches, e.g. focus "b" among "a","b","c" selects index 1, an unknown
                // name selects index 0.
                int focus = 0;
                if (previousFocusEntityName != null) {
                    int temPos = 0;
                    for (CollectionElement element : chunk.getViewableElements()) {
                        if (previousFocusEntityName.equals(element.getContentElement().getName())) {
                            focus = temPos;
                            break;
                        }
                        temPos++;
                    }
                }

                CollectionElement focusElement = chunk.getViewableElement(focus);
                _selector.setSelection(focusElement);
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The selection is set on the calling thread; only the redraw is posted to
                        // the UI thread.
                        notifyDataSetChanged();
                    }
                });
            }
        }
        }
    }

    /**
     * Returns the index in _drawerItems of the COLLECTION_ELEMENT item holding the current selection.
     * @return the index, or -1 if there is no selection or it isn't in the list
     */
    public int getSelectedIndex() {
        CollectionElement selection = _selector.getSelection();
        if (selection != null) {
            int i = 0;
            for (DrawerMenuItem item : _drawerItems) {
                // Compares with equals, so the selected element must be equal to the one stored in
                // the item's extra.
                if (item.type.equals(DrawerMenuItem.ItemType.COLLECTION_ELEMENT)
                        && item.extra.equals(selection)) {
                    return i;
                }
                i++;
            }

            return -1;
        }

        return -1;
    }

    @Override
    /**
     * Give the Adapter an opportunity to provide different view types for different positions or data items
     *
     * Type 0 is a text item, type 1 is a divider line and type 2 is the brand image.
     *
     * param position of the item
     * returns an integer for different views to be inflated
      */
    public int getItemViewType(int position) {
        DrawerMenuItem item = _drawerItems.get(position);
        switch (item.type) {
            case DIVIDER:
                return 1;
            case BRANDING_IMAGE:
                return 2;
            default:
                return 0;
        }
    }

    public void updateIfNeeded() {
        loadMoreElementsIfNecessary();
    }

    /**
     * Recurses after each completed page until the leading chunk reports complete; a failed or
     * interrupted load stops the chain until the next call.
     */
    private void loadMoreElementsIfNecessary() {
        if (_collectionContext!=null) {
            final Collection drawerCollection = _collectionContext.getDrawerCollection();
            final ISignalingPagedChunk elements = drawerCollection.getLeadingChunk();
            if (elements != null && !elements.isComplete() && _isLoadMoreRequested.compareAndSet(false, true)) {
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        CollectionLoadMoreElementsOperation op = drawerCollection.loadMoreElements(elements, ISignalingPagedChunk.LoadMoreOption.NEXT);
                        if (op != null) {
                            try{
                                op.waitForCompletion();
                            } catch(OperationException e) {
                                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "DRAWER Load more operation exception: %s", e.getMessage());
                                e.printStackTrace();
                            } catch(InterruptedException e) {
                                DpsLog.w(DpsLogCategory.BROWSE_VIEW, " DRAWER Load more operation interrupted: %s", e.getMessage());
                                e.printStackTrace();
                            } finally {
                                // Cleared before the recursive call so that call can claim the
                                // flag again.
                                _isLoadMoreRequested.set(false);
                                if (op.getState() == OperationState.COMPLETED) {
                                    loadMoreElementsIfNecessary();
                                }
                            }
                        } else {
                            _isLoadMoreRequested.set(false);
                        }
                    }
                });

            }
        }
    }
}
