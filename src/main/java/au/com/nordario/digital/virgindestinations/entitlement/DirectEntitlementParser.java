package au.com.nordario.digital.virgindestinations.entitlement;

import au.com.nordario.digital.virgindestinations.utils.BaseXmlParser;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the data acquired from the direct entitlement server
 */
@Singleton
class DirectEntitlementParser extends BaseXmlParser {

    @Inject
    DirectEntitlementParser() {

    }

    /**
     * Helper method for creating an xml document that will be passed as the
     * post body to the direct entitlement API request.
     * 
     * @param username user name to be included in the post body
     * @param password password to be included in the post body
     * @return an xml document containing user authentication details
     */
    public String createCredentialsPayload(String username, String password) {
        // Null credentials become empty strings before escaping. Escaping keeps the payload well
        // formed, e.g. "a<b&c" is written as "a&lt;b&amp;c".
        Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();

        username = (username == null) ? "" : username;
        username = xmlEscaper.escape(username);

        password = (password == null) ? "" : password;
        password = xmlEscaper.escape(password);

        return String.format("<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", username, password);
    }

    /**
     * Parses the response from the direct entitlement server
     * 
     * @param in the input stream containing the response document
     * @return a {@linkplain DirectEntitlementResponse} instance, populated with
     * data from within the xml response document
     * @throws IOException if a parse exception occurs
     */
    public DirectEntitlementResponse parseSignInResponse(InputStream in) throws IOException {
        DirectEntitlementResponse result = new DirectEntitlementResponse();
        // A null stream gives an empty response: httpResponseCode -1 and a null token.
        if (in != null) {
            try {
                XmlPullParser parser = createParser(in);
                // The loop ends at the first END_TAG it reads itself, so each child element must
                // be fully consumed by readXmlTextNoFail or skipTag.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if (tagName.equals("result")) {
                            // A missing or non-numeric httpResponseCode attribute throws
                            // NumberFormatException, which is not wrapped in IOException.
                            result.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
                            result.errorCode = parser.getAttributeValue(null, "errorCode");
                        } else if (tagName.equals("authToken")) {
                            result.token = readXmlTextNoFail(parser);
                        } else {
                            skipTag(parser);
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                // Parser errors are wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }
        return result;
    }
}
