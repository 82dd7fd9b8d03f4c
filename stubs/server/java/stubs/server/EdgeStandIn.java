/*
 * Serves the edge paths for StandInServer from the data folder, rebuilding every answer from files
 * on each request. handle splits the path into Seg segments (a name plus matrix parameters),
 * checks the publication id against _s.projectId() and routes on segment count and kind. The
 * handlers turn raw entity files into served JSON through entity(), which adds ids, version, dates
 * and _links. page() cuts a view's element list into pages. Versions come only from file names and
 * dates only from file modification times, and protected manifests leave the entitlement check to
 * _s._entitlement.
 */
package stubs.server;

import static stubs.server.StandInServer.JSON;
import static stubs.server.StandInServer.first;
import static stubs.server.StandInServer.sendJson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Stands in for the content delivery service ("edge", the entity delivery service). Entities are the
 * files data/entities/{type}/{name}.{version}.json (type: publication, view, article, banner, layout,
 * cardTemplate); the highest version is the latest. The files hold the entity's own fields plus these
 * keys, which become links: thumbnail/background/socialSharing/logo (an image in data/images),
 * topLevelContent (publication: a view), layout and elements [{type, name, cardTemplate}] and restricted
 * {"type/name": metadata} (view), cardTemplates [names] (layout), sharedResources [names] (article).
 * Article files are data/contents/article/{name}[.{version}]/, shared resources data/sharedResources/{name}/.
 * <pre>
 * (pub = /publication/{projectId}; hrefs in the JSON are relative to the edge URL)
 * pub[;version=N][?deviceSegment=tablet_android|phone_android]       publication
 * pub/{type}/{name}[;version=N][?embed=all]                           entity; with no version the latest
 *                                                                     (= get-entity and latestVersion hrefs)
 * pub/view/{name}/elements;version=N?page=P | ?find={type}/{name}     a page of elements (404 when not found)
 * pub/search?q={query}&amp;embed=all, pub/search/elements?q=..&amp;page=P   search over the articles' text
 * pub[/{type}/{name}]/images/{slot};version=N[?size=S]                 image, S = long edge in pixels
 * pub/article/{name}/productIds;version=N                             {"productIds": [...]}
 * pub/article/{name}/contents;contentVersion=N/manifest.xml|manifest.json|{file}
 * pub/sharedResource/{name}/ (manifest JSON), pub/sharedResource/{name}/{file}
 * </pre>
 * manifest.xml and manifest.json of a protected article need the entitlement headers
 * (x-es-ticket, x-es-signature, x-es-signing-key-id) of an entitlement to one of its products.
 */
final class EdgeStandIn {

    static final String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
    static final String VIEW = "application/vnd.adobe.view+json; version=1";
    static final String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=1";
    static final String LAYOUT = "application/vnd.adobe.layout+json; version=1";
    static final String ARTICLE = "application/vnd.adobe.article+json; version=1";
    static final String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
    static final String BANNER = "application/vnd.adobe.banner+json; version=1";
    static final String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
    static final String SEARCH = "application/vnd.adobe.search+json; version=1";

    private static final List<String> TYPES = Arrays.asList("view", "article", "banner", "layout", "cardTemplate");
    private static final List<String> IMAGE_SLOTS = Arrays.asList("thumbnail", "background", "socialSharing", "logo");

    private final StandInServer _s;

    EdgeStandIn(StandInServer server) {
        _s = server;
    }

    /** One path segment with its matrix parameters, e.g. "home;version=1". */
    private static final class Seg {
        final String name;
        final Map<String, String> params = new LinkedHashMap<String, String>();

        Seg(String raw) {
            String[] parts = raw.split(";");
            name = StandInServer.decode(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq > 0) {
                    params.put(parts[i].substring(0, eq), StandInServer.decode(parts[i].substring(eq + 1)));
                }
            }
        }

