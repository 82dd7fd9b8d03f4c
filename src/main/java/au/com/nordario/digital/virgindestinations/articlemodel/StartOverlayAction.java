package au.com.nordario.digital.virgindestinations.articlemodel;

/**
 * Instructs an overlay to start.
 */
final public class StartOverlayAction extends OverlayAction {
    /**
     * false by default, so a start does not stop at the end unless this is set.
     */
    public boolean stopAtEnd = false;
}
