/*
 * Immutable record of one property change: the changed object, the property name, the old and new
 * values, and an optional origin. The static createList helpers wrap one change in a new, mutable
 * ArrayList, so callers can append further changes.
 */
package au.com.nordario.digital.virgindestinations.signal;

import java.util.ArrayList;
import java.util.List;

public class PropertyChange<T>
{
	private final T _changedObject;
	private final String _propertyName;
	private final Object _oldValue;
	private final Object _newValue;
	private final Object _origin;
	
	/**
	 * Same as the five-argument form with a null origin, so getOrigin returns null for these
	 * changes.
	 */
	public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue)
	{
		return createList(changedObject, propertyName, oldValue, newValue, null);
	}
	
	public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin)
	{
		List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
		changeList.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue, origin));
		return changeList;
	}
	
	public PropertyChange(T changedObject, String name, Object oldValue, Object newValue, Object origin)
	{
		_changedObject = changedObject;
		_propertyName = name;
		_oldValue = oldValue;
		_newValue = newValue;
		_origin = origin;
	}

	public String getPropertyName()
	{
		return _propertyName;
	}

	public Object getOldValue()
	{
		return _oldValue;
	}

	public Object getNewValue()
	{
		return _newValue;
	}
	
	public Object getOrigin()
	{
		return _origin;
	}
}
