/*
 * Turns navigation requests into model objects for the collection screen. getLoadAtFromIntent and
 * getNavToFromIntent read an Intent into a LoadAt or a navto reference.
 * getCollectionElementFromLoadAt then resolves a LoadAt into a CollectionElement, either by
 * querying the database under CollectionElement.DATABASE_LOCK or by building in-memory sideloaded,
 * search or shell-publication structures through EntityFactory. The sideloading and PhoneGap paths
 * also replace the application-wide publication through MainApplication.setPublication. The
 * injected collaborators and the static ArticleViewUtils field must all be set before any method
 * here is called.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils.DirectoryType;
import au.com.nordario.digital.virgindestinations.collectionview.controller.LoadAt.Target;
import au.com.nordario.digital.virgindestinations.collectionview.controller.LoadAt.Type;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.Collection.OpenTo;
import au.com.nordario.digital.virgindestinations.model.CollectionScrollPosition;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LinkDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.PublicationDescriptor;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.search.SearchService;
import au.com.nordario.digital.virgindestinations.utils.DownloadAndParseArticlesJsonOperation;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper for resolving load specifications into collections, collection elements and publications.
 * 
 *
 */
@Singleton
public class CollectionViewUtils{
	/**
	 * The four instance collaborators are assigned only after construction, so none of them may be
	 * used from the constructor.
	 */
	@Inject
	EntityFactory _entityFactory;
	
	@Inject
	SettingsService _settingsService;
	
	@Inject
	OperationFactory _operationFactory;
	
	@Inject
	SearchService _searchService;
	
	/**
	 * This is static and is filled by a separate static injection; getSideloadedArticlesFromFile
	 * reads it, so sideload resolution needs that injection to have run.
	 */
	@Inject 
	static ArticleViewUtils _articleViewUtils;

	@Inject
	public CollectionViewUtils() {
	}
	
	/**
	 * Extracts how to load the activity (that is, what filtered collection to open the collection activity with).  If
	 * the intent has no meaningful extras, the top level content is loaded.
	 * @param intent The activity intent.
	 * @return The load specification extracted from the intent.
	 */
	public LoadAt getLoadAtFromIntent(final Intent intent) {
		// The extras are tested in a fixed priority order: phonegapServer, then sideload_dir, then
		// load_at, then query. The first one present wins and later keys are ignored.
		LoadAt loadAt = null;

		final Bundle extras = intent.getExtras();
		if (extras != null) {
			// If we are sideloading, check if the sideload dir was specified instead of a load specification.
			final Object sideLoadDir = extras.get("sideload_dir");
			// Both extras are cast to String further down, so a value of any other type throws
			// ClassCastException.
			final Object phonegapserver = extras.get("phonegapServer");

			if (phonegapserver != null) {
				// execute returns the parsed article list, so the download finishes on the calling
				// thread before the LoadAt is built.
				DownloadAndParseArticlesJsonOperation op = _operationFactory.createDownloadAndParseArticlesJsonOperation();
				ArrayList<ArticleDescriptor> articles = op.execute((String)phonegapserver) ;
				loadAt = new LoadAt(Type.LOAD_VIA_PHONEGAP_SERVER, (String)phonegapserver, articles) ;
			} else if (sideLoadDir != null) {
				final ArrayList<String> dirs = new ArrayList<String>();
				// A single directory is wrapped in a list because the sideloading LoadAt and
				// getSideloadingArticlesFromExtras work on lists of paths.
				dirs.add((String) sideLoadDir);
				loadAt = new LoadAt(Type.LOAD_VIA_SIDELOADING, dirs);
			} else if (extras.containsKey("load_at")) {
				// Get load at properties that are specified directly in the extras.
				loadAt = (LoadAt)extras.getSerializable("load_at");
			} else if (extras.containsKey("query")) {
				//search
				final String keyword = intent.getStringExtra("query");
				// The cast on null chooses which LoadAt constructor overload is called; the search
				// carries no child target.
				loadAt = new LoadAt(Type.LOAD_VIA_SEARCH, keyword, (Target)null);
			}
		}

		if (loadAt == null) {
			// If there is no meaningful extra, load the load at to load at the top level collection.
			loadAt = new LoadAt(Type.LOAD_VIA_TOP_LEVEL_CONTENT, Integer.valueOf(-1));
		}

		return loadAt;
	}
	
