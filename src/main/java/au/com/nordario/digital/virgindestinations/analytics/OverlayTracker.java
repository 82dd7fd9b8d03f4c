package au.com.nordario.digital.virgindestinations.analytics;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.analytics.metrics.ArticleMetrics;
import au.com.nordario.digital.virgindestinations.analytics.metrics.CollectionMetrics;
import au.com.nordario.digital.virgindestinations.analytics.metrics.OverlayMetrics;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

import javax.inject.Inject;

/**
 * Handles tracking of overlays that are not attached to specific media objects like Video. You SHOULD NOT use this for
 * tracking Video Overlays. Use the VideoOverlayTracker for Video Overlays.
 * 
 */
public class OverlayTracker {

	@Inject AnalyticsTracker _tracker;

	protected Overlay _overlay;
	protected Article _article;
	protected OverlayMetrics _overlayMetrics;
	protected ArticleMetrics _articleMetrics;
	protected CollectionMetrics _collectionMetrics;

	/**
	 * Injects the event tracker and builds the metrics for the given overlay.
	 */
	public OverlayTracker(Overlay overlay, Article article, CollectionElement collectionElement) {
		// Injection comes first so that _tracker is set before any tracking call. It relies on the
		// application graph already existing.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_overlay = overlay;
		_article = article;
		// Metrics are built once here, so later changes to the overlay or article are not
		// reflected in events.
		_overlayMetrics = new OverlayMetrics(_overlay);
		_articleMetrics = new ArticleMetrics(_article);
		_collectionMetrics = new CollectionMetrics(collectionElement);
	}

	/**
	 * Does nothing; no view event is tracked for overlays.
	 */
	public void trackView() {}

	/**
	 * 
	 * @param isAutoplay
	 *            True if the overlay started automatically
	 */
	public void trackStart(boolean isAutoplay) {
		// The two branches differ only in the engagement map, which is auto-play or
		// user-initiated.
		if (isAutoplay) {
			_tracker.trackAction("OverlayStart",
					_overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(),
					OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(),
					_collectionMetrics.getMapForObject());
		} else {
			_tracker.trackAction("OverlayStart",
					_overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(),
					OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(),
					_collectionMetrics.getMapForObject());
		}
	}

	public void trackStop() {
		_tracker.trackAction("OverlayStop",
				_overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(),
				_collectionMetrics.getMapForObject());
	}

	/**
	 * Sends no engagement map, unlike trackStart.
	 */
	public void trackUrlClick(String url, AnalyticsTracker.UrlDestination urlDestination) {
		_tracker.trackURLClick(url, urlDestination, _overlayMetrics.getMapForObject(),
				_articleMetrics.getMapForObject(), _collectionMetrics.getMapForObject());
	}

}
