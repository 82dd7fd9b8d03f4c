package au.com.nordario.digital.virgindestinations.articlemodel;

/**
 * Instructs an overlay to show an overlay in the group.
 */
final public class PlaySlideshowOverlayAction extends OverlayAction {
    public boolean stopAtEnd=false;
    /**
     * Delay of 2000 ms between slides by default; the transition itself defaults to 0 ms.
     */
    public int delayInMs=2000;
    public boolean reverseDirection=false;
    public boolean toggle=false;
    public int stateTransitionDurationInMs=0;
}
