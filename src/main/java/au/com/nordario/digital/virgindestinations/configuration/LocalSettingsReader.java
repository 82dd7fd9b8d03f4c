package au.com.nordario.digital.virgindestinations.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.BaseXmlParser;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the configuration settings from a local file.
 *
 * @see AppSettingsXmlParser
 */
@Singleton
class LocalSettingsReader {

	private Context _context;

	@Inject
	public LocalSettingsReader(Context context) {
		_context = context;
	}

	/**
	 * Returns the contents of the settings file on the device as a map.
	 * If an error occurs parsing the settings, returns the contents parsed up to the error.
	 *
	 * @return A map of settings parsed from the settings file.
	 */
	public Map<String, Object> getSettings() {
		// A new map is built on every call; nothing is cached, so the resource is parsed each
		// time.
		Map<String, Object> settings = new HashMap<>();
		try {
			// The map is filled in place, so entries parsed before an exception are still
			// returned.
			AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), settings);
		} catch (Resources.NotFoundException e) {
			// A missing resource only logs and returns an empty map.
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
		} catch (XmlPullParserException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		}
		return settings;
	}

	/**
	 * Parses the application-settings.xml file into a settings map.
	 * The XML can have multiple renditions, which are added to a collection of type Collection<Dimension>.
	 * Renditions are elements of a map - the other settings are a mixture of values and collections,
	 * so they are stored in a map of type <String, Object>.
	 */
	private static class AppSettingsXmlParser extends BaseXmlParser {

		/**
		 * Parses an XML settings file into the settings map.
		 *
		 * @param in An InputStream for reading the XML file. It is closed when parsing ends.
		 * @param settings A map for holding settings. The map does not need to be a new map.
		 * @throws XmlPullParserException Errors encountered parsing the XML file.
		 * @throws IOException Errors encountered reading the XML file.
		 */
		public static void parseAppSettingsXml(InputStream in, Map<String, Object> settings) throws XmlPullParserException, IOException {
			XmlPullParser parser = createParser(in);
			// Positions the parser on the root start tag.
			parser.nextTag(); //move to the first start tag
			try {
				int eventType = parser.getEventType();
				// Ends at the first END_TAG seen at the top level.
				while (eventType != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String name = parser.getName();
						// The Settings wrapper is not consumed, so the loop goes on to visit its
						// children.
						if ("Settings".equals(name)) {
							//skip top level
						} else if ("Android".equals(name)) {
							//this is the root node
							processAndroidTag(parser, settings);
						} else {
							// Unknown top-level elements are skipped whole.
							skipTag(parser);
						}
					}

					eventType = parser.next();
				}
			} finally {
				if (in != null) {
					try {
						// A failure to close is ignored so it does not replace the parse result or
						// the parse exception.
						in.close();
					} catch (Exception e) { //swallow
					}
				}
			}
		}

		/**
		 * Parses the children of an android start tag.
		 *
		 * @param parser An XmlPullParser at the next location after the android start tag.
		 * @param settings A map to return the parsed data in.
		 *
		 * @throws XmlPullParserException Could not parse the XML.
		 * @throws IOException There was an error reading the XML.
		 */
		private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException {
			// Steps past the Android start tag. The empty prefix makes first-level names top-level
			// keys, such as "Marketplace".
			parser.next(); //move to first child
			processSubTag(parser, settings, ""); //process children at the root node level
		}

		/**
		 * Parses a block of XML into a map. All child elements are read, including sub nodes and collections.
		 *
		 * Collections are set up by looking for the path of the collection and the tag of the child collection item.
		 * The supported collections are the renditions and the backdoor publication id and auth endpoint choices.
		 * Others are readable as sub nodes.
		 *
		 * If multiple markets are contained in the XML, the parser saves the last valid marketplace (Google Play, Amazon, Samsung)
		 * with the key "Marketplace".
		 *
		 * @param parser The XmlPullParser at the next location after the first sub-tag.
		 * @param settings A map to return the parsed data in.
		 * @param startTag A string containing the tags of nodes higher up currently being processed. For example, "Backdoor/PublicationIdChoices/".
		 *
		 * @throws XmlPullParserException Could not parse the XML.
		 * @throws IOException There was an error reading the XML.
		 */
		private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String startTag) throws XmlPullParserException, IOException {
			// Ends at the END_TAG closing the enclosing element. This relies on each child being
			// consumed up to its own end tag.
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String name = parser.getName();
					//Handle collections.
					if (startTag.startsWith("SupportedRenditions") && name.equals("Rendition")) {
						processRenditionTag(parser, settings);
					} else if (startTag.startsWith("Backdoor/PublicationIdChoices") && name.equals("PublicationIdChoice")) {
						//pairing choices
						processPairChoiceTag(parser, settings, "Backdoor/PublicationIdChoices");
					} else if (startTag.startsWith("Backdoor/AuthEndpointsChoice") && name.equals("AuthEndpointsChoice")) {
						//pairing choices
						processPairChoiceTag(parser, settings, "Backdoor/AuthEndpointsChoice");
					}
					//Handle all other settings.
					String reading = readXmlTextNoFail(parser).trim();

					// Only these three names count, and the last one found wins. Example:
					// <Marketplace><Amazon>x</Amazon></Marketplace> stores "Marketplace" =
					// "Amazon" and "Marketplace/Amazon" = "x".
					if (startTag.startsWith("Marketplace") && (name.equals("GooglePlay") || name.equals("Amazon") || name.equals("Samsung"))) {
						//flag the marketplace found; a later one replaces an earlier one
						settings.put("Marketplace", name);
					}
					// Text that trims to empty is treated as a container. The path grows by the
					// element name and "/", e.g. "Backdoor/" then
					// "Backdoor/PublicationIdChoices/".
					if (!Strings.isNullOrEmpty(reading)) {
						//data found
						settings.put(startTag.concat(name), reading);
					} else {
						//data not found - process recursively as more XML nodes
						processSubTag(parser, settings, startTag.concat(name + "/"));
					}
				}
				eventType = parser.next();
			}
		}

		/**
		 * Reads a rendition from the rendition set.
		 *
		 * @param parser The XmlPullParser at the location where the rendition can be read.
		 * @param settings A map to return the parsed data in.
		 */
		private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
			// Both attributes are required and must parse as ints; Ints.tryParse gives null for
			// non-numeric or out-of-range text. Otherwise the rendition is silently skipped.
			String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
			String longEdgeStr = parser.getAttributeValue(null, "LongEdge");
			if (shortEdgeStr != null && longEdgeStr != null) {
				Integer shortEdge = Ints.tryParse(shortEdgeStr);
				Integer longEdge = Ints.tryParse(longEdgeStr);
				if (shortEdge != null && longEdge != null) {
					@SuppressWarnings("unchecked")
					Collection<Dimension> renditions = (Collection<Dimension>) settings.get("SupportedRenditions");
					if (renditions == null) {
						renditions = new ArrayList<>();
						settings.put("SupportedRenditions", renditions);
					}
					try {
						// Long edge comes first. Example: ShortEdge="768" LongEdge="1024" gives
						// Dimension(1024, 768). Values Dimension rejects are logged and dropped.
						renditions.add(new Dimension(longEdge, shortEdge));
					} catch (IllegalArgumentException e) {
						DpsLog.e(DpsLogCategory.SETTINGS, e);
					}
				}
			}
		}

		/**
		 * Reads a name/value pair from the Name and Value attributes of the current tag.
		 *
		 * @param parser The XmlPullParser at the location where the pair can be read.
		 * @param settings A map to return the parsed data in.
		 * @param startTag The key under which the pairs are collected, such as 'Backdoor/PublicationIdChoices'.
		 */
		private static void processPairChoiceTag(XmlPullParser parser, Map<String, Object> settings, String startTag) {
			// Both attributes are required. Pairs keep document order, and duplicates are kept.
			String nameStr = parser.getAttributeValue(null, "Name");
			String valueStr = parser.getAttributeValue(null, "Value");
			if (nameStr != null && valueStr != null) {
				@SuppressWarnings("unchecked")
				Collection<Pair<String, String>> pairChoices = (Collection<Pair<String, String>>) settings.get(startTag);
				if (pairChoices == null) {
					pairChoices = new ArrayList<>();
					settings.put(startTag, pairChoices);
				}
				try {
					pairChoices.add(new Pair<>(nameStr, valueStr));
				} catch (IllegalArgumentException e) {
					DpsLog.e(DpsLogCategory.SETTINGS, e);
				}
			}
		}
	}
}
