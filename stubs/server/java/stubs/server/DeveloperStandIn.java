package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for a developer content server (the app's launch extra phonegapServer names its host:port): it
 * serves the sample's HTML articles, each a folder data/contents/article/{name}/ with an index.html, and the
 * shared resources next to them, so that an article's ../{resource}/{file} links resolve.
 * <pre>
 * GET /articles.json          [{"id", "type": "article", "metadata": {"entityName", "title", ..}, "keywords": [..]}]
 *                             from the articles' latest entity files, in name order
 * GET /{name}/                the article's index.html
 * GET /{name}/{file}          a file of the article, or of the shared resource {name}
 * </pre>
 */
final class DeveloperStandIn {

    /** The entity fields that the developer server's metadata carries. */
    private static final List<String> METADATA = Arrays.asList("title", "shortTitle", "abstract", "shortAbstract",
            "accessState", "author", "department", "category", "articleText");

    private final StandInServer _s;

    DeveloperStandIn(StandInServer server) {
        _s = server;
    }

    /** Answers a request for this server's paths; false when the path is not one of them. */
    boolean handle(HttpExchange x, String path) throws IOException {
        if (path.equals("/articles.json")) {
            ArrayNode list = StandInServer.JSON.createArrayNode();
            String[] names = articles().list();
            Arrays.sort(names);
            for (String name : names) {
                JsonNode raw = _s._edge.raw("article", name, null);
                if (raw != null && new File(new File(articles(), name), "index.html").isFile()) {
                    ObjectNode article = list.addObject().put("id", name).put("type", "article");
                    ObjectNode metadata = article.putObject("metadata").put("entityName", name);
                    for (String field : METADATA) {
                        if (raw.hasNonNull(field)) {
                            metadata.put(field, raw.get(field).asText());
                        }
                    }
                    if (raw.has("keywords")) {
                        article.set("keywords", raw.get("keywords"));
                    }
                }
            }
            StandInServer.sendJson(x, 200, "application/json", list);
            return true;
        }
        String[] parts = path.split("/", 3);
        if (parts.length < 3 || !parts[1].matches("[\\w.-]+")) {
            return false;
        }
        File dir = new File(articles(), parts[1]);
        if (!dir.isDirectory()) {
            dir = new File(new File(_s._data, "sharedResources"), parts[1]);
        }
        File file = dir.isDirectory() ? StandInServer.file(dir, parts[2].isEmpty() ? "index.html" : StandInServer.decode(parts[2])) : null;
        if (file == null) {
            return false;
        }
        StandInServer.send(x, 200, StandInServer.contentType(file.getName()), Files.readAllBytes(file.toPath()));
        return true;
    }

    private File articles() {
        return new File(new File(_s._data, "contents"), "article");
    }
}
