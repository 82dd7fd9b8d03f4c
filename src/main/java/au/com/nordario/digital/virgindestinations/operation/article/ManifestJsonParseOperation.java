/*
 * Turns a downloaded manifest.json into joins between an article and its shared resources. doWork
 * opens manifest.json under the article root and reads it with the ManifestJsonReader. For each
 * listed resource it looks up or creates the SharedResource through the injected EntityFactory,
 * then reuses or creates the article's join to it. The filled descriptor is then stored on the
 * article, and the PurgeManager is asked to refresh purge blockers. The file must already be in
 * place and the injected fields set before doWork runs.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.articlemodel.parser.ManifestJsonReader;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;
import au.com.nordario.digital.virgindestinations.model.vo.ManifestJsonDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.Resource;
import au.com.nordario.digital.virgindestinations.model.vo.SharedResourceDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

/**
 * Reads the downloaded manifest.json of an article, joins the article to each shared resource it
 * links (the symbolic-link resources, whose href is the shared resource's self href) and stores the
 * descriptor on the article. It cannot be canceled or paused.
 */
public class ManifestJsonParseOperation extends Operation<OperationProgress>
{
    private final Article _article;

    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    /**
     * Field-injected, so it stays null until the injector has filled it; doWork uses it for every
     * listed resource.
     */
    @Inject
    EntityFactory _entityFactory;

    @Inject
    PurgeManager _purgeManager;

    public ManifestJsonParseOperation(final Article article,
                                      final FileUtils fileUtils,
                                      final StreamFactory streamFactory,
                                      final ManifestJsonReader manifestJsonReader)
    {
        super(true);
        _isCancelable = false;
        _isPausable = false;
        _article = article;

        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable
    {
        final String basePath = _article.getRoot().getAbsolutePath();
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for article %s at path %s", _article.getId(), basePath);
        // Built from the root's absolute path and the same "manifest.json" name the download
        // operation writes, so the two names must change together.
        final File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
        final ManifestJsonDescriptor manifestJson = _manifestJsonReader.readManifestJson(_streamFactory.createFileInputStream(manifestJsonFile));

        // Joins the article already holds are reused, so persisting never adds a second row for
        // the same article and shared resource.
        final List<ArticleSharedResource> existing = _article.getArticleSharedResources();
        for (Resource resource : manifestJson.sharedResources)
        {
            // Only selfHref is filled in, so the resource's href is the sole value the factory
            // gets to find or create the shared resource.
            final SharedResourceDescriptor descriptor = new SharedResourceDescriptor();
            descriptor.selfHref = resource.href;
            final SharedResource sharedResource = _entityFactory.getOrCreateSharedResource(descriptor);

            ArticleSharedResource articleSharedResource = null;
            // Matches by id rather than by object identity, and the loop has no break, so if two
            // joins point at the same shared resource the last one in the list is used.
            for (ArticleSharedResource join : existing)
            {
                if (join.getSharedResource().getId().equals(sharedResource.getId()))
                {
                    articleSharedResource = join;
                }
            }
            // Example: the article already joins resources A and B, and the manifest lists A and
            // C. A reuses its existing join and C gets a new one. B is left as it is and does not
            // appear in the descriptor's map.
            if (articleSharedResource == null)
            {
                articleSharedResource = _entityFactory.createArticleSharedResource(_article, resource, sharedResource);
            }
            // The map pairs each listed resource with its join; it is part of the descriptor the
            // article stores below.
            manifestJson.articleSharedResources.put(resource, articleSharedResource);
        }

        _article.setManifestJson(manifestJson);
        // the article's purge blockers (its reader, its pins) now cover the shared resources the manifest names
        _purgeManager.updateSharedResourcePurgeBlockers(_article, false);
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for article %s, %d shared resources", _article.getId(), manifestJson.sharedResources.size());
    }

    /**
     * The worker thread is described by the article id.
     */
    @Override
    public String getThreadDescription() { return _article.getId(); }
}
