package au.com.nordario.digital.virgindestinations.articlemodel;

/**
 * Instructs an overlay to pause.
 */
final public class PauseOverlayAction extends OverlayAction {

}
