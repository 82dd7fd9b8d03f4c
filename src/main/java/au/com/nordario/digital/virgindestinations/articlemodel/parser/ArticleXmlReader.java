/*
 * Reads an article's XML and an optional overlays XML through two SAX parsers into one
 * intermediate descriptor. It then rewrites legacy slideshow and container overlays into
 * multi-state, image, button and scrollable-frame overlays, moves overlays of horizontal articles
 * out of vertical coordinates, and copies the result into the target descriptor as a list of tiles
 * laid end to end. Each tile collects the overlays whose bounds intersect it. Right-bound
 * horizontal articles get their tiles reversed and repositioned. Both input streams are closed on
 * every path, and failures are logged and rethrown as ArticleReaderException.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.articlemodel.ButtonOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ChangeStateOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.HtmlAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.ImageOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.LayoutType;
import au.com.nordario.digital.virgindestinations.articlemodel.MatchOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.MultiStateOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.NextStateOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayActionGroup;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayEvent;
import au.com.nordario.digital.virgindestinations.articlemodel.PdfAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.PlaySlideshowOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.RasterAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.ResetOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.ScrollableFrameOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.SleepOverlayAction;
import au.com.nordario.digital.virgindestinations.articlemodel.TileData;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds no fields, so the shared instance keeps no state between calls; each call works only on
 * its arguments.
 */
@Singleton
public class ArticleXmlReader {
	
	@Inject
    public ArticleXmlReader() { }

