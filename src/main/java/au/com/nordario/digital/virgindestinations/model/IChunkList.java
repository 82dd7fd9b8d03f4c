/*
 * Declares a list of paged chunks that exposes its leading chunk and all its chunks, loads a chunk
 * at a target, and reports chunk additions, removals and merges through signals.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.collectionview.controller.LoadAtTarget;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;

import java.util.List;

public interface IChunkList 
{
    ISignalingPagedChunk getLeadingChunk();

    Signal<ISignalingPagedChunk> getChunkAddedSignal();

    /**
     * Declared to throw Throwable, so every caller must catch or rethrow Throwable.
     */
    ISignalingPagedChunk loadAt(LoadAtTarget target) throws Throwable;

    Signal<ISignalingPagedChunk> getChunkRemovedSignal();

    /**
     * Merges are reported as a property change of the whole list rather than per chunk.
     */
    Signal<PropertyChange<IChunkList>> getChunkMergedSignal();

    List<ISignalingPagedChunk> getChunks();

    void mergeChunkIfOverlapped(ISignalingPagedChunk unfilteredChunk, ISignalingPagedChunk.LoadMoreOption loadingElement);
}
