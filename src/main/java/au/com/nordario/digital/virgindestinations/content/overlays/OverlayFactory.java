/*
 * Turns article overlay models into overlay views by testing the model's runtime type and passing
 * each view the injected utilities it needs. Image overlays become a single view, or a crossfading
 * view when there is a thumbnail or a PDF zoom rendering. Hyperlink overlays are rewritten as
 * button overlays with a click binding that opens the link, then built like any other button. The
 * factory also creates state views for multi-state overlays and supplies the layout and builder
 * for the audio playback notification. A null result means an unknown overlay type, a missing
 * image asset or missing hyperlink bounds.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.articlemodel.AudioOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ButtonOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.HyperlinkOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ImageOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ImagePanOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.ImageSequenceOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.MultiStateOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.OnEventOverlayBinding;
import au.com.nordario.digital.virgindestinations.articlemodel.OpenLinkAction;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.PdfAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.RasterAsset;
import au.com.nordario.digital.virgindestinations.articlemodel.ScrollableFrameOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.VideoOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.WebviewOverlay;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.collectionview.model.VideoOverlayViewModel;
import au.com.nordario.digital.virgindestinations.content.LoadPriority;
import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;
import au.com.nordario.digital.virgindestinations.content.RendererFactory;
import au.com.nordario.digital.virgindestinations.content.overlays.web.WebOverlayView;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.image.BitmapFactory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.MediaUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates overlay views for the overlay models
 */
@Singleton
public class OverlayFactory {
	
	/**
	 * These fields are package-private and are set by the injection adapter after construction, so
	 * they are null until injection has run.
	 */
	@Inject BitmapFactory _bitmapFactory;
	@Inject BitmapUtils _bitmapUtils;
	@Inject RendererFactory _rendererFactory;
	@Inject SignalFactory _signalFactory;	
	@Inject MediaPlaybackManager _mediaManager;
	@Inject MediaUtils _mediaUtils;

	@Inject ThreadUtils _threadUtils;
	@Inject BackgroundExecutor _executor;
	
	@Inject ArticleViewUtils _articleViewUtils;
	
