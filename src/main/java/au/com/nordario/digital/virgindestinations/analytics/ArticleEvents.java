/*
 * Reports article views, scrolls, clicks, impressions and metered previews. Each method fills
 * fresh metrics objects and passes their maps to AnalyticsTracker. The tracker merges them left to
 * right, so a later map wins on a shared key. Collection context comes from CollectionEvents'
 * state data. _referralMetrics is mutable state that lives across calls: scroll and click set it,
 * and view and click read it.
 */
package au.com.nordario.digital.virgindestinations.analytics;

import au.com.nordario.digital.virgindestinations.analytics.metrics.AnalyticsEventType;
import au.com.nordario.digital.virgindestinations.analytics.metrics.ArticleMetrics;
import au.com.nordario.digital.virgindestinations.analytics.metrics.CollectionMetrics;
import au.com.nordario.digital.virgindestinations.analytics.metrics.ContentMetrics;
import au.com.nordario.digital.virgindestinations.analytics.metrics.MeteredMetrics;
import au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Centralisation of event tracking for article interactions. The collection an article is seen in is the one
 * CollectionEvents last recorded.
 */
@Singleton
public class ArticleEvents {

	@Inject AnalyticsTracker _tracker;
	@Inject ReferralMetrics _referralMetrics;
	@Inject CollectionEvents _collectionEvents;

	@Inject
	public ArticleEvents() {
		// Injectable
	}

	public void trackView(CollectionElement collectionElement) {
		ArticleMetrics articleMetrics = new ArticleMetrics();
		articleMetrics.setMetrics(collectionElement.getContentElement());
		ContentMetrics contentMetrics = new ContentMetrics(AnalyticsEventType.ARTICLE_VIEW);
		contentMetrics.setMetrics(collectionElement);

		// Sent as a state, with the article's page name. The referral map is whatever setMetrics
		// last stored in _referralMetrics, so a view reports the scroll or click that led to it.
		_tracker.trackState("ArticleView", articleMetrics.getPageName(), articleMetrics.getMapForObject(),
				contentMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
	}

	public void trackScroll(CollectionElement collectionElement) {
		ArticleMetrics articleMetrics = new ArticleMetrics();
		articleMetrics.setMetrics(collectionElement.getContentElement());
		// The article becomes the referral source of whatever is viewed next.
		_referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);

		// The new referral is not in this scroll event's own data; only later events that read
		// _referralMetrics carry it.
		_tracker.trackAction("ArticleScroll", articleMetrics.getMapForObject(), _collectionEvents.getStateData());
	}

	public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
		ArticleMetrics articleMetrics = new ArticleMetrics();
		articleMetrics.setMetrics(collectionElement.getContentElement());
		// Set before the maps are read, so this click already reports the parent as its referral.
		_referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);

		// The collection data here is built from the parent element, not taken from
		// _collectionEvents.
		_tracker.trackAction("ArticleClick", articleMetrics.getMapForObject(),
				new CollectionMetrics(parentCollectionElement).getMapForObject(), _referralMetrics.getMapForObject());
	}

	public void trackImpression(CollectionElement collectionElement) {
		ArticleMetrics articleMetrics = new ArticleMetrics();
		articleMetrics.setMetrics(collectionElement.getContentElement());
		ContentMetrics contentMetrics = new ContentMetrics(AnalyticsEventType.ARTICLE_IMPRESSION);
		contentMetrics.setMetrics(collectionElement);

		_tracker.trackAction("ArticleImpression", articleMetrics.getMapForObject(), contentMetrics.getMapForObject(),
				_collectionEvents.getStateData());
	}

	/**
	 * @param dwellTime seconds the article was shown
	 * @param consumedPreviews previews used in the current metering period
	 */
	public void trackPreview(ContentElement<?> content, double dwellTime, int consumedPreviews) {
		// Takes the content directly rather than a CollectionElement, so no content or referral
		// map is added.
		ArticleMetrics articleMetrics = new ArticleMetrics();
		articleMetrics.setMetrics(content);
		MeteredMetrics meteredMetrics = new MeteredMetrics();
		meteredMetrics.setDwellTime(dwellTime);
		meteredMetrics.setConsumed(consumedPreviews);

		_tracker.trackAction("ArticlePreview", articleMetrics.getMapForObject(), meteredMetrics.getMapForObject(),
				_collectionEvents.getStateData());
	}
}
