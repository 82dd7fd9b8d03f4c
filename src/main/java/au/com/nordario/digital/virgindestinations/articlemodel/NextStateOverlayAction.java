package au.com.nordario.digital.virgindestinations.articlemodel;

/**
 * Instructs an overlay to show the next state in the sequence.
 */
final public class NextStateOverlayAction extends OverlayAction {
    // forward direction means next, reverse direction means previous
    public NextStateOverlayAction(boolean isForwardDirection) {
        // true steps to the next state, false to the previous one.
        this.isForwardDirection = isForwardDirection;
    }
    public boolean isForwardDirection;
    public boolean stopAtEnd=false;
}
