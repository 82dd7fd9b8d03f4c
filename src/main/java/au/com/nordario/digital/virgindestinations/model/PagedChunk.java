/*
 * Holds one page-linked run of collection elements for a Collection and stores it as an ORMLite
 * row with its previous and next page URLs, page size and total size. Elements are loaded lazily
 * from the CollectionElement table on first access, or supplied by init or by consumeDescriptor.
 * consumeDescriptor turns a parsed ElementsDescriptor into CollectionElements, renumbers indices,
 * saves them in batches, updates the page links, asks the owning chunk list to merge overlaps,
 * saves the chunk and signals listeners with the new elements. loadMore fetches a neighbouring
 * page over HTTP for callers holding a valid ModificationKey. Scalar state sits behind a
 * read/write lock, the element lists behind _elementsLock, and DAO writes behind a static lock.
 */
package au.com.nordario.digital.virgindestinations.model;

import static au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory.CHUNKS;
import static au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory.DATABASE;

import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.LayoutCardTemplate;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.BannerDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ContentDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ElementsDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LinkDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationOwnerDelegate;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.Persistent;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.ExceptionUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Services are static and filled by static injection, while _entityFactory, _executor and
 * _databaseUtils are set per instance only after construction, so no constructor can use them.
 */
@DatabaseTable
public class PagedChunk implements Persistent, ISignalingPagedChunk, Iterable<CollectionElement> {

	@Inject static ExceptionUtils _exceptionUtils;
	@Inject static HttpUtils _httpUtils;
	@Inject static SettingsService _settingsService;
	@Inject static EntityDeliveryServiceParser _entityParser;
	@Inject static SignalFactory _signalFactory;
	@Inject	static PersistenceManager _persistenceManager;

	@Inject EntityFactory _entityFactory;
	@Inject BackgroundExecutor _executor;
	@Inject DatabaseUtils _databaseUtils;

