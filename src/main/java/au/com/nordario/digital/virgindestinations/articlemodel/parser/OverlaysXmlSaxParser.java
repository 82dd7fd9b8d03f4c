/*
 * Reads an article's overlays XML with a SAX parser into the overlays list of an
 * ArticleDescriptor. OverlaysHandler keeps a stack of the objects built for open elements. Each
 * start tag calls begin with the stack top as parent; begin builds the model object, hooks it into
 * that parent and returns what to push, and each end tag pops. Overlays attach through overlay(),
 * actions through action() and assets through asset(). Each checks the parent's type and throws
 * SAXException on a mismatch. FolioXmlSaxParser subclasses the handler to add its own root.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.articlemodel.AudioOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.BaseOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.BindableOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ButtonOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ChangeStateOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.HorizontalJustification;
import au.com.nordario.digital.virgindestinations.articlemodel.HtmlAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.HyperlinkOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ImageOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ImagePanOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ImageSequenceOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.MatchOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.MultiStateOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.NextStateOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.OpenLinkAction;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayActionGroup;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayEvent;
import au.com.nordario.digital.virgindestinations.articlemodel.PauseOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.PdfAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.PlaySlideshowOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.RasterAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.ResetOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.ScalingBehavior;
import au.com.nordario.digital.virgindestinations.articlemodel.ScrollableFrameOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.SetPropertyOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.SleepOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.StartOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.StopOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.VerticalJustification;
import au.com.nordario.digital.virgindestinations.articlemodel.VideoOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.WebviewOverlay;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The parser for an article's overlays XML. Root <code>&lt;overlays&gt;</code>; one element per overlay class,
 * its attributes named after the class fields. Every overlay has id, x, y, width, height (bounds; children of
 * state, scrollableFrame and container are relative to that parent) and contentDescriptionForAutomation.
 * <pre>
 * image           backgroundColor (hex rrggbb) backgroundAlpha (0-1) pdfBackgroundColor scalingBehavior
 *                 (isomorphic|anisomorphic|none) horizontalJustification (left|right|center) verticalJustification
 *                 (top|bottom|center); asset tag="thumbnail" or the image
 * button          stateTransitionDuration; asset tag="normal|selected|disabled|down"; bindings
 * hyperlink       url uriDescription requestNavigationConfirmation openInApplication; asset tag="up|down"
 * multiState      swipeBehavior (NONE|VERTICAL|VERTICAL_REVERSE|HORIZONTAL|HORIZONTAL_REVERSE) hiddenUntilTriggered
 *                 circularViewEnabled stateTransitionDuration; &lt;state id default="true"&gt; overlays &lt;/state&gt;; bindings
 * scrollableFrame showScrollIndicators allowVerticalScroll allowHorizontalScroll; overlays; bindings
 * imageSequence   circularViewEnabled swipeEnabled tapEnabled framesPerSecond autoStart autoStartDelay loopCount
 *                 autoPlayStopAtLast reverseImageOrder; assets in frame order
 * imagePan        anchorX anchorY (0-1); &lt;initialViewport x y width height/&gt;; asset
 * video           href playInContext showControlsByDefault autoStart autoStartDelay hideWhenFinishedPlaying allowPause
 * audio           href autoStart autoStartDelay continuePlayingInBackground; asset tag="play|pause"
 * webview         url hasSoftBottom autoStart autoStartDelay useTransparentBackground userInteractionEnabled
 *                 scaleContentToFit isTrustedContent
 * slideshow       (obsolete, becomes a multiState) crossFadeImages crossFadeImageDelay defaultSelected autoStart
 *                 autoStartDelay loopCount reverseImageOrder tapEnabled swipeEnabled swipeStop autoTransitionDuration
 *                 autoPlayStopAtLast; &lt;display x y width height/&gt;; &lt;slideButton target="nextSlide|previousSlide|assetId"
 *                 x y width height default="assetId" selected="assetId" stopEnabled/&gt;; asset id=".." per slide
 * container       (obsolete) layoutPolicy (none|snap) showScrollIndicators hiddenUntilTriggered circularViewEnabled
 *                 defaultState stateTransitionDuration; overlays; &lt;state id overlays="childId childId"/&gt;;
 *                 &lt;event type="horizontalSwipe|verticalSwipe" handler="scroll|changeState" reverseDirection/&gt;; bindings
 * asset           href type (raster|pdf|web; pdf page as href#n) width height tag id
 * bindings        &lt;onEvent type="click|doubleclick|enterview" target&gt; action &lt;/onEvent&gt;,
 *                 &lt;match target attributeToSet attributeToMatch valueToMatch valueToSetIfMatch valueToSetIfNoMatch/&gt;
 * actions         (loopCount; target on all but group) &lt;group type="sequence|parallel"&gt; actions &lt;/group&gt;,
 *                 changeState state, nextState forward stopAtEnd, openLink url requestConfirmation openInApp, pause,
 *                 playSlideshow stopAtEnd delayInMs reverseDirection toggle stateTransitionDurationInMs, reset,
 *                 setProperty propertyName propertyValue, sleep timeInMs, start stopAtEnd, stop
 * </pre>
 * Booleans are "true"/"false"; unknown elements are skipped.
 */
