/*
 * Keeps the ordered list of paged chunks for one collection and loads them lazily from the
 * database. New chunks are placed by the sort value of their first element, and neighbouring
 * chunks are stitched together when their sort values overlap. loadAt fetches content around a
 * target through the find-element template, the publication's get-entity template or the local
 * database, then wraps the result in a chunk. List access is guarded by _chunksLock, and
 * additions, removals and merges are announced through three signals. Only the collection id is
 * serialised, and chunks are reloaded on demand afterwards.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.collectionview.controller.LoadAt;
import au.com.nordario.digital.virgindestinations.collectionview.controller.LoadAtTarget;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ElementsDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;
import au.com.nordario.digital.virgindestinations.operation.helpers.CollectionDependencyHelper;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.ExceptionUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * A list of PagedChunk objects. It is usually attached to a Collection and manages
 * the list of paged chunks for that collection. This class encapsulates the  loading
 * an paging logic of a collection.
 */
public class CollectionChunks implements IChunkList, Serializable {
    
    /**
     * Kept at 1 because writeObject and readObject define the stream layout themselves, with their
     * own version number.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instance dependencies are set by members injection, not by the constructor, so they stay
     * null until the object has been injected and again after deserialisation.
     */
    @Inject
    DatabaseUtils _databaseUtils;
    
    /**
     * Static dependencies are shared by all instances and are set once by static injection.
     */
    @Inject
    static HttpUtils _httpUtils;
    
    @Inject
    static SettingsService _settingsService;
    
    @Inject
    static EntityDeliveryServiceParser _entityParser;
    
    @Inject 
    EntityFactory _entityFactory;
    
    @Inject 
    ExceptionUtils _exceptionUtils;
    
    /**
     * Used by the field initialisers below and by readObject, so it must be injected before any
     * instance is created or deserialised.
     */
    @Inject
    static SignalFactory _signalFactory;

    @Inject 
    CollectionDependencyHelper _helper;
         
    /**
     * The only state written during serialisation; getCollection uses it to reload the collection.
     */
    private String _collectionId = null;
    /**
     * Null after deserialisation until getCollection reloads it by id.
     */
    private Collection _collection = null;