	/**
	 * Extracts a resource URL reference from the intent data that specifies what collection/article to go to.
	 * @param intent The intent to extract from.
	 * @return A reference in the form of navto://collection/[CollectionViewId]/article/[ArticleSetId].
	 */
	public String getNavToFromIntent(Intent intent) {
		String retVal = null;
		String articleId = null;
		String collectionId = null;

		// A null intent, missing data or a scheme not starting with the case-sensitive "dps."
		// prefix all give a null result.
		final Uri uri = intent == null ? null : intent.getData();
		if (uri != null && uri.getScheme() != null && uri.getScheme().startsWith("dps.")) {
			final String entityRef = uri.getQueryParameter("entityRef");
			final String viewRef = uri.getQueryParameter("viewRef");
			if (entityRef != null) {
				// Empty segments are dropped, so a leading slash does not count. For example,
				// "/publication/P/article/a1;v2" splits into [publication, P, article, a1;v2].
				final List<String> entity = Splitter.on('/').omitEmptyStrings().splitToList(entityRef);
				// The reference is used only when it names the configured project; a different
				// project id leaves articleId null.
				if (entity.size() == 4 &&
					entity.get(0).equals("publication") &&
					entity.get(1).equals(_settingsService.getProjectId()) &&
					entity.get(2).equals("article")) {

					// Only the text before the first ';' is kept, so "a1;v2" gives "a1". Splitting
					// always yields at least one element, so get(0) is reached without error.
					articleId = Splitter.on(';').splitToList(entity.get(3)).get(0);
				}
			}
			if (viewRef != null) {
				final List<String> view = Splitter.on('/').omitEmptyStrings().splitToList(viewRef);
				if (view.size() == 4 &&
					view.get(0).equals("publication") &&
					view.get(1).equals(_settingsService.getProjectId()) &&
					view.get(2).equals("view")) {

					collectionId = Splitter.on(';').splitToList(view.get(3)).get(0);
				}
			}

			if (!Strings.isNullOrEmpty(collectionId) || !Strings.isNullOrEmpty(articleId)) {
				retVal = "navto:/";
				if (!Strings.isNullOrEmpty(collectionId)) {
					retVal += "/collection/" + collectionId;
				}
				if (!Strings.isNullOrEmpty(articleId)) {
					retVal += "/article/" + articleId;
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Get the collection element described by the given load specification.
	 * @param loadAt An indication of where to load the collection.
	 * @return The collection element, or null if it could not be resolved.
	 */
	public CollectionElement getCollectionElementFromLoadAt(final LoadAt loadAt) {
		CollectionElement retVal = null;

		final Type type = loadAt.getType();
		// Every type except top-level content is handled in this chain, and each branch builds
		// retVal differently; a type whose own conditions fail falls through to the final error
		// log with a null result.
		if (type != Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
			final int collectionElementId = loadAt.getCollectionElementId();
			final ArrayList<String> sideloadDirs = loadAt.getSideloadDirs();
			final String phonegapserver = loadAt.getPhonegapServer() ;

			// An element-id type carrying id -1 does not match here and ends in the
			// invalid-parameters log branch, not in a database lookup.
			if ( (type == Type.LOAD_VIA_ELEMENT_ID || type == Type.LOAD_VIA_FIND_ELEMENT) && 
				collectionElementId != -1) {
				try {
					// Only the query is held under the lock; the null check and logging run after
					// it is released.
					synchronized (CollectionElement.DATABASE_LOCK) {
						retVal = CollectionElement.getDao().queryForId(collectionElementId);
					}
					if (retVal == null) {
						DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get collectionElement %d", collectionElementId);
					}
				}
				catch (SQLException e) {
					DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Invalid CollectionElementId requested: %s", collectionElementId);
				}
			} else if ((type == Type.LOAD_VIA_GET_ENTITY) || (type == Type.LOAD_VIA_LOCAL_CACHE)) {
				
				// A fresh dummy collection with an empty element list, wrapped in a parentless
				// element, is the whole result for these two types.
				final Collection collection = createDummyCollection(false);
				final ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();
				collection.setSideloadedCollectionElements(collectionElements);
				retVal = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
			} else if (type == Type.LOAD_VIA_SEARCH) {
				//make the parents -- the search collection is the only child of the realcollection
				final Collection realcollection = createDummyCollection(true);
				// This builds two levels: an outer search-flagged dummy collection whose only
				// child element wraps the new search collection, and the returned element wraps
				// the outer collection with a null parent.
				final Collection collection = createSearchCollection(loadAt.getSearchString());
				final ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();
				final CollectionElement newElement = _entityFactory.createCollectionElementForSideloading(realcollection, collection, 0, 0);
				collectionElements.add(newElement);
				realcollection.setSideloadedCollectionElements(collectionElements);
				retVal = _entityFactory.createCollectionElementForSideloading(null, realcollection, 0, 0);
				
			} else if (type == Type.LOAD_VIA_SEARCH_RESULT) {
				//make the parents -- topmost is the realcollection
				final Collection realcollection = createDummyCollection(true);
				//create a collection element to go with it
				final Collection collection = getSearchCollection(loadAt.getSearchString());
				// Unlike the search case, the returned element points directly at the search
				// collection, with the dummy collection as its parent.
				retVal = _entityFactory.createCollectionElementForSideloading(realcollection, collection, 0, 0);
				if (loadAt.getChildTarget() != null) {
					// The child target's name becomes the scroll position, so the screen opens
					// scrolled to that child.
					CollectionScrollPosition pos = new CollectionScrollPosition(loadAt.getChildTarget().name);
					retVal.setScrollPosition(pos, new NavigationController.ScrollDescriptor(this, false), false);
				}
			} else if (type == Type.LOAD_VIA_SIDELOADING && sideloadDirs != null) {
				// This is the same list tested above. When the directories contain no recognised
				// articles, the method logs and returns null.
				final ArrayList<String> sideLoadDirObject = loadAt.getSideloadDirs();
				final List<SideloadedArticle> sideloadedArticles = getSideloadingArticlesFromExtras(sideLoadDirObject);
				if (sideloadedArticles != null && !sideloadedArticles.isEmpty()) {
								
					// Create the fake publication that wraps the collection.
					final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
					collectionDescriptor.openTo = OpenTo.CONTENT_VIEW.parseValue;
					// A random UUID is used for id, href and name, so each call creates a new
					// collection entity instead of reusing an earlier one.
					collectionDescriptor.entityId = UUID.randomUUID().toString();
					collectionDescriptor.selfHref = collectionDescriptor.entityId;
					collectionDescriptor.name = collectionDescriptor.entityId;
					collectionDescriptor.isSideloaded = true;
					
					final PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
					LinkDescriptor linkDescriptor = new LinkDescriptor();
					shellPublicationDescriptor.links = new HashMap<String, LinkDescriptor>();
					linkDescriptor.name = "self";
					linkDescriptor.href = _settingsService.getPublicationHref();				
					final LinkDescriptor latestVersionDescriptor = new LinkDescriptor();
					latestVersionDescriptor.name = "latestVersion";
					latestVersionDescriptor.href = _settingsService.getPublicationHref();
					shellPublicationDescriptor.links.put(linkDescriptor.name, linkDescriptor);
					shellPublicationDescriptor.isShell = false;
					shellPublicationDescriptor.topLevelContent = new HashMap<String, CollectionDescriptor>();
					shellPublicationDescriptor.topLevelContent.put("topLevelContent", collectionDescriptor);
					shellPublicationDescriptor.name = _settingsService.getProjectId();
					shellPublicationDescriptor.publicationId =  _settingsService.getProjectId();
					// The publication entity id is the project id with "urn:" in front, and the
					// same id keys the unversioned reference set below.
					shellPublicationDescriptor.entityId = "urn:" + _settingsService.getProjectId();
					shellPublicationDescriptor.selfHref = _settingsService.getPublicationHref();
					final Publication shellPublication = _entityFactory.getOrCreatePublication(shellPublicationDescriptor);
					
					// The shell publication becomes the application-wide publication, replacing
					// whatever was current before.
					MainApplication.setPublication(_entityFactory.getOrCreateUnversionedReference(shellPublicationDescriptor.entityId, shellPublication));
					final Collection shellCollection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
					final ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();

					// The articles are already sorted by URI, so the index i passed as position
					// follows that sorted order.
					for (int i = 0; i < sideloadedArticles.size(); i++) {
						final SideloadedArticle sideloadedArticle = sideloadedArticles.get(i);
						final ArticleDescriptor articleDescriptor = new ArticleDescriptor();
						// The article name and title come from the last path segment of the
						// article directory.
						articleDescriptor.root = new File(sideloadedArticle.uri.getPath());
						articleDescriptor.entityId = UUID.randomUUID().toString();
						articleDescriptor.selfHref = articleDescriptor.entityId;
						articleDescriptor.isLegacyFolioFormat = sideloadedArticle.isLegacyFolioFormat;
						articleDescriptor.isSideloaded = true;
						articleDescriptor.name = articleDescriptor.root.getName();
						articleDescriptor.title = articleDescriptor.name;
						articleDescriptor.links = new HashMap<String, LinkDescriptor>();
						linkDescriptor = new LinkDescriptor();
						// These link hrefs are relative file names, not full URLs.
						linkDescriptor.href = "manifest.xml";
						articleDescriptor.links.put("articleFolio", linkDescriptor);		
						linkDescriptor = new LinkDescriptor();
						linkDescriptor.href = "Article.xml";
						articleDescriptor.links.put("contentUrl", linkDescriptor);							

						final Article article = _entityFactory.getOrCreateArticle(articleDescriptor);
						collectionElements.add(_entityFactory.createCollectionElementForSideloading(shellCollection, article, 0, i));
					}

					shellCollection.setSideloadedCollectionElements(collectionElements);
					retVal = _entityFactory.createCollectionElementForSideloading(null, shellCollection, 0, 0);
				} else {
					DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get article list from the activity extras or from the model.");
				}
			} else if (type == Type.LOAD_VIA_PHONEGAP_SERVER) {
				// An empty or null descriptor list leaves retVal null without logging, unlike the
				// sideloading branch.
				final ArrayList<ArticleDescriptor> articlesDescriptors = loadAt.getArticleDescriptors();
				if (articlesDescriptors != null && !articlesDescriptors.isEmpty()) {
					final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
					collectionDescriptor.openTo = OpenTo.CONTENT_VIEW.parseValue;
					collectionDescriptor.entityId = UUID.randomUUID().toString();
					collectionDescriptor.selfHref = collectionDescriptor.entityId;
					collectionDescriptor.name = collectionDescriptor.entityId;
					collectionDescriptor.isSideloaded = true;
					
					final PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
					LinkDescriptor linkDescriptor = new LinkDescriptor();
					shellPublicationDescriptor.links = new HashMap<String, LinkDescriptor>();
					linkDescriptor.name = "self";
					linkDescriptor.href = _settingsService.getPublicationHref();				
					final LinkDescriptor latestVersionDescriptor = new LinkDescriptor();
					latestVersionDescriptor.name = "latestVersion";
					latestVersionDescriptor.href = _settingsService.getPublicationHref();
					shellPublicationDescriptor.links.put(linkDescriptor.name, linkDescriptor);
					shellPublicationDescriptor.isShell = false;
					shellPublicationDescriptor.topLevelContent = new HashMap<String, CollectionDescriptor>();
					shellPublicationDescriptor.topLevelContent.put("topLevelContent", collectionDescriptor);
					shellPublicationDescriptor.name = _settingsService.getProjectId();
					shellPublicationDescriptor.publicationId =  _settingsService.getProjectId();
					shellPublicationDescriptor.entityId = "urn:" + _settingsService.getProjectId();
					shellPublicationDescriptor.selfHref = _settingsService.getPublicationHref();
					final Publication shellPublication = _entityFactory.getOrCreatePublication(shellPublicationDescriptor);
					
					MainApplication.setPublication(_entityFactory.getOrCreateUnversionedReference(shellPublicationDescriptor.entityId, shellPublication));
					final Collection shellCollection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
					final ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();

					for (int i = 0; i < articlesDescriptors.size(); i++) {
						// The descriptors held by the LoadAt are changed in place, and their links
						// map is replaced.
						final ArticleDescriptor articleDescriptor = articlesDescriptors.get(i);
						articleDescriptor.isLegacyFolioFormat = false;
						articleDescriptor.isSideloaded = true;
						articleDescriptor.isParsed = true;
						articleDescriptor.isTrustedContent = true;
						articleDescriptor.isServedFromPhoneGap = true;
						articleDescriptor.links = new HashMap<String, LinkDescriptor>();
						
						linkDescriptor = new LinkDescriptor();
						linkDescriptor.href = "http://" + phonegapserver + "/" + articleDescriptor.name + "/" ;
						articleDescriptor.links.put("contentUrl", linkDescriptor);		
										
						final Article article = _entityFactory.getOrCreateArticle(articleDescriptor);
						collectionElements.add(_entityFactory.createCollectionElementForSideloading(shellCollection, article, 0, i));
					}

					shellCollection.setSideloadedCollectionElements(collectionElements);
					retVal = _entityFactory.createCollectionElementForSideloading(null, shellCollection, 0, 0);
				}		
				
			} else {
				DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "CollectionFragment.getCollectionElementIntent: invalid LoadAt parameters");
			}
		} else {
			// For top-level content, a stored element id is tried first; -1 or a failed lookup
			// leads to the publication fallback below.
			if (loadAt.getCollectionElementId() != -1) {
				synchronized (CollectionElement.DATABASE_LOCK) {
					try {
						retVal = CollectionElement.getDao().queryForId(loadAt.getCollectionElementId());
						DpsLog.d(DpsLogCategory.DATABASE, "topLevelContent loatAt.getElementId() == (%s) id(%s) ",
								loadAt.getCollectionElementId(), retVal == null ? null : retVal.getId());
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Invalid CollectionElementId requested: %s", loadAt.getCollectionElementId());
					}
				}			
			}
			
			// A null result here covers a missing id, a row that is not found, and a query that
			// threw SQLException.
			if (retVal == null) {
				final Publication pub = MainApplication.getPublication().getCurrent();
				retVal = pub.getTopLevelContent();
				if (retVal != null) {
					// The resolved id is written back into loadAt, so a later call with the same
					// LoadAt goes straight to the database lookup.
					loadAt.setCollectionElementId(retVal.getId());
				}
			}
		}

		return retVal;
	}
	
	/**
	 * Get the publication from the load specification if there is a publication contained in it.
	 * @param loadAt An indication of where to load the collection.
	 * @return A reference to the publication, or null if there is none.
	 */
	public UnversionedReference<Publication> getPublicationFromLoadAt(final LoadAt loadAt) {
		UnversionedReference<Publication> publicationRef = null;

		final String publicationId = loadAt.getPublicationId();
		// A LoadAt without a publication id gives null.
		if (publicationId != null) {
			Publication publication;
			synchronized (Publication.DATABASE_LOCK) {
				try {
					publication = Publication.getDao().queryForId(publicationId);
				} catch (SQLException e) {
					// A database error returns null, the same result as a publication that is not
					// found, and nothing is logged.
					return null;
				}
			}
			if (publication != null) {
				// The reference is created outside the lock, because only the DAO query needs it.
				publicationRef = _entityFactory.getOrCreateUnversionedReference(publication.getEntityId(), publication);
			}
		}

		return publicationRef;
	}
	
	/**
	 * Get the top level collection element from the load specification if there is one contained in it.
	 * @param loadAt An indication of where to load the collection.
	 * @return The top level collection element, or null if there is none.
	 */
	public CollectionElement getTopLevelCollectionElementFromLoadAt(final LoadAt loadAt) {
		CollectionElement topLevelCollectionElement = null;
		
		final Integer topLevelCollectionElementId = loadAt.getTopLevelCollectionElementId();
		// A null id or a row that is not found gives null.
		if (topLevelCollectionElementId != null) {
			synchronized (CollectionElement.DATABASE_LOCK) {
				try {
					topLevelCollectionElement = CollectionElement.getDao().queryForId(topLevelCollectionElementId);
				} catch (SQLException e) {
					// An unreadable element is treated as missing.
				}
			}
		}

		return topLevelCollectionElement;
	}
	
	/**
	 * Create a "dummy" Collection for sideloaded articles
	 * @param isSearch Whether the collection holds search content.
	 * @return The dummy collection.
	 */
	private Collection createDummyCollection(boolean isSearch) {
		final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
		collectionDescriptor.openTo = OpenTo.CONTENT_VIEW.parseValue;
		collectionDescriptor.entityId = UUID.randomUUID().toString();
		collectionDescriptor.selfHref = collectionDescriptor.entityId;
		collectionDescriptor.name = collectionDescriptor.entityId;
		collectionDescriptor.isSideloaded = true;
		collectionDescriptor.isSearch = isSearch;
		
		return _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
	}
	
	/**
	 * Builds a shell search collection whose href comes from the search service for the keyword.
	 * It goes through createSearch, not getOrCreateFilteredCollection, and gets a random id and
	 * name.
	 */
	private Collection createSearchCollection(String keyword) {
		final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
		collectionDescriptor.isShell = true;
		collectionDescriptor.entityId = UUID.randomUUID().toString();
		collectionDescriptor.selfHref = _searchService.getSearchHref(keyword);
		collectionDescriptor.name = collectionDescriptor.entityId;
		collectionDescriptor.isSearch = true;
		collectionDescriptor.searchKeyword = keyword;
		
		return _entityFactory.createSearch(collectionDescriptor);
	}
	
	/**
	 * Unlike createSearchCollection, this sets no entity id, name or shell flag. It passes only
	 * the search href and keyword to getOrCreateFilteredCollection.
	 */
	private Collection getSearchCollection(String keyword) {
		final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
		collectionDescriptor.selfHref = _searchService.getSearchHref(keyword);
		collectionDescriptor.isSearch = true;
		collectionDescriptor.searchKeyword = keyword;
		
		return _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
	}
	
	/**
	 * Get the sideloaded articles and collections. 
	 * @param dirObject The sideload directory, which might be a single un sorted directory or an arraylist.
	 * @return A list of the articles sideloaded.  If the sideload directory is null, the list will be null.
	 */
	private List<SideloadedArticle> getSideloadingArticlesFromExtras(final Object dirObject) {
		ArrayList<SideloadedArticle> sideloadedArticles = null;

		if (dirObject == null) {
			DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Sideload directory was null");
		} else {
			sideloadedArticles = new ArrayList<SideloadedArticle>();

			if (dirObject instanceof ArrayList<?>) {
				// If the sideload directory is a List, add all subdirectories and files to a common list.
				final ArrayList<String> dirs = (ArrayList<String>) dirObject;
				for (final Object object : dirs) {
					final File file = new File(object.toString());
					sideloadedArticles.addAll(getSideloadedArticlesFromFile(file));
				}
			} else {
				final File file = new File(dirObject.toString());
				sideloadedArticles.addAll(getSideloadedArticlesFromFile(file));
			}

			// Sorting uses SideloadedArticle.compareTo, so articles from all directories are
			// merged into one URI-ordered list.
			Collections.sort(sideloadedArticles);
		}

		return sideloadedArticles;
	}

	/**
	 * Get the sideloaded articles from a file or directory. 
	 * @param file The file or directory to get the description of the article or articles from.
	 * @return A list of the articles found in the file or articles in the case of a directory of articles.  An empty
	 * list if the file is not an article or directory of articles.
	 */
	private List<SideloadedArticle> getSideloadedArticlesFromFile(final File file) {
		final DirectoryType directoryType = _articleViewUtils.getSideloadedDirectoryType(file);
		final ArrayList<SideloadedArticle> sideLoadedArticles = new ArrayList<SideloadedArticle>();

		switch (directoryType) {
		case FOLIO_ARTICLE:
		case JUPITER_ARTICLE:
			// For a single article in a directory, just create a sideloaded article for it.
			final Uri articleRoot = Uri.fromFile(file);
			// A folio article is marked as legacy folio format; a Jupiter article is not.
			sideLoadedArticles.add(new SideloadedArticle(articleRoot, directoryType == DirectoryType.FOLIO_ARTICLE));
			break;

		case ARTICLE_COLLECTION:
			// If the content root is a directory of articles, create a sideloaded article for each of the articles
			// in the directory.  We only check one subdirectory deep (i.e., not recursively).
			final File[] subDirs = file.listFiles();
			if (null != subDirs ) {
				for (final File subDir : subDirs) {
					switch (_articleViewUtils.getSideloadedDirectoryType(subDir)) {
					case FOLIO_ARTICLE:
						sideLoadedArticles.add(new SideloadedArticle(Uri.fromFile(subDir), true));
						break;

					case JUPITER_ARTICLE:
						sideLoadedArticles.add(new SideloadedArticle(Uri.fromFile(subDir), false));
						break;

					// Subdirectories that are themselves collections or unrecognised are skipped,
					// so nesting deeper than one level is never read.
					default:
						break;
					}
				}
			}

			break;

		default:
			break;
		}

		return sideLoadedArticles;
	}

	/**
	 * A wrapper class for an article Uri and whether it is a folio or not.
	 * 
	 *
	 */
	private final class SideloadedArticle implements Comparable<SideloadedArticle> {
		public final Uri uri;
		public final boolean isLegacyFolioFormat;

		public SideloadedArticle(final Uri uri, final boolean isLegacyFolioFormat) {
			this.uri = uri;
			this.isLegacyFolioFormat = isLegacyFolioFormat;
		}

		@Override
		public int compareTo(SideloadedArticle another) {
			return uri.compareTo(another.uri);
		}
	}

}
