/*
 * Action holding a duration in milliseconds, zero by default.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

final public class SleepOverlayAction extends OverlayAction {
	public int timeInMs=0;
}
