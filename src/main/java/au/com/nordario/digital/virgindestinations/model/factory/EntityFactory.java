package au.com.nordario.digital.virgindestinations.model.factory;

import au.com.nordario.digital.virgindestinations.articlemodel.TileData;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.Entitlement;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementDescriptor;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Banner;
import au.com.nordario.digital.virgindestinations.model.CardTemplate;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.CollectionChunks;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.Entity;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.FilteredCollectionChunks;
import au.com.nordario.digital.virgindestinations.model.FilteredCollectionData;
import au.com.nordario.digital.virgindestinations.model.Layout;
import au.com.nordario.digital.virgindestinations.model.PagedChunk;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.LayoutCardTemplate;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.model.preflight.MasterAccount;
import au.com.nordario.digital.virgindestinations.model.preflight.PreflightPublication;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.BannerDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.CardTemplateDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ElementsDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LayoutDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LinkDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.PublicationDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.Resource;
import au.com.nordario.digital.virgindestinations.model.vo.SharedResourceDescriptor;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory class for creating instances of all the necessary
 * domain entity classes and injecting them through the application graph.
 */
@Singleton
public class EntityFactory {

    /**
     * Every entity this factory builds is passed through this graph for field injection before its
     * postConstruct runs, so this field must be set before any create or getOrCreate call.
     */
    @Inject ObjectGraph _applicationGraph;
    @Inject SettingsService _settingsService;

    /**
     * Each getOrCreate method holds its own lock around the lookup and the create, so two threads
     * asking for the same ID are served one after the other rather than both running the lookup at
     * once.
     */
    private final Object _articleLock = new Object();
    private final Object _bannerLock = new Object();
    private final Object _cardLock = new Object();
    private final Object _layoutCardTemplateLock = new Object();
    private final Object _collectionLock = new Object();
    private final Object _filteredCollectionDataLock = new Object();
    private final Object _filteredCollectionLock = new Object();
    private final Object _collectionElementLock = new Object();
    private final Object _layoutLock = new Object();
    private final Object _publicationLock = new Object();
    private final Object _tileLock = new Object();
    private final Object _preflightMasterAccountsLock = new Object();
    private final Object _sharedResourceLock = new Object();

    /**
     * Default constructor
     */
    @Inject
    public EntityFactory() {
    }

    /**
     * Returns an Entity with the provided descriptor's ID from the database, or creates a new one.
     * @return Entity with the provided descriptor's ID, or a new one if it didn't exist
     */
    public Entity<?> getOrCreateEntity(EntityDescriptor desc) {
        // Only these five descriptor kinds are handled. Any other descriptor, or null, falls
        // through every instanceof check and returns null.
        if (desc instanceof PublicationDescriptor) {
            return this.getOrCreatePublication((PublicationDescriptor) desc);
        } else if (desc instanceof ArticleDescriptor) {
            return this.getOrCreateArticle((ArticleDescriptor) desc);
        } else if (desc instanceof CollectionDescriptor) {
            // A CollectionDescriptor returns the FilteredCollection for the current visibility,
            // not the underlying Collection.
            return this.getOrCreateFilteredCollection((CollectionDescriptor) desc);
        } else if (desc instanceof LayoutDescriptor) {
            return this.getOrCreateLayout((LayoutDescriptor) desc);
        } else if (desc instanceof CardTemplateDescriptor) {
            return this.getOrCreateCardTemplate((CardTemplateDescriptor) desc);
        }
        return null;
    }

