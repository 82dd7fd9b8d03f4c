/*
 * SearchView subclass that declines a downward focus request made with no previous focus rectangle
 * and passes every other focus request to the standard SearchView.
 */
package au.com.nordario.digital.virgindestinations.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;
import android.view.View;

public class DpsSearchView extends SearchView{

	public DpsSearchView(Context context) {
		super(context);
	}
	
	@Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Returning false tells the caller this view did not take focus.
        return direction == View.FOCUS_DOWN && previouslyFocusedRect == null ? false : 
            super.requestFocus(direction, previouslyFocusedRect);
    }


}
