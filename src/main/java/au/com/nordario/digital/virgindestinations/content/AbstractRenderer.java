package au.com.nordario.digital.virgindestinations.content;

import android.graphics.Rect;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.HorizontalJustification;
import au.com.nordario.digital.virgindestinations.articlemodel.ScalingBehavior;
import au.com.nordario.digital.virgindestinations.articlemodel.VerticalJustification;
import au.com.nordario.digital.virgindestinations.image.RefCountedBitmap;
import au.com.nordario.digital.virgindestinations.utils.concurrent.PrioritizedTaskScheduler;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Provides the interface and some common functional components required for renderers to
 * produce Bitmaps.
 */
public abstract class AbstractRenderer {
  private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _taskScheduler;
  private LoadPriority _loadPriority = null;
  private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
  
  public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler) {
    _taskScheduler = taskScheduler;
  }

  /**
   * Asynchronously renders the resource on the task scheduler, reusing the pending task if there is one.
   * @return
   */
  public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {
    // setLoadPriority must be called before the first render, since the scheduler needs a priority
    // for the new task.
    if (_loadPriority == null) {
      throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
    }
    
    ListenableFutureTask<RefCountedBitmap> task;
    
    // While a task is pending, the same future is returned and the callback given on this call is
    // attached to it.
    if (_renderTask != null) {
      // we aren't generating another async task if we already have one pending for this object.
      task = _renderTask; 
      if (callback != null) {
        Futures.addCallback(task, callback, MoreExecutors.directExecutor());
      }
    } else {
      // create a new task to perform the rendering asynchronously
      task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
        @Override
        public RefCountedBitmap call() throws Exception {
          return render();
        }
      }); 
      
      // Add listeners that, on completion, clear the render task we stored locally and execute 
      // any callbacks provided to this method.
      Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
        @Override
        public void onFailure(Throwable t) {
          // Clearing on both success and failure lets the next renderAsync call start a fresh
          // render.
          clearRenderTask();
        }

        @Override
        public void onSuccess(RefCountedBitmap result) {
          clearRenderTask();
        }
      }, MoreExecutors.directExecutor());
      
      if (callback != null) {
        // The caller's callback is added after the clearing callback; the order they run in
        // depends on the executor the callbacks use.
        Futures.addCallback(task, callback, MoreExecutors.directExecutor());
      }
      
      // kick the job off
      _taskScheduler.schedule(task, _loadPriority);
      
      // assign the pending task
      _renderTask = task;
    }
    
    return task;
  }
  
  /**
   * Sets the loading priority on this asset, rescheduling any pending render task with it.
   * @param loadPriority
   */
  public synchronized void setLoadPriority(LoadPriority loadPriority) {
    // Compared by reference; scheduling the pending task again with the new priority relies on the
    // scheduler to update its place in the queue.
    if (loadPriority != _loadPriority) {
      if (_renderTask != null) {
        _taskScheduler.schedule(_renderTask, loadPriority);
      }
      _loadPriority = loadPriority;
    }
  }
  
  /**
   * Cancels the rendering of this object if possible. This method will interrupt the thread on which
   * render() is executing if it is currently running. If there is no current rendering job, the
   * _renderTask field is set to null if this method is called. No other state is changed by this
   * method.
   */
  public synchronized void cancel() {
    if (_renderTask != null) {
      // Passing true interrupts the thread running render if it has started; the cancelled future
      // then runs the failure callback.
      _renderTask.cancel(true);
    }
    
    _renderTask = null;
  }
  
  // -----------------------------------------------------------------------------------------------
  // Render
  
  /**
   * Renders this object's resource as an RefCountedBitmap synchronously. Synchronous because this method is called
   * on non-UI threads. Call renderAsync() to link to a new task created to call this method.
   * @return
   * @throws InterruptedException
   * @throws ExecutionException
   * @throws OutOfMemoryError
   */
  public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;
  
  /**
   * Called after the job has completed, regardless of whether it completed or failed.
   */
  private synchronized void clearRenderTask() {
    // Also runs after cancel, where the field is already null, so this clears nothing new.
    _renderTask = null;
  }
  
  // -----------------------------------------------------------------------------------------------
  // Stubs for renderers that use a viewport object. If a Renderer does use a viewport object,
  // override these methods and return the stored state as appropriate.

  /**
   * Returns whether this renderer's viewport can be scaled.
   * @return
   */
  public boolean isViewportScalable() {
    return false;
  }
  
  /**
   * Sets the scaling factors of this object.
   * @param anchorScalingFactor 
   * @param scalingFactor 
   */
  public void setScalingFactor(float anchorScalingFactor, float scalingFactor) { }

  /**
   * Sets the intended Viewport state of this object. The Viewport is the effective visible area.
   * @param viewport
   */
  public void setViewport(Rect viewport) { }

  /**
   * Gets the intended Viewport state of this object. The Viewport is the effective visible area.
   */
  public Rect getViewport() {
    return null;
  }
  
  /**
   * Sets the declared size of the content to use as the basis for prescaling rendered (Bitmap) resources.
   * @param dimension
   */
  public void setContentDeclaredSize(Dimension dimension) { }
  
  /**
   * Sets the scaling behavior to use for rendered (Bitmap) resources.
   * @param scalingBehavior
   */
  public void setScalingBehavior(ScalingBehavior scalingBehavior) { }

  /**
   * Unloads the rendered resource.
   */
  public void unload() { }
  
  /**
   * Sets the size, in pixels, of the target destination resource.
   * E.g., if we're rendering an image to be a tile on a screen, we need to know the size of that tile
   * in pixels rather than the scaled units that the image's asset is declared to have. Again, this helps
   * us not decode huge images into memory when we actually need only a miniscule amount of space.
   * @param windowSize
   */
  public void setWindowSize(Dimension windowSize) { }

  /**
   * Sets the horizontal justification of the rendered content.
   * @param horizontalJustification
   */
  public void setHorizontalJustification(HorizontalJustification horizontalJustification) { }
  
  /**
   * Sets the vertical justification of the rendered content.
   * @param verticalJustification
   */
  public void setVerticalJustification(VerticalJustification verticalJustification) { }

}
