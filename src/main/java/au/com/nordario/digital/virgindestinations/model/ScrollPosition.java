package au.com.nordario.digital.virgindestinations.model;

import java.io.Serializable;

/**
 * A <b>ScrollPosition</b> marks a place in an abstract sequence of entities.
 * 
 *
 */
public abstract class ScrollPosition implements Serializable 
{
	@Override
	public abstract boolean equals(Object object);
	
	/**
	 * Does this scroll positions point to the same interval & index as the other?
	 */
	public abstract boolean equalsIntervalIndexWindow(ScrollPosition scrollPosition);
}
