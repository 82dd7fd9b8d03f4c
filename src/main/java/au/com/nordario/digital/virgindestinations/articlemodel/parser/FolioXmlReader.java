/*
 * Turns an article XML stream into an ArticleDescriptor ready for display. The SAX parser builds
 * the raw descriptor. Obsolete slideshow and container overlays are then rewritten into
 * multi-state, scrollable-frame, image and button overlays. For horizontal articles, overlay
 * coordinates are moved from a vertical stack into a left-to-right strip. The content assets
 * become a list of tiles, each carrying the overlays it touches, and right-bound horizontal
 * articles then have tiles and overlays mirrored into reverse order. Conversion must run before
 * the coordinate change and the tiling, because tiles pick up overlays by their final bounds. All
 * working data lives in locals and arguments, so the shared @Singleton instance keeps nothing
 * between calls.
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
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;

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
 * A Folio XML reader.
 */
@Singleton
public class FolioXmlReader
{
    @Inject
    EntityFactory _folioFactory;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    public FolioXmlReader() { /* Nothing else */ }

    /**
     * Parses the stream, converts overlays, checks dimensions, builds tiles and marks the article
     * as not an ad, in that order. The stream is closed on every path and errors from closing are
     * ignored, so callers must not reuse it. Any failure is logged with the root URI, or
     * "<unknown>" when the URI is null, and surfaces as an ArticleReaderException: one already of
     * that type is rethrown as is, and anything else is wrapped.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream inArticleXml, Uri uri, boolean isRightBinding) throws ArticleReaderException
    {
        ArticleDescriptor articleUpdate = null;

        try
        {
            articleUpdate = FolioXmlSaxParser.parseArticleFolioXmlToInternalModel(inArticleXml, uri);

            // For a horizontal article with null dimensions this step already fails with
            // IllegalArgumentException, which the generic catch below wraps, so the explicit check
            // after it mainly catches vertical articles.
            articleUpdate = postProcessArticleDescriptor(articleUpdate);

            if (articleUpdate.dimensions == null)
            {
                throw new ArticleReaderException("Missing targetDimensions");
            }

            // Runs after overlay bounds are final, so each tile collects the overlays that
            // intersect it in the article's final coordinates.
            articleUpdate.tileDatas = buildTileList(articleUpdate.layoutPolicy, articleUpdate.assets, articleUpdate.overlays, isRightBinding);
            articleUpdate.isAd = false;

            articleUpdate = postProcessArticle(articleUpdate);
        }
        catch (ArticleReaderException e)
        {
            DpsLog.e(DpsLogCategory.ARTICLE_PROCESSING, e, "Failed to read article folio! Root URI: %s", uri == null ? "<unknown>" : uri);
            throw e;
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.ARTICLE_PROCESSING, e, "Failed to read article folio! Root URI: %s", uri == null ? "<unknown>" : uri);
            throw new ArticleReaderException(e);
        }
        finally
        {
            if (inArticleXml != null)
            {
                try
                {
                    inArticleXml.close();
                }
                catch (Exception e)
                {
                    // Nothing better we can do
                }
            }
        }

        return articleUpdate;
    }
    
    public ArticleDescriptor readArticleFolioXml(InputStream inArticleXml, File rootFile, boolean isRightBinding) throws ArticleReaderException
    {
        // Converts the root file into a file-scheme Uri and delegates, so both overloads share
        // parsing, logging and stream closing.
        return readArticleFolioXml(inArticleXml, Uri.fromFile(rootFile), isRightBinding);
    }

    private ArticleDescriptor postProcessArticleDescriptor(ArticleDescriptor ad) throws ArticleReaderException
    {
        // Conversion comes first because slideshows and containers become new top-level overlays,
        // whose bounds the horizontal conversion then moves along with every other top-level
        // overlay.
        convertObsoleteOverlaysInArticle(ad);

        if (ad.layoutPolicy == LayoutType.HORIZONTAL)
        {
            convertVerticalCoordinatesForHorizontalArticle(ad);
        }

        return ad;
    }

    // Since we serve up horizontal articles as a series of tiles that are each 'target dimensions'
    // in size (width x height) - laying those tiles out left to right - we need to translate our
    // various overlay coordinates to match the horizontal layout. Once this has been done, the
    // overlay bounds should make sense with the new tile layout.
    private void convertVerticalCoordinatesForHorizontalArticle(ArticleDescriptor ad)
    {
        // Dimensions are validated here before any overlay is touched, so a horizontal article
        // without valid dimensions fails at this point.
        if (ad.layoutPolicy != LayoutType.HORIZONTAL)
        {
            throw new IllegalArgumentException("Expected a horizontal ContentStack");
        }

        if (ad.dimensions == null || ! ad.dimensions.isValid())
        {
            throw new IllegalArgumentException("Invalid target dimensions");
        }

        if (ad.overlays != null)
        {
            for (Overlay o : ad.overlays)
            {
                // Only top-level overlays are visited; children nested inside other overlays are
                // not moved. Each top-level overlay must have bounds by now, because the helper
                // reads their width and height.
                o.bounds = getHorizontalOverlayBoundsFromVertical(o.bounds, ad.dimensions);
            }
        }
    }

    private Rect getHorizontalOverlayBoundsFromVertical(Rect verticalBounds, Dimension tileDimension)
    {
        // The tile is chosen by the overlay's vertical midpoint. Example with 768x1024 tiles and
        // an overlay at (50,1100,250,1300): the midpoint 1200 / 1024 gives tile 1. The y position
        // inside that tile is 1100 - 1024 = 76, and the x position is 50 + 768 = 818, giving
        // (818,76,1018,276). An overlay at top 1000 and bottom 1100 also lands in tile 1, with y =
        // -24.
        int overlayWidth = verticalBounds.width();
        int overlayHeight = verticalBounds.height();

        // Remember, at this point we're still talking in vertical coordinates where every tile, no
        // matter what index, starts at the left with x == 0, and increases its y value by tile
        // height each time

        int tileIndex = (verticalBounds.top + verticalBounds.bottom) / 2 / tileDimension.height;

        // How deep into this tile are we?
        int yPositionInTile = verticalBounds.top - (tileIndex * tileDimension.height);

        // Each tile index shifts x by one tile width, because in the horizontal strip tile n
        // starts at n times the width.
        int xPositionInTile = verticalBounds.left + (tileIndex * tileDimension.width);

        // OK, now we know what index of tile we're in, and how far (horizontally and vertically)
        // into that tile we extend - we can calculate our new, horizontal, position relative to the
        // start of the first tile

        Rect horizontalBounds = new Rect(xPositionInTile, yPositionInTile,
                xPositionInTile + overlayWidth, yPositionInTile + overlayHeight);

        return horizontalBounds;
    }

    // If we're in a vertical layout, assets will all start at {0,0} and stack below each other.
    // If we're in a horizontal layout, the assets will start at {0,0} and stack to the right.
    private List<TileData> buildTileList(LayoutType layoutType, List<ContentStackAsset> assets, List<Overlay> overlays, boolean isRightBinding)
            throws ArticleReaderException
    {
        // Stays null when there are no assets, so the descriptor then has no tile list rather than
        // an empty one.
        List<TileData> tiles = null;

        if (assets != null)
        {
            tiles = new ArrayList<>();

            // Keep track of where this tile is - based on the layout direction
            int currentXOffset = 0;
            int currentYOffset = 0;

            int index = 0;

            for (ContentStackAsset contentAsset : assets)
            {
                Asset tileContentAsset = createAssetFromAssetRendition(contentAsset.content);

                Asset scrubberThumbnail = null;

                if (contentAsset.scrubber != null)
                {
                    scrubberThumbnail = createAssetFromAssetRendition(contentAsset.scrubber);
                }

                Asset browseThumbnail = null;

                if (contentAsset.thumbnail != null)
                {
                    browseThumbnail = createAssetFromAssetRendition(contentAsset.thumbnail);
                }

                Rect bounds = null;

                // Tiles are placed back to back along the layout axis, using each content
                // rendition's own size. Example with two 768x1024 assets: vertical gives
                // (0,0,768,1024) and (0,1024,768,2048); horizontal gives (0,0,768,1024) and
                // (768,0,1536,1024). An asset with no size gets null bounds and does not advance
                // the offset.
                Dimension assetSize = contentAsset.content.size;

                if (assetSize != null)
                {
                    bounds = new Rect(currentXOffset, currentYOffset,
                                      currentXOffset + assetSize.width, currentYOffset + assetSize.height);

                    if (layoutType == LayoutType.HORIZONTAL)
                    {
                        currentXOffset += assetSize.width;
                    }
                    else
                    {
                        currentYOffset += assetSize.height;
                    }
                }

                // Indices count every asset from 0, including assets whose tile has no bounds.
                TileData td = new TileData(index++, tileContentAsset, bounds, browseThumbnail, scrubberThumbnail);

                // An overlay is attached to every tile it overlaps, so one crossing a tile edge
                // sits in two tiles' lists. Rect.intersects is strict, so an overlay that only
                // shares an edge with a tile is not attached. Tiles without bounds get no
                // overlays.
                if (bounds != null && overlays != null)
                {
                    for (Overlay o : overlays)
                    {
                        if (o.bounds != null && Rect.intersects(o.bounds, td.bounds))
                        {
                            td.overlays.add(o);
                        }
                    }
                }

                tiles.add(td);
            }

            // Mirroring runs only after all overlays are attached, since it moves overlays through
            // the tiles that hold them.
            if (isRightBinding && layoutType == LayoutType.HORIZONTAL)
            {
                relayoutTilesToRightBinding(tiles);
            }
        }

        return tiles;
    }

    // This only works for horizontal layouts
    // Hence why we do it here, and not during post-processing
    private void relayoutTilesToRightBinding(List<TileData> tiles)
    {
        // Reverses the tile list in place and lays the tiles out again from x = 0, keeping each
        // tile's width, top and bottom. Example with two 768-wide tiles: the old second tile
        // (768..1536) becomes 0..768 and the old first becomes 768..1536. An overlay at left 900
        // in the old second tile moves to 132, and one at left 100 in the old first tile moves to
        // 868. Every tile must have bounds here.
        int currentXOffset = 0;

        // An overlay may be attached to several tiles, but must only be moved once
        Set<Overlay> movedOverlays = new HashSet<>();

        // Reverse our tile list
        Collections.reverse(tiles);

        for (TileData tile : tiles)
        {
            // Overlays must be shifted before the tile's bounds are reset below, because their
            // shift subtracts the tile's old left edge.
            int width = tile.bounds.right - tile.bounds.left;

            // Adjust overlays first
            for (Overlay o : tile.overlays)
            {
                // An overlay spanning two tiles is moved only by the first tile holding it after
                // reversal, which is the later tile in the original order. It keeps its offset
                // relative to that tile.
                if (! movedOverlays.add(o))
                {
                    continue;
                }

                // Reset to top-left, in line with our offset (0, top) so we can just do a relative offset
                o.bounds.offset(-tile.bounds.left, -tile.bounds.top);

                // Now we can offset, along the x-axis, as if we're zero-left-aligned
                // Keep the original Y-offset intact
                o.bounds.offset(currentXOffset, tile.bounds.top);
            }

            // Adjust the tile
            tile.bounds.set(currentXOffset, tile.bounds.top, currentXOffset + width, tile.bounds.bottom);
            currentXOffset += width;
        }
    }

    /**
     * Maps a parsed rendition to the asset class for its type. A null rendition gives a null
     * asset, and an unhandled type fails with ArticleReaderException.
     */
    private Asset createAssetFromAssetRendition(AssetRendition rendition) throws ArticleReaderException
    {
        Asset a = null;

        if (rendition != null)
        {
            switch (rendition.type)
            {
                case HTML:
                    a = new HtmlAsset(rendition.uri, rendition.source, rendition.size);
                    break;

                case PDF:
                    // PDF renditions carry their page number in the Uri fragment.
                    a = new PdfAsset(rendition.uri, rendition.source, getPageIndexFromFragment(rendition.uri), rendition.size);
                    break;

                case RASTER:
                    a = new RasterAsset(rendition.uri, rendition.source, rendition.size);
                    break;

                default:
                    throw new ArticleReaderException("Internal error: unexpected asset rendition type");
            }
        }

        return a;
    }

