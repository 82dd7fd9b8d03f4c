package au.com.nordario.digital.virgindestinations.articlemodel;

/**
 * Instructs an overlay to change to the named state.
 */
final public class ChangeStateOverlayAction extends OverlayAction {
    /**
     * Named state to switch to, matched against the keys of MultiStateOverlay.states.
     */
    public String state;
}
