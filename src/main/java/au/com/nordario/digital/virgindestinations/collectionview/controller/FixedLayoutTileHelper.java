package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.content.MemoryManager;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.article.CollectionDownloadManager;
import au.com.nordario.digital.virgindestinations.signal.Signal;

import java.io.IOException;

/**
 * Class used to interrogate the state of a tile and initiate background
 * download requests for the assets.
 */
public class FixedLayoutTileHelper {
	/**
	 * An enumeration representing the download state of the tile.
	 */
	public enum TileInstallationState {
		/**
		 * INSTALLED comes from tile.isInstalled() at construction or from a COMPLETED download.
		 * REQUESTED means a request is pending, and NONE allows a new request.
		 */
		NONE,
		REQUESTED,
		INSTALLED
	}
	
	/**
	 * An enumeration representing the loaded state of the tile assets.
	 */
	public enum TileLoadState {
		NONE,
		TILE_ASSETS_ONLY,
		TILE_ASSETS_AND_OVERLAYS
	}
	
	/** The collection element being rendered by the controller. */
	private final CollectionElement _collectionElement;
	
	/** The article model requesting this view controller. */
	private final Article _article;
	
	/** The tile to be displayed by the controller. */
	public final Tile tile;
	
	/** The download manager responsible for the assets. */
	private final CollectionDownloadManager _downloadManager;
	
	/** Memory manager to be used for posting potential state changes */
	private final MemoryManager _memoryManager;
	
	/** Load state of the content. Loaded means all the assets are loaded up. */
	private TileLoadState _loadState = TileLoadState.NONE;
	
	/** Download state of the content. Downloaded means all the assets are installed. */
	private TileInstallationState _installationState = TileInstallationState.NONE;
	
	/** Lock object to synchronize around download state checks / changes. */
	private final Object _installationStateLock = new Object();
	
	/** Synchronized reference to the download operation, so that we can clean it up properly. */
	private Operation<OperationProgress> _tileDownload = null;
	
	/**
	 * Handler to respond to changes to the download request operation's state. 
	 */
	private final Signal.Handler<Operation<OperationProgress>> _tileDownloadStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
		// Runs both from the operation's state signal and directly from requestTileDownload while
		// the lock is held. Java monitors are reentrant, so the nested synchronized blocks do not
		// deadlock.
		@Override
		public void onDispatch(Operation<OperationProgress> operation) {
			OperationState newState = operation.getState();
			
			// Only COMPLETED changes anything; every other operation state is ignored here.
			switch (newState) {
			case COMPLETED:
				synchronized (_installationStateLock) {
					// This check handles completion once even when both the inline dispatch and
					// the signal report COMPLETED.
					if (_installationState != TileInstallationState.INSTALLED) {
						setInstallationState(TileInstallationState.INSTALLED);
						
						// Cleanup our stale download request
						if (_tileDownload != null) {
							_tileDownload.getStateChangeSignal().remove(_tileDownloadStateChangeHandler);
							_tileDownload = null;
						}
						
						// Post that the memory manager windows may have been invalidated.
						_memoryManager.onLifecycleWindowsInvalidated();
					}
				}
				break;
			default:
			}
		}
	};

	/**
	 * Helper class constructor.
	 */
	public FixedLayoutTileHelper(final CollectionElement collectionElement, final Article article, final Tile tile, CollectionDownloadManager downloadManager, MemoryManager memoryManager) {
		_collectionElement = collectionElement;
		_article = article;
		this.tile = tile;
		
		_installationState = tile.isInstalled() ? TileInstallationState.INSTALLED : TileInstallationState.NONE;
		_downloadManager = downloadManager;
		_memoryManager = memoryManager;
	}
	
	/**
	 * Get the current state of the tile assets.
	 * @return The state of the tile assets loaded on the controller.
	 */
	public TileLoadState getLoadState() {
		return _loadState;
	}
	
	/**
	 * Set the state of the tile assets loaded on the controller.
	 */
	public void setLoadState(TileLoadState loadState) {
		_loadState = loadState;
	}
	
	/**
	 * Get the state of the tile asset install.
	 */
	public TileInstallationState getInstallationState() {
		synchronized (_installationStateLock) {
			return _installationState;
		}
	}
	
	/**
	 * Set the state of the tile asset install in a thread-safe fashion.
	 */
	private void setInstallationState(TileInstallationState installationState) {
		// Takes the lock itself so callers outside a synchronized block stay consistent. Calls
		// from inside one are fine because the lock is reentrant.
		synchronized(_installationStateLock) {
			if (_installationState != installationState) {
				_installationState = installationState;
			}
		}
	}
	
	/**
	 * Request the fixed layout tile to download (or uncompress if included) from the background.
	 * @param collectionViewIndex The view index of the tile.
	 */
	public void requestTileDownload(int collectionViewIndex) {
		// A completion dispatched on another thread waits on this lock until _tileDownload is
		// assigned and the handler is registered.
		synchronized (_installationStateLock) {
			setInstallationState(TileInstallationState.REQUESTED);
			// Make the request to download the asset (if necessary)
			try {
				_tileDownload = _downloadManager.requestTileDownload(_collectionElement, _article, collectionViewIndex, tile);
			} catch (IOException e) {
				// If we couldn't download - reset the state so the download can be requested again.
				setInstallationState(TileInstallationState.NONE);
				return;
			}
			// Register for changes to the tile request.
			_tileDownload.getStateChangeSignal().add(_tileDownloadStateChangeHandler);
			
			// Send the download request to our handler for immediate attention, in case it has already completed.
			_tileDownloadStateChangeHandler.onDispatch(_tileDownload);
		}
	}
	
	/**
	 * Cancel any tile download that is currently in progress.
	 */
	public void cancelTileDownload() {
		// Does nothing when no request is outstanding, including after completion has cleared
		// _tileDownload. The check runs under the lock that the completion handler clears it under.
		synchronized (_installationStateLock) {
			if (_tileDownload != null) {
				_tileDownload.getStateChangeSignal().remove(_tileDownloadStateChangeHandler);
				_downloadManager.cancelDownloadRequest(tile);
				_tileDownload = null;
				// Only a pending request falls back to NONE; an installed tile stays INSTALLED
				// after a cancel.
				if (_installationState == TileInstallationState.REQUESTED) {
					setInstallationState(TileInstallationState.NONE);
				}
			}
		}
	}
}
