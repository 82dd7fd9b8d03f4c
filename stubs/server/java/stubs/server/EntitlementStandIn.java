/*
 * Simulates the server side of a device entitlement protocol over HTTP, keeping every device in
 * one in-memory map that the synchronized handle method reads and changes. A client must first
 * POST to /devices to get a ticket. Every later request must carry the device's current ticket as
 * its Bearer token, otherwise handle answers 401 before it routes on the path. Each instance draws
 * a random 32-byte HMAC-SHA256 key at construction, so only verifyTicket on that same instance
 * accepts the signatures it issues, and a restart invalidates them. The entitlement and visibility
 * answers read the shared recorded ids and sign-in tokens of StandInServer, and signing out
 * removes the device's token there.
 */
package stubs.server;

import static stubs.server.StandInServer.JSON;
import static stubs.server.StandInServer.all;
import static stubs.server.StandInServer.first;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the entitlement service (entitlement/EntitlementService, read by EntitlementParser).
 * Devices, tickets, sign-in associations and previews live in memory; products, offers, metering and
 * the sign-in integrator come from data/service.json. Nothing has been bought: an entitlement or the
 * visibility of restricted content exists only for ids a test recorded (StandInServer.recordEntitlement), or, for a
 * device signed in as a user of service.json, for the products that user subscribes to ("productIds"): those come
 * with the source "integrator", and restricted content whose metadata names one of them is visible.
 * <pre>
 * POST   /devices  form store=android, deviceSegment, userClientId[, projectId]   {deviceTicket, deviceId}
 *        (Bearer of an earlier ticket: the same device, a new ticket)
 * Under /devices/{deviceId}/applications/{projectId}, with Authorization: Bearer {deviceTicket}:
 * POST   entitlements  form productId*       signed (x-es-signature, x-es-signing-key-id) entitlement details
 * GET    previews, POST previews form contentId*   metering: previews used this month against the threshold
 * POST   offers/products form productId*     the offers for those products
 * POST   receipts                            refused: 400 INVALID_PURCHASE
 * GET    integrators?v=2&amp;v=2.1               the sign-in integrator (SignInStandIn); its recommended version
 *        from service.json, or as a test chose (StandInServer.recommendIntegratorVersion)
 * POST   integrators/{id}/authTokens form authToken, bundleId, bundleVersion   signs the device in
 * DELETE integrators/{id}/associations       signs it out
 * POST   visibility  {"content":{"id":{"metadata":".."}}}   isVisible per id
 * </pre>
 */
final class EntitlementStandIn {

    static final String KEY_ID = "stand-in-key-1";

    private static final class Device {
        final String id = UUID.randomUUID().toString();
        String ticket;
        String integrator;
        String authToken;
        String period;
        /** The articles previewed this period: normalised id to the id the app sent. */
        final Map<String, String> previews = new LinkedHashMap<String, String>();
    }

    private final StandInServer _s;
    private final SecureRandom _random = new SecureRandom();
    private final byte[] _key = new byte[32];
    private final Map<String, Device> _devices = new HashMap<String, Device>();

    EntitlementStandIn(StandInServer server) {
        _s = server;
        _random.nextBytes(_key);
    }

