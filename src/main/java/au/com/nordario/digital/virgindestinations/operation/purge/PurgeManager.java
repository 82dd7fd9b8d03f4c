package au.com.nordario.digital.virgindestinations.operation.purge;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.Purgeable;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.vo.ManifestJsonDescriptor;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks on-disk size and recency of every purgeable and deletes least recently accessed,
 * unblocked items once the total passes the upper threshold, stopping at the lower threshold. Lock
 * order is this manager, then _purgePreventers, then a PurgeComparable.
 */
@Singleton
public class PurgeManager {

	/********** dependencies **********/
	private final SettingsService _settingsService;
	
	private final BackgroundExecutor _executor;
	
	private final OperationFactory _operationFactory;
	
	private final FileUtils _fileUtils;
	
	private final DatabaseUtils _databaseUtils;
	/**********************************/
	
	//how much space may be used by ALL downloaded purgeable media before a purge is initiated
	private final long _cachePurgeUpperThreshold;
	
	//how much space may remain in use after a purge is completed
	private final long _cachePurgeLowerThreshold;
	
	private final HashMap<Purgeable, PurgeComparable> _purgeablesOnDisk = new HashMap<Purgeable, PurgeComparable>();
	
	private final PriorityBlockingQueue<PurgeComparable> _purgeQueue = new PriorityBlockingQueue<PurgeComparable>();
	
	private final AtomicLong _bytesConsumed = new AtomicLong(0);
	
	private final AtomicBoolean _purgeNeeded = new AtomicBoolean(false);
	
	private final Set<Object> _purgePreventers = new HashSet<Object>();
	
	private final AtomicBoolean _receivedDiskFullFailure = new AtomicBoolean(false);
	
	private final File _cacheDir;
	
	private final File _filesDir;
	
	private AbstractPurgeOperation _purgeOperation = null;
	
	@Inject
	public PurgeManager(SettingsService settingsService, BackgroundExecutor executor, OperationFactory operationFactory, FileUtils fileUtils, DatabaseUtils databaseUtils) {
		_cacheDir = MainApplication.getAppContext().getExternalCacheDir();
		_filesDir = MainApplication.getAppContext().getExternalFilesDir(null);
		
		_settingsService = settingsService;
		_executor = executor;
		_operationFactory = operationFactory;
		_fileUtils = fileUtils;
		_databaseUtils = databaseUtils;
		
		//defaults are used if the Settings values below are missing
		Long cachePurgeThresholdLong = _settingsService.getLong("CachePurgeThreshold");
		Long cachePurgeAmountLong = _settingsService.getLong("CachePurgeAmount");
		
		// Default upper threshold is 786432000 bytes (750 MiB). Default purge amount is 134217728
		// bytes (128 MiB), so the default lower threshold is 652214272 bytes.
		_cachePurgeUpperThreshold = (cachePurgeThresholdLong == null) ? 786432000L : cachePurgeThresholdLong;
		_cachePurgeLowerThreshold = _cachePurgeUpperThreshold - ((cachePurgeAmountLong == null)? 134217728L : cachePurgeAmountLong);
		
		// Fails construction when the purge amount exceeds the threshold, for example a threshold
		// of 100 with an amount of 150 gives -50.
		if(_cachePurgeLowerThreshold < 0) {
			throw new IllegalStateException("CachePurgeAmount cannot be greater than CachePurgeThreshold");
		}
		
		//no purge may run until the startup work below has finished
		addPurgeOperationBlocker(this);
		
		//as early as possible purge any collections/articles which may still be pending deletion from the previous startup
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				// Interrupted purges are resumed before any size accounting, so half-deleted items
				// are never counted as consumed bytes.
				final List<FilteredCollection> collections = _databaseUtils.getPurgeInProgressCollections("lastAccessedTime", true);
				
				if(collections != null) {
					if(collections.size() > 1){
						//this should never happen
						DpsLog.e(DpsLogCategory.FILE_PURGE,
								"Database contained %d collection with purge in progress. This should not happen.", collections.size());
					}
					
					for(final FilteredCollection collection : collections) {
						final AbstractPurgeOperation collectionPurge = _operationFactory.createPurgeOperation(collection);
						
						DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during "
								+"previous startup. Continuing purge for collection %s", collection.getId());
						
						// Runs inline on this background task rather than through the queue. The
						// constructor's own blocker keeps the purge runnable from running
						// meanwhile.
						collectionPurge.run();
					}
				}
				
