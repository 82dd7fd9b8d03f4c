/*
 * Wraps ManifestJsonParser so callers get either a descriptor or an ArticleReaderException, and
 * closes the given stream whether parsing succeeds or fails.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.vo.ManifestJsonDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonReader
{

    @Inject
    ManifestJsonParser _manifestJsonParser;

    @Inject
    public ManifestJsonReader()
    {
    }

    public ManifestJsonDescriptor readManifestJson(InputStream inManifestJson) throws ArticleReaderException
    {
        try
        {
            return _manifestJsonParser.parse(inManifestJson);
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article manifest json");
            throw new ArticleReaderException(e);
        }
        finally
        {
            if (inManifestJson != null)
            {
                // Close errors are swallowed so they cannot replace the parse result or the
                // exception already being thrown.
                try
                {
                    inManifestJson.close();
                }
                catch (Exception e)
                {
                    // Close failures are ignored
                }
            }
        }
    }

}
