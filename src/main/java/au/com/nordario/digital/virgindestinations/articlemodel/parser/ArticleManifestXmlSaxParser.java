/*
 * Parses an article manifest XML stream into an ArticleManifestDescriptor. A SAX parser drives
 * ArticleManifestHandler, and its BaseHandler callbacks pass each element that is not skipped to
 * onBeginElement and onEndElement. These walk a small state machine from the manifest root into
 * its index, overlays and resources children, copying attributes into one descriptor as each start
 * tag arrives. Unknown children of the manifest and of resources are skipped as whole subtrees.
 * Parse and configuration failures are rethrown as ArticleReaderException, and the input stream is
 * closed either way.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleManifestDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.Resource;
import au.com.nordario.digital.virgindestinations.utils.BaseXmlParser;
import au.com.nordario.digital.virgindestinations.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class ArticleManifestXmlSaxParser extends AbstractXmlSaxParser {

	/**
	 * Instantiate a namespace-aware SAXParser.
	 * 
	 * @return
	 */
	private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// With namespace processing on, the parser fills in localName, which the handler
			// matches tag names against; a factory that rejects the feature keeps its default.
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
		} catch (SAXException e) {
		}
		// Do not resolve external entities, where the implementation allows it
		try {
			// If either entity feature can't be set, the error is ignored and parsing still goes
			// ahead.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		return factory.newSAXParser();
	}

	static ArticleManifestDescriptor parseArticleManifestToInternalModel(InputStream inArticleManifestXml)
			throws ArticleReaderException {
		try {
			final SAXParser parser = instantiateParser();
			final ArticleManifestHandler articleManifestHandler = new ArticleManifestHandler();
			parser.parse(inArticleManifestXml, articleManifestHandler);
			// Reached only when the whole document parsed without an exception.
			return articleManifestHandler._articleManifestDescriptor;
		} catch (ParserConfigurationException e) {
			throw new ArticleReaderException(e);
		} catch (SAXException e) {
			throw new ArticleReaderException(e);
		} catch (IOException e) {
			throw new ArticleReaderException(e);
		} finally {
			close(inArticleManifestXml);
		}
	}

	private static final class ArticleManifestHandler extends BaseHandler {

		private enum State {
			WANT_MANIFEST_TAG, INSIDE_MANIFEST_TAG, INSIDE_INDEX_TAG, INSIDE_OVERLAYS_TAG, INSIDE_RESOURCES_TAG, INSIDE_RESOURCE_TAG
		}

		/**
		 * Starts outside the document root; onBeginElement moves it inward and onEndElement moves
		 * it back out.
		 */
		private State _state = State.WANT_MANIFEST_TAG;
		private ArticleManifestDescriptor _articleManifestDescriptor = new ArticleManifestDescriptor();

		private static void parseManifestAttributes(Attributes attributes, ArticleManifestDescriptor amd) throws SAXException {
			amd.formatVersion = Version.fromString(attributes.getValue("version"));
			// A format version below the application minimum aborts the parse; callers see the
			// SAXException as an ArticleReaderException.
			if (amd.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
				throw new SAXException("Manifest version is no longer supported.");
			}

			// A missing targetViewer attribute falls back to the default target viewer version.
			amd.targetViewerVersion = safeParseVersion(attributes.getValue("targetViewer"),
					ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION);

			final String dateModifiedString = attributes.getValue("dateModified");
			// A date that can't be parsed is only logged as a warning and leaves dateModified
			// unchanged, so it doesn't fail the manifest.
			if (dateModifiedString != null) {
				try {
					amd.dateModified = BaseXmlParser.parseDateString(dateModifiedString);
				} catch (ParseException e) {
					DpsLog.w(DpsLogCategory.ARTICLE_PROCESSING, e);
				}
			}
		}

		private static void parseIndexAttributes(Attributes attributes, ArticleManifestDescriptor amd) {
			amd.indexType = attributes.getValue("type");
			amd.indexHRef = attributes.getValue("href");
		}

		private static void parseOverlaysAttributes(Attributes attributes, ArticleManifestDescriptor amd) {
			amd.overlaysHRef = attributes.getValue("href");
		}

		private void parseResourceAttributes(Attributes attributes, ArticleManifestDescriptor amd) throws SAXException {
			String href = attributes.getValue("href");
			// A missing length becomes 0, while a non-numeric one throws NumberFormatException out
			// of the parse. Each resource is stored under its href.
			Resource resource = new Resource(href, attributes.getValue("type"), attributes.getValue("length") == null ? 0
					: Integer.parseInt(attributes.getValue("length")), attributes.getValue("md5"));

			amd.resources.put(href, resource);
		}

		@Override
		protected void onBeginElement(String tagName, Attributes attributes) throws SAXException {
			switch (_state) {
			case WANT_MANIFEST_TAG:
				// Any root element other than manifest aborts the parse.
				if (tagName.equals("manifest")) {
					parseManifestAttributes(attributes, _articleManifestDescriptor);
					_state = State.INSIDE_MANIFEST_TAG;
				} else {
					throw new SAXException("Expected either folio or overlays tag");
				}
				break;
			case INSIDE_MANIFEST_TAG:
				if (tagName.equals("index")) {
					_state = State.INSIDE_INDEX_TAG;
					parseIndexAttributes(attributes, _articleManifestDescriptor);
				} else if (tagName.equals("overlays")) {
					_state = State.INSIDE_OVERLAYS_TAG;
					parseOverlaysAttributes(attributes, _articleManifestDescriptor);
				} else if (tagName.equals("resources")) {
					_state = State.INSIDE_RESOURCES_TAG;
				} else {
					// skipTag raises the skip depth, so BaseHandler swallows this element's
					// children and its own end tag, and the state stays INSIDE_MANIFEST_TAG.
					skipTag(tagName);
				}
				break;
			case INSIDE_RESOURCES_TAG:
				if (tagName.equals("resource")) {
					_state = State.INSIDE_RESOURCE_TAG;
					parseResourceAttributes(attributes, _articleManifestDescriptor);
				} else {
					skipTag(tagName);
				}
				break;
			// Elements nested inside index, overlays or a resource are neither parsed nor skipped,
			// so their end tags also reach onEndElement.
			default:
				break;
			}
		}

		@Override
		protected void onEndElement(String tagName, CharSequence charData) throws SAXException {
			// Each end tag steps out one level based only on the current state, not on tagName.
			switch (_state) {
			case INSIDE_MANIFEST_TAG:
				_state = State.WANT_MANIFEST_TAG;
				break;
			case INSIDE_INDEX_TAG:
				_state = State.INSIDE_MANIFEST_TAG;
				break;
			case INSIDE_OVERLAYS_TAG:
				_state = State.INSIDE_MANIFEST_TAG;
				break;
			case INSIDE_RESOURCES_TAG:
				_state = State.INSIDE_MANIFEST_TAG;
				break;
			case INSIDE_RESOURCE_TAG:
				_state = State.INSIDE_RESOURCES_TAG;
				break;
			default:
				break;
			}
		}
	}
}
