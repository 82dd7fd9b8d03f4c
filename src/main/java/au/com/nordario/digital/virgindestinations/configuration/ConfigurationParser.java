package au.com.nordario.digital.virgindestinations.configuration;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a configuration XML file.
 */
@Singleton
class ConfigurationParser extends BaseXmlParser {

	@Inject
	public ConfigurationParser() {
	}

	/**
	 * Parses the viewer roles endpoint settings from a configuration XML stream and returns them in a map.
	 *
	 * @param in An InputStream providing the configuration XML.
	 * 
	 * @return A map of current viewer API endpoint URLs with their endpoint names as the map keys.
	 * 
	 * @throws IOException If there is a problem returning the parsed information.
	 */
	public Map<String, String> parseViewerRoles(InputStream in) throws IOException {
		Map<String, String> endpoints = new HashMap<>();
		try {
			XmlPullParser parser = createParser(in);
			parser.nextTag();
			// The root element must be <result>; any other root throws XmlPullParserException,
			// which reaches callers as an IOException.
			parser.require(XmlPullParser.START_TAG, null, "result");
			// Stops at the first END_TAG at this level. This relies on skipTag and parseEndpoints
			// leaving the parser on each child's end tag, so that the END_TAG seen here is
			// </result>.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("apis")) { //skip api names and urls under the apis tag
					skipTag(parser);
				} else if (name.equals("endpoints")) {
					// Several <endpoints> blocks are merged. A name repeated in a later block
					// overwrites the earlier URL.
					endpoints.putAll(parseEndpoints(parser)); //store endpoint names and urls
				} else {
					DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", name);
					skipTag(parser);
				}
			}
			return endpoints;
		} catch (XmlPullParserException e) {
			// Wrapped so callers handle a single exception type. The cache fallback in
			// ConfigurationService.getEndpoints catches only IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Parses the endpoint settings from a configuration XML stream and returns them in a map.
	 *
	 * @param parser An XmlPullParser for which the next START_TAG is the 'endpoints' start tag.
	 *
	 * @return A map of current viewer API endpoint URLs with their endpoint names as the map keys.
	 *
	 * @throws IOException If there is a problem returning the parsed information.
	 */
	private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
		Map<String, String> endpoints = new HashMap<>();
		// Precondition: the parser must be on the <endpoints> start tag.
		parser.require(XmlPullParser.START_TAG, null, "endpoints");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// The element name becomes the key and its text the URL. A repeated name keeps the
			// last value.
			endpoints.put(parser.getName(), readXmlTextNoFail(parser)); //store endpoint names and urls
		}
		return endpoints;
	}
}
