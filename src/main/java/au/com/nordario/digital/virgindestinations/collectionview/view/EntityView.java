/*
 * Plain frame layout used as the container of one collection element; the two constructors serve
 * creation from code and inflation from XML.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container view of one collection element (an article or a browse page) inside the collection view.
 */
public class EntityView extends FrameLayout {

    public EntityView(Context context) {
        super(context);
    }

    public EntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
