/*
 * Lets an implementer report whether it should be treated as visible.
 */
package au.com.nordario.digital.virgindestinations.collectionview.gesture;

public interface VisibilityOverrider {
	public boolean actingVisible();
}
