package au.com.nordario.digital.virgindestinations.collectionview.paywall;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import au.com.nordario.digital.virgindestinations.collectionview.view.DpsRecyclerView;

/**
 * The OffersRecyclerView is a specialized subclass of the DpsRecyclerView for displaying the list of Offers
 * that are associated with an entitlement option. These are the items that the users click on when they
 * have the option to purchase an issue or subscription.
 */
public class OffersRecyclerView extends DpsRecyclerView
{
    public OffersRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Use a vertical (default) linear layout manager for the recycler view
        setLayoutManager(new LinearLayoutManager(context));
    }
}
