/*
 * Groups the two steps that fetch one article for a collection element: the article
 * download-and-parse list, then its shared resources. Each item checks the article's state to
 * decide whether it has work to do, and starts an operation built by the injected factory, passing
 * on the listener the base class gives it. The factory field is filled only after construction, so
 * injection must happen before any item is submitted.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadProgress;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationBucket;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;

import javax.inject.Inject;

public class ArticleDownloadAndParseOperationBucket extends OperationBucket
{
	@Inject
    OperationFactory _operationFactory;
    
    /**
     * Passed through to the factory so the created operations know which collection element the
     * article belongs to.
     */
    private final CollectionElement _collectionElement;
    private final Article _article;
	/**
	 * Forwarded unchanged to both operation lists, which use it to skip the heavier download
	 * steps.
	 */
	private final boolean _isPrefetch;
	
	
	public ArticleDownloadAndParseOperationBucket(CollectionElement collectionElement, Article article, boolean isPrefetch)
	{
		_collectionElement = collectionElement;
		_article = article;
		_isPrefetch = isPrefetch;
	}
	
	@Override
	protected OperationBucketItem[] getItems()
	{
		OperationBucketItem articleDownloadAndParse = new OperationBucketItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Work is needed if either check fails, for example an article that is installed
				// but not yet parsed.
				return !_article.isInstalled(false) || !_article.isParsed();
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
			{
				Operation op = _operationFactory.createArticleDownloadAndParseOperationList(_article, _collectionElement, listener, _isPrefetch);
				// The operation is started here, so the caller gets back an operation that is
				// already running.
				op.start();
				return op;
			}
		};
		
		OperationBucketItem sharedResourceDownloadAndParse = new OperationBucketItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Runs on its own state, so it can still be needed when the article step has
				// nothing to do.
				return !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
			{
				Operation op = _operationFactory.createArticleSharedResourcesDownloadOperationList(_article, _collectionElement, listener, _isPrefetch);
				op.start();
				return op;
			}
		};
		
		// The article step comes before the shared-resource step.
		OperationBucketItem[] opList = {articleDownloadAndParse,sharedResourceDownloadAndParse};
		
		
		return opList;
	}

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress()
	{
		// No starting progress is supplied for this bucket.
		return null;
	}

	/**
	 * Nothing extra is done on success or failure; each operation handles its own outcome.
	 */
	@Override
	protected void onOperationSuccess()
	{
	}

	@Override
	protected void onOperationFailure()
	{
	}

	@Override
	public String getThreadDescription()
	{
		// The article id labels the thread that runs this bucket.
		return _article.getId();
	}
}