    private int getPageIndexFromFragment(Uri uri)
    {
        // Defaults to page 1 when the Uri has no fragment; "#3" gives 3. A fragment that is not a
        // base-10 integer throws NumberFormatException, which readArticleFolioXml reports as an
        // ArticleReaderException.
        int pageIndex = 1;

        String fragment = uri.getFragment();

        if (fragment != null)
        {
            pageIndex = Integer.parseInt(fragment, 10);
        }

        return pageIndex;
    }

    /**
     * Collects the normal and selected artwork ids of the slideshow buttons, skipping null and
     * empty ones, so convertSlideshowToMSO can leave those assets out of the slide states. An id
     * shared by several buttons is kept once by the set.
     */
    private void determineButtonSkinIds(List<SlideshowOverlay.Button> buttons, Set<String> ids)
    {
        for (SlideshowOverlay.Button button : buttons)
        {
            if (button.defaultId != null && ! button.defaultId.isEmpty())
            {
                ids.add(button.defaultId);
            }

            if (button.selectedId != null && ! button.selectedId.isEmpty())
            {
                ids.add(button.selectedId);
            }
        }
    }

    private String synthesizeStateId(int index)
    {
        // Index 1 gives "S1"; slideshow states are numbered from 1.
        return "S" + index;
    }

