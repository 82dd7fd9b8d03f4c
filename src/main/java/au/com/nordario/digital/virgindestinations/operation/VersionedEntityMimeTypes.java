/*
 * Maps model entities to versioned media-type strings, each a type+json name with a version
 * parameter. getMimeType tests the entity's class in a fixed order and returns the matching static
 * constant. For collections it also tells search collections apart from ordinary view collections.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Banner;
import au.com.nordario.digital.virgindestinations.model.CardTemplate;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.Entity;
import au.com.nordario.digital.virgindestinations.model.Layout;
import au.com.nordario.digital.virgindestinations.model.Publication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Global singleton containing all versioned entity type
 */

@Singleton
public class VersionedEntityMimeTypes {

    /**
     * The constants are static, so every instance of this singleton returns the same values and
     * the instance itself holds no state.
     */
    public static String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
    public static String VIEW = "application/vnd.adobe.view+json; version=1";
    public static String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=1";
    public static String LAYOUT = "application/vnd.adobe.layout+json; version=1";
    public static String ARTICLE = "application/vnd.adobe.article+json; version=1";
    public static String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
    public static String BANNER = "application/vnd.adobe.banner+json; version=1";
    public static String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
    public static String SEARCH = "application/vnd.adobe.search+json; version=1";


    @Inject
    public VersionedEntityMimeTypes() {
    }

    /**
     * Branches are tried in order and the first instanceof match wins. For example, a Collection
     * whose isSearch() returns true yields SEARCH, while any other Collection yields VIEW. A null
     * entity, or a type not listed, fails every test; it gets an error logged under the MODEL
     * category and the method returns null, so callers must handle a null result.
     */
    public String getMimeType(Entity entity) {
        String mimeType = null;

        if (entity instanceof Publication) {
            mimeType = PUBLICATION;
        } else if (entity instanceof Collection) {
            if (((Collection)entity).isSearch()){
                mimeType = SEARCH;
            } else {
                mimeType = VIEW;
            }

        } else if (entity instanceof Layout) {
            mimeType = LAYOUT;
        } else if (entity instanceof Article) {
            mimeType = ARTICLE;
        } else if (entity instanceof Banner) {
            mimeType = BANNER;
        } else if (entity instanceof CardTemplate) {
            mimeType = CARD_TEMPLATE;
        } else {
            // WE SHOULD NEVER GET HERE
            DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found");
        }
        return mimeType;
    }
}
