package au.com.nordario.digital.virgindestinations.content.delegates;

import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.content.HtmlAssetView;
import au.com.nordario.digital.virgindestinations.content.LoadPriority;
import au.com.nordario.digital.virgindestinations.content.overlays.web.WebOverlayView;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * <p>
 * Factory class for creating new instances of {@link ContentLifecycleDelegate} 
 * and it's descendants.
 * </p>
 * 
 * <p>
 * Injected by Dagger.
 * </p>
 */
@Singleton
public class ContentLifecycleDelegateFactory {
    
    @Inject
	public ContentLifecycleDelegateFactory() {}

	/**
	 * Creates a new instance of {@link HtmlAssetLifecycleDelegate}.
	 * 
	 * @param htmlAssetView The view to make the delegate with.
	 * @param contentType The type of content which the delegate is managing.
	 * @param signalFactory SignalFactory which creates the signals on the delegate.
	 * @param threadUtils ThreadUtils used to post work to the UI thread.
	 * @return The new delegate.
	 */
	public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(
			final HtmlAssetView htmlAssetView,
			final LoadPriority.ContentType contentType,
			final SignalFactory signalFactory,
			final ThreadUtils threadUtils) {
		// Only the delegate constructors' package can call them, so this factory is the way to
		// build them from outside.
		return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory, threadUtils);
	}

	/**
	 * Counterpart for web overlays; autoStartDelay 0 means load as soon as the overlay is near or
	 * in view.
	 */
	public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(
		final WebOverlayView webOverlayView,
		final boolean shouldAutoStart,
		final int autoStartDelay,
        final CollectionContext context,
        final Executor executor,
		final SignalFactory signalFactory,
		final ThreadUtils threadUtils) {
		return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelay, context, executor, signalFactory, threadUtils);
	}
}
