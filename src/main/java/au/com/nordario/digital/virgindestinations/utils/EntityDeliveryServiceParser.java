/*
 * Turns EDS response bodies into descriptors. Each public parse method reads one JSON object
 * through the injected JsonFactory and hands it to entity. entity picks the descriptor class from
 * the kind, fills the fields every entity shares, then the content fields, then the fields of that
 * one kind. Nested objects recurse into entity, while links become shell descriptors through
 * shell, which carry only selfHref, entityId and name. Any IOException, ParseException or
 * RuntimeException is wrapped in EntityDeliveryServiceParserException, so callers deal with a
 * single failure type.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.graphics.Color;

import au.com.nordario.digital.virgindestinations.model.CardTemplate.CardBlueprint;
import au.com.nordario.digital.virgindestinations.model.CardTemplate.GroupAlignment;
import au.com.nordario.digital.virgindestinations.model.CardTemplate.Layout;
import au.com.nordario.digital.virgindestinations.model.CardTemplate.TextAlignment;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.BannerDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.CardTemplateDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.CollectionDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ContentDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.DownSamplesLinkDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.ElementsDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.EntityDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.IslandDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LayoutDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LinkDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.PublicationDescriptor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the entity delivery service (EDS) JSON into the descriptors of model/vo. Each response
 * body is one JSON object; the parse method called names its kind.
 * <p>Fields every entity object may hold: "entityType" (publication, collection or view, article,
 * banner, layout, cardTemplate; needed only on the entries of an "elements" list), "entityId", "entityName" (the name), "version", "publicationId",
 * "url", "sortValue", "published"/"created"/"modified" (ISO 8601, "2016-05-01T10:00:00Z"),
 * "isShell" (when absent: true exactly when "version" is absent) and "_links". "_links" maps a
 * link name to {"href", "downSamples": {"&lt;size px&gt;": href, ...}, any other scalar, kept as
 * text in otherData (entityId, entityName, width, height...)}; "_links.self.href" is the selfHref.
 * An array under "_links" (only "cardTemplates") is a list of card template links or objects,
 * kept as otherData.cardTemplates. Content entities (article, collection, banner) add "title",
 * "shortTitle", "abstract", "shortAbstract", "keywords" [], "productIds" [], "department",
 * "category", "author", "authorUrl", "isAd", "adType", "adCategory", "advertiser",
 * "importance", "socialShareUrl", "availabilityDate" and links thumbnail/socialSharing
 * {href, width, height, downSamples}. Colours are "#rrggbb" or "#aarrggbb"; sides are objects
 * {"left", "right", "top", "bottom"}.</p>
 * <pre>
 * publication: {"entityType":"publication","entityId":"pub","entityName":"pub","version":"1",
 *   "title":"T","productIds":[],"socialSharingEnabled":false,"searchEnabled":true,
 *   "searchProductionEnabled":true,"searchPreflightEnabled":false,"_links":{
 *   "self":{"href":"/publication/pub;version=1"},"latestVersion":{"href":"/publication/pub"},
 *   "logo":{"href":"/publication/pub/logo.png"},"search":{"href":"/publication/pub/search?q={query}&amp;embed={embed}"},
 *   "getEntity":{"href":"/publication/pub/{entityType}/{entityName}"},
 *   "topLevelContentBrowsePage":{"href":"/publication/pub/view/home;version=1","entityId":"home","entityName":"home"}}}
 *   (also topLevelTabletContentBrowsePage / topLevelPhoneContentBrowsePage, or topLevelContent /
 *   topLevelTabletContent / topLevelPhoneContent as a link or an embedded collection object)
 * collection: {"entityType":"collection","entityId":"home","entityName":"home","version":"1","title":"Home",
 *   "openTo":"browsePage|contentView","allowDownload":true,"isIssue":false,"maxSize":10,
 *   "horizontalNavigation":true,"readingPosition":"retain|reset","restrictedCollectionMap":{"id":"meta"},
 *   "_links":{"self":{..},"latestVersion":{..},"elements":{"href":".."},"layout":{"href":".."},
 *   "findElement":{"href":"/publication/pub/view/home/elements?find={entityType}/{entityName}"},
 *   "background":{"href":"..","width":"2048","height":"1536"},"thumbnail":{..}},
 *   optional embedded "elements":{elements object}, "layout":{layout object}, "cardTemplates":[..]}
 * elements: {"totalNumberOfItems":2,"_links":{"next":{"href":".."},"prev":{"href":".."}},"elements":[
 *   {"entityType":"article","entityName":"a1","sortValue":"1","_links":{"self":{"href":"/publication/pub/article/a1;version=1"},
 *    "cardTemplate":{"href":"..","entityName":"t1"}}, ..any article/collection/banner fields}, ..]}
 * article: {"entityType":"article","entityId":"a1","entityName":"a1","version":"1","title":"A",
 *   "accessState":"free|metered|protected","hideFromBrowsePage":false,"includeInHome":true,"articleText":"..","isTrustedContent":false,
 *   "_links":{"self":{..},"contentUrl":{"href":"/publication/pub/article/a1/contents;contentVersion=1/"},
 *   "articleFolio":{"href":"../manifest.xml"},"productIds":{"href":".."},"thumbnail":{..},"socialSharing":{..}}}
 * banner: {"entityType":"banner",.. content fields, "tapAction":"..","url":"https://.."}
 * layout: {"entityType":"layout","entityName":"l1","version":"1","layoutType":"grid","cellsPerLine":3,
 *   "cellAspectRatio":1.33,"lateralMargin":"10dip","topMargin":"10dip","gutter":"5dip","backgroundColor":"#ffffff",
 *   "useBackgroundImage":false,"islands":[{"top":0,"left":0,"cardType":"t1"}],
 *   "_links":{"self":{..},"cardTemplates":[{"href":"/publication/pub/cardTemplate/t1;version=1","entityName":"t1"}]}}
 *   (or embedded "cardTemplates":[card template objects])
 * cardTemplate: {"entityType":"cardTemplate","entityName":"t1","version":"1","_links":{"self":{..}},
 *   "width":1,"height":1,"blueprint":"image-top|image-left|image-right|full-image|no-image",
 *   "backgroundColor":"#ffffff","borders":{"left":{"stroke":"1dip","color":"#cccccc"},..},
 *   "margins":{sides},"padding":{sides},"image":{"margins":{sides},"aspectRatio":1.5,
 *   "backgroundColor":"#..","overlayColor":"#..","source":".."},"metadataGroup":{"margins":{sides},
 *   "padding":{sides},"align":"top|middle|bottom","backgroundColor":"#..","field1":{"text":"..",
 *   "align":"left|center|right","fontFace":"..","fontSize":"12dip","fontColor":"#000000",
 *   "backgroundColor":"#..","leading":"auto","letterSpacing":"auto","margins":{sides},"padding":{sides}},
 *   "field2":{..},"field3":{..}}}
 * </pre>
 */
