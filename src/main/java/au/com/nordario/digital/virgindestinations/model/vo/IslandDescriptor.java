/*
 * Holds a top and left integer position and a card type.
 */
package au.com.nordario.digital.virgindestinations.model.vo;

public class IslandDescriptor {
	public Integer top = null;
	public Integer left = null;
	public String cardType = null;
}
