/*
 * Action naming a property and the string value to give it.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

final public class SetPropertyOverlayAction extends OverlayAction {
	public String propertyName;
	public String propertyValue;
}
