package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Wraps another chunk and exposes only the elements whose entity id the visibility map allows,
 * while passing paging, loading and operation calls straight through to the wrapped chunk.
 */
public class FilteredPagedChunk implements ISignalingPagedChunk
{
    private final ISignalingPagedChunk _unfilteredChunk;
    private final Map<String, Boolean> _visibilityMap;
    
    // internal signal
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;
    
    // internal flag as to if we've been filtered or not
    private boolean _hasFiltered = false;
    
    // the filtered elements and viewable elements
    private LinkedList<CollectionElement> _filteredElements = new LinkedList<CollectionElement>();
    private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<CollectionElement>();
    
    public FilteredPagedChunk(ISignalingPagedChunk chunkToFilter, Map<String, Boolean> visibilityMap, SignalFactory signalFactory)
    {
        _unfilteredChunk = chunkToFilter;
        _visibilityMap = visibilityMap;
        _elementsAddedSignal = signalFactory.createSignal();
        // Registering here means adds can arrive before the first filterChunk. Those adds are
        // forwarded but kept out of the lists, since the initial back-fill from getElements picks
        // them up.
        chunkToFilter.getElementsAddedSignal().add(_elementsAddedHandler);
    }
    
    /**
     * Listens to the chunks elementsAddedSignal and forwards it on to our elementsAddedSignal, after filtering the added
     * elements into our own lists.
     */
    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>()
    {
        @Override
        public void onDispatch(ChunkElementsAddedData value) 
        {
            // Locks are always taken in the same order, elements list then viewable list, as in
            // filterChunk. Taking them in the other order anywhere could deadlock. The dispatch
            // runs while both locks are held, so listeners that call back into this chunk re-enter
            // on the same thread.
            synchronized(_filteredElements)
            {
                synchronized(_filteredViewableElements)
                {
                    _elementsAddedSignal.dispatch(addElements(value));
                }
            }
        }
    };
    
    /**
     * Filter the elements in the chunk using our visibility map. The visibility map contains values as to whether they should be shown.
     * If the visibility map doesn't contain the key, or the value is true, we show the element.
     */
    private void filterChunk()
    {
        synchronized(_filteredElements)
        {
            synchronized(_filteredViewableElements)
            {
                // The full contents of the wrapped chunk are copied in only on the first call.
                // After that, the lists grow only through forwarded add events.
                if ( !_hasFiltered )
                {
                    // the initial filtering only happens once
                    _hasFiltered = true;
                    
                    addElementsToBack(_unfilteredChunk.getElements());
                }
            }
        }
    }

    /**
     * Add the elements from the unfiltered chunk, filtering them, and build the add event describing the filtered elements.
     */
    private ChunkElementsAddedData addElements(ChunkElementsAddedData chunkElementsAddedData)
    {
        List<CollectionElement> elements;
        if ( chunkElementsAddedData.locationAdded == ChunkElementsAddedData.LocationAdded.FRONT )
        {
            elements = addElementsToFront(chunkElementsAddedData.elementsAdded);
        }
        else
        {
            elements = addElementsToBack(chunkElementsAddedData.elementsAdded);
        }

        // The event names this wrapper as its source and carries only the elements that passed the
        // filter, so listeners never see hidden entries. The list may be empty when every added
        // element was filtered out.
        return new ChunkElementsAddedData(FilteredPagedChunk.this, elements, chunkElementsAddedData.locationAdded);
    }

