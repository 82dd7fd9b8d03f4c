package au.com.nordario.digital.virgindestinations.collectionview.drawer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

/**
 * Shared by text, divider and brand views; text casts in bindMenuItem assume a TextView.
 */
public class DrawerItemHolder extends RecyclerView.ViewHolder{
    private final Selector<CollectionElement> _selector;
    private DrawerMenuItem _menuItem;
    private CollectionActivity _activity;
    /**
     * Navigates to the activity associated with the selected drawer item.
     */
    private Runnable _navTo;
    /**
     * Indicator of the selection state
     */
    private boolean _isSelected = false;

    /**
     * Constructor
     *
     * @param view DrawerItemHolder's layout
     * @param selector The selector tracking the selected element
     * @param activity The CollectionActivity
     */
    public DrawerItemHolder(View view, Selector<CollectionElement> selector, CollectionActivity activity){
        super(view);
        this._selector = selector;
        this._activity = activity;
        // Dependency injection via the application graph; the holder may be created only after the
        // application is set up.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Binds the given menu item to this holder's view.
     * @param menuItem the item to display
     */
    public void bindMenuItem(DrawerMenuItem menuItem) {
        _menuItem = menuItem;
        // Rebuilt on every bind so a recycled holder navigates to its current item.
        _navTo = new Runnable() {
            @Override
            public void run() {
                _activity.onDrawerItemSelected(_menuItem);
            }
        };
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted instead of called directly so navigation runs after the click event has
                // been handled.
                itemView.post(_navTo);
            }
        });
        switch (menuItem.type) {
            case COLLECTION_ELEMENT:
                CollectionElement element = (CollectionElement) menuItem.extra;
                // An element item without an element keeps the previous text and selection state
                // of the recycled view.
                if (element != null) {
                    ((TextView) itemView).setText(getContentElementText(element.getContentElement()));
                    if (_selector.isSelected(element)) {
                        select();
                    } else {
                        deselect();
                    }
                }
                break;
            case SIGN_IN:
                AuthenticationModel authModel = (AuthenticationModel) menuItem.extra;
                if (authModel.isSignedIn()) {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.action_menu_sign_out));
                } else {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.action_menu_sign_in));
                }
                deselect();
                break;
            case SETTINGS:
                ((TextView) itemView).setText(itemView.getResources().getText(R.string.action_menu_settings));
                deselect();
                break;
            case TEST_ACTIVITY:
                ((TextView) itemView).setText(
                        "Test Activity"
                );
                deselect();
                break;
            case MY_PROJECTS:
                deselect();
                break;
            // Dividers and the brand image become non-clickable, though the click listener set
            // above remains.
            default:
                itemView.setClickable(false);
                break;
        }
    }

    /**
     * Attempts to resolve the text for the provided ContentElement
     * @param content the element to describe
     * @return the short title, else the title, else a generic label for an article or collection, else an empty string
     */
    private String getContentElementText(ContentElement content) {
        if (content.getShortTitle() != null && !content.getShortTitle().isEmpty())
            return content.getShortTitle();

        else if (content.getTitle() != null && !content.getTitle().isEmpty())
            return content.getTitle();

        else if (content instanceof Article)
            return itemView.getResources().getText(R.string.browse_page_article).toString();

        else if (content instanceof Collection)
            return itemView.getResources().getText(R.string.browse_page_virtualFolder).toString();

        else return "";
    }

    /**
     * Adjust background color to represent a selected state
     */
    public void select() {
        // Tracked locally so the background is only repainted on an actual state change.
        if (!_isSelected) {
            _isSelected = true;
            itemView.setBackgroundColor(itemView.getResources().getColor(R.color.accent));
        }
    }

    /**
     * Adjust background color to represent a de-selected state
     */
    public void deselect() {
        if (_isSelected) {
            _isSelected = false;
            int color = itemView.getResources().getColor(R.color.background_drawer_item);
            itemView.setBackgroundColor(color);
        }
    }
}
