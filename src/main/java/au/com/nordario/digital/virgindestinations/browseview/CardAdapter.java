/*
 * Feeds a RecyclerView from a CardMatrix. Each matrix card becomes one row whose view type is its
 * template's index, and one footer row follows the last card. getItemViewType picks the type.
 * onCreateViewHolder inflates either a card layout set up from the distilled template registered
 * for that index, or the footer layout for -1. onBindViewHolder hands each card, plus the
 * collection context and element, to its CardView. The adapter keeps its own count of cards
 * already announced to the RecyclerView; the matrix's cards-added signal posts work to the UI
 * thread that announces the new positions and then resyncs that count.
 */
package au.com.nordario.digital.virgindestinations.browseview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.browseview.view.CardView;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Card;
import au.com.nordario.digital.virgindestinations.model.CardMatrix;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.DistilledCardTemplate;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

    /**
     * Number of cards the RecyclerView has been told about; it can lag the matrix's live count
     * until the insertion handler has run on the UI thread.
     */
    private int _count = 0;
    private final CardMatrix _cardMatrix;
    /**
     * Keyed by template index, the same value getItemViewType returns. It stays null until
     * setDistilledTemplates is called, and onCreateViewHolder reads it for every card row, so it
     * must be set before the first card view is created.
     */
    private SparseArray<DistilledCardTemplate> _distilledTemplates = null;
    private final CollectionContext _collectionContext;
    private final CollectionElement _collectionElement;
    private final Collection _collection;
    private final ThreadUtils _threadUtils;

    public CardAdapter(
            CardMatrix cardMatrix
            , CollectionContext collectionContext
            , CollectionElement collectionElement
            , Collection collection
            , ThreadUtils threadUtils) {
        if (cardMatrix == null) {
            throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");
        }
        _cardMatrix = cardMatrix;
        _collectionContext = collectionContext;
        _collectionElement = collectionElement;
        _collection = collection;
        _threadUtils = threadUtils;

        _count = _cardMatrix.getCount();
        // _cardsInsertedHandler is assigned by a field initializer, so it already exists when this
        // constructor body runs; from here on, cards added to the matrix reach the adapter.
        _cardMatrix.getCardsAddedSignal().add(_cardsInsertedHandler);
    }

    /**
     * Simple ViewHolder used for efficient access to LinearLayout items
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout metadataGroup;
        public TextView textView1;
        public TextView textView2;
        public TextView textView3;
        public ImageView thumbnailView;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            // Child views are looked up once, when the holder is created, rather than on every
            // bind.
            metadataGroup = (LinearLayout) itemLayoutView.findViewById(R.id.metadata_group);
            textView1 = (TextView) itemLayoutView.findViewById(R.id.metadata_text_view_1);
            textView2 = (TextView) itemLayoutView.findViewById(R.id.metadata_text_view_2);
            textView3 = (TextView) itemLayoutView.findViewById(R.id.metadata_text_view_3);
            thumbnailView = (ImageView) itemLayoutView.findViewById(R.id.thumbnail);
        }
    }

    public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates) {
        _distilledTemplates = distilledTemplates;
    }

    public CardMatrix getCardMatrix() {
        return _cardMatrix;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        ViewHolder vh = null;
        if (viewType >= 0) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            CardView cardView = (CardView) inflater.inflate(R.layout.card_layout, parent, false);
            DistilledCardTemplate distilledTemplate = _distilledTemplates.get(viewType);
            if (distilledTemplate != null) {
                cardView.setDistilledTemplate(distilledTemplate);
            } else {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);
            }
            vh = new CardAdapter.ViewHolder(cardView);
        } else if (viewType == -1) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemLayoutView = inflater.inflate(R.layout.cctl_collection_browse_view_footer, parent, false);

            vh = new CardAdapter.ViewHolder(itemLayoutView);
        }

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(CardAdapter.ViewHolder holder, int position) {
        // Compares with the matrix's live count rather than _count, so the footer position and
        // anything past the matrix stay unbound.
        if (position < _cardMatrix.getCount()) {

            Card c = _cardMatrix.get(position);
            // Footer holders wrap a plain inflated view, so only CardView items receive the card
            // and its context.
            if (holder.itemView instanceof CardView) {
                ((CardView)holder.itemView).setParentCollectionElement(_collectionElement);
                ((CardView)holder.itemView).setCollectionContext(_collectionContext);
                ((CardView)holder.itemView).setCard(c);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer: with 5 cards, positions 0 to 4 are cards and position 5 is
        // the footer.
        return _count + 1;
    }

    // returns the CollectionElement attached to the adapter
    public CollectionElement getCollectionElement() { return _collectionElement; }

    // returns the Collection attached to the adapter
    public Collection getCollection() { return _collection; }

    @Override
    public int getItemViewType(int position) {
        int viewType = Integer.MIN_VALUE;
        if (_cardMatrix != null) {
            if (position == _count) {
                viewType = -1;
            } else {
                viewType = _cardMatrix.get(position).getTemplate().getIndex();
            }
        }

        return viewType;
    }

    private final Signal.Handler<Integer> _cardsInsertedHandler = new Signal.Handler<Integer>() {
        @Override
        public void onDispatch(final Integer data) {
            // The signal may fire on any thread, so the notifications and the _count update are
            // posted to the UI thread, where the RecyclerView reads them.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Announces every position from the old _count up to data inclusive: with
                    // _count 10 and data 12, positions 10, 11 and 12 are notified. _count is then
                    // taken from the matrix rather than derived from data.
                    for (int i = _count; i <= data; i++) {
                        notifyItemInserted(i);
                    }
                    _count = _cardMatrix.getCount();
                }
            });
        }
    };

}
