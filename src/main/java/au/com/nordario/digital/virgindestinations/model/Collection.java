package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.browseview.LayoutAlgorithm;
import au.com.nordario.digital.virgindestinations.collectionview.controller.LoadAtTarget;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.Entitlement;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.LayoutCardTemplate;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ElementsDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LayoutDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LinkDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadElementsOperation;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadMoreElementsOperation;
import au.com.nordario.digital.virgindestinations.operation.refresh.CollectionRefreshOperation;
import au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.PrimitiveUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dagger.ObjectGraph;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * <p>Model representation of a "Collection" as defined in DPS.</p>
 * <p>A collection is a feature-rich list of data. Collections will always contain a list of
 * elements and in most cases will also include a link to a "layout."</p>
 */
@DatabaseTable
public class Collection extends ContentElement<Collection> {

  /** Persistence Manager **/
  @Inject static PersistenceManager _persistenceManager;

  /**
   * Created lazily by getDao() on first use and then shared by every Collection instance.
   */
  static Dao<Collection, String> _dao = null;
  /**
   * Callers hold this monitor around Collection dao access; getDatabaseLock() hands it to the base
   * class for the same purpose.
   */
  public static final Object DATABASE_LOCK = new Object();

  @Inject ObjectGraph _applicationGraph;
  private CollectionChunks _chunks;
  @Inject DeviceUtils _deviceUtils;
  @Inject EntitlementService _entitlementService;
  @Inject EntityFactory _entityFactory;
  @Inject EntityDeliveryServiceParser _entityParser;
  @Inject FileUtils _fileUtils;
  @DatabaseField(columnName = "layoutId", foreign = true) private Layout _layout;
  @Inject SignalFactory _signalFactory;

  @DatabaseField(columnName = "allowDownload") private Boolean _allowDownload = null;
  @DatabaseField(columnName = "horizontalNavigation") private Boolean  _isHorizontalNavigationEnabled = null;
  /** {@link CardMatrix} which is serialized into the column */
  @DatabaseField(columnName = "cardMatrix", dataType = DataType.SERIALIZABLE) private CardMatrix _matrix = null;
  @DatabaseField(columnName = "readingPosition") private ReadingPosition _readingPosition  = null;
  @DatabaseField(columnName = "findElementHref") private String _findElementHref  = null;
  @DatabaseField(columnName = "backgroundHref", dataType = DataType.SERIALIZABLE) private DynamicSizedImageHref _backgroundHref  = null;
  @DatabaseField(columnName="openCount") private int _openCount = 0;

  /**
   * Map of metadata key/value pairs defined in DPS.
   */
  @DatabaseField(columnName = "restrictedContentMetadataMap",
      dataType = DataType.SERIALIZABLE) protected HashMap<String,String>  _restrictedContentMetadataMap = null;

  /** Optional flag to indicate if a collection should be treated as an "issue" in the product **/
  @DatabaseField(columnName = "isIssue") protected Boolean _isIssue = null;

  /** Collection of filtered collections filtered by this collection **/
  private Map<String, FilteredCollection> _filteredCollection = new HashMap<String, FilteredCollection>();

