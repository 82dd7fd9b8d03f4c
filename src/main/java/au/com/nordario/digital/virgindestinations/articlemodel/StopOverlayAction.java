package au.com.nordario.digital.virgindestinations.articlemodel;

/**
 * Instructs an overlay to stop.
 */
final public class StopOverlayAction extends OverlayAction {

}