    synchronized void handle(HttpExchange x, String path) throws IOException {
        String method = x.getRequestMethod();
        JsonNode service = _s.service();
        byte[] body = StandInServer.body(x);
        Map<String, List<String>> form = StandInServer.form(new String(body, StandardCharsets.UTF_8));
        if (path.equals("/devices") && method.equals("POST")) {
            register(x, form);
            return;
        }
        String[] p = path.split("/", 6);
        Device d = p.length > 2 && p[1].equals("devices") ? _devices.get(p[2]) : null;
        if (d == null || !d.ticket.equals(bearer(x))) {
            error(x, 401, "UNAUTHORIZED", "Unknown device or ticket");
            return;
        }
        if (p.length < 6 || !p[3].equals("applications") || !p[4].equals(service.path("projectId").asText())) {
            error(x, 404, "NOT_FOUND", "Unknown application");
            return;
        }
        String rest = p[5];
        JsonNode integrator = service.path("integrator");
        String integratorPath = "integrators/" + integrator.path("id").asText() + "/";
        ObjectNode r = base(d);
        if (method.equals("POST") && rest.equals("entitlements")) {
            ArrayNode list = r.putArray("entitlements");
            List<String> subscribed = subscriptions(d, service);
            for (String productId : all(form, "productId")) {
                ArrayNode sources = JSON.createArrayNode();
                if (_s._recorded.contains(productId)) {
                    sources.add("test");
                }
                if (subscribed.contains(productId)) {
                    sources.add("integrator");
                }
                if (sources.size() > 0) {
                    list.addObject().put("productId", productId).set("sources", sources);
                }
            }
            r.put("duration", service.path("entitlementDuration").asLong(3600000L));
            byte[] signed = JSON.writeValueAsBytes(r);
            x.getResponseHeaders().set("x-es-signature", sign(signed));
            x.getResponseHeaders().set("x-es-signing-key-id", KEY_ID);
            StandInServer.send(x, 200, "application/json", signed);
            return;
        } else if (rest.equals("previews") && (method.equals("GET") || method.equals("POST"))) {
            previews(d, service.path("metering"), method.equals("POST") ? all(form, "contentId") : null, r);
        } else if (method.equals("POST") && rest.equals("offers/products")) {
            List<String> productIds = all(form, "productId");
            ObjectNode metadata = r.putObject("metadata");
            ArrayNode offers = r.putArray("offers");
            for (JsonNode offer : service.path("offers")) {
                String id = offer.path("productId").asText();
                if (productIds.contains(id)) {
                    metadata.putObject(id).put("isAvailable", offer.path("isAvailable").asBoolean())
                            .put("isFree", offer.path("isFree").asBoolean());
                    offers.addObject().put("id", id).put("type", "product").put("label", offer.path("label").asText())
                            .put("description", offer.path("description").asText());
                }
            }
        } else if (method.equals("POST") && rest.equals("receipts")) {
            error(x, 400, "INVALID_PURCHASE", "The stand-in store sells nothing; the receipt is refused.");
            return;
        } else if (method.equals("GET") && rest.equals("integrators")) {
            integrators(StandInServer.query(x), service, r);
        } else if (method.equals("POST") && rest.equals(integratorPath + "authTokens")) {
            String token = first(form, "authToken");
            if (token == null || !_s._tokens.containsKey(token)) {
                error(x, 401, "UNAUTHORIZED", "Unknown auth token");
                return;
            }
            if (!integrator.path("bundleId").asText().equals(first(form, "bundleId"))) {
                error(x, 400, "INVALID_PARAMETERS", "Unknown bundleId");
                return;
            }
            d.integrator = integrator.path("id").asText();
            d.authToken = token;
            r = base(d);
        } else if (method.equals("DELETE") && rest.equals(integratorPath + "associations")) {
            if (d.authToken != null) {
                _s._tokens.remove(d.authToken);
            }
            d.integrator = null;
            d.authToken = null;
            r = base(d);
        } else if (method.equals("POST") && rest.equals("visibility")) {
            JsonNode content = body.length == 0 ? null : JSON.readTree(body).path("content");
            if (content == null || !content.isObject()) {
                error(x, 400, "INVALID_PARAMETERS", "No content");
                return;
            }
            ObjectNode visibility = r.putObject("content");
            StringBuilder hash = new StringBuilder();
            List<String> subscribed = subscriptions(d, service);
            for (Iterator<String> it = content.fieldNames(); it.hasNext(); ) {
                String id = it.next();
                boolean visible = _s._recorded.contains(id) || subscribed.contains(content.path(id).path("metadata").asText());
                visibility.putObject(id).put("isVisible", visible);
                hash.append(id).append('=').append(visible).append(';');
            }
            r.put("duration", service.path("visibilityDuration").asLong(300000L));
            r.put("hash", EdgeStandIn.md5(hash.toString().getBytes(StandardCharsets.UTF_8)));
        } else {
            error(x, 404, "NOT_FOUND", method + " " + rest);
            return;
        }
        StandInServer.sendJson(x, 200, "application/json", r);
    }

