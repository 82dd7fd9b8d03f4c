/*
 * Parses an article XML stream into an ArticleDescriptor, filling in the caller's descriptor when
 * one is given. ArticleXmlHandler follows the article root into its content element and turns each
 * page into a ContentStackAsset built from its rendition children. Every finished page that has a
 * content rendition is appended to the descriptor's asset list. Rendition hrefs are resolved
 * against the root URI passed in. Unknown children of article and content are skipped; parse and
 * configuration errors become ArticleReaderException, and the stream is closed afterwards.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import android.net.Uri;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.LayoutType;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The parser for parsing the article XML file.
 * 
 */
final class ArticleXmlSaxParser extends AbstractXmlSaxParser {

	/**
	 * Instantiate a namespace-aware SAXParser.
	 * 
	 * @return
	 */
	private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// As in the manifest parser, the handler matches on localName, and a failure to set
			// any feature is ignored.
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
		} catch (SAXException e) {
		}
		// Do not resolve external entities, where the implementation allows it
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		return factory.newSAXParser();
	}

	static ArticleDescriptor parseArticleXmlToInternalModel(InputStream inArticleXml, Uri rootUri, ArticleDescriptor ad)
			throws ArticleReaderException {
		try {
			final SAXParser parser = instantiateParser();
			final ArticleXmlHandler articleXmlhandler = new ArticleXmlHandler(rootUri, ad);
			parser.parse(inArticleXml, articleXmlhandler);
			// When ad was non-null, this is that same object, now filled in.
			return articleXmlhandler._articleDescriptor;
		} catch (ParserConfigurationException e) {
			throw new ArticleReaderException(e);
		} catch (SAXException e) {
			throw new ArticleReaderException(e);
		} catch (IOException e) {
			throw new ArticleReaderException(e);
		} finally {
			close(inArticleXml);
		}
	}

	private static final class ArticleXmlHandler extends BaseHandler {

		private enum State {
			WANT_ARTICLE_TAG, INSIDE_ARTICLE_TAG, INSIDE_CONTENT_TAG, INSIDE_PAGE_TAG, INSIDE_RENDITION_TAG
		}

		private State _state = State.WANT_ARTICLE_TAG;
		/**
		 * The page being built: set when a page starts and cleared once it is added to the
		 * descriptor.
		 */
		private ContentStackAsset _asset;
		private Uri _rootUri = null;
		private ArticleDescriptor _articleDescriptor = new ArticleDescriptor();

		ArticleXmlHandler(Uri rootUri, ArticleDescriptor ad) {
			this._rootUri = rootUri;
			this._articleDescriptor = ad == null ? new ArticleDescriptor() : ad;
		}

		private static void parseArticleAttributes(Attributes attributes, ArticleDescriptor ad) throws SAXException {
			ad.formatVersion = Version.fromString(attributes.getValue("version"));
			if (ad.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
				throw new SAXException("Manifest version is no longer supported.");
			}

			// Only the exact string true turns smooth scrolling on; a missing or different value
			// gives false.
			ad.isSmoothscrolling = convertToBoolean(attributes.getValue("smoothScrolling"));

			final String layoutPolicy = attributes.getValue("layout");
			if (layoutPolicy != null) {
				// The layout policy is overwritten only when the attribute is present.
				ad.layoutPolicy = LayoutType.fromString(layoutPolicy);
			}

			// A missing width or height becomes 0. Digits are read up to the first non-digit, so
			// 768px gives 768, while an empty value throws NumberFormatException.
			ad.dimensions = new Dimension(convertToInt(attributes.getValue("width")),
					convertToInt(attributes.getValue("height")));
		}

		private void parseRenditionAttributes(Attributes attributes) throws SAXException {
			// Cannot parse <assetRendition> outside of an asset.
			if (_asset == null) {
				throw new UnsupportedOperationException("Cannot parse <assetRendition> attributes without current asset");
			}

			final AssetRendition rendition = new AssetRendition();

			rendition.type = AssetType.fromString(attributes.getValue("type"));
			rendition.source = attributes.getValue("href");

			if (rendition.source == null) {
				// href is required because it is resolved into the rendition's uri.
				throw new SAXException("Missing href attribute for asset rendition");
			}

			rendition.uri = resolveAssetUri(_rootUri, rendition.source);

			rendition.includesOverlays = convertToBoolean(attributes.getValue("includesOverlays"));
			rendition.size = new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")));

			// Asset roles
			final String role = attributes.getValue("role");
			// A missing role counts as content. Each role may appear once per page, and a second
			// one aborts the parse. A rendition with any other role is built and then dropped.
			if (role == null || role.equals("content")) {
				if (_asset.content != null) {
					throw new SAXException("Duplicate content rendition in asset tag");
				}
				_asset.content = rendition;
			} else if (role.equals("scrubber")) {
				if (_asset.scrubber != null) {
					throw new SAXException("Duplicate scrubber rendition in asset tag");
				}
				_asset.scrubber = rendition;
			} else if (role.equals("thumbnail")) {
				if (_asset.thumbnail != null) {
					throw new SAXException("Duplicate thumbnail rendition in asset tag");
				}
				_asset.thumbnail = rendition;
			}
		}

		@Override
		protected void onBeginElement(String tagName, Attributes attributes) throws SAXException {
			switch (_state) {
			case WANT_ARTICLE_TAG:
				if (tagName.equals("article")) {
					parseArticleAttributes(attributes, _articleDescriptor);
					_state = State.INSIDE_ARTICLE_TAG;
				} else {
					throw new SAXException("Expected article tag");
				}
				break;
			case INSIDE_ARTICLE_TAG:
				if (tagName.equals("content")) {
					_state = State.INSIDE_CONTENT_TAG;
				} else {
					skipTag(tagName);
				}
				break;
			case INSIDE_CONTENT_TAG:
				if (tagName.equals("page")) {
					_asset = new ContentStackAsset();
					_state = State.INSIDE_PAGE_TAG;
				} else {
					skipTag(tagName);
				}
				break;
			case INSIDE_PAGE_TAG:
				if (tagName.equals("rendition")) {
					parseRenditionAttributes(attributes);
					_state = State.INSIDE_RENDITION_TAG;
				} else {
					// Unlike at the article and content levels, any child of a page other than
					// rendition aborts the parse instead of being skipped.
					throw new SAXException("Expected rendition tag");
				}
				break;
			default:
				break;
			}
		}

		@Override
		protected void onEndElement(String tagName, CharSequence charData) throws SAXException {
			switch (_state) {
			case INSIDE_ARTICLE_TAG:
				_state = State.WANT_ARTICLE_TAG;
				break;
			case INSIDE_CONTENT_TAG:
				_state = State.INSIDE_ARTICLE_TAG;
				break;
			case INSIDE_PAGE_TAG:
				// Only the page's own end tag finishes it. For example, a page holding only a
				// thumbnail rendition gets here without content and fails the parse.
				if (tagName.equals("page")) {
					if (_asset != null && _asset.content != null) {
						// The list is created on first use; a list already on a passed-in
						// descriptor is appended to.
						if (_articleDescriptor.assets == null)
							_articleDescriptor.assets = new ArrayList<ContentStackAsset>();
						_articleDescriptor.assets.add(_asset);
						_asset = null;
						_state = State.INSIDE_CONTENT_TAG;
					} else {
						throw new SAXException("Missing content asset rendition in asset");
					}
				}
				break;
			case INSIDE_RENDITION_TAG:
				// Ending a rendition returns to the page so that more renditions can follow.
				_state = State.INSIDE_PAGE_TAG;
				break;
			default:
				break;
			}
		}
	}
}
