/*
 * Reads a manifest JSON document token by token with Jackson's streaming parser and builds a
 * ManifestJsonDescriptor. The top-level loop picks out the version and target viewer strings and
 * the resources array under _links, and every other value is skipped. Each resource object becomes
 * a Resource stored by its href, and symbolic-link resources are also added to sharedResources.
 * Every read after the first goes through nextToken, so input that ends early raises IOException
 * instead of looping.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.vo.ManifestJsonDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.Resource;
import au.com.nordario.digital.virgindestinations.utils.Version;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonParser
{

    @Inject
    JsonFactory _jsonFactory;

    @Inject
    public ManifestJsonParser()
    {
    }

    public ManifestJsonDescriptor parse(InputStream in) throws IOException
    {
        ManifestJsonDescriptor manifestJsonDescriptor = new ManifestJsonDescriptor();

        JsonParser jp = _jsonFactory.createParser(in);
        // Document start
        jp.nextToken();

        // Each pass reads a FIELD_NAME, then the nextToken that follows moves to its value; the
        // loop ends at the root END_OBJECT.
        while (nextToken(jp) != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            jp.nextToken();

            if ("version".equals(fieldName))
            {
                manifestJsonDescriptor.formatVersion = Version.fromString(jp.getText());
            }
            else if ("targetViewer".equals(fieldName))
            {
                manifestJsonDescriptor.targetViewerVersion = Version.fromString(jp.getText());
            }
            else if ("dateModified".equals(fieldName))
            {
                // Not used
            }
            else if ("_links".equals(fieldName))
            {
                // Here the parser sits on the _links START_OBJECT, so this loop walks its field
                // names until the matching END_OBJECT.
                while (nextToken(jp) != JsonToken.END_OBJECT)
                {
                    fieldName = jp.getCurrentName();
                    if ("resources".equals(fieldName))
                    {
                        // Moves onto the array start so the next loop sees one START_OBJECT per
                        // resource until END_ARRAY.
                        jp.nextToken();
                        while (nextToken(jp) != JsonToken.END_ARRAY)
                        {
                            // Resource object
                            String href = null, type = null, md5 = null;
                            // A field absent from a resource keeps its default here: null for the
                            // strings and 0 for length.
                            int length = 0;

                            while (nextToken(jp) != JsonToken.END_OBJECT)
                            {
                                fieldName = jp.getCurrentName();
                                jp.nextToken();

                                if ("href".equals(fieldName))
                                {
                                    href = jp.getText();
                                }
                                else if ("type".equals(fieldName))
                                {
                                    type = jp.getText();
                                }
                                else if ("length".equals(fieldName))
                                {
                                    // Jackson's getIntValue throws if the value is not numeric or
                                    // does not fit an int, which aborts the whole parse.
                                    length = jp.getIntValue();
                                }
                                else if ("md5".equals(fieldName))
                                {
                                    md5 = jp.getText();
                                }
                                else
                                {
                                    // skipChildren jumps past a nested object or array value and
                                    // does nothing for a scalar, so unknown fields of any shape
                                    // are ignored.
                                    jp.skipChildren();
                                }
                            }
                            Resource resource = new Resource(href, type, length, md5);
                            manifestJsonDescriptor.resources.put(href, resource);
                            // The type is compared exactly, so only this MIME string marks a
                            // resource as shared.
                            if ("application/vnd.adobe.symboliclink+json".equals(resource.type))
                            {
                                manifestJsonDescriptor.sharedResources.add(resource);
                            }
                        }
                    }
                    else
                    {
                        jp.skipChildren();
                    }
                }
            }
            else
            {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", fieldName);
                jp.skipChildren();
            }
        }

        return manifestJsonDescriptor;
    }

    private static JsonToken nextToken(JsonParser jp) throws IOException
    {
        JsonToken token = jp.nextToken();
        // Without this check a truncated document would spin forever, because null never equals
        // the END token each loop waits for.
        if (token == null)
        {
            throw new IOException("Unexpected end of manifest JSON input.");
        }
        return token;
    }

}
