/*
 * ConcurrentHashMap that sends the affected values to an add signal on put and putAll, and to a
 * remove signal on remove and on clear of a non-empty map. Both signals come from a static
 * SignalFactory that must be injected before construction. clone returns a plain HashMap snapshot
 * that sends no signals.
 */
package au.com.nordario.digital.virgindestinations.signal.collection;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class SignalingHashMap<K,V> extends ConcurrentHashMap<K, V>
{
	private static final long serialVersionUID = 6199928296346095212L;
	@Inject
	static SignalFactory _signalFactory;
	
	protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();
	
	public void clear()
	{
		// Values are copied before clearing so handlers receive what was removed.
		List<V> removes = new ArrayList<V>(this.values());
		super.clear();
		if(!removes.isEmpty())
		{
			_removeSignal.dispatch(removes);
		}
	}
	public V put(K key, V value)
	{
		// This dispatches even when an existing value is replaced. The payload holds only the new
		// value, and the returned old value is not reported as removed.
		V v = super.put(key, value);
		List<V> change = new ArrayList<V>();
		change.add(value);
		_addSignal.dispatch(change);
		return v;
	}
	public void putAll(Map<? extends K, ? extends V> map)
	{
		Iterator<? extends Map.Entry<? extends K, ? extends V>> i = map.entrySet().iterator();
		while(i.hasNext())
		{
			Map.Entry<? extends K, ? extends V> e = i.next();
			//We call super's put, because if putAll called put directly, there would be many dispatched signals.
			super.put(e.getKey(), e.getValue());
		}
		// All entries go out as one batched add signal, and an empty map sends none.
		if(!map.isEmpty())
		{
			_addSignal.dispatch(new ArrayList<V>(map.values()));
		}
	}
	public V remove(Object key)
	{
		V v = super.remove(key);
		// ConcurrentHashMap holds no null values, so null means the key was absent and no signal
		// is sent.
		if(v != null)
		{
			List<V> change = new ArrayList<V>();
			change.add(v);
			_removeSignal.dispatch(change);
		}
		return v;
	}
	public Map<K,V> clone()
	{
		// The copy is a plain HashMap that is detached from this map and its signals.
		return new HashMap<K, V>(this);
	}
}
