/*
 * Parses a JSON permissions response into MasterAccount objects with a streaming Jackson parser.
 * parsePermissionResponse opens the parser and hands it to _parsePermissionResponse, which walks
 * the masters array. That method calls _parsePermissions and _parsePublications for nested arrays,
 * and _parsePublications in turn calls _parseLinks for each publication's _links object. Each of
 * these three nested helpers is entered with the parser on the opening token of its value and
 * returns with it on the matching closing token, so the caller's loop continues at the next field.
 * Entities are built through the injected EntityFactory, and any entry missing an id or title is
 * dropped.
 */
package au.com.nordario.digital.virgindestinations.utils;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.preflight.MasterAccount;
import au.com.nordario.digital.virgindestinations.model.preflight.PreflightPublication;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AmasParser {

    @Inject
    JsonFactory _jsonFactory;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    public AmasParser() { }

    /**
     * The finally block closes the parser on every path and ignores errors from closing. Jackson
     * parse errors are logged and rethrown as IOException carrying the same message, while other
     * IOExceptions raised while reading pass through unchanged.
     */
    public ArrayList<MasterAccount> parsePermissionResponse(InputStream response) throws IOException {

        JsonParser jp = null;
        ArrayList<MasterAccount> list;

        try {
            // Create parser.
            jp = _jsonFactory.createParser(response);

            // Start.
            jp.nextToken();

            // Parse object.
            list = _parsePermissionResponse(jp);
            jp.close();

        }
        catch (JsonParseException e) {
            DpsLog.d(DpsLogCategory.PARSING, e);
            // Wrapping keeps IOException as the method's only checked exception. The original
            // exception is logged through DpsLog before its message is copied.
            throw new IOException("Json parsing error : " + e.getMessage());
        }
        finally {
            // Close failures are ignored so they cannot replace the parse result or an exception
            // that is already being thrown.
            try {
                if (jp != null) {
                    jp.close();
                }
            }
            catch (IOException e) {

            }
        }

        // Return parsed data.
        return list;
    }

    // {
    //   "masters" : [
    //      {
    //        "id": "...",
    //        "title": "...",
    //        "permissions": ["ANALYTICS", "ECOMMERCE"],
    //        "publications": [
    //          {
    //            "id": "...",
    //            "title": "...",
    //            "permissions": ["PREFLIGHT_ACCESS", "ADMIN_ACCESS"],
    //            "name": "...",
    //            "_links" : {
    //              "producer" : {
    //                "href": "..."
    //              }
    //            }
    //          }
    //        ]
    //      }
    //    ]
    // }

    private ArrayList<MasterAccount> _parsePermissionResponse(JsonParser jp) throws IOException {

        ArrayList<MasterAccount> list = new ArrayList<MasterAccount>();
        JsonToken token;
        // Moves from the root START_OBJECT to its first field name. Anything is parsed only when
        // that first field is "masters", so a response with a different first field, or an empty
        // stream whose token text is null, yields an empty list.
        jp.nextToken();

        // Parse masters list.
        if ("masters".equals(jp.getText())) {
            jp.nextToken(); // Move to [.

            // Each pass starts on one master's START_OBJECT, and the inner loop ends on its
            // END_OBJECT. The outer loop stops at the array's END_ARRAY, and any fields after
            // masters in the root object are never read.
            while (jp.nextToken() != JsonToken.END_ARRAY) {

                String id = null;
                String title = null;
                ArrayList<PreflightPublication> publications = null;
                ArrayList<String> permissions = null;

                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    token = jp.getCurrentToken();

                    if (token == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        // Steps onto the field's value, so getText reads the value and the helpers
                        // start on its opening bracket.
                        jp.nextToken();

                        if ("id".equals(fieldName)) {
                            id = jp.getText();
                        }
                        else if ("title".equals(fieldName)) {
                            title = jp.getText();
                        }
                        else if ("permissions".equals(fieldName)) {
                            permissions = _parsePermissions(jp);
                        }
                        else if ("publications".equals(fieldName)) {
                            publications = _parsePublications(jp);
                        }
                        else {
                            // skipChildren does nothing on a scalar and jumps to the matching end
                            // of an array or object, so unknown fields cannot derail the loop.
                            jp.skipChildren();
                        }
                    }
                    else if (token == JsonToken.START_ARRAY) {
                        jp.skipChildren();
                    }
                    else if (token == JsonToken.START_OBJECT) {
                        jp.skipChildren();
                    }
                }

                // Only id and title are required. permissions and publications stay null when
                // their fields are absent, so EntityFactory then receives null rather than an
                // empty list.
                if (id != null && title != null) {
                    list.add(_entityFactory.createMasterAccount(id,
                                                                title,
                                                                permissions,
                                                                publications
                                                               )
                            );
                }
            }
        }

        return list;
    }

    /**
     * Called with the parser on the publications START_ARRAY. It returns on the matching END_ARRAY
     * with one PreflightPublication for each element that has both an id and a title.
     */
    private ArrayList<PreflightPublication> _parsePublications(JsonParser jp) throws IOException {

        JsonToken token;
        ArrayList<PreflightPublication> list = new ArrayList<PreflightPublication>();

        while (jp.nextToken() != JsonToken.END_ARRAY) {

            String id = null;
            String title = null;
            String name = null;
            ArrayList<String> permissions = null;
            Map<String, String> links  = null;

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                token = jp.getCurrentToken();

                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();

                    if ("id".equals(fieldName)) {
                        id = jp.getText();
                    }
                    else if ("title".equals(fieldName)) {
                        title = jp.getText();
                    }
                    else if ("name".equals(fieldName)) {
                        name = jp.getText();
                    }
                    else if ("permissions".equals(fieldName)) {
                        permissions = _parsePermissions(jp);
                    }
                    else if ("_links".equals(fieldName)) {
                        links = _parseLinks(jp);
                    }
                    else {
                        jp.skipChildren();
                    }
                }
                else if (token == JsonToken.START_ARRAY) {
                    jp.skipChildren();
                }
                else if (token == JsonToken.START_OBJECT) {
                    jp.skipChildren();
                }
            }

            if (id != null && title != null) {
                // Of the parsed links, only the producer href is passed on. A missing _links field
                // or a missing producer entry gives null.
                list.add(_entityFactory.createPreflightPublication(id,
                                                                   title,
                                                                   name,
                                                                   links != null ? links.get("producer") : null,
                                                                   permissions
                                                                  )
                        );
            }
        }

        return list;
    }

    /**
     * Reads an object of named link objects into name-to-href pairs. For example,
     * {"producer":{"href":"h"},"self":{"type":"t"}} gives {producer=h}, because self has no href.
     */
    private Map<String, String> _parseLinks(JsonParser jp) throws IOException {

        Map<String, String> links  = new HashMap<String, String>();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String link = jp.getCurrentName();
            // Steps onto the link's own START_OBJECT so the inner loop can walk its fields, which
            // means each link value is expected to be an object.
            jp.nextToken();

            String href = null;
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();

                if ("href".equals(fieldName)) {
                    href = jp.getText();
                }
                else {
                    jp.skipChildren();
                }
            }

            if (href != null) {
                links.put(link, href);
            }
        }

        return links;
    }

    /**
     * Entered on the array's START_ARRAY and collects string entries only. For example, ["A", 3,
     * "B"] gives [A, B], and an empty array gives an empty list.
     */
    private ArrayList<String> _parsePermissions(JsonParser jp) throws IOException {

        JsonToken token;
        ArrayList<String> permissions = new ArrayList<String>();

        while (jp.nextToken() != JsonToken.END_ARRAY) {
            token = jp.getCurrentToken();

            if (token == JsonToken.VALUE_STRING) {
                permissions.add(jp.getValueAsString());
            }
        }

        return permissions;
    }
}
