/*
 * Button overlay data: one asset per state (normal, selected, disabled, down) and a transition
 * duration, with bindings inherited from BindableOverlay.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

public class ButtonOverlay extends BindableOverlay {
    public Asset normalAsset;
    public Asset selectedAsset;
    public Asset disabledAsset;
    public Asset downAsset;
    public int stateTransitionDuration = 500;

    public ButtonOverlay(String id) {
        super(id);
    }
}
