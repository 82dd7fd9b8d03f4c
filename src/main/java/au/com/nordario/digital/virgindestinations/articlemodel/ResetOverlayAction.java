package au.com.nordario.digital.virgindestinations.articlemodel;

/**
 * Instructs an overlay to reset itself.
 */
final public class ResetOverlayAction extends OverlayAction {

}