    private int secondsToMs(float seconds)
    {
        // Truncates toward zero: 1.5 seconds gives 1500 and 0.0004 gives 0.
        return (int) (seconds * 1000);
    }
    
    /**
     * Copies the slideshow's loop, timing, direction and stop-at-end settings into a play action.
     * An autoTransitionDuration of 2.5 seconds becomes a 2500 ms delay.
     */
    private OverlayAction createPlayAction(SlideshowOverlay sso)
    {
        PlaySlideshowOverlayAction a = new PlaySlideshowOverlayAction();

        a.loopCount = sso.loopCount;
        a.delayInMs = secondsToMs(sso.autoTransitionDuration);
        a.reverseDirection = sso.reverseImageOrder;
        a.stopAtEnd = sso.autoPlayStopAtLast;
        a.toggle = true;

        return a;
    }

    private void setUpMSOBindingsAndEvents(MultiStateOverlay mso, SlideshowOverlay sso)
    {
        // 'autoStart' means, if the slideshow configuration has autoStart set to true, then once in-view the slideshow will automatically play/animate through the different images/assets/states
        // 'tapEnabled' means, if the slideshow configuration has tapEnabled set to true, then on tap, the slideshow will toggle playing/animating through the different images/assets/states
        
        OverlayAction playOnClickAction = null;
        
        // With auto start, entering the view plays the slideshow. A positive delay wraps the play
        // in a sequence that sleeps first: an autoStartDelay of 0.5 gives a 500 ms sleep, then
        // play. A delay of zero or less plays at once.
        if (sso.autoStart)
        {
            OnEventOverlayBinding autoplayBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);

            playOnClickAction = createPlayAction(sso);

            if (sso.autoStartDelay > 0f)
            {
                OverlayActionGroup g = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);

                SleepOverlayAction delay = new SleepOverlayAction();
                delay.timeInMs = secondsToMs(sso.autoStartDelay);

                g.actions = new ArrayList<>();
                g.actions.add(delay);
                g.actions.add(playOnClickAction);

                autoplayBinding.action = g;
            }
            else
            {
                autoplayBinding.action = playOnClickAction;
            }