final class OverlaysXmlSaxParser extends AbstractXmlSaxParser {

	static ArticleDescriptor parseOverlaysXmlToInternalModel(InputStream inOverlaysXml, Uri rootUri, ArticleDescriptor ad)
			throws ArticleReaderException {
		// A null descriptor gets a fresh one. A given one receives the overlays, and fields
		// already set on it stay.
		return parse(inOverlaysXml, new OverlaysHandler(rootUri, ad == null ? new ArticleDescriptor() : ad));
	}

	/**
	 * Returns the handler's own descriptor. Configuration, parse and I/O failures all come out as
	 * ArticleReaderException. The stream is closed on every path, so the caller must not read it
	 * afterwards.
	 */
	static ArticleDescriptor parse(InputStream in, OverlaysHandler handler) throws ArticleReaderException {
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Do not resolve external entities, where the implementation allows it
			try {
				// A factory that does not support the feature throws; the empty catch lets parsing
				// go ahead with the factory's defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception e) {
			}
			final SAXParser parser = factory.newSAXParser();
			parser.parse(in, handler);
			return handler._ad;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ArticleReaderException(e);
		} finally {
			close(in);
		}
	}

	/**
	 * Keeps a stack with one entry per open element: the object it built, or NONE.
	 */
	static class OverlaysHandler extends BaseHandler {

		/**
		 * Pushed for elements that build nothing a child can attach to, which keeps pushes and
		 * pops paired. A child that needs a typed parent fails the type check under it.
		 */
		static final Object NONE = new Object();
		/**
		 * Pushed for the overlays element; overlay() sends a child of it to the descriptor's
		 * top-level list.
		 */
		static final Object ROOT = new Object();

		final Uri _rootUri;
		final ArticleDescriptor _ad;
		/**
		 * ArrayDeque rejects null, which is why a null result from begin is never pushed. Peek on
		 * an empty stack returns null, and that null marks the root element.
		 */
		final Deque<Object> _stack = new ArrayDeque<Object>();
		/**
		 * Valid only during the current start callback, since a SAX parser may reuse its
		 * Attributes object. s, b and i must therefore be called from inside begin.
		 */
		Attributes _a;

		OverlaysHandler(Uri rootUri, ArticleDescriptor ad) {
			_rootUri = rootUri;
			_ad = ad;
		}

		@Override
		protected void onBeginElement(String tagName, Attributes attributes) throws SAXException {
			// Set before begin runs, so the attribute helpers read this element.
			_a = attributes;
			final Object o = begin(tagName, _stack.peek());
			if (o == null) {
				// An element that begin does not know gets no stack entry.
				skipTag(tagName);
			} else {
				_stack.push(o);
			}
		}

		@Override
		protected void onEndElement(String tagName, CharSequence charData) throws SAXException {
			// Each pushed element pops exactly its own entry, so the parent of the next sibling is
			// restored.
			_stack.pop();
		}

		/**
		 * Builds the object of an element and hooks it into its parent; null skips the element.
		 */
		Object begin(String tag, Object parent) throws SAXException {
			switch (tag) {
			// Accepted under any parent, which lets a folio root hold an overlays block.
			case "overlays":
				return ROOT;
			case "image": {
				final ImageOverlay o = overlay(new ImageOverlay(s("id")), parent);
				// The colour is converted first, falling back to the overlay's default, and the
				// alpha is then applied to that result.
				o.backgroundColor = applyAlphaToColor(s("backgroundAlpha"), convertColor(s("backgroundColor"), o.backgroundColor));
				o.pdfBackgroundColor = convertColor(s("pdfBackgroundColor"), o.pdfBackgroundColor);
				// Enum attributes are converted only when present, so the overlay keeps its
				// defaults otherwise.
				if (s("scalingBehavior") != null) {
					o.scalingBehavior = ScalingBehavior.fromString(s("scalingBehavior"));
				}
				if (s("horizontalJustification") != null) {
					o.horizontalJustification = HorizontalJustification.fromString(s("horizontalJustification"));
				}
				if (s("verticalJustification") != null) {
					o.verticalJustification = VerticalJustification.fromString(s("verticalJustification"));
				}
				return o;
			}
			case "button": {
				final ButtonOverlay o = overlay(new ButtonOverlay(s("id")), parent);
				o.stateTransitionDuration = i("stateTransitionDuration", o.stateTransitionDuration);
				return o;
			}
			case "hyperlink": {
				final HyperlinkOverlay o = overlay(new HyperlinkOverlay(s("id")), parent);
				// A missing url leaves uri null instead of parsing a null string.
				o.uri = s("url") == null ? null : Uri.parse(s("url"));
				o.uriDescription = s("uriDescription");
				o.requestNavigationConfirmation = b("requestNavigationConfirmation", false);
				o.openInApplication = b("openInApplication", false);
				return o;
			}
			case "multiState": {
				final MultiStateOverlay o = overlay(new MultiStateOverlay(s("id")), parent);
				if (s("swipeBehavior") != null) {
					// valueOf needs the exact constant name, such as HORIZONTAL_REVERSE. An
					// unknown value throws IllegalArgumentException, which is not among the
					// exceptions parse catches.
					o.swipeBehavior = MultiStateOverlay.SwipeBehavior.valueOf(s("swipeBehavior"));
				}
				o.hiddenUntilTriggered = b("hiddenUntilTriggered", false);
				o.circularViewEnabled = b("circularViewEnabled", false);
				o.stateTransitionDuration = i("stateTransitionDuration", o.stateTransitionDuration);
				return o;
			}
			case "state":
				// Inside a container, a state only lists member ids. The overlays attribute is
				// required; it is trimmed and split on whitespace, and the LinkedHashSet keeps
				// first-seen order and drops repeats, so " a  b a " gives [a, b].
				if (parent instanceof ContainerOverlay) {
					((ContainerOverlay) parent).overlayStates.put(s("id"),
							new LinkedHashSet<String>(Arrays.asList(s("overlays").trim().split("\\s+"))));
					return NONE;
				} else {
					// Anywhere else the parent must be a multiState. States are stored by id, so a
					// repeated id replaces the earlier entry.
					final MultiStateOverlay mso = parent(parent, MultiStateOverlay.class);
					final MultiStateOverlay.State state = new MultiStateOverlay.State(s("id"), mso);
					mso.states.put(state.id, state);
					// The first state is the default until one with default="true" appears, and
					// the last such state wins: for A, B(default), C the default is B.
					if (mso.defaultState == null || b("default", false)) {
						mso.defaultState = state;
					}
					// Returned so that overlays nested in the state land in its children.
					return state;
				}
			case "scrollableFrame": {
				final ScrollableFrameOverlay o = overlay(new ScrollableFrameOverlay(s("id")), parent);
				// Scroll indicators default to on; scrolling in each direction defaults to off.
				o.showScrollIndicators = b("showScrollIndicators", true);
				o.allowVerticalScroll = b("allowVerticalScroll", false);
				o.allowHorizontalScroll = b("allowHorizontalScroll", false);
				return o;
			}
			case "imageSequence": {
				final ImageSequenceOverlay o = overlay(new ImageSequenceOverlay(s("id")), parent);
				// Created here so that asset children can append frames in document order.
				o.assets = new ArrayList<Asset>();
				o.circularViewEnabled = b("circularViewEnabled", true);
				o.swipeEnabled = b("swipeEnabled", true);
				o.tapEnabled = b("tapEnabled", true);
				// The class's own frame rate stays when the attribute is absent.
				o.framesPerSecond = convertToFloat(s("framesPerSecond"), o.framesPerSecond);
				o.autoStart = b("autoStart", false);
				o.autoStartDelay = i("autoStartDelay", 0);
				o.loopCount = i("loopCount", 0);
				o.autoPlayStopAtLast = b("autoPlayStopAtLast", false);
				o.reverseImageOrder = b("reverseImageOrder", false);
				return o;
			}
			case "imagePan": {
				final ImagePanOverlay o = overlay(new ImagePanOverlay(s("id")), parent);
				// Each missing anchor coordinate defaults to 0.5, the middle.
				o.anchorPoint = new PointF(convertToFloat(s("anchorX"), 0.5f), convertToFloat(s("anchorY"), 0.5f));
				return o;
			}
			case "initialViewport":
				// Only valid directly inside imagePan; under any other parent, parent() throws.
				parent(parent, ImagePanOverlay.class).initialViewport = parseRectangleAttributes(_a);
				return NONE;
			case "video": {
				final VideoOverlay o = overlay(new VideoOverlay(s("id")), parent);
				// The uri is resolved against the root. source keeps only a relative href, which
				// names a file of the article.
				o.uri = resolveAssetUri(_rootUri, s("href"));
				o.source = localSource(s("href"));
				o.playInContext = b("playInContext", true);
				o.showControlsByDefault = b("showControlsByDefault", false);
				o.autoStart = b("autoStart", false);
				o.autoStartDelay = i("autoStartDelay", 0);
				o.hideWhenFinishedPlaying = b("hideWhenFinishedPlaying", true);
				o.allowPause = b("allowPause", true);
				return o;
			}
			case "audio": {
				final AudioOverlay o = overlay(new AudioOverlay(s("id")), parent);
				o.uri = resolveAssetUri(_rootUri, s("href"));
				o.source = localSource(s("href"));
				// Both lists exist before any asset child arrives, since asset() appends to them.
				o.playAssets = new ArrayList<Asset>();
				o.pauseAssets = new ArrayList<Asset>();
				o.autoStart = b("autoStart", false);
				o.autoStartDelay = i("autoStartDelay", 0);
				o.continuePlayingInBackground = b("continuePlayingInBackground", false);
				return o;
			}
			case "webview": {
				final WebviewOverlay o = overlay(new WebviewOverlay(s("id")), parent);
				// The url goes through the same resolution as asset hrefs, but no local source is
				// recorded.
				o.uri = resolveAssetUri(_rootUri, s("url"));
				o.hasSoftBottom = b("hasSoftBottom", false);
				o.autoStart = b("autoStart", false);
				o.autoStartDelay = i("autoStartDelay", 0);
				o.useTransparentBackground = b("useTransparentBackground", false);
				o.userInteractionEnabled = b("userInteractionEnabled", true);
				o.scaleContentToFit = b("scaleContentToFit", false);
				o.isTrustedContent = b("isTrustedContent", false);
				return o;
			}
			case "slideshow": {
				final SlideshowOverlay o = overlay(new SlideshowOverlay(s("id")), parent);
				// Every attribute falls back to the value the overlay already holds.
				o.crossFadeImages = b("crossFadeImages", o.crossFadeImages);
				o.crossFadeImageDelay = convertToFloat(s("crossFadeImageDelay"), o.crossFadeImageDelay);
				o.defaultSelected = b("defaultSelected", o.defaultSelected);
				o.autoStart = b("autoStart", o.autoStart);
				o.autoStartDelay = convertToFloat(s("autoStartDelay"), o.autoStartDelay);
				o.loopCount = i("loopCount", o.loopCount);
				o.reverseImageOrder = b("reverseImageOrder", o.reverseImageOrder);
				o.tapEnabled = b("tapEnabled", o.tapEnabled);
				o.swipeEnabled = b("swipeEnabled", o.swipeEnabled);
				o.swipeStop = b("swipeStop", o.swipeStop);
				o.autoTransitionDuration = convertToFloat(s("autoTransitionDuration"), o.autoTransitionDuration);
				o.autoPlayStopAtLast = b("autoPlayStopAtLast", o.autoPlayStopAtLast);
				o.layout = new SlideshowOverlay.Layout();
				// Uses the bounds that overlay() just set, so the display defaults to the whole
				// overlay at its own origin. A display child replaces this.
				o.layout.displayBounds = new Rect(0, 0, o.bounds.width(), o.bounds.height());
				o.layout.buttons = new ArrayList<SlideshowOverlay.Button>();
				o.assets = new LinkedHashMap<String, Asset>();
				return o;
			}
			case "display":
				parent(parent, SlideshowOverlay.class).layout.displayBounds = parseRectangleAttributes(_a);
				return NONE;
			case "slideButton": {
				// Bounds come from the element's x, y, width and height. Buttons keep document
				// order, and the parent must be a slideshow.
				final SlideshowOverlay.Button button = new SlideshowOverlay.Button();
				button.targetId = s("target");
				button.bounds = parseRectangleAttributes(_a);
				button.defaultId = s("default");
				button.selectedId = s("selected");
				button.stopEnabled = b("stopEnabled", false);
				parent(parent, SlideshowOverlay.class).layout.buttons.add(button);
				return NONE;
			}
			case "container": {
				final ContainerOverlay o = overlay(new ContainerOverlay(s("id")), parent);
				if (s("layoutPolicy") != null) {
					o.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(s("layoutPolicy"));
				}
				o.showScrollIndicators = b("showScrollIndicators", true);
				o.hiddenUntilTriggered = b("hiddenUntilTriggered", false);
				o.circularViewEnabled = b("circularViewEnabled", false);
				// Unlike multiState, the default state is held as an id string, and states arrive
				// as id lists rather than nested overlays.
				o.defaultState = s("defaultState");
				o.stateTransitionDuration = i("stateTransitionDuration", o.stateTransitionDuration);
				return o;
			}
			case "event": {
				// Events are recorded only on a container; any other parent throws.
				final OverlayEvent event = new OverlayEvent();
				event.type = OverlayEvent.Type.fromString(s("type"));
				event.handler = OverlayEvent.Handler.fromString(s("handler"));
				event.reverseDirection = b("reverseDirection", false);
				parent(parent, ContainerOverlay.class).overlayEvents.add(event);
				return NONE;
			}
			case "asset":
				// The asset is stored in its parent straight away, so NONE is pushed.
				asset(parent);
				return NONE;
			case "onEvent": {
				// Returned so that the action nested inside attaches to this binding.
				final OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(s("type")));
				binding.target = s("target");
				parent(parent, BindableOverlay.class).bindings.add(binding);
				return binding;
			}
			case "match": {
				final MatchOverlayBinding binding = new MatchOverlayBinding();
				binding.target = s("target");
				binding.attributeToSet = s("attributeToSet");
				binding.attributeToMatch = s("attributeToMatch");
				binding.valueToMatch = s("valueToMatch");
				binding.valueToSetIfMatch = s("valueToSetIfMatch");
				binding.valueToSetIfNoMatch = s("valueToSetIfNoMatch");
				// Bindings need a parent that can hold them. match has no children, so NONE is
				// pushed.
				parent(parent, BindableOverlay.class).bindings.add(binding);
				return NONE;
			}
			case "group": {
				// Pushed so that nested actions, including further groups, are added to its list,
				// which exists before they arrive.
				final OverlayActionGroup group = action(new OverlayActionGroup(OverlayActionGroup.Type.fromString(s("type"))), parent);
				group.actions = new ArrayList<BaseOverlayAction>();
				return group;
			}
			case "changeState":
				action(new ChangeStateOverlayAction(), parent).state = s("state");
				return NONE;
			case "nextState":
				// Direction defaults to forward.
				action(new NextStateOverlayAction(b("forward", true)), parent).stopAtEnd = b("stopAtEnd", false);
				return NONE;
			case "openLink":
				// url is required here, since the string is parsed without a null check.
				action(new OpenLinkAction(Uri.parse(s("url")), b("requestConfirmation", false), b("openInApp", false)), parent);
				return NONE;
			case "pause":
				action(new PauseOverlayAction(), parent);
				return NONE;
			case "playSlideshow": {
				final PlaySlideshowOverlayAction a = action(new PlaySlideshowOverlayAction(), parent);
				a.stopAtEnd = b("stopAtEnd", false);
				a.delayInMs = i("delayInMs", a.delayInMs);
				a.reverseDirection = b("reverseDirection", false);
				a.toggle = b("toggle", false);
				a.stateTransitionDurationInMs = i("stateTransitionDurationInMs", 0);
				return NONE;
			}
			case "reset":
				action(new ResetOverlayAction(), parent);
				return NONE;
			case "setProperty": {
				final SetPropertyOverlayAction a = action(new SetPropertyOverlayAction(), parent);
				a.propertyName = s("propertyName");
				a.propertyValue = s("propertyValue");
				return NONE;
			}
			case "sleep":
				// A missing time gives a sleep of 0 ms.
				action(new SleepOverlayAction(), parent).timeInMs = i("timeInMs", 0);
				return NONE;
			case "start":
				action(new StartOverlayAction(), parent).stopAtEnd = b("stopAtEnd", false);
				return NONE;
			case "stop":
				action(new StopOverlayAction(), parent);
				return NONE;
			default:
				// Unknown tags return null, which makes onBeginElement skip them.
				return null;
			}
		}

		/**
		 * Reads an asset element into its parent overlay's slot, chosen by the tag attribute.
		 */
		private void asset(Object parent) throws SAXException {
			final OverlayAsset oa = new OverlayAsset();
			oa.id = s("id");
			// String.valueOf makes a missing tag the text "null". That matches no tag name and
			// falls to each parent's default slot.
			oa.tag = String.valueOf(s("tag"));
			oa.source = s("href");
			// href is required. type stays at OverlayAsset's default when absent.
			if (oa.source == null) {
				throw new SAXException("Missing href attribute for asset");
			}
			if (s("type") != null) {
				oa.type = AssetType.fromString(s("type"));
			}
			oa.size = new Dimension(i("width", 0), i("height", 0));
			final Uri uri = resolveAssetUri(_rootUri, oa.source);
			// A PDF page number comes from the resolved uri's fragment: "mag.pdf#3" gives page 3,
			// and no fragment gives page 1. A non-numeric fragment throws NumberFormatException.
			// HTML becomes an HtmlAsset and any other type a RasterAsset.
			final Asset asset = oa.type == AssetType.PDF
					? new PdfAsset(uri, oa.source, uri.getFragment() == null ? 1 : Integer.parseInt(uri.getFragment()), oa.size)
					: oa.type == AssetType.HTML ? new HtmlAsset(uri, oa.source, oa.size) : new RasterAsset(uri, oa.source, oa.size);

			// The slot is chosen by the parent's class. An audio parent files a pause tag under
			// pauseAssets and anything else under playAssets. An image sequence appends in
			// document order, and an imagePan keeps its last asset.
			if (parent instanceof ImageOverlay) {
				// A thumbnail tag fills thumbnail and anything else the main asset; a repeated tag
				// replaces the earlier asset.
				if (oa.tag.equals("thumbnail")) {
					((ImageOverlay) parent).thumbnail = asset;
				} else {
					((ImageOverlay) parent).asset = asset;
				}
			} else if (parent instanceof ButtonOverlay) {
				final ButtonOverlay button = (ButtonOverlay) parent;
				// selected, disabled and down have their own slots; any other tag, normal
				// included, sets the normal asset.
				if (oa.tag.equals("selected")) {
					button.selectedAsset = asset;
				} else if (oa.tag.equals("disabled")) {
					button.disabledAsset = asset;
				} else if (oa.tag.equals("down")) {
					button.downAsset = asset;
				} else {
					button.normalAsset = asset;
				}
			} else if (parent instanceof HyperlinkOverlay) {
				final HyperlinkOverlay link = (HyperlinkOverlay) parent;
				// Hyperlinks keep only the uri and href of each state, not the built Asset.
				if (oa.tag.equals("down")) {
					link.downStateAssetUri = uri;
					link.downStateAssetSource = oa.source;
				} else {
					link.upStateAssetUri = uri;
					link.upStateAssetSource = oa.source;
				}
			} else if (parent instanceof AudioOverlay) {
				(oa.tag.equals("pause") ? ((AudioOverlay) parent).pauseAssets : ((AudioOverlay) parent).playAssets).add(asset);
			} else if (parent instanceof ImageSequenceOverlay) {
				((ImageSequenceOverlay) parent).assets.add(asset);
			} else if (parent instanceof ImagePanOverlay) {
				((ImagePanOverlay) parent).asset = asset;
			} else {
				// Any other parent must be a slideshow, where assets are keyed by id. A repeated
				// id replaces the value but keeps its first position in the LinkedHashMap.
				parent(parent, SlideshowOverlay.class).assets.put(oa.id, asset);
			}
		}

		/**
		 * Sets the common overlay attributes and adds the overlay to the list its parent holds.
		 */
		private <T extends Overlay> T overlay(T o, Object parent) throws SAXException {
			// Every case calls this before setting its own attributes, so overlays join their
			// parent's list in document order.
			o.bounds = parseRectangleAttributes(_a);
			o.contentDescriptionForAutomation = s("contentDescriptionForAutomation");
			final List<Overlay> list;
			// The top-level list is created on first use.
			if (parent == ROOT) {
				if (_ad.overlays == null) {
					_ad.overlays = new ArrayList<Overlay>();
				}
				list = _ad.overlays;
			} else if (parent instanceof MultiStateOverlay.State) {
				list = ((MultiStateOverlay.State) parent).children;
			} else if (parent instanceof ScrollableFrameOverlay) {
				list = ((ScrollableFrameOverlay) parent).children;
			} else {
				// Any other parent must be a container, so an overlay placed directly inside a
				// button fails here with SAXException.
				list = parent(parent, ContainerOverlay.class).children;
			}
			list.add(o);
			return o;
		}

		private <T extends BaseOverlayAction> T action(T a, Object parent) throws SAXException {
			// A missing loopCount keeps the action's own default. Groups get no target; all other
			// actions read the target id.
			a.loopCount = i("loopCount", a.loopCount);
			if (a instanceof OverlayAction) {
				((OverlayAction) a).target = s("target");
			}
			if (parent instanceof OverlayActionGroup) {
				((OverlayActionGroup) parent).actions.add(a);
			} else {
				// Outside a group the parent must be an onEvent, which holds one action, so a
				// second action replaces the first.
				parent(parent, OnEventOverlayBinding.class).action = a;
			}
			return a;
		}

		private static <T> T parent(Object parent, Class<T> type) throws SAXException {
			// A null parent fails too, since isInstance is false for null. The message shows the
			// parent's toString.
			if (!type.isInstance(parent)) {
				throw new SAXException("Unexpected element inside " + parent);
			}
			return type.cast(parent);
		}

		/**
		 * A relative href names a file of the article, which is listed among its resources.
		 */
		private static String localSource(String href) {
			// A relative href such as "media/clip.mp4" is kept. An href with a scheme, which Uri
			// counts as absolute, gives null, and so does a missing one.
			return href == null || Uri.parse(href).isAbsolute() ? null : href;
		}

		/**
		 * Returns null for an absent attribute. b and i pass the raw text to the converters,
		 * together with the default to use in that case.
		 */
		String s(String name) {
			return _a.getValue(name);
		}

		boolean b(String name, boolean defaultValue) {
			return convertToBoolean(_a.getValue(name), defaultValue);
		}

		int i(String name, int defaultValue) {
			return convertToInt(_a.getValue(name), defaultValue);
		}
	}
}
