package au.com.nordario.digital.virgindestinations.content.delegates;

import au.com.nordario.digital.virgindestinations.collectionview.controller.WindowLocation;
import au.com.nordario.digital.virgindestinations.content.IContent;
import au.com.nordario.digital.virgindestinations.signal.Signal;

/**
 * <p>
 * Interface that describes a state & event-visible
 * workflow for content lifecycle management.
 * </p>
 * <p>
 * Methods of this interface are called by the collection view
 * to notify the content delegate instance of lifecycle changes. These changes are themselves
 * related to the content's location in the collection view.
 * </p>
 * <p>
 * In addition to the above, the interface provides a simple mechansim to allow underlying
 * content implementations to handle being ready to display at any point in their
 * loading workflows. This is achieved by having controlling classes set the ready
 * state of the content implementation - see get/setReadyState().
 * </p>
 */
public interface IContentLifecycle {

	/**
	 * Adds a handler which is notified whenever the
	 * ready state of the item has changed.
	 * 
	 * Handlers will receive a reference to the instance
	 * of {@link IContent} which has changed its ready state.
	 */
	public void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
	 * Removes a ready to display signal listener.
	 * 
	 * @param handler The handler that received ready to display notifications.
	 */
	public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * Adds a visibility blocker to the content.  As long as there is at least one
     * blocker in place, the content will remain hidden.
     * 
     * @param blocker A Object serving as a key for the content's hide/show state
     * @return true if the visibility of the content will have changed as a result
     * of this method call.
     */
    public boolean addVisibilityBlocker(Object blocker);

    /**
     * Removes a visibility blocker from the content.
     * 
     * @param blocker A Object serving as a key for the content's hide/show state
     * @return true if the visibility of the content changed as a result of the 
     * method call
     */
    public boolean removeVisibilityBlocker(Object blocker);

    /**
     * Gets the changing visibility Signal.  Handlers attached to this signal will be
     * notified whenever the content view's visibility changes.
     * 
     * @return Signal instance
     */
    public Signal<Integer> getChangingVisibilitySignal();
    
    /**
     * Enum representing the various discrete lifecycle states
     * content may be in.
     * 
     * Implementations will call the various onXXXX() event
     * methods below when the content has experienced the
     * corresponding change in lifecycle.
     */
    public static enum LifecycleState {

        /** The content is exiting the "far" zone */
        EXIT_FAR,
        
        /** The content is entirely out of view */
        OUTSIDE,
        
        /** The content is currently in the "far" zone */
        FAR,
        
        /** The content is currently in the "near" zone */
        NEAR,
        
        /** The content is entirely in view */
        IN_VIEW
    }
    
    /**
     * Gets the current lifecycle state of the content.
     */
    public LifecycleState getLifecycleState();
    
    /**
     * <p>
     * Enum types which describe the various ready-states for
     * the content.
     * </p>
     * 
     * <p>
     * This is just a single example: some content toolkits may
     * design their own states, others may re-use some or all of
     * the below states.
     * </p>
     */
    public static enum ReadyState {
        
        /** The content is not ready for display in the best case */
        NONE,
        
        /** The content is partially loaded and may be able to be displayed */
        PARTIAL,
        
        /** The content is fully loaded and may be displayed in the best case */
        FULL        
    }
    
    /**
     * <p>
     * Method called by the collection view to notify the instance
     * that the content has entered the 'outside' lifecycle zone.
     * </p>
     * <p>
     * In this zone, the content is generally outside of the current
     * collection scene.
     * </p>
     */
    public void onOutside();
    
    /**
     * <p>
     * Method called by the collection view to notify the instance
     * that the content has entered the 'far' lifecycle zone.
     * </p>
     * <p>
     * In this zone, the content may actually be in the current scene but not
     * actively being displayed to the user in the viewport, hence the specific
     * location in the collection view window is passed in as the 
     * {@link WindowLocation} argument.  
     * </p>
	 * @param loadPriority The sub priority of this far item from the
	 * collection view scene
     * @param location The location in the collection view window.
     * 
     * @see {@link WindowLocation}
     */
    public void onFar(int loadPriority,
			final WindowLocation location);
    
    /**
     * <p>
     * Method called by the collection view to notify the instance
     * that the content has entered the 'near' lifecycle zone.
     * </p>
     * <p>
     * In this zone, the content may actually be in the current scene but not
     * actively being displayed to the user in the viewport, hence the specific
     * location in the collection view window is passed in as the 
     * {@link WindowLocation} argument.
     * </p>
	 * @param loadPriority The sub priority of this near item
     * @param location The location in the collection view window if within the
	 * current scene.
     * 
     * @see {@link WindowLocation}
     */
    public void onNear(int loadPriority,
			final WindowLocation location);

    /**
     * <p>
     * Method called by the collection view to notify the instance
     * that the content has entered the 'inview' lifecycle zone.
     * </p>
     * <p>
     * In this zone, the content is actively being viewed by the
     * user.
     * </p>
     */
    public void onInView();

    /**
     * <p>
     * Method called by the collection view to notify the instance
     * that the content has exited the "far" lifecycle zone.
     * </p>
     * <p>
     * In this zone, the content is generally outside of the current
     * collection scene.
     * </p>
     */
    public void onExitFar();

    /**
     * Called when the containing fragment is focused.
     */
    public void onFocus();
    
    /**
     * Called when the containing fragment is unfocused.
     */
    public void onUnfocus();
    
    /**
     * Gets the current focus state of the fragment.
     */
    public boolean isFocused();
    
    /**
     * <p>
     * Sets the current ready state of the content implementation.
     * </p>
     * <p>
     * Controlling classes may change the ready state in response to various
     * events/processes inherit to the underlying content
     * implementation itself.
     * </p>
     */
    public void setReadyState(final ReadyState state);
    
    /**
     * Gets the current ready state of the content as it was
     * previously set using {@link #setReadyState(ReadyState)}. 
     */
    public ReadyState getReadyState();
}
