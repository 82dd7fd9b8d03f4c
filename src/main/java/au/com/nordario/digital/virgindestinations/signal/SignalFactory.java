package au.com.nordario.digital.virgindestinations.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory
{
	@Inject
    public SignalFactory()
    {
    }

	public <T> SignalImpl<T> createSignal()
	{
		return new SignalImpl<T>();
	}
	
	/**
	 * Handlers are weak keys, so a handler that nothing else holds can be removed by the garbage
	 * collector without being dispatched. The Boolean value is true for one-shot handlers.
	 */
	public static class SignalImpl<T> implements Signal<T>
	{
		private WeakHashMap<Handler<T>, Boolean> _listeners;
		
		private SignalImpl()
		{
			super();
			_listeners = new WeakHashMap<Handler<T>, Boolean>();
		}
		
	    /**
	     * Adds a {@link Handler} to this signal. Once a {@link Handler} is
	     * added, it will be called every time a signal is dispatched,
	     * until the {@link Handler} is removed.
	     * 
	     * Note: The signal  class adds associated {@link Handler} to WeakReference
	     * set that is backed by a HashMap. Adding {@link Handler} multiple times
	     * has no affect.
	     * 
	     * @param handler the {@link Handler} to add
	     */
	    public void add(Handler<T> handler) {
	    	synchronized(this)
	    	{
	    		// Putting a handler again overwrites its flag, so a later add turns a one-shot
	    		// handler into a permanent one.
	    		_listeners.put(handler, false);
	    	}
	    }
	    
	    /**
	     * Similar to {@link #add(Handler)}, though the added {@link Handler}
	     * will only execute the first time the signal dispatches.
	     * @param handler the {@link Handler} to add
	     */
	    public void addOnce(Handler<T> handler) {
	    	synchronized(this)
	    	{
	    		// Putting a handler again overwrites its flag, so a later addOnce turns a
	    		// permanent handler into a one-shot one.
	    		_listeners.put(handler, true);
	    	}
	    }
	    
	    /**
	     * Removes a {@link Handler}, either set with {@link #add(Handler)} or
	     * {@link #addOnce(Handler)}, from this signal.
	     * This does nothing if the {@link Handler} is not registered.
	     * @param handler the {@link Handler} to remove
	     */
	    public void remove(Handler<T> handler) {
	    	synchronized(this)
	    	{
	    		_listeners.remove(handler);
	    	}
	    }
	    
	    /**
	     * Removes all {@link Handler}s from this signal
	     */
	    public void removeAll() {	
	    	synchronized(this)
    		{
	    		_listeners.clear();
    		}
	    }
	    
	    /**
	     * Handlers are copied under the lock and called outside it. A handler can then add or
	     * remove handlers while a dispatch runs without changing the current round.
	     */
	    public void dispatch(T data)
	    {
	    	List<Handler<T>> listenersClone = new ArrayList<Handler<T>>();
	        
	        synchronized(this)
	        {
	            Set<Map.Entry<Handler<T>, Boolean>> entrySet = _listeners.entrySet();
	            
	            Iterator<Map.Entry<Handler<T>, Boolean>> i = entrySet.iterator();
	            while(i.hasNext())
	            {
	                Map.Entry<Handler<T>, Boolean> entry = i.next(); 
	                listenersClone.add(entry.getKey());
	                
	                // One-shot handlers are removed during the copy, so each runs exactly once
	                // even if another dispatch starts in the meantime.
	                if(entry.getValue() == true){
	                    i.remove();
	                }
	            }
	        }
	        
	        // The copy holds strong references, so no handler is collected partway through this
	        // dispatch. The call order follows the map's iteration order, which is not guaranteed.
	        for(Handler<T> l : listenersClone)
	        {
	            l.onDispatch(data);
	        }
	    }
	}
}