    /** Whether a ticket (Base64 of an entitlement details body), its signature and key id grant one of the products. */
    boolean verifyTicket(String ticket, String signature, String keyId, Set<String> products) {
        try {
            byte[] body = Base64.getDecoder().decode(ticket == null ? "" : ticket);
            if (!KEY_ID.equals(keyId) || signature == null
                    || !MessageDigest.isEqual(sign(body).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
                return false;
            }
            for (JsonNode e : JSON.readTree(body).path("entitlements")) {
                if (products.contains(e.path("productId").asText())) {
                    return true;
                }
            }
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
        return false;
    }

    private void register(HttpExchange x, Map<String, List<String>> form) throws IOException {
        if (!"android".equals(first(form, "store")) || first(form, "deviceSegment") == null || first(form, "userClientId") == null) {
            error(x, 400, "INVALID_PARAMETERS", "store=android, deviceSegment and userClientId are required");
            return;
        }
        Device d = null;
        String old = bearer(x);
        for (Device known : _devices.values()) {
            if (known.ticket.equals(old)) {
                d = known;
            }
        }
        if (d == null) {
            d = new Device();
            _devices.put(d.id, d);
        }
        byte[] ticket = new byte[24];
        _random.nextBytes(ticket);
        d.ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(ticket);
        ObjectNode r = JSON.createObjectNode().put("deviceTicket", d.ticket).put("deviceId", d.id);
        StandInServer.sendJson(x, 200, "application/json", r);
    }

    /** Counts the articles a device previewed this month; a new one is counted only below the threshold. */
    private void previews(Device d, JsonNode metering, List<String> viewed, ObjectNode r) {
        YearMonth month = YearMonth.now(ZoneOffset.UTC);
        if (!month.toString().equals(d.period)) {
            d.previews.clear();
            d.period = month.toString();
        }
        int threshold = metering.path("threshold").asInt();
        for (String contentId : viewed == null ? Arrays.<String>asList() : viewed) {
            // The app sends its own article id ("Article::::/publication/../article/name;version=1"):
            // another version of the same article is the same preview.
            String key = contentId.substring(contentId.indexOf("::::") < 0 ? 0 : contentId.indexOf("::::") + 4).replaceAll(";[^/]*", "");
            if (!d.previews.containsKey(key) && d.previews.size() < threshold) {
                d.previews.put(key, contentId);
            }
        }
        ObjectNode info = r.putObject("previewInfo");
        info.put("enabled", metering.path("enabled").asBoolean());
        if (metering.path("enabled").asBoolean()) {
            info.put("period", metering.path("period").asText("month")).put("threshold", threshold)
                    .put("nextPeriodStart", month.plusMonths(1).atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                    .put("remainingPreviews", Math.max(0, threshold - d.previews.size()));
            ArrayNode consumed = info.putArray("consumedPreviews");
            for (String id : d.previews.values()) {
                consumed.add(id);
            }
        }
    }

    private void integrators(Map<String, List<String>> q, JsonNode service, ObjectNode r) throws IOException {
        JsonNode integrator = service.path("integrator");
        String id = integrator.path("id").asText();
        List<String> versions = all(q, "v");
        r.put("recommendedIntegrator", id);
        ObjectNode i = r.putObject("integrators").putObject(id);
        i.put("id", id).put("bundleId", integrator.path("bundleId").asText())
                .put("recommendedVersion", _s._integratorVersion != null ? _s._integratorVersion : integrator.path("recommendedVersion").asText("2"))
                .put("createAccountUrl", _s.url() + "/web/account.html").put("forgotPasswordUrl", _s.url() + "/web/account.html");
        ObjectNode v = i.putObject("versions");
        if (versions.isEmpty() || versions.contains("2")) {
            v.putObject("2").put("serviceAuthURL", _s.url() + "/signin");
        }
        if (versions.isEmpty() || versions.contains("2.1")) {
            ObjectNode auth = v.putObject("2.1").putObject("authentication");
            auth.put("baseUrl", _s.url() + "/signin/web?projectId=" + StandInServer.encode(service.path("projectId").asText()));
            auth.set("parameters", integrator.path("parameters").isArray() ? integrator.get("parameters") : JSON.createArrayNode());
        }
    }

    /** The product ids of the user the device is signed in as, none when it is signed out. */
    private List<String> subscriptions(Device d, JsonNode service) {
        List<String> products = new ArrayList<String>();
        String email = d.authToken == null ? null : _s._tokens.get(d.authToken);
        for (JsonNode user : service.path("users")) {
            if (user.path("emailAddress").asText().equals(email)) {
                for (JsonNode productId : user.path("productIds")) {
                    products.add(productId.asText());
                }
            }
        }
        return products;
    }

    /** deviceTicket and associatedDevices, which every answer carries. */
    private static ObjectNode base(Device d) {
        ObjectNode r = JSON.createObjectNode().put("deviceTicket", d.ticket);
        ArrayNode associated = r.putArray("associatedDevices");
        if (d.integrator != null) {
            associated.addObject().put("id", d.integrator).put("authToken", d.authToken);
        }
        return r;
    }

    private String sign(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(_key, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(body));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bearer(HttpExchange x) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    /** The error body parseErrorResponse reads. */
    private static void error(HttpExchange x, int status, String code, String message) throws IOException {
        ObjectNode r = JSON.createObjectNode().put("httpStatus", status).put("errorCode", code).put("errorMessage", message);
        StandInServer.sendJson(x, status, "application/json", r);
    }
}
