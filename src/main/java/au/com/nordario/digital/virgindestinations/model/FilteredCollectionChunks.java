/*
 * Presents an inner chunk list through FilteredPagedChunk wrappers that all share one visibility
 * map, and keeps the wrappers in a list and an id-keyed map. Wrapping is lazy: the first call that
 * reaches filterChunks reads the inner list's chunks and wraps them all, and _hasFiltered makes
 * that happen once. Handlers on the inner list's added, removed and merged signals keep the
 * wrappers in step and re-dispatch them on this list's own signals, so listeners here see only
 * wrappers. Adding, removing and listing chunks hold the lock on _filteredChunks.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.collectionview.controller.LoadAtTarget;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilteredCollectionChunks implements IChunkList {
    private final IChunkList _unfilteredList;
    /**
     * Handed to each FilteredPagedChunk as given, so every wrapper filters with the same map.
     */
    private final Map<String, Boolean> _visibilityMap;
    private final SignalFactory _signalFactory;
    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;
    /**
     * Wrappers keyed by id; every lookup uses the inner chunk's id, so an entry is found only when
     * a wrapper reports the same id as the chunk it wraps.
     */
    private Map<Integer, FilteredPagedChunk> _filteredChunkIdMap = new HashMap<Integer, FilteredPagedChunk>();
    private Map<Integer, ISignalingPagedChunk> _unfilteredChunkIdMap = new HashMap<Integer, ISignalingPagedChunk>();
    /**
     * Wrappers in the order they were added; this list is also the monitor that guards it and both
     * maps.
     */
    private ArrayList<ISignalingPagedChunk> _filteredChunks = new ArrayList<ISignalingPagedChunk>();
    /**
     * Volatile because filterChunks reads it before taking the lock; it is only ever set from
     * false to true.
     */
    private volatile boolean _hasFiltered = false;

    /**
     * Subscribing here means a chunk signalled before the first filtering still reaches
     * addNewChunk, which runs that filtering first.
     */
    public FilteredCollectionChunks(IChunkList chunks, Map<String, Boolean> visibilityMap,
                                    SignalFactory signalFactory) {
        _unfilteredList = chunks;
        _visibilityMap = visibilityMap;
        _signalFactory = signalFactory;
        _chunkMergedSignal = _signalFactory.createSignal();
        _chunkAddedSignal = _signalFactory.createSignal();
        _chunkRemovedSignal = _signalFactory.createSignal();
        _unfilteredList.getChunkMergedSignal().add(_chunkMergedHandler);
        _unfilteredList.getChunkAddedSignal().add(_chunkAddedHandler);
        _unfilteredList.getChunkRemovedSignal().add(_chunkRemovedHandler);
    }

    private void filterChunks() {
        // The inner list is read before the lock is taken: while it loads it holds its own lock
        // and signals its chunks into addNewChunk, which takes this one. Callers filter before
        // they take the lock.
        List<ISignalingPagedChunk> chunkList = _hasFiltered ? null : _unfilteredList.getChunks();
        synchronized (_filteredChunks) {
            // Checked again under the lock: if another thread filtered between the read above and
            // here, chunkList is null and the loop is skipped.
            if (!_hasFiltered) {
                // Set before the loop so the filterChunks call inside each addNewChunk returns at
                // once instead of recursing.
                _hasFiltered = true;
                for (ISignalingPagedChunk chunk : chunkList) {
                    addNewChunk(chunk);
                }
            }
        }
    }

    /**
     * Returns the new wrapper, or for an id already present logs a warning and returns the
     * existing wrapper, so the list never holds two wrappers for one id.
     */
    private ISignalingPagedChunk addNewChunk(ISignalingPagedChunk chunk) {
        // Wraps the inner list's existing chunks first, so this chunk is appended after them.
        filterChunks();
        synchronized (_filteredChunks) {
            ISignalingPagedChunk result;
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                FilteredPagedChunk newChunk = new FilteredPagedChunk(chunk, _visibilityMap,
                        _signalFactory);
                result = newChunk;
                _filteredChunks.add(result);
                _filteredChunkIdMap.put(newChunk.getId(), (FilteredPagedChunk) result);
                _unfilteredChunkIdMap.put(chunk.getId(), chunk);
            } else {
                DpsLog.w(DpsLogCategory.FILTERED_COLLECTIONS,
                        "Attempting to re-add a chunk in a FilteredCollection: %d", chunk.getId());
                result = _filteredChunkIdMap.get(chunk.getId());
            }

            return result;
        }
    }

    /**
     * Drops the wrapper and both map entries for the chunk's id and returns the removed wrapper,
     * or null with an error log when the id is unknown.
     */
    private ISignalingPagedChunk removeChunk(ISignalingPagedChunk chunk) {
        filterChunks();
        synchronized (_filteredChunks) {
            ISignalingPagedChunk result;

            if (_filteredChunkIdMap.containsKey(chunk.getId())) {
                result = _filteredChunkIdMap.get(chunk.getId());
                _filteredChunks.remove(result);
                _filteredChunkIdMap.remove(chunk.getId());
                _unfilteredChunkIdMap.remove(chunk.getId());
            } else {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS,
                        "Attempting to remove a non-existent chunk in a FilteredCollection: %d",
                        chunk.getId());
                result = null;
            }

            return result;
        }
    }

    /**
     * Returns the live list, not a copy; both callers hold the _filteredChunks lock while using
     * it.
     */
    private ArrayList<ISignalingPagedChunk> getChunksInternal() {
        filterChunks();
        return _filteredChunks;
    }

    @Override
    public List<ISignalingPagedChunk> getChunks() {
        filterChunks();
        synchronized (_filteredChunks) {
            // A copy, so callers can iterate it while the signal handlers add or remove chunks.
            return new ArrayList<ISignalingPagedChunk>(getChunksInternal());
        }
    }

    /**
     * Scans in insertion order for the first chunk whose getPrevPage() is null; null when the list
     * is empty or every chunk has a previous page.
     */
    @Override
    public ISignalingPagedChunk getLeadingChunk() {
        filterChunks();
        synchronized (_filteredChunks) {
            ISignalingPagedChunk result = null;
            Iterator iterator = getChunksInternal().iterator();

            while (iterator.hasNext()) {
                ISignalingPagedChunk chunk = (ISignalingPagedChunk) iterator.next();

                if (chunk.getPrevPage() == null) {
                    result = chunk;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Swaps the chunk the inner load returns for its wrapper; a chunk added during the load is
     * wrapped through _chunkAddedHandler. Exceptions from the inner load propagate, and an id with
     * no wrapper gives null and an error log.
     */
    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable {
        // A chunk the inner list already held (so it signals no addition) is wrapped by the first filtering.
        ISignalingPagedChunk chunk = _unfilteredList.loadAt(loadAtTarget);
        ISignalingPagedChunk result;
        // Filtering after the inner load means a first filtering here already includes the loaded
        // chunk.
        filterChunks();

        if (_filteredChunkIdMap.containsKey(chunk.getId())) {
            result = _filteredChunkIdMap.get(chunk.getId());
        } else {
            DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d",
                    chunk.getId());
            result = null;
        }

        return result;
    }

    @Override
    public void mergeChunkIfOverlapped(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option) {
        try {
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS,
                        "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
            } else {
                PagedChunk unfilteredChunk = PagedChunk.getDao().queryForId(
                        "" + chunk.getId());
                _unfilteredList.mergeChunkIfOverlapped(unfilteredChunk, option);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Could not find unfiltered version of PagedChunk");
        }
    }

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
        return _chunkMergedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
        return _chunkRemovedSignal;
    }

    private FilteredPagedChunk getChunk(ISignalingPagedChunk chunk) {
        FilteredPagedChunk result;

        if (_filteredChunkIdMap.containsKey(chunk.getId())) {
            result = _filteredChunkIdMap.get(chunk.getId());
        } else {
            DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d",
                    chunk.getId());
            result = null;
        }

        return result;
    }

    /**
     * The containsKey check stops a chunk that is already wrapped from being announced again.
     */
    private Signal.Handler<ISignalingPagedChunk> _chunkAddedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk data) {
            if (!_filteredChunkIdMap.containsKey(data.getId())) {
                _chunkAddedSignal.dispatch(addNewChunk(data));
            }
        }
    };
    /**
     * Dispatches the removed wrapper; ids with no wrapper are ignored.
     */
    private Signal.Handler<ISignalingPagedChunk> _chunkRemovedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk data) {
            if (_filteredChunkIdMap.containsKey(data.getId())) {
                _chunkRemovedSignal.dispatch(removeChunk(data));
            }
        }
    };
    /**
     * Rebuilds the inner merge event with the wrappers of the merged-away (old) and surviving
     * (new) chunks and with this list as its source; either wrapper is null if its id is not
     * mapped.
     */
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler =
            new Signal.Handler<PropertyChange<IChunkList>>() {
                @Override
                public void onDispatch(PropertyChange<IChunkList> data) {
                    ISignalingPagedChunk removedChunk = (ISignalingPagedChunk) data.getOldValue();
                    ISignalingPagedChunk updatedChunk = (ISignalingPagedChunk) data.getNewValue();
                    FilteredPagedChunk oldValue = getChunk(removedChunk);
                    FilteredPagedChunk newValue = getChunk(updatedChunk);
                    _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(
                            FilteredCollectionChunks.this, "chunkMerge", oldValue, newValue,
                            FilteredCollectionChunks.this));
                }
            };
}