	/**
	 * Parsing always starts from a fresh descriptor; articleToUpdate is touched only in the final
	 * copy, which overwrites its fields and returns it, or returns a new descriptor when it is
	 * null.
	 */
	public ArticleDescriptor readArticleXml(InputStream inArticleXml, InputStream overlaysXml, Uri rootUri, ArticleDescriptor articleToUpdate, boolean rightBinding) throws ArticleReaderException {
		try {

			// Passing null makes the article parser build the descriptor that the overlays parser
			// then extends.
			ArticleDescriptor updateArticle = null;
			updateArticle = ArticleXmlSaxParser.parseArticleXmlToInternalModel(inArticleXml, rootUri, updateArticle);
			
			if (overlaysXml != null) {
				updateArticle = OverlaysXmlSaxParser.parseOverlaysXmlToInternalModel(overlaysXml, rootUri, updateArticle);
			}
			
			// Post-processing has to come before the copy because tiles pick their overlays by
			// bounds, and conversion and the horizontal remap both rewrite those bounds.
			updateArticle = postProcessArticleDescriptor(updateArticle);
			
			return convertContentStackToArticle(updateArticle, articleToUpdate, rightBinding);
			
		} catch (ArticleReaderException e) {
			DpsLog.e(DpsLogCategory.ARTICLE_PROCESSING, e, "Failed to read article folio! Root URI: %s", ((rootUri == null) ? "<unknown>" : rootUri));
			throw e;
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.ARTICLE_PROCESSING, e, "Failed to read article folio! Root URI: %s", ((rootUri == null) ? "<unknown>" : rootUri));
			throw new ArticleReaderException(e);
		} finally {
			// Close failures are swallowed so they can't replace the returned descriptor or the
			// exception already in flight.
			if (inArticleXml != null) {
				try {
					inArticleXml.close();
				} catch (Exception e) {
					// Don't care.
				}
			}
			if (overlaysXml != null) {
				try {
					overlaysXml.close();
				} catch (Exception e) {
					// Don't care.
				}
			}
		}
	}
	
	public ArticleDescriptor readArticleXml(InputStream inArticleXml, InputStream overlaysXml, File rootFile, boolean rightBinding) throws ArticleReaderException {
		// The file becomes a file URI, and no existing descriptor is updated.
		return readArticleXml(inArticleXml, overlaysXml, Uri.fromFile(rootFile), null, rightBinding);
	}
	
	/**
	 * Legacy conversion runs first, so the horizontal remap also moves the overlays that
	 * conversion creates.
	 */
	private ArticleDescriptor postProcessArticleDescriptor(ArticleDescriptor ad) throws ArticleReaderException {
		convertObsoleteOverlaysInArticle(ad);
		if (ad.layoutPolicy == LayoutType.HORIZONTAL) {
			convertVerticalCoordinatesForHorizontalArticle(ad);
		}
		return ad;
	}
	
	/**
	 * Only top-level overlay bounds are remapped; children inside frames and states keep their
	 * coordinates, which are relative to their parent.
	 */
	private void convertVerticalCoordinatesForHorizontalArticle(ArticleDescriptor ad) {
		if (ad.layoutPolicy != LayoutType.HORIZONTAL) {
			throw new IllegalArgumentException("Expected a horizontal ContentStack");
		} else if ((ad.dimensions == null) || !ad.dimensions.isValid()) {
			throw new IllegalArgumentException("Invalid target dimensions");
		} else if (ad.overlays != null) {
			for (Overlay o : ad.overlays) {
				o.bounds = getHorizontalOverlayBoundsFromVertical(o.bounds, ad.dimensions);
			}
		}
	}
	
	/**
	 * The tile is picked from the vertical midpoint. Example: tiles 1024x768 and bounds
	 * (10,800,110,900) give midpoint 850 and tile 850/768 = 1. The top becomes 800-768 = 32 and
	 * the left becomes 10+1024 = 1034, giving (1034,32,1134,132).
	 */
	private Rect getHorizontalOverlayBoundsFromVertical(Rect verticalBounds, Dimension tileDimension) {
	
		int width = verticalBounds.width();
		int height = verticalBounds.height();
		
		int tile = ((verticalBounds.top + verticalBounds.bottom) / 2) / tileDimension.height;
		
		int top = verticalBounds.top - (tileDimension.height * tile);
		int left = verticalBounds.left + (tileDimension.width * tile);
		
		return new Rect(left, top, left + width, top + height);
	}
	
	/**
	 * Fields copied before the dimensions check are already written into a caller-supplied article
	 * when the check throws.
	 */
	private ArticleDescriptor convertContentStackToArticle(ArticleDescriptor csa, ArticleDescriptor article, boolean rightBinding) throws ArticleReaderException {
		
		if (article == null) {
			article = new ArticleDescriptor();
		}
		
		// Copy properties.
		
		article.selfHref = csa.selfHref;
		article.entityId = csa.entityId;
		article.formatVersion = csa.formatVersion;
		
		if (csa.dimensions == null) {
			throw new ArticleReaderException("Missing targetDimensions");
		}
		article.dimensions = csa.dimensions;
		
		article.isSmoothscrolling = csa.isSmoothscrolling;
		article.layoutPolicy = csa.layoutPolicy;
				
		article.tileDatas = buildTileList(csa.layoutPolicy, csa.assets, csa.overlays, rightBinding);
		
		article.title = csa.title;
		article.author = csa.author;
		return article;
	}
	
	/**
	 * Returns null when there are no assets. Tiles are laid end to end: for example, two 1024x768
	 * content sizes in a horizontal article give (0,0,1024,768) and (1024,0,2048,768); a vertical
	 * article stacks them on y instead.
	 */
	private List<TileData> buildTileList(LayoutType layoutType, List<ContentStackAsset> contentStackAssets, List<Overlay> overlays, boolean rightBinding) throws ArticleReaderException {
		
		List<TileData> tiles = null;
		
		if (contentStackAssets != null) {
			
			tiles = new ArrayList<TileData>();
			
			int curX = 0;
			int curY = 0;
			int idx = 0;
			
			for (ContentStackAsset csa : contentStackAssets) {
				
				Asset content = createAssetFromAssetRendition(csa.content);
				Asset scrubber = null;
				Asset thumbnail = null;
				
				// Scrubber and thumbnail renditions are optional and stay null when absent.
				if (csa.scrubber != null) {
					scrubber = createAssetFromAssetRendition(csa.scrubber);
				}
				
				if (csa.thumbnail != null) {
					thumbnail = createAssetFromAssetRendition(csa.thumbnail);
				}
				
				Dimension dim = csa.content.size;
				Rect bounds = null;
				
				// A tile without a content size gets null bounds, does not advance the position
				// and receives no overlays.
				if (dim != null) {
					
					bounds = new Rect(curX, curY, curX + dim.width, curY + dim.height);
					
					if (layoutType == LayoutType.HORIZONTAL) {
						curX += dim.width;
					} else {
						curY += dim.height;
					}
				}
				
				// idx counts every asset, including those without bounds, so tile indexes follow
				// the asset list order.
				TileData td = new TileData(idx, content, bounds, thumbnail, scrubber);
				
				if ((bounds != null) && (overlays != null)) {
					// Assign overlays intersecting with this tile...
					for (Overlay o : overlays) {
						// Rect.intersects needs real overlap, so an overlay that only touches a
						// tile edge is not assigned. An overlay spanning two tiles is added to
						// both.
						if ((o.bounds != null) && Rect.intersects(o.bounds, td.bounds)) {
							td.overlays.add(o);
						}
					}
				}
				
				tiles.add(td);
				idx++;
			}
			
			// This runs after overlays are assigned so they move together with their tiles.
			if (rightBinding && (layoutType == LayoutType.HORIZONTAL)) {
				relayoutTilesToRightBinding(tiles);
			}
		}
		
		return tiles;
	}
	
	/**
	 * After reversal the last tile sits at x=0. Each tile keeps its width and vertical position,
	 * and each keeps the index set during building. Example: A(0..1024) and B(1024..2048) become
	 * B(0..1024) and A(1024..2048).
	 */
	private void relayoutTilesToRightBinding(List<TileData> tiles) {
		
		int curX = 0;
		Set<Overlay> movedOverlays = new HashSet<Overlay>();
		
		// Reverse the order of the tiles.

		Collections.reverse(tiles);

		// Move tiles.
		
		for (TileData t : tiles) {
			
			int w = t.bounds.right - t.bounds.left;
						
			for (Overlay o : t.overlays) {
				// An overlay shared by two tiles moves only with the first of them met after
				// reversal, so it isn't shifted twice.
				if (!movedOverlays.add(o)) {
					continue;
				}
				// The two offsets cancel vertically and shift horizontally by curX minus the
				// tile's old left: an overlay at left 1100 on B becomes 1100-1024+0 = 76.
				o.bounds.offset(-t.bounds.left, -t.bounds.top);
				o.bounds.offset(curX, t.bounds.top);
			}
						
			t.bounds.set(
					curX, t.bounds.top, 
					curX + w, t.bounds.bottom);
			curX += w;
		}
	}
	
	/**
	 * A null rendition gives a null asset. PDF assets also carry a page index read from the URI
	 * fragment.
	 */
	private Asset createAssetFromAssetRendition(AssetRendition ar) throws ArticleReaderException {
		
		Asset asset = null;
		
		if (ar != null) {
		
			switch (ar.type) {
			case HTML:
				asset = new HtmlAsset(ar.uri, ar.source, ar.size);
				break;
				
			case PDF:
				asset = new PdfAsset(ar.uri, ar.source, getPageIndexFromFragment(ar.uri), ar.size);
				break;
				
			case RASTER:
				asset = new RasterAsset(ar.uri, ar.source, ar.size);
				break;
				
			default:
				throw new ArticleReaderException("Internal error: unexpected asset rendition type");
			}
		}
		
		return asset;
	}
	
	/**
	 * Without a fragment the page is 1; otherwise the fragment must be a base-10 integer, so "#3"
	 * gives 3. A non-numeric fragment throws NumberFormatException.
	 */
	private int getPageIndexFromFragment(Uri uri) {
		
		String fragParsed = null;
		
		String url = uri.getFragment();
		if (url != null) {
			fragParsed = Integer.toString(Integer.parseInt(url, 10));
		}
		
		return (fragParsed == null) ? 1 : Integer.parseInt(fragParsed, 10);
	}
	
	//-- CONVERT SLIDESHOW OVERLAYS TO MSOS --//
	
	private void determineButtonSkinIds(List<SlideshowOverlay.Button> ssoButtons, Set<String> nonContentAssetIds) {
		
		for (SlideshowOverlay.Button b : ssoButtons) {
			if (b.defaultId != null && !b.defaultId.isEmpty()) {
				nonContentAssetIds.add(b.defaultId);
			}
			if (b.selectedId != null && !b.selectedId.isEmpty()) {
				nonContentAssetIds.add(b.selectedId);
			}
		}
	}
	
	/**
	 * The caller numbers states from 1, giving "S1", "S2" and so on.
	 */
	private String synthesizeStateId(int index) {
		return ("S" + index);
	}
	
	private int secondsToMs(float seconds) {
		// The cast truncates toward zero: 1.5 gives 1500 and 0.0004 gives 0.
		return (int)(1000 * seconds);
	}
	
	private OverlayAction createPlayAction(SlideshowOverlay sso) {
		
		PlaySlideshowOverlayAction action = new PlaySlideshowOverlayAction();
		action.loopCount = sso.loopCount;
		// The delay between automatic slide changes comes from the slideshow's auto-transition
		// duration.
		action.delayInMs = secondsToMs(sso.autoTransitionDuration);
		action.reverseDirection = sso.reverseImageOrder;
		action.stopAtEnd = sso.autoPlayStopAtLast;
		action.toggle = true;
		
		return action;
	}
	
	/**
	 * Auto-start adds an enter-view binding that plays the slideshow. Tap adds a click binding
	 * that plays it and a double-click binding that resets it. When both are set, the click
	 * binding reuses the same play action object, and with neither set no bindings are added.
	 */
	private void setUpMSOBindingsAndEvents(MultiStateOverlay mso, SlideshowOverlay sso) {
		
		OverlayAction action = null;
		 
		if (sso.autoStart) {
			OnEventOverlayBinding onEnter = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
			action = createPlayAction(sso);
			// Only a strictly positive delay wraps the play action in a sequence behind a sleep;
			// zero or a negative delay plays at once.
			if (sso.autoStartDelay > 0) {
				OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
				SleepOverlayAction delay = new SleepOverlayAction();
				delay.timeInMs = secondsToMs(sso.autoStartDelay);
				group.actions = new ArrayList<>();
				group.actions.add(delay);
				group.actions.add(action);
				onEnter.action = group;
			} else {
				onEnter.action = action;
			}
			mso.bindings.add(onEnter);
		}
		
		if (sso.tapEnabled) {
			OnEventOverlayBinding onClick = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			if (action == null) {
				action = createPlayAction(sso);
			}			
			onClick.action = action;
			mso.bindings.add(onClick);
			
			OnEventOverlayBinding onDblClick = new OnEventOverlayBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
			onDblClick.action = new ResetOverlayAction();
			mso.bindings.add(onDblClick);
		}
	}
	
	/**
	 * Only the stack's top-left is used: stack left 100, top 200 and local (10,20,60,70) give
	 * (110,220,160,270).
	 */
	private Rect boundsInStackCoords(Rect stackBounds, Rect ssoCoords) {
		return new Rect(stackBounds.left + ssoCoords.left, stackBounds.top + ssoCoords.top, stackBounds.left + ssoCoords.right, stackBounds.top + ssoCoords.bottom);
	}

	/**
	 * The multi-state overlay goes into results first, followed by one button per layout button.
	 * States are created only when a layout supplies bounds; without a layout the bounds are never
	 * set here, and replaceOverlayWithConvertedEquivalent later drops overlays whose bounds are
	 * null.
	 */
	private void convertSlideshowToMSO(SlideshowOverlay sso, List<Overlay> results) throws ArticleReaderException {
		
		MultiStateOverlay mso = new MultiStateOverlay(sso.id);
		
		// Copy state.
		
		mso.hiddenUntilTriggered = !sso.defaultSelected;
		mso.circularViewEnabled = !sso.swipeStop;
		
		mso.swipeBehavior = sso.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
		
		// Without cross-fade the state change is instant (0 ms).
		if (sso.crossFadeImages) {
			mso.stateTransitionDuration = secondsToMs(sso.crossFadeImageDelay);
		} else {
			mso.stateTransitionDuration = 0;
		}
				
		setUpMSOBindingsAndEvents(mso, sso);
		
		results.add(mso);
		
		Set<String> nonContentAssetIds = new HashSet<String>();
		
		// Collect the ids of assets used as button skins.
		
		if (sso.layout != null) {
			mso.bounds = boundsInStackCoords(sso.bounds, sso.layout.displayBounds);
			
			if (sso.layout.buttons != null) {
				determineButtonSkinIds(sso.layout.buttons, nonContentAssetIds);
			}
		}
		
		Map<String, String> assetToStateIdMap = new HashMap<String, String>();
		
		if ((sso.assets != null) && (mso.bounds != null)) {
			
			int stateIdx = 1;
			
			// State numbers follow the iteration order of sso.assets, so that map's ordering
			// decides which image becomes S1.
			for (String assetId : sso.assets.keySet()) {
				
				if (!nonContentAssetIds.contains(assetId)) {

					String stateId = synthesizeStateId(stateIdx++);
					
					assetToStateIdMap.put(assetId, stateId);

					MultiStateOverlay.State state = new MultiStateOverlay.State(stateId, mso);
					
					mso.states.put(stateId, state);
					
					ImageOverlay io = new ImageOverlay(stateId);
					// Each image fills the overlay in its local coordinates, from (0,0) to the
					// overlay's width and height.
					io.bounds = new Rect(0, 0, mso.bounds.width(), mso.bounds.height());
					io.asset = sso.assets.get(assetId);
					if (io.asset == null) {
						throw new ArticleReaderException("Failed to resolve image overlay asset for slideshow state");
					}
					
					state.children.add(io);
					
					// Normally the first state becomes the default; with reversed image order each
					// later state overwrites it, so the last one wins.
					if ((mso.defaultState == null) || sso.reverseImageOrder) {
						mso.defaultState = state;
					}
				}
			}
		}
		
		if ((sso.layout != null) && (sso.layout.buttons != null)) {
			// Buttons are created after the asset-to-state map is complete so each one can resolve
			// its target state.
			createSlideshowButtons(sso, assetToStateIdMap, mso.id, mso.stateTransitionDuration, results);
		}
	}
	
	//-- CONTAINER OVERLAY CONVERSION --//
	
	private List<Overlay> convertObsoleteOverlays(ContainerOverlay parent, List<Overlay> overlays) {
		
		List<Overlay> results = new ArrayList<Overlay>(overlays.size());
		
		for (Overlay o : overlays) {
			 
			if (o instanceof ContainerOverlay) {
				Overlay r = convertContainerToMsoOrScrollableFrame((ContainerOverlay)o);
				results.add(r);
			} else {	
				results.add(o);
			}
		}
		
		return results;
	}
	
	/**
	 * Children are converted first, bottom-up. Four outcomes are possible: with overlay states the
	 * result is a multi-state overlay; with no scroll events and a single image child it collapses
	 * to that image; with no scroll events and no children the container itself is returned;
	 * anything else becomes a scrollable frame, which includes several non-scrolling children.
	 */
	private Overlay convertContainerToMsoOrScrollableFrame(ContainerOverlay container) {
		
		Overlay result = null;
		
		List<Overlay> children = convertObsoleteOverlays(container, container.children);
		
		if ((container.overlayStates != null) && !container.overlayStates.isEmpty()) {
			
			MultiStateOverlay mso = new MultiStateOverlay(container.id);
			
			{
				mso.bindings.addAll(container.bindings);
				mso.circularViewEnabled = container.circularViewEnabled;
				mso.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
				mso.hiddenUntilTriggered = container.hiddenUntilTriggered;
				mso.bounds = container.bounds;
				mso.stateTransitionDuration = container.stateTransitionDuration;
				
				// Check for swipe actions.
				
				for (OverlayEvent oe : container.overlayEvents) {
					
					// Only CHANGE_STATE events count, and when several match the last one sets the
					// swipe behaviour.
					if ((oe.handler == OverlayEvent.Handler.CHANGE_STATE) && (oe.type == OverlayEvent.Type.HORIZONTAL_SWIPE)) {
						if (oe.reverseDirection) {
							mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
						} else {
							mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL;
						}
					} else if ((oe.handler == OverlayEvent.Handler.CHANGE_STATE) && (oe.type == OverlayEvent.Type.VERTICAL_SWIPE)) {
						if (oe.reverseDirection) {
							mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
						} else {
							mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL;
						}
					}
				}
			}
			
			// Map child overlays by ID for quick access.
			
			HashMap<String, Overlay> childOverlayMap = new HashMap<String, Overlay>();
			// Children with the same id overwrite one another, so the last one is kept.
			for (Overlay c : children) {
				childOverlayMap.put(c.id, c);
			}
			
			for (String stateId : container.overlayStates.keySet()) {
				
				MultiStateOverlay.State newState = new MultiStateOverlay.State(stateId, mso);
				
				// Child ids that don't resolve are skipped, so a state can end up with no
				// children.
				for (String childId : container.overlayStates.get(stateId)) {
					Overlay c = childOverlayMap.get(childId);
					if (c != null) {
						newState.children.add(c);
					}
				}
				
				mso.states.put(newState.id, newState);
			}
			
			if (mso.states.size() == 0) {
				throw new IllegalStateException();
			}
			
			// If the named default state is missing, the first state in the map's iteration order
			// is used instead.
			mso.defaultState = mso.states.get(container.defaultState);
			if ((mso.defaultState == null) && !mso.states.isEmpty()) {
				mso.defaultState = (MultiStateOverlay.State)mso.states.values().toArray()[0];
			}
			
			result = mso;
			
		} else {
			
			// Determine if this is a ScrollableFrame or a vanilla container.
			
			boolean swipeH = false;
			boolean swipeV = false;
			
			if ((container.overlayEvents != null) && !container.overlayEvents.isEmpty()) {
				
				for (OverlayEvent oe : container.overlayEvents) {
					
					if ((oe.handler == OverlayEvent.Handler.SCROLL) && (oe.type == OverlayEvent.Type.HORIZONTAL_SWIPE)) {
						swipeH = true;
					} else if ((oe.handler == OverlayEvent.Handler.SCROLL) && (oe.type == OverlayEvent.Type.VERTICAL_SWIPE)) {
						swipeV = true;
					}
				}
			}
			
			// The new overlay shares the child's Rect, so the offset also moves the child's
			// bounds. Example: child (0,0,100,50) in a container at (200,300) gives
			// (200,300,300,350).
			if (!swipeH && !swipeV && (children.size() == 1) && (children.get(0) instanceof ImageOverlay)) {
				
				// Treat the container as a singular overlay having the coordinates & hit test
				// bounds of the container but the content and definition of the child.
				
				ImageOverlay io = new ImageOverlay(container.id);
				
				ImageOverlay childIo = (ImageOverlay)children.get(0);
				
				io.backgroundColor = childIo.backgroundColor;
				io.contentDescriptionForAutomation = childIo.contentDescriptionForAutomation;
				io.horizontalJustification = childIo.horizontalJustification;
				io.asset = childIo.asset;
				io.bounds = childIo.bounds;
				io.bounds.offset(container.bounds.left, container.bounds.top);
				io.thumbnail = childIo.thumbnail;
				io.scalingBehavior = childIo.scalingBehavior;
				io.verticalJustification = childIo.verticalJustification;
				
				result = io;
				
			} else if (!swipeH && !swipeV && children.isEmpty()) {
				
				// An empty, non-scrolling container is kept as a ContainerOverlay.
				result = container;
				
			} else {
				
				ScrollableFrameOverlay sfo = new ScrollableFrameOverlay(container.id);
				
				// Both flags can be false here when a non-scrolling container has several
				// children; optimizeScrollableFrameOverlay may later flatten such a frame into its
				// state.
				sfo.allowHorizontalScroll = swipeH;
				sfo.allowVerticalScroll = swipeV;
				
				sfo.bindings.addAll(container.bindings);
				sfo.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
				sfo.bounds = container.bounds;
				sfo.showScrollIndicators = container.showScrollIndicators;
				sfo.children.addAll(children);
				
				result = sfo;
			}
		}
		
		return result;
	}
	
	//-- CREATE SYNTHESIZED STUFF --//
	
	private void createSlideshowButtons(SlideshowOverlay sso, Map<String, String> assetToStateMap, String msoId, int msoTransitionDuration, List<Overlay> results) throws ArticleReaderException {
		
		int idx = 1;
		StringBuilder sb = new StringBuilder();
		
		for (SlideshowOverlay.Button b : sso.layout.buttons) {
			
			String ssoTarget = b.targetId;
			String stateId = null;
			
			boolean nextState = false;
			boolean previousState = false;
			
			sb.setLength(0);
			sb.append(msoId).append("_Button_").append(idx++).append("_");
		
			if (ssoTarget.equals("nextSlide")) {
				nextState = true;
				sb.append(ssoTarget);
			} else if (ssoTarget.equals("previousSlide")) {
				previousState = true;
				sb.append(ssoTarget);
			} else {
				stateId = assetToStateMap.get(ssoTarget);
				sb.append(stateId);
			}
			
			ButtonOverlay btn = new ButtonOverlay(sb.toString());
			
			btn.bounds = boundsInStackCoords(sso.bounds, b.bounds);

			// A missing asset map fails before any skin lookup, even for buttons that have no
			// skins.
			if (sso.assets == null) {
				throw new ArticleReaderException("Unexpected null assets list for slideshow");
			}

			if ((b.defaultId != null) && !b.defaultId.isEmpty()) {
				Asset a = sso.assets.get(b.defaultId);
				if (a == null) {
					throw new ArticleReaderException("Failed to resolve asset for slideshow button");
				}
				btn.normalAsset = a;
			}
			if ((b.selectedId != null) && !b.selectedId.isEmpty()) {
				Asset a = sso.assets.get(b.selectedId);
				if (a == null) {
					throw new ArticleReaderException("Failed to resolve asset for slideshow button");
				}
				btn.downAsset = a;
			}
			
			// Navigation buttons step forward for nextSlide and backward for previousSlide, and
			// switch instantly.
			if (nextState || previousState) {
				
				OnEventOverlayBinding onClick = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				NextStateOverlayAction nsoa = new NextStateOverlayAction(nextState);
				nsoa.target = msoId;
				nsoa.stopAtEnd = b.stopEnabled;
				onClick.action = nsoa;
				btn.bindings.add(onClick);
				
				btn.stateTransitionDuration = 0;
				
			} else { 
				
				// The match binding marks the button selected while the target overlay's state
				// equals this button's state, so the button tracks the current slide. A click
				// jumps to that state using the slideshow's transition duration.
				MatchOverlayBinding mob = new MatchOverlayBinding();
				mob.target = msoId;
				mob.attributeToMatch = "state";
				mob.valueToMatch = stateId;
				mob.attributeToSet = "selected";
				mob.valueToSetIfMatch = "true";
				mob.valueToSetIfNoMatch = "false";
				btn.bindings.add(mob);
				
				OnEventOverlayBinding onClick = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				ChangeStateOverlayAction csoa = new ChangeStateOverlayAction();
				csoa.target = msoId;
				csoa.state = stateId;
				onClick.action = csoa;
				btn.bindings.add(onClick);
				
				btn.stateTransitionDuration = msoTransitionDuration;
			}
			
			results.add(btn);
		}
	}
	
	//-- OVERLAY POST-PROCESSING --//
	
	private void convertObsoleteOverlaysInList(ContainerOverlay parent, List<Overlay> overlays, Map<Overlay, List<Overlay>> results) throws ArticleReaderException {
		
		for (Overlay o : overlays) {
			if ((o instanceof SlideshowOverlay) && !results.containsKey(o)) {
				List<Overlay> newOverlays = new ArrayList<Overlay>();
				convertSlideshowToMSO((SlideshowOverlay)o, newOverlays);
				results.put(o, newOverlays);
				
			} else if ((o instanceof ContainerOverlay) && !results.containsKey(o)) {
				List<Overlay> newOverlays = new ArrayList<Overlay>();
				newOverlays.add(convertContainerToMsoOrScrollableFrame((ContainerOverlay)o));
				results.put(o, newOverlays);
			}
		}
	}
	
	/**
	 * Removes the first occurrence of o and inserts its replacements at the same position in
	 * order, skipping any with null bounds. Example: [A,X,B] with X giving [M,b1,b2] becomes
	 * [A,M,b1,b2,B]. If o is absent, nothing changes; an empty replacement list just removes it.
	 */
	private void replaceOverlayWithConvertedEquivalent(List<Overlay> overlays, Overlay o, List<Overlay> newOverlays) {
		
		int idx = overlays.indexOf(o);
		
		if (idx >= 0) {
			overlays.remove(idx);
			
			if (!newOverlays.isEmpty()) {
				
				int added = 0;
				for (Overlay newO : newOverlays) {
					if (newO.bounds != null) {
						// Do not include overlays with null bounds.
						overlays.add(idx + added, newO);
						added++;
					}
				}
			}
		}
	}
	
	/**
	 * Conversions are collected into the map before any list edits, so ad.overlays is not modified
	 * while it is being iterated. Each replacement looks up its old overlay's current index, so
	 * map order does not disturb the list order.
	 */
	private void convertObsoleteOverlaysInArticle(ArticleDescriptor ad) throws ArticleReaderException {
		
		Map<Overlay, List<Overlay>> overlayMap = new HashMap<Overlay, List<Overlay>>();
		
		if (ad.overlays != null) {
			convertObsoleteOverlaysInList(null, ad.overlays, overlayMap);
		}
		
		if (!overlayMap.isEmpty()) {
			
			for (Map.Entry<Overlay, List<Overlay>> e : overlayMap.entrySet()) {
				
				Overlay old = e.getKey();
				List<Overlay> newOverlays = e.getValue();
				
				if (ad.overlays != null) {
					replaceOverlayWithConvertedEquivalent(ad.overlays, old, newOverlays);
				}
			}
		}
		
		// Every scrollable frame gets its scroll bounds and chunk grid here, converted or not.
		if (ad.overlays != null) {
			optimizeOverlays(null, ad.overlays);
		}
	}
	
	//-- OVERLAY OPTIMIZATIONS --//
	
	private void optimizeScrollableFrameOverlay(MultiStateOverlay.State containingState, ScrollableFrameOverlay sfo) {
		
		optimizeOverlays(null, sfo.children);
		
		if ((containingState != null) && !sfo.allowHorizontalScroll && !sfo.allowVerticalScroll && !sfo.children.isEmpty()) {
			
			// Move the children's bounds into the frame's coordinate space.
			for (Overlay child : sfo.children) {
				if (child.bounds != null) {
					child.bounds.offset(sfo.bounds.left, sfo.bounds.top);
				}
			}
			
			replaceOverlayWithConvertedEquivalent(containingState.children, sfo, sfo.children);
		}
		
		sfo.scrollableBounds = getScrollableFrameScrollableBounds(sfo, sfo.bounds, sfo.children);
		sfo.overlayChunkGrid = getScrollableFrameChunkGrid(sfo, sfo.bounds, sfo.scrollableBounds, sfo.children);
	}
	
	/**
	 * Scroll bounds start at the frame's own size (0,0,w,h) in local coordinates and grow only
	 * along the axes that scroll. Example: a 300x200 frame that scrolls horizontally, with
	 * children reaching right 900, gives (0,0,900,200). Null frame bounds give null.
	 */
	private Rect getScrollableFrameScrollableBounds(ScrollableFrameOverlay sfo, Rect bounds, List<Overlay> children) {
		
		Rect overlaySpan = null;
		
		if (bounds != null) {
			
			int leftMost = 0;
			int rightMost = bounds.width();
			
			if (sfo.allowHorizontalScroll) {
				for (Overlay c : children) {
					if (c.bounds.right > rightMost) {
						rightMost = c.bounds.right; 
					}
					if (c.bounds.left < leftMost) {
						leftMost = c.bounds.left; 
					}
				}
			}
			
			int topMost = 0;
			int bottomMost = bounds.height();
			
			if (sfo.allowVerticalScroll) {
				for (Overlay c : children) {
					if (c.bounds.bottom > bottomMost) {
						bottomMost = c.bounds.bottom;
					}
					if (c.bounds.top < topMost) {
						topMost = c.bounds.top; 
					}
				}
			}
			
			overlaySpan = new Rect(leftMost, topMost, rightMost, bottomMost);
		}
		
		return overlaySpan;
	}
	
	/**
	 * The grid holds ceil(span/frame) cells along each axis. Each cell is a frame-sized rectangle
	 * measured from the span's top-left and lists every child that overlaps or lies inside it, so
	 * one child can appear in several cells. Example: a 900x200 span and a 300x200 frame give 3x1
	 * cells, with cell x=1 covering (300,0,600,200).
	 */
	private Overlay[][][] getScrollableFrameChunkGrid(ScrollableFrameOverlay sfo, Rect bounds, Rect span, List<Overlay> children) {
		
		Overlay[][][] grid = null;
		
		if ((bounds != null) && (children != null)) {
		
			int frameWidth = bounds.width();
			int frameHeight = bounds.height();
			
			// Number of frame-sized chunks needed to cover the span in each direction.
			
			int xChunksDbl = (int)Math.ceil(((double)span.width() / frameWidth));
			int yChunksDbl = (int)Math.ceil(((double)span.height() / frameHeight));
			
			grid = new Overlay[xChunksDbl][][];
			
			for (int x = 0; x < grid.length; x++) {
				
				Overlay[][] col = new Overlay[yChunksDbl][];
				grid[x] = col;
				
				for (int y = 0; y < col.length; y++) {
					
					int left = x * frameWidth + span.left;
					int right = left + frameWidth;
					int top = y * frameHeight + span.top;
					int bottom = top + frameHeight;
					
					Rect chunk = new Rect(left, top, right, bottom);
					
					ArrayList<Overlay> chunkOlays = new ArrayList<Overlay>();
					
					for (int i = 0; i < children.size(); i++) {
						Overlay c = children.get(i);
						if (Rect.intersects(chunk, c.bounds) || chunk.contains(c.bounds)) {
							chunkOlays.add(c);
						}
					}
					
					col[y] = chunkOlays.toArray(new Overlay[chunkOlays.size()]);
				}
			}
		}
		
		return grid;
	}
	
	/**
	 * Iterates over a snapshot array, so flattening a frame into the list it came from doesn't
	 * disturb the loop. Frames are optimized against the containing state s; multi-state overlays
	 * recurse into each state with that state as the new context. Other overlay types are left
	 * untouched.
	 */
	private void optimizeOverlays(MultiStateOverlay.State s, List<Overlay> overlays) {
		
		int num = overlays.size();
		Overlay[] oarr = new Overlay[num];
		System.arraycopy(overlays.toArray(), 0, oarr, 0, num);
				
		for (Overlay o : oarr) {
			
			if (o instanceof ScrollableFrameOverlay) {
				optimizeScrollableFrameOverlay(s, (ScrollableFrameOverlay)o);
				
			} else if (o instanceof MultiStateOverlay) {
				
				MultiStateOverlay mso = (MultiStateOverlay)o;
				
				for (Map.Entry<String, MultiStateOverlay.State> se : mso.states.entrySet()) {
					MultiStateOverlay.State s2 = se.getValue();
					optimizeOverlays(s2, s2.children);
				}
			}
		}
	}
	
}
