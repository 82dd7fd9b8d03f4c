/*
 * Reads the single-file Folio XML into an ArticleDescriptor by reusing the overlays parser.
 * FolioHandler recognises the folio root, its assets and their renditions. It passes every other
 * element, including the overlays block, to the base handler, so overlays land in the same
 * descriptor. Each asset is pushed on the shared stack so that its renditions attach to it. When
 * the asset closes, it is checked for a content rendition.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import android.net.Uri;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.LayoutType;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * The parser for the older single-file article XML (Folio.xml):
 * <pre>
 * &lt;folio version="1.0" layout="vertical|horizontal" smoothScrolling="false" width="1024" height="768"&gt;
 *   &lt;asset&gt;                                   one page of the content stack, in order
 *     &lt;assetRendition type="raster|pdf|web" href="page1.pdf#1" role="content|scrubber|thumbnail"
 *                     includesOverlays="false" width="1024" height="768"/&gt;
 *   &lt;/asset&gt;
 *   &lt;overlays&gt; overlay elements as in {@link OverlaysXmlSaxParser} &lt;/overlays&gt;
 * &lt;/folio&gt;
 * </pre>
 * A page needs a content rendition (the default role).
 */
final class FolioXmlSaxParser extends AbstractXmlSaxParser {

	static ArticleDescriptor parseArticleFolioXmlToInternalModel(InputStream inFolioXml, Uri rootUri) throws ArticleReaderException {
		return OverlaysXmlSaxParser.parse(inFolioXml, new FolioHandler(rootUri));
	}

	private static final class FolioHandler extends OverlaysXmlSaxParser.OverlaysHandler {

		/**
		 * Identity marker pushed for the root, so an asset is accepted only directly under folio.
		 */
		private static final Object FOLIO = new Object();

		FolioHandler(Uri rootUri) {
			super(rootUri, new ArticleDescriptor());
		}

		@Override
		Object begin(String tag, Object parent) throws SAXException {
			// An empty stack gives a null parent, which means this is the document's root element.
			if (parent == null) {
				if (!tag.equals("folio")) {
					throw new SAXException("Expected folio tag");
				}
				_ad.formatVersion = safeParseVersion(s("version"), null);
				// Set only when present, so the descriptor keeps its own default layout otherwise.
				if (s("layout") != null) {
					_ad.layoutPolicy = LayoutType.fromString(s("layout"));
				}
				_ad.isSmoothscrolling = b("smoothScrolling", false);
				// Missing width or height becomes 0.
				_ad.dimensions = new Dimension(i("width", 0), i("height", 0));
				return FOLIO;
			} else if (parent == FOLIO && tag.equals("asset")) {
				final ContentStackAsset page = new ContentStackAsset();
				if (_ad.assets == null) {
					_ad.assets = new ArrayList<ContentStackAsset>();
				}
				_ad.assets.add(page);
				return page;
			} else if (parent instanceof ContentStackAsset && tag.equals("assetRendition")) {
				final ContentStackAsset page = (ContentStackAsset) parent;
				final AssetRendition rendition = new AssetRendition();
				// A rendition with no type is a raster.
				rendition.type = s("type") == null ? AssetType.RASTER : AssetType.fromString(s("type"));
				rendition.source = s("href");
				if (rendition.source == null) {
					throw new SAXException("Missing href attribute for asset rendition");
				}
				rendition.uri = resolveAssetUri(_rootUri, rendition.source);
				rendition.includesOverlays = b("includesOverlays", false);
				rendition.size = new Dimension(i("width", 0), i("height", 0));
				// String.valueOf turns a missing role into the text "null". That, and any unknown
				// role, becomes the content rendition. A repeated role replaces the earlier
				// rendition.
				final String role = String.valueOf(s("role"));
				if (role.equals("scrubber")) {
					page.scrubber = rendition;
				} else if (role.equals("thumbnail")) {
					page.thumbnail = rendition;
				} else {
					page.content = rendition;
				}
				return NONE;
			}
			return super.begin(tag, parent);
		}

		@Override
		protected void onEndElement(String tagName, CharSequence charData) throws SAXException {
			// The base pop runs after this check, so the top of the stack is still the object of
			// the element now closing.
			final Object o = _stack.peek();
			if (o instanceof ContentStackAsset && ((ContentStackAsset) o).content == null) {
				throw new SAXException("Missing content asset rendition in asset");
			}
			super.onEndElement(tagName, charData);
		}
	}
}