@Singleton
public class EntityDeliveryServiceParser {

    /**
     * MAPPER is used only for readTree over parsers made by _jsonFactory, so the factory's
     * settings control parsing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Publication keys whose value is either an embedded collection object or, when it is not an
     * object, a link of the same name under _links.
     */
    private static final String[] TOP_LEVEL_CONTENT = {"topLevelContent", "topLevelTabletContent", "topLevelPhoneContent"};

    /**
     * It is field-injected, so it is set only after construction; parse needs it to be non-null.
     */
    @Inject
    JsonFactory _jsonFactory;

    @Inject
    public EntityDeliveryServiceParser() {
    }

    public PublicationDescriptor parsePublication(InputStream in) throws EntityDeliveryServiceParserException {
        // These casts rely on entity returning the class for the given kind; entity returns null
        // only for kinds outside its switch, and these fixed kinds are all inside it.
        return (PublicationDescriptor) parse(in, "publication");
    }

    public CollectionDescriptor parseCollection(InputStream in) throws EntityDeliveryServiceParserException {
        return (CollectionDescriptor) parse(in, "collection");
    }

    public ArticleDescriptor parseArticle(InputStream in) throws EntityDeliveryServiceParserException {
        return (ArticleDescriptor) parse(in, "article");
    }

    public LayoutDescriptor parseLayout(InputStream in) throws EntityDeliveryServiceParserException {
        return (LayoutDescriptor) parse(in, "layout");
    }

    public CardTemplateDescriptor parseCardTemplate(InputStream in) throws EntityDeliveryServiceParserException {
        return (CardTemplateDescriptor) parse(in, "cardTemplate");
    }

    public ElementsDescriptor parseElements(InputStream in) throws EntityDeliveryServiceParserException {
        return (ElementsDescriptor) parse(in, "elements");
    }

