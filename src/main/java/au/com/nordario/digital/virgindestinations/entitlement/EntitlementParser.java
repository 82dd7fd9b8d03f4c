/*
 * Turns JSON replies from the entitlement service into response objects and rejects incomplete
 * ones with IOException. Entitlement, register-device and entitlement-details replies are read
 * token by token with a JsonParser made by the injected _jsonFactory, so that field has to be set
 * before those calls. The other replies are read as trees through ObjectMapper, where absent
 * fields come back as null, 0 or false instead of failing. The streaming methods share private
 * helpers that each consume one nested object, and most public methods end by passing their result
 * to throwIfMissingFields.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EntitlementParser
{

//---------------------------------------------------------------------------------------
// Properties

    @Inject
    JsonFactory _jsonFactory;

    /**
     * Used by the tree-model methods; parseContentVisibility builds its own mapper instead.
     */
    private ObjectMapper         _objectMapper = new ObjectMapper();

//---------------------------------------------------------------------------------------
// Constructors

    @Inject
    public EntitlementParser()
    {
    }

//---------------------------------------------------------------------------------------
// Methods

    public EntitlementResponse parseEntitlementResponse(InputStream in)
        throws IOException
    {
        // Starts as null so the finally block can tell whether createParser succeeded before it
        // tries to close anything.
        JsonParser jp = null;
        EntitlementResponse entitlementResponse = new EntitlementResponse();

        try
        {

            jp = _jsonFactory.createParser(in);

            // Iterate through main object fields
            jp.nextToken();
            // The first nextToken lands on the opening START_OBJECT, and each pass then moves to a
            // FIELD_NAME or the closing END_OBJECT. hasCurrentToken stops the loop when nextToken
            // returns null, as it does for an empty body, which then fails in throwIfMissingFields
            // with No deviceTicket.
            while (jp.nextToken() != JsonToken.END_OBJECT && jp.hasCurrentToken())
            {
                String fieldName = jp.getCurrentName();
                // Moves from the field name to its value, which the branches below read or skip.
                jp.nextToken();

                // Parse known fields
                if ("deviceTicket".equals(fieldName))
                {
                    entitlementResponse.deviceTicket = jp.getText();
                }
                else if ("associatedDevices".equals(fieldName))
                {
                    // The value token is START_ARRAY. Each pass that lands on START_OBJECT hands
                    // one device to parseAssociatedDevice, which leaves the parser on that
                    // device's END_OBJECT, and the closing END_ARRAY ends the loop; an empty array
                    // adds nothing.
                    while (jp.nextToken() == JsonToken.START_OBJECT)
                    {
                        entitlementResponse.associatedDevices.add(parseAssociatedDevice(jp));
                    }
                }

                // Error for unrecognized fields and ignore
                else
                {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", fieldName);
                    // skipChildren passes over a nested object or array; for a scalar value it
                    // does nothing, since the value token is already consumed.
                    jp.skipChildren();
                }
            }

            // Runs after the whole object is read, so an absent deviceTicket is reported only once
            // parsing has finished.
            throwIfMissingFields(entitlementResponse);

        } finally
        {
            if (jp != null)
            {
                try
                {
                    // Close failures are swallowed so they cannot replace the parse result or an
                    // exception already thrown in the try block.
                    jp.close();
                }
                catch (IOException e)
                {

                }
            }
        }

        return entitlementResponse;
    }

    public RegisterDeviceResponse parseRegisterDeviceResponse(InputStream in) throws IOException
    {
        JsonParser jp = null;
        RegisterDeviceResponse deviceResponse = new RegisterDeviceResponse();

        try
        {

            jp = _jsonFactory.createParser(in);

            // Iterate through main object fields
            jp.nextToken();
            while (jp.nextToken() != JsonToken.END_OBJECT && jp.hasCurrentToken())
            {
                String fieldName = jp.getCurrentName();
                jp.nextToken();

                // Parse known fields
                if ("deviceTicket".equals(fieldName))
                {
                    deviceResponse.deviceTicket = jp.getText();
                }
                else if ("deviceId".equals(fieldName))
                {
                    deviceResponse.deviceId = jp.getText();
                }

                // Error for unrecognized fields and ignore
                else
                {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized register device response field '%s'.", fieldName);
                    jp.skipChildren();
                }
            }

            // RegisterDeviceResponse is checked for deviceId first and then deviceTicket, so a
            // reply missing both reports No deviceId.
            throwIfMissingFields(deviceResponse);
        } finally
        {
            if (jp != null)
            {
                try
                {
                    // Exception is caught here rather than IOException, so runtime failures from
                    // close are swallowed as well.
                    jp.close();
                }
                catch (Exception e)
                {

                }
            }
        }

        return deviceResponse;
    }

    public EntitlementDetailsResponse parseEntitlementDetailsResponse(String responseBody, String signature, String signingKeyId) throws IOException
    {
        JsonParser jp = null;
        EntitlementDetailsResponse entitlementsResponse = new EntitlementDetailsResponse();
        // Taken before parsing starts and copied into every entitlement, so all entitlements from
        // one reply share the same timeStamp.
        long timeStamp = System.currentTimeMillis();

        try
        {

            // Starts at -1, so a reply with no duration, or with a negative one, fails with No
            // duration below.
            long duration = -1;

            // Parses from the String so the same body text is still at hand for accessTicket
            // below.
            jp = _jsonFactory.createParser(responseBody);

            // Iterate through main object fields
            jp.nextToken();
            while (jp.nextToken() != JsonToken.END_OBJECT && jp.hasCurrentToken())
            {
                String fieldName = jp.getCurrentName();
                jp.nextToken();

                // Parse known fields
                if ("deviceTicket".equals(fieldName))
                {
                    entitlementsResponse.deviceTicket = jp.getText();
                }
                else if ("associatedDevices".equals(fieldName))
                {
                    while (jp.nextToken() == JsonToken.START_OBJECT)
                    {
                        entitlementsResponse.associatedDevices.add(parseAssociatedDevice(jp));
                    }
                }
                else if ("entitlements".equals(fieldName))
                {
                    // Each entitlement object is read by parseEntitlement, which stops on its
                    // END_OBJECT, in the same way as associatedDevices above.
                    while (jp.nextToken() == JsonToken.START_OBJECT)
                    {
                        entitlementsResponse.entitlements.add(parseEntitlement(jp));
                    }
                }
                else if ("duration".equals(fieldName))
                {
                    // getLongValue requires a numeric token; a quoted or non-numeric duration
                    // makes Jackson throw, which ends the parse.
                    duration = jp.getLongValue();
                }
                else if ("expires".equals(fieldName))
                {
                    // NO-OP
                    jp.skipChildren();
                }

                // Error for unrecognized fields and ignore
                else
                {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement details response field '%s'.", fieldName);
                    jp.skipChildren();
                }
            }

            // Signature and key id are checked only after the body parses, so a malformed body
            // fails first with Jackson's own exception.
            if (Strings.isNullOrEmpty(signature))
            {
                throw new IOException("No signature");
            }

            if (Strings.isNullOrEmpty(signingKeyId))
            {
                throw new IOException("No signingKeyId");
            }

            if (duration < 0)
            {
                throw new IOException("No duration");
            }

            throwIfMissingFields(entitlementsResponse);

            // Every entitlement gets the full raw body as accessTicket, plus the shared duration,
            // timestamp, signature and key id; for example, a duration of 3600 in the body becomes
            // duration 3600 on each entry.
            for (EntitlementDescriptor entitlement : entitlementsResponse.entitlements)
            {
                entitlement.accessTicket = responseBody;
                entitlement.duration = duration;
                entitlement.timeStamp = timeStamp;
                entitlement.signature = signature;
                entitlement.signingKeyId = signingKeyId;
            }
        } finally
        {
            if (jp != null)
            {
                try
                {
                    jp.close();
                }
                catch (IOException e)
                {

                }
            }
        }

        return entitlementsResponse;
    }

    public IntegratorsResponse parseIntegratorsResponse(InputStream in) throws IOException
    {
        IntegratorsResponse integratorsResponse = new IntegratorsResponse();
        // readTree loads the whole body. path returns a missing node for absent keys, so textValue
        // yields null and absent arrays or objects yield empty collections rather than exceptions.
        JsonNode root = _objectMapper.readTree(in);

        integratorsResponse.deviceTicket = root.path("deviceTicket").textValue();
        integratorsResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));
        integratorsResponse.recommendedIntegrator = root.path("recommendedIntegrator").textValue();
        // Integrators with an unsupported version are left out of the map, so it can hold fewer
        // entries than the JSON object.
        integratorsResponse.integrators = parseIntegrators(root.path("integrators"));

        // IntegratorsResponse extends EntitlementResponse, so this rejects a missing deviceTicket.
        throwIfMissingFields(integratorsResponse);

        return integratorsResponse;
    }


    public ArticlePreviewResponse parseArticlePreviewResponse(InputStream in) throws IOException
    {
        ArticlePreviewResponse previewResponse = new ArticlePreviewResponse();
        JsonNode root = _objectMapper.readTree(in);

        previewResponse.deviceTicket = root.path("deviceTicket").textValue();
        previewResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));
        JsonNode previewNode = root.path("previewInfo");
        // booleanValue is false when enabled is absent or not a JSON boolean, and in that case
        // none of the preview fields below are set.
        previewResponse.enabled = previewNode.path("enabled").booleanValue();
        if (previewResponse.enabled)
        {
            previewResponse.period = previewNode.path("period").textValue();
            // Absent numeric fields read as 0 through intValue and longValue.
            previewResponse.threshold = previewNode.path("threshold").intValue();
            previewResponse.nextPeriodStart = previewNode.path("nextPeriodStart").longValue();
            previewResponse.remainingPreviews= previewNode.path("remainingPreviews").intValue();

            for (JsonNode node : previewNode.path("consumedPreviews"))
            {
                // A non-text element adds null to consumedPreviews.
                previewResponse.consumedPreviews.add(node.textValue());
            }
        }

        throwIfMissingFields(previewResponse);

        return previewResponse;
    }

    public OffersResponse parseOffersResponse(InputStream in) throws IOException
    {
        OffersResponse offersResponse = new OffersResponse();
        JsonNode root = _objectMapper.readTree(in);

        offersResponse.deviceTicket = root.path("deviceTicket").textValue();
        offersResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));
        // Order matters: metadata builds the list with one offer per key, then parseOffers writes
        // label and description into matching offers or appends new ones.
        offersResponse.offers = parseMetaData(root.path("metadata"));
        parseOffers(offersResponse.offers, root.path("offers"));

        // No throwIfMissingFields call runs here, so deviceTicket may be null in the result.
        return offersResponse;
    }

    public ContentVisibilityResponse parseContentVisibility(InputStream in) throws IOException
    {
        ContentVisibilityResponse contentVisibilityResponse = new ContentVisibilityResponse();

        JsonNode root = new ObjectMapper().readTree(in);

        contentVisibilityResponse.deviceTicket = root.path("deviceTicket").textValue();
        contentVisibilityResponse.associatedDevices = parseAssociatedDevices(root.path("associatedDevices"));
        // asLong returns 0 for an absent duration and parses numeric text, so only an explicit
        // negative value such as -5 or "-5" fails the check below.
        contentVisibilityResponse.duration = root.path("duration").asLong();
        // The timestamp records when the reply was parsed; it is not read from the body.
        contentVisibilityResponse.timestamp = System.currentTimeMillis();
        contentVisibilityResponse.hash = root.path("hash").textValue();
        contentVisibilityResponse.contentVisibilityMap = parseContent(root.path("content"));

        // A missing or non-text hash reads as null and fails here.
        if (contentVisibilityResponse.hash == null)
        {
            throw new IOException("No hash");
        }

        if (contentVisibilityResponse.duration < 0)
        {
            throw new IOException("Invalid duration");
        }

        throwIfMissingFields(contentVisibilityResponse);

        return contentVisibilityResponse;
    }

    public ErrorResponse parseErrorResponse(InputStream in) throws IOException
    {
        ErrorResponse errorResponse = new ErrorResponse();
        JsonNode root = _objectMapper.readTree(in);

        // No checks run here. An absent httpStatus reads as 0 from intValue, replacing the class
        // default of -1, and absent text fields stay null.
        errorResponse.httpStatus = root.path("httpStatus").intValue();
        errorResponse.errorCode = root.path("errorCode").textValue();
        errorResponse.errorMessage = root.path("errorMessage").textValue();

        return errorResponse;
    }

    /**
     * Expects jp on the entitlement's START_OBJECT and returns with it on the matching END_OBJECT,
     * so the caller's loop can step to the next array element.
     */
    private EntitlementDescriptor parseEntitlement(JsonParser jp) throws IOException
    {
        EntitlementDescriptor entitlement = new EntitlementDescriptor();

        // Iterate through object fields
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            jp.nextToken();

            // Parse known fields
            if ("productId".equals(fieldName))
            {
                entitlement.productId = jp.getText();
            }
            else if ("sources".equals(fieldName))
            {
                // Replaces sources with a fresh list and adds each array element's text until
                // END_ARRAY; an empty array gives an empty list.
                entitlement.sources = new ArrayList<String>();
                while (jp.nextToken() != JsonToken.END_ARRAY)
                {
                    entitlement.sources.add(jp.getText());
                }
            }
            else if ("subscriberInfo".equals(fieldName))
            {
                // parseSubscriberInfo consumes up to the END_OBJECT of subscriberInfo, so this
                // loop resumes at the entitlement's next field.
                parseSubscriberInfo(jp, entitlement);
            }

            // Error for unrecognized fields and ignore
            else
            {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement field '%s'.", fieldName);
                jp.skipChildren();
            }
        }

        return entitlement;
    }

    /**
     * Writes id and type straight onto the entitlement rather than into a separate object, with
     * the same START_OBJECT to END_OBJECT contract as parseEntitlement.
     */
    private void parseSubscriberInfo(JsonParser jp, EntitlementDescriptor entitlement) throws IOException
    {
        // Iterate through object fields
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            jp.nextToken();

            // Parse known fields
            if ("id".equals(fieldName))
            {
                entitlement.subscriberId = jp.getText();
            }
            else if ("type".equals(fieldName))
            {
                entitlement.subscriberType = jp.getText();
            }

            // Error for unrecognized fields and ignore
            else
            {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement field '%s'.", fieldName);
                jp.skipChildren();
            }
        }
    }

    /**
     * Same contract as parseEntitlement: it starts on START_OBJECT and ends on the matching
     * END_OBJECT, and fields other than id and authToken are logged and skipped.
     */
    private EntitlementResponse.AssociatedDevice parseAssociatedDevice(JsonParser jp) throws IOException
    {
        EntitlementResponse.AssociatedDevice device = new EntitlementResponse.AssociatedDevice();

        // Iterate through object fields
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            jp.nextToken();

            if ("id".equals(fieldName))
            {
                device.id = jp.getText();
            }
            else if ("authToken".equals(fieldName))
            {
                device.authToken = jp.getText();
            }

            // Error for unrecognized fields and ignore
            else
            {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized associatedDevice field '%s'.", fieldName);
                jp.skipChildren();
            }
        }

        return device;
    }

    /**
     * Builds a map keyed by each field name of the integrators object; fields() on a missing or
     * non-object node yields nothing, which gives an empty map.
     */
    private Map<String, IntegratorsResponse.Integrator> parseIntegrators(JsonNode objectNode)
    {
        Map<String, IntegratorsResponse.Integrator> integrators = new HashMap<String, IntegratorsResponse.Integrator>();
        Iterator<Map.Entry<String, JsonNode>> it = objectNode.fields();

        while (it.hasNext())
        {
            Map.Entry<String, JsonNode> entry = it.next();
            IntegratorsResponse.Integrator integrator = null;

            integrator = parseIntegrator(entry.getValue());
            // parseIntegrator returns null for unsupported versions, and those keys are skipped.
            if (integrator != null)
            {
                integrators.put(entry.getKey(), integrator);
            }
        }
        return integrators;
    }

    /**
     * Iterating a missing node yields nothing, so an absent associatedDevices gives an empty list;
     * a device's id or authToken is null when that value is not text.
     */
    private List<EntitlementResponse.AssociatedDevice> parseAssociatedDevices(JsonNode arrayNode)
    {
        List<EntitlementResponse.AssociatedDevice> devices = new ArrayList<EntitlementResponse.AssociatedDevice>();

        for (JsonNode node : arrayNode)
        {
            EntitlementResponse.AssociatedDevice device = new EntitlementResponse.AssociatedDevice();

            device.id = node.path("id").textValue();
            device.authToken = node.path("authToken").textValue();
            devices.add(device);
        }

        return devices;
    }

    private void parseOffers(List<Offer> offers, JsonNode objectNode)
    {
        // parseOffersResponse passes the list returned by parseMetaData, which is always a new
        // list and so never null.
        if (offers == null)
        {
            DpsLog.e(DpsLogCategory.PARSING, "offers is not initialized.");
            return;
        }

        // elements() iterates the array items; a missing offers field gives no items and leaves
        // the metadata offers unchanged.
        Iterator<JsonNode> it = objectNode.elements();

        while (it.hasNext())
        {
            parseOffer(offers, it.next());
        }
    }

    /**
     * Each key of the metadata object becomes an offer id; for example,
     * {"p1":{"isAvailable":true}} yields one offer with id p1, isAvailable true and isFree false,
     * because booleanValue is false for an absent field.
     */
    private List<Offer> parseMetaData(JsonNode objectNode)
    {
        List<Offer> offers = new ArrayList<Offer>();
        Iterator<Map.Entry<String, JsonNode>> it = objectNode.fields();

        while (it.hasNext())
        {
            Map.Entry<String, JsonNode> entry = it.next();
            Offer offer = new Offer();

            offer.id = entry.getKey();
            parseMetadata(offer, entry.getValue());
            offers.add(offer);
        }
        return offers;
    }

    private void parseMetadata(Offer offer, JsonNode node)
    {
        offer.isAvailable = node.path("isAvailable").booleanValue();
        offer.isFree = node.path("isFree").booleanValue();
    }

    private IntegratorsResponse.Integrator parseIntegrator(JsonNode node)
    {
        String recommendedVersion = node.path("recommendedVersion").textValue();
        IntegratorsResponse.Integrator integrator = new IntegratorsResponse.Integrator();
        JsonNode versionsNode = null;

        integrator.id = node.path("id").textValue();
        integrator.bundleId = node.path("bundleId").textValue();
        integrator.version = recommendedVersion;
        versionsNode = node.path("versions");
        // A missing or empty recommendedVersion is only logged; it then matches neither branch
        // below, and the method returns null.
        if (Strings.isNullOrEmpty(recommendedVersion))
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "The integrator recomended version does not contain a valid value");
        }
        // hasNonNull requires versions to hold the same key with a non-null value; for example,
        // recommendedVersion "2.1" with versions holding only "2" falls through to null. Version 2
        // takes its account URLs from the integrator node itself and only serviceAuthURL from
        // versions.2.
        if ("2".equals(recommendedVersion) && versionsNode.hasNonNull("2"))
        {
            integrator.createAccountUrl = node.path("createAccountUrl").textValue();
            integrator.forgotPasswordUrl = node.path("forgotPasswordUrl").textValue();
            integrator.serviceAuthUrl = versionsNode.path("2").path("serviceAuthURL").textValue();
        }
        else if ("2.1".equals(recommendedVersion) && versionsNode.hasNonNull("2.1"))
        {
            integrator.baseUrl = versionsNode.path("2.1").path("authentication").path("baseUrl").textValue();
            JsonNode parametersNode = versionsNode.path("2.1").path("authentication").path("parameters");

            // parameters stays null unless authentication.parameters is an array; an empty array
            // gives an empty set, and the set drops duplicate names.
            if (parametersNode.isArray())
            {
                integrator.parameters = new HashSet<String>();
                for (JsonNode param : parametersNode)
                {
                    integrator.parameters.add(param.textValue());
                }
            }
        }
        else
        {
            // Unsupported or missing version
            integrator = null;
        }
        return integrator;
    }

    private HashMap<String, Boolean> parseContent(JsonNode contentNode)
    {
        HashMap<String, Boolean> contentVisibilityMap = new HashMap<String, Boolean>();
        Iterator<Map.Entry<String, JsonNode>> it = contentNode.fields();

        while (it.hasNext())
        {
            Map.Entry<String, JsonNode> entry = it.next();
            String entityId = entry.getKey();
            // Each content key maps to its isVisible flag, which is false when that flag is absent
            // or not a boolean.
            Boolean isVisible = entry.getValue().path("isVisible").booleanValue();

            contentVisibilityMap.put(entityId, isVisible);
        }
        return contentVisibilityMap;
    }

    private void parseOffer(List<Offer> offers, JsonNode node)
    {
        // Entries whose type is not the text product are ignored.
        if ("product".equals(node.path("type").textValue()))
        {
            Offer offer = getOffer(offers, node.path("id").textValue());

            // An offer found only here and not in metadata is appended with isAvailable and isFree
            // left false.
            if (offer == null)
            {
                offer = new Offer();
                offer.id = node.path("id").textValue();
                offers.add(offer);
            }

            offer.label = node.path("label").textValue();
            offer.type = "product";
            offer.description = node.path("description").textValue();
        }
    }

    /**
     * Linear search that returns the first offer with an equal id, or null when none matches.
     */
    private Offer getOffer(List<Offer> offers, String id)
    {
        for (Offer offer : offers)
        {
            if (offer.id.equals(id))
            {
                return offer;
            }
        }
        return null;
    }

    /**
     * Checks by runtime type. RegisterDeviceResponse needs deviceId and deviceTicket, any
     * EntitlementResponse or subclass needs deviceTicket, and other types pass unchecked; empty
     * strings count as missing.
     */
    private void throwIfMissingFields(Object response) throws IOException
    {
        if (response instanceof RegisterDeviceResponse)
        {
            if (Strings.isNullOrEmpty(((RegisterDeviceResponse) response).deviceId))
            {
                throw new IOException("No deviceId");
            }
            if (Strings.isNullOrEmpty(((RegisterDeviceResponse) response).deviceTicket))
            {
                throw new IOException("No deviceTicket");
            }
        }

        if (response instanceof EntitlementResponse)
        {
            if (Strings.isNullOrEmpty(((EntitlementResponse) response).deviceTicket))
            {
                throw new IOException("No deviceTicket");
            }
        }
    }

}
