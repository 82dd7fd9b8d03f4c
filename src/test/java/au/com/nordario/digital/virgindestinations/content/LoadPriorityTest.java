/*
 * Sorts LoadPriority values to check the order of their natural comparison. In view comes first,
 * then nearer states, and within a state the lower third argument comes before its type.
 */
package au.com.nordario.digital.virgindestinations.content;

import static org.junit.Assert.assertEquals;

import au.com.nordario.digital.virgindestinations.content.LoadPriority.ContentType;
import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle.LifecycleState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The order the renderers' scheduler takes loads in: what is in view first, then the nearest, placeholders before content. */
public class LoadPriorityTest {

    @Test
    public void inViewThenNearestThenPlaceholdersFirst() {
        LoadPriority farTile = new LoadPriority(ContentType.TILE_FOREGROUND, LifecycleState.FAR, 0);
        LoadPriority nearFarther = new LoadPriority(ContentType.TILE_BACKGROUND, LifecycleState.NEAR, 2);
        LoadPriority nearOverlay = new LoadPriority(ContentType.OVERLAY, LifecycleState.NEAR, 1);
        LoadPriority nearTile = new LoadPriority(ContentType.TILE_BACKGROUND, LifecycleState.NEAR, 1);
        LoadPriority inView = new LoadPriority(ContentType.OVERLAY_VIEWPORT, LifecycleState.IN_VIEW, 5);
        List<LoadPriority> loads = new ArrayList<>(Arrays.asList(farTile, nearFarther, nearOverlay, nearTile, inView));
        Collections.sort(loads);
        // inView leads despite its third argument of 5 and farTile ends last despite 0, so the
        // state decides first. nearTile and nearOverlay share 1 and come before nearFarther's 2,
        // so the third argument comes before the type. Of the two with 1, the tile background
        // comes before the overlay.
        assertEquals(Arrays.asList(inView, nearTile, nearOverlay, nearFarther, farTile), loads);
    }
}
