/*
 * Holds everything a download task needs: its kind, the collection element, the article, an
 * optional tile, and the operation to run. Every field except viewableIndex is final once built.
 * subtree maps integer keys to further tasks in ascending key order. The state-changed handler can
 * be set once only.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.signal.Signal;

import java.util.TreeMap;

class ArticleDownloadRequest
{
	public final ArticleDownloadFutureTask.DownloadTaskType type;
	public final CollectionElement collectionElement;
	public final Article article;
	/**
	 * May be null; ArticleDownloadFutureTask.toString checks for that.
	 */
	public final Tile tile;
	/**
	 * Volatile so a new index written by one thread is seen by others, such as a toString call on
	 * another thread, without locking.
	 */
	public volatile int viewableIndex;
	public final Operation<OperationProgress> operation;
	/**
	 * A TreeMap is not synchronized, so callers sharing it across threads must guard it
	 * themselves.
	 */
	public final TreeMap<Integer, ArticleDownloadFutureTask> subtree = new TreeMap<Integer, ArticleDownloadFutureTask>();

	public ArticleDownloadRequest(final ArticleDownloadFutureTask.DownloadTaskType type, final CollectionElement collectionElement, final Article article, final int viewableIndex, final Tile tile, final Operation<OperationProgress> operation)
	{
		this.type = type;
		this.collectionElement = collectionElement;
		this.article = article;
		this.viewableIndex = viewableIndex;
		this.tile = tile;
		this.operation = operation;
	}

	private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;

	public void setStateChangedHandler(final Signal.Handler<Operation<OperationProgress>> handler)
	{
		// A second call throws even with the same handler. Passing null leaves the field null, so
		// a later call is still accepted.
		if (stateChangedHandler != null)
		{
			throw new IllegalStateException("Only set the state changed handler once");
		}

		stateChangedHandler = handler;
	}
}