    /**
     * @return true if an Entity with the provided descriptor's ID exists in the database, or false if it doesn't
     */
    public boolean hasEntity(EntityDescriptor desc) {
        // Unhandled descriptor kinds and SQL failures both leave this false, so false does not
        // prove the row is absent.
        boolean hasEntity = false;
        try {
            if (desc instanceof PublicationDescriptor) {
                synchronized (Publication.DATABASE_LOCK) {
                    // Database IDs are the type name, four colons, then the self href. For
                    // example, selfHref "/pub/a" gives "Publication::::/pub/a". This format must
                    // match the IDs the entities are stored under, or lookups miss.
                    hasEntity = Publication.getDao().idExists("Publication" + "::::" + desc.selfHref);
                }
            } else if (desc instanceof ArticleDescriptor) {
                synchronized (Article.DATABASE_LOCK) {
                    hasEntity = Article.getDao().idExists("Article" + "::::" + desc.selfHref);
                }
            } else if (desc instanceof CollectionDescriptor) {
                synchronized (Collection.DATABASE_LOCK) {
                    hasEntity = Collection.getDao().idExists("Collection" + "::::" + desc.selfHref);
                }
            } else if (desc instanceof LayoutDescriptor) {
                synchronized (Layout.DATABASE_LOCK) {
                    hasEntity = Layout.getDao().idExists("Layout" + "::::" + desc.selfHref);
                }
            } else if (desc instanceof CardTemplateDescriptor) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    hasEntity = CardTemplate.getDao().idExists("CardTemplate" + "::::" + desc.selfHref);
                }
            }
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to request Entity for the database");
        }

        return hasEntity;
    }

    /**
     * @return true if a FilteredCollection resides within the Collection described by the Descriptor
     */
    public boolean hasFilteredCollection(CollectionDescriptor desc) {
        // Stays false if the parent Collection is not stored yet or if the query fails.
        boolean hasFilteredCollection = false;

        try {
            synchronized (Collection.DATABASE_LOCK) {
                Collection unfilteredCollection = Collection.getDao().queryForId("Collection" + "::::" + desc.selfHref);
                if (unfilteredCollection != null) {
                    // A null hash is passed for non-filterable descriptors, so they are matched on
                    // that null key.
                    String visibilityHash = null;
                    if (desc.isFilterable()) {
                        // Reads contentVisibilityResponse only when the descriptor is filterable.
                        visibilityHash = desc.contentVisibilityResponse.hash;
                    }
                    hasFilteredCollection = unfilteredCollection.hasFilteredCollection(visibilityHash);
                }
            }
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to request Collection for the database");
        }

        return hasFilteredCollection;
    }

    /**
     * @return a new Shell Publication instance.
     */
    public Publication createPublication(String dbName, String selfHref) {
        // Builds a shell descriptor from local values only: the self link comes from settings, and
        // dbName supplies the name, the "urn:"-prefixed entity ID and the publication ID.
        PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
        shellPublicationDescriptor.links = new HashMap<String, LinkDescriptor>();
        LinkDescriptor ld = new LinkDescriptor();
        ld.name = "self";
        ld.href = _settingsService.getPublicationHref();
        shellPublicationDescriptor.links.put(ld.name, ld);
        shellPublicationDescriptor.isShell = true;
        shellPublicationDescriptor.name = dbName;
        // For example, dbName "pub1" gives entityId "urn:pub1".
        shellPublicationDescriptor.entityId = "urn:" + dbName; // Shell
        shellPublicationDescriptor.publicationId = dbName; // Shell
        shellPublicationDescriptor.selfHref = selfHref;

        return this.createPublication(shellPublicationDescriptor);
    }

    public Publication getOrCreatePublication(PublicationDescriptor desc) {
        // _publicationLock covers the lookup and the create together, so concurrent callers cannot
        // both miss and create two Publications.
        synchronized (_publicationLock) {
            Publication publication = null;
            synchronized (Publication.DATABASE_LOCK) {
                try {
                    publication = Publication.getDao().queryForId("Publication" + "::::" + desc.selfHref);
                } catch (SQLException ex) {
                }
            }

            if (publication == null) {
                publication = this.createPublication(desc);
            }
            return publication;
        }
    }

    /**
     * Object order: construct, then inject, then postConstruct. postConstruct may rely on injected
     * fields, so it has to come after injection.
     */
    private Publication createPublication(PublicationDescriptor publicationDescriptor) {
        synchronized (_publicationLock) {
            Publication newPublication = new Publication(publicationDescriptor);
            _applicationGraph.inject(newPublication);
            newPublication.postConstruct();
            return newPublication;
        }
    }

    /**
     * @return a new Article instance.
     */
    private Article createArticle(ArticleDescriptor articleDescriptor) {
        Article newArticle = new Article(articleDescriptor);
        _applicationGraph.inject(newArticle);
        newArticle.postConstruct();
        return newArticle;
    }

    /**
     * @return an Article with the provided descriptor's ID from the database, or creates a new one.
     */
    public Article getOrCreateArticle(ArticleDescriptor articleDescriptor) {
        // The outer lock covers the lookup and the create together, so concurrent callers cannot
        // both miss and create two Articles.
        synchronized (_articleLock) {
            Article article = null;
            // Sideloaded descriptors skip the database entirely, so every call with one builds a
            // new Article.
            if (!articleDescriptor.isSideloaded) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        article = Article.getDao().queryForId("Article" + "::::" + articleDescriptor.selfHref);
                    } catch (SQLException ex) {
                    }
                }
            }
            if (article == null) {
                article = this.createArticle(articleDescriptor);
            }
            return article;
        }
    }

    /**
     * @return a new Collection instance.
     */
    private Collection createCollection(CollectionDescriptor collectionDescriptor) {
        Collection newCollection = new Collection(collectionDescriptor);
        _applicationGraph.inject(newCollection);
        newCollection.postConstruct();
        return newCollection;
    }

    /**
     * @return a new FilteredCollection instance.
     */
    public FilteredCollection createFilteredCollection(Collection unfilteredCollection, FilteredCollectionData data) {
        FilteredCollection newCollection = new FilteredCollection(unfilteredCollection, data);
        _applicationGraph.inject(newCollection);
        newCollection.postConstruct();
        return newCollection;
    }

    /**
     * @return a Collection with the provided descriptor's ID from the database, or creates a new one.
     */
    public Collection getOrCreateCollection(CollectionDescriptor collectionDescriptor) {
        synchronized (_collectionLock) {
            Collection collection = null;
            // Sideloaded collections are never looked up and are always newly created.
            if (!collectionDescriptor.isSideloaded) {
                synchronized (Collection.DATABASE_LOCK) {
                    try {
                        collection = Collection.getDao()
                                .queryForId("Collection" + "::::" + collectionDescriptor.selfHref);
                    } catch (SQLException ex) {
                    }
                }
            }
            if (collection == null) {
                collection = this.createCollection(collectionDescriptor);
            }
            return collection;
        }
    }

    /**
     * @return a FilteredCollection inside the Collection described by the provided descriptor.
     */
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor) {
        synchronized (_filteredCollectionLock) {
            // The outer filtered-collection lock is taken first and the collection lock inside it.
            // Callers that take these in the reverse order could deadlock.
            Collection collection = this.getOrCreateCollection(collectionDescriptor);
            return collection.getOrCreateFilteredCollection(collectionDescriptor);
        }
    }

    /**
     * @return a FilteredCollection from a new Collection created from the provided descriptor, without a database lookup.
     */
    public FilteredCollection createSearch(CollectionDescriptor collectionDescriptor) {
        synchronized (_filteredCollectionLock) {
            // Always builds a fresh Collection, even when one with the same href is stored, so
            // search results never reuse a stored Collection.
            Collection collection = this.createCollection(collectionDescriptor);
            return collection.getOrCreateFilteredCollection(collectionDescriptor);
        }
    }

    /**
     * @return a new FilteredCollectionData instance created from the provided descriptor.
     */
    private FilteredCollectionData createFilteredCollectionData(CollectionDescriptor collectionDescriptor) {
        FilteredCollectionData filteredCollectionData = new FilteredCollectionData(collectionDescriptor);
        _applicationGraph.inject(filteredCollectionData);
        filteredCollectionData.postConstruct();
        return filteredCollectionData;
    }

    /**
     * @return a FilteredCollectionData with the provided descriptor's ID from the database, or a new one if it didn't exist.
     */
    public FilteredCollectionData getOrCreateFilteredCollectionData(CollectionDescriptor collectionDescriptor) {
        synchronized (_filteredCollectionDataLock) {
            FilteredCollectionData filteredCollectionData = null;
            if (!collectionDescriptor.isSideloaded) {
                synchronized (FilteredCollectionData.DATABASE_LOCK) {
                    try {
                        // The ID is derived from the descriptor by FilteredCollection.generateId,
                        // not built from the type-and-href format used by the other lookups.
                        String parentId = FilteredCollection.generateId(collectionDescriptor);
                        filteredCollectionData = FilteredCollectionData.getDao().queryForId(parentId);
                    } catch (SQLException ex) {
                    }
                }
            }
            if (filteredCollectionData == null) {
                filteredCollectionData = this.createFilteredCollectionData(collectionDescriptor);
            }
            return filteredCollectionData;
        }
    }

    /**
     * @return a new Banner created from the provided descriptor.
     */
    private Banner createBanner(BannerDescriptor bannerDescriptor) {
        Banner newBanner = new Banner(bannerDescriptor);
        _applicationGraph.inject(newBanner);
        newBanner.postConstruct();
        return newBanner;
    }

    /**
     * @return a Banner with the provided descriptor's ID from the database, or a new one if it didn't exist.
     */
    public Banner getOrCreateBanner(BannerDescriptor bannerDescriptor) {
        synchronized (_bannerLock) {
            Banner banner = null;
            synchronized (Banner.DATABASE_LOCK) {
                try {
                    banner = Banner.getDao().queryForId("Banner" + "::::" + bannerDescriptor.selfHref);
                } catch (SQLException ex) {
                }
            }
            if (banner == null) {
                banner = this.createBanner(bannerDescriptor);
            }
            return banner;
        }
    }

    /**
     * @return a new Layout created from the provided descriptor.
     */
    private Layout createLayout(LayoutDescriptor layoutDescriptor) {
        Layout newLayout = new Layout(layoutDescriptor);
        _applicationGraph.inject(newLayout);
        newLayout.postConstruct();
        return newLayout;
    }

    /**
     * @return a Layout with the provided descriptor's ID from the database, or a new one if it didn't exist.
     */
    public Layout getOrCreateLayout(LayoutDescriptor layoutDescriptor) {
        synchronized (_layoutLock) {
            Layout layout = null;
            synchronized (Layout.DATABASE_LOCK) {
                try {
                    layout = Layout.getDao().queryForId("Layout" + "::::" + layoutDescriptor.selfHref);
                } catch (SQLException ex) {
                }
            }

            if (layout == null) {
                layout = this.createLayout(layoutDescriptor);
            }

            return layout;
        }
    }

    /**
     * @return a SharedResource with the provided descriptor's ID from the database, or a new one if it didn't exist.
     */
    public SharedResource getOrCreateSharedResource(SharedResourceDescriptor sharedResourceDescriptor) {
        synchronized (_sharedResourceLock) {
            SharedResource sharedResource = null;
            synchronized (SharedResource.DATABASE_LOCK) {
                try {
                    sharedResource = SharedResource.getDao()
                            .queryForId("SharedResource" + "::::" + sharedResourceDescriptor.selfHref);
                } catch (SQLException ex) {
                }
            }
            if (sharedResource == null) {
                sharedResource = this.createSharedResource(sharedResourceDescriptor);
            }

            return sharedResource;
        }
    }

    /**
     * @return a new SharedResource created from the provided descriptor.
     */
    private SharedResource createSharedResource(SharedResourceDescriptor sharedResourceDescriptor) {
        SharedResource newSharedResource = new SharedResource(sharedResourceDescriptor);
        _applicationGraph.inject(newSharedResource);
        newSharedResource.postConstruct();
        return newSharedResource;
    }

    /**
     * @return a new ArticleSharedResource joining the article, its resource and the shared resource.
     */
    public ArticleSharedResource createArticleSharedResource(Article article, Resource resourceDescriptor, SharedResource newSharedResource) {
        ArticleSharedResource articleSharedResource =
                new ArticleSharedResource(article, resourceDescriptor, newSharedResource);
        _applicationGraph.inject(articleSharedResource);
        articleSharedResource.postConstruct();
        return articleSharedResource;
    }

    /**
     * @return a new CollectionElement created from the provided parameters.
     */
    public CollectionElement createCollectionElement(Collection collection,
            ContentElement<?> contentElement,
            int chunkId, int chunkIndex,
            String embeddedSortValue, CardTemplate cardTemplate) {
        CollectionElement collectionElement
                = new CollectionElement(collection, contentElement, chunkId, chunkIndex, embeddedSortValue, cardTemplate,
                true);
        _applicationGraph.inject(collectionElement);
        collectionElement.postConstruct();
        return collectionElement;
    }

    /**
     * @return a new CollectionElement created from the provided parameters for sideloading.
     */
    public CollectionElement createCollectionElementForSideloading(Collection collection,
            ContentElement<?> contentElement,
            int chunkId, int chunkIndex) {
        synchronized (_collectionElementLock) {
            CollectionElement collectionElement
                    = new CollectionElement(collection, contentElement, chunkId, chunkIndex, null, null, false);
            _applicationGraph.inject(collectionElement);
            collectionElement.postConstruct();
            return collectionElement;
        }
    }

    /**
     * @return a new CardTemplate object created from the provided descriptor.
     */
    private CardTemplate createCardTemplate(CardTemplateDescriptor desc) {
        CardTemplate cardTemplate = new CardTemplate(desc);
        _applicationGraph.inject(cardTemplate);
        cardTemplate.postConstruct();
        return cardTemplate;
    }

    /**
     * @return a CardTemplate object with the provided descriptor's ID from the database, or a new one if it didn't exist.
     */
    public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor desc) {
        synchronized (_cardLock) {
            CardTemplate cardTemplate = null;
            synchronized (CardTemplate.DATABASE_LOCK) {
                try {
                    cardTemplate = CardTemplate.getDao().queryForId("CardTemplate" + "::::" + desc.selfHref);
                } catch (SQLException ex) {
                }
            }
            if (cardTemplate == null) {
                cardTemplate = this.createCardTemplate(desc);
            }

            return cardTemplate;
        }
    }

    /**
     * @return a new LayoutCardTemplate created from the provided layout and cardTemplate.
     */
    private LayoutCardTemplate createLayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
        LayoutCardTemplate newLayoutCardTemplate = new LayoutCardTemplate(layout, cardTemplate);
        _applicationGraph.inject(newLayoutCardTemplate);
        newLayoutCardTemplate.postConstruct();
        return newLayoutCardTemplate;
    }

    /**
     * @return a LayoutCardTemplate with the provided layout and cardTemplate from the database, or a new one if it didn't exist.
     */
    public LayoutCardTemplate getOrCreateLayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
        synchronized (_layoutCardTemplateLock) {
            LayoutCardTemplate layoutCardTemplate = null;
            synchronized (LayoutCardTemplate.DATABASE_LOCK) {
                try {
                    // Looked up by the pair of parent entities rather than by an ID, and only the
                    // first match is used if duplicates exist.
                    layoutCardTemplate = LayoutCardTemplate.getDao().queryBuilder().where()
                            .eq("layoutId", layout).and().eq("cardTemplateId", cardTemplate).queryForFirst();
                } catch (SQLException ex) {
                }
            }

            if (layoutCardTemplate == null) {
                layoutCardTemplate = this.createLayoutCardTemplate(layout, cardTemplate);
            }
            return layoutCardTemplate;
        }
    }

    /**
     * @return a new Tile instance created from the provided TileData.
     */
    private Tile createTile(TileData tileData, Article article) {
        Tile newTile = new Tile(tileData, article);
        _applicationGraph.inject(newTile);
        newTile.postConstruct();
        return newTile;
    }

    /**
     * @return a Tile instance with the given article and tile index from the database, or a new one if it didn't exist.
     */
    public Tile getOrCreateTile(TileData tile, Article article) {
        synchronized (_tileLock) {
            Tile retrievedTile = null;
            synchronized (Tile.DATABASE_LOCK) {
                try {
                    // A Tile is identified by its article plus its tile index. A query error
                    // counts as a miss, so a new Tile is created.
                    retrievedTile = Tile.getDao().queryBuilder().where().eq("articleId", article).and()
                            .eq("index", tile.index).queryForFirst();
                } catch (SQLException ex) {
                }
            }

            if (retrievedTile == null) {
                retrievedTile = this.createTile(tile, article);
            }
            return retrievedTile;
        }
    }

    /**
     * @return a new FilteredCollectionChunks created from the provided CollectionChunks and filterMap.
     */
    public FilteredCollectionChunks createFilteredCollectionChunks(CollectionChunks unfilteredCollectionChunks,
            Map<String, Boolean> filterMap, SignalFactory signalFactory) {
        // Unlike most products here, this object is neither injected nor given a postConstruct
        // call.
        FilteredCollectionChunks filteredCollectionChunks =
                new FilteredCollectionChunks(unfilteredCollectionChunks,
                filterMap,
                signalFactory);
        return filteredCollectionChunks;
    }

    /**
     * @return a new CollectionChunks created for the provided collection.
     */
    public CollectionChunks createCollectionChunks(Collection collection) {
        CollectionChunks chunks = new CollectionChunks(collection);
        // Injected but not postConstructed.
        _applicationGraph.inject(chunks);
        return chunks;
    }

    /**
     * Fills out a place holder chunk, used as the database counter
     * @return a PagedChunk object that is setup to exchange the last Id associated with a Collection
     */
    private PagedChunk createSignalingChunk(CollectionChunks collectionChunks) {
        // The true flag marks this chunk as the signalling chunk. It is persisted once here,
        // straight after construction.
        PagedChunk signalingPagedChunk = new PagedChunk(collectionChunks, true);
        _applicationGraph.inject(signalingPagedChunk);
        signalingPagedChunk.postConstruct();
        try {
            // A failed persist is only logged, and the chunk is still returned to the caller.
            signalingPagedChunk.persist();
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed.");
        }
        return signalingPagedChunk;
    }

    /**
     * Fills out a place holder chunk, used as the database counter
     * @return a PagedChunk object that is setup to exchange the last Id associated with a Collection
     */
    public PagedChunk createSignalingChunk(CollectionChunks collectionChunks,
            ElementsDescriptor descriptor) {
        // The chunk is persisted twice: once empty inside the private overload, then again after
        // init fills it from the descriptor.
        PagedChunk signalling = this.createSignalingChunk(collectionChunks);
        signalling.init(descriptor);
        try {
            signalling.persist();
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed.");
        }
        return signalling;
    }

    /**
     * Fills out a place holder chunk, used as the database counter
     * for saving the next collection element id
     * @param pairList - the element list
     * @return a PagedChunk object that is setup to exchange the last Id associated with a Collection
     */
    public PagedChunk createSignalingChunk(CollectionChunks collectionChunks,
            List<CollectionElement> pairList) {
        // Same two-step persist as the descriptor overload, but filled from the element list.
        PagedChunk signalling = this.createSignalingChunk(collectionChunks);
        signalling.init(pairList);
        try {
            signalling.persist();
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed.");
        }
        return signalling;
    }

    /**
     * @return a new Entitlement instance created from the provided EntitlementDescriptor.
     */
    public Entitlement createEntitlement(EntitlementDescriptor entitlementDescriptor) {
        Entitlement entitlement = new Entitlement(entitlementDescriptor);
        _applicationGraph.inject(entitlement);
        entitlement.postConstruct();
        return entitlement;
    }

    /**
     * @return a new empty Entitlement instance.
     */
    public Entitlement createNonEntitlement() {
        // Built with a null descriptor and without postConstruct.
        Entitlement entitlement = new Entitlement(null);
        _applicationGraph.inject(entitlement);
        return entitlement;
    }

    /**
     * @return an UnversionedReference instance created from the provided type arguments.
     */
    public <T extends Entity> UnversionedReference<T> createUnversionedReference(String entityId, T currentVersion) {
        UnversionedReference<T> unversionedReference = new UnversionedReference<T>(entityId, currentVersion);
        _applicationGraph.inject(unversionedReference);
        unversionedReference.postConstruct();
        return unversionedReference;
    }

    /**
     * @return an UnversionedReference instance with the provided entityId from the database, or a new one if it didn't exist and it could be created.
     */
    public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String entityId,
            T currentVersion) {
        // The lookup and the create share the DAO lock, so a single reference is created per
        // entityId under concurrent calls.
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                UnversionedReference<T> ref = (UnversionedReference<T>) UnversionedReference.getDao().queryForId(entityId);
                if (ref != null) {
                    return ref;
                }

                // A stored reference is returned even when currentVersion is null. A new one is
                // only created when a version is given.
                if (currentVersion == null) {
                    return null;
                }

                return this.createUnversionedReference(entityId, currentVersion);
            } catch (SQLException ex) {
                // SQL failure returns null, the same as a miss with no version given.
                return null;
            }
        }
    }

    /**
     * @return a MasterAccount instance created from the provided data.
     */
    public MasterAccount createMasterAccount(String parentMasterAccountId, String masterAccountName,
            ArrayList<String> permissions, ArrayList<PreflightPublication> preflightPublications) {
        MasterAccount masterAccount =
                new MasterAccount(parentMasterAccountId, masterAccountName, permissions, preflightPublications);
        _applicationGraph.inject(masterAccount);
        masterAccount.postConstruct();
        return masterAccount;
    }

    /**
     * @return a new PreflightPublication created from the provided data.
     */
    public PreflightPublication createPreflightPublication(String id, String title,
            String name, String publicationLink, ArrayList<String> permissions) {
        // Plain construction with no graph injection.
        return new PreflightPublication(id, title, name, publicationLink, permissions);
    }

    /**
     * @return List of all available MasterAccounts in the database.
     */
    public List<MasterAccount> getPreflightMasterAccounts() {
        synchronized (_preflightMasterAccountsLock) {
            // Returns null, not an empty list, when the query fails.
            List<MasterAccount> preflightMasterAccounts = null;

            synchronized (MasterAccount.DATABASE_LOCK) {
                try {
                    preflightMasterAccounts = MasterAccount.getDao().queryForAll();
                } catch (SQLException ex) {
                }
            }

            if (preflightMasterAccounts != null && !preflightMasterAccounts.isEmpty()) {
                // Sorted by MasterAccount's natural order. The list returned by the DAO is sorted
                // in place.
                Collections.sort(preflightMasterAccounts);
            }

            return preflightMasterAccounts;
        }
    }
}
