package au.com.nordario.digital.virgindestinations.signal;

/**
 * A Signal Dispatch class
 * @param <T> The type of data to be dispatched
 */
public interface Signal<T>
{
    /**
     * Interface dispatch handlers must implement
     * @param <T> Data to be dispatched
     */
    public interface Handler<T> {
        /** 
         * Event handler for dispatch {@link Handler}
         * @param data the dispatched data
         */
        public void onDispatch(T data);
    }
    
    /**
     * Adds a {@link Handler} to this signal. Once a {@link Handler} is
     * added, it will be called every time this signal dispatches,
     * until the {@link Handler} is removed.
     * 
     * Note: The signal  class adds associated {@link Handler} to WeakReference
     * set that is backed by a HashMap. Adding {@link Handler} multiple times
     * has no affect.
     * 
     * @param handler the {@link Handler} to add
     */
    public void add(Handler<T> handler);
    
    /**
     * Similar to {@link #add(Handler)}, though the added {@link Handler}
     * will only execute the first time the signal dispatches.
     * @param handler the {@link Handler} to add
     */
    public void addOnce(Handler<T> handler);
    
    /**
     * Removes a {@link Handler}, either set with {@link #add(Handler)} or
     * {@link #addOnce(Handler)}, from this signal.
     * This does nothing if the {@link Handler} is not registered.
     * @param handler the {@link Handler} to remove
     */
    public void remove(Handler<T> handler);
    
    /**
     * Removes all {@link Handler}s from this signal
     */
    public void removeAll();
}
