package au.com.nordario.digital.virgindestinations.utils;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Banner;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.FilteredCollectionData;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility/Helper class to manage Database operations.
 */
@Singleton
public class DatabaseUtils {

    /**
     * Dagger builds this through the generated adapter, which calls this no-argument constructor;
     * the class holds no state, so one shared instance serves every caller.
     */
    @Inject
    public DatabaseUtils() {
    }

    /**
     * Get the latest Article instance with the given "name" field value
     */
    public Article getLatestArticleByName(String articleName) {
        // Stays null when the query throws, so the return below yields null both for "no match"
        // and for a database error.
        List<Article> articles = null;
        try {
            // Queries on Article are serialized on the shared Article lock, the same one every
            // other Article operation in this class takes.
            synchronized (Article.DATABASE_LOCK) {
                // Sorted by "published" descending, so element 0 is the most recently published
                // row with this name.
                articles = Article.getDao().queryBuilder().orderBy("published", false)
                        .where().eq("name", articleName).query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get articles");
        }

        // Null when nothing matched or the query failed; callers cannot tell the two apart.
        return articles != null && !articles.isEmpty() ? articles.get(0) : null;
    }

    /**
     * Get the latest Collection instance with the given "name" field value
     */
    public Collection getLatestCollectionByName(String collectionName) {
        // Stays null if the query throws, giving the same null result as an empty match.
        List<Collection> collections = null;
        try {
            synchronized (Collection.DATABASE_LOCK) {
                // Newest "published" first, so the first element is the latest Collection with
                // this name.
                collections = Collection.getDao().queryBuilder().orderBy("published", false)
                        .where().eq("name", collectionName).query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get collections");
        }

        // Null both for an unknown name and for a failed query.
        return collections != null && !collections.isEmpty() ? collections.get(0) : null;
    }

    /**
     * Get the Collection or FilteredCollection instance having the given id
     */
    public Collection getCollection(String collectionId) {
        // Returned as null when the id is not found or the lookup throws.
        Collection collection = null;
        try {
            // Ids with the "FilteredCollection" prefix are not plain Collection rows; they resolve
            // through their base Collection instead. A null id throws a NullPointerException here,
            // which the SQLException handler does not catch.
            if (collectionId.startsWith("FilteredCollection")) {
                collection = getFilteredCollection(collectionId);

            } else {
                // Only the lookup itself holds the lock; the FilteredCollection branch takes the
                // same lock inside getFilteredCollection.
                synchronized (Collection.DATABASE_LOCK) {
                    collection = Collection.getDao().queryForId(collectionId);
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get Collection");
        }
        return collection;
    }

    /**
     * Get the FilteredCollection instance for the given FilterCollection id
     */
    public FilteredCollection getFilteredCollection(String collectionId) {
        // Null when the base Collection is missing or the lookup throws.
        FilteredCollection filteredCollection = null;
        try {
            Collection baseCollection;
            // The lock covers only the base lookup; getOrCreateFilteredCollection runs outside it.
            synchronized (Collection.DATABASE_LOCK) {
                // The filtered id is mapped back to its base Collection id; only the base
                // Collection is stored under a plain id.
                baseCollection = Collection.getDao().queryForId(
                        FilteredCollection.getCollectionIdFromFilteredCollectionId(collectionId));
            }
            // With no base Collection there is nothing to derive from, so null is returned rather
            // than a new object.
            if (baseCollection != null) {
                // May create and return a new FilteredCollection when none exists yet for this id.
                filteredCollection = baseCollection.getOrCreateFilteredCollection(collectionId);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get FilteredCollection");
        }
        return filteredCollection;
    }

    /**
     * Get all UnversionedReferences of FilteredCollection versions that has a valid hashcode,
     * i.e. whose current version does not end with NO_HASH.
     */
    public List<UnversionedReference> getAllUnversionedReferenceCollectionWithHash() {
        // Null, not an empty list, when the query fails, so callers must check for null.
        List<UnversionedReference> referenceList = null;
        // Here the try sits inside the lock, unlike the single-row lookups above; the result is
        // the same, since the lock is released either way.
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                // The "::::" separator splits the type prefix from the hash suffix: a match must
                // start with "FilteredCollection::::" and must not end with "::::NO_HASH".
                referenceList = UnversionedReference.getDao().queryBuilder().where()
                        .like("currentVersion", "FilteredCollection::::%")
                        .and()
                        .not()
                        .like("currentVersion", "%::::NO_HASH").query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get UnversionedReference");
            }
        }
        return referenceList;
    }

    /**
     * Fetch from database a list of collections that does not have the pinstate specified.
     */
    public List<FilteredCollection> getCollectionsWithoutPinState(FilteredCollection.PinState pinState, String orderBy, boolean ascending) {
        // Always returns a list, empty on a query failure, unlike the Article and SharedResource
        // queries, which return null.
        List<FilteredCollection> collections = new ArrayList<>();
        List<FilteredCollectionData> filteredCollectionDataList = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                // Fetch collections that do not have the given pin state
                filteredCollectionDataList = FilteredCollectionData.getDao()
                        .queryBuilder()
                        .orderBy(orderBy, ascending)
                        .where()
                        .ne("pinState", pinState.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getCollectionsWithoutPinState failed");
            }
        }

        // Each FilteredCollectionData row is turned into a full object through its base
        // Collection, outside the FilteredCollectionData lock.
        if (filteredCollectionDataList != null) {
            for (FilteredCollectionData data: filteredCollectionDataList) {
                // getFilteredCollection takes the Collection lock; because it runs after the
                // FilteredCollectionData lock is released, the two locks are never held together
                // here.
                FilteredCollection filteredCollection = getFilteredCollection(data.getCollectionId());
                if (filteredCollection != null) {
                    collections.add(filteredCollection);
                } else {
                    // Rows whose base Collection is gone are skipped and logged, so the result can
                    // be shorter than the row count.
                    DpsLog.w(DpsLogCategory.PINNING, "Failed to query FilteredCollection even when FilteredCollectionData %s exists", data.getCollectionId());
                }
            }
        }

        return collections;
    }

    /**
     * Fetch from database a list of collections that have files that needs to be and can be
     * purged during a cleanup.
     */
    public List<FilteredCollection> getPurgeableCollections(String orderBy, boolean ascending) {
        // Empty rather than null on a query failure.
        List<FilteredCollection> collections = new ArrayList<>();
        List<FilteredCollectionData> filteredCollectionDataList = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                // Fetch collections that have any files synced
                filteredCollectionDataList = FilteredCollectionData.getDao()
                        .queryBuilder()
                        .orderBy(orderBy, ascending)
                        .where()
                        .ne("downloadFlags", FilteredCollection.DownloadPart.NOTHING.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableCollections failed");
            }
        }

        // Rows that cannot be resolved are dropped with a warning, so the result size can differ
        // from the row count.
        if (filteredCollectionDataList != null) {
            for (FilteredCollectionData data: filteredCollectionDataList) {
                FilteredCollection filteredCollection = getFilteredCollection(data.getCollectionId());
                if (filteredCollection != null) {
                    collections.add(filteredCollection);
                } else {
                    DpsLog.w(DpsLogCategory.PINNING, "Failed to query FilteredCollection even when FilteredCollectionData %s exists", data.getCollectionId());
                }
            }
        }

        return collections;
    }

    /**
     * Fetch from database a list of articles that have files that needs to be and can be
     * purged during a cleanup.
     */
    public List<Article> getPurgeableArticles(String orderBy, boolean ascending) {
        // Null on a query failure, unlike the FilteredCollection variants, which return an empty
        // list.
        List<Article> articles = null;
        synchronized (Article.DATABASE_LOCK) {
            try {
                // Fetch articles that have any files synced
                articles = Article.getDao()
                        .queryBuilder()
                        .orderBy(orderBy, ascending)
                        .where()
                        .ne("downloadFlags", Article.DownloadPart.NOTHING.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableArticles failed");
            }
        }
        // Null when the query threw; an empty list means no matching rows.
        return articles;
    }

    /**
     * Fetch from database a list of shared resources that have local files
     */
    public List<SharedResource> getPurgeableSharedResources(String orderBy, boolean ascending) {
        // Null when the query fails.
        List<SharedResource> sharedResources = null;
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                // Fetch shared resources that have any files synced
                sharedResources = SharedResource.getDao()
                        .queryBuilder()
                        .orderBy(orderBy, ascending)
                        .where()
                        .ne("downloadFlags", SharedResource.DownloadPart.NOTHING.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableSharedResources failed");
            }
        }
        return sharedResources;
    }

    /**
     * Fetch from database a list of collections that was interrupted during a purge operation
     * Note- only the mask that is PURGE_IN_PROGRESS is fetched.
     */
    public List<FilteredCollection> getPurgeInProgressCollections(String orderBy, boolean ascending) {
        // Empty, never null, when the query fails.
        List<FilteredCollection> collections = new ArrayList<>();
        List<FilteredCollectionData> filteredCollectionDataList = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                filteredCollectionDataList = FilteredCollectionData.getDao()
                        .queryBuilder()
                        .orderBy(orderBy, ascending)
                        .where()
                        .eq("downloadFlags", FilteredCollection.DownloadPart.PURGE_IN_PROGRESS.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressCollections failed");
            }
        }

        // Unresolvable rows are skipped with a warning.
        if (filteredCollectionDataList != null) {
            for (FilteredCollectionData data: filteredCollectionDataList) {
                FilteredCollection filteredCollection = getFilteredCollection(data.getCollectionId());
                if (filteredCollection != null) {
                    collections.add(filteredCollection);
                } else {
                    DpsLog.w(DpsLogCategory.PINNING, "Failed to query FilteredCollection even when FilteredCollectionData %s exists", data.getCollectionId());
                }
            }
        }

        return collections;
    }