    private List<CollectionElement> addElementsToFront(List<CollectionElement> elements)
    {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
        
        // Walking backwards and inserting each kept element at index 0 keeps the batch in its
        // original order. For a batch A, B, C the loop prepends C, then B, then A, giving A, B, C
        // ahead of the existing elements.
        for ( int i = elements.size() - 1; i >= 0; i-- ) 
        {
            CollectionElement element = elements.get(i);
            String entityId = element.getContentElement().getEntityId();
            
            // A null map shows everything, and a missing key counts as visible. A key mapped to
            // null would throw when unboxed.
            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId))
            {
                filteredElements.add(0, element);
                if ( _hasFiltered )
                {
                    _filteredElements.add(0, element);
                    
                    if ( element.isViewable() )
                    {
                        _filteredViewableElements.add(0, element);
                    }
                }
            }
        }
        
        return filteredElements;
    }
    
    private List<CollectionElement> addElementsToBack(List<CollectionElement> elements)
    {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
        
        for ( CollectionElement element : elements ) 
        {
            String entityId = element.getContentElement().getEntityId();
            
            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId))
            {
                filteredElements.add(element);
                if ( _hasFiltered )
                {
                    _filteredElements.add(element);
                    
                    if ( element.isViewable() )
                    {
                        _filteredViewableElements.add(element);
                    }
                }
            }
        }
        
        return filteredElements;
    }

    public boolean isEmpty() 
    {
        // Emptiness and completeness come from the wrapped chunk, so this reports not empty even
        // when every element is hidden.
        return _unfilteredChunk.isEmpty();
    }

    public boolean isComplete() 
    {
        return _unfilteredChunk.isComplete();
    }

    /**
     * Returns the filtered element count once the chunk is complete, otherwise the unfiltered chunk's total size.
     */
    public int totalSize() 
    {
        filterChunk();
        
        final int totalSize;
        // The filtered count is only exact once loading has finished. Until then the unfiltered
        // total is reported, which may be larger than the number of elements that will ever be
        // visible.
        if ( isComplete() )
        {
            synchronized(_filteredElements)
            {
                totalSize = _filteredElements.size();
            }
        }
        else
        {
            totalSize = _unfilteredChunk.totalSize();
        }
        
        return totalSize;
    }

    public int pageSize() 
    {
        return _unfilteredChunk.pageSize();
    }

    public int currentSize() 
    {
        filterChunk();
        
        synchronized(_filteredElements)
        {
            return _filteredElements.size();
        }
    }
    
    public int currentViewableSize()
    {
        filterChunk();
        synchronized(_filteredViewableElements)
        {
            return _filteredViewableElements.size();
        }
    }

    public void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException 
    {
        _unfilteredChunk.loadMore(key, option);
    }

    public int getId() 
    {
        return _unfilteredChunk.getId();
    }

    public CollectionElement getViewableElement(int index) 
    {
        filterChunk();
        // This read takes no lock, unlike the other accessors, and throws
        // IndexOutOfBoundsException for an index outside the filtered viewable list.
        return _filteredViewableElements.get(index);
    }

    /**
     * Filters the chunk if needed and returns a copy of the filtered elements.
     */
    public LinkedList<CollectionElement> getElements() 
    {
        filterChunk();
        
        synchronized(_filteredElements)
        {
            // The list is copied under the lock, so callers can iterate the copy while more
            // elements are being added.
            return new LinkedList<CollectionElement>(_filteredElements);
        }
    }
    
    /**
     * same as getElements but makes a clear intent to create a new collection.
     */
    public List<CollectionElement> getElementsClone() 
    {
        return getElements();
    }

    
    /**
     * Filters the chunk if needed and returns a copy of the filtered viewable elements.
     */
    public LinkedList<CollectionElement> getViewableElements() 
    {
        filterChunk();
        
        synchronized(_filteredViewableElements)
        {
            return new LinkedList<CollectionElement>(_filteredViewableElements);
        }
    }

    public Signal<ChunkElementsAddedData> getElementsAddedSignal() 
    {
        return _elementsAddedSignal;
    }

    public String getPrevPage() 
    {
        return _unfilteredChunk.getPrevPage();
    }

    public Operation<?> getCurrentStateChangingOperation() 
    {
        return _unfilteredChunk.getCurrentStateChangingOperation();
    }

    public void registerOperation(Operation<?> operation) 
    {
        _unfilteredChunk.registerOperation(operation);
    }

    public void operationComplete(Operation<?> operation) 
    {
        _unfilteredChunk.operationComplete(operation);
    }

    public boolean validateKey(ModificationKey key) 
    {
        return _unfilteredChunk.validateKey(key);
    }
    
    @Override
    public String toString()
    {
        return "[" + getClass().getSimpleName() + ":" + hashCode() + ", unfilteredChunk=" + _unfilteredChunk + "]";
    }
}
