/*
 * Wraps the operation of an ArticleDownloadRequest in a FutureTask so it can be run on an
 * executor. The callable resumes the operation, blocks until it completes, and returns the
 * operation itself as the task's result. If it is interrupted, the operation is returned as it
 * stands, possibly unfinished. clone gives a new runnable task for the same request.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>> implements Cloneable
{
	/**
	 * Private, so tasks come only from create, which builds the callable.
	 */
	private ArticleDownloadFutureTask(final ArticleDownloadRequest request, Callable<Operation<OperationProgress>> callable)
	{
		super(callable);
		this.request = request;
	}

	public final ArticleDownloadRequest request;

	@Override
	public String toString()
	{
		StringBuilder str =  new StringBuilder();
		
		// Example output: [article:A1, articleIndex:4.2, tile.index:3, type:TILE]. The tile part
		// is left out when the tile is null.
		str.append("[")
			.append("article:").append(request.article.getId())
			.append(", articleIndex:").append(request.collectionElement.getChunkId()).append(".").append(request.viewableIndex)
			.append(request.tile == null ? "" : ", "+"tile.index:"+request.tile.getIndex())
			.append(", type:").append(request.type)
			.append("]");
		
		return str.toString();
	}

	public static ArticleDownloadFutureTask create(final ArticleDownloadRequest request)
	{
		Callable<Operation<OperationProgress>> callable = new Callable<Operation<OperationProgress>>()
		{
			@Override
			public Operation<OperationProgress> call() throws Exception
			{
				try
				{
					// Resumes before waiting, so an operation created paused starts work once the
					// task runs.
					request.operation.resume();
					request.operation.waitForCompletion();
				}
				catch (InterruptedException e)
				{
					// interrupted; the operation is returned as it stands
				}

				return request.operation;
			}
		};

		return new ArticleDownloadFutureTask(request, callable);
	}

	@Override
	public ArticleDownloadFutureTask clone()
	{
		// A FutureTask runs only once, so a fresh one is made. It shares the same request and
		// operation.
		return ArticleDownloadFutureTask.create(request);
	}

	/**
	 * Kind of download a request stands for, shown in toString.
	 */
	public enum DownloadTaskType
	{
		ARTICLE,
		TILE,
		TILE_CONTAINER
	}
}
