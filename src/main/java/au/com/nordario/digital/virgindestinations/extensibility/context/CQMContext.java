/*
 * Cordova plugin that answers page-script queries about the content shown in its web view. execute
 * dispatches on the action name. getInfo builds a JSON description of the view type, its entity,
 * its collection and the neighbouring entities at the collection's scroll position. The three
 * image actions look an entity up by id, fetch a sized image through Glide into the local cache
 * and return a file URI or a numeric error code. initialize must run before execute, because it
 * captures the web-view context and injects SettingsService and NetworkUtils.
 */
package au.com.nordario.digital.virgindestinations.extensibility.context;

import android.net.Uri;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.content.HtmlAssetView;
import au.com.nordario.digital.virgindestinations.content.overlays.web.WebOverlayView;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.extensibility.CQMCordovaPlugin;
import au.com.nordario.digital.virgindestinations.glide.DpsGlideUrl;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.CollectionScrollPosition;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.DynamicSizedImageHref;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.webview.DpsAbstractWebView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMContext extends CQMCordovaPlugin {
    // TI error code
    private static final int UNKNOWN_ERROR = 0;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR = 11;
    private static final int ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR = 40;
    /**
     * Defined as one above the entity-not-found code, which gives 41.
     */
    private static final int ENTITY_IMAGE_NETWORK_ERROR = ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR + 1;
    private static final int ENTITY_IMAGE_NOT_FOUND_ERROR = 50;

    /**
     * Action names accepted by execute; any other name makes it return false.
     */
    private static final String GET_INFO = "getInfo";
    private static final String GET_THUMBNAIL_IMAGE = "getThumbnailImage";
    private static final String GET_BACKGROUND_IMAGE = "getBackgroundImage";
    private static final String GET_SOCIAL_SHARING_IMAGE = "getSocialSharingImage";

    /**
     * Null until the inject call in initialize fills them.
     */
    @Inject SettingsService _settingsService;
    @Inject NetworkUtils _networkUtils;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Fills the @Inject fields through the application object graph, which uses the CQMContext
        // binding's injectMembers.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (GET_INFO.equals(action)) {
            JSONObject ret = new JSONObject();

            String cardType;

            // The type follows the concrete web view class: article views first, then web
            // overlays, with anything else treated as a card.
            DpsAbstractWebView webView = _dpsWebViewContext.getDpsAbstractWebView();
            if (webView instanceof HtmlAssetView) {
                cardType = "article";
            }
            else if (webView instanceof WebOverlayView) {
                cardType = "overlay";
            }
            else {
                cardType = "card";
            }

            ret.put("type", cardType);
            ret.put("entity", entityToJSON(_dpsWebViewContext.getContentElement()));
            ret.put("collection", entityToJSON(_dpsWebViewContext.getCollectionContext().getCollection()));

            ContentElement<?> nextEntity = null;
            ContentElement<?> previousEntity = null;
            // The cast requires the collection element's scroll position to be a
            // CollectionScrollPosition; any other type throws ClassCastException here.
            CollectionScrollPosition scroll = (CollectionScrollPosition) _dpsWebViewContext.getCollectionContext().getCollectionElement().getScrollPosition();
            int index = scroll.getFocusIndex();
            List<CollectionElement> elements = scroll.getViewableElements();
            // Neighbours are the elements on either side of the focus index. For example, with 3
            // elements and index 2 there is no next entity, because size 3 is not greater than 3,
            // and the previous entity is element 1. A null list leaves both null.
            if (elements != null) {
                if (elements.size() > index + 1) {
                    nextEntity = elements.get(index + 1).getContentElement();
                }
                if (index > 0) {
                    previousEntity = elements.get(index - 1).getContentElement();
                }
            }
            // In org.json, putting a null value removes the key, so a missing neighbour leaves its
            // key out instead of sending JSON null.
            ret.put("nextEntity", entityToJSON(nextEntity));
            ret.put("previousEntity", entityToJSON(previousEntity));

            callbackContext.success(ret);
            return true;
        } else if (GET_THUMBNAIL_IMAGE.equals(action)) {
            // get entity id
            String entityId = args.getString(2);
            // get size
            int width = args.getInt(0);
            // Arguments arrive as [width, height, entityId]. A missing or non-numeric value makes
            // getInt throw JSONException out of execute.
            int height = args.getInt(1);

            // getEntity returns null both for an unknown id and for a failed query, and both are
            // reported as code 40.
            ContentElement<?> entity = getEntity(entityId);
            if (entity != null) {
                DynamicSizedImageHref href = entity.getDynamicThumbnailHref();
                // getImage blocks the thread that called execute until the download finishes or
                // fails.
                File cachedImage = getImage(href, entity, width, height);
                if (cachedImage != null) {
                    Uri imageUri = Uri.fromFile(cachedImage);
                    callbackContext.success(imageUri.toString());
                }
                else {
                    // A null image is reported as a network error when offline and as not found
                    // when online. The check runs after the fetch, so it reflects connectivity at
                    // that moment.
                    if (!_networkUtils.isOnline()) {
                        callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                    } else {
                        // Image not found
                        callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                    }

                }
            } else {
                callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
            }
            return true;
        } else if (GET_BACKGROUND_IMAGE.equals(action)) {
            // get entity id
            String entityId = args.getString(2);
            // get size
            int width = args.getInt(0);
            int height = args.getInt(1);

            ContentElement<?> entity = getEntity(entityId);
            // Background images come only from collections; other entity types get code 11.
            if(!(entity instanceof Collection)) {
                callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                return true;
            }
            if (entity != null) {
                DynamicSizedImageHref href = ((Collection)entity).getDynamicBackgroundHref();
                File cachedImage = getImage(href, entity, width, height);
                if (cachedImage != null) {
                    Uri imageUri = Uri.fromFile(cachedImage);
                    callbackContext.success(imageUri.toString());
                }
                else {
                    if (!_networkUtils.isOnline()) {
                        callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                    } else {
                        // Image not found
                        callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                    }

                }
            } else {
                callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
            }
            return true;
        } else if (GET_SOCIAL_SHARING_IMAGE.equals(action)) {
            // get entity id
            String entityId = args.getString(2);
            // get size
            int width = args.getInt(0);
            int height = args.getInt(1);

            ContentElement<?> entity = getEntity(entityId);
            if(!(entity instanceof Collection)) {
                callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
            }
            if (entity != null) {
                // This uses the ContentElement getter, so unlike the background branch it needs no
                // cast.
                DynamicSizedImageHref href = entity.getDynamicSocialSharingImageHref();
                File cachedImage = getImage(href, entity, width, height);
                if (cachedImage != null) {
                    Uri imageUri = Uri.fromFile(cachedImage);
                    callbackContext.success(imageUri.toString());
                }
                else {
                    if (!_networkUtils.isOnline()) {
                        callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                    } else {
                        // Image not found
                        callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                    }

                }
            } else {
                callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
            }
            return true;
        }
        // Returning false tells Cordova the action is not handled by this plugin.
        return false;
    }

    /**
     * Articles are searched before collections, so when both match an id the article wins. Within
     * each table, ordering on published descending makes queryForFirst return the most recently
     * published row.
     */
    private ContentElement<?> getEntity(String entityId) {
        try {
            ContentElement<?> entity = null;

            // Article
            entity = Article.getDao().queryBuilder()
                    .orderBy("published", false)
                    .where()
                    .eq("entityId", entityId)
                    .queryForFirst();
            if (null != entity) {
                return entity;
            }

            // Collection
            entity = Collection.getDao().queryBuilder()
                    .orderBy("published", false)
                    .where()
                    .eq("entityId", entityId)
                    .queryForFirst();
            if (null != entity) {
                return entity;
            }
        }
        catch (SQLException e) {
            // A database error is logged and treated like a missing entity.
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e, "Failed to get Entity: %s", entityId);
        }

        return null;
    }

    /**
     * Returns the cached image file, or null when href is null or the fetch throws.
     */
    private File getImage(DynamicSizedImageHref href, ContentElement<?> entity, int width, int height) {
        File cachedImage = null;
        if (href != null) {
            try {
                // Two URLs are built from the entity's self href, one for the requested size and
                // one for the default rendition. DpsGlideUrl receives both together with the
                // entity.
                String smallUrl = _settingsService.createDeliveryUrl(entity.getSelfHref(),
                        href.getHrefForSize(width, height));
                String largeUrl = _settingsService.createDeliveryUrl(entity.getSelfHref(),
                        href.getDefaultHref());
                DpsGlideUrl glideUrl = new DpsGlideUrl(entity, smallUrl, largeUrl);

                // downloadOnly fetches the file into Glide's disk cache at the given size without
                // decoding it, and future.get waits for that file.
                FutureTarget<File> future = Glide.with(MainApplication.getAppContext())
                        .load(glideUrl)
                        .downloadOnly(width, height);

                cachedImage = future.get();
            }
            catch (ExecutionException | InterruptedException | IOException e) {
                // nothing sensible to do here
            }
        }
        return cachedImage;
    }

    /**
     * Null input gives null, which put then drops from the parent object. The type and metadata
     * keys are added only for articles and collections, so any other content element gets just its
     * id.
     */
    private JSONObject entityToJSON(ContentElement<?> entity) throws JSONException {
        if (entity == null) {
            return null;
        }

        JSONObject ret = new JSONObject();
        ret.put("id", entity.getEntityId());

        if (entity instanceof Article) {
            ret.put("type", "article");
            ret.put("metadata", getArticleMetadata((Article) entity));
            // Add root path
            ret.put("rootPath", Uri.fromFile(((Article) entity).getRoot()).toString());
        }
        else if (entity instanceof Collection) {
            ret.put("type", "collection");
            ret.put("metadata", getCollectionMetadata((Collection) entity));
        }

        return ret;
    }

    private JSONObject getCollectionMetadata(Collection collection) throws JSONException {
        if (collection == null) {
            return null;
        }

        JSONObject ret = new JSONObject();
        addContentElementMetadata(ret, collection);

        ret.put("isIssue", collection.isIssue());
        // allowDownload is taken from isPinnable.
        ret.put("allowDownload", collection.isPinnable());
        ret.put("openTo", parse(collection.getOpenTo()));
        ret.put("readingPosition", parse(collection.getReadingPosition()));
        ret.put("lateralNavigation", collection.isHorizontalNavigationEnabled());
        ret.put("productIds", parse(collection.getProductIds()));

        return ret;
    }

    private JSONObject getArticleMetadata(Article article) throws JSONException {
        if (article == null) {
            return null;
        }

        JSONObject ret = new JSONObject();
        addContentElementMetadata(ret, article);

        // Each possibly null value goes through parse, so a missing value appears as JSON null
        // instead of removing the key.
        ret.put("author", parse(article.getAuthor()));
        ret.put("authorUrl", parse(article.getAuthorUrl()));
        ret.put("articleText", parse(article.getArticleText()));
        ret.put("accessState", parse(article.getAccessState()));
        ret.put("hideFromBrowsePage", article.hideFromBrowsePage());
        ret.put("isAd", article.isAd());
        ret.put("adType", parse(article.getAdType()));
        ret.put("adCategory", parse(article.getAdCategory()));
        ret.put("advertiser", parse(article.getAdvertiser()));

        return ret;
    }

    /**
     * Writes the keys shared by articles and collections into json in place. Some JSON names
     * differ from their getters, such as socialShareUrl and entityName.
     */
    private void addContentElementMetadata(JSONObject json, ContentElement<?> entity) throws JSONException {
        json.put("department", parse(entity.getDepartment()));
        json.put("importance", parse(entity.getImportance()));
        json.put("keywords", parse(entity.getKeywords()));
        json.put("title", parse(entity.getTitle()));
        json.put("shortTitle", parse(entity.getShortTitle()));
        json.put("shortAbstract", parse(entity.getShortAbstract()));
        json.put("availabilityDate", dateToJson(entity.getAvailabilityDate()));
        json.put("socialShareUrl", parse(entity.getSocialSharingUrl()));
        json.put("category", parse(entity.getCategory()));
        json.put("abstract", parse(entity.getAbstract()));
        json.put("published", dateToJson(entity.getPublished()));
        json.put("modified", dateToJson(entity.getModified()));
        json.put("created", dateToJson(entity.getCreated()));
        json.put("version", parse(entity.getVersion()));
        json.put("entityName", parse(entity.getName()));
        json.put("url", parse(entity.getUrl()));
    }

    /**
     * A non-null Date passes through parse unchanged, and org.json writes such an object using its
     * toString text.
     */
    private Object dateToJson(Date date) {
        return parse(date);
    }

    /**
     * Maps null to JSONObject.NULL so the key stays in the output, turns enums into their toString
     * text and returns any other value as it is.
     */
    private Object parse(Object raw) {
        Object ret;
        if (raw == null) {
            ret = JSONObject.NULL;
        }
        else if (raw instanceof Enum<?>) {
            ret = raw.toString();
        }
        else {
            ret = raw;
        }

        return ret;
    }
}
