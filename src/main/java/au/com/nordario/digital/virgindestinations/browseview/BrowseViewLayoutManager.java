/*
 * Lays out card views on a pixel-scrolled grid described by a CardMatrix, as a RecyclerView layout
 * manager. Both onLayoutChildren and scrollVerticallyBy go through fillGrid, which reuses
 * still-attached views, places only cards in matrix rows inside the visible pixel window and
 * recycles the rest. While the browse view is focused, it also records an analytics impression for
 * each card that was not visible in the previous pass. Near the end of the content it starts a
 * background load of more elements and shows a progress bar below the last row until that load
 * finishes. _startingRowPx holds the scroll position, and _browseViewMaxHeight caches the content
 * height, which is recomputed whenever the matrix signals added cards. Layout and scrolling read
 * _browseView, so they rely on onAttachedToWindow having set it.
 */
package au.com.nordario.digital.virgindestinations.browseview;

import android.os.Trace;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import au.com.nordario.digital.virgindestinations.analytics.ArticleEvents;
import au.com.nordario.digital.virgindestinations.analytics.BannerEvents;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.browseview.view.BrowseView;
import au.com.nordario.digital.virgindestinations.browseview.view.CardView;
import au.com.nordario.digital.virgindestinations.collectionview.controller.BrowseViewController;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Banner;
import au.com.nordario.digital.virgindestinations.model.Card;
import au.com.nordario.digital.virgindestinations.model.CardMatrix;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadMoreElementsOperation;
import au.com.nordario.digital.virgindestinations.operation.exceptions.OperationException;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {
    private final ThreadUtils _threadUtils;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;

    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;

    private final BrowseViewController _controller;

    /**
     * Set in onAttachedToWindow and null before that; canScrollVertically and
     * getBrowseViewMaxHeight check for null, but fillGrid and the scroll code read it directly.
     */
    BrowseView _browseView = null;
    CardMatrix _cardMatrix = null;
    /**
     * Scroll position: how many pixels of content lie above the top of the viewport. It is
     * subtracted from every child's top when laying out and is never below 0.
     */
    int _startingRowPx = 0;
    /**
     * -1 marks the height as not yet computed, so getBrowseViewMaxHeight computes it lazily on its
     * next call.
     */
    int _browseViewMaxHeight = -1;
    /**
     * True from the moment a load-more request is made until its operation ends. compareAndSet in
     * prefetchMoreElementsIfNecessary allows one request at a time, and fillGrid shows the
     * progress bar while this flag is set.
     */
    AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);
    /**
     * Once the offline toast has been shown, this stays true until the network handler sees the
     * device back online. While it is true, prefetching is also blocked.
     */
    AtomicBoolean _isUserNotifiedOfNoInternet = new AtomicBoolean(false);
    /**
     * The last progress bar obtained from the recycler; the load-more task hides it on the UI
     * thread when its operation ends.
     */
    ProgressBar _progressBar = null;

    boolean _isOnFocusDuringLastLayoutPass = false;
    /**
     * Adapter indices of cards that were visible in the previous focused pass; a card in this set
     * gets no second impression. It is null while unfocused.
     */
    SparseBooleanArray _isCardShowedDuringLastLayoutPass = null;

    public BrowseViewLayoutManager(ThreadUtils threadUtils, BackgroundExecutor executor, NetworkUtils networkUtils,
                                   CollectionEvents collectionEvents, ArticleEvents articleEvents, BannerEvents bannerEvents, BrowseViewController controller) {
        _threadUtils = threadUtils;
        _executor = executor;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _controller = controller;
    }

    // Attached/Detached callbacks

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        _browseView = (BrowseView) view;
        // Unsubscribed again in onDetachedFromWindow, so network changes only reach an attached
        // manager.
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
    }

    // Adapter changed callback

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Both adapters are treated as CardAdapter. Removing the handler from the old matrix stops
        // card additions there from changing this manager's height.
        if (oldAdapter != null) {
            CardMatrix oldMatrix = ((CardAdapter) oldAdapter).getCardMatrix();
            if (oldMatrix != null) {
                oldMatrix.getCardsAddedSignal().remove(_dataSetChangedHandler);
            }
        }
        _cardMatrix = ((CardAdapter) newAdapter).getCardMatrix();
        super.onAdapterChanged(oldAdapter, newAdapter);
        _cardMatrix.getCardsAddedSignal().add(_dataSetChangedHandler);

        // Reset scroll to top
        _startingRowPx = 0;
        // -1 makes the next getBrowseViewMaxHeight call compute the height from the new matrix.
        _browseViewMaxHeight = -1;
    }

    // Scroll callbacks

    @Override
    public boolean canScrollVertically() {
        // Scrolling is allowed only when the content is taller than the viewport.
        return _browseView != null && getBrowseViewMaxHeight() > getVerticalSpace();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        // For example, content 3000px tall in a 1000px viewport gives a range of 2000. Content
        // shorter than the viewport gives 0.
        return Math.max(getBrowseViewMaxHeight() - getVerticalSpace(), 0);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        int verticalSpace = getVerticalSpace();
        // Ratio of content height to viewport height, with a guard against division by zero; for
        // example, 3000 / 1000 gives 3.
        return verticalSpace == 0 ? 0 : getBrowseViewMaxHeight() / verticalSpace;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return _startingRowPx;
    }

    // Layout callbacks

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // After scrapping, getChildCount is 0, so fillGrid's view cache starts empty here. Views
        // come back through the recycler's scrap instead; only the scroll path reuses attached
        // children directly.
        detachAndScrapAttachedViews(recycler);

        // With no cards, nothing is laid out and the controller is not notified.
        if (_cardMatrix == null || _cardMatrix.getCount() == 0) {
            return;
        }
        fillGrid(recycler, state);

        _controller.onLayoutManagerLayoutChildrenFinished();
    }

    void fillGrid(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Trace.beginSection("fillGrid");

        // The pixel window [_startingRowPx, endingRowPx) is the part of the content that is
        // currently visible.
        int endingRowPx = _startingRowPx + getVerticalSpace();
        // Nothing to lay out when padding leaves no vertical space
        if (endingRowPx <= _startingRowPx) {
            return;
        }

        // Each pixel bound is converted to a matrix row and clamped to the matrix. For example,
        // with a 1000px viewport the window 0..1000 maps to rows 0..4 using the sizes shown at
        // getMatrixRow.
        int startRow = Math.max(getMatrixRow(_startingRowPx), 0);
        int endRow = Math.min(getMatrixRow(endingRowPx), _cardMatrix.getHeight() - 1);
        if (startRow < 0) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "startRow (%s) should not be negative", startRow);
            return;
        }

        // Rather than rebinding adapter data for items that are still valid,
        // we 1) store their reference, 2) detach them, 3) re-attach the ones we still need, and 4) recycle the rest.
        SparseBooleanArray isViewDisplayed = new SparseBooleanArray();
        // The last adapter position is the slot for the progress bar; the view cache and the
        // recycler use this index for it.
        int lastIndex = _browseView.getAdapter().getItemCount() - 1;
        boolean isOnFocus = _browseView.getIsOnFocus();

        // When focus has just been gained, the set of previously shown cards is cleared, so every
        // card visible now is tracked again.
        if (isOnFocus && !_isOnFocusDuringLastLayoutPass) {
            _isCardShowedDuringLastLayoutPass = new SparseBooleanArray();
        }
        SparseBooleanArray isCardShowedDuringCurrentLayoutPass = new SparseBooleanArray();

        // Attached children are keyed by adapter index so the layout loop can find a still-valid
        // view for a card without rebinding it.
        SparseArray<View> viewCache = new SparseArray<>(getChildCount());
        int i;
        for (i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof CardView) {
                CardView child = (CardView)v;
                int position = _cardMatrix.getCardIndex(child.getCard());
                viewCache.put(position, v);
            } else if (v instanceof ProgressBar) {
                viewCache.put(lastIndex, v);
            }
        }

        // Every cached view is detached here. The loop below re-attaches the ones that are still
        // visible, and whatever is left in the cache is recycled at the end.
        for (i = 0; i < viewCache.size(); i++) {
            detachView(viewCache.valueAt(i));
        }

        // Perform actual layout
        int lateralMarginPx = _browseView.getLateralMarginPx();
        int topMarginPx = _browseView.getTopMarginPx();
        int gutterPx = _browseView.getGutterPx();

        int cellWidth = _browseView.getCellWidth();
        int cellHeight = _browseView.getCellHeight();

        int matrixColumn;
        // Only rows that overlap the visible window are visited, but every column of each row is
        // scanned.
        for (int matrixRow = startRow; matrixRow <= endRow; matrixRow++) {
            for (matrixColumn = 0; matrixColumn < _cardMatrix.getWidth(); matrixColumn++) {
                Card card = _cardMatrix.get(matrixRow, matrixColumn);
                // Skip empty cells
                if (card == null) {
                    continue;
                }
                int adapterIndex = _cardMatrix.getCardIndex(card);
                View view = viewCache.get(adapterIndex);
                // One card can fill several matrix cells, so it can be reached more than once in a
                // pass. isViewDisplayed makes sure it is laid out and counted only once.
                if (isViewDisplayed.get(adapterIndex)) {
                    continue;
                }
                if (view == null && adapterIndex < _browseView.getAdapter().getItemCount()) {
                    // An index past the state's item count ends the column loop for this row only;
                    // later rows are still visited.
                    if (adapterIndex >= state.getItemCount()) {
                        break;
                    }
                    View rawView = recycler.getViewForPosition(adapterIndex);
                    if (rawView instanceof CardView) {
                        view = rawView;
                        view = (CardView) view;
                        addView(view);

                        measureChildWithMargins(view,
                                View.MeasureSpec.makeMeasureSpec(_browseView.getWidth(), View.MeasureSpec.AT_MOST), 0);

                        int topMargin = 0;
                        int leftMargin = 0;
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        if (lp instanceof RecyclerView.LayoutParams) {
                            ViewGroup.MarginLayoutParams rvlp = (ViewGroup.MarginLayoutParams) lp;
                            topMargin = rvlp.topMargin;
                            leftMargin = rvlp.leftMargin;
                        }

                        // Cards with a template width of -1 are placed without the lateral margin
                        int left;
                        if (card.getTemplate().getWidth() == -1) {
                            left = leftMargin + card.getLocation().column * (gutterPx + cellWidth);
                        } else {
                            left = lateralMarginPx + leftMargin + card.getLocation().column * (gutterPx + cellWidth);
                        }
                        // Worked example: topMarginPx 20, zero child margin, row 3, gutter 10,
                        // cellHeight 190 and _startingRowPx 400 give 20 + 3*200 - 400 = 220. A
                        // column of 2 with cellWidth 300 adds 2*310 to the left edge.
                        int top = topMarginPx + topMargin + card.getLocation().row * (gutterPx + cellHeight) - _startingRowPx;
                        int right = left + view.getMeasuredWidth();
                        int bottom = top + view.getMeasuredHeight();
                        layoutDecorated(view, left, top, right, bottom);
                    }
                } else if (view != null) {
                    // Removing the view from the cache keeps it from being recycled at the end of
                    // the pass. Its position is already right because scrollVerticallyBy offset
                    // the children before calling this method.
                    attachView(view);
                    viewCache.remove(adapterIndex);
                }
                isViewDisplayed.put(adapterIndex, true);

                // An impression is tracked only for a card that was not shown in the previous
                // focused pass. Every visible card is recorded for the comparison in the next
                // pass.
                if (isOnFocus) {
                    if (!_isCardShowedDuringLastLayoutPass.get(adapterIndex)) {
                        trackImpression(card);
                    }
                    isCardShowedDuringCurrentLayoutPass.put(adapterIndex, true);
                }

            }
        }

        // If loading of new content is indicated, render a progress bar under the end of the last item
        int progressBarYLocation = topMarginPx + _cardMatrix.getHeight() * (gutterPx + cellHeight);
        // The bar's top sits right below the last matrix row. For example, 10 rows of 200px with a
        // top margin of 20 place it at 2020, and it is drawn only when that point is above the
        // bottom of the viewport.
        if (progressBarYLocation < endingRowPx) {
            if (_isLoadMoreRequested.get()) {
                View v = viewCache.get(lastIndex);
                if (v instanceof ProgressBar) {
                    attachView(v);
                    viewCache.remove(lastIndex);
                } else {
                    v = recycler.getViewForPosition(lastIndex);
                    if (v instanceof ProgressBar) {
                        _progressBar = (ProgressBar) v;
                        _progressBar.setVisibility(View.VISIBLE);
                        addView(_progressBar);

                        measureChildWithMargins(_progressBar,
                                View.MeasureSpec.makeMeasureSpec(_browseView.getWidth(), View.MeasureSpec.AT_MOST), 0);

                        int left = 0;
                        int top = _cardMatrix.getHeight() * (gutterPx + cellHeight) + topMarginPx - _startingRowPx;
                        int right = _browseView.getWidth();
                        // The bar is a quarter of a cell tall; scrollVerticallyBy allows the same
                        // quarter of extra scroll so the bar can come into view.
                        int bottom = top + _browseView.getCellHeight() / 4;
                        layoutDecorated(_progressBar, left, top, right, bottom);
                    }
                }
                isViewDisplayed.put(lastIndex, true);
            } else if (!_networkUtils.isOnline() && _isUserNotifiedOfNoInternet.compareAndSet(false, true)) {
                DpsLog.toast(DpsLogCategory.BROWSE_VIEW, "No internet connection");
            }
        }


        // We've executed layout
        // At this point, if there are any items referenced in the view cache, they should be recycled
        for (i = 0; i < viewCache.size(); i++) {
            // Cards still in the cache are no longer visible, so they are handed back to the
            // recycler.
            recycler.recycleView(viewCache.valueAt(i));
        }

        _isCardShowedDuringLastLayoutPass = isCardShowedDuringCurrentLayoutPass;
        _isOnFocusDuringLastLayoutPass = isOnFocus;

        // Runs after every layout and scroll, so getting close to the end of the content is enough
        // to start a load.
        prefetchMoreElementsIfNecessary();

        Trace.endSection();
    }

    private void trackImpression(Card c) {
        // Runs on the background executor. The tracker is chosen by the card's content element
        // type, and other types are not tracked.
        _executor.execute(new Runnable() {
            public void run() {
                ContentElement<?> contentElement = c.getContentElement();
                CollectionElement collectionElement = c.getCollectionElement();
                if (contentElement instanceof Article) {
                    _articleEvents.trackImpression(collectionElement);
                } else if (contentElement instanceof Banner) {
                    _bannerEvents.trackImpression(collectionElement);
                } else if (contentElement instanceof Collection) {
                    _collectionEvents.trackImpression(collectionElement);
                }
            }
        });
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }

        // The new position is clamped at 0, and the top and bottom row checks below use this new
        // position.
        final int newStartingRowPx = Math.max(0, _startingRowPx + dy);
        boolean topRowReached = getMatrixRow(newStartingRowPx) <= 0;
        final int endingRowPx = newStartingRowPx + getVerticalSpace();
        boolean bottomRowReached = getMatrixRow(endingRowPx) >= _cardMatrix.getHeight() - 1;

        // Restrict dy such that we can neither scroll too far beyond the first row nor beyond the last row
        int delta;
        if (dy > 0) {
            if (bottomRowReached) {
                // bottomOffset is the signed distance between the content bottom and the viewport
                // bottom. With _startingRowPx 2000, a 1000px viewport and content height 3000, it
                // is 0, so max(-dy, 0) stops the scroll. When more elements can load, subtracting
                // a quarter cell (for example 47 for a 190px cell) allows 47px of further
                // scrolling for the progress bar.
                int bottomOffset = _startingRowPx + getVerticalSpace() - getBrowseViewMaxHeight();
                if (canLoadMoreElements()) {
                    bottomOffset -= _browseView.getCellHeight() / 4;
                }
                delta = Math.max(-dy, bottomOffset);
            } else {
                delta = -dy;
            }
        } else {
            if (topRowReached) {
                int topOffset = _startingRowPx;
                // For example, with _startingRowPx 30 and dy -100, delta becomes 30, so the
                // position stops exactly at 0.
                delta = Math.min(-dy, topOffset);
            } else {
                delta = -dy;
            }
        }

        // delta has the opposite sign to dy: it is how far the children move on screen, so the
        // scroll position moves by -delta.
        _startingRowPx -= delta;
        int _endingRowPx = endingRowPx - delta;

        // Children are moved before fillGrid runs, so reused views are already in place and only
        // views newly taken from the recycler need positioning.
        offsetChildrenVertical(delta);
        fillGrid(recycler, state);

        // While scrolling down with more elements still loadable, the full dy is reported as
        // consumed even when delta was clamped.
        return (dy > 0 && canLoadMoreElements()) ? dy : -delta;
    }

    // Accessibility callbacks

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        if (getChildCount() > 0) {
            final AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
            // From and to indices come from the first card in the top visible row and the last
            // card in the bottom visible row.
            record.setFromIndex(findFirstVisibleItemPosition());
            record.setToIndex(findLastVisibleItemPosition());
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(RecyclerView.Recycler recycler, RecyclerView.State state, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(recycler, state, event);
        final AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
        if (record != null) {
            RecyclerView.Adapter adapter = _browseView.getAdapter();
            if (adapter != null) {
                // The count leaves out the last adapter position, the slot fillGrid uses for the
                // progress bar.
                record.setItemCount(adapter.getItemCount() - 1);
            }
        }
    }

    // Handlers

    private final Signal.Handler<Integer> _dataSetChangedHandler = new Signal.Handler<Integer>() {
        // Fired by the card matrix when cards are added; the content height grows with the matrix.
        @Override
        public void onDispatch(Integer data) {
            recalculateBrowseViewMaxHeight();
        }
    };

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            // Coming back online re-arms the offline toast and retries a prefetch that the offline
            // flag had blocked.
            if (_networkUtils.isOnline()) {
                _isUserNotifiedOfNoInternet.set(false);
                prefetchMoreElementsIfNecessary();
            }
        }
    };

    // Focus

    public void onFocus() {
        // The requested pass runs fillGrid while focused. Since onUnfocus cleared the last-pass
        // state, every card visible in that pass gets an impression.
        requestLayout();
    }

    public void onUnfocus() {
        // Cleared so the next focused layout pass starts a fresh impression set.
        _isCardShowedDuringLastLayoutPass = null;
        _isOnFocusDuringLastLayoutPass = false;
    }

    // Helper methods

    private boolean canLoadMoreElements() {
        // More elements can be loaded while the collection's leading chunk exists and is not
        // complete.
        ISignalingPagedChunk elements = _browseView.getCollection().getLeadingChunk();
        return elements != null && elements.isComplete() == false;
    }

    private void prefetchMoreElementsIfNecessary() {
        // For example, with content 10000px tall and a 1000px viewport, the four-screen condition
        // holds once endingRowPx passes 6000.
        int endingRowPx = _startingRowPx + getVerticalSpace();

        final Collection c = _browseView.getCollection();
        if (c == null) {
            return;
        }

        final ISignalingPagedChunk elements = c.getLeadingChunk();
        boolean shouldLoadMore = (elements != null
                && !_isUserNotifiedOfNoInternet.get()
                // Only load more elements if the user has scrolled past the 4th to last screen
                && endingRowPx > getBrowseViewMaxHeight() - (getVerticalSpace() * 4)
                && elements.isComplete() == false
                // Avoid firing too many requests
                && !(c.getCurrentStateChangingOperation() instanceof CollectionLoadMoreElementsOperation));
        // Only the caller that flips the flag from false to true starts a request; any other
        // caller does nothing until the flag is cleared.
        if (shouldLoadMore && _isLoadMoreRequested.compareAndSet(false, true)) {
            _executor.execute(new Runnable() {
                public void run() {
                    CollectionLoadMoreElementsOperation op = c.loadMoreElements(elements, ISignalingPagedChunk.LoadMoreOption.NEXT);
                    // A null operation means no load was started, so the flag is cleared right
                    // away.
                    if (op == null) {
                        _isLoadMoreRequested.set(false);
                    } else {
                        try {
                            op.waitForCompletion();
                        } catch (OperationException e) {
                            DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Load more operation exception: %s", e.getMessage());
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Load more operation interrupted: %s", e.getMessage());
                            e.printStackTrace();
                        } finally {
                            // The flag is cleared whether the operation succeeds or fails. The
                            // progress bar is hidden on the UI thread because this code runs on
                            // the executor.
                            _isLoadMoreRequested.set(false);
                            if (_progressBar != null) {
                                _threadUtils.runOnUiThread(new Runnable() {
                                    public void run() {
                                        _progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    private int findFirstVisibleItemPosition() {
        // Scans the top visible row from left to right and returns the first card's adapter index,
        // or -1 if that row is empty.
        int startRow = Math.max(getMatrixRow(_startingRowPx), 0);
        int matrixColumn;
        for (matrixColumn = 0; matrixColumn < _cardMatrix.getWidth(); matrixColumn++) {
            Card card = _cardMatrix.get(startRow, matrixColumn);
            if (card != null) {
                return _cardMatrix.getCardIndex(card);
            }
        }
        return -1;
    }

    private int findLastVisibleItemPosition() {
        // Scans the bottom visible row from right to left and returns the last card's adapter
        // index, or -1 if that row is empty.
        int endRow = Math.min(getMatrixRow(_startingRowPx + getVerticalSpace()), _cardMatrix.getHeight() - 1);
        int matrixColumn;
        for (matrixColumn = _cardMatrix.getWidth() - 1; matrixColumn >= 0; matrixColumn--) {
            Card card = _cardMatrix.get(endRow, matrixColumn);
            if (card != null) {
                return _cardMatrix.getCardIndex(card);
            }
        }
        return -1;
    }

    private int getVerticalSpace() {
        // The viewport height inside the padding; fillGrid returns early when this is 0 or less.
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    private int getMatrixRow(final int pixelY) {
        // Each row spans cellHeight + gutter, and adding half a gutter makes a pixel in the lower
        // half of a gap count toward the row below it. With topMargin 20, gutter 10 and cellHeight
        // 190, pixel 1000 gives 985 / 200 = 4.925, which truncates to row 4; pixel 0 gives -0.075,
        // which truncates to 0.
        return (int) ((pixelY - _browseView.getTopMarginPx() + 0.5 * _browseView.getGutterPx())
                / (_browseView.getCellHeight() + _browseView.getGutterPx()));
    }

    private void recalculateBrowseViewMaxHeight() {
        if (_browseView != null) {
            // Content height is the top margin plus one cell and one gutter per row. For example,
            // 20 + 10*10 + 10*190 gives 2020 for a matrix with 10 rows.
            _browseViewMaxHeight = _browseView.getTopMarginPx()
                + _browseView.getGutterPx() * _cardMatrix.getHeight()
                + _browseView.getCellHeight() * _cardMatrix.getHeight();
        }
    }

    private int getBrowseViewMaxHeight() {
        // Computed on first use after a reset; it stays -1 while either the view or the matrix is
        // missing.
        if (_browseViewMaxHeight == -1 && _browseView != null && _cardMatrix != null) {
            recalculateBrowseViewMaxHeight();
        }
        return _browseViewMaxHeight;
    }
}
