/*
 * Builds the views that display a tile's content, and the view for an HTML URI. contentForTile
 * picks a raster or PDF path by the type of the tile's content. Each path returns a CrossfadeView
 * with an optional background layer built from a raster thumbnail and a foreground layer; the PDF
 * path adds a viewport layer. Renderers come from the injected RendererFactory, and every view
 * receives the injected SignalFactory. Both fields are set by the injector after the empty
 * constructor runs, so the methods need an injected instance.
 */
package au.com.nordario.digital.virgindestinations.content;

import android.app.Activity;
import android.net.Uri;

import au.com.nordario.digital.virgindestinations.articlemodel.PdfAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.RasterAsset;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {

	@Inject
	SignalFactory _signalFactory;
	@Inject
	RendererFactory _rendererFactory;

	@Inject
	public ContentFactory() {
	}

	/**
	 * Returns null when the tile is null or its content is neither a RasterAsset nor a PdfAsset.
	 */
	public CrossfadeView contentForTile(Article article, Tile tile, Activity activity) {
		CrossfadeView view = null;
		if (tile != null) {
			// A browse thumbnail of any other type is dropped, so the view gets no background
			// layer.
			RasterAsset thumbnail = tile.getTileData().browseThumbnail instanceof RasterAsset ? (RasterAsset) tile.getTileData().browseThumbnail : null;
			if (tile.getTileData().content instanceof RasterAsset) {
				view = contentForRasterAsset(article, (RasterAsset) tile.getTileData().content, thumbnail, activity);
			} else if (tile.getTileData().content instanceof PdfAsset) {
				view = contentForPdfAsset(article, (PdfAsset) tile.getTileData().content, thumbnail, activity);
			}
		}
		return view;
	}

	private CrossfadeView contentForRasterAsset(Article article, RasterAsset asset, RasterAsset thumbnail, Activity activity) {

		AssetView background = (thumbnail != null)
				? new AssetView(activity, thumbnail, _rendererFactory.rendererForAsset(article, thumbnail), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory)
				: null;

		AssetView foreground = new AssetView(activity, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);

		// The raster path passes null for the viewport, so it produces at most two layers.
		// TILE_BACKGROUND is passed even when background is null.
		CrossfadeView result = new CrossfadeView(activity, LoadPriority.ContentType.TILE_BACKGROUND, background, foreground, null /* no viewport */, _signalFactory, -1);

		return result;
	}

	private CrossfadeView contentForPdfAsset(Article article, PdfAsset asset, RasterAsset thumbnail, Activity activity) {
		// Logs the asset URI and the thumbnail URI, or null when there is no thumbnail.
		DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "%s -- %s", asset.uri.toString(), thumbnail != null ? thumbnail.uri.toString() : null);

		AssetView background = (thumbnail != null)
				? new AssetView(activity, thumbnail, _rendererFactory.rendererForAsset(article, thumbnail), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory)
				: null;

		// The foreground and the viewport wrap the same PDF asset with separate renderers, which
		// differ only in the last flag passed to rendererForPdfAsset.
		AssetView foreground = new AssetView(activity, asset, _rendererFactory.rendererForPdfAsset(article, asset, false, false), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);

		// The viewport layer loads with TILE_VIEWPORT priority, separate from the foreground's
		// TILE_FOREGROUND.
		AssetView viewport = new AssetView(activity, asset, _rendererFactory.rendererForPdfAsset(article, asset, false, true), LoadPriority.ContentType.TILE_VIEWPORT, _signalFactory);

		CrossfadeView result = new CrossfadeView(activity, LoadPriority.ContentType.TILE_BACKGROUND, background, foreground, viewport, _signalFactory, -1);

		return result;
	}

	public HtmlAssetView getContentForHtmlUri(CollectionContext collectionContext, CollectionElement collectionElement, Uri uri, boolean local) {
		DpsLog.v(DpsLogCategory.HTML, "getContentForHtmlUri");
		
		
		// The cast requires the element's content to be an Article; any other type throws
		// ClassCastException. The named anchor is read through getAndResetNamedAnchor each time a
		// view is created here.
		return new HtmlAssetView(collectionContext, collectionElement, uri, LoadPriority.ContentType.TILE_FOREGROUND, ((Article)collectionElement.getContentElement()).getAndResetNamedAnchor(), _signalFactory, local);
		
	}

}