	/**
	 * Create a content object for an overlay.
	 * @param context the collection context
	 * @param article the article that contains the overlay
	 * @param overlay the overlay to construct content from
	 * @param store a custom data store for the overlay (optional)
	 * @return an overlay view
	 */
	public IOverlayView contentForOverlay(CollectionContext context, Article article, Overlay overlay, IOverlayDataStore store) {
		
		// Types are tested from top to bottom and the first match wins. The order matters only if
		// one overlay model type extends another.
		if (overlay instanceof ImageOverlay) 
			return contentForImageOverlay(context, article, (ImageOverlay) overlay);				
		else if (overlay instanceof HyperlinkOverlay) 
			return contentForHyperlinkOverlay(context, article, (HyperlinkOverlay) overlay, store);		
		else if (overlay instanceof MultiStateOverlay) 
			return new MultiStateOverlayView(context, article, (MultiStateOverlay) overlay, store, this, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils);		
		else if (overlay instanceof ButtonOverlay) 
			return contentForButtonOverlay(context, article, (ButtonOverlay) overlay, store);		
		else if (overlay instanceof WebviewOverlay) 
			return new WebOverlayView(context, article, (WebviewOverlay) overlay, store, _signalFactory, _threadUtils);		
		else if (overlay instanceof VideoOverlay) 
			return new VideoOverlayView(context, article, (VideoOverlayViewModel)context.getOverlay(overlay, article, context.getCollectionElement()), _signalFactory);
		else if (overlay instanceof ScrollableFrameOverlay) 
			return new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay) overlay, _signalFactory);
		else if (overlay instanceof ImageSequenceOverlay)
			return new ImageSequenceOverlayView(context, article, (ImageSequenceOverlay) overlay, _bitmapUtils);
		else if (overlay instanceof ImagePanOverlay) 
			return new ImagePanOverlayView(context, article, (ImagePanOverlay) overlay, _signalFactory);		
		else if (overlay instanceof AudioOverlay)
			return new AudioOverlayView(context, article, (AudioOverlay)overlay, _executor, _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
		
		// Any overlay type not listed above gives null, so callers must handle a null view.
		return null;
	}
	
	private IOverlayView contentForImageOverlay(CollectionContext context, Article article, ImageOverlay overlay) {
		// A missing main asset is logged and no view is built, even if a thumbnail exists.
		if (overlay.asset == null) {
			DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", overlay.id);
			return null;
		}
		
		ImageOverlayView thumbStateView = null;		
		ImageOverlayView normalStateView = null;
		ImageOverlayView zoomedStateView = null;
		IOverlayView imageView = null;
		
		// A PDF asset gets PDF-specific renderers and a third, zoomed state. Any other asset uses
		// the general renderer.
		boolean isPdfAsset = overlay.asset instanceof PdfAsset;
		
		// The thumbnail view loads with background overlay priority, so it can show before the
		// full asset.
		if (overlay.thumbnail != null) {
			thumbStateView = new ImageOverlayView(context.getActivity(), article, overlay, overlay.thumbnail, 
					_rendererFactory.rendererForAsset(article, overlay.thumbnail), LoadPriority.ContentType.OVERLAY_BACKGROUND, _signalFactory, !isPdfAsset);
		}
		
		// For PDFs the normal view uses the PDF renderer with flags (true, false), while the
		// zoomed view below uses (true, true) and viewport priority.
		normalStateView = new ImageOverlayView(context.getActivity(), article, overlay, overlay.asset, 
				isPdfAsset ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset)overlay.asset, true, false) : _rendererFactory.rendererForAsset(article, overlay.asset), 
				LoadPriority.ContentType.OVERLAY, _signalFactory, !isPdfAsset); 

		if (isPdfAsset) {
			zoomedStateView = new ImageOverlayView(context.getActivity(), article, overlay, overlay.asset,
					_rendererFactory.rendererForPdfAsset(article, (PdfAsset)overlay.asset, true, true),
					LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory, !isPdfAsset);
		}

		// A crossfade wrapper is used only when there is more than one state. For example, a
		// raster image with no thumbnail skips the wrapper and returns normalStateView itself,
		// while a PDF always gets the wrapper.
		if (thumbStateView != null || zoomedStateView != null)
			imageView = new CrossfadeOverlayView(context.getActivity(), LoadPriority.ContentType.OVERLAY, thumbStateView, normalStateView, zoomedStateView, _signalFactory, article, overlay, -1);	
		else
			imageView = normalStateView;
		
		// The automation description goes on whichever view is returned, which is the crossfade
		// wrapper when one was built.
		if (overlay.contentDescriptionForAutomation != null) {
			imageView.getView().setContentDescription(overlay.contentDescriptionForAutomation);
		}
		
		return imageView;
	}
	
	private ButtonOverlayView contentForHyperlinkOverlay(CollectionContext context, Article article, HyperlinkOverlay overlay, IOverlayDataStore store) {
		// Bounds are required because they give the button its size and the up and down state
		// assets their dimensions.
		if (overlay.bounds == null) return null;
		ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
		buttonOverlay.bounds = overlay.bounds;
		
		// The URI text is used as the description only when no explicit description exists. If
		// both are null, the description stays null.
		if (overlay.uri != null && overlay.contentDescriptionForAutomation == null) {
			buttonOverlay.contentDescriptionForAutomation = overlay.uri.toString();
		} else {
			buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;
		}
		
		// Clicking the button opens the overlay's URI, carrying over its navigation-confirmation
		// and open-in-application settings.
		final OnEventOverlayBinding onEvent = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
		
		final OpenLinkAction linkAction = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
		onEvent.action = linkAction;
		buttonOverlay.bindings.add(onEvent);
		
		// State images are sized to the bounds. For example, bounds 200 wide and 50 high give new
		// Dimension(200, 50). Without an up-state URI, normalAsset is left unset.
		if (overlay.upStateAssetUri != null) {
			final Asset asset = new RasterAsset(overlay.upStateAssetUri, overlay.upStateAssetSource, 
					new Dimension(overlay.bounds.width(), overlay.bounds.height()));
			buttonOverlay.normalAsset = asset;
		}
		
		if (overlay.downStateAssetUri != null) {
			final Asset asset = new RasterAsset(overlay.downStateAssetUri, overlay.downStateAssetSource, 
					new Dimension(overlay.bounds.width(), overlay.bounds.height()));
			buttonOverlay.downAsset = asset;
		}
		
		// From here on the hyperlink is built exactly like an authored button overlay.
		return contentForButtonOverlay(context, article, buttonOverlay, store);
	}
	
	private ButtonOverlayView contentForButtonOverlay(CollectionContext context, Article article, ButtonOverlay overlay, IOverlayDataStore store) {
		ButtonOverlayView buttonOverlayView = new ButtonOverlayView(context, article, overlay, store,
				_rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
		return buttonOverlayView;
	}
	
	/**
	 * Create a state view for a particular state.
	 * @param context the collection context
	 * @param article the article that contains the overlay
	 * @param state the state description
	 * @param store a custom data store for the overlay (optional)
	 * @return a {@link StateView} that can be used as the content of a state of a {@link MultiStateOverlay}
	 */
	StateView createStateView(CollectionContext context, Article article, MultiStateOverlay.State state, IOverlayDataStore store) {
		// This factory is passed on to the StateView together with the view utilities, thread
		// utilities and signal factory.
		return new StateView(context, article, state, store, this, _articleViewUtils, _threadUtils, _signalFactory);
	}	
	

	// Layout for the audio playback notification
	RemoteViews getViewForAudioNotification() {
		// The layout resource is looked up under the application's own package name, and a new
		// RemoteViews is made on every call.
		return new RemoteViews(MainApplication.getAppContext().getPackageName(), 2130903120);
	}
	
	NotificationCompat.Builder getBuilderForAudioNotification(Context ctx) {
		// A new builder is returned on every call, so settings made on one notification do not
		// carry over to the next.
		return new NotificationCompat.Builder(ctx);
	}
}