        Integer number(String key) {
            String v = params.get(key);
            // A version that is not one to nine digits becomes -1, which names no entity file, so
            // such a request ends in 404 rather than an error.
            return v == null ? null : v.matches("\\d{1,9}") ? Integer.valueOf(v) : Integer.valueOf(-1);
        }
    }

    void handle(HttpExchange x, String path) throws IOException {
        if (!"GET".equals(x.getRequestMethod()) && !"HEAD".equals(x.getRequestMethod())) {
            StandInServer.send(x, 405, "text/plain", "Method not allowed");
            return;
        }
        List<Seg> segs = new ArrayList<Seg>();
        for (String raw : path.split("/")) {
            if (!raw.isEmpty()) {
                segs.add(new Seg(raw));
            }
        }
        Map<String, List<String>> q = StandInServer.query(x);
        String pub = _s.projectId();
        int n = segs.size();
        if (n < 2 || !segs.get(0).name.equals("publication") || !segs.get(1).name.equals(pub)) {
            notFound(x);
            return;
        }
        if (n == 2) {
            publication(x, q, segs.get(1).number("version"));
            return;
        }
        String kind = segs.get(2).name;
        if (kind.equals("search") && n <= 4) {
            search(x, q, n == 3 ? null : segs.get(3).name, path);
        } else if (kind.equals("images") && n == 4) {
            image(x, "publication", pub, segs.get(3).number("version"), segs.get(3).name, q);
        } else if (kind.equals("sharedResource") && n >= 4) {
            sharedResource(x, segs.get(3).name, rest(segs, 4));
        } else if (TYPES.contains(kind) && n >= 4) {
            String name = segs.get(3).name;
            Integer version = segs.get(3).number("version");
            String part = n == 4 ? null : segs.get(4).name;
            if (part == null) {
                entity(x, kind, name, version, q);
            } else if (part.equals("elements") && n == 5 && kind.equals("view")) {
                elements(x, name, version != null ? version : segs.get(4).number("version"), q);
            } else if (part.equals("images") && n == 6) {
                image(x, kind, name, version != null ? version : segs.get(5).number("version"), segs.get(5).name, q);
            } else if (part.equals("productIds") && n == 5) {
                productIds(x, kind, name, version != null ? version : segs.get(4).number("version"));
            } else if (part.equals("contents") && kind.equals("article")) {
                contents(x, name, segs.get(4).number("contentVersion"), rest(segs, 5));
            } else {
                notFound(x);
            }
        } else {
            notFound(x);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Handlers

    private void publication(HttpExchange x, Map<String, List<String>> q, Integer version) throws IOException {
        String segment = first(q, "deviceSegment");
        if (segment != null && !segment.equals("tablet_android") && !segment.equals("phone_android")) {
            notFound(x);
            return;
        }
        String pub = _s.projectId();
        ObjectNode d = entity("publication", pub, version == null ? latest("publication", pub) : version);
        if (d == null) {
            notFound(x);
        } else if (accepts(x, PUBLICATION)) {
            if (segment != null) {
                links(d).putObject("latestVersion").put("href", href("publication", pub) + "?deviceSegment=" + segment);
            }
            sendJson(x, 200, PUBLICATION, d);
        }
    }

    private void entity(HttpExchange x, String type, String name, Integer version, Map<String, List<String>> q) throws IOException {
        int v = version == null ? latest(type, name) : version;
        ObjectNode d = entity(type, name, v);
        String mime = mime(type);
        if (d == null) {
            notFound(x);
        } else if (accepts(x, mime)) {
            if (type.equals("view") && "all".equals(first(q, "embed"))) {
                embed(d, raw("view", name, v), refs(name, v), 0, pageHref(name, v));
            } else if (type.equals("view")) {
                // a view always carries its layout, so the app has it before it lays out the elements
                embedLayout(d, raw("view", name, v));
            }
            sendJson(x, 200, mime, d);
        }
    }

    private void elements(HttpExchange x, String view, Integer version, Map<String, List<String>> q) throws IOException {
        int v = version == null ? latest("view", view) : version;
        List<Ref> refs = refs(view, v);
        String find = first(q, "find");
        int page = -1;
        if (refs != null && find != null) {
            for (int i = 0; i < refs.size(); i++) {
                if (find.equals(refs.get(i).type + "/" + refs.get(i).name)) {
                    page = i / pageSize();
                }
            }
        } else if (refs != null) {
            page = pageNumber(q);
        }
        ObjectNode body = page < 0 ? null : page(refs, page, pageHref(view, v), defaultTemplate(raw("view", view, v)));
        if (body == null) {
            notFound(x);
        } else if (accepts(x, VIEW_ELEMENTS)) {
            sendJson(x, 200, VIEW_ELEMENTS, body);
        }
    }

    /**
     * Articles whose title, abstracts, text, keywords, author, department or HTML content hold every
     * word of the query, best title matches first.
     */
    private void search(HttpExchange x, Map<String, List<String>> q, String part, String path) throws IOException {
        String query = first(q, "q");
        if (query == null || (part != null && !part.equals("elements"))) {
            notFound(x);
            return;
        }
        final List<String> words = new ArrayList<String>();
        // Matching here is a lowercase substring test over the gathered text: every word must
        // occur somewhere, so "walk" also matches "walking". The sort ranks hits only by how many
        // query words the title holds.
        for (String w : query.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        List<Ref> hits = new ArrayList<Ref>();
        final Map<Ref, Integer> score = new LinkedHashMap<Ref, Integer>();
        for (String name : names("article")) {
            int v = latest("article", name);
            JsonNode a = raw("article", name, v);
            StringBuilder text = new StringBuilder();
            for (String field : new String[] {"shortTitle", "abstract", "shortAbstract", "articleText", "author", "department"}) {
                text.append(' ').append(a.path(field).asText(""));
            }
            for (JsonNode k : a.path("keywords")) {
                text.append(' ').append(k.asText());
            }
            File dir = contentDir(name, v);
            for (String file : dir == null ? new ArrayList<String>() : files(dir)) {
                if (file.endsWith(".html")) {
                    text.append(' ').append(new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8)
                            .replaceAll("(?s)<script.*?</script>|<[^>]*>", " "));
                }
            }
            String title = a.path("title").asText("").toLowerCase(Locale.ROOT);
            String all = title + " " + text.toString().toLowerCase(Locale.ROOT);
            int titleWords = 0;
            boolean match = !words.isEmpty();
            for (String w : words) {
                match &= all.contains(w);
                titleWords += title.contains(w) ? 1 : 0;
            }
            if (match) {
                Ref ref = new Ref("article", name, null);
                hits.add(ref);
                score.put(ref, titleWords);
            }
        }
        hits.sort((a, b) -> score.get(b) - score.get(a));
        String pub = _s.projectId();
        String pageHref = href("publication", pub) + "/search/elements?q=" + StandInServer.encode(query) + "&";
        JsonNode tlc = raw("view", tlcName(), null);
        if (part != null) {
            ObjectNode body = page(hits, pageNumber(q), pageHref, defaultTemplate(tlc));
            if (body == null) {
                notFound(x);
            } else if (accepts(x, VIEW_ELEMENTS)) {
                sendJson(x, 200, VIEW_ELEMENTS, body);
            }
            return;
        }
        ObjectNode d = JSON.createObjectNode();
        d.put("entityType", "collection").put("entityId", "urn:" + pub + ":collection:search").put("entityName", "search")
                .put("version", "1").put("publicationId", pub).put("title", query).put("isShell", false)
                .put("openTo", "browsePage").put("allowDownload", false);
        ObjectNode links = d.putObject("_links");
        links.putObject("self").put("href", path + "?" + x.getRequestURI().getRawQuery());
        links.putObject("elements").put("href", pageHref + "page=0");
        if (tlc != null && tlc.hasNonNull("layout")) {
            links.putObject("layout").put("href", selfHref("layout", tlc.get("layout").asText()));
        }
        if ("all".equals(first(q, "embed"))) {
            embed(d, tlc, hits, 0, pageHref);
        }
        if (accepts(x, SEARCH)) {
            sendJson(x, 200, SEARCH, d);
        }
    }

    private void image(HttpExchange x, String type, String name, Integer version, String slot, Map<String, List<String>> q) throws IOException {
        JsonNode raw = raw(type, name, version);
        File file = raw == null ? null : StandInServer.file(new File(_s._data, "images"), raw.path(slot).asText(""));
        if (file == null || !IMAGE_SLOTS.contains(slot)) {
            notFound(x);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String size = first(q, "size");
        if (size != null && size.matches("\\d{1,5}")) {
            bytes = scale(bytes, Integer.parseInt(size));
        }
        StandInServer.send(x, 200, StandInServer.contentType(file.getName()), bytes);
    }

    private void productIds(HttpExchange x, String type, String name, Integer version) throws IOException {
        JsonNode raw = type.equals("article") ? raw(type, name, version) : null;
        if (raw == null) {
            notFound(x);
        } else if (accepts(x, PRODUCT_IDS)) {
            ObjectNode body = JSON.createObjectNode();
            body.set("productIds", raw.has("productIds") ? raw.get("productIds") : JSON.createArrayNode());
            sendJson(x, 200, PRODUCT_IDS, body);
        }
    }

    private void contents(HttpExchange x, String article, Integer contentVersion, String rest) throws IOException {
        JsonNode raw = contentVersion == null ? null : raw("article", article, contentVersion);
        File dir = raw == null ? null : contentDir(article, contentVersion);
        if (dir == null) {
            notFound(x);
            return;
        }
        if (rest.equals("manifest.xml") || rest.equals("manifest.json")) {
            if ("protected".equalsIgnoreCase(raw.path("accessState").asText()) && !entitled(x, article, raw)) {
                StandInServer.send(x, 401, "text/plain", "Not entitled to " + article);
            } else if (rest.equals("manifest.xml")) {
                StandInServer.send(x, 200, "application/xml", articleManifest(dir));
            } else {
                ObjectNode m = manifestJson(dir);
                ArrayNode resources = m.putObject("_links").putArray("resources");
                for (JsonNode shared : raw.path("sharedResources")) {
                    resources.addObject().put("href", sharedResourceHref(shared.asText()))
                            .put("type", "application/vnd.adobe.symboliclink+json");
                }
                sendJson(x, 200, "application/json", m);
            }
            return;
        }
        sendFile(x, dir, rest);
    }

    private void sharedResource(HttpExchange x, String name, String rest) throws IOException {
        File dir = new File(new File(_s._data, "sharedResources"), name);
        if (!name.matches("[\\w.-]+") || !dir.isDirectory()) {
            notFound(x);
        } else if (rest.isEmpty()) {
            ObjectNode m = manifestJson(dir);
            ArrayNode resources = m.putObject("_links").putArray("resources");
            for (String file : files(dir)) {
                byte[] bytes = Files.readAllBytes(new File(dir, file).toPath());
                resources.addObject().put("href", sharedResourceHref(name) + file)
                        .put("type", StandInServer.contentType(file)).put("length", bytes.length).put("md5", md5(bytes));
            }
            sendJson(x, 200, "application/json", m);
        } else {
            sendFile(x, dir, rest);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Entities

    /** An element of a view or a search result. */
    private static final class Ref {
        final String type, name, template;

        Ref(String type, String name, String template) {
            this.type = type;
            this.name = name;
            this.template = template;
        }
    }

    /** The entity JSON as served: the data file plus ids, version, dates and links. Null when missing. */
    ObjectNode entity(String type, String name, int version) throws IOException {
        File f = entityFile(type, name, version);
        if (f == null) {
            return null;
        }
        ObjectNode d = (ObjectNode) JSON.readTree(_s.read(f));
        String pub = _s.projectId();
        String href = href(type, name);
        // modified, and published when the file lacks it, come from the data file's modification
        // time cut to whole seconds, so touching a file changes both.
        String modified = Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
        d.put("entityType", type.equals("view") ? "collection" : type).put("entityId", entityId(type, name))
                .put("entityName", name).put("version", String.valueOf(version)).put("publicationId", pub).put("modified", modified);
        if (!d.has("published")) {
            d.put("published", modified);
        }
        ObjectNode links = JSON.createObjectNode();
        links.putObject("self").put("href", href + ";version=" + version);
        links.putObject("latestVersion").put("href", href);
        for (String slot : IMAGE_SLOTS) {
            JsonNode image = d.remove(slot);
            if (image != null && image.isTextual()) {
                links.set(slot, imageLink(href + "/images/" + slot + ";version=" + version, image.asText()));
            }
        }
        if (type.equals("publication")) {
            JsonNode tlc = d.remove("topLevelContent");
            if (tlc != null && latest("view", tlc.asText()) > 0) {
                links.putObject("topLevelContentBrowsePage").put("href", selfHref("view", tlc.asText()))
                        .put("entityId", entityId("view", tlc.asText())).put("entityName", tlc.asText());
            }
            links.putObject("getEntity").put("href", href + "/{entityType}/{entityName}");
            links.putObject("search").put("href", href + "/search?q={query}&embed={embed}");
        } else if (type.equals("view")) {
            JsonNode layout = d.remove("layout");
            if (layout != null) {
                links.putObject("layout").put("href", selfHref("layout", layout.asText()));
            }
            d.remove("elements");
            links.putObject("elements").put("href", pageHref(name, version) + "page=0");
            links.putObject("findElement").put("href", pageHref(name, version) + "find={entityType}/{entityName}");
            JsonNode restricted = d.remove("restricted");
            if (restricted != null) {
                ObjectNode map = d.putObject("restrictedCollectionMap");
                for (Iterator<Map.Entry<String, JsonNode>> it = restricted.fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> e = it.next();
                    String[] ref = e.getKey().split("/", 2);
                    map.put(ref.length == 2 ? entityId(ref[0], ref[1]) : e.getKey(), e.getValue().asText());
                }
            }
        } else if (type.equals("article")) {
            d.remove("sharedResources");
            String contents = href + "/contents;contentVersion=" + version + "/";
            links.putObject("contentUrl").put("href", contents);
            links.putObject("articleFolio").put("href", contents + "manifest.xml");
            links.putObject("productIds").put("href", href + "/productIds;version=" + version);
        } else if (type.equals("layout")) {
            JsonNode templates = d.remove("cardTemplates");
            ArrayNode list = links.putArray("cardTemplates");
            for (JsonNode t : templates == null ? JSON.createArrayNode() : templates) {
                list.addObject().put("href", selfHref("cardTemplate", t.asText())).put("entityId", entityId("cardTemplate", t.asText()))
                        .put("entityName", t.asText());
            }
        }
        d.set("_links", links);
        return d;
    }

    /** Adds page P of the elements, the layout and its card templates, as "embed=all" asks. */
    private void embed(ObjectNode d, JsonNode view, List<Ref> refs, int page, String pageHref) throws IOException {
        d.set("elements", page(refs == null ? new ArrayList<Ref>() : refs, page, pageHref, defaultTemplate(view)));
        embedLayout(d, view);
    }

    /** Adds the view's layout and its card templates. */
    private void embedLayout(ObjectNode d, JsonNode view) throws IOException {
        String layoutName = view == null ? null : view.path("layout").asText(null);
        ObjectNode layout = layoutName == null ? null : entity("layout", layoutName, latest("layout", layoutName));
        if (layout != null) {
            ArrayNode templates = JSON.createArrayNode();
            for (JsonNode t : raw("layout", layoutName, null).path("cardTemplates")) {
                ObjectNode template = entity("cardTemplate", t.asText(), latest("cardTemplate", t.asText()));
                if (template != null) {
                    templates.add(template);
                }
            }
            layout.set("cardTemplates", templates);
            d.set("layout", layout);
            d.set("cardTemplates", templates.deepCopy());
        }
    }

    /** One page of elements with next/prev links, or null when the page does not exist. */
    private ObjectNode page(List<Ref> refs, int page, String pageHref, String defaultTemplate) throws IOException {
        int size = pageSize();
        if (page < 0 || (page > 0 && page * size >= refs.size())) {
            return null;
        }
        ObjectNode body = JSON.createObjectNode();
        body.put("totalNumberOfItems", refs.size());
        ArrayNode elements = body.putArray("elements");
        for (int i = page * size; i < Math.min(refs.size(), (page + 1) * size); i++) {
            Ref ref = refs.get(i);
            ObjectNode e = entity(ref.type, ref.name, latest(ref.type, ref.name));
            if (e == null) {
                continue;
            }
            String template = ref.template != null ? ref.template : defaultTemplate;
            e.put("sortValue", String.format("%06d", i + 1));
            if (ref.type.equals("view")) {
                // a view in a list is only a reference: the app fetches it (with its elements and layout) when it shows it
                e.put("isShell", true);
            }
            links(e).putObject("cardTemplate").put("href", selfHref("cardTemplate", template)).put("entityName", template);
            elements.add(e);
        }
        ObjectNode links = body.putObject("_links");
        if ((page + 1) * size < refs.size()) {
            links.putObject("next").put("href", pageHref + "page=" + (page + 1));
        }
        if (page > 0) {
            links.putObject("prev").put("href", pageHref + "page=" + (page - 1));
        }
        return body;
    }

    private List<Ref> refs(String view, int version) throws IOException {
        JsonNode raw = raw("view", view, version);
        if (raw == null) {
            return null;
        }
        List<Ref> refs = new ArrayList<Ref>();
        for (JsonNode e : raw.path("elements")) {
            refs.add(new Ref(e.path("type").asText(), e.path("name").asText(), e.path("cardTemplate").asText(null)));
        }
        return refs;
    }

    private String defaultTemplate(JsonNode view) throws IOException {
        JsonNode layout = view == null ? null : raw("layout", view.path("layout").asText(""), null);
        return layout == null ? null : layout.path("cardTemplates").path(0).asText(null);
    }

    private ObjectNode imageLink(String href, String file) throws IOException {
        ObjectNode link = JSON.createObjectNode().put("href", href);
        int[] size = pngSize(new File(new File(_s._data, "images"), file));
        if (size != null) {
            link.put("width", String.valueOf(size[0])).put("height", String.valueOf(size[1]));
            ObjectNode downSamples = link.putObject("downSamples");
            // Sizes halve the long edge until it drops below 64: a 1000×600 PNG lists 500, 250 and
            // 125. Width and height come only from a PNG header, so other image types get no
            // sizes.
            for (int s = Math.max(size[0], size[1]) / 2; s >= 64; s /= 2) {
                downSamples.put(String.valueOf(s), href + "?size=" + s);
            }
        }
        return link;
    }

    // ---------------------------------------------------------------------------------------------
    // Data folder

    /** The data file of an entity, without the served additions; version null means the latest. */
    JsonNode raw(String type, String name, Integer version) throws IOException {
        File f = entityFile(type, name, version == null ? latest(type, name) : version);
        return f == null ? null : JSON.readTree(f);
    }

    /** The highest version of an entity in the data folder, or -1. */
    int latest(String type, String name) {
        int latest = -1;
        String[] files = new File(new File(_s._data, "entities"), type).list();
        for (String f : files == null ? new String[0] : files) {
            String v = f.startsWith(name + ".") && f.endsWith(".json") ? f.substring(name.length() + 1, f.length() - 5) : "";
            if (v.matches("\\d{1,9}")) {
                latest = Math.max(latest, Integer.parseInt(v));
            }
        }
        return latest;
    }

    private File entityFile(String type, String name, int version) {
        File f = new File(new File(new File(_s._data, "entities"), type), name + "." + version + ".json");
        return name.matches("[\\w.-]+") && f.isFile() ? f : null;
    }

    private List<String> names(String type) {
        Set<String> names = new TreeSet<String>();
        String[] files = new File(new File(_s._data, "entities"), type).list();
        for (String f : files == null ? new String[0] : files) {
            if (f.matches("[\\w.-]+\\.\\d{1,9}\\.json")) {
                names.add(f.substring(0, f.lastIndexOf('.', f.length() - 6)));
            }
        }
        return new ArrayList<String>(names);
    }

    private File contentDir(String article, int version) {
        File root = new File(new File(_s._data, "contents"), "article");
        File dir = new File(root, article + "." + version);
        return dir.isDirectory() ? dir : new File(root, article).isDirectory() ? new File(root, article) : null;
    }

    private String tlcName() throws IOException {
        JsonNode pub = raw("publication", _s.projectId(), null);
        return pub == null ? "" : pub.path("topLevelContent").asText("");
    }

    private int pageSize() throws IOException {
        // The page size is read from the service settings' pageSize on every call, 20 when absent
        // and never below 1.
        return Math.max(1, _s.service().path("pageSize").asInt(20));
    }

    /**
     * Whether the request carries a valid entitlement (ticket, signature, key id) to a product of the
     * article or of a view that holds it.
     */
    private boolean entitled(HttpExchange x, String article, JsonNode raw) throws IOException {
        Set<String> products = new HashSet<String>();
        for (JsonNode p : raw.path("productIds")) {
            products.add(p.asText());
        }
        for (String view : names("view")) {
            JsonNode v = raw("view", view, null);
            for (JsonNode e : v.path("elements")) {
                if (e.path("type").asText().equals("article") && e.path("name").asText().equals(article)) {
                    for (JsonNode p : v.path("productIds")) {
                        products.add(p.asText());
                    }
                }
            }
        }
        return _s._entitlement.verifyTicket(x.getRequestHeaders().getFirst("x-es-ticket"),
                x.getRequestHeaders().getFirst("x-es-signature"), x.getRequestHeaders().getFirst("x-es-signing-key-id"), products);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private String href(String type, String name) throws IOException {
        String pub = "/publication/" + _s.projectId();
        return type.equals("publication") ? pub : pub + "/" + type + "/" + name;
    }

    private String selfHref(String type, String name) throws IOException {
        return href(type, name) + ";version=" + latest(type, name);
    }

    private String pageHref(String view, int version) throws IOException {
        return href("view", view) + "/elements;version=" + version + "?";
    }

    private String sharedResourceHref(String name) throws IOException {
        return "/publication/" + _s.projectId() + "/sharedResource/" + name + "/";
    }

    private String entityId(String type, String name) throws IOException {
        String pub = _s.projectId();
        return type.equals("publication") ? "urn:" + pub : "urn:" + pub + ":" + (type.equals("view") ? "collection" : type) + ":" + name;
    }

    private static ObjectNode links(ObjectNode d) {
        return (ObjectNode) d.get("_links");
    }

    private static String mime(String type) {
        switch (type) {
            case "view": return VIEW;
            case "article": return ARTICLE;
            case "banner": return BANNER;
            case "layout": return LAYOUT;
            default: return CARD_TEMPLATE;
        }
    }

    private static int pageNumber(Map<String, List<String>> q) {
        String page = first(q, "page");
        return page == null ? 0 : page.matches("\\d{1,6}") ? Integer.parseInt(page) : -1;
    }

    /** No Accept header, a wildcard or the entity's own media type; otherwise answers 406. */
    private static boolean accepts(HttpExchange x, String mime) throws IOException {
        String accept = x.getRequestHeaders().getFirst("Accept");
        if (accept == null || accept.contains("*") || accept.contains(mime.substring(0, mime.indexOf(';')))) {
            return true;
        }
        StandInServer.send(x, 406, "text/plain", "This resource is " + mime);
        return false;
    }

    private static void notFound(HttpExchange x) throws IOException {
        StandInServer.send(x, 404, "application/json", "{\"message\":\"Not found\"}");
    }

    private static String rest(List<Seg> segs, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < segs.size(); i++) {
            b.append(i > from ? "/" : "").append(segs.get(i).name);
        }
        return b.toString();
    }

    private void sendFile(HttpExchange x, File dir, String relative) throws IOException {
        File file = relative.isEmpty() ? null : StandInServer.file(dir, relative);
        if (file == null) {
            notFound(x);
        } else {
            StandInServer.send(x, 200, StandInServer.contentType(file.getName()), _s.read(file));
        }
    }

    /** Relative paths of the files under dir, sorted, with "/" separators. */
    private static List<String> files(File dir) {
        List<String> out = new ArrayList<String>();
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    for (String f : files(child)) {
                        out.add(child.getName() + "/" + f);
                    }
                } else {
                    out.add(child.getName());
                }
            }
        }
        return out;
    }

    /** manifest.xml as ArticleManifestXmlSaxParser reads it, built from the article's files. */
    private byte[] articleManifest(File dir) throws IOException {
        List<String> files = files(dir);
        boolean html = files.contains("index.html");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<manifest version=\"3.0.0\" targetViewer=\"33.0.0\" dateModified=\"")
                .append(dateModified(dir)).append("\">\n<index type=\"").append(html ? "text/html" : "application/vnd.adobe.article+xml")
                .append("\" href=\"").append(html ? "index.html" : "article.xml").append("\"/>\n");
        if (files.contains("overlays.xml")) {
            b.append("<overlays href=\"overlays.xml\"/>\n");
        }
        b.append("<resources>\n");
        for (String f : files) {
            byte[] bytes = _s.read(new File(dir, f));
            b.append("<resource href=\"").append(StandInServer.escapeXml(f)).append("\" type=\"").append(StandInServer.contentType(f))
                    .append("\" length=\"").append(bytes.length).append("\" md5=\"").append(md5(bytes)).append("\"/>\n");
        }
        return b.append("</resources>\n</manifest>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static ObjectNode manifestJson(File dir) {
        return JSON.createObjectNode().put("version", "3.0.0").put("targetViewer", "33.0.0").put("dateModified", dateModified(dir));
    }

    private static String dateModified(File dir) {
        long last = dir.lastModified();
        for (String f : files(dir)) {
            last = Math.max(last, new File(dir, f).lastModified());
        }
        return Instant.ofEpochMilli(last).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Width and height from a PNG header, or null. */
    private static int[] pngSize(File file) throws IOException {
        if (!file.isFile() || !file.getName().endsWith(".png")) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(16);
            return new int[] {in.readInt(), in.readInt()};
        }
    }

    /** The image scaled down so its long edge is longEdge pixels; unchanged if already smaller or unreadable. */
    private static byte[] scale(byte[] image, int longEdge) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
            int w = src == null ? 0 : src.getWidth(), h = src == null ? 0 : src.getHeight();
            if (longEdge <= 0 || longEdge >= Math.max(w, h)) {
                return image;
            }
            int sw = Math.max(1, w * longEdge / Math.max(w, h)), sh = Math.max(1, h * longEdge / Math.max(w, h));
            BufferedImage dst = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, sw, sh, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "png", out);
            return out.toByteArray();
        } catch (Exception | LinkageError e) {
            return image;
        }
    }
}