    /**
     * Fetch from database a list of articles that was interrupted during a purge operation
     * Note- only the mask that is PURGE_IN_PROGRESS is fetched.
     */
    public List<Article> getPurgeInProgressArticles(String orderBy, boolean ascending) {
        // Null on a query failure.
        List<Article> articles = null;
        synchronized (Article.DATABASE_LOCK) {
            try {
                articles = Article.getDao()
                        .queryBuilder()
                        .orderBy(orderBy, ascending)
                        .where()
                        .eq("downloadFlags", Article.DownloadPart.PURGE_IN_PROGRESS.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressArticles failed");
            }
        }
        return articles;
    }

    /**
     * Fetch from database a list of shared resources that were interrupted during a purge operation
     */
    public List<SharedResource> getPurgeInProgressSharedResources(String orderBy, boolean ascending) {
        // Null on a query failure.
        List<SharedResource> sharedResources = null;
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                sharedResources = SharedResource.getDao()
                        .queryBuilder()
                        .orderBy(orderBy, ascending)
                        .where()
                        .eq("downloadFlags", SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressSharedResources failed");
            }
        }
        return sharedResources;
    }

    /**
     * Get all collection elements relating to the given content element.
     */
    public List<CollectionElement> getCollectionElementsWithContentElement(ContentElement contentElement) {
        // Null when the query fails.
        List<CollectionElement> collectionElements = null;
        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                String queryString;
                // Collections are looked up by their entity id, other elements by their id
                if (contentElement instanceof Collection) {
                    // A Collection row is referenced by its entity id, so every version of that
                    // Collection is found; other elements are matched by their exact id.
                    queryString = contentElement.getEntityId();
                } else {
                    queryString = contentElement.getId();
                }

                collectionElements = CollectionElement.getDao().queryBuilder()
                        .where().eq("contentElementId", queryString)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get collection elements");
            }
        }
        return collectionElements;
    }

    /**
     * Get all other versions of articles belonging to the given entity id that has
     * previously downloaded at least a part, and is not the version given
     * @param entityId identifies an article without version
     * @param articleIdExcluded identifies the version to exclude from query
     */
    public List<Article> getOtherVersionArticles(String entityId, String articleIdExcluded) {
        // Null on a query failure. The id comparison keeps all versions except the one passed in.
        List<Article> articles = null;
        synchronized (Article.DATABASE_LOCK) {
            try {
                articles = Article.getDao().queryBuilder()
                        .where().eq("entityId", entityId)
                            .and().ne("id", articleIdExcluded)
                            .and().ne("downloadFlags", Article.DownloadPart.NOTHING.mask)
                            .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getOtherVersionArticles failed");
            }
        }
        return articles;
    }

    /**
     * Helper method to persist a list of CollectionElements efficiently. The database
     * operations are batched, walking the list from its last element to its first.
     */
    public void persistCollectionElementsInBatch(final LinkedList<CollectionElement> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    // All writes run inside a single ORM batch call. An exception from any element
                    // ends the loop and is only logged, so elements after the failing one are not
                    // persisted.
                    CollectionElement.getDao().callBatchTasks(new Callable() {
                        @Override
                        public Object call() throws SQLException {
                            // Walks the list from last element to first, so the tail is written
                            // before the head.
                            for (Iterator<CollectionElement> x = list.descendingIterator();
                                    x.hasNext(); ) {
                                CollectionElement e = x.next();
                                e.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionElementsInBatch failed");
                }
            }
        }
    }

    /**
     * Removes each CollectionElement in one batch, walking the list front to back under the
     * CollectionElement lock. A null or empty list does nothing, and an exception is logged rather
     * than rethrown.
     */
    public void unPersistCollectionElementsInBatch(final List<CollectionElement> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    CollectionElement.getDao().callBatchTasks(new Callable() {
                        @Override
                        public Object call() throws SQLException {
                            for (Iterator<CollectionElement> x = list.iterator();
                                    x.hasNext(); ) {
                                CollectionElement e = x.next();
                                e.unpersist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "unPersistCollectionElementsInBatch failed");
                }
            }
        }
    }

    /**
     * Helper method to persist a list of Articles efficiently. The database
     * operations are batched, walking the list from its last element to its first.
     */
    public void persistArticlesInBatch(final LinkedList<Article> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (Article.DATABASE_LOCK) {
                try {
                    // One batch for the whole list; the first failing persist stops the rest, and
                    // the exception is only logged.
                    Article.getDao().callBatchTasks(new Callable() {
                        @Override
                        public Object call() throws SQLException {
                            for(Iterator<Article> x = list.descendingIterator();
                                x.hasNext();) {
                                Article e = x.next();
                                e.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistArticlesInBatch failed");
                }
            }
        }
    }

    /**
     * Helper method to persist a list of Collections, walking the list from its last element to its first.
     * Neither in one transaction nor under the database lock: each persist takes a collection's read lock and then the
     * database lock, and a collection being refreshed on another thread holds its write lock while it needs the database.
     */
    public void persistCollectionsInBatch(final LinkedList<Collection> list) {
        if (list != null && !list.isEmpty()) {
            try {
                // An exception stops the loop and is logged.
                for (Iterator<Collection> x = list.descendingIterator(); x.hasNext();) {
                    x.next().persist();
                }
            } catch (Exception e) {
                DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionsInBatch failed");
            }
        }
    }

    /**
     * Helper method to persist a list of Banners efficiently. The database
     * operations are batched, walking the list from its last element to its first.
     */
    public void persistBannersInBatch(final LinkedList<Banner> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (Banner.DATABASE_LOCK) {
                try {
                    // Same batch pattern; an exception stops the loop and is logged.
                    Banner.getDao().callBatchTasks(new Callable() {
                        @Override
                        public Object call() throws SQLException {
                            for(Iterator<Banner> x = list.descendingIterator();
                                x.hasNext();) {
                                Banner e = x.next();
                                e.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistBannersInBatch failed");
                }
            }
        }
    }

    /**
     * Helper method to persist a list of ContentElements into the database
     * efficiently. The list is batched into sub-lists according to each
     * ContentElement type then persisted.
     */
    public void persistContentElementsInBatch(List<ContentElement> list) {
        if (list != null && !list.isEmpty()) {
            LinkedList<Article> articleList = new LinkedList<>();
            LinkedList<Collection> collectionList = new LinkedList<>();
            LinkedList<Banner> bannerList = new LinkedList<>();
            // Elements are split by runtime type; anything that is not an Article, Collection or
            // Banner is logged and not persisted.
            for (ContentElement contentElement: list) {
                if (contentElement instanceof Article) {
                    articleList.add((Article) contentElement);
                } else if (contentElement instanceof Collection) {
                    collectionList.add((Collection) contentElement);
                } else if (contentElement instanceof Banner) {
                    bannerList.add((Banner) contentElement);
                } else {
                    DpsLog.w(DpsLogCategory.DATABASE, "persistContentElementsInBatch unrecognized ContentElement type");
                }
            }

            // Each type is written in its own batch under its own lock; an empty sub-list is a
            // no-op in the helper it is passed to.
            persistArticlesInBatch(articleList);
            persistCollectionsInBatch(collectionList);
            persistBannersInBatch(bannerList);
        }
    }
}