            mso.bindings.add(autoplayBinding);
        }

        if (sso.tapEnabled)
        {
            OnEventOverlayBinding clickBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);

            // When both auto start and tap are enabled, the click binding reuses the play action
            // instance built for auto start.
            if (playOnClickAction == null)
            {
                playOnClickAction = createPlayAction(sso);
            }

            clickBinding.action = playOnClickAction;

            mso.bindings.add(clickBinding);

            // Also create a DOUBLE-TAP action to reset the slideshow
            OnEventOverlayBinding doubleclickBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.DOUBLECLICK);

            doubleclickBinding.action = new ResetOverlayAction();

            mso.bindings.add(doubleclickBinding);
        }
    }

    /**
     * Turns bounds given relative to the parent into stack coordinates by shifting them by the
     * parent's top-left corner. A parent at left 100, top 200 with kid (10,20,60,80) gives
     * (110,220,160,280). Only the parent's origin is used, not its size.
     */
    private Rect boundsInStackCoords(Rect parent, Rect kid)
    {
        return new Rect(parent.left + kid.left, parent.top + kid.top, parent.left + kid.right, parent.top + kid.bottom);
    }

    /**
     * Replaces a slideshow with one multi-state overlay holding one image state per content asset,
     * followed by one button overlay per layout button. All are added to results in that order, so
     * the buttons stack above the slides. Without a layout, the multi-state overlay keeps null
     * bounds and no states, and replaceOverlayWithConvertedEquivalent later leaves it out.
     */
    private void convertSlideshowToMSO(SlideshowOverlay sso, List<Overlay> results) throws ArticleReaderException
    {
        MultiStateOverlay mso = new MultiStateOverlay(sso.id);

        // A slideshow that is not selected by default stays hidden until triggered. Stopping at
        // the swipe ends turns off circular viewing.
        mso.hiddenUntilTriggered = ! sso.defaultSelected;
        mso.circularViewEnabled = ! sso.swipeStop;

        if (sso.swipeEnabled)
        {
            mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL;
        }
        else
        {
            mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.NONE;
        }

        if (sso.crossFadeImages)
        {
            // Example: a cross-fade delay of 0.3 seconds gives a 300 ms state transition; without
            // cross-fading, states switch instantly.
            mso.stateTransitionDuration = secondsToMs(sso.crossFadeImageDelay);
        }
        else
        {
            mso.stateTransitionDuration = 0;
        }

        setUpMSOBindingsAndEvents(mso, sso);
        
        results.add(mso);

        // Button artwork ids are gathered here so those assets do not become slides.
        Set<String> nonContentAssetIds = new HashSet<>();

        if (sso.layout != null)
        {
            // mso.bounds is only set here. Without a layout, no states are built below.
            mso.bounds = boundsInStackCoords(sso.bounds, sso.layout.displayBounds);

            if (sso.layout.buttons != null)
            {
                determineButtonSkinIds(sso.layout.buttons, nonContentAssetIds);
            }
        }

        // Records which state each content asset became, so image buttons can target the state for
        // their asset id.
        Map<String, String> assetToStateMap = new HashMap<>();

        if (sso.assets != null && mso.bounds != null)
        {
            // Indexing with states being 1-based
            int stateIndex = 1;

            // States are numbered in the iteration order of the asset map's keys, skipping button
            // artwork. Assets a and b plus a button skin give S1 for a and S2 for b.
            for (String id : sso.assets.keySet())
            {
                if (! nonContentAssetIds.contains(id))
                {
                    String stateID = synthesizeStateId(stateIndex++);

                    assetToStateMap.put(id, stateID);

                    MultiStateOverlay.State state = new MultiStateOverlay.State(stateID, mso);

                    mso.states.put(stateID, state);

                    ImageOverlay image = new ImageOverlay(stateID);

                    // Always fill to the configured bounds
                    image.bounds = new Rect(0, 0, mso.bounds.width(), mso.bounds.height());

                    // Each image fills its state from the local origin. A map entry holding null
                    // fails the read.
                    image.asset = sso.assets.get(id);

                    if (image.asset == null)
                    {
                        throw new ArticleReaderException("Failed to resolve image overlay asset for slideshow state");
                    }

                    state.children.add(image);

                    // The first state becomes the default unless the image order is reversed. In
                    // that case each new state overwrites the default and the last one wins.
                    if (mso.defaultState == null || sso.reverseImageOrder)
                    {
                        mso.defaultState = state;
                    }
                }
            }
        }

        // Buttons are built only when the layout has them, and image buttons reuse the slides'
        // transition duration.
        if (sso.layout != null && sso.layout.buttons != null)
        {
            createSlideshowButtons(sso, assetToStateMap, mso.id, mso.stateTransitionDuration, results);
        }

    }

    private List<Overlay> convertObsoleteOverlays(ContainerOverlay parent, List<Overlay> overlays)
    {
        // Walks one level of overlays and rebuilds each ContainerOverlay through
        // convertContainerToMsoOrScrollableFrame, which calls back here for its own children, so
        // nesting is converted depth first. Other overlays, slideshows included, pass through
        // unchanged, and order is kept.
        List<Overlay> results = new ArrayList<>(overlays.size());

        for (Overlay overlay : overlays)
        {
            if (overlay instanceof ContainerOverlay)
            {
                Overlay result = convertContainerToMsoOrScrollableFrame((ContainerOverlay) overlay);
                results.add(result);
            }
            else
            {
                results.add(overlay);
            }
        }

        return results;
    }

    /**
     * Converts the children first, then chooses one replacement for the container. It becomes a
     * multi-state overlay when it declares states. Without states and without scrolling, it
     * becomes an ImageOverlay when it has exactly one image child, or stays itself when it has no
     * children. Every other case gives a scrollable frame.
     */
    private Overlay convertContainerToMsoOrScrollableFrame(ContainerOverlay container)
    {
        Overlay result = null;

        List<Overlay> children = convertObsoleteOverlays(container, container.children);

        if (container.overlayStates != null && ! container.overlayStates.isEmpty())
        {
            MultiStateOverlay mso = new MultiStateOverlay(container.id);

            // Bindings, bounds and state settings are carried over from the container; the bounds
            // Rect is the container's own object.
            mso.bindings.addAll(container.bindings);

            mso.circularViewEnabled = container.circularViewEnabled;
            mso.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
            mso.hiddenUntilTriggered = container.hiddenUntilTriggered;
            mso.bounds = container.bounds;
            mso.stateTransitionDuration = container.stateTransitionDuration;

            // Handle swipe behavior by looking at handlers for swipes and setting swipe behavior for mso accordingly
            for (OverlayEvent event : container.overlayEvents)
            {
                // Only change-state swipe events set swipe behavior, and if several match, the
                // last one in the list wins. With no match, the multi-state overlay keeps its
                // default swipe behavior.
                if (event.handler == OverlayEvent.Handler.CHANGE_STATE
                        && event.type == OverlayEvent.Type.HORIZONTAL_SWIPE)
                {
                    if (event.reverseDirection)
                        mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
                    else
                        mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                }
                else if (event.handler == OverlayEvent.Handler.CHANGE_STATE
                        && event.type == OverlayEvent.Type.VERTICAL_SWIPE)
                {
                    if (event.reverseDirection)
                        mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
                    else
                        mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL;
                }
            }

            // Children are looked up by id when filling states, and if two children share an id,
            // the later one is found. A child id listed in a state but not found is skipped, and
            // one child may appear in several states.
            HashMap<String, Overlay> overlaysById = new HashMap<>();

            for (Overlay child : children)
            {
                overlaysById.put(child.id, child);
            }

            for (String stateId : container.overlayStates.keySet())
            {
                MultiStateOverlay.State state = new MultiStateOverlay.State(stateId, mso);

                for (String childId : container.overlayStates.get(stateId))
                {
                    Overlay child = overlaysById.get(childId);

                    if (child != null)
                    {
                        state.children.add(child);
                    }
                }

                mso.states.put(state.id, state);
            }

            if (mso.states.size() == 0)
            {
                throw new IllegalStateException();
            }

            // The declared default state is used when it names a known state; otherwise the first
            // state in the states map's iteration order becomes the default.
            mso.defaultState = mso.states.get(container.defaultState);

            if (mso.defaultState == null)
            {
                for (Map.Entry<String,MultiStateOverlay.State> state : mso.states.entrySet())
                {
                    mso.defaultState = state.getValue();
                    break;
                }
            }

            result = mso;
        }
        else
        {
            boolean verticalScrolling = false;
            boolean horizontalScrolling = false;

            // Scroll events decide which axes scroll; a container without events scrolls on
            // neither.
            if (container.overlayEvents != null && ! container.overlayEvents.isEmpty())
            {
                for (OverlayEvent event : container.overlayEvents)
                {
                    if (event.handler == OverlayEvent.Handler.SCROLL
                            && event.type == OverlayEvent.Type.HORIZONTAL_SWIPE)
                    {
                        horizontalScrolling = true;
                    }
                    else if (event.handler == OverlayEvent.Handler.SCROLL
                            && event.type == OverlayEvent.Type.VERTICAL_SWIPE)
                    {
                        verticalScrolling = true;
                    }
                }
            }

            if (! verticalScrolling && ! horizontalScrolling)
            {
                // A non-scrolling container with one image child collapses into a single
                // ImageOverlay that takes the container's id and copies the child's display
                // settings. The container's own bindings are not carried over.
                if (children.size() == 1)
                {
                    Overlay child = children.get(0);

                    if (child instanceof ImageOverlay)
                    {
                        ImageOverlay image = new ImageOverlay(container.id);
                        ImageOverlay childImage = (ImageOverlay) child;

                        image.backgroundColor = childImage.backgroundColor;
                        image.contentDescriptionForAutomation = childImage.contentDescriptionForAutomation;
                        image.horizontalJustification = childImage.horizontalJustification;
                        image.asset = childImage.asset;
                        // The Rect is shared with the child, so the offset below moves the child's
                        // bounds as well. A child at (0,0,200,100) in a container at left 100, top
                        // 50 becomes (100,50,300,150).
                        image.bounds = childImage.bounds;

                        // Move the child's bounds into the containing ContainerOverlay's coordinate space
                        image.bounds.offset(container.bounds.left, container.bounds.top);
                        image.thumbnail = childImage.thumbnail;
                        image.scalingBehavior = childImage.scalingBehavior;
                        image.verticalJustification = childImage.verticalJustification;

                        return image;
                    }
                }
                else if (children.isEmpty())
                {
                    // With no children and no scrolling, the container is returned as it is.
                    return container;
                }
            }

            // Every other case becomes a scrollable frame, including a single non-image child or
            // several children without scrolling. A frame inside a multi-state state may later be
            // flattened by optimizeScrollableFrameOverlay.
            ScrollableFrameOverlay sfo = new ScrollableFrameOverlay(container.id);

            sfo.allowHorizontalScroll = horizontalScrolling;
            sfo.allowVerticalScroll = verticalScrolling;
            sfo.bindings.addAll(container.bindings);
            sfo.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
            sfo.bounds = container.bounds;
            sfo.showScrollIndicators = container.showScrollIndicators;
            sfo.children.addAll(children);

            result = sfo;
        }

        return result;
    }

    /**
     * Builds one ButtonOverlay per layout button, placed in stack coordinates from the slideshow's
     * origin, with its normal and pressed artwork looked up in the slideshow assets. A named
     * artwork id that does not resolve fails the read. Ids join containerId, "_Button_", a 1-based
     * counter and the target: container ss1 gives ss1_Button_1_nextSlide, or ss1_Button_2_S2 for
     * an image mapped to state S2.
     */
    private void createSlideshowButtons(SlideshowOverlay slideshow, Map<String, String> assetToStateMap, String containerId, int stateTransitionDuration, List<Overlay> results) throws ArticleReaderException
    {
        int buttonIndex = 1;
        StringBuilder overlayId = new StringBuilder();

        for (SlideshowOverlay.Button ssoButton : slideshow.layout.buttons)
        {
            String targetId = ssoButton.targetId;
            String stateId = null;

            boolean isNext = false;
            boolean isPrevious = false;

            // The builder is reused for each button, so it is cleared first.
            overlayId.setLength(0);
            overlayId.append(containerId).append("_Button_").append(buttonIndex++).append("_");

            // The literal targets nextSlide and previousSlide make stepping buttons; any other
            // target is an asset id mapped to its slide state.
            if (targetId.equals("nextSlide"))
            {
                isNext = true;
                overlayId.append(targetId);
            }
            else if (targetId.equals("previousSlide"))
            {
                isPrevious = true;
                overlayId.append(targetId);
            }
            else
            {
                stateId = assetToStateMap.get(targetId);
                overlayId.append(stateId);
            }

            ButtonOverlay b = new ButtonOverlay(overlayId.toString());

            b.bounds = boundsInStackCoords(slideshow.bounds, ssoButton.bounds);

            // Checked for every button before any artwork lookup, even for a button with no
            // artwork ids.
            if (slideshow.assets == null)
            {
                throw new ArticleReaderException("Unexpected null assets list for slideshow");
            }

            if (ssoButton.defaultId != null && ! ssoButton.defaultId.isEmpty())
            {
                Asset asset = slideshow.assets.get(ssoButton.defaultId);

                if (asset == null)
                {
                    throw new ArticleReaderException("Failed to resolve asset for slideshow button");
                }

                b.normalAsset = asset;
            }

            if (ssoButton.selectedId != null && ! ssoButton.selectedId.isEmpty())
            {
                Asset asset = slideshow.assets.get(ssoButton.selectedId);

                if (asset == null)
                {
                    throw new ArticleReaderException("Failed to resolve asset for slideshow button");
                }

                b.downAsset = asset;
            }

            // A button for an individual image selects that image's state
            if (! isNext && ! isPrevious)
            {
                // Image buttons get two bindings. A match binding sets the button's selected
                // attribute to true while the slideshow is in the button's state and to false
                // otherwise. A click binding changes the slideshow to that state.
                MatchOverlayBinding match = new MatchOverlayBinding();

                match.target = containerId;
                match.attributeToMatch = "state";
                match.valueToMatch = stateId;
                match.attributeToSet = "selected";
                match.valueToSetIfMatch = "true";
                match.valueToSetIfNoMatch = "false";

                b.bindings.add(match);

                OnEventOverlayBinding onEvent = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                ChangeStateOverlayAction ca = new ChangeStateOverlayAction();

                ca.target = containerId;
                ca.state = stateId;
                onEvent.action = ca;

                // When clicked, the slideshow will change to show the image with stateId
                // We're simultaneously changing the selected image on this i.e. button inside the slideshow
                b.bindings.add(onEvent);

                b.stateTransitionDuration = stateTransitionDuration;
            }
            else
            {
                OnEventOverlayBinding onEvent = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);

                boolean isForwardDirection = isNext;

                if (slideshow.reverseImageOrder && isForwardDirection)
                {
                }

                // The step direction comes only from isNext: forward for nextSlide, backward for
                // previousSlide. Stopping at the end follows the button's stopEnabled flag.
                NextStateOverlayAction ca = new NextStateOverlayAction(isNext);

                ca.target = containerId;

                ca.stopAtEnd = ssoButton.stopEnabled;

                // When clicked, the slideshow will change one image to the next
                onEvent.action = ca;
                b.bindings.add(onEvent);

                // Stepping to the next or previous slide is an instant change, with no animation
                b.stateTransitionDuration = 0;
            }

            results.add(b);
        }
    }

    /**
     * Converts top-level slideshows and containers into lists of replacements keyed by the
     * original, without touching the article's list. An overlay already in results is skipped, so
     * one listed twice is converted once. A slideshow maps to a multi-state overlay plus its
     * buttons; a container maps to a single replacement.
     */
    private void convertObsoleteOverlaysInList(ContainerOverlay parent, List<Overlay> overlays, Map<Overlay, List<Overlay>> results)
            throws ArticleReaderException
    {
        for (Overlay overlay : overlays)
        {
            if (overlay instanceof SlideshowOverlay && ! results.containsKey(overlay))
            {
                List<Overlay> converted = new ArrayList<>();

                convertSlideshowToMSO((SlideshowOverlay)overlay, converted);

                results.put(overlay, converted);
            }
            else if (overlay instanceof ContainerOverlay && ! results.containsKey(overlay))
            {
                List<Overlay> converted = new ArrayList<>();

                converted.add(convertContainerToMsoOrScrollableFrame((ContainerOverlay) overlay));

                results.put(overlay, converted);
            }
        }
    }

    /**
     * Swaps the first occurrence of original for the updated overlays at the same position,
     * keeping their order and skipping any with null bounds. [A, S, B] with S converted to [M, b1,
     * b2] gives [A, M, b1, b2, B]. An empty update just removes original, and if original is
     * absent the list is unchanged.
     */
    private void replaceOverlayWithConvertedEquivalent(List<Overlay> overlays, Overlay original, List<Overlay> updated)
    {
        int index = overlays.indexOf(original);

        if (index >= 0)
        {
            overlays.remove(index);

            if (! updated.isEmpty())
            {
                // Render order can be important.
                // Unless the parent container is explicitly set with the zIndex, order is the only
                // way we know how things should stack up - so preserve order.
                int copiedCount = 0;

                for (Overlay o : updated)
                {
                    if (o.bounds != null)
                    {
                        overlays.add(index + copiedCount, o);
                        copiedCount++;
                    }
                }
            }
        }
    }

    private void convertObsoleteOverlaysInArticle(ArticleDescriptor ad) throws ArticleReaderException
    {
        // Replacements are collected first and applied afterwards, so the article's list is not
        // changed while it is being walked. The order in which entries are applied does not
        // matter, since each finds its original by position lookup.
        Map<Overlay, List<Overlay>> converted = new HashMap<>();

        if (ad.overlays != null)
        {
            convertObsoleteOverlaysInList(null, ad.overlays, converted);
        }

        if (! converted.isEmpty())
        {
            // First, map all of the old overlay instances to new overlays
            for (Map.Entry<Overlay, List<Overlay>> entry : converted.entrySet())
            {
                Overlay originalOverlay = entry.getKey();
                List<Overlay> convertedOverlays = entry.getValue();

                if (ad.overlays != null)
                {
                    replaceOverlayWithConvertedEquivalent(ad.overlays, originalOverlay, convertedOverlays);
                }
            }

            // Next, optimize ...
            if (ad.overlays != null)
            {
                // Optimization runs only when something was converted, and it starts with no
                // containing state, so top-level frames are never flattened.
                optimizeOverlays(null, ad.overlays);
            }
        }
    }

    /**
     * Children are optimized with no containing state, so a frame directly inside another frame is
     * never flattened; only frames held by a multi-state state are.
     */
    private void optimizeScrollableFrameOverlay(MultiStateOverlay.State containingState, ScrollableFrameOverlay sfo)
    {
        // First, optimize any children
        optimizeOverlays(null, sfo.children);

        // Next, if it does not allow scrolling, has children and is contained within a state, collapse the kids
        // into the state so there are fewer views to render
        if (containingState != null && !sfo.allowHorizontalScroll && !sfo.allowVerticalScroll && !sfo.children.isEmpty())
        {
            // Move the children's bounds into the frame's coordinate space
            for (Overlay child : sfo.children)
            {
                if (child.bounds != null)
                {
                    // A child at (10,10,50,50) in a frame at left 100, top 200 moves to
                    // (110,210,150,250), since after the swap the state holds it directly.
                    child.bounds.offset(sfo.bounds.left, sfo.bounds.top);
                }
            }

            // The frame is replaced in the state's children by its own children, in order. The
            // scroll data below is still computed on the frame itself.
            replaceOverlayWithConvertedEquivalent(containingState.children, sfo, sfo.children);
        }
        
        // Next, calculate the scroll bounds
        sfo.scrollableBounds = getScrollableFrameScrollableBounds(sfo, sfo.bounds, sfo.children);
        
        // Finally, break the content up into viewport-sized 'chunks' of overlays to display
        sfo.overlayChunkGrid = getScrollableFrameChunkGrid(sfo, sfo.bounds, sfo.scrollableBounds, sfo.children);
    }

    /**
     * Starts from the viewport in the frame's own coordinates, (0, 0, width, height), and widens
     * only the scrolling axes to cover every child. A 300x200 frame scrolling horizontally, with
     * children reaching right 750, gives (0,0,750,200). On a scrolling axis every child needs
     * bounds, and null frame bounds give null.
     */
    private Rect getScrollableFrameScrollableBounds(ScrollableFrameOverlay sfo, Rect bounds, List<Overlay> children)
    {
        Rect result = null;

        if (bounds != null)
        {
            int left = 0;
            int right = bounds.width();

            if (sfo.allowHorizontalScroll)
            {
                for (Overlay child : children)
                {
                    if (child.bounds.right > right)
                    {
                        right = child.bounds.right;
                    }

                    if (child.bounds.left < left)
                    {
                        left = child.bounds.left;
                    }
                }
            }

            int top = 0;
            int bottom = bounds.height();

            if (sfo.allowVerticalScroll)
            {
                for (Overlay child : children)
                {
                    if (child.bounds.bottom > bottom)
                    {
                        bottom = child.bounds.bottom;
                    }

                    if (child.bounds.top < top)
                    {
                        top = child.bounds.top;
                    }
                }
            }

            result = new Rect(left, top, right, bottom);
        }

        return result;
    }

    /**
     * Splits the scrollable content into viewport-sized cells and lists the children touching each
     * one. Content 750 wide in a 300-wide viewport gives ceil(2.5) = 3 columns, and cell x = 2
     * spans 600 to 900. A child crossing a cell edge appears in both cells. The content bounds
     * come from the same frame bounds, so they are non-null whenever the viewport bounds are.
     */
    private Overlay[][][] getScrollableFrameChunkGrid(ScrollableFrameOverlay sfo, Rect viewportBounds, Rect contentBounds, List<Overlay> children)
    {
        Overlay[][][] chunks = null;

        if (viewportBounds != null && children != null)
        {
            int viewportWidth = viewportBounds.width();
            int viewportHeight = viewportBounds.height();

            int contentWidth = contentBounds.width();
            int contentHeight = contentBounds.height();

            int horizontalGridSize = (int) Math.ceil((double) contentWidth / viewportWidth);
            int verticalGridSize = (int) Math.ceil((double) contentHeight / viewportHeight);

            // The first subscript, 'x', is the horizontal chunk index (in viewport widths), the second, 'y', is
            // the vertical chunk index (in viewport heights); each chunk holds the overlays that touch it:
            //
            //      ---------------------------
            //     | chunk  | chunk  | chunk   |
            //     | (0, 0) | (1, 0) | (2, 0)  |
            //      ---------------------------
            //     | chunk  | chunk  | chunk   |
            //     | (0, 1) | (1, 1) | (2, 1)  |
            //      ---------------------------
            //     | chunk  | chunk  | chunk   |
            //     | (0, 2) | (1, 2) | (2, 2)  |
            //      ---------------------------
            
            chunks = new Overlay[horizontalGridSize][][];

            for (int x = 0; x < chunks.length; x++)
            {
                Overlay[][] chunksSquare = chunks[x] = new Overlay[verticalGridSize][];

                for (int y = 0; y < chunksSquare.length; y++)
                {
                    int left = x * viewportWidth + contentBounds.left;
                    int right = left + viewportWidth;
                    int top = y * viewportHeight + contentBounds.top;
                    int bottom = top + viewportHeight;

                    Rect chunkBounds = new Rect(left, top, right, bottom);
                    ArrayList<Overlay> chunkOverlays = new ArrayList<>();

                    for (int i = 0; i < children.size(); i++)
                    {
                        Overlay child = children.get(i);

                        if (Rect.intersects(chunkBounds, child.bounds) || chunkBounds.contains(child.bounds))
                        {
                            chunkOverlays.add(child);
                        }
                    }

                    // The array is sized to the list so toArray fills it in place.
                    chunksSquare[y] = new Overlay[chunkOverlays.size()];
                    chunksSquare[y] = chunkOverlays.toArray(chunksSquare[y]);
                }
            }
        }

        return chunks;
    }

    /**
     * Walks a snapshot of the list. Flattening a frame replaces it in the containing state's
     * children, which is the same list being walked when this is called for a state. Multi-state
     * overlays recurse into each state with that state as the container, so only frames sitting
     * directly in a state's children are flattened.
     */
    private void optimizeOverlays(MultiStateOverlay.State containingState, List<Overlay> overlays)
    {
        // Since we may be shuffling 'overlays'
        int listSize = overlays.size();
        Overlay[] tempArray = new Overlay[listSize];
        System.arraycopy(overlays.toArray(), 0, tempArray, 0, listSize);

        for (Overlay o : tempArray)
        {
            if (o instanceof ScrollableFrameOverlay)
            {
                optimizeScrollableFrameOverlay(containingState, (ScrollableFrameOverlay)o);
            }
            else if (o instanceof MultiStateOverlay)
            {
                MultiStateOverlay mso = (MultiStateOverlay) o;

                for (Map.Entry<String, MultiStateOverlay.State> stateEntry : mso.states.entrySet())
                {
                    MultiStateOverlay.State msoState = stateEntry.getValue();

                    optimizeOverlays(msoState, msoState.children);
                }
            }
        }
    }

    private ArticleDescriptor postProcessArticle(ArticleDescriptor article)
    {
        // Returns the descriptor unchanged as the last step of readArticleFolioXml.
        return article;
    }
}
