package au.com.nordario.digital.virgindestinations.collectionview.controller;

import android.net.Uri;

import au.com.nordario.digital.virgindestinations.articlemodel.HtmlAsset;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.enums.AccessState;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleManifestDescriptor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleViewUtils {

    public enum DirectoryType {
        ARTICLE_COLLECTION,
        FOLIO_ARTICLE,
        JUPITER_ARTICLE,
        NONE
    }
    
    @Inject
    public ArticleViewUtils() {        
    }
    
    public boolean isHtmlArticle(ContentElement<?> contentElement) {
    	return isJupiterHtmlArticle(contentElement) || isLegacyHtmlArticle(contentElement);
    }
    
    /**
     * Articles served from PhoneGap count as HTML without looking at the manifest; otherwise a
     * missing manifest means not HTML.
     */
    public boolean isJupiterHtmlArticle(ContentElement<?> content) {
    	if (content instanceof Article) {
    		Article article = (Article)content;
    		if (article.isServedFromPhoneGap()) {
    			return true;
    		} else {
    			ArticleManifestDescriptor descriptor = article.getManifest();
    			return descriptor != null && descriptor.isHtmlIndexType();
    		}
    	} else {
    		return false;
    	}
    }
    
    /**
     * A legacy HTML article is exactly one tile whose content is an HtmlAsset; zero or several
     * tiles never qualify.
     */
    public boolean isLegacyHtmlArticle(ContentElement<?> content) {
    	if (!(content instanceof Article)) {
    		return false;
    	}  
    	
    	Article article = ((Article)content);
    	List<Tile> tiles = article.getTiles();
    	return tiles.size() == 1 && tiles.get(0).getTileData().content instanceof HtmlAsset;
    }
    
    /**
     * Checks sources in the same order as the predicates above: PhoneGap href, then the manifest
     * index under the article root, then the single HTML tile. Returns null when none apply.
     */
    public Uri getHtmlArticleUri(Article article) {
    	if (article.isServedFromPhoneGap()) {
			return Uri.parse(article.getContentHref());
        } 

		ArticleManifestDescriptor descriptor = article.getManifest();
    	if (descriptor != null && "text/html".equals(descriptor.indexType)) {
    		File file = new File(article.getRoot(), descriptor.indexHRef);
    		return Uri.fromFile(file);
    	}
    	
    	List<Tile> tiles = article.getTiles();
    	if (tiles.size() == 1 && tiles.get(0).getTileData().content instanceof HtmlAsset) {
    		File file = new File(article.getRoot(), tiles.get(0).getTileData().content.source);
    		return Uri.fromFile(file);
    	}
    	
    	return null;
    }
    
    /**
     * Classifies a sideloaded folder by manifest names, compared case-insensitively: a top-level
     * manifest.xml wins, then a top-level Folio.xml with no Folio.xml one level down, then
     * manifests found in subfolders mark a collection.
     */
    public DirectoryType getSideloadedDirectoryType(File directory) {

        boolean jupiterManifest = false;
        boolean numericFolioManifest = false;
        boolean foundNumericFolioManifest = false;
        boolean foundNumericJupiterManifest = false;

        String manifest1 = "Folio.xml";
        String manifest2 = "manifest.xml";
        File[] files = directory.listFiles();

        
        // listFiles returns null when the path is not a readable directory; that case falls
        // through to NONE.
        if(files != null) {
            for (File file : files) {

                if(file != null) {
	            	
	            	if(manifest2.compareToIgnoreCase(file.getName()) == 0) {
	            		jupiterManifest = true;
	            		continue;
	            	}
	    	
	            	if(manifest1.compareToIgnoreCase(file.getName()) == 0) {
	            		numericFolioManifest = true;
	            		continue;
	            	}
                    
	            	// Only one level of subfolders is scanned, and files already matched as a
	            	// manifest are never descended into.
	            	if (file.isDirectory()) {
	                    
                    	File[] subfiles = file.listFiles();
                    	if (subfiles != null) {
                    		for (File subfile : subfiles) {
                                if(subfile != null) {
                                    if (!foundNumericFolioManifest && manifest1.compareToIgnoreCase(subfile.getName()) == 0) {
                                        foundNumericFolioManifest = true;
                                    }
                                    else if (!foundNumericJupiterManifest && manifest2.compareToIgnoreCase(subfile.getName()) == 0) {
                                    	foundNumericJupiterManifest = true;
                                    }
                                }
                    		}
                    	}
                    }
                }
            }
        }
        
        if (jupiterManifest) {
        	return DirectoryType.JUPITER_ARTICLE;
        }
        
        // A top-level Folio.xml alone is a single article; a Folio.xml in a subfolder as well
        // turns the folder into a collection.
        if (numericFolioManifest && !foundNumericFolioManifest) {
        	return DirectoryType.FOLIO_ARTICLE;
        }

        // Subfolder manifests without any top-level manifest still count as a collection, e.g.
        // root/a/manifest.xml.
        if (foundNumericJupiterManifest || (numericFolioManifest && foundNumericFolioManifest)) {
        	return DirectoryType.ARTICLE_COLLECTION;
        }

        return DirectoryType.NONE;
    }
    
    /**
     * Determines if content must be refreshed before the article can be shown:
     * either the article metadata, or entitlements that have to be fetched synchronously.
     * 
     * @param article The article that is to be opened.
     * @param collection The collection from which the article was opened.
     * @return true if an update operation is required.
     */
    public boolean needsUpdateOperation(Article article, Collection collection) {
    	// Operator precedence makes this refresh || (synchronous && entitlement); both entitlement
    	// checks must be true for them to force an update.
    	return needsRefresh(article) || // Refresh article metadata
    			needsSynchronousEntitlementRefresh(collection, article) && // Collection doesn't have entitlements, requiring a wait for a network operation
    			needsEntitlementRefresh(article); // Need specific entitlements for the article, requiring a wait for a network operation
    }
    
    /**
     * Only shells that were not sideloaded need metadata; sideloaded content is never refreshed
     * here.
     */
    public boolean needsRefresh(ContentElement content) {
    	return content.isShell() && !content.isSideloaded();
    }
    
    /**
     * Determines if we need to refresh entitlements for specific content.
     * 
     * @param content Either an article or a collection.
     * @return true if the entitlements need to be refreshed.
     */
    public boolean needsEntitlementRefresh(ContentElement content) {
	    // Collections and articles are the only accepted content types; anything else throws.
	    if (content instanceof Collection) {
	    	return !content.hasEntitlement();
	    } else if (content instanceof Article) {
	        // An article needs entitlements unless it is sideloaded, free, or already entitled.
	        return content.isSideloaded() || 
	               ((Article) content).getAccessState() == AccessState.FREE ||
	               content.hasEntitlement() ?
	               	   false:
	               	   true;
	    } else {
	    	throw new IllegalArgumentException("Unexpected ContentElement " + content);
	    }
    }
    
    /**
     * Determines if we need to refresh entitlements for specific content.
     * If a background task is started to refresh them instead, returns false. 
     * 
     * @param collection The containing collection
     * @param article The article that is to be opened
     * @return Whether the article requires an entitlement refresh. If true, the
     * refresh is not done in the background, so would need to be fetched synchronously.  
     */
    public boolean needsSynchronousEntitlementRefresh(Collection collection, Article article) {
    	boolean needsEntitlementRefresh = needsEntitlementRefresh(collection);
    	if (needsEntitlementRefresh) {
    		if (article.getAccessState() == AccessState.FREE) {
	    		DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s", collection.getId());
	    		_executor.execute(new Runnable() {
					@Override
					public void run() {
			    		collection.refreshEntitlements();
					}
	    		});
	    		return false;
    		} else {
    			return true;
    		}
    	} else {
    		return false;
    	}
    }
    
    /**
     * Filled in by field injection after construction, so it is null inside the constructor.
     */
    @Inject
    BackgroundExecutor _executor;
}
