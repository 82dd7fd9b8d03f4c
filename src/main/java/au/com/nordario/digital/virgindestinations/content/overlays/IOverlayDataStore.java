/*
 * Interface for storing and reading back arbitrary data for each overlay, keyed by the Overlay.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;

public interface IOverlayDataStore {
    Object retrieveDataForOverlay(Overlay overlay);
    void storeDataForOverlay(Overlay overlay, Object data);
}
