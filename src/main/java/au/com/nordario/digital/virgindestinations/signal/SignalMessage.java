/*
 * Pairs a dispatched payload with the object that sent it. Of the two, only the sender can be read
 * back.
 */
package au.com.nordario.digital.virgindestinations.signal;

public class SignalMessage<T>
{
	private T _data;
	
	private Object _sender;
	
	public SignalMessage(T data, Object sender)
	{
		_data = data;
		_sender = sender;
	}
	
	public Object getSender()
	{
		return _sender;
	}
}
