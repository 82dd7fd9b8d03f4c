package stubs.server;

import static stubs.server.StandInServer.escapeXml;
import static stubs.server.StandInServer.first;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stands in for the publisher's sign-in integrator (the service the entitlement service's integrator
 * points at): it checks an e-mail address and password against the users of data/service.json and
 * hands out an auth token, which EntitlementStandIn then accepts at .../integrators/{id}/authTokens.
 * <pre>
 * POST /signin/SignInWithCredentials?appId&amp;appVersion&amp;uuid   body &lt;credentials&gt;&lt;emailAddress/&gt;&lt;password/&gt;&lt;/credentials&gt;
 *      → &lt;result httpResponseCode="200"&gt;&lt;authToken&gt;..&lt;/authToken&gt;&lt;/result&gt;, or httpResponseCode="401" errorCode="InvalidCredentials"
 * GET  /signin/web?projectId&amp;appId&amp;appVersion&amp;uuid[&amp;locale][&amp;appName]&amp;callback=dps://authentication/?authorizationToken={authToken}..
 *      a sign-in form; POST /signin/web answers with a page that goes on to the callback, its {authToken},
 *      {email} and {error} filled in (error: SIGN_IN_ERROR, CANCELLED_BY_USER, INVALID_PARAMETERS, INVALID_PROJECT_NAME)
 * </pre>
 */
final class SignInStandIn {

    private final StandInServer _s;

    SignInStandIn(StandInServer server) {
        _s = server;
    }

    void handle(HttpExchange x, String path) throws IOException {
        JsonNode service = _s.service();
        if (path.equals("/SignInWithCredentials") && x.getRequestMethod().equals("POST")) {
            String email = null, password = null;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(StandInServer.body(x)));
                email = doc.getElementsByTagName("emailAddress").item(0).getTextContent();
                password = doc.getElementsByTagName("password").item(0).getTextContent();
            } catch (Exception e) {
                // a body that is not the credentials document is answered like wrong credentials
            }
            String appId = first(StandInServer.query(x), "appId");
            String token = service.path("integrator").path("bundleId").asText().equals(appId) ? signIn(service, email, password) : null;
            StandInServer.send(x, 200, "application/xml", token == null
                    ? "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>"
                    : "<result httpResponseCode=\"200\"><authToken>" + escapeXml(token) + "</authToken></result>");
        } else if (path.equals("/web")) {
            boolean post = x.getRequestMethod().equals("POST");
            Map<String, List<String>> q = StandInServer.query(x);
            Map<String, List<String>> form = post ? StandInServer.form(new String(StandInServer.body(x), StandardCharsets.UTF_8)) : q;
            String callback = first(form, "callback");
            if (callback == null || !callback.startsWith("dps://authentication/")) {
                StandInServer.send(x, 400, "text/plain", "A dps://authentication/ callback is required");
            } else if (first(form, "appId") == null || !service.path("integrator").path("bundleId").asText().equals(first(form, "appId"))) {
                finish(x, callback, null, "", "INVALID_PARAMETERS");
            } else if (!service.path("projectId").asText().equals(first(q, "projectId"))) {
                finish(x, callback, null, "", "INVALID_PROJECT_NAME");
            } else if (!post) {
                form(x, x.getRequestURI().getRawQuery(), first(form, "appId"), callback);
            } else if (first(form, "cancel") != null) {
                finish(x, callback, null, "", "CANCELLED_BY_USER");
            } else {
                String email = first(form, "email");
                String token = signIn(service, email, first(form, "password"));
                finish(x, callback, token, email == null ? "" : email, token == null ? "SIGN_IN_ERROR" : "");
            }
        } else {
            StandInServer.send(x, 404, "text/plain", "Not found");
        }
    }

    /** A new auth token for a known user with the right password, or null. */
    private String signIn(JsonNode service, String email, String password) {
        for (JsonNode user : service.path("users")) {
            if (user.path("emailAddress").asText().equalsIgnoreCase(String.valueOf(email)) && user.path("password").asText().equals(password)) {
                String token = UUID.randomUUID().toString();
                _s._tokens.put(token, user.path("emailAddress").asText());
                return token;
            }
        }
        return null;
    }

    private static void form(HttpExchange x, String rawQuery, String appId, String callback) throws IOException {
        StandInServer.send(x, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body>"
                + "<h1>Sign in</h1><form method=\"post\" action=\"/signin/web?" + escapeXml(rawQuery) + "\">"
                + "<input type=\"hidden\" name=\"appId\" value=\"" + escapeXml(appId) + "\">"
                + "<input type=\"hidden\" name=\"callback\" value=\"" + escapeXml(callback) + "\">"
                + "<p><label>E-mail <input type=\"email\" name=\"email\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button> <button type=\"submit\" name=\"cancel\" value=\"1\">Cancel</button></p>"
                + "</form></body></html>");
    }

    /** A page that moves on to the callback (a meta refresh: the sign-in web view runs no JavaScript). */
    private static void finish(HttpExchange x, String callback, String token, String email, String error) throws IOException {
        String url = callback.replace("{authToken}", token == null ? "" : StandInServer.encode(token))
                .replace("{email}", StandInServer.encode(email)).replace("{error}", StandInServer.encode(error));
        StandInServer.send(x, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta http-equiv=\"refresh\" content=\"0; url=" + escapeXml(url) + "\"><title>Signing in</title></head>"
                + "<body><p><a href=\"" + escapeXml(url) + "\">Continue</a></p></body></html>");
    }
}
