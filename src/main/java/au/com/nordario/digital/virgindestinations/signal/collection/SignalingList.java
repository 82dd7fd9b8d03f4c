/*
 * Marker for iterable lists that signal changes, adding no methods of its own.
 */
package au.com.nordario.digital.virgindestinations.signal.collection;

public interface SignalingList<T> extends Iterable<T>{
	
}