	/**
	 * Created on the first getDao call from the persistence manager and reused by all chunks
	 * afterwards.
	 */
	static Dao<PagedChunk, String> _dao = null;
	public static Dao<PagedChunk, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = (Dao<PagedChunk, String>)_persistenceManager.createDao(PagedChunk.class);
		}

		return _dao;
	}

	/**
	 * Serialises createOrUpdate and delete on the chunk DAO across all instances; element queries
	 * take CollectionElement's own lock instead.
	 */
	public static final Object DATABASE_LOCK = new Object();

	/**
	 * Assigned by the database on the first createOrUpdate and 0 before that, which is the chunkId
	 * that consumeDescriptor gives elements created before this chunk is first saved.
	 */
	@DatabaseField(columnName="id", generatedId=true)
	protected int _id;

	@DatabaseField(columnName="prevPage")
	private String _prevPage;

	@DatabaseField(columnName="nextPage")
	private String _nextPage;

	@DatabaseField(columnName="pageSize")
	private int _pageSize;

	/**
	 * Integer.MAX_VALUE when the descriptor passed to init gives no total.
	 */
	@DatabaseField(columnName="totalSize")
	private int _totalSize;

	/**
	 * Guards _id, the page links, the persistence flags and operation registration.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	//Guards the _elements and _viewableElements lists
	protected final Object _elementsLock = new Object();
	private boolean _hasPostConstructed = false;

	/**
	 * True means there are no unsaved changes; every setter and init clears it so that the next
	 * persist writes the row.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * True means the row must not be written; set by the constructor flag or by unpersist.
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	private final AtomicBoolean	_haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

	/**
	 * Cached once it turns true; see isComplete.
	 */
	private boolean _isComplete = false;

	//elements in this chunk.
	private final LinkedList<CollectionElement> _elements = new LinkedList<CollectionElement>();
	/**
	 * While false, the next getElements call queries the database for this chunk's elements.
	 */
	private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);

	/**
	 * Reads the static _signalFactory during construction, so static injection must already have
	 * run.
	 */
	private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal = _signalFactory.createSignal();

	private final LinkedList<CollectionElement> _viewableElements = new LinkedList<CollectionElement>();
	/**
	 * Set on the first getViewableElements call; after that the list changes only through
	 * updateViewableElementsList.
	 */
	private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);

	/** Tracks the state changing operations registered on this chunk. */
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	/**
	 * Stored as the collection's id and used together with _id to find this chunk's elements.
	 */
	@DatabaseField(columnName="collectionId", foreign=true)
	private Collection _collection;
	/**
	 * Not stored in the row; postConstruct restores it from _collection.
	 */
	private IChunkList _chunks;


	/**
	 * Used for chunks built with no data, such as rows read by ORMLite or the injection adapter's
	 * get; starting as persisted stops an unchanged loaded row from being written back.
	 */
	public PagedChunk() {
		this._persisted.set(true);
	}


	/**
	 * Creates a chunk belonging to the given chunk list, with its elements already marked as loaded.
	 * @param chunks the chunk list owning this chunk
	 * @param persisted whether this chunk may be stored in the database
	 */
	public PagedChunk(CollectionChunks chunks, boolean persisted) {
		// Marks elements as loaded so getElements never queries the database for a chunk that has
		// no row yet.
		_haveLoadedCurrentStateChangingOperation.set(true);
		_chunks = chunks;
		_collection = chunks.getCollection();
		// Passing false makes persist skip this chunk for good.
		_unpersisted.set(!persisted);

		this._hasLoadedElements.set(true);
	}

	/**
	 * consumeDescriptor runs first so the elements and links exist before the sizes are set.
	 */
	public void init(ElementsDescriptor elementsDesc) {
		consumeDescriptor(elementsDesc, LoadMoreOption.INIT);

		if (elementsDesc.totalNumberOfItems != null) {
			this._totalSize = elementsDesc.totalNumberOfItems;
		} else {
			this._totalSize = Integer.MAX_VALUE;
		}

		// Counts every descriptor entry, including ones consumeDescriptor dropped; for example 20
		// entries with no totalNumberOfItems give pageSize 20 and totalSize Integer.MAX_VALUE.
		this._pageSize = elementsDesc.elements.size();
		// consumeDescriptor's persist call already marked the chunk clean before the sizes
		// changed, so the flag is cleared again to get the sizes saved.
		_persisted.set(false);
	}

	/**
	 * Initialises this PagedChunk with the given elements.
	 * @param elements
	 */
	public void init(List<CollectionElement> elements) {
		// Setting the loaded flag stops a later getElements call from replacing the given list
		// with database rows.
		synchronized (_elementsLock) {
			_hasLoadedElements.set(true);
			_elements.clear();
			_elements.addAll(elements);
		}

		// Both sizes equal the given count; for example 5 elements give totalSize 5 and pageSize
		// 5.
		_totalSize = _elements.size();
		_pageSize = _totalSize;

		_persisted.set(false);
	}

	@Override
	public int getId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public String getPrevPage() {
		_readLock.lock();
		try {
			return _prevPage;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Clearing _persisted makes the next persist write the new link.
	 */
	public void setPrevPage(String prevPage) {
		_writeLock.lock();
		try {
			_prevPage = prevPage;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}

	public String getNextPage() {
		_readLock.lock();
		try {
			return _nextPage;
		} finally {
			_readLock.unlock();
		}
	}

	public void setNextPage(String nextPage) {
		_writeLock.lock();
		try {
			_nextPage = nextPage;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Restores the unstored chunk-list link from the foreign collection; after this call
	 * shouldPostConstruct returns false.
	 */
	@Override
	public void postConstruct() {
		this._hasPostConstructed = true;
		if (this._chunks == null && this._collection != null) {
			this._chunks = this._collection.getChunks();
		}
	}

	@Override
	public boolean shouldPostConstruct() {
		return !this._hasPostConstructed;
	}

	public void persist() throws SQLException {
		// Chunks with no collection, or whose collection is a search, are never written.
		if(this._collection == null || this._collection.isSearch()) {
			return; // Chunks without a collection or of a search collection are not stored.
		}

		_readLock.lock();
		try {
			// getAndSet both tests and marks the chunk clean, so a chunk flagged unpersisted also
			// ends up clean without being written.
			if(_persisted.getAndSet(true) == true) {
				return;
			}

			if(_unpersisted.get() == true) {
				return;
			}

			synchronized (DATABASE_LOCK) {
				getDao().createOrUpdate(this);
			}
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Deletes the row at most once; setting _persisted afterwards makes any later persist call
	 * return without writing.
	 */
	public void unpersist() throws SQLException {
		if(this._collection == null || this._collection.isSearch()) {
			return; // Such chunks are never stored, so there is nothing to delete.
		}

		_writeLock.lock();
		try {
			if(_unpersisted.getAndSet(true) == true) {
				return;
			}

			synchronized (DATABASE_LOCK) {
				getDao().delete(this);
			}

			_persisted.set(true);
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	public LinkedList<CollectionElement> getElements() {
		synchronized (_elementsLock) {
			// Runs at most once: the first call queries the rows ordered by index for this
			// collection and chunk id. On an SQLException the flag stays true, so the list keeps
			// its old contents and the query is not retried. The returned list is the live list,
			// not a copy.
			if (_hasLoadedElements.getAndSet(true) == false) {
				synchronized (CollectionElement.DATABASE_LOCK) {
					try {
						List<CollectionElement> elements = CollectionElement.getDao().queryBuilder()
								.orderBy("index", true)
								.where().eq("collectionId", _collection)
										.and().eq("chunkId", _id)
								.query();
						_elements.clear();
						_elements.addAll(elements);
					} catch (SQLException e) {
						DpsLog.e(DATABASE, e, "Unable to load CollectionElements for Collection: " + _collection);
					}
				}
			}
		}

		return _elements;
	}

	@Override
	public List<CollectionElement> getElementsClone() {
		synchronized (_elementsLock) {
			// Copying under the same lock gives a snapshot that later inserts cannot change.
			LinkedList<CollectionElement> elements = getElements();
			return new ArrayList<CollectionElement>(elements);
		}
	}

	@Override
	public LinkedList<CollectionElement> getViewableElements() {
		synchronized (_elementsLock) {
			// Built once, on the first call; the live list returned is rebuilt in place later by
			// updateViewableElementsList.
			if (_hasLoadedViewableElements.getAndSet(true) == false)
				updateViewableElementsList();
		}

		return _viewableElements;
	}

	void updateViewableElementsList() {
		synchronized (_elementsLock) {
			_viewableElements.clear();

			// Keeps the order of the full list and includes only elements whose isViewable returns
			// true.
			LinkedList<CollectionElement> allElements = getElements();
			for (CollectionElement element : allElements) {
				if (element.isViewable())
					_viewableElements.add(element);
			}
		}
	}

	@Override
	public int currentSize() {
		return getElements().size();
	}

	@Override
	public int currentViewableSize() {
		return getViewableElements().size();
	}

	@Override
	public int totalSize() {
		return _totalSize;
	}

	@Override
	public int pageSize() {
		return _pageSize;
	}

	@Override
	public boolean isEmpty() {
		return getElements().isEmpty();
	}

	@Override
	public CollectionElement getViewableElement(int index) {
		// Indexes the viewable list, not the full list, and throws IndexOutOfBoundsException when
		// the index is out of range.
		return getViewableElements().get(index);
	}

	@Override
	public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
		return _elementsAddedSignal;
	}

	@Override
	public Iterator<CollectionElement> iterator() {
		return getElements().iterator();
	}

	/** Whether this chunk has neither a previous nor a next page left to load */
	@Override
	public boolean isComplete() {
		// Once both links have been seen as null the result stays true, even if a link is set
		// afterwards.
		if(!_isComplete) {
			_isComplete = getPrevPage() == null && getNextPage() == null;
		}

		return _isComplete;
	}

	/**
	 * Loads more {@link CollectionElement}s for this collection
	 *
	 * @param key The {@link ModificationKey} required to modify this entity
	 * @param option The direction to load items on ({@link ISignalingPagedChunk.LoadMoreOption#NEXT} or
	 *            {@link ISignalingPagedChunk.LoadMoreOption#PREV}).
	 */
	@Override
	public void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException {
		// The key must come from the operation delegate, so only the current operation's owner can
		// load pages.
		if (!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		// Any option other than NEXT, INIT included, reads the previous-page link; a null link
		// makes the call return without sending a request.
		String url = option == LoadMoreOption.NEXT ? getNextPage() : getPrevPage();
		if (url != null) {
			DpsLog.d(CHUNKS, "Attempting to load more chunks in direction %s for collection \"%s\"", option, _collection != null ? _collection.getName() : null);

			Request request = null;
			try {
				// The stored link is turned into a full URL by the settings service before the
				// request is sent.
				request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(url)).build();
				Response response = _httpUtils.getHttpClient().newCall(request).execute();

				// OkHttp does not throw on error responses [4xx | 5xx]
				ResponseBody body = response.body();
				// The finally block closes the body on both the error path and the parse path.
				try {
					if (!response.isSuccessful()) {
						throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
								"There was a problem requesting a page from a paged collection",
								null, request.url(), response.code());
					}

					ElementsDescriptor elementsDesc = _entityParser.parseElements(body.byteStream());
					consumeDescriptor(elementsDesc, option);
				} finally {
					if (null != body) {
						try { body.close(); } catch (IOException ignored) {}
					}
				}
			} catch (IOException e) {
				// The status code -1 marks a failure that came from parsing rather than from the
				// HTTP status.
				throw _exceptionUtils.convertIOException(e);
			} catch (EntityDeliveryServiceParserException e) {
				throw new DistributionException(
						ViewerExceptionCode.PARSE_ERROR,
						"EntityDeliveryServiceParserException when parsing a page from a paged collection",
						e, request.url(), -1);
			}
		}
	}


	/**
	 * Fetches and parses the page around the element path without a key and without changing any
	 * chunk; a 404 status gives NOT_FOUND and any other failure status gives BAD_RESPONSE.
	 */
	public static ElementsDescriptor loadAt(final String elementPath) throws Throwable{
		URL current = null;

		Request request = null;
		try {
			DpsLog.d(CHUNKS, "Loading via FindElement around element \"%s\"", elementPath);

			request =  _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(elementPath)).build();
			Response response = _httpUtils.getHttpClient().newCall(request).execute();

			ResponseBody body = response.body();
			try {
				if (response.isSuccessful()) {
					return _entityParser.parseElements(body.byteStream());
				} else if (response.code() == 404){
					throw new DistributionException(
							ViewerExceptionCode.NOT_FOUND,
							"Http request failed",
							new IOException(), request != null ? request.url() : current, response.code());
				} else {
					throw new DistributionException(
							ViewerExceptionCode.BAD_RESPONSE,
							"Http request failed",
							new IOException(), request != null ? request.url() : current, response.code());
				}
			} finally {
				if (null != body) {
					try { body.close(); } catch (IOException ignored) {}
				}
			}
		} catch (IOException e) {
			throw _exceptionUtils.convertIOException(e);
		} catch (EntityDeliveryServiceParserException e) {
			throw new DistributionException(
					ViewerExceptionCode.PARSE_ERROR,
					"EntityDeliveryServiceParserException when parsing a page from a paged collection",
					e, request.url(), -1);
		}
	}



//=====================================================
// MARK: - ElementsDescriptor consumption MARK: -
//=====================================================
	private void consumeDescriptor(ElementsDescriptor elementsDesc, LoadMoreOption option) {
		//Parsing elements from the delivery service descriptor
		DpsLog.d(CHUNKS, "Consuming elements descriptor containing %d elements and using option %s", elementsDesc.elements.size(), option);

		LinkedList<CollectionElement> collectionElemsAddedToChunk = new LinkedList<CollectionElement>();

		List<ContentElement> contentElementsAddedToChunk = new ArrayList<ContentElement>();
		Map<ContentElement, ContentDescriptor> contentElementDescMap = new HashMap<ContentElement, ContentDescriptor>();
		// Only article, collection and banner descriptors make elements, and any entry without a
		// "cardTemplate" link is dropped. The map keeps each element's descriptor for the template
		// and sort value used later.
		for (ContentDescriptor contentDesc : elementsDesc.elements) {
			ContentElement contentElement = null;
			//Handling each item within the content descriptor
			if(contentDesc instanceof ArticleDescriptor)
				contentElement = _entityFactory.getOrCreateArticle((ArticleDescriptor)contentDesc);
			else if(contentDesc instanceof CollectionDescriptor)
				contentElement = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor)contentDesc);
			else if (contentDesc instanceof BannerDescriptor)
				contentElement = _entityFactory.getOrCreateBanner((BannerDescriptor)contentDesc);

			if(null != contentElement && contentDesc.links.get("cardTemplate") != null) {
				contentElementsAddedToChunk.add(contentElement);
				contentElementDescMap.put(contentElement, contentDesc);
			}
		}
		// When nothing is usable the links stay as they were, so a page holding only unsupported
		// entries leaves paging unchanged.
		if(contentElementsAddedToChunk.isEmpty()) {
			DpsLog.d(CHUNKS, "No valid elements were found in the descriptor. Not adding anything.");
		} else {
			//Caching old first and last so we have access to the new elements after the merge
			CollectionElement oldFirst = null;
			CollectionElement oldLast = null;

			LinkedList<CollectionElement> elements = getElements();

			if (null != elements && !elements.isEmpty()) {
				oldFirst = elements.getFirst();
				oldLast = elements.getLast();
			}

			int startIndex = 0;
			// Assumes each element's index equals its list position. For PREV with existing
			// indices 0 to 9 and 3 new elements, the existing ones become 3 to 12 and are saved
			// again, and the new ones take 0 to 2. For NEXT or INIT, new elements start at the
			// current size, so 10, 11 and 12.
			if(LoadMoreOption.PREV == option) {
				// All existing items in our array need to be incremented by the number of items we are adding
				int contentSize = contentElementsAddedToChunk.size();
				synchronized (_elementsLock) {
					for(CollectionElement collectionElement : getElements()) {
						int index = collectionElement.getIndex();
						collectionElement.setIndex(index + contentSize);
					}
				}
				_databaseUtils.persistCollectionElementsInBatch(getElements());
			} else {
				startIndex = getElements().size();
			}

			//Map each card template name of the collection's layout to its template
			Map<String, CardTemplate> collectionTemplateMap = new HashMap<String, CardTemplate>();
			// Needs a non-null _collection with a layout; when two templates share a name, the
			// later one wins.
			for (LayoutCardTemplate tmpl : _collection.getLayout().getCardTemplates()) {
				CardTemplate ct = tmpl.getCardTemplate();
				collectionTemplateMap.put(ct.getName(), ct);
			}

			//Create each new element wrapper and add it to the array we're keeping in memory
			for (ContentElement ce : contentElementsAddedToChunk) {
				ContentDescriptor contentDesc = contentElementDescMap.get(ce);
				LinkDescriptor linkDesc = contentDesc.links.get("cardTemplate");
				// A link naming an unknown template gives a null cardTemplate, which is passed on
				// as is.
				CardTemplate cardTemplate = collectionTemplateMap.get(linkDesc.otherData.get("entityName"));
				CollectionElement collectionElement = _entityFactory.createCollectionElement(_collection, ce, _id, startIndex, contentDesc.sortValue, cardTemplate);
				synchronized (_elementsLock) {
					// Inserting at startIndex keeps list position equal to index.
					getElements().add(startIndex, collectionElement);
				}
				startIndex++;
				collectionElemsAddedToChunk.add(collectionElement);
			}
			// Content elements are saved before the collection elements that refer to them.
			_databaseUtils.persistContentElementsInBatch(contentElementsAddedToChunk);
			_databaseUtils.persistCollectionElementsInBatch(collectionElemsAddedToChunk);

			// Setting next and previous pages
			if(LoadMoreOption.NEXT == option || LoadMoreOption.INIT == option) {
				LinkDescriptor nextLink = null;
				if(elementsDesc.links != null && elementsDesc.links.containsKey("next")) {
					nextLink = elementsDesc.links.get("next");
				}
				setNextPage(nextLink != null ? nextLink.href : null);
			}
			if(LoadMoreOption.PREV == option || LoadMoreOption.INIT == option) {
				LinkDescriptor prevLink = null;
				if(elementsDesc.links != null && elementsDesc.links.containsKey("prev")) {
					prevLink = elementsDesc.links.get("prev");
				}
				setPrevPage(prevLink != null ? prevLink.href : null);
			}


			// We merge only after the previousPage and nextPage have been set
			_chunks.mergeChunkIfOverlapped(this, option);

			// A failed save is only logged, so listeners are still notified.
			try {
				persist();
			} catch (SQLException e) {
				DpsLog.e(DATABASE, "persist chunk failed");
			}

			//Notify the views of the new elements
			List<CollectionElement> diff;

			// The diff is a view of the live list. For PREV, oldFirst's shifted index 3 gives
			// subList(0, 3), the 3 new elements; otherwise oldLast at index 9 gives subList(10,
			// size). With no earlier elements the whole list is the diff.
			if (LoadMoreOption.PREV == option) {
				if (oldFirst == null)
					diff = elements;
				else
					diff = elements.subList(0, oldFirst.getIndex());
			} else {
				if (oldLast == null)
					diff = elements;
				else
					diff = elements.subList(oldLast.getIndex() + 1, elements.size());
			}

			if (diff.size() > 0)
			{
				// The viewable list is rebuilt before dispatch so listeners see the new elements
				// in it.
				updateViewableElementsList();

				// PREV is reported as FRONT, and NEXT and INIT as BACK.
				ChunkElementsAddedData chunkElementsAddedData = new ChunkElementsAddedData(this, diff, (option == LoadMoreOption.PREV ? ChunkElementsAddedData.LocationAdded.FRONT : ChunkElementsAddedData.LocationAdded.BACK));
				_elementsAddedSignal.dispatch(chunkElementsAddedData);
			}
		}
	}


//=====================================================
// MARK: - State Transitioning MARK: -
//=====================================================
	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		// Reads the delegate without the chunk's lock, whereas register and complete take the
		// write lock.
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> operation) {
		_writeLock.lock();
		try {
			_operationOwnerDelegate.registerOperation(operation);
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	public void operationComplete(Operation<?> operation) {
		_writeLock.lock();
		try {
			_operationOwnerDelegate.operationComplete(operation);
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}



//=====================================================
// MARK: - Overrides MARK: -
//=====================================================
	@Override
	public String toString() {
		// Reads _elements directly, so unlike getElements it never starts the database load and
		// shows 0 before loading.
		StringBuilder b = new StringBuilder();

		b.append("[").append(getClass().getSimpleName()).append(":").append(hashCode()).append(", ");
		b.append("collection=").append(_collection == null ? null : _collection.getName()).append(", ");
		b.append("id=").append(_id).append(", ");
		b.append("size:").append(_elements.size());
		b.append("]");

		return b.toString();
	}
}
