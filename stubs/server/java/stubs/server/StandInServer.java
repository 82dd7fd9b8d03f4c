package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the viewer's servers, which cannot be reached here: the configuration service, the
 * logging service and AMAS are answered in this file; the content delivery service ("edge") by
 * {@link EdgeStandIn}; the entitlement service by {@link EntitlementStandIn}; its sign-in integrator by
 * {@link SignInStandIn}; a developer content server by {@link DeveloperStandIn}. One JDK HttpServer bound
 * to 127.0.0.1 answers from a data folder, read on every request (service.json, entities/, contents/,
 * sharedResources/, images/, web/); a test publishes a newer version of an entity with {@link #publish}.
 * <pre>
 * GET  /configuration/1?role=viewer      endpoints XML (edge, preview_edge, entitlement, logging, amas)
 * GET  /logClientEvent?...               logging: kept, printed, listed by loggedEvents()
 * GET  /amas/permissions                 AMAS (preflight): the publication for a Bearer token
 * GET  /web/{file}, /privacy.html        plain pages from data/web
 * /edge/..., /preview-edge/...           see EdgeStandIn
 * /entitlement/...                       see EntitlementStandIn
 * /signin/...                            see SignInStandIn
 * /articles.json, /{name}/...            see DeveloperStandIn
 * </pre>
 */
public final class StandInServer {

    static final ObjectMapper JSON = new ObjectMapper();

    final File _data;
    final String _base;
    final List<String> _events = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> _requests = Collections.synchronizedList(new ArrayList<String>());
    /** Product or entity ids a test recorded as bought or visible. */
    final Set<String> _recorded = ConcurrentHashMap.newKeySet();
    /** Auth tokens handed out by the sign-in, mapped to the user's e-mail address. */
    final Map<String, String> _tokens = new ConcurrentHashMap<String, String>();
    /** The sign-in integrator version the entitlement service recommends, when a test chose one. */
    volatile String _integratorVersion;
    private boolean _holdContents;
    final EdgeStandIn _edge;
    final EntitlementStandIn _entitlement;
    final SignInStandIn _signIn;
    final DeveloperStandIn _developer;
    private final HttpServer _server;
    private final ExecutorService _executor = Executors.newCachedThreadPool();

    private StandInServer(File dataDir, int port) throws IOException {
        _data = dataDir;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
        _edge = new EdgeStandIn(this);
        _entitlement = new EntitlementStandIn(this);
        _signIn = new SignInStandIn(this);
        _developer = new DeveloperStandIn(this);
        _server.createContext("/", this::dispatch);
        _server.setExecutor(_executor);
    }

    public static StandInServer start(File dataDir, int port) throws IOException {
        if (!new File(dataDir, "service.json").isFile()) {
            throw new IOException("No service.json in " + dataDir.getAbsolutePath());
        }
        StandInServer server = new StandInServer(dataDir, port);
        server._server.start();
        return server;
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    /** The base URL, e.g. http://127.0.0.1:18089. */
    public String url() {
        return _base;
    }

    /** The client events received so far, each as its decoded query string. */
    public List<String> loggedEvents() {
        synchronized (_events) {
            return new ArrayList<String>(_events);
        }
    }

    /** The requests received so far, each as its path (with ';' unescaped) and query. */
    public List<String> requests() {
        synchronized (_requests) {
            return new ArrayList<String>(_requests);
        }
    }

    /** Records a product id (entitlements) or an entity id (content visibility) as granted. */
    public void recordEntitlement(String productOrEntityId) {
        _recorded.add(productOrEntityId);
    }

    /**
     * Has the entitlement service recommend this version of the sign-in integrator ("2": credentials,
     * "2.1": the web sign-in form) instead of service.json's recommendedVersion; null goes back to service.json.
     */
    public void recommendIntegratorVersion(String version) {
        _integratorVersion = version;
    }

    /**
     * Publishes a newer version of an entity, as a producer would: the data file with the given JSON
     * becomes version latest + 1. Returns the file written, for the test to delete when done.
     */
    public File publish(String type, String name, String json) throws IOException {
        File file = new File(new File(new File(_data, "entities"), type), name + "." + (_edge.latest(type, name) + 1) + ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Holds (or lets go) every answer for an article's contents, as a slow network would: a test acts while a download runs. */
    public synchronized void holdContents(boolean hold) {
        _holdContents = hold;
        notifyAll();
    }

    private synchronized void awaitContents() throws InterruptedException {
        while (_holdContents) {
            wait();
        }
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
        StandInServer server = start(data, 18089);
        System.out.println("Stand-in server on " + server.url() + " (data: " + data.getAbsolutePath() + ")");
        System.out.println("Configuration: " + server.url() + "/configuration/1?role=viewer");
    }

    private void dispatch(HttpExchange x) throws IOException {
        // Glide escapes the ';' of an image URL's matrix parameters: an escaped one is read as ';'
        String path = x.getRequestURI().getRawPath().replace("%3B", ";").replace("%3b", ";");
        _requests.add(x.getRequestURI().getRawQuery() == null ? path : path + "?" + x.getRequestURI().getRawQuery());
        try {
            if (path.contains("/contents;")) {
                awaitContents();
            }
            if (path.startsWith("/edge/")) {
                _edge.handle(x, path.substring("/edge".length()));
            } else if (path.startsWith("/preview-edge/")) {
                _edge.handle(x, path.substring("/preview-edge".length()));
            } else if (path.startsWith("/entitlement/")) {
                _entitlement.handle(x, path.substring("/entitlement".length()));
            } else if (path.startsWith("/signin/")) {
                _signIn.handle(x, path.substring("/signin".length()));
            } else if (path.equals("/configuration/1")) {
                configuration(x);
            } else if (path.equals("/logClientEvent")) {
                logClientEvent(x);
            } else if (path.equals("/amas/permissions")) {
                amas(x);
            } else if (path.equals("/privacy.html") || path.startsWith("/web/")) {
                File file = file(new File(_data, "web"), path.substring(path.lastIndexOf('/') + 1));
                if (file == null) {
                    send(x, 404, "text/plain", "Not found");
                } else {
                    send(x, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            } else if (!_developer.handle(x, path)) {
                send(x, 404, "text/plain", "Not found: " + path);
            }
        } catch (RuntimeException | IOException | InterruptedException e) {
            e.printStackTrace();
            if (x.getResponseCode() < 0) {
                send(x, 500, "text/plain", String.valueOf(e));
            }
        } finally {
            x.close();
        }
    }

    private void configuration(HttpExchange x) throws IOException {
        if (!"viewer".equals(first(query(x), "role"))) {
            send(x, 400, "text/plain", "Unknown role");
            return;
        }
        send(x, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n<apis/>\n<endpoints>\n"
                + "<edge>" + _base + "/edge</edge>\n<preview_edge>" + _base + "/preview-edge</preview_edge>\n"
                + "<entitlement>" + _base + "/entitlement</entitlement>\n<logging>" + _base + "</logging>\n"
                + "<amas>" + _base + "/amas</amas>\n</endpoints>\n</result>\n");
    }

    private void logClientEvent(HttpExchange x) throws IOException {
        Map<String, List<String>> q = query(x);
        if (first(q, "clientId") == null || first(q, "accountId") == null) {
            send(x, 400, "text/plain", "clientId and accountId are required");
            return;
        }
        String event = URLDecoder.decode(x.getRequestURI().getRawQuery(), "UTF-8");
        _events.add(event);
        System.out.println("[client event] " + event);
        send(x, 200, "text/plain", "");
    }

    private void amas(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            send(x, 401, "application/json", "{\"error\":\"No token\"}");
            return;
        }
        String pub = projectId();
        JsonNode data = _edge.raw("publication", pub, null);
        ObjectNode root = JSON.createObjectNode();
        ObjectNode master = root.putArray("masters").addObject();
        master.put("id", "sample-master").put("title", "Sample account");
        master.putArray("permissions").add("master_admin");
        ObjectNode p = master.putArray("publications").addObject();
        p.put("id", pub).put("title", data == null ? pub : data.path("title").asText(pub)).put("name", pub);
        p.putArray("permissions").add("producer_content_view");
        // hrefs are relative to the edge URL, as in the edge's own JSON
        p.putObject("_links").putObject("producer").put("href", "/publication/" + pub);
        sendJson(x, 200, "application/json", root);
    }

    // ---------------------------------------------------------------------------------------------
    // Shared helpers

    JsonNode service() throws IOException {
        return JSON.readTree(new File(_data, "service.json"));
    }

    /**
     * A data file's bytes. The data names this server as http://127.0.0.1:18089 (the banner's link, the city walk's
     * hyperlink); in a JSON or XML file that becomes this server's own base URL.
     */
    byte[] read(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return file.getName().matches(".*\\.(json|xml)") ? new String(bytes, StandardCharsets.UTF_8)
                .replace("http://127.0.0.1:18089", _base).getBytes(StandardCharsets.UTF_8) : bytes;
    }

    String projectId() throws IOException {
        return service().path("projectId").asText();
    }

    /** A file under dir for a relative path, or null when missing or outside dir. */
    static File file(File dir, String relative) throws IOException {
        File f = new File(dir, relative);
        if (!f.isFile() || !f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            return null;
        }
        return f;
    }

    static Map<String, List<String>> query(HttpExchange x) {
        return form(x.getRequestURI().getRawQuery());
    }

    static Map<String, List<String>> form(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
        }
        return map;
    }

    static String first(Map<String, List<String>> map, String key) {
        List<String> values = map.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static List<String> all(Map<String, List<String>> map, String key) {
        List<String> values = map.get(key);
        return values == null ? Collections.<String>emptyList() : values;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] body(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void sendJson(HttpExchange x, int code, String type, JsonNode body) throws IOException {
        send(x, code, type, JSON.writeValueAsBytes(body));
    }

    /** The Content-Type is set exactly as given: the client compares it with the mime type it asked for. */
    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || "HEAD".equals(x.getRequestMethod());
        x.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": return "text/html";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "xml": return "application/xml";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "mp4": return "video/mp4";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }

    static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