    /**
     * Ascending by first-element sort value, as maintained by addChunkSorted; read it through
     * getChunksInternal so the stored chunks are loaded first.
     */
    private LinkedList<ISignalingPagedChunk> _chunks = new LinkedList<>();
    /**
     * Flipped to true when the first database load starts, so the load runs at most once per
     * instance and a failed query is not retried.
     */
    private AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);
    
    // use for synchronizing between IO thread and UI thread when adding/removing/updating chunks list
    private Object _chunksLock = new Object(); 
    
    /**
     * Field initialisers dereference the static _signalFactory during construction, so creating an
     * instance before static injection throws NullPointerException.
     */
    private SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal = _signalFactory.createSignal();
    private SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal = _signalFactory.createSignal();
    private SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal = _signalFactory.createSignal();
    
    
    /**
     * Ctor. 
     * @param collection The collection to which this list is attached.
     */
    public CollectionChunks(Collection collection) {
        // The collection must not be null, because its id is read straight away.
        _collection = collection;
        _collectionId = collection.getId();
    }
    
    
    /**
     * Creates a new chunk from the given descriptor and inserts it into the chunk list
     * in sorted order. A chunk whose first sort value is already present is not added again.
     * @param desc the descriptor of the elements of the new chunk
     * @return new chunk
     */
    public PagedChunk createPagedChunk(ElementsDescriptor desc) {
        // The factory gets this list as the chunk's owner. The chunk is returned whether or not
        // addChunkSorted actually inserted it.
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, desc);
        addChunkSorted(chunk);
        return chunk;
    }

    /**
     * It creates a new chunk with the provided collection elements
     * @param elements the elements of the new chunk
     */
    public PagedChunk createPagedChunk(List<CollectionElement> elements) {
        // Same path as the descriptor overload: the factory builds the chunk and addChunkSorted
        // places it.
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, elements);
        addChunkSorted(chunk);
        return chunk;
    }
    
    /**
     * Returns all the chunks in the collection in an ordered list based on their position
     * in the collection (first page first). The chunks are loaded from the database on first access.
     * @return the internal list of chunks.
     */
    private LinkedList<ISignalingPagedChunk> getChunksInternal() {
        // Locking the flag object makes concurrent first callers wait until the loading caller has
        // filled _chunks, instead of seeing the flag set and an empty list.
        synchronized(_hasLoadedChunks) {
            // The flag is set before the loop, so the nested getChunksInternal calls made by
            // addChunkSorted return the partly filled list instead of loading again.
            if (!_hasLoadedChunks.getAndSet(true)) {
                // The collection lock is taken before the chunk lock here.
                synchronized (Collection.DATABASE_LOCK) {
                    synchronized (PagedChunk.DATABASE_LOCK) {
                        try {
                            // Rows come back ordered by id, but each goes through addChunkSorted,
                            // so the final order follows first sort values, not ids.
                            List<PagedChunk> chunks = PagedChunk.getDao().queryBuilder()
                                    .orderBy("id", true).where()
                                    .eq("collectionId", getCollection())
                                    .query();
                            
                            if (chunks != null) {
                                for (PagedChunk chunk : chunks) {
                                    // Each loaded chunk also dispatches the chunk-added signal.
                                    addChunkSorted(chunk);
                                }
                            }
                            
                        } catch (SQLException e) {
                            // The flag stays true, so the list keeps whatever was loaded for the
                            // life of this instance.
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: " + _collectionId);
                        }
                    }
                }
            }
        }
        return _chunks;
    }
    
    @Override
    public List<ISignalingPagedChunk> getChunks() {
        // A copy taken under the lock lets callers iterate while merges or additions change the
        // internal list.
        synchronized(_chunksLock) {
            LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
            return new ArrayList<ISignalingPagedChunk>(chunks);
        }
    }
    
    @Override
    public ISignalingPagedChunk getLeadingChunk() {
        // The first chunk in sort order with no previous page is the start of the collection. The
        // result is null when no chunks are loaded or every chunk still has a previous page.
        synchronized(_chunksLock) {
            Iterator<ISignalingPagedChunk> iterator = getChunksInternal().iterator();
            while (iterator.hasNext()) {
                ISignalingPagedChunk chunk = iterator.next();
                if (chunk.getPrevPage() == null) {
                    return chunk;
                }
            }
        }
        return null;
    }

    
    /**
     * @return the collection to which this paged list is attached to.
     */
    public Collection getCollection() {
        // Lazy reload after deserialisation. If the query fails or finds no row, null is returned
        // and the next call tries again.
        if (_collection == null) {
            synchronized (Collection.DATABASE_LOCK) {
                try {
                    _collection = Collection.getDao().queryForId(_collectionId);
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection: " + _collectionId);
                }
            }
        }
        return _collection;
    }

    @Override
    public ISignalingPagedChunk loadAt(final LoadAtTarget loadAtTarget) throws Throwable {
        // Returned as null when the type matches none of the three branches or a load yields no
        // descriptor.
        ISignalingPagedChunk chunk = null;
        
        if(LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAtTarget.type) {
            // Chunks already held are searched first, so no request is made when the target is
            // already present.
            chunk = findChunk(loadAtTarget.target);
            if (null == chunk) {
                String findElementTemplate = getCollection().getFindElementHref();
                if (findElementTemplate == null) {
                    throw new IllegalArgumentException("findElementHref is not provided in Collection " + _collectionId);
                }
                // Quoting is needed because the braces in the placeholders are regex
                // metacharacters. For example, type name article and name cover turn a template
                // ending in {entityType}/{entityName} into one ending in article/cover.
                String entityTypeToken = Pattern.quote("{entityType}");
                String entityNameToken = Pattern.quote("{entityName}");
                String temp = findElementTemplate.replaceAll(entityTypeToken, loadAtTarget.target.type.name);
                String findElement = temp.replaceAll(entityNameToken, loadAtTarget.target.name);
                // A null descriptor from PagedChunk.loadAt leaves chunk null.
                ElementsDescriptor elementsDescriptor = PagedChunk.loadAt(findElement);
                if (elementsDescriptor != null) {
                    chunk = createPagedChunk(elementsDescriptor);
                }
            }
        }
        else if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtTarget.type) {

            // The get-entity template comes from the current publication, not from this
            // collection.
            Publication publication = MainApplication.getPublication().getCurrent();
            
            String getEntityHref = publication.getGetEntityHref();
            
            String entityTypeToken = Pattern.quote("{entityType}");
            String entityNameToken = Pattern.quote("{entityName}");
            String temp = getEntityHref.replaceAll(entityTypeToken, loadAtTarget.target.type.name);
            String entityPath = temp.replaceAll(entityNameToken, loadAtTarget.target.name);
            
            // Collections get embed=all appended with ? or &, depending on whether the path
            // already has a query; for example, x?a=1 becomes x?a=1&embed=all and x becomes
            // x?embed=all.
            if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
                if (entityPath.contains("?")) {
                    entityPath += "&embed=all";
                }
                else {
                    entityPath += "?embed=all";
                }
            }

            // A DistributionException from getEntity for HTTP or parse failures propagates out of
            // loadAt.
            EntityDescriptor entityDescriptor = getEntity(entityPath, loadAtTarget);
            if (entityDescriptor != null) {
                chunk = createPagedChunk(entityDescriptor);
            }
        }
        else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtTarget.type) {
            // Uses only the local database; a missing item throws instead of returning null.
            chunk = loadFromLocalCache(loadAtTarget);
        }
        
        return chunk;
    }

    @Override
    public void mergeChunkIfOverlapped(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option) {
        // After the scan, prevChunk and nextChunk are chunk's neighbours in the sorted list, and
        // option decides which side is checked for overlap.
        ISignalingPagedChunk prevChunk = null;
        ISignalingPagedChunk nextChunk = null;
        ISignalingPagedChunk currChunk = null;
        
        synchronized(_chunksLock) {

            boolean inList = false;
            ListIterator<ISignalingPagedChunk> it = _chunks.listIterator();
            while(it.hasNext()) {
                prevChunk = currChunk;
                currChunk = it.next();
                if (currChunk == chunk) {
                    inList = true;
                    if (it.hasNext()) {
                        nextChunk = it.next();
                    }
                    else {
                        nextChunk = null;
                    }
                    break;
                }
            }
            
            // For INIT, chunk's place is recomputed before its neighbours are checked. chunk must
            // have at least one element, because getFirst on an empty LinkedList throws.
            if (ISignalingPagedChunk.LoadMoreOption.INIT == option) {
                if (inList) {
                    it.remove();
                    addChunkSorted(chunk);
                    // re-locate chunks relative to the chunk
                    it = _chunks.listIterator();
                    currChunk = null;
                    while(it.hasNext()) {
                        prevChunk = currChunk;
                        currChunk = it.next();
                        if (currChunk == chunk) {
                            if (it.hasNext()) {
                                nextChunk = it.next();
                            }
                            else {
                                nextChunk = null;
                            }
                            break;
                        }
                    }
                }
                else {
                    // Finds where chunk would sit. For example, with chunks starting at b and f
                    // and chunk starting at d, prevChunk becomes b and nextChunk becomes f.
                    String firstSortValueInNewChunk = chunk.getElements().getFirst().getSortValue();
                    it = _chunks.listIterator();
                    currChunk = null;
                    String firstSortValueInCurrentChunk;
                    while(it.hasNext()) {
                        prevChunk = currChunk;
                        currChunk = it.next();
                        firstSortValueInCurrentChunk = currChunk.getElements().getFirst().getSortValue();
                        if (firstSortValueInCurrentChunk.compareTo(firstSortValueInNewChunk) > 0) {
                            nextChunk = currChunk;
                            break;
                        }
                    }
                }
            }
            
            // Overlap on the left means the previous chunk ends at or after chunk's start. For
            // example, previous ends at m and chunk starts at k, so previous is folded into chunk.
            // Sort values compare as strings, so 10 sorts before 9.
            if (null != prevChunk && (ISignalingPagedChunk.LoadMoreOption.PREV == option || ISignalingPagedChunk.LoadMoreOption.INIT == option)) {
                String lastSortValueInPrevChunk = prevChunk.getElements().getLast().getSortValue();
                String firstSortValueInCurrentChunk = chunk.getElements().getFirst().getSortValue();
                if (lastSortValueInPrevChunk != null && lastSortValueInPrevChunk.compareTo(firstSortValueInCurrentChunk) >= 0) {
                    mergePreviousChunkIntoNextChunk(prevChunk, chunk);
                }
            }
            
            // Mirror check on the right: the next chunk starts at or before chunk's last value.
            // For example, chunk ends at p and next starts at n, so next is folded into chunk.
            if (null != nextChunk && (ISignalingPagedChunk.LoadMoreOption.NEXT == option || ISignalingPagedChunk.LoadMoreOption.INIT == option)) {
                String firstSortValueInNextChunk = nextChunk.getElements().getFirst().getSortValue();
                String lastSortValueInCurrentChunk = chunk.getElements().getLast().getSortValue();
                if (firstSortValueInNextChunk != null && firstSortValueInNextChunk.compareTo(lastSortValueInCurrentChunk) <= 0) {
                    mergeNextChunkIntoPreviousChunk(nextChunk, chunk);
                }
            }
        }
    }

    
    /**
     * Folds previousChunk into nextChunk. nextChunk's elements up to and including the one equal
     * to previousChunk's last sort value are dropped, and previousChunk's elements go in front.
     * Indexes and chunk ids are rewritten, and previousChunk is removed from the list and the
     * database. Without an exact match, nothing changes.
     */
    private void mergePreviousChunkIntoNextChunk(final ISignalingPagedChunk previousChunk, final ISignalingPagedChunk nextChunk)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "mergePreviousChunkIntoNextChunk - previousChunk:%s, nextChunk:%s", previousChunk, nextChunk);
        synchronized(_chunksLock) {
            
            // find the overlapped page on the next chunk
            boolean stitchElementFound = false;
            // An exact match is required: if the caller's >= test saw overlap but no element has
            // an equal value, the method returns early.
            String sortValueToMatch = previousChunk.getElements().getLast().getSortValue();
            LinkedList<CollectionElement> nextElementList = nextChunk.getElements();
            ListIterator<CollectionElement> nextElementsIt = nextElementList.listIterator();
            while(nextElementsIt.hasNext()) {
                CollectionElement element = nextElementsIt.next();
                if(element.getSortValue().compareTo(sortValueToMatch) == 0) {
                    stitchElementFound = true;
                    break;
                }
            }
            
            if (!stitchElementFound) {
                return;
            }
            
            // clean the elements placed in this chunk but overlapped in next chunk
            List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
            // Walking back from the match removes it and everything before it. For example, next
            // [k,l,m,n] with previous ending at m leaves [n].
            while(nextElementsIt.hasPrevious()) {
                CollectionElement element = nextElementsIt.previous();
                overlappedElementList.add(element);
                nextElementsIt.remove();
            }
            
            // remove overlapped elements from local database
            _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);
            
            // merge the elements from previous chunk followed by the elements from next chunk
            LinkedList<CollectionElement> previousElementList = previousChunk.getElements();
            // Taking previous from its end and adding each to the front keeps its order, so
            // [i,j,m] plus [n] becomes [i,j,m,n].
            Iterator<CollectionElement> prevElementsIt = previousElementList.descendingIterator();
            while(prevElementsIt.hasNext()) {
                CollectionElement element = prevElementsIt.next();
                nextElementList.addFirst(element);
            }
            
            // update index of all merged elements
            int index = 0;
            // Indexes restart at 0 across the merged list (i=0, j=1, m=2, n=3), and every element
            // now points at nextChunk's id.
            for (CollectionElement element : nextElementList) {
                element.setChunkId(nextChunk.getId());
                element.setIndex(index);
                index++;
            }
            
            {
                //force update viewable elements, it might not actually update
                //the viewable elements are picked up by viewable elements listeners
                ((PagedChunk)nextChunk).updateViewableElementsList();
            }
            
            // save newly grown elements into the existing chunk
            ((PagedChunk)nextChunk).setPrevPage(previousChunk.getPrevPage());
            // nextChunk takes previousChunk's previous-page link just above, so paging backwards
            // continues past the absorbed chunk; then every merged element is saved.
            _databaseUtils.persistCollectionElementsInBatch(nextElementList);
        }
        
        // fire global event
        _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", previousChunk, nextChunk, this));

        // remove the merged chunk from the chunk list
        removeChunk(previousChunk);
        
        // remove current chunk from local database
        try {
            ((PagedChunk)previousChunk).unpersist();
        }
        catch (SQLException e) {
            // A failed delete is only logged; the merged elements stay saved and previousChunk is
            // already out of the list.
            DpsLog.e(DpsLogCategory.DATABASE,  e, "Failed to unpersist chunk %d", previousChunk.getId());
        }
    }
    
    
    /**
     * Mirror of the method above: previousChunk keeps its elements before the one matching
     * nextChunk's first sort value, and nextChunk's elements are appended. nextChunk is then
     * removed from the list and the database.
     */
    private void mergeNextChunkIntoPreviousChunk(final ISignalingPagedChunk nextChunk, final ISignalingPagedChunk previousChunk)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "mergeNextChunkIntoPreviousChunk - nextChunk:%s, previousChunk:%s", nextChunk, previousChunk);
        synchronized(_chunksLock) {
            
            // find the overlapped page on the previous chunk
            boolean stitchElementFound = false;
            String sortValueToMatch = nextChunk.getElements().getFirst().getSortValue();
            LinkedList<CollectionElement> prevElementList = previousChunk.getElements();
            ListIterator<CollectionElement> prevElementsIt = prevElementList.listIterator();
            while(prevElementsIt.hasNext()) {
                CollectionElement element = prevElementsIt.next();
                if(element.getSortValue().compareTo(sortValueToMatch) == 0) {
                    stitchElementFound = true;
                    break;
                }
            }
            
            if (!stitchElementFound) {
                return;
            }
            
            // clean the elements placed in this chunk but overlapped in next chunk
            List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
            // next() last returned the match, so stepping back once makes the loop remove the
            // match and everything after it. For example, [a,b,c,d] with next starting at c leaves
            // [a,b].
            prevElementsIt.previous();  // move backward one element in order to include the matching element 
            while(prevElementsIt.hasNext()) {
                CollectionElement element = prevElementsIt.next();
                overlappedElementList.add(element);
                prevElementsIt.remove();
            }
            
            // Deleted from storage because nextChunk holds elements with the same sort values.
            _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);
            
            // merge the elements from previous chunk followed by the elements from next chunk
            LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
            // Appending in nextChunk's own order, so [a,b] plus [c,d,e] gives [a,b,c,d,e].
            Iterator<CollectionElement> nextElementsIt = nextElementsList.iterator();
            while(nextElementsIt.hasNext()) {
                CollectionElement element = nextElementsIt.next();
                prevElementList.addLast(element);
            }
            
            // update index of all merged elements
            int index = 0;
            // Renumbered from 0, so the example ends as a=0 through e=4, all under previousChunk's
            // id.
            for (CollectionElement element : prevElementList) {
                element.setChunkId(previousChunk.getId());
                element.setIndex(index);
                index++;
            }
            
            {
                //force update viewable elements, it might not actually update
                //the viewable elements are picked up by viewable elements listeners
                ((PagedChunk)previousChunk).updateViewableElementsList();
            }
            
            // save newly grown elements into the existing chunk
            ((PagedChunk)previousChunk).setNextPage(((PagedChunk)nextChunk).getNextPage());
            // previousChunk takes nextChunk's next-page link just above, so paging forward
            // continues past the absorbed chunk; then every merged element is saved.
            _databaseUtils.persistCollectionElementsInBatch(prevElementList);
        }
        
        // fire global event
        _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", nextChunk, previousChunk, this));
        
        // remove the merged chunk from the chunk list
        removeChunk(nextChunk);
        
        // remove current chunk from local database
        try {
            ((PagedChunk)nextChunk).unpersist();
        }
        catch (SQLException e) {
            // Only logged; the absorbed chunk has already left the in-memory list.
            DpsLog.e(DpsLogCategory.DATABASE,  e, "Failed to unpersist chunk %d", nextChunk.getId());
        }
    }

    
    /**
     * Its only callers run inside mergeChunkIfOverlapped's synchronized block. Listeners are told
     * after the chunk has left the list.
     */
    private void removeChunk(ISignalingPagedChunk chunk) {
        _chunks.remove(chunk);
        _chunkRemovedSignal.dispatch(chunk);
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

    
    /**
     * Write just this collection's ID as the chunk list can be retrieved from the database
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        
        // The stream holds a long format number followed by the id, and readObject reads them in
        // this order.
        long version = 1;
        
        out.writeLong(version);
        out.writeObject(_collectionId);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        
        // Read to advance past the number but not checked.
        @SuppressWarnings("unused")
        long version = in.readLong();
        
        // Chunks reload from the database on first access and the collection through
        // getCollection. The injected instance fields are not set here.
        _collectionId = (String)in.readObject();
        _chunks = new LinkedList<>();
        _hasLoadedChunks = new AtomicBoolean(false);
        _chunksLock = new Object();
        // New signals mean listeners registered on the serialised object are not carried over.
        _chunkMergedSignal = _signalFactory.createSignal();
        _chunkAddedSignal = _signalFactory.createSignal();
        _chunkRemovedSignal = _signalFactory.createSignal();
    }
    
    /**
     * Inserts newChunk before the first chunk whose first sort value is greater, skips insertion
     * when a first value is equal, and otherwise appends. newChunk must have at least one element.
     * Chunks with no elements are passed over in the comparison.
     */
    private void addChunkSorted(ISignalingPagedChunk newChunk) {
        synchronized (_chunksLock) {
            // This call may trigger the database load, which calls back into this method; the
            // loaded flag prevents a second load, and the lock is reentrant.
            if (getChunksInternal().contains(newChunk) == false) {
                if (!getChunksInternal().isEmpty()) {
                    int i = 0;
                    boolean added = false;
                    String newSortValue = newChunk.getElements().getFirst().getSortValue();
                    // sanity check. Don't add a chunk on the wrong order
                    for (ISignalingPagedChunk chunk : getChunksInternal()) {
                        LinkedList<CollectionElement> elements = chunk.getElements();
                        if (elements.isEmpty()) {
                            // skip chunks without elements
                            continue;
                        }
                        String currentSortValue = elements.getFirst().getSortValue();
                        // For example, with existing first values b and f and new value d: b
                        // against d is negative so i becomes 1, then f against d is positive, so d
                        // goes in at index 1.
                        int val = currentSortValue.compareTo(newSortValue);
                        if (val > 0) {
                            DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk at chunk index %d. %s", i, newChunk);
                            getChunksInternal().add(i, newChunk);
                            added = true;
                            break;
                        } else if (val >= 0) {
                            DpsLog.w(DpsLogCategory.CHUNKS, "Chunk is already added. %s", newChunk);
                            added = true;
                            break;
                        }
                        i++;
                    }
                    
                    // No compared chunk starts after the new one, so it goes after them.
                    if (!added) {
                        DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk to the end of the chunk list. %s", newChunk);
                        getChunksInternal().add(i, newChunk);
                    }
                }
                else {
                    DpsLog.d(DpsLogCategory.CHUNKS, "Internal chunks are empty. Adding chunk %s", newChunk);
                    getChunksInternal().add(newChunk);
                }

                // Fires for every chunk not already in the list, including one skipped for an
                // equal first sort value.
                _chunkAddedSignal.dispatch(newChunk);
            }
        }
    }
    
    /**
     * It searches for an article or view with the target's name in the loaded chunks.
     * @param target the element to search for
     * @return the chunk containing the element, or null if none does.
     */
    private ISignalingPagedChunk findChunk(LoadAt.Target target) {
        // Linear scan over every element of every chunk; the first match in chunk order wins.
        synchronized (_chunksLock) {
            Iterator<ISignalingPagedChunk> iterator = getChunksInternal().iterator();
            while (iterator.hasNext()) {
                ISignalingPagedChunk chunk = iterator.next();
                LinkedList<CollectionElement> list = chunk.getElements();
                Iterator<CollectionElement> elementIterator = list.iterator();
                while (elementIterator.hasNext()) {
                    CollectionElement element = elementIterator.next();
                    ContentElement<?> content = element.getContentElement();
                    
                    // && binds tighter than ||, so this reads as (ARTICLE and Article) or (VIEW
                    // and Collection), matched by exact name.
                    if (target.type == LoadAt.TargetType.ARTICLE && content instanceof Article || 
                        target.type == LoadAt.TargetType.VIEW && content instanceof Collection) {
                        if (content.getName() != null && content.getName().equals(target.name)) {
                            return chunk;
                        }
                    }
                }
            }
        }

        return null;
    }

    
    /**
     * Obtains an entity from the entity delivery service.
     * @param   entityPath      The path of the desired entity on the delivery service.
     * @param   entityTarget    The target describing whether a collection or an article is expected.
     * @return  The {@link EntityDescriptor} constructed from the parsed response.
     * @throws  DistributionException If there is a network connectivity issue or any error 
     *                                occurs during the retrieval or parsing of the data.
     */
    private EntityDescriptor getEntity(String entityPath, LoadAtTarget entityTarget) throws Throwable 
    {
        URL url = null;
        Request request = null;
        EntityDescriptor entityDesc = null;
        try {
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via GetEntity around element \"%s\"", entityPath);
            // The settings service turns the entity path into the full delivery URL.
            request = _httpUtils.createRequestBuilder()
                                .url(_settingsService.createDeliveryUrl(entityPath))
                                .build();
            
            // execute() runs the request synchronously on the calling thread.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();            
            ResponseBody body = response.body();
            
            try {
                // A 404 maps to NOT_FOUND and any other code outside 200–299 to BAD_RESPONSE; both
                // carry the request URL and the status code.
                if (response.isSuccessful() == false) {
                    if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                        throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), (request != null) ? request.url() : url, response.code());
                    }
                    else {
                        throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), (request != null) ? request.url() : url, response.code());
                    }
                }
                // A target that is neither a collection target nor an article target leaves
                // entityDesc null.
                if (entityTarget.target instanceof LoadAt.CollectionTarget) {
                    entityDesc = _entityParser.parseCollection(body.byteStream());
                } 
                else if (entityTarget.target instanceof LoadAt.ArticleTarget) {
                    entityDesc = _entityParser.parseArticle(body.byteStream());
                }
            }
            finally {
                // The body is closed on every path, including when a DistributionException was
                // thrown above.
                if (body != null)
                    try {body.close(); } catch (IOException ignore) { }
            }
        } catch (EntityDeliveryServiceParserException e) {
            // The status is -1 because the failure came from parsing, not from HTTP.
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, request.url(), -1);
        } 
        catch (IOException e) {
            // IOExceptions from the call or the body stream are converted by ExceptionUtils.
            throw _exceptionUtils.convertIOException(e);
        }
        
        return entityDesc;
    }
    
    
    
    
    /**
     * Builds a single-element chunk for one fetched entity. A collection descriptor first updates
     * its dependencies and then maps to a filtered collection, and an article descriptor maps to
     * an article. Any other descriptor returns null.
     */
    private ISignalingPagedChunk createPagedChunk(EntityDescriptor desc) {
        PagedChunk chunk = null;
        ContentElement contentElement;
        final List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();
        if (desc instanceof CollectionDescriptor) {
	        try {
	            // Dependency failures are logged and do not stop the chunk being built.
	            _helper.updateDependencies((CollectionDescriptor) desc, false, true);
	        } 
	        catch (Throwable e) {
	            DpsLog.e(DpsLogCategory.CHUNKS, e, "Failed to update Collection dependencies.");
	        }
            contentElement = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) desc);
        }
        else if (desc instanceof ArticleDescriptor) {
            contentElement = _entityFactory.getOrCreateArticle((ArticleDescriptor) desc);
        }
        else {
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.createPagedChunk: invalid EntityDescriptor");
            return chunk;
        }
        
        // The element gets index 0 and the descriptor's sort value, which addChunkSorted then uses
        // to place the chunk.
        CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement, 0, 0, desc.sortValue, null);
        try {
            // Persist failures are ignored, and the chunk is still built and added in memory.
            contentElement.persist();
            collectionElement.persist();
        }
        catch(Exception ignored) {
        }
        
        collectionElementsAdded.add(collectionElement);
        chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        addChunkSorted(chunk);
        try {
        	// Saved after it has been added to the list, so it stays in memory even if this fails.
        	chunk.persist();
        }
        catch(SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        return chunk;
    }
    

    /**
     * Wraps the latest locally stored article or collection with the target's name in a
     * single-element chunk, with no network request.
     */
    private PagedChunk loadFromLocalCache(LoadAtTarget loadAtTarget) throws Throwable {
        
        ContentElement contentElement = null;
        
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();

        if (loadAtTarget.target instanceof LoadAt.ArticleTarget) {
            contentElement = _databaseUtils.getLatestArticleByName(loadAtTarget.target.name);
        }
        else if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
            contentElement = _databaseUtils.getLatestCollectionByName(loadAtTarget.target.name);
        }
        else {
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.loadFromLocalCache: invalid load target type %s", loadAtTarget.target);
        }
        
        if (null == contentElement) {
            // Also reached for a target that is neither an article target nor a collection target,
            // because contentElement stays null.
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Content is not in local cache", null, null, -1);
        }
        
        // Passes null where createPagedChunk(EntityDescriptor) passes the descriptor's sort value.
        CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement, 0, 0, null, null);
        try {
	        collectionElement.persist();
	    }
	    catch(Exception ignored) {
	    }
        
        collectionElementsAdded.add(collectionElement);
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        addChunkSorted(chunk);
        try {
        	chunk.persist();
        }
        catch(SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        return chunk;
    }
}