  // Flag used to defer loading of Layout.
  private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);

  /**
   * Guards creation of _matrix in initializeMatrix so two threads cannot both build a new
   * CardMatrix.
   */
  private Object _matrixLock = new Object();
  private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = null;
  private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = null;

  /**
   * Kept only until postConstruct, which turns it into a Layout when no full layout descriptor was
   * given.
   */
  private LinkDescriptor _layoutLink = null;
  /** Stashed descriptor for lazy construction of elements */
  private ElementsDescriptor _elementsDescriptor = null;
  /** Stashed descriptor for lazy construction of layout */
  private LayoutDescriptor _layoutDescriptor = null;

  /** Is this collection a search result? **/
  private boolean _isSearch = false;
  /** If this collection is a Search this is the searchKeyword **/
  private String _searchKeyword = null;

  /**
   * Parsed with OpenTo.parse, so an unknown string from the descriptor becomes BROWSE_PAGE rather
   * than null.
   */
  @DatabaseField(columnName = "openTo") private OpenTo _openTo;

  /**
   * <p>Note: Dagger requires a zero-arg constructor for setting up de-serialization.
   * Manually instantiated Collections are only valid for sync/de-serialization and must be
   * associated with existing objects before some functions are valid.</p>
   */
  public Collection() {}

  /**
   * <p>Construct a Collection from a descriptor designed for parsing. This constructor
   * requires any built-in classes to be injected with member-references.</p>
   * @param desc data object to create the collection from
   */
  public Collection(CollectionDescriptor desc) {
    super(desc);

    // A missing isSearch value becomes a plain boolean here; search collections are never
    // persisted, see persist().
    _isSearch = PrimitiveUtils.safeAssign(desc.isSearch);
    _searchKeyword = desc.searchKeyword;
    _allowDownload = desc.allowDownload;
    _openTo = OpenTo.parse(desc.openTo);
    _readingPosition = ReadingPosition.parse(desc.readingPosition);
    // Horizontal navigation defaults to enabled: only an explicit false in the descriptor turns it
    // off.
    _isHorizontalNavigationEnabled = desc.horizontalNavigation == null || desc.horizontalNavigation == true;
    // Marking the layout as loaded stops getLayout() from re-querying the dao for a layout built
    // from this descriptor.
    _hasLoadedLayout.set(true); // We don't need to wake up the layout.

    // If the layout specified on the collection isn't a putative layout, use it
    _layoutDescriptor = desc.layout;

    // We store the elements descriptor until we are constructed.
    if (desc.elements != null) {
      _elementsDescriptor = desc.elements;
    }

    // Set the link children
    if (desc.links != null) {
      Map<String, LinkDescriptor> links = desc.links;

      // Only override findElement if the link is included
      if (links.containsKey("findElement")) {
        this._findElementHref = links.get("findElement").href;
      }
      // Only override background if the link is included
      if (links.containsKey("background")) {
        this._backgroundHref = new DynamicSizedImageHref(links.get("background"));
      }

      // Note: we don't build the Layout here because we don't know if this collection gets loaded at all until later.
      // We store the layout link which will be built when the post-construct() method is called after de-serialization
      if (links.containsKey("layout")) {
        this._layoutLink = links.get("layout");
      }

      /** in the case where only one content view is specified then browsePage link is given for latestVersionHref **/
      if (this._latestVersionHref == null && desc.links.containsKey("browsePage")) {
        // Used only when the base class left _latestVersionHref unset, so a browsePage link never
        // overrides an existing href.
        this._latestVersionHref = desc.links.get("browsePage").href;
      }
    }

    this._restrictedContentMetadataMap = desc.restrictedCollectionMap;
  }

  @Override
  public void postConstruct() {
    super.postConstruct(); // Use ContentElement initialization to build the link children.

    // Ensure this class is added to the dao cache after the layout is set.
    try {

      // The cast assumes the dao was created with a ModelObjectCache; silentPut adds this instance
      // without sending a change signal.
      ModelObjectCache cache = (ModelObjectCache)Collection.getDao().getObjectCache();
      cache.silentPut(Collection.class, this.getId(), this);

    } catch (SQLException e) {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
    }

    // Construct lazy-load collections
    _chunks = _entityFactory.createCollectionChunks(this);

    // Initialize the layout if it wasn't set. Prefer the full layout if available over the link
    if (_layout == null) {
      // A shell layout descriptor is treated like a bare link and is not used as a full layout.
      if (_layoutDescriptor != null && !_layoutDescriptor.isShell) {
        // The layout was present, we just need to complete construction
        _layout = _entityFactory.getOrCreateLayout(_layoutDescriptor);
      } else if (_layoutLink != null) {
        // Otherwise, we need to create a descriptor from the link.
       _layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
      }
    }

    // If there's an elements descriptor, queue these elements so that
    // they're ready for download when load more is called
    if (_elementsDescriptor != null && _elementsDescriptor.elements != null) {
      // Elements are queued as a paged chunk only now, because _chunks is created only a few lines
      // above.
      _chunks.createPagedChunk(_elementsDescriptor);
    }

    // Must run after _chunks and the leading chunk exist, otherwise there is no chunk to attach
    // the handlers to.
    createElementAddedSignal();
  }

  /**
   * Create the members of this collection that hook signals. See Collection()
   */
  protected void createElementAddedSignal() {
    // Each handler is created only once and guarded by a null check, so calling this again (as
    // initializeMatrix does) never registers duplicates.
    if (!isShell()) { // no need to create any signals for shells.
      // set up a listener for the leading chunk signalling that elements have been added
      if (_elementsAddedHandler == null && getLeadingChunk() != null) {
        _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
          @Override
          public void onDispatch(ChunkElementsAddedData data) {
            loadCardsIntoMatrix(data);
          }
        };
        // Only the leading chunk feeds the matrix; when chunks merge,
        // updateElementsAddedSignalToNewChunk moves this handler to the new chunk.
        getLeadingChunk().getElementsAddedSignal().add(_elementsAddedHandler);
      }

      // Set up a listener that waits for changes in the chunk counter
      if (_chunkMergedHandler == null && this.getChunks() != null) {
        _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
          @Override
          public void onDispatch(PropertyChange<IChunkList> data) {
            updateElementsAddedSignalToNewChunk(data);
          }
        };
        this.getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
      }
    }
  }

  @Override
  public String getType() {
    return "Collection";
  }

  @SuppressWarnings("serial")
  @Override
  public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc,
      boolean suppressChangeSignal) {

    // Any other descriptor type throws before the write lock is taken, so the lock is never left
    // held.
    if (!(desc instanceof CollectionDescriptor)) {
      // TODO verify this is the correct exception to throw
      throw new java.lang.IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection");
    }

    CollectionDescriptor collectionDescriptor = (CollectionDescriptor)desc;

    // The lock is taken before super.updateWith so base and subclass fields change together, but
    // only the try block below releases it; an exception from super.updateWith would leave it
    // held.
    _writeLock.lock();

    List<PropertyChange<Collection>> changes = super.updateWith(key, caller, desc, suppressChangeSignal);

    try {
      // openTo - parse and only update if changed
      if (collectionDescriptor.openTo != null) {
        OpenTo newValue = OpenTo.parse(collectionDescriptor.openTo);

        if (newValue != null && !newValue.equals(_openTo)) {
          changes.add(new PropertyChange<Collection>(this, "openTo", _openTo, newValue, caller));
          _openTo = newValue;
        }
      }

      // allowDownload
      if (collectionDescriptor.allowDownload != null) {
        // Boolean objects are compared by reference here, so an equal value in a different Boolean
        // instance still counts as a change.
        if (this._allowDownload != collectionDescriptor.allowDownload) {
          changes.add(new PropertyChange<Collection>(this, "allowDownload", this._allowDownload, collectionDescriptor.allowDownload, caller));

          this._allowDownload = collectionDescriptor.allowDownload;
        }
      }

      // isHorizontalNavigationEnabled - parse
      if (collectionDescriptor.horizontalNavigation != null) {
        boolean newIsHorizontalNavEnabled = collectionDescriptor.horizontalNavigation.booleanValue();

        // Auto-unboxing _isHorizontalNavigationEnabled throws a NullPointerException if it is
        // still null, as it can be on a zero-arg instance.
        if (newIsHorizontalNavEnabled != this._isHorizontalNavigationEnabled) {
          changes.add(new PropertyChange<Collection>(this, "horizontalNavigation", this._isHorizontalNavigationEnabled, newIsHorizontalNavEnabled, caller));

          this._isHorizontalNavigationEnabled = newIsHorizontalNavEnabled;
        }
      }

      // readingPosition - parse and only update if changed
      if (collectionDescriptor.readingPosition != null) {
        ReadingPosition newValue = ReadingPosition.parse(collectionDescriptor.readingPosition);

        if (newValue != null && !newValue.equals(_readingPosition)) {
          changes.add(new PropertyChange<Collection>(this, "readingPosition", _readingPosition, newValue, caller));
          _readingPosition = newValue;
        }
      }

      // layout - will create a new layout in the collection if one does not exist
      if (collectionDescriptor.layout != null) {
        Layout newLayout = _entityFactory.getOrCreateLayout(collectionDescriptor.layout);
        // A change is recorded only when the factory returns a layout that differs by equals()
        // from the current one.
        if (newLayout != null && !newLayout.equals(_layout)) {
          changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, caller));
          _layout = newLayout;
        }
      }

      // elements - create a chunk and load its data
      if (collectionDescriptor.elements != null) {
        // Every update that carries elements adds another paged chunk; nothing here checks for
        // duplicates.
        _chunks.createPagedChunk(collectionDescriptor.elements);
      }

      // find element href
      if (collectionDescriptor.links != null) {
        Map<String, LinkDescriptor> links = collectionDescriptor.links;

        if (links.containsKey("findElement")) {
          String newValue = links.get("findElement").href;

          if (!newValue.equals(_findElementHref)) {
            changes.add(new PropertyChange<Collection>(this, "findElementHref", _findElementHref, newValue, caller));
            _findElementHref = newValue;
          }
        }

        // background link
        if (links.containsKey("background")) {
          DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("background"));

          if (!newValue.equals(_backgroundHref)) {
            changes.add(new PropertyChange<Collection>(this, "backgroundHref", _backgroundHref, newValue, caller));
            _backgroundHref = newValue;
          }
        }

        // Layout link
        if (links.containsKey("layout")) {
          // A layout link is handled after the layout descriptor, so when both are present the
          // link's layout wins.
          LayoutDescriptor layoutDescriptor = _entityParser.linkToLayoutDescriptor(links.get("layout"));
          Layout newLayout = _entityFactory.getOrCreateLayout(layoutDescriptor);
          // Identity comparison: a new instance from the factory counts as a change even if equal.
          if (newLayout != this._layout) {
            changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, caller));
            _layout = newLayout;
          }
        }
      }

      if (!changes.isEmpty()) {
        // Any recorded change marks the entity for re-persisting and builds the matrix if it does
        // not exist yet.
        _persisted.set(false); // flag as unpersisted

        if (_matrix == null) {
          initializeMatrix();
        }
      }

      // Signal that the collection has been changed
      if (!suppressChangeSignal) {
        // Dispatched while the write lock is still held, so handlers run before other writers can
        // change fields.
        _changedSignal.dispatch(changes);
      }

    } finally {
      _writeLock.unlock();
    }

    return changes;
  }

  @Override
  public EntityRefreshOperation refresh() {

    // The check for a running operation and the start of a new one happen under one lock, so two
    // concurrent refresh calls share the same operation.
    synchronized (_refreshLock) {
      Operation op = this.getCurrentStateChangingOperation();

      // Don't start a new operation if there is already a recent operation.
      if (op instanceof CollectionRefreshOperation) {
        return ((CollectionRefreshOperation) op);
      } else {
        // Create an operation
        if (isSearch()) {
          // Search collections get their own refresh operation type; both are returned as
          // EntityRefreshOperation.
          op = this._operationFactory.createSearchRefreshOperation(this);
        } else {
          op = this._operationFactory.createCollectionRefreshOperation(this);
        }
        try {
          op.start(_executor);
        } catch (Operation.DoubleStartException e) {
          DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
        }

        return (EntityRefreshOperation)op;
      }
    }
  }

  /**
   * Get the leading chunk of the card collection.
   * @return CollectionChunk
   */
  public ISignalingPagedChunk getLeadingChunk() {
    return this.getChunks() != null ? this.getChunks().getLeadingChunk() : null;
  }

  /**
   * Initializes the matrix with all the <em>leading</em> chunk's {@link CollectionElement}s.
   */
  public void initializeMatrix() {
    synchronized (_matrixLock) {
      if (_matrix == null) {
  
        ISignalingPagedChunk leadingChunk = this.getLeadingChunk();
        if (leadingChunk != null && this.getLayout() != null) {
          // A layout's cells per row sets the matrix width; a cellsPerRow change in the layout
          // resets _matrix to null so it is rebuilt.
          _matrix = new CardMatrix(this.getLayout().getCellsPerRow());

          LinkedList<CollectionElement> leadingChunkElements = leadingChunk
              .getElements();
          if (leadingChunkElements != null) {
            // if the matrix isn't initialized, this means that the
            // leadingChunkElements still need to be added into the matrix
            ChunkElementsAddedData data = new ChunkElementsAddedData(
                leadingChunk, leadingChunkElements,
                ChunkElementsAddedData.LocationAdded.BACK);
            // Treated as elements appended to the back, so the whole leading chunk is placed into
            // the empty matrix.
            loadCardsIntoMatrix(data);
          }
          
          // Sent only when a matrix was actually built; without a leading chunk or layout, _matrix
          // stays null and nothing is sent.
          _changedSignal.dispatch(PropertyChange.createList(this,
              "cardMatrix", null, _matrix));
        }

        // Runs even when no matrix was built, so handlers get attached once the leading chunk is
        // available.
        this.createElementAddedSignal();
      }
    }

  }

  /**
   * Encapsulate the DpsParser for testing mocks.
   * @param json
   * @return
   * @throws EntityDeliveryServiceParserException 
   */
  @Override
  public EntityDescriptor jsonToDescriptor(final InputStream json) throws EntityDeliveryServiceParserException {
    return _entityParser.parseCollection(json);
  }
  
  /**
   * <p>
   * Loads more elements using the provided chunk as a reference point(either at
   * <code>reference.getLink(REL_PAST)</code> or
   * <code>reference.getLink(REL_FUTURE)</code> based on the LoadMoreOption
   * passed.)
   * </p>
   * <p>
   * If another chunk already exists in the membrane at the location defined in
   * the given option via the reference chunk, the existing chunk will be used.
   * If no chunk is already in the membrane, a new one will be created and used.
   * </p>
   * 
   * @param reference
   * @param option
   * @return The {@link CollectionLoadMoreElementsOperation} currently responsible
   *         for loading the desired more elements. It can be the operation
   *         started, or another operation previously started that hasn't
   *         completed yet.
   */
  public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk reference, ISignalingPagedChunk.LoadMoreOption option) {
    // Unlike refresh(), this check-then-start has no lock, so two concurrent callers can each
    // start an operation.
    Operation op = this.getCurrentStateChangingOperation();

    // Return existing if the existing one can be used
    if (op instanceof CollectionLoadMoreElementsOperation) {
      DpsLog.d(DpsLogCategory.CHUNKS, "getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
      return (CollectionLoadMoreElementsOperation)op;
    }

    op = this._operationFactory.createCollectionLoadMoreElementsOperation(reference, option);
    // Is this condition needed? Theres is a chance that loadAt previously got called
    // and eventually no more elements to load.
    if (op!=null) {
      try {
        op.start(_executor);
      } catch (Operation.DoubleStartException e) {
        DpsLog.e(DpsLogCategory.CHUNKS, e,"Unexpected DoubleStartException");
      }
    }

    // Can return null when the factory creates no operation, for example when there is nothing
    // left to load.
    return (CollectionLoadMoreElementsOperation)op;
  }

  /**
   * Takes the old elementsAddedHandler from the oldChunk and
   * attaches it to the new chunk when the chunk counter has
   * merged two pre-existing chunks into one.
   */
  private void updateElementsAddedSignalToNewChunk(PropertyChange<IChunkList> data) {
    // If no elements-added handler was created yet, create it now on the current leading chunk.
    if (_elementsAddedHandler == null) {
      createElementAddedSignal();
      return;
    }
    synchronized (_elementsAddedHandler) {
      // when comparing between oldChunk and newChunk, the only successful case is
      // when oldChunk is not the same as newChunk, the oldChunk contains
      // elementsAddedHandler in its ElementsAddedSignal, and the newChunk does not.
      ISignalingPagedChunk oldChunk = (ISignalingPagedChunk)data.getOldValue();
      ISignalingPagedChunk newChunk = (ISignalingPagedChunk)data.getNewValue();
      ISignalingPagedChunk leadingChunk = this.getLeadingChunk();
      
      DpsLog.d(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - oldChunk:%s, newChunk:%s, leadingChunk:%s",
          oldChunk, newChunk, leadingChunk);
      
      // The handler moves only when the merged chunk is now the leading one; merges elsewhere
      // leave it where it is.
      if (newChunk == leadingChunk) {
        // add listener to most current chunk
        newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
        
        // remove listener from old chunk
        oldChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
      }
    }
  }

  /**
   * Loads the ChunkElementsAddedData data into the matrix. This could mean
   * that a new chunk's elements is loaded or additional elements to an
   * existing chunk. This will check if matrix is already initialized. If it is
   * not, it will be created.
   * 
   * @param addedData
   *          Contains information on the chunk and its newly added
   *          {@link CollectionElement}s.
   */
  private void loadCardsIntoMatrix(ChunkElementsAddedData addedData) {
    if (_matrix == null) {
      this.initializeMatrix();
    }

    CardMatrix matrix = _matrix;
    if (matrix == null) {
      return;
    }

    // The lock is taken on the matrix object read above, so a layout handler setting _matrix to
    // null does not affect this call.
    synchronized (matrix) {
      // Only load chunks for the leading chunk
      if (addedData.chunk == this.getLeadingChunk()) {
        List<CollectionElement> chunkElements = addedData.chunk.getElements();
        // If the chunk has no more elements than the matrix already has cards, nothing changes,
        // e.g. 20 elements against 20 cards.
        if (chunkElements.size() <= matrix.getCount()) {
          DpsLog.w(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - Doing nothing. Chunk element count must be greater than the matrix card count. \"%s\"", this.getName());

        } else {
          List<CollectionElement> itemsToAdd;

          // Adding at the front changes the order of the chunk, so the matrix is cleared and
          // rebuilt from every element, not just the new ones.
          if (addedData.locationAdded.equals(ChunkElementsAddedData.LocationAdded.FRONT)) {
            // When elements are added to the front of the chunk it re-orders
            // the matrix
            matrix.clear();
            // get all elements because the chunk has been reordered by
            // updates from the front.
            itemsToAdd = addedData.chunk.getElements();
          } else {
            // Otherwise, we will add to the end of the matrix
            // only append the newly added elements (that are returned from
            // the operation) to the matrix
            itemsToAdd = addedData.elementsAdded;
          }

          List<Card> cards = new ArrayList<Card>();
          for (CollectionElement element : itemsToAdd) {

            ContentElement<?> content = element.getContentElement();
            Collection parent = element.getCollection();
            Layout layout = (parent != null) ? (parent.getLayout()) : null;
            CardTemplate template = element.getCardTemplate();

            /*
             * Articles are hidden when they are flagged to be hidden from the
             * browse page (unless this is a search). Other content is hidden
             * when its card template is missing from the layout.
             */
            boolean shouldShow = true;
            // Articles skip the template check; their only filter is the hide-from-browse flag,
            // and search results ignore it.
            if (content instanceof Article) {
              if (!isSearch() && ((Article) content).hideFromBrowsePage()) {
                shouldShow = false;
              }
            } else if (template == null || layout == null || !layout.hasTemplate(template)) {
              shouldShow = false;
              DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Hiding item from BrowseView because of content problems: %s", content);
            }

            if (shouldShow) {
              cards.add(new Card(element));
            }
          }

          DpsLog.d(DpsLogCategory.CHUNKS, "Added %d elements to the cards list for \"%s\".",
              cards.size(), this.getName());
          
          // Define the cards visible in the matrix
          if (cards.size() > 0) {
            // Run only when at least one card is visible, so an all-hidden batch neither changes
            // nor persists the matrix.
            LayoutAlgorithm.apply(matrix, cards, null);

            _persisted.set(false);
            this.backgroundPersist();
          }
        }
      }
    }
  }

  /**
   * <p>Loads a reference model at "REL_AT" or "REL_ITEM" link into the current chunks.
   * referenceModel a model object to anchor the link with.</p>
   * @param referenceModel to
   *          @return the operation {@link CollectionLoadElementsOperation} that
   *          handles this logic.
   */
  public CollectionLoadElementsOperation loadAtAsync(Collection referenceModel, LoadAtTarget target) {
    // Same pattern as loadMoreElements: a running load-elements operation is reused, with no lock
    // around the check.
    Operation op = this.getCurrentStateChangingOperation();

    // Return existing if the existing one can be used
    if (op instanceof CollectionLoadElementsOperation) {
      DpsLog.d(DpsLogCategory.MODEL, "getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
      return (CollectionLoadElementsOperation)op;
    }

    op = this._operationFactory.createCollectionLoadElementsOperation(referenceModel, target);

    if (op!=null) {
      try {
        op.start(_executor);
      } catch (Operation.DoubleStartException e) {
        DpsLog.e(DpsLogCategory.OPERATIONS, e,"Unexpected DoubleStartException");
      }
    }

    return (CollectionLoadElementsOperation)op;

  }

  /**
   * <p>Synchronously loads the given target into the current chunks.</p>
   * @param target the target to load
   */
  public void loadAtSync(LoadAtTarget target) throws Throwable {
    this.getChunks().loadAt(target);
  }

  /**
   * <p>Set to use the elements described in a collection descriptor.
   * <p>Useful if sideloading a collection using <code>jsonTo*()</code> utils. Currently only used in testing.</p>
   */
  public void setSideloadedCollectionElements(List<CollectionElement> elements) {
    // Replaces any existing chunks, so elements loaded before are dropped.
    _chunks = _entityFactory.createCollectionChunks(this);
    _chunks.createPagedChunk(elements);
  }

  public IChunkList getChunks() {
    _readLock.lock();
    try {
      // Creating the chunks lazily while only the read lock is held means two readers can each
      // create one, and the last one wins.
      if (_chunks == null)  {
        _chunks = _entityFactory.createCollectionChunks(this);
      }
      return _chunks;
    } finally {
      _readLock.unlock();
    }
  }

  public CardMatrix getMatrix() {
    _readLock.lock();
    try {
      // initializeMatrix is called while the read lock is held; it can still return null when
      // there is no leading chunk or layout.
      if (_matrix == null) {
        initializeMatrix();
      }
      return _matrix;
    } finally {
      _readLock.unlock();
    }
  }

  public OpenTo getOpenTo() {
    _readLock.lock();
    try {
      return _openTo;
    } finally {
      _readLock.unlock();
    }
  }

  public boolean isPinnable() {
    _readLock.lock();
    try {
      // A null allowDownload means not pinnable.
      return _allowDownload != null && _allowDownload.booleanValue();
    } finally {
      _readLock.unlock();
    }
  }

  public boolean isHorizontalNavigationEnabled() {
    _readLock.lock();
    try {
      // Unboxing here throws if the value was never set, as on an instance built with the zero-arg
      // constructor and not loaded.
      return this._isHorizontalNavigationEnabled;
    } finally {
      _readLock.unlock();
    }
  }

  public ReadingPosition getReadingPosition() {
    _readLock.lock();
    try {
      return _readingPosition;
    } finally {
      _readLock.unlock();
    }
  }

  public String getFindElementHref() {
    _readLock.lock();
    try {
      return _findElementHref;
    } finally {
      _readLock.unlock();
    }
  }

  public DynamicSizedImageHref getDynamicBackgroundHref() {
    _readLock.lock();
    try {
      return _backgroundHref;
    } finally {
      _readLock.unlock();
    }
  }

  public String getBackgroundHref() {
    _readLock.lock();
    try {
      return _backgroundHref == null ? null : _backgroundHref.getDefaultHref();
    } finally {
      _readLock.unlock();
    }
  }

  public Layout getLayout() {
    // Attempt to load the object only once. The object may be null, but may be used in the future, thus wakening it.
    if (!_hasLoadedLayout.getAndSet(true) && _layout != null) {

      // Get a layout that the dao manages.
      try {
        // The layout is reloaded from its dao so this collection holds the instance the dao
        // manages and its change signals reach this collection.
        synchronized (Layout.DATABASE_LOCK) {
          // The dao cache may not contain the right object depending on where we got the Layout from
          // so re-query to get one from the dao.
          _layout = Layout.getDao().queryForId(_layout.getId());
        }

        // Listen for signals from the layout so we can understand when to re-create the matrix
        _layout.getChangedSignal().add(this._layoutChangeHandler);
        _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
      } catch (SQLException e) {
        DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
      }
    }

    _readLock.lock();
    try {
      return _layout;
    } finally {
      _readLock.unlock();
    }
  }

  public boolean isIssue() {
    _readLock.lock();
    try {
      // A null isIssue flag reads as false.
      return _isIssue == null ? false : _isIssue.booleanValue();
    } finally {
      _readLock.unlock();
    }
  }

  public boolean isDistilled() {

    // Returns false until the matrix and a full, non-shell layout exist.
    if (isShell() || _matrix == null || getLayout() == null || getLayout().isShell()) {
      return false;
    }

    // Distilled only when every card template of the layout has been distilled
    for (LayoutCardTemplate layoutTemplate : getLayout().getCardTemplates()) {
      // The check is per orientation, so a rotation can turn a distilled collection undistilled.
      if (!layoutTemplate.getCardTemplate().hasDistilled(_matrix,
          _deviceUtils.getCurrentOrientation())) {
        return false;
      }
    }
    return true;
  }

  public boolean isSearch() {
    return _isSearch;
  }

  public String getSearchKeyword() {
    return _searchKeyword;
  }

  public HashMap<String, String> getRestrictedContentMetadataMap() {
    return _restrictedContentMetadataMap;
  }

  public enum ReadingPosition {
    RESET("reset"),
    RETAIN("retain");

    public final String parseValue;
    ReadingPosition(String parseValue) {
      this.parseValue = parseValue;
    }

    public static ReadingPosition parse(String parseValue) {
      for (ReadingPosition e : ReadingPosition.values()) {
        if (e.parseValue.equals(parseValue)) {
          return e;
        }
      }

      DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s", parseValue);
      // Unknown or null input falls back to RETAIN rather than failing.
      return ReadingPosition.RETAIN;
    }

    @Override
    public String toString() {
      return this.parseValue;
    }

  }

  public enum OpenTo {
    CONTENT_VIEW("contentView"),
    BROWSE_PAGE("browsePage");

    public final String parseValue;
    OpenTo(String parseValue) {
      this.parseValue = parseValue;
    }

    public static OpenTo parse(String parseValue) {
      for (OpenTo e : OpenTo.values()) {
        if (e.parseValue.equals(parseValue)) {
          return e;
        }
      }

      DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s", parseValue);
      // Unknown or null input falls back to BROWSE_PAGE and logs a warning.
      return OpenTo.BROWSE_PAGE;
    }

    @Override
    public String toString() {
      return this.parseValue;
    }
  }

  /**
   * Handler for Layout changes. Marks the matrix as needing to be
   * recreated when the number of cells per row changes.
   */
  private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>() {

    @Override
    public void onDispatch(List<PropertyChange<Layout>> data) {

      for (PropertyChange<Layout> change : data) {
        if ("cellsPerRow".equals(change.getPropertyName())) {
          // Clearing _matrix makes the next getMatrix() rebuild it with the new row width.
          _matrix = null;
        }
      }

    }

  };

  /**
   * Handler for Layout invalidation. Marks the matrix as needing to be
   * recreated.
   */
  private Signal.Handler<Void> _layoutInvalidateHandler = new Signal.Handler<Void>() {

    @Override
    public void onDispatch(Void data) {

      // Invalidation always drops the matrix so it is rebuilt on next access.
      _matrix = null;
    }

  };

  @Override
  protected Dao<Collection, String> getInternalDao() throws SQLException {
    return getDao();
  }

  @Override
  protected Object getDatabaseLock() {
    return DATABASE_LOCK;
  }

  /*
   * Static utility methods
   */
  /**
   * Returns collectionId based on a filteredCollectionId.
   *
   * @param filteredCollectionId
   */
  public static String getCollectionIdFromFilteredCollectionId(String filteredCollectionId) {
    String rval = null;

    if (filteredCollectionId != null) {
      // The id is split on "::::" and its second piece is used as the href, e.g. "X::::abc::::h"
      // gives "Collection::::abc"; an id without the separator throws
      // ArrayIndexOutOfBoundsException.
      String[] pieces = filteredCollectionId.split("::::");
      String collectionHref = pieces[1];
      rval = "Collection::::" + collectionHref;
    }

    return rval;
  }

  public static Dao<Collection, String> getDao() throws SQLException {
    // The lazy creation has no lock, so concurrent first calls can each create a dao.
    if (_dao == null) {
      _dao = _persistenceManager.createDao(Collection.class, Collection.class.getSimpleName());
    }

    return _dao;
  }

  /*
   * Filtered Collection related (aka CollectionMeta)
   */

  public int incrementViewCount(){
    _writeLock.lock();
    try{
      _openCount++;
    }finally{
      _writeLock.unlock();
    }
    // The count is read after the lock is released, so a concurrent increment may show in the
    // returned value.
    return _openCount;
  }

  public boolean hasFilteredCollection(String hash) {
    _readLock.lock();
    try {
      // A null hash is looked up under the same "NO_HASH" key that getOrCreateFilteredCollection
      // uses to store it.
      return _filteredCollection.containsKey(hash == null ? "NO_HASH" : hash);
    } finally {
      _readLock.unlock();
    }
  }

  public FilteredCollection getOrCreateFilteredCollection(String id) {
    FilteredCollection result = null;
    _readLock.lock();

    // The read lock is released on both branches; a null id returns null without a database query.
    if (id != null) {
      try {
        FilteredCollectionData data = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
          try {
            data = FilteredCollectionData.getDao().queryForId(id);
          } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load FilteredCollectionData from database");
          }
        }
        // If the query failed, data is null and the filtered collection is stored under "NO_HASH".
        result = getOrCreateFilteredCollection(data);
      } finally {
        _readLock.unlock();
      }
    } else {
      _readLock.unlock();
    }
    return result;
  }

  public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor desc) {
    FilteredCollection result = null;
    _readLock.lock();

    if (desc != null) {
      try {
        FilteredCollectionData data = _entityFactory.getOrCreateFilteredCollectionData(desc);
        result = getOrCreateFilteredCollection(data);
      } finally {
        _readLock.unlock();
      }
    } else {
      _readLock.unlock();
    }

    return result;
  }

 public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData data) {
    _readLock.lock();
    try {
      synchronized (_filteredCollection) {
        // Filtered collections are kept one per visibility hash; a missing hash shares the
        // "NO_HASH" entry.
        String visibilityHashKey = (data == null || data.getVisibilityHash() == null)
            ? "NO_HASH" : data.getVisibilityHash();
        FilteredCollection fc = _filteredCollection.get(visibilityHashKey);
        if (fc == null) {
          fc = _entityFactory.createFilteredCollection(this, data);
          _filteredCollection.put(visibilityHashKey, fc);
        }
        return fc;
      }
    } finally {
      _readLock.unlock();
    }
  }

  /*
   * Persistence related
   */
  @Override
  public void persist() throws SQLException {
    // Search results only exist in memory; calling persist on them does nothing.
    if(!_isSearch) // Never persist search Collections
      super.persist();
  }

  /**
   * Get the entitlement for this collection.
   */
  public Entitlement getEntitlement() {
    Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), true);
    // An existing record that is not an actual entitlement is reported as null.
    if(entitlement != null && !entitlement.isEntitlement())
      entitlement = null;

    return entitlement;
  }
}
