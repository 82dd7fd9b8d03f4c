/*
 * Parses an article's manifest.xml into an ArticleManifestDescriptor and stores it on the article;
 * when the article already has a manifest, nothing is done. For an article that is not installed,
 * it first reads the manifests of other versions of the same entity, which it gets from
 * DatabaseUtils. It indexes their resources by href and md5 and copies any matching file that is
 * missing from this article's folder. Each other version is registered as a purge blocker with
 * PurgeManager while this runs and is unregistered afterwards. If anything was copied, the
 * article's purgeable size is recomputed. _purgeManager is set by field injection, so it must be
 * in place before doWork reaches the reuse step.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleManifestXmlReader;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleManifestDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.Resource;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestXmlParseOperation extends Operation<OperationProgress> {

	private final Article _article;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;
	private final StreamFactory _streamFactory;
	private final ArticleManifestXmlReader _articleManifestXmlReader;	
	/**
	 * Set by injection after construction; it is only used while resources are reused from other
	 * versions.
	 */
	@Inject PurgeManager _purgeManager;
	
	public ManifestXmlParseOperation(Article article, FileUtils fileUtils,
                                     DatabaseUtils databaseUtils, StreamFactory streamFactory, ArticleManifestXmlReader articleManifestXmlReader)
    {
        super(true);

        _isCancelable = true;
        _article = article;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;
        _streamFactory = streamFactory;
        _articleManifestXmlReader = articleManifestXmlReader;
    }

    @Override
    public void doWork()
    	throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_article));
        // A non-null manifest turns the whole operation into a no-op, so running it again does not
        // re-read the file.
        if (_article.getManifest() == null) {
            String basePath = _article.getRoot().getAbsolutePath();
            DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning manifest parse for article %s at path %s", _article.getId(), basePath);

            // The manifest is always read from the article root, e.g. root /data/v2 gives
            // /data/v2/manifest.xml.
            File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);
            ArticleManifestDescriptor manifest = _articleManifestXmlReader.readArticleManifestXml(isManifestXml);

            // reuse matching resources from other versions of the same entity
            if(!_article.isInstalled(false)) {
                handleResourceFromOtherVersionIfAny(manifest, _article);
            }

            // For HTML index manifests, every listed resource also becomes a shared resource, in
            // the resource map's iteration order.
            if (manifest.isHtmlIndexType()) {
                Collection<Resource> resources = manifest.resources.values();
                manifest.sharedResources = resources.toArray(new Resource[resources.size()]);
            }

            // The manifest is stored last. If any earlier step throws, the article keeps a null
            // manifest and a later run parses it again.
            _article.setManifest(_key, this, manifest);

            DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed manifest parse for article %s at path %s", _article.getId(), basePath);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_article));
        }
    }

    @Override
    public String getThreadDescription()
    {
    	return _article.getId();
    }

    /**
     * Copies files into this article from other versions when both href and md5 match. Nothing
     * happens if the manifest lists no resources or no other versions come back. The index is
     * built from every prior article before any resource is checked.
     */
    private void handleResourceFromOtherVersionIfAny(ArticleManifestDescriptor manifest, Article article)
    {
        if(manifest.resources  != null  &&  !manifest.resources.isEmpty())
        {
            // The index maps href to md5 to the resource with its article root, e.g.
            // {images/a.png: {X: (resource, /data/v1)}}.
            HashMap<String, HashMap<String, ResourceWithBasePath>> priorResourceMap = new HashMap<String, HashMap<String, ResourceWithBasePath>>();
            List<Article> priorArticles =  _databaseUtils.getOtherVersionArticles(article.getEntityId(), article.getId());

            if(priorArticles  !=  null  &&  !priorArticles.isEmpty())
            {
                // add each of these articles' resources to the resourceMap for fast access
                for(Article priorArticle : priorArticles)
                {
                    // Blocking purge keeps each other version's files on disk while its manifest
                    // is read and files are copied; the loop below releases them.
                    _purgeManager.registerPurgeBlocker(priorArticle, this, false);
                    updateOtherResourceMap(priorResourceMap, priorArticle);
                }

                boolean copied = false;
                // With |=, copyOtherResourceIfMatch runs for every resource even after one copy
                // succeeds, and copied stays true once it is set.
                for(Resource resource : manifest.resources.values())
                    copied |= copyOtherResourceIfMatch(priorResourceMap, resource, article);

                for(Article priorArticle : priorArticles)
                    _purgeManager.unregisterPurgeBlocker(priorArticle, this, false, false);

                // The purgeable size changes only when files were added, so it is recomputed only
                // then.
                if (copied) {
                    _purgeManager.updatePurgeableSize(_article);
                }
            }
        }
    }

    /**
     * Adds every resource in one other article's manifest.xml to map, keyed by href and then md5.
     * If two articles list the same href and md5, the first one added is kept. A different md5
     * under the same href gets its own entry. Example: v1 lists a.png with md5 X, and v2 lists
     * a.png with X and b.png with Y; the result is {a.png: {X: v1}, b.png: {Y: v2}}. Any
     * exception, such as a missing manifest, is logged and only this article is skipped.
     */
    private void updateOtherResourceMap(HashMap<String, HashMap<String, ResourceWithBasePath>> map, Article article)
    {
        try {
            // put all resources listed in the other manifest into the map for quick access
            String basePath = article.getRoot().getAbsolutePath();
            File otherManifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            InputStream isManifestXml = _streamFactory.createFileInputStream(otherManifestXmlFile);
            ArticleManifestDescriptor otherManifestDesc = _articleManifestXmlReader.readArticleManifestXml(isManifestXml);
            if(otherManifestDesc  !=  null  &&  otherManifestDesc.resources != null)
            {
                for(Resource resource: otherManifestDesc.resources.values())
                {
                    // The root is kept with the resource because copyOtherResourceIfMatch rebuilds
                    // the source path from it.
                    ResourceWithBasePath resourceWithBasePath = new ResourceWithBasePath(resource, basePath);

                    HashMap<String, ResourceWithBasePath> hRefEntry = map.get(resource.href);
                    if(hRefEntry  !=  null)
                    {
                        ResourceWithBasePath md5Entry = hRefEntry.get(resource.md5);
                        if(md5Entry == null)
                            hRefEntry.put(resource.md5, resourceWithBasePath);
                    }
                    else
                    {
                        map.put(resource.href, new HashMap<String, ResourceWithBasePath>());
                        map.get(resource.href).put(resource.md5, resourceWithBasePath);
                    }
                }
            }
        } catch (Exception e) {
            DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "updateOtherResourceMap failed on %s", article.getId());
        }
    }

    /**
     * Copies one resource from another version only when all of these hold: the target file is
     * absent, the index has the same href and md5, and the source file exists with the byte length
     * that the other manifest records. It returns true only if that copy finished without an
     * IOException.
     */
    private boolean copyOtherResourceIfMatch(
            HashMap<String, HashMap<String, ResourceWithBasePath>> map,
            Resource currentResource, Article currentArticle)
    {
        String currentArticleBasePath = currentArticle.getRoot().getAbsolutePath();
        // Target path is this article's root plus the href, e.g. /data/v2 + / + images/a.png.
        File toFile = _fileUtils.createFile(currentArticleBasePath + File.separatorChar + currentResource.href);
        boolean copied;

        // if the file already exists, there is no need to copy
        if(toFile.exists())
            copied = false;
        else
        {
            copied = false;
            HashMap<String, ResourceWithBasePath> hRefEntry = map.get(currentResource.href);
            if(hRefEntry  !=  null)
            {
                ResourceWithBasePath md5Entry = hRefEntry.get(currentResource.md5);
                if(md5Entry != null)
                {
                    String otherArticleBasePath = md5Entry.basePath;
                    // The source uses the other article's root with the same href, e.g.
                    // /data/v1/images/a.png.
                    File fromFile = _fileUtils.createFile(otherArticleBasePath + File.separatorChar + md5Entry.resource.href);
                    try
                    {
                        if(fromFile.exists())
                        {
                            // A source file whose size differs from the length recorded in the
                            // manifest is not reused.
                            if(fromFile.length() ==  md5Entry.resource.length)
                            {
                                // Folders named in the href may not exist yet under this article's
                                // root, so they are created before copying.
                                toFile.getParentFile().mkdirs();
                                _fileUtils.copy(fromFile, toFile);
                                copied = true;
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // A failed copy is only logged, and copied stays false.
                        DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to copy %s to %s", fromFile.toString(), toFile.toString());
                    }
                }
            }
        }

        return copied;
    }

    /**
     * Pairs a resource with the root path of the article whose manifest listed it.
     */
    private static class ResourceWithBasePath
    {
        public ResourceWithBasePath(Resource resource, String basePath) {
            super();
            this.basePath = basePath;
            this.resource = resource;
        }

        public final String basePath;
        public final Resource resource;
    }
}
