/*
 * Signal message that keeps the replaced value alongside the new value, which is passed on as
 * data.
 */
package au.com.nordario.digital.virgindestinations.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T>
{
	private T _oldValue;
	
	public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
		super(newValue, sender);
		_oldValue = oldValue;
	}
}
