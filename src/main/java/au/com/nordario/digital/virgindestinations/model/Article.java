/*
 * Models one downloadable article as an ORMLite row plus in-memory state: identity, download
 * progress bits, local storage folders, links, layout data and an ordered list of tiles. Reads
 * take the inherited read lock. Mutations take the write lock and most require a valid
 * modification key; those that report on the change signal collect PropertyChange records under
 * the lock and dispatch them after unlocking. Tiles and shared resources load lazily from their
 * own tables on first access, and the local folders are derived lazily from the storage id.
 * persist serialises the viewed-pages bitset into a text column that postConstruct decodes again,
 * then writes the tiles.
 */
package au.com.nordario.digital.virgindestinations.model;

import android.util.Base64;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.LayoutType;
import au.com.nordario.digital.virgindestinations.articlemodel.TileData;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.enums.AccessState;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleManifestDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LinkDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ManifestJsonDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.article.RefreshProductIdsOperation;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.signal.ChangeSignalMessage;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParserException;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.PrimitiveUtils;
import au.com.nordario.digital.virgindestinations.utils.Version;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

@DatabaseTable
public class Article extends ContentElement<Article> implements Purgeable {
    /**
     * Builds the ORMLite DAO for the Article table on the first call, through the statically
     * injected persistence manager, and reuses it afterwards. Static injection must therefore have
     * happened before this is first called.
     */
    public static Dao<Article, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Article.class, "Article");
        }
        
        return _dao;
    }

    /**
     * Bits that are OR-ed into _downloadFlags to record download progress. Each value except
     * NOTHING owns one bit; NOTHING stands for a flags value of zero rather than a bit.
     */
    public enum DownloadPart {
        NOTHING(0x0),
        DOWNLOAD_INITIATED(0x1),
        MANIFEST_XML(0x2),
        ARTICLE_AND_OVERLAYS_XML(0x4),
        PRE_DOWNLOADED_ASSETS(0x8),
        PURGE_IN_PROGRESS(0x10),
        SHARED_RESOURCE_OBJECTS(0x20);

        public final int mask;

        DownloadPart(int mask)
        {
            this.mask = mask;
        }
    }

    /**
     * Shared by every Article; getDao fills it once.
     */
    static Dao<Article, String> _dao = null;
    /**
     * A single monitor for all Articles. It is handed to the superclass through getDatabaseLock
     * and held while persist writes the tiles.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject
    static EntityFactory _entityFactory;
    @Inject
    static PersistenceManager _persistenceManager;
    @Inject
    EntityDeliveryServiceParser _entityParser;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    FileUtils _fileUtils;

    @DatabaseField(columnName = "downloadSize")
    protected long _downloadSize = -1;
    @DatabaseField(columnName = "hideFromBrowsePage")
    private boolean _hideFromBrowsePage = false;
    @DatabaseField(columnName = "pages")
    private int _pages = -1;
    @DatabaseField(columnName = "smoothScrolling")
    private boolean _isSmoothscrolling = false;
    @DatabaseField(columnName = "dimensions", dataType = DataType.SERIALIZABLE)
    private Dimension _dimensions = null;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion = null;
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;
    /**
     * Base64 text of the serialised viewed-pages BitSet; it stays empty until the first persist.
     */
    @DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING)
    private String _collectionData = "";
    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;
    @DatabaseField(columnName = "contentHref")
    protected String _contentHref = null;
    @DatabaseField(columnName = "manifestHref")
    protected String _manifestHref = null;
    @DatabaseField(columnName = "productIdsHref")
    protected String _productIdsHref = null;
    /**
     * Bitmask of DownloadPart values. It starts at zero and changes only through setDownloaded or
     * the sideloaded branch of the constructor.
     */
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = DownloadPart.NOTHING.mask;
    @DatabaseField(columnName = "accessState")
    protected AccessState _accessState;
    @DatabaseField(columnName = "isTrustedContent")
    protected boolean _isTrustedContent = false;
    @DatabaseField(columnName = "migrated")
    protected boolean _isMigrated;
    @DatabaseField(columnName = "articleText")
    protected String _articleText;
    @DatabaseField(columnName = "adType")
    protected String _adType;
    @DatabaseField(columnName = "adCategory")
    protected String _adCategory;

    /**
     * Not annotated as a column, so it is set only from a descriptor in the constructor and is
     * false on an Article read back from the database.
     */
    protected boolean _isLegacyFolioFormat = false;

    /**
     * Both lists are final and are cleared and refilled, never replaced. They are filled by the
     * constructor, updateWith, the setters or the lazy loads in getTiles and
     * getArticleSharedResources.
     */
    private final List<Tile> _tiles = new ArrayList<Tile>();
    private final List<ArticleSharedResource> _sharedResources = new ArrayList<ArticleSharedResource>();

    /**
     * This field and the ones below it are not columns and live only in memory, so an Article read
     * back from the database starts with them false or null.
     */
    private boolean _isParsed = false;
    private ArticleManifestDescriptor _manifest = null;
    private ManifestJsonDescriptor _manifestJson = null;
    private LayoutType _layoutPolicy = null;
    /**
     * Which pages have been viewed. postConstruct rebuilds it from _collectionData and persist
     * writes it back there.
     */
    private BitSet _pagesViewed = null;

    /**
     * Created in postConstruct, so it stays null until that method has run.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

    private final AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);

    /**
     * Each flag records that a lazy load or derivation has been attempted. The flag object itself
     * is also the monitor around that attempt, so concurrent first calls do the work only once.
     */
    private final AtomicBoolean _haveLoadedTiles = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedSharedResources = new AtomicBoolean(false);
    private final AtomicBoolean _isServedFromPhoneGap = new AtomicBoolean(false);

    /**
     * Serialises refreshProductIds so that two callers cannot each create and start an operation
     * at the same time.
     */
    private final Object _refreshProductIdsLock = new Object();

    Article()
    {
        //Used by the ORM and by dependency injection
    }

    public Article(ArticleDescriptor articleDescriptor)
    {
        super(articleDescriptor);

        // A fresh random id becomes the folder name under the app's external files and cache
        // directories, as derived in getRoot and getTempRoot.
        this._localStorageId = UUID.randomUUID().toString();
        this._pages = PrimitiveUtils.safeAssign(articleDescriptor.pages);

        // A sideloaded article is treated as fully present: every download bit except
        // PURGE_IN_PROGRESS is set, and access is FREE. The access state may be overwritten by
        // the parse further below.
        if (isSideloaded())
        {
            // NOTHING contributes 0 and PURGE_IN_PROGRESS is skipped, so the loop yields
            // 0x1|0x2|0x4|0x8|0x20 = 0x2F.
            for (DownloadPart part : DownloadPart.values())
            {
                if (part != DownloadPart.PURGE_IN_PROGRESS) this._downloadFlags |= part.mask;
            }

            _accessState = AccessState.FREE;
        }

        if (articleDescriptor.tileDatas != null)
        {
            for (TileData tileData : articleDescriptor.tileDatas)
            {
                // Each TileData becomes a Tile through the entity factory, and the tiles are kept
                // in descriptor order.
                _tiles.add(_entityFactory.getOrCreateTile(tileData, this));
            }
        }

        //Since we instantiate this list in the constructor, we need to set this flag so that
        //we don't attempt to load from the DB later on.  This can only be done because
        //we know we're a new Article
        this._haveLoadedTiles.set(true);

        this._layoutPolicy = articleDescriptor.layoutPolicy;
        this._isSmoothscrolling = PrimitiveUtils.safeAssign(articleDescriptor.isSmoothscrolling);
        this._hideFromBrowsePage = PrimitiveUtils.safeAssign(articleDescriptor.hideFromBrowsePage);
        this._dimensions = articleDescriptor.dimensions;
        this._formatVersion = articleDescriptor.formatVersion;
        this._isLegacyFolioFormat = PrimitiveUtils.safeAssign(articleDescriptor.isLegacyFolioFormat);
        this._root = articleDescriptor.root;
        this._accessState = AccessState.parse(articleDescriptor.accessState);
        this._isMigrated = PrimitiveUtils.safeAssign(articleDescriptor.isMigrated);
        this._articleText = articleDescriptor.articleText;
        this._adType = articleDescriptor.adType;
        this._adCategory = articleDescriptor.adCategory;
        this._isParsed = PrimitiveUtils.safeAssign(articleDescriptor.isParsed);
        this._isTrustedContent = PrimitiveUtils.safeAssign(articleDescriptor.isTrustedContent);

        // The flag is copied only when it is non-null. It is held in an AtomicBoolean, not a
        // column, so it is not stored with the row.
        if (articleDescriptor.isServedFromPhoneGap != null) this._isServedFromPhoneGap.set(articleDescriptor.isServedFromPhoneGap);

        Map<String, LinkDescriptor> links = articleDescriptor.links;

        if (links != null)
        {
            // Each href is taken only when its key is present; an absent key leaves that href
            // null.
            if (links.containsKey("contentUrl")) this._contentHref = links.get("contentUrl").href;
            if (links.containsKey("articleFolio")) this._manifestHref = links.get("articleFolio").href;
            if (links.containsKey("productIds")) this._productIdsHref = links.get("productIds").href;
        }
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // _signalFactory is field-injected and so is unavailable during construction; the
        // named-anchor signal is therefore created here.
        this._namedAnchorChangedSignal = _signalFactory.createSignal();

        // Puts this instance into the DAO's object cache under Article.class and its id. A
        // SQLException while getting the DAO is only logged, and setup continues.
        try {
            ((ModelObjectCache) this.getInternalDao().getObjectCache()).silentPut(Article.class, this.getId(), this);
        }catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
        }

        // An empty string means no bitset has been stored yet, so an empty BitSet is used.
        if (_collectionData.length() > 0)
        {
            ObjectInputStream ois = null;

            try
            {
                byte[] data = Base64.decode(_collectionData, Base64.DEFAULT);
                ois = new ObjectInputStream(new ByteArrayInputStream(data));

                try
                {
                    // Any failure while reading or casting the object, including a
                    // ClassCastException when the stored object is not a BitSet, falls back to an
                    // empty BitSet.
                    this._pagesViewed = (BitSet) ois.readObject();
                }catch (Exception e)
                {
                    this._pagesViewed = new BitSet();
                }
            }catch (StreamCorruptedException e)
            {
                DpsLog.w(DpsLogCategory.DATABASE, e, "Article's collectionData field seem to be getting corrupted");
            }catch (IOException e)
            {
                DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field could not be read");
            }finally
            {
                try {
                    // The stream is closed in finally whether decoding succeeded or not; a failure
                    // to close is only logged.
                    if (ois != null) ois.close();
                }catch (IOException e)
                {
                    DpsLog.wtf(DpsLogCategory.DATABASE,
                            e,
                            "Article's collectionData ObjectInputStream could not be closed");
                }
            }
        }else _pagesViewed = new BitSet();
    }

    @Override
    public String getType()
    {
        return "Article";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException
    {
        // Delegates to the injected parser's article parsing.
        return _entityParser.parseArticle(jsonStream);
    }

    /**
     * Returns true only when every requested part is present. It checks the parts in order and
     * stops at the first missing one. Example: with flags 0x7, asking for MANIFEST_XML (0x2) and
     * PRE_DOWNLOADED_ASSETS (0x8) finds 0x2 but not 0x8 and returns false. Calling it with no
     * parts throws.
     */
    public boolean isDownloaded(DownloadPart ...parts)
    {
        _readLock.lock();
        try
        {
            if (parts.length == 0) throw new IllegalArgumentException("Must specify at least one part");

            for (DownloadPart part : parts)
            {
                boolean found;

                switch (part)
                {
                    case NOTHING:
                        // NOTHING is not a bit, so it matches only when no flag at all is set;
                        // flags of 0x10 alone, for example, give false.
                        found = this._downloadFlags == 0;
                        break;

                    case DOWNLOAD_INITIATED:
                    case MANIFEST_XML:
                    case SHARED_RESOURCE_OBJECTS:
                    case ARTICLE_AND_OVERLAYS_XML:
                    case PRE_DOWNLOADED_ASSETS:
                    case PURGE_IN_PROGRESS:
                        found = (this._downloadFlags & part.mask) != 0;
                        break;

                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }

                if (!found) return false;
            }

            return true;
        }finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Applies the parts in the order given. NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS
     * replace the whole value, while the other parts add their bit. Order therefore matters:
     * passing MANIFEST_XML and then DOWNLOAD_INITIATED leaves only 0x1. No change signal is sent;
     * only the persisted flag is cleared.
     */
    public void setDownloaded(ModificationKey key, Object caller, DownloadPart ...parts)
    {
        if (!this.validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        _writeLock.lock();
        try
        {
            int downloadFlags = this._downloadFlags;

            for (DownloadPart part : parts)
            {
                switch (part)
                {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                        this._downloadFlags = part.mask;
                        break;

                    case MANIFEST_XML:
                    case SHARED_RESOURCE_OBJECTS:
                    case ARTICLE_AND_OVERLAYS_XML:
                    case PRE_DOWNLOADED_ASSETS:
                        // A purge in progress is discarded before a content part is recorded, so
                        // progress restarts from an empty mask. Example: flags of 0x10 followed by
                        // MANIFEST_XML give 0x2, not 0x12.
                        if ((this._downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0)
                        {
                            this._downloadFlags = DownloadPart.NOTHING.mask;
                        }

                        this._downloadFlags |= part.mask;
                        break;

                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                }
            }

            //Only mark as unpersisted when the flags have actually changed
            if (downloadFlags != this._downloadFlags) this._persisted.set(false);
        }finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Will return true if all tiles are installed. Furthermore, if includeSharedResources
     * is true, it will check SharedResources and, if true, will return true if
     * all such resources are installed. If includeSharedResources is false, simply
     * calculates the installed status of tiles.
     *
     * @param includeSharedResources whether or not to factor SharedResources into the return value.
     */
    public boolean isInstalled(boolean includeSharedResources)
    {
        _readLock.lock();
        try
        {
            // The assets bit is a precondition; without it, no tile is checked at all.
            if ((this._downloadFlags & DownloadPart.PRE_DOWNLOADED_ASSETS.mask) == 0) return false;

            // An article with no tiles passes this loop, so the result then depends only on the
            // flag bits.
            for (Tile tile : this.getTiles()) if (!tile.isInstalled()) return false;
            if (includeSharedResources)
            {
                if ((this._downloadFlags & DownloadPart.SHARED_RESOURCE_OBJECTS.mask) == 0) return false;
                for (ArticleSharedResource articleSharedResource : this.getArticleSharedResources()) if (!articleSharedResource.getSharedResource().isInstalled()) return false;
            }

            return true;
        }finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Derives the temporary folder at most once per instance. Only the first call does this, and
     * only when no path was loaded from the database: it joins the cache directory with the
     * storage id and marks the row unpersisted so the path is saved. Later calls return the stored
     * value.
     */
    public File getTempRoot()
    {
        _readLock.lock();
        try
        {
            synchronized (this._haveLoadedTempRoot)
            {
                if (!this._haveLoadedTempRoot.getAndSet(true) && this._tempRoot == null)
                {
                    File root = MainApplication.getAppContext().getExternalCacheDir();

                    // The external cache directory can be unavailable, and then the internal cache
                    // directory is used instead.
                    if (root == null) {
                        DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                        root = MainApplication.getAppContext().getCacheDir();
                    }

                    this._tempRoot = new File(root, this.getLocalStorageId());
                    this._persisted.set(false);
                }

                return this._tempRoot;
            }
        }finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Uses the same one-time derivation as getTempRoot, under the app's external files directory;
     * a path already loaded from the database is kept.
     */
    public File getRoot()
    {
        _readLock.lock();
        try
        {
            synchronized (this._haveLoadedRoot)
            {
                if (!this._haveLoadedRoot.getAndSet(true) && this._root == null)
                {
                    this._root = new File(MainApplication.getAppContext().getExternalFilesDir(null), this.getLocalStorageId());
                    this._persisted.set(false);
                }

                return this._root;
            }
        }finally
        {
            _readLock.unlock();
        }
    }

    public String getContentHref()
    {
        _readLock.lock();
        try
        {
            return this._contentHref;
        }finally
        {
            _readLock.unlock();
        }
    }

    public String getManifestHref()
    {
        _readLock.lock();
        try
        {
            return this._manifestHref;
        }finally
        {
            _readLock.unlock();
        }
    }

    public String getProductIdsHref()
    {
        _readLock.lock();
        try
        {
            return this._productIdsHref;
        }finally
        {
            _readLock.unlock();
        }
    }

    public boolean isLegacyFolioFormat()
    {
        _readLock.lock();
        try
        {
            return this._isLegacyFolioFormat;
        }finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId()
    {
        _readLock.lock();
        try
        {
            return this._localStorageId;
        }finally
        {
            _readLock.unlock();
        }
    }

    public String getArticleText() {
        _readLock.lock();
        try {
            return this._articleText;
        } finally {
            _readLock.unlock();
        }
    }
    
    public String getAdType() {
        _readLock.lock();
        try {
            return this._adType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAdCategory() {
        _readLock.lock();
        try {
            return this._adCategory;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Merges a descriptor into this article. Each property is compared only when the descriptor
     * carries a value for it, so a null field in the descriptor leaves the current value alone.
     * Every real change is recorded with its old and new value, and any change marks the row
     * unpersisted. A descriptor that is not an ArticleDescriptor is rejected before any lock is
     * taken.
     */
    @Override
    public List<PropertyChange<Article>> updateWith(ModificationKey key,
                                                    Object caller,
                                                    EntityDescriptor entityDescriptor,
                                                    boolean suppressedChangeSignal)
    {
        if (!(entityDescriptor instanceof ArticleDescriptor)) throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
        ArticleDescriptor articleDescriptor = (ArticleDescriptor)entityDescriptor;

        this._writeLock.lock();
        // The superclass update is made with suppression on, so its changes are merged into this
        // single dispatch. It runs inside the try, so the lock is released even if it throws.
        List<PropertyChange<Article>> changes = null;

        try
        {
            changes = super.updateWith(key, caller, entityDescriptor, true);
            // isParsed is captured before this method can change it, so getCalculatedChanges can
            // later compare it with the final value.
            Queue<Object> calculatedPropertyValues = this.getCalculatedPropertyValues();
            AccessState newAccessState = AccessState.parse(articleDescriptor.accessState);

            // Compared only when the descriptor has an accessState string, so a missing value
            // never replaces the current state.
            if (articleDescriptor.accessState != null && this._accessState != newAccessState)
            {
                changes.add(new PropertyChange<Article>(this, "accessState", this._accessState, newAccessState, caller));
                this._accessState = newAccessState;
            }

            if (articleDescriptor.hideFromBrowsePage != null && this._hideFromBrowsePage != articleDescriptor.hideFromBrowsePage)
            {
                changes.add(new PropertyChange<Article>(this,
                        "hideFromBrowsePage",
                        this._hideFromBrowsePage,
                        articleDescriptor.hideFromBrowsePage,
                        caller));
                this._hideFromBrowsePage = articleDescriptor.hideFromBrowsePage;
            }

            if (articleDescriptor.pages != null && this._pages != articleDescriptor.pages)
            {
                changes.add(new PropertyChange<Article>(this, "pages", this._pages, articleDescriptor.pages, caller));
                this._pages = articleDescriptor.pages;
            }

            if (articleDescriptor.tileDatas != null)
            {
                // A tiles change is recorded whenever tile data is present, even when it matches
                // the current tiles.
                changes.add(new PropertyChange<Article>(this, "tiles", this.getTiles(), articleDescriptor.tileDatas, caller));

                Tile tile;
                TileData tileData;

                // Tiles are matched by position. Index i updates the existing tile i in place, and
                // once the current list runs out, new tiles are created and appended. Example: 3
                // existing tiles and 5 TileDatas update 3 tiles and add 2.
                for (int i = 0; i < articleDescriptor.tileDatas.size(); i++)
                {
                    tileData = articleDescriptor.tileDatas.get(i);

                    if (this._tiles.size() > i)
                    {
                        tile = this._tiles.get(i);
                        tile.setTileData(key, tileData);
                    }else
                    {
                        tile = _entityFactory.getOrCreateTile(tileData, this);
                        this._tiles.add(tile);
                    }
                }

                // For a sideloaded descriptor, every tile in the list is marked installed,
                // matching the download bits the constructor sets for sideloaded articles.
                if (entityDescriptor.isSideloaded)
                {
                    for (Tile sideloadedTile : this._tiles)
                    {
                        sideloadedTile.setInstalled(key, true);
                    }
                }
            }

            // Object-valued properties are compared with equals, and a null current value counts
            // as different, so the first non-null value is always recorded.
            if (articleDescriptor.layoutPolicy != null &&
                    (this._layoutPolicy == null || !this._layoutPolicy.equals(articleDescriptor.layoutPolicy)))
            {
                changes.add(new PropertyChange<Article>(this,
                        "layoutPolicy",
                        this._layoutPolicy,
                        articleDescriptor.layoutPolicy,
                        caller));
                this._layoutPolicy = articleDescriptor.layoutPolicy;
            }

            if (articleDescriptor.isSmoothscrolling != null && this._isSmoothscrolling != articleDescriptor.isSmoothscrolling)
            {
                changes.add(new PropertyChange<Article>(this,
                        "smoothScrolling",
                        this._isSmoothscrolling,
                        articleDescriptor.isSmoothscrolling,
                        caller));
                this._isSmoothscrolling = articleDescriptor.isSmoothscrolling;
            }

            if (articleDescriptor.dimensions != null &&
                    (this._dimensions == null || !this._dimensions.equals(articleDescriptor.dimensions)))
            {
                changes.add(new PropertyChange<Article>(this, "dimensions", this._dimensions, articleDescriptor.dimensions, caller));
                this._dimensions = articleDescriptor.dimensions;
            }

            if (articleDescriptor.formatVersion != null &&
                    (this._formatVersion == null || !this._formatVersion.equals(articleDescriptor.formatVersion)))
            {
                changes.add(new PropertyChange<Article>(this,
                        "formatVersion",
                        this._formatVersion,
                        articleDescriptor.formatVersion,
                        caller));
                this._formatVersion = articleDescriptor.formatVersion;
            }

            if (articleDescriptor.isParsed != null && this._isParsed != articleDescriptor.isParsed)
            {
                changes.add(new PropertyChange<Article>(this, "isParsed", this._isParsed, articleDescriptor.isParsed, caller));
                this._isParsed = articleDescriptor.isParsed;
            }

            Map<String, LinkDescriptor> links = articleDescriptor.links;

            if (links != null)
            {
                String contentHref;

                // The new href is compared with equals against the stored one, so a stored null
                // href counts as a change.
                if (links.containsKey("contentUrl"))
                {
                    contentHref = articleDescriptor.links.get("contentUrl").href;

                    if (!contentHref.equals(this._contentHref)) {
                        changes.add(new PropertyChange<Article>(this,
                                "contentHref",
                                this._contentHref,
                                contentHref,
                                caller));
                        this._contentHref = contentHref;
                    }
                }

                if (links.containsKey("articleFolio"))
                {
                    contentHref = links.get("articleFolio").href;

                    if (!contentHref.equals(this._manifestHref))
                    {
                        changes.add(new PropertyChange<Article>(this,
                                "manifestHref",
                                this._manifestHref,
                                contentHref,
                                caller));
                        this._manifestHref = contentHref;
                    }
                }

                if (links.containsKey("productIds"))
                {
                    contentHref = links.get("productIds").href;

                    if (!contentHref.equals(this._productIdsHref))
                    {
                        changes.add(new PropertyChange<Article>(this,
                                "productIdsHref",
                                this._productIdsHref,
                                contentHref,
                                caller));
                        this._productIdsHref = contentHref;
                    }
                }
            }

            if (articleDescriptor.isMigrated != null && this._isMigrated != articleDescriptor.isMigrated)
            {
                changes.add(new PropertyChange<Article>(this,
                        "migrated",
                        this._isMigrated,
                        articleDescriptor.isMigrated,
                        caller));
                this._isMigrated = articleDescriptor.isMigrated;
            }

            if (articleDescriptor.isTrustedContent != null && this._isTrustedContent != articleDescriptor.isTrustedContent)
            {
                changes.add(new PropertyChange<Article>(this,
                        "isTrustedContent",
                        this._isTrustedContent,
                        articleDescriptor.isTrustedContent,
                        caller));
                this._isTrustedContent = PrimitiveUtils.safeAssign(articleDescriptor.isTrustedContent);
            }

            // Derived changes are appended last, after comparing the isParsed snapshot with the
            // value left by all the updates above.
            changes.addAll(this.getCalculatedChanges(calculatedPropertyValues, caller));
            if (!changes.isEmpty()) this._persisted.set(false);
            return changes;
        }finally
        {
            this._writeLock.unlock();

            // Dispatch happens after the write lock is released, and only when the caller did not
            // ask for suppression, as the superclass call above does.
            if (changes != null && !changes.isEmpty() && !suppressedChangeSignal)
            {
                this._changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Snapshots derived values in a fixed order. getCalculatedChanges removes them in that same
     * order, so an override that adds values must also consume them there.
     */
    protected Queue<Object> getCalculatedPropertyValues()
    {
        Queue<Object> calculatedValues = new LinkedList<Object>();

        calculatedValues.add(this.isParsed());

        return calculatedValues;
    }

    protected List<PropertyChange<Article>> getCalculatedChanges(Queue<Object> originalCalculatedPropertyValues, Object caller)
    {
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();

        // An empty queue, where peek returns null, means no snapshot was taken, and it is
        // rejected.
        if (originalCalculatedPropertyValues.peek() == null)
        {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        Object originalIsParsed = originalCalculatedPropertyValues.remove();

        if ((Boolean)originalIsParsed != this.isParsed())
        {
            changes.add(new PropertyChange<Article>(this, "isParsed", originalIsParsed, this.isParsed(), caller));
        }

        return changes;
    }

    public boolean hideFromBrowsePage()
    {
        _readLock.lock();
        try
        {
            return this._hideFromBrowsePage;
        }finally
        {
            _readLock.unlock();
        }
    }

    /**
     * On the first call, loads this article's rows from the Tile table, ordered by the index
     * column, and appends them to the in-memory list. An Article built from a descriptor skips
     * this, because its constructor marks the tiles loaded. The live list is returned rather than
     * a copy, so callers see later updates.
     */
    public List<Tile> getTiles()
    {
        synchronized (this._haveLoadedTiles)
        {
            if (!this._haveLoadedTiles.getAndSet(true))
            {
                try
                {
                    synchronized (Tile.DATABASE_LOCK)
                    {
                        this._tiles.addAll(Tile.getDao().queryBuilder().orderBy("index", true).where().eq("articleId", this).query());
                    }
                }catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Tiles from Database");
                }
            }
        }
        
        this._readLock.lock();
        try
        {
            return this._tiles;
        }finally
        {
            this._readLock.unlock();
        }
    }

    /**
     * Deletes this article's rows from the Tile table, empties the in-memory list and clears the
     * loaded flag, so the next getTiles queries the table again. The change is dispatched after
     * the write lock is released.
     */
    public void purgeTiles(ModificationKey key, Object triggeredBy) throws SQLException
    {
        if (!this.validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();

        this._writeLock.lock();
        try
        {
            changes.add(new PropertyChange<Article>(this, "tiles", this.getTiles(), null, triggeredBy));

            synchronized (Tile.DATABASE_LOCK)
            {
                DeleteBuilder<Tile, Integer> deleteBuilder = Tile.getDao().deleteBuilder();

                deleteBuilder.where().eq("articleId", this);
                deleteBuilder.delete();
            }

            this._haveLoadedTiles.set(false);
            this._tiles.clear();
        }finally
        {
            this._writeLock.unlock();
        }

        this._changedSignal.dispatch(changes);
    }

    /**
     * Compares by reference, so passing an equal but distinct descriptor still counts as a change.
     */
    public void setManifest(ModificationKey key, Object triggeredBy, ArticleManifestDescriptor manifestDescriptor)
    {
        if (!this.validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();

        this._writeLock.lock();
        try
        {
            if (manifestDescriptor != this._manifest)
            {
                changes.add(new PropertyChange<Article>(this, "manifest", this._manifest, manifestDescriptor, triggeredBy));
                this._manifest = manifestDescriptor;
            }
        }finally
        {
            this._writeLock.unlock();
        }

        if (!changes.isEmpty()) this._changedSignal.dispatch(changes);
    }

    public ArticleManifestDescriptor getManifest()
    {
        this._readLock.lock();
        try
        {
            return this._manifest;
        }finally
        {
            this._readLock.unlock();
        }
    }

    /**
     * Unlike setManifest, it needs no modification key and sends no change signal; the value is
     * kept only in memory.
     */
    public void setManifestJson(ManifestJsonDescriptor json)
    {
        _writeLock.lock();

        try
        {
            this._manifestJson = json;
        }finally
        {
            _writeLock.unlock();
        }
    }

    public ManifestJsonDescriptor getManifestJson()
    {
        this._readLock.lock();
        try
        {
            return this._manifestJson;
        }finally
        {
            this._readLock.unlock();
        }
    }

    /**
     * Replaces the list and marks it loaded, so a later getArticleSharedResources returns exactly
     * this list and does not append rows from the database.
     */
    public void setArticleSharedResources(ModificationKey key, List<ArticleSharedResource> articleSharedResources)
    {
        if (!this.validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        this._writeLock.lock();

        try
        {
            this._sharedResources.clear();
            this._sharedResources.addAll(articleSharedResources);
            this._haveLoadedSharedResources.set(true);
        }finally
        {
            this._writeLock.unlock();
        }
    }

    /**
     * Uses the same lazy, once-only load as getTiles, from the ArticleSharedResource table
     * filtered by the article column, with no ordering.
     */
    public List<ArticleSharedResource> getArticleSharedResources()
    {
        synchronized (_haveLoadedSharedResources)
        {
            if (!this._haveLoadedSharedResources.getAndSet(true))
            {
                try
                {
                    synchronized (ArticleSharedResource.DATABASE_LOCK)
                    {
                        this._sharedResources.addAll(ArticleSharedResource.getDao().queryBuilder().where().eq("article", this).query());
                    }
                }catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load SharedResources from Database");
                }
            }
        }

        this._readLock.lock();
        try
        {
            return this._sharedResources;
        }finally
        {
            this._readLock.unlock();
        }
    }

    public LayoutType getLayoutPolicy()
    {
        _readLock.lock();
        try
        {
            return this._layoutPolicy;
        }finally
        {
            _readLock.unlock();
        }
    }

    public boolean isSmoothscrolling()
    {
        _readLock.lock();
        try
        {
            return this._isSmoothscrolling;
        }finally
        {
            _readLock.unlock();
        }
    }

    public boolean isMigrated()
    {
        _readLock.lock();
        try
        {
            return this._isMigrated;
        }finally
        {
            _readLock.unlock();
        }
    }

    public boolean isTrusted()
    {
        _readLock.lock();
        try
        {
            return this._isTrustedContent;
        }finally
        {
            _readLock.unlock();
        }
    }

    public boolean isServedFromPhoneGap()
    {
        _readLock.lock();
        try
        {
            return this._isServedFromPhoneGap.get();
        }finally
        {
            _readLock.unlock();
        }
    }

    public Dimension getDimensions()
    {
        _readLock.lock();
        try
        {
            return this._dimensions;
        }finally
        {
            _readLock.unlock();
        }
    }

    public boolean isParsed()
    {
        _readLock.lock();
        try
        {
            return this._isParsed;
        }finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Marking the article unparsed also drops the cached manifest, and both changes go out in one
     * dispatch. Example: a parsed article with a manifest, given setParsed(false), reports two
     * changes: isParsed from true to false and manifest to null.
     */
    public void setParsed(ModificationKey key, Object triggeredBy, boolean parsed)
    {
        if (!this.validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();

        this._writeLock.lock();
        try
        {
            if (this._isParsed != parsed)
            {
                changes.add(new PropertyChange<Article>(this, "isParsed", this._isParsed, parsed, triggeredBy));
                this._isParsed = parsed;
            }

            if (!this._isParsed && this._manifest != null)
            {
                changes.add(new PropertyChange<Article>(this, "manifest", this._manifest, null, triggeredBy));
                this._manifest = null;
            }
        }finally
        {
            this._writeLock.unlock();
        }

        if (!changes.isEmpty()) this._changedSignal.dispatch(changes);
    }

    /**
     * Returns null until postConstruct has created the signal.
     */
    public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal()
    {
        return this._namedAnchorChangedSignal;
    }

    public AccessState getAccessState()
    {
        _readLock.lock();
        try
        {
            return this._accessState;
        }finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Delegates to the entitlement service held by the superclass and takes no lock here.
     */
    public boolean canPreview()
    {
        return this._entitlementService.canPreview(this);
    }

    /**
     * Serialises the viewed-pages BitSet with Java object serialisation and Base64-encodes it into
     * the collectionData column. Only then does it call the superclass persist, so the row carries
     * the fresh text. A serialisation failure is logged, and the previous text is kept.
     */
    @Override
    public void persist() throws SQLException
    {
        this._readLock.lock();
        try
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(this._pagesViewed);
                oos.close();
                _collectionData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                baos.close();
              }catch (IOException e)
              {
                  DpsLog.wtf(DpsLogCategory.DATABASE, e, "There was a problem serializing the Article collections");
              }

            super.persist();

            // The tiles are written one by one while the monitor shared by all Articles is held,
            // so only one article at a time writes its tiles through this path.
            synchronized (Article.DATABASE_LOCK)
            {
                for (Tile tile : this.getTiles()) tile.persist();
            }
        }finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public String toString() {
        // The hash code tells apart two instances that share one id.
        return "[Article " + this.getId() + " -- " + this.hashCode() + "]";
    }

    /**
     * Swaps in the new anchor and dispatches the old and new values every time, even when they are
     * equal; a null anchor is allowed.
     */
    public void setNamedAnchor(String namedAnchor)
    {
        String value = this._namedAnchor.getAndSet(namedAnchor);
        this._namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(value, namedAnchor, this));
    }

    /**
     * Reads and clears the anchor in one atomic step, so a pending anchor is handed to only one
     * caller.
     */
    public String getAndResetNamedAnchor()
    {
        return this._namedAnchor.getAndSet(null);
    }

    /**
     * Returns the running product-id refresh if it is the current state-changing operation.
     * Otherwise it creates one through the operation factory and starts it on the superclass's
     * executor. A DoubleStartException is only logged, and the new operation is returned either
     * way.
     */
    public RefreshProductIdsOperation refreshProductIds()
    {
        synchronized (this._refreshProductIdsLock)
        {
            Operation currentOperation = this.getCurrentStateChangingOperation();

            if (currentOperation instanceof RefreshProductIdsOperation) return (RefreshProductIdsOperation) currentOperation;

            RefreshProductIdsOperation operation = this._operationFactory.createRefreshProductIdsOperation(this);

            try
            {
                operation.start(this._executor);
            } catch (Operation.DoubleStartException e)
            {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }

            return operation;
        }
    }

    @Override
    public void setLastAccessedTime(ModificationKey key, long lastAccessedTime)
    {
        if (!this.validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        this._writeLock.lock();
        try
        {
            //We need to ensure that we only set _persisted to false, and hence only persist this item once,
            //if the value has actually changed.
            if (this._lastAccessedTime != lastAccessedTime)
            {
                this._lastAccessedTime = lastAccessedTime;
                this._persisted.set(false);
            }
        }finally
        {
            this._writeLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime()
    {
        this._readLock.lock();
        try
        {
            return this._lastAccessedTime;
        }finally
        {
            this._readLock.unlock();
        }
    }

    /**
     * Lets superclass code reach the same lazily built Article DAO.
     */
    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException
    {
        return Article.getDao();
    }

	/**
	 * Superclass locking uses the one monitor shared by all Articles.
	 */
	@Override
	protected Object getDatabaseLock() {
		return Article.DATABASE_LOCK;
	}
}
