package au.com.nordario.digital.virgindestinations.collectionview.paywall;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.entitlement.Offer;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Strings;

import java.util.List;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder>
{
    private final ContentElement _element;
    private final BackgroundExecutor _executor;
    private final boolean _customGesturesEnabled;
    private List<Offer> _offers = null;

    public OffersAdapter(ContentElement element, boolean customGesturesEnabled, EntitlementService entitlementService, BackgroundExecutor executor)
    {
        _element = element;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        // Initial offers come from whatever the entitlement service already holds; setOffers
        // replaces them later.
        _offers = entitlementService.getExistingOffers(_element);
    }

    public void setOffers(List<Offer> offers)
    {
        _offers = offers;
        notifyDataSetChanged();
    }

    /**
     * Container for the view holder for the offers view. Just a basic configuration for the content views.
     */
    public static class OffersViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView priceView;

        public OffersViewHolder(View view)
        {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
            descriptionView = (TextView) view.findViewById(R.id.description);
            priceView = (TextView) view.findViewById(R.id.price);
        }
    }

    @Override
    public OffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflate the view from the layout like with a regular adapter. Since we don't currently use
        // different view types in this recycler view, we can ignore the args.
        View view = LayoutInflater.from(parent.getContext()).inflate(2130903125, parent, false);
        return new OffersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OffersViewHolder holder, int position)
    {
        // Acquire the offer that corresponds to this position and display the label and description.
        // We also initialize the item view so that clicking on it will correspond to purchasing the offer.
        if (_offers == null || position >= _offers.size())
        {
            holder.titleView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
            holder.priceView.setText(null);
            DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", position);
        }
        else
        {
            Offer offer = _offers.get(position);
            holder.titleView.setText(offer.label);
            holder.descriptionView.setVisibility(Strings.isNullOrEmpty(offer.description) ? View.GONE : View.VISIBLE);
            holder.descriptionView.setText(offer.description);
            holder.priceView.setText(offer.price);

            // In order for the purchase actions to work, we need to be able to access the associated
            // content element and the contained offer in the item view itself. In order
            // to do that, we need to configure the item view with this information. Then when the item
            // view is clicked, we know which offer it corresponds to.
            ((OfferItemView) holder.itemView).init(_element, offer, _customGesturesEnabled, _executor);
        }
    }

    @Override
    public int getItemCount()
    {
        // A null offer list shows as empty instead of failing.
        return _offers == null ? 0 : _offers.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Right now we don't use different view types in this recycler view - they're all the same
        return 1;
    }
}
