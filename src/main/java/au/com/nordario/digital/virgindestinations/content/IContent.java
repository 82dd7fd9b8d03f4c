/*
 * Contract for content the collection view shows: its view, the lifecycle delegate that drives it,
 * its memory use per lifecycle state, and whether it accepts a layer type.
 */
package au.com.nordario.digital.virgindestinations.content;

import android.view.View;

import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle;

/**
 * A piece of displayable content: its view, the delegate that drives it through the lifecycle
 * states, and the memory it needs in each of them.
 */
public interface IContent {
    IContentLifecycle getLifecycleDelegate();

    /**
     * Bytes the content holds once it has reached the given state; 0 when it holds nothing there.
     */
    int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);

    View getView();

    /**
     * @return true if the content took the layer type
     */
    boolean setLayerType(int layerType);
}
