/*
 * FrameLayout whose only change is the order in which its children are offered to accessibility:
 * the last child, which is drawn on top, comes first, and children that are not VISIBLE are
 * skipped along with their subtrees.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CollectionDrawerLayoutContentView extends FrameLayout
{
    public CollectionDrawerLayoutContentView(Context context)
    {
        super(context);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility)
    {
        // Add visible children in reverse order, topmost view first.
        int numChildren = getChildCount();
        // Counts down from the last index, so with three children, index 2 is offered before 1 and
        // 0.
        for(int i = numChildren - 1; i >= 0; --i)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE)
            {
                // The child decides whether it adds itself or its descendants to the list.
                child.addChildrenForAccessibility(childrenForAccessibility);
            }
        }
    }
}