    /**
     * A shell layout for a layout link; the layout refresh fills it in later.
     */
    public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor link) {
        // Only selfHref, entityId and name are set from the link; the other layout fields stay as
        // a new LayoutDescriptor holds them.
        return shell(new LayoutDescriptor(), link);
    }

    private EntityDescriptor parse(InputStream in, String kind) throws EntityDeliveryServiceParserException {
        try {
            JsonNode node = MAPPER.readTree(_jsonFactory.createParser(in));
            // An empty body, or a top-level array or scalar, is rejected before entity runs.
            if (node == null || !node.isObject()) {
                throw new EntityDeliveryServiceParserException("EDS response is not a JSON object: " + kind);
            }
            return entity(node, kind);
        } catch (IOException | ParseException | RuntimeException e) {
            // RuntimeException is caught too, so a bad colour, a down-sample key that is not a
            // number, or an enum text that its parse rejects also comes back as this exception.
            throw new EntityDeliveryServiceParserException("Failed to parse EDS " + kind, e);
        }
    }

    private EntityDescriptor entity(JsonNode n, String kind) throws ParseException {
        EntityDescriptor d;
        // String.valueOf turns a null kind, such as an element without entityType, into "null".
        // That falls to default and returns null instead of throwing a NullPointerException.
        switch (String.valueOf(kind)) {
            case "publication": d = new PublicationDescriptor(); break;
            // "view" is read as a collection.
            case "collection": case "view": d = new CollectionDescriptor(); break;
            case "article": d = new ArticleDescriptor(); break;
            case "banner": d = new BannerDescriptor(); break;
            case "layout": d = new LayoutDescriptor(); break;
            case "cardTemplate": d = new CardTemplateDescriptor(); break;
            case "elements": d = new ElementsDescriptor(); break;
            default: return null;
        }
        // Common fields are taken straight from the top-level keys, and a missing or JSON-null key
        // leaves the field null.
        d.entityId = str(n, "entityId", null);
        d.name = str(n, "entityName", null);
        d.version = str(n, "version", null);
        d.publicationId = str(n, "publicationId", null);
        d.url = str(n, "url", null);
        d.sortValue = str(n, "sortValue", null);
        d.published = date(n, "published");
        d.created = date(n, "created");
        d.modified = date(n, "modified");
        // Example: {"version":"1"} without isShell gives false, {} gives true, and an explicit
        // isShell overrides both.
        d.isShell = n.hasNonNull("isShell") ? n.get("isShell").asBoolean() : !n.hasNonNull("version");
        // path gives a missing node when _links is absent, and a missing node has no fields, so
        // links becomes an empty map, not null.
        d.links = links(n.path("_links"));
        // Without a self link, selfHref stays null.
        if (d.links.containsKey("self")) {
            d.selfHref = d.links.get("self").href;
        }

        if (d instanceof ContentDescriptor) {
            ContentDescriptor c = (ContentDescriptor) d;
            c.title = str(n, "title", null);
            c.shortTitle = str(n, "shortTitle", null);
            c.longAbstract = str(n, "abstract", null);
            c.shortAbstract = str(n, "shortAbstract", null);
            // list gives null, not an empty list, when the key is missing or does not hold an
            // array.
            c.keywords = list(n, "keywords");
            c.productIds = list(n, "productIds");
            c.department = str(n, "department", null);
            c.category = str(n, "category", null);
            c.author = str(n, "author", null);
            c.authorUrl = str(n, "authorUrl", null);
            // bool, integer and color give null for a missing or JSON-null key, so an absent flag
            // can be told apart from false.
            c.isAd = bool(n, "isAd");
            c.adType = str(n, "adType", null);
            c.adCategory = str(n, "adCategory", null);
            c.advertiser = str(n, "advertiser", null);
            c.importance = str(n, "importance", null);
            c.socialShareUrl = str(n, "socialShareUrl", null);
            c.sortValue = d.sortValue;
            c.availabilityDate = date(n, "availabilityDate");
        }

        // The branches below form an else-if chain, so only the first matching kind gets its
        // specific fields.
        if (d instanceof PublicationDescriptor) {
            PublicationDescriptor p = (PublicationDescriptor) d;
            p.title = str(n, "title", null);
            p.productIds = list(n, "productIds");
            p.socialSharingEnabled = bool(n, "socialSharingEnabled");
            p.searchEnabled = bool(n, "searchEnabled");
            p.searchPreflightEnabled = bool(n, "searchPreflightEnabled");
            p.searchProductionEnabled = bool(n, "searchProductionEnabled");
            for (String key : TOP_LEVEL_CONTENT) {
                if (n.path(key).isObject()) {
                    // An embedded object is parsed fully as a collection; otherwise a link under
                    // _links becomes a shell. A key with neither is left out of topLevelContent.
                    p.topLevelContent.put(key, (CollectionDescriptor) entity(n.get(key), "collection"));
                } else if (p.links.containsKey(key)) {
                    p.topLevelContent.put(key, shell(new CollectionDescriptor(), p.links.get(key)));
                }
            }
        } else if (d instanceof CollectionDescriptor) {
            CollectionDescriptor c = (CollectionDescriptor) d;
            c.openTo = str(n, "openTo", null);
            c.allowDownload = bool(n, "allowDownload");
            c.isIssue = bool(n, "isIssue");
            c.maxSize = integer(n, "maxSize");
            c.horizontalNavigation = bool(n, "horizontalNavigation");
            c.readingPosition = str(n, "readingPosition", null);
            if (n.path("elements").isObject()) {
                // Embedded elements and layout are parsed in place; when the JSON does not embed
                // them, these fields keep the values of a new descriptor.
                c.elements = (ElementsDescriptor) entity(n.get("elements"), "elements");
            }
            if (n.path("layout").isObject()) {
                c.layout = (LayoutDescriptor) entity(n.get("layout"), "layout");
            }
            // templates gives null unless the object embeds a cardTemplates array; templates
            // listed under _links go to that link's otherData instead.
            c.cardTemplates = templates(n.get("cardTemplates"));
            if (n.path("restrictedCollectionMap").isObject()) {
                c.restrictedCollectionMap = new HashMap<String, String>();
                Iterator<Map.Entry<String, JsonNode>> it = n.get("restrictedCollectionMap").fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    // Each value is kept as its asText string.
                    c.restrictedCollectionMap.put(e.getKey(), e.getValue().asText());
                }
            }
        } else if (d instanceof ArticleDescriptor) {
            ArticleDescriptor a = (ArticleDescriptor) d;
            a.accessState = str(n, "accessState", null);
            a.hideFromBrowsePage = bool(n, "hideFromBrowsePage");
            a.includeInHome = bool(n, "includeInHome");
            a.articleText = str(n, "articleText", null);
            a.isTrustedContent = bool(n, "isTrustedContent");
        } else if (d instanceof BannerDescriptor) {
            ((BannerDescriptor) d).tapAction = str(n, "tapAction", null);
        } else if (d instanceof LayoutDescriptor) {
            LayoutDescriptor l = (LayoutDescriptor) d;
            l.layoutType = str(n, "layoutType", null);
            l.cellsPerLine = integer(n, "cellsPerLine");
            // The ratio is narrowed from double to float, so 1.33 becomes 1.33f.
            l.cellAspectRatio = n.hasNonNull("cellAspectRatio") ? (float) n.get("cellAspectRatio").asDouble() : null;
            l.lateralMargin = str(n, "lateralMargin", null);
            l.topMargin = str(n, "topMargin", null);
            l.gutter = str(n, "gutter", null);
            l.backgroundColor = color(n, "backgroundColor", null);
            l.useBackgroundImage = bool(n, "useBackgroundImage");
            if (n.path("islands").isArray()) {
                l.islands = new ArrayList<IslandDescriptor>();
                for (JsonNode i : n.get("islands")) {
                    IslandDescriptor island = new IslandDescriptor();
                    // Island positions are read as ints; a missing top or left stays null.
                    island.top = integer(i, "top");
                    island.left = integer(i, "left");
                    island.cardType = str(i, "cardType", null);
                    l.islands.add(island);
                }
            }
            l.cardTemplates = templates(n.get("cardTemplates"));
        } else if (d instanceof CardTemplateDescriptor) {
            CardTemplateDescriptor t = (CardTemplateDescriptor) d;
            t.width = integer(n, "width");
            t.height = integer(n, "height");
            if (n.hasNonNull("blueprint")) {
                // The blueprint text reaches CardBlueprint.parse only when present; otherwise the
                // descriptor keeps its initial blueprint.
                t.blueprint = CardBlueprint.parse(n.get("blueprint").asText());
            }
            // Card template values fall back to whatever the new descriptor already holds, so its
            // initial values survive JSON that gives only some fields.
            t.backgroundColor = color(n, "backgroundColor", t.backgroundColor);
            sides(n.path("margins"), t.margins);
            sides(n.path("padding"), t.padding);
            for (Layout side : Layout.values()) {
                // Border keys are the Layout constant names lower-cased with Locale.US, so the
                // result does not depend on the device's locale rules. A missing borders object
                // leaves every stroke and colour at its initial value.
                JsonNode b = n.path("borders").path(side.name().toLowerCase(Locale.US));
                CardTemplateDescriptor.Border border = t.borders.get(side);
                border.stroke = str(b, "stroke", border.stroke);
                border.color = color(b, "color", border.color);
            }
            JsonNode i = n.path("image");
            if (i.isObject()) {
                // Without an image object, t.image stays as the new descriptor holds it. With one,
                // a fresh TemplateImage replaces it, and a missing aspectRatio becomes 0.
                t.image = new CardTemplateDescriptor.TemplateImage();
                sides(i.path("margins"), t.image.margins);
                t.image.aspectRatio = i.path("aspectRatio").asDouble(0);
                t.image.backgroundColor = color(i, "backgroundColor", t.image.backgroundColor);
                t.image.overlayColor = color(i, "overlayColor", t.image.overlayColor);
                t.image.source = str(i, "source", null);
            }
            JsonNode g = n.path("metadataGroup");
            // Unlike image, the metadata group is filled in place even when the JSON has none,
            // because path gives missing nodes and every lookup falls back. Fields 1 to 3 become
            // null when absent.
            CardTemplateDescriptor.MetadataGroup group = t.metadataGroup;
            sides(g.path("margins"), group.margins);
            sides(g.path("padding"), group.padding);
            group.field1 = field(g.path("field1"));
            group.field2 = field(g.path("field2"));
            group.field3 = field(g.path("field3"));
            if (g.hasNonNull("align")) {
                group.align = GroupAlignment.parse(g.get("align").asText());
            }
            group.backgroundColor = color(g, "backgroundColor", group.backgroundColor);
        } else if (d instanceof ElementsDescriptor) {
            ElementsDescriptor e = (ElementsDescriptor) d;
            e.elements = new ArrayList<ContentDescriptor>();
            // Each entry's own entityType picks its kind. Entries whose descriptor is not a
            // ContentDescriptor are dropped, and so are entries with an unknown or missing type,
            // which give null.
            for (JsonNode x : n.path("elements")) {
                EntityDescriptor element = entity(x, str(x, "entityType", null));
                if (element instanceof ContentDescriptor) {
                    e.elements.add((ContentDescriptor) element);
                }
            }
            // Without totalNumberOfItems the count is the number of entries kept; for example,
            // three entries, one of them with an unknown type, give 2.
            e.totalNumberOfItems = n.hasNonNull("totalNumberOfItems") ? n.get("totalNumberOfItems").asInt() : e.elements.size();
        }
        return d;
    }

    private Map<String, LinkDescriptor> links(JsonNode n) throws ParseException {
        Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        Iterator<Map.Entry<String, JsonNode>> it = n.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            LinkDescriptor link = link(e.getValue(), e.getKey());
            // An array value, such as cardTemplates, produces a link with no href, and its parsed
            // templates are stored in that link's otherData under the same key.
            if (e.getValue().isArray()) {
                link.otherData.put(e.getKey(), templates(e.getValue()));
            }
            links.put(e.getKey(), link);
        }
        return links;
    }

    private static LinkDescriptor link(JsonNode n, String name) {
        LinkDescriptor link = new LinkDescriptor();
        link.name = name;
        link.otherData = new HashMap<String, Object>();
        Iterator<Map.Entry<String, JsonNode>> it = n.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            // Only href and downSamples are read for their structure. Any other scalar is kept as
            // text, and nested objects or arrays are dropped.
            if ("href".equals(e.getKey())) {
                link.href = e.getValue().asText();
            } else if ("downSamples".equals(e.getKey())) {
                link.downSamplesDescriptor = new DownSamplesLinkDescriptor();
                link.downSamplesDescriptor.downSamples = new HashMap<Integer, String>();
                Iterator<Map.Entry<String, JsonNode>> sizes = e.getValue().fields();
                while (sizes.hasNext()) {
                    Map.Entry<String, JsonNode> size = sizes.next();
                    // Down-sample keys must be whole numbers: "1024" maps to 1024, while "1024px"
                    // throws NumberFormatException, which parse wraps.
                    link.downSamplesDescriptor.downSamples.put(Integer.parseInt(size.getKey()), size.getValue().asText());
                }
            } else if (e.getValue().isValueNode()) {
                link.otherData.put(e.getKey(), e.getValue().asText());
            }
        }
        return link;
    }

    /**
     * Card templates given as a JSON array, each as a link (with "href": a shell) or as a full object.
     */
    private List<CardTemplateDescriptor> templates(JsonNode n) throws ParseException {
        if (n == null || !n.isArray()) {
            return null;
        }
        List<CardTemplateDescriptor> templates = new ArrayList<CardTemplateDescriptor>();
        for (JsonNode t : n) {
            // Any entry with an href is treated as a link, even if it also carries template
            // fields, and it becomes a shell whose link is named "self".
            templates.add(t.has("href") ? shell(new CardTemplateDescriptor(), link(t, "self"))
                    : (CardTemplateDescriptor) entity(t, "cardTemplate"));
        }
        return templates;
    }

    private static <T extends EntityDescriptor> T shell(T d, LinkDescriptor link) {
        d.selfHref = link.href;
        if (link.otherData != null) {
            // These casts hold because link stores scalars as text; a key that is not there gives
            // null.
            d.entityId = (String) link.otherData.get("entityId");
            d.name = (String) link.otherData.get("entityName");
        }
        d.isShell = true;
        // links is replaced, not merged, so a shell only ever holds these two entries.
        d.links = new HashMap<String, LinkDescriptor>();
        d.links.put("self", link);
        // The same link object is stored under both self and latestVersion, so looking up either
        // name finds the link the shell came from.
        d.links.put("latestVersion", link);
        return d;
    }

    private static CardTemplateDescriptor.TextField field(JsonNode n) {
        // A missing field, or one that is not an object, gives null rather than a TextField with
        // its initial values.
        if (!n.isObject()) {
            return null;
        }
        CardTemplateDescriptor.TextField f = new CardTemplateDescriptor.TextField();
        sides(n.path("margins"), f.margins);
        sides(n.path("padding"), f.padding);
        if (n.hasNonNull("align")) {
            f.align = TextAlignment.parse(n.get("align").asText());
        }
        f.fontFace = str(n, "fontFace", f.fontFace);
        f.fontSize = str(n, "fontSize", f.fontSize);
        f.fontColor = color(n, "fontColor", f.fontColor);
        f.backgroundColor = color(n, "backgroundColor", f.backgroundColor);
        f.leading = str(n, "leading", f.leading);
        f.letterSpacing = str(n, "letterSpacing", f.letterSpacing);
        f.text = str(n, "text", f.text);
        return f;
    }

    private static void sides(JsonNode n, HashMap<Layout, String> values) {
        for (Layout side : Layout.values()) {
            // Each side keeps its current value unless the JSON gives one, so a missing node from
            // path leaves every side unchanged.
            values.put(side, str(n, side.name().toLowerCase(Locale.US), values.get(side)));
        }
    }

    private static String str(JsonNode n, String field, String fallback) {
        // hasNonNull treats JSON null like a missing key. asText turns numbers and booleans into
        // text, so 10 becomes "10".
        return n.hasNonNull(field) ? n.get(field).asText() : fallback;
    }

    private static Boolean bool(JsonNode n, String field) {
        // asBoolean reads the text "true" and any non-zero number as true; other values become
        // false.
        return n.hasNonNull(field) ? n.get(field).asBoolean() : null;
    }

    private static Integer integer(JsonNode n, String field) {
        // asInt truncates decimals, so 2.7 becomes 2, and it gives 0 for text that is not a
        // number.
        return n.hasNonNull(field) ? n.get(field).asInt() : null;
    }

    private static Integer color(JsonNode n, String field, Integer fallback) {
        // Color.parseColor accepts #rrggbb, #aarrggbb and a few colour names; anything else throws
        // IllegalArgumentException, which parse wraps.
        return n.hasNonNull(field) ? Integer.valueOf(Color.parseColor(n.get(field).asText())) : fallback;
    }

    private static Date date(JsonNode n, String field) throws ParseException {
        // The text, or null for a missing key, goes to BaseXmlParser.parseDateString; any
        // ParseException it throws is wrapped by parse.
        return BaseXmlParser.parseDateString(str(n, field, null));
    }

    private static ArrayList<String> list(JsonNode n, String field) {
        // Each array element becomes its asText string, so nested objects lose their structure.
        if (!n.path(field).isArray()) {
            return null;
        }
        ArrayList<String> values = new ArrayList<String>();
        for (JsonNode v : n.get(field)) {
            values.add(v.asText());
        }
        return values;
    }
}