				final List<Article> articles = _databaseUtils.getPurgeInProgressArticles("lastAccessedTime", true);
				
				if(articles != null) {
					if(articles.size() > 1){
						//this should never happen
						DpsLog.e(DpsLogCategory.FILE_PURGE,
								"Database contained %d articles with purge in progress. This should not happen.", articles.size());
					}
					
					for(final Article article : articles) {
						final AbstractPurgeOperation articlePurge = _operationFactory.createPurgeOperation(article);
						
						DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during "
								+"previous startup. Continuing purge for article %s", article.getId());
						
						articlePurge.run();
					}
				}
				
				final List<SharedResource> sharedResources = _databaseUtils.getPurgeInProgressSharedResources("lastAccessedTime", true);
				
				if(sharedResources != null) {
					if(sharedResources.size() > 1){
						//this should never happen
						DpsLog.e(DpsLogCategory.FILE_PURGE, 
								"Database contained %d shared resources with purge in progress. This should not happen.", sharedResources.size());
					}
					
					for(final SharedResource sharedResource : sharedResources) {
						final AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(sharedResource);
						
						DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during "
								+"previous startup. Continuing purge for shared resource %s", sharedResource.getId());
						
						purgeOperation.run();
					}
				}
				
				final List<FilteredCollection> purgableCollections = _databaseUtils.getPurgeableCollections("lastAccessedTime", true);
				
				if(purgableCollections != null) {
					DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded collections at startup = %d", purgableCollections.size());
					
					for(final FilteredCollection collection : purgableCollections) {
						updatePurgeableSize(collection);
					}
				}
				
				final List<Article> purgableArticles = _databaseUtils.getPurgeableArticles("lastAccessedTime", true);
				
				if(purgableArticles != null) {
					DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded articles at startup = %d", purgableArticles.size());
					
					for(final Article article : purgableArticles) {
						updatePurgeableSize(article);
					}
				}
				
				final List<SharedResource> purgableSharedResources = _databaseUtils.getPurgeableSharedResources("lastAccessedTime", true);
				
				if(purgableSharedResources != null) {
					DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded shared resources at startup = %d", purgableSharedResources.size());
					
					for(final SharedResource srResource : purgableSharedResources) {
						updatePurgeableSize(srResource);
					}
				}
				
				// Pinned collections stored in the database get their pin blockers registered again,
				// together with those of the articles they contain.
				final List<FilteredCollection> pinnedCollections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);
				
				// The list is dereferenced without a null check here, unlike the lists above.
				DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) with non empty pin flags.", pinnedCollections.size());
				
				for(final FilteredCollection collection : pinnedCollections) {
					// The query already excludes PinState.NONE, so this check re-confirms the pin
					// state per row.
					if(!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
						// Lock the collection and even the SharedResources
						registerPurgeBlocker(collection, collection, true);
						
						DpsLog.d(DpsLogCategory.PINNING,"Re-registering purge blockers for pinned collection %s",collection.getId());
						
						for(final ISignalingPagedChunk chunk : collection.getChunks().getChunks()) {
							for(CollectionElement element : chunk.getElementsClone()) {
								final ContentElement ce = element.getContentElement();
								
								if(ce instanceof Article) {
									final Article article = (Article)ce;
									// Pinning an article cascades to its SharedResources through
									// registerPurgeBlocker.
									registerPurgeBlocker(article, collection, true);
								}
							}
						}
					}
				}
				
				// Removing the last blocker runs a purge check, so a cache already over the
				// threshold at startup is purged here.
				removePurgeOperationBlocker(PurgeManager.this);
			}
		});
	}
	
	//most purges should only be attempted when the main application is in a stable state
	public void addPurgeOperationBlocker(final Object blocker) {
		synchronized(_purgePreventers) {
			_purgePreventers.add(blocker);
			
			DpsLog.d(DpsLogCategory.FILE_PURGE, "Added a purge Operation blocker. Purge Operations should not"
					+ " be created until all blockers are removed. Blocker: %s, New blocker count: %d",
					blocker.getClass().getSimpleName(), _purgePreventers.size());
		}
	}
	
	public void removePurgeOperationBlocker(final Object blocker) {
		synchronized(_purgePreventers) {
			_purgePreventers.remove(blocker);
			
			DpsLog.d(DpsLogCategory.FILE_PURGE, "Removed a purge Operation blocker. Purge Operations should not"
					+ " be created until all blockers are removed. Blocker: %s, New blocker count: %d",
					blocker.getClass().getSimpleName(), _purgePreventers.size());
			
			// Called while holding _purgePreventers, which initiatePurgeCheckIfNeeded re-enters
			// reentrantly.
			initiatePurgeCheckIfNeeded();
		}
	}
	
	//because the phone has told us there is zero space left to write data
	public synchronized void onDiskFullFailure() {
		DpsLog.w(DpsLogCategory.FILE_PURGE,"Purge manager has been notified that the disk is full.");
		
		_receivedDiskFullFailure.set(true);
		
		initiatePurgeCheckIfNeeded();
	}
	
	private void initiatePurgeCheckIfNeeded() {
		synchronized(_purgePreventers) {
			// getAndSet makes sure only one purge runnable is queued at a time. The flag is
			// cleared again by the runnable itself.
			if(_purgePreventers.isEmpty() && (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get()) && !_purgeNeeded.getAndSet(true)) {
				_executor.execute(_purgeRunnable);
			}
		}
	}
	
	private final Runnable _purgeRunnable = new Runnable() {
		public void run() {
			// Locks the runnable instance, not the manager, so two executions of it cannot
			// overlap.
			synchronized(this) {
				synchronized(_purgePreventers) {
					if(!_purgePreventers.isEmpty()) {
						// Clears the flag so that the check made when the last blocker is removed
						// can enqueue a new run.
						_purgeNeeded.set(false);
						
						//a new purge check is started when the last purge blocker is removed.
						return;
					}
				}
				
				//we've exceeded our max allowed space available for caching the downloaded media objects.
				//delete as much as we have to in order to get back under our cache max amount less purge amount.
				if( _purgeNeeded.getAndSet(false) && (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get()) ) {
					DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge started _bytesConsumed=%d" +
							" _cachePurgeUpperThreshold=%d _cachePurgeLowerThreshold=%d _receivedDiskFullFailure=%b _purgeQueue=%d",
							_bytesConsumed.get(), _cachePurgeUpperThreshold, _cachePurgeLowerThreshold,  _receivedDiskFullFailure.get(), _purgeQueue.size());
					
					//keep purging until enough space is freed or the queue is empty
					while(  (_bytesConsumed.get() > _cachePurgeLowerThreshold || _receivedDiskFullFailure.get()) && !_purgeQueue.isEmpty() ) {
						final PurgeComparable compareWrapper;
						
						//all purge preventers (purging isolators, article layout, etc) should
						//prevent a concurrent purge from being initiated until they are finished.
						synchronized(PurgeManager.this) {
							// The queue is read under the manager lock, so it is consistent with
							// register and unregister calls, which remove and re-add wrappers.
							compareWrapper = _purgeQueue.poll();
						}
						
						if(compareWrapper != null) {
							try{
								final AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(compareWrapper.purgeable);
								
								synchronized(PurgeManager.this) {
									_purgeOperation = purgeOperation;
								}
								
								// An item blocked after it was queued is cancelled instead of run.
								// It is not re-queued here; unregistering its last blocker adds it
								// back.
								if(compareWrapper.isPurgeBlocked()) {
									// Just cancel it to be sure (e.g. concurrency)
									_purgeOperation.cancel();
								}
								else{
									_purgeOperation.run();
									
									switch(_purgeOperation.getState()){
										case FAILED:
											DpsLog.e(
													DpsLogCategory.FILE_PURGE,
													_purgeOperation.getThrowable(),
													"Failure while purging %s",
													compareWrapper.purgeable.getId()
												);
											break;
										// Intentional fall through: completed purges are also
										// logged by the default branch. Failed purges stay in
										// _purgeablesOnDisk but are no longer queued.
										case COMPLETED:
											synchronized(PurgeManager.this) {
												_purgeablesOnDisk.remove(compareWrapper.purgeable);
											}
										default:
											DpsLog.d( DpsLogCategory.FILE_PURGE, 
													"Finished purging %s with Operation state %s " +
													"localStorageId=%s bytesPurged=%d", 
													compareWrapper.purgeable.getId(), _purgeOperation.getState(),
													compareWrapper.purgeable.getLocalStorageId(),
													_purgeOperation.getBytesPurged()
												);
									}
									
									// Subtracts the bytes the operation reports. If that count is
									// larger than the tracked total, the total is clamped to zero.
									if(_bytesConsumed.addAndGet(-_purgeOperation.getBytesPurged()) < 0) {
					        			DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager._purgeRunnable _bytesConsumed < 0, reset it to 0");
					        			_bytesConsumed.set(0);
					        		}
								}
								
							}
							finally{
								//do not allow this operation to continue to be referenced post receiving a response from it
								synchronized(PurgeManager.this) {
									_purgeOperation = null;
								}
							}
						}
					}
					
					DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge is completed _bytesConsumed=%d", _bytesConsumed.get());
					
					// Cleared only after a run that passed the condition check, so a disk-full
					// signal persists until a purge actually runs.
					_receivedDiskFullFailure.set(false);
				}
			}
		}
	};
	
	//registers a blocker which keeps the purgeable from being purged until it is unregistered
	public synchronized void registerPurgeBlocker(Purgeable purgeable, Object purgeBlocker, boolean purgePinned) {
		// Creating the wrapper here adds its size but does not queue it, since it is about to be
		// blocked.
		PurgeComparable compareWrapper = _purgeablesOnDisk.get(purgeable);
		
		//if previously contained, take it out of the purge queue while it is blocked
		if(compareWrapper == null) {
			compareWrapper = createPurgeComparable(purgeable);
		}
		else{
			// Removes the wrapper from the queue so a blocked item is never polled. compareTo also
			// ranks blocked items last.
			_purgeQueue.remove(compareWrapper);
		}
		
		compareWrapper.addPurgeBlocker(purgeBlocker,purgePinned);
		
		DpsLog.v(DpsLogCategory.FILE_PURGE, "Registered purge blocker. blockers: %d, pin blockers: %d, "
    			+"isPinnedBlocker: %b, %s: %s, blocker: %s",
    			compareWrapper.getPurgeBlockerByNonPinningCount(), compareWrapper.getPurgeBlockerByPinningCount(),
    			purgePinned,purgeable.getClass().getSimpleName(),purgeable.getId(),purgeBlocker.getClass().getSimpleName()
    			);
		
		//If the purgeable happens to currently being purged...
		if(_purgeOperation != null) {
			//If the purgeBlockers are being registered at the same time that purging begins.
			final Purgeable purgeablePurging = _purgeOperation.getPurgeable();
			
			// Compared by identity, so only the exact instance being purged is cancelled.
			if(purgeablePurging == purgeable) {
				_purgeOperation.cancel();
			}
		}
		
		if(purgeable instanceof Article) {
			//an Article's blockers also apply to its SharedResources.
			updateSharedResourcePurgeBlockers((Article)purgeable,compareWrapper,false);
		}
		
		// The first pin blocker triggers a recount, and updateSize then reports 0, removing the
		// pinned bytes from _bytesConsumed.
		if(purgePinned && compareWrapper.getPurgeBlockerByPinningCount() == 1) {
			updatePurgeableSize(purgeable);
		}
	}
	
	//removes a blocker; once no blockers remain the purgeable goes back into the purge queue
	public synchronized void unregisterPurgeBlocker(
			Purgeable purgeable, Object purgeBlocker, boolean purgePinned, boolean updateSharedResourcesAccessTime) {
		
		// An unknown purgeable is logged and ignored, never created.
		if(_purgeablesOnDisk.get(purgeable) == null) {
			
			//Do not assert what you cannot control, confirm it.
			DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. No purge blockers previously registered for purgeable %s",
					purgeBlocker,purgeable.getId()
					);
			
			return;
		}
		
		final PurgeComparable compareWrapper = _purgeablesOnDisk.get(purgeable);
		
		//Do not assert what you cannot control, confirm it.
		if(compareWrapper != null && compareWrapper.removePurgeBlocker(purgeBlocker,purgePinned)) {
			
			DpsLog.v(DpsLogCategory.FILE_PURGE, "Unregistered purge blocker. blockers: %d, pin blockers: %d, "
	    			+"isPinnedBlocker: %b, %s: %s, blocker: %s",
	    			compareWrapper.getPurgeBlockerByNonPinningCount(), compareWrapper.getPurgeBlockerByPinningCount(),
	    			purgePinned,purgeable.getClass().getSimpleName(),purgeable.getId(),purgeBlocker.getClass().getSimpleName()
	    			);
			
			if(purgeable instanceof Article) {
				//an Article's blockers also apply to its SharedResources.
				updateSharedResourcePurgeBlockers((Article)purgeable,compareWrapper,updateSharedResourcesAccessTime);
			}
			
			if(updateSharedResourcesAccessTime) {
				// The access time is refreshed only when the last non-pin blocker goes away, which
				// moves the item to the back of the purge order.
				if(!purgePinned && !compareWrapper.isPurgeBlockedByNonPinning()) {
					//it might be marked as "non-purgeable" for a while, but IF it has no more purge blockers,
					//it needs to be sorted properly and the lastAccessedTime time should always be updated.
					compareWrapper.updateLastAccessedTime();
				}
			}
			
			if(!compareWrapper.isPurgeBlocked()) {
				DpsLog.v(DpsLogCategory.FILE_PURGE, "No purge blockers remain. Adding Purgeable back into purge queue %s", purgeable.getId());
				
				_purgeQueue.add(compareWrapper);
				
				// Unpinning recounts the size, which adds the bytes back and triggers the check.
				// Other unblocks only trigger the check.
				if(purgePinned) {
					updatePurgeableSize(purgeable);
				}
				else{
					//updating purgeables may invoke this if the size exceeds the max value
					initiatePurgeCheckIfNeeded();
				}
			}
			else if(purgePinned && !compareWrapper.isPurgeBlockedByPinning()) {
				//the unpinned bytes are counted again even while other blockers remain
				updatePurgeableSize(purgeable);
			}
		}
		else {
			DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. This purge blocker "
					+ "was not previously registered for purgeable %s", purgeBlocker,purgeable.getId()
					);
		}
	}
	
	/**
	 * Brings the purge blockers of the article's SharedResources in line with the article's own blockers.
	 */
	public synchronized void updateSharedResourcePurgeBlockers(Article purgeable, boolean updateSharedResourcesAccessTime) {
		// Rejects null input here, whereas the private overload would throw NullPointerException
		// on it.
		if(purgeable == null) {
			throw new IllegalArgumentException("Article must not be null");
		}
		
		PurgeComparable compareWrapper = _purgeablesOnDisk.get(purgeable);
		
		if(compareWrapper == null) {
			compareWrapper = createPurgeComparable(purgeable);
			_purgeQueue.add(compareWrapper);
		}
		
		updateSharedResourcePurgeBlockers(purgeable, compareWrapper,updateSharedResourcesAccessTime);
	}
	
	/**
	 * Either locks an article's SharedResources so their media-objects are not purged while we're using them,
	 * or, once the article is no longer blocked, allows the SharedResources to be purged.
	 */
	private synchronized void updateSharedResourcePurgeBlockers(
			Article purgeable, PurgeComparable compareWrapper, boolean updateSharedResourcesAccessTime) {
		
		Collection<ArticleSharedResource> articleSharedResources = null;
		
		// The article's own join records are used once its shared resources are downloaded. Before
		// that, the manifest's list is used, so the resources are covered while they download.
		if(purgeable.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
			articleSharedResources = purgeable.getArticleSharedResources();
		}
		else{
			final ManifestJsonDescriptor articleJson = purgeable.getManifestJson();
			
			if(articleJson != null) {
				articleSharedResources = articleJson.articleSharedResources.values();
			}
		}
		
		if(articleSharedResources != null) {
			for(final ArticleSharedResource articleSharedResource : articleSharedResources) {
				final SharedResource sharedResource = articleSharedResource.getSharedResource();
				final PurgeComparable srCompareWrapper = _purgeablesOnDisk.get(sharedResource);
				
				// Each SharedResource mirrors the article's blocked state, with the article itself
				// as the blocker key. Re-registering is harmless because blockers are kept in
				// sets.
				if(compareWrapper.isPurgeBlockedByPinning()) {
					registerPurgeBlocker(sharedResource,purgeable,true);
				}
				else if(srCompareWrapper != null && srCompareWrapper.isPurgeBlockedByPinning(purgeable)) {
					unregisterPurgeBlocker(sharedResource,purgeable,true,false);
				}
				
				if(compareWrapper.isPurgeBlockedByNonPinning()) {
					registerPurgeBlocker(sharedResource,purgeable,false);
				}
				else if(srCompareWrapper != null && srCompareWrapper.isPurgeBlockedByNonPinning(purgeable)) {
					unregisterPurgeBlocker(sharedResource,purgeable,false,updateSharedResourcesAccessTime);
				}
			}
		}
	}
	
	/**
	 * Recalculates the size of the purgeable on disk and starts a purge check if needed.
	 */
	public synchronized void updatePurgeableSize(Purgeable purgeable) {
		PurgeComparable compareWrapper = _purgeablesOnDisk.get(purgeable);
		
		if(compareWrapper == null) {
			compareWrapper = createPurgeComparable(purgeable);
			_purgeQueue.add(compareWrapper);
		}
		else {
			final long change = compareWrapper.updateSize();
			// A negative total from an inconsistent recount is clamped to zero, so the threshold
			// checks never see negative usage.
			if(_bytesConsumed.addAndGet(change) < 0) {
    			DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager.updatePurgeableSize _bytesConsumed < 0, reset it to 0");
    			_bytesConsumed.set(0);
    		}
		}
		
		DpsLog.v(DpsLogCategory.FILE_PURGE, "Total bytes consumed by all purgeables %d", _bytesConsumed.get());
		
		initiatePurgeCheckIfNeeded();
	}
	
	/**
	 * Synchronized, like the other methods that touch _purgeablesOnDisk. It persists the
	 * time through the key rather than through the executor.
	 */
	public synchronized void updateLastAccessedTime(Purgeable purgeable, ModificationKey key) {
		
		PurgeComparable compareWrapper = _purgeablesOnDisk.get(purgeable);
		
		if(compareWrapper == null) {
			compareWrapper = createPurgeComparable(purgeable);
			_purgeQueue.add(compareWrapper);
		}
		
		//re-queue so the new access time is reflected in the purge order
		final boolean queued = _purgeQueue.remove(compareWrapper);
		
		compareWrapper.updateLastAccessedTime(key);
		
		if(queued) {
			_purgeQueue.add(compareWrapper);
		}
	}
	
	//returns an initialized but un-enqueued comparable wrapper
	private PurgeComparable createPurgeComparable(Purgeable purgeable) {
		PurgeComparable compareWrapper = new PurgeComparable(purgeable);
		
		_purgeablesOnDisk.put(purgeable, compareWrapper);
		
		_bytesConsumed.addAndGet(compareWrapper.getPurgeableSize());
		
		return compareWrapper;
	}
	
	/**
	 * Wraps a Purgeable item in an order-able comparable so items can be added to
	 * a priority queue. Smaller compareTo values indicate a higher priority for purging.
	 */
	private class PurgeComparable implements Comparable<PurgeComparable>{
		
		public final Purgeable purgeable;
		
		private AtomicLong _lastAccessedTime;
		
		private final File _fileDir;
		private final File _cacheDir;
		
		private long _sizeInBytes = 0;
		
		//Pinning blockers are tracked apart from the other blockers; while pinned,
		//the purgeable's size is not counted towards the consumed bytes.
		private final Set<Object> _purgeBlockers = new HashSet<Object>();
		private final Set<Object> _purgePinBlockers = new HashSet<Object>();
		
		public PurgeComparable(Purgeable purgeable){
			this.purgeable = purgeable;
			
			// Takes its initial recency from the stored value, so startup ordering matches the
			// database.
			_lastAccessedTime = new AtomicLong(purgeable.getLastAccessedTime());
			
			_fileDir = new File(_filesDir, purgeable.getLocalStorageId());
    		_cacheDir = new File(PurgeManager.this._cacheDir, purgeable.getLocalStorageId());
    		
    		//will immediately updateSize using the file system
    		updateSize();
		}
		private final Runnable _updateTimeOperationRunnable = new Runnable(){
			private final AtomicBoolean _isUpdatingAccessedTime = new AtomicBoolean(false);
			
			@Override
			public void run(){
				//The database Operation for updating a Purgeable's lastAccessedTime time should not occur
				//multiple time simultaneously before it's had a chance to reaccess the _lastAccessedTime field
				//of the PurgeComparable. It will always be as fresh or more so than all previous accesses.
				if(!_isUpdatingAccessedTime.getAndSet(true)) {
					try{
						final UpdateAccessedTimeOperation operation = _operationFactory.createUpdateAccessedTimeOperation(purgeable,_lastAccessedTime.get());
						operation.run();
					}
					finally{
						_isUpdatingAccessedTime.set(false);
					}
				}
			}
		};
		
		public void updateLastAccessedTime(){
			_lastAccessedTime.set(System.currentTimeMillis());
			_executor.execute(_updateTimeOperationRunnable);
		}
		
		public void updateLastAccessedTime(ModificationKey key){
			long lastAccessedTime = System.currentTimeMillis();
			_lastAccessedTime.set(lastAccessedTime);
			
			DpsLog.v(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s",
					purgeable.getClass().getSimpleName(), lastAccessedTime, purgeable.getId()
				);
			
			purgeable.setLastAccessedTime(key,lastAccessedTime);
		}
		
		public synchronized boolean isPurgeBlocked() {
			return !_purgeBlockers.isEmpty() || !_purgePinBlockers.isEmpty();
		}
		
		public synchronized boolean isPurgeBlockedByPinning() {
			return !_purgePinBlockers.isEmpty();
		}
		
		public synchronized boolean isPurgeBlockedByNonPinning() {
			return !_purgeBlockers.isEmpty();
		}
		
		public synchronized boolean isPurgeBlockedByPinning(Object purgeBlocker) {
			return _purgePinBlockers.contains(purgeBlocker);
		}
		
		public synchronized boolean isPurgeBlockedByNonPinning(Object purgeBlocker) {
			return _purgeBlockers.contains(purgeBlocker);
		}
		
		public synchronized int getPurgeBlockerByPinningCount(){
			return _purgePinBlockers.size();
		}
		
		public synchronized int getPurgeBlockerByNonPinningCount(){
			return _purgeBlockers.size();
		}
		
		public synchronized void addPurgeBlocker(Object purgeBlocker, boolean usePinBlocker) {
			if(usePinBlocker) {
				_purgePinBlockers.add(purgeBlocker);
			}
			else {
				_purgeBlockers.add(purgeBlocker);
			}
		}
		
		public synchronized boolean removePurgeBlocker(Object purgeBlocker, boolean usePinBlocker) {
			return usePinBlocker ? _purgePinBlockers.remove(purgeBlocker) : _purgeBlockers.remove(purgeBlocker);
		}
		
		/**
		 * Uses file system to recalculate the size of the purgeable object. Updates the size field.
		 * @return the difference between the new size and the old size.
		 */
		public synchronized long updateSize() {
			// Pinned items report size 0, so pinned media never counts toward either threshold.
			long sizeEmbedded = _purgePinBlockers.isEmpty() ? _fileUtils.getDirectorySize(_fileDir) : 0;
			long sizeNotEmbedded = _purgePinBlockers.isEmpty() ? _fileUtils.getDirectorySize(_cacheDir) : 0;
			
			final long sizeInBytes = (sizeEmbedded + sizeNotEmbedded);
			
			// Returns the change rather than the total. For example, a size going from 500 to 300
			// returns -200.
			final long diff = sizeInBytes - _sizeInBytes;
			
			_sizeInBytes = sizeInBytes;
			
			DpsLog.v(DpsLogCategory.FILE_PURGE, 
					"Updated purgeable sizes. " +
					"pinned:%b, cache:%d, final:%d, " +
					"total:%d - %s",
					!_purgePinBlockers.isEmpty(), sizeNotEmbedded, sizeEmbedded,
					_sizeInBytes, purgeable.getId()
				);
			
			//may be negative if the purgeable shrank
			return diff; 
		}
		
		public long getPurgeableSize(){
			return _sizeInBytes;
		}
		
		@Override
		public int compareTo(PurgeComparable another) {
			// Non-null wrappers are ordered as: unblocked before blocked, then older access time
			// first. An unblocked item compared with a blocked one stays at -1.
			int result = -1;
			
			if(another != null) {
				final boolean meBlocked = this.isPurgeBlocked();
				final boolean anotherBlocked = another.isPurgeBlocked();
				
				if(meBlocked && anotherBlocked) {
					result = 0;
				}
				else if(meBlocked || !anotherBlocked) {
					if(meBlocked && !anotherBlocked) { //we are blocked, they are not, they are preferred by the queue
						result = 1;
					}
					else if (_lastAccessedTime.get() == another._lastAccessedTime.get()) {
						result = 0;
					}
					else if(_lastAccessedTime.get() >= another._lastAccessedTime.get()) {
						result = 1;
					}
				}
			}
			
			return result;
		}
	}
}
