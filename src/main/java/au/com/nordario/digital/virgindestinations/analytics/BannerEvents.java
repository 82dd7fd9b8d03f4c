/*
 * Reports banner impressions and clicks through AnalyticsTracker, using collection state from
 * CollectionEvents and the same kind of referral bookkeeping as the article events.
 */
package au.com.nordario.digital.virgindestinations.analytics;

import au.com.nordario.digital.virgindestinations.analytics.metrics.BannerMetrics;
import au.com.nordario.digital.virgindestinations.analytics.metrics.CollectionMetrics;
import au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Centralisation of event tracking for banner interactions.
 */
@Singleton
public class BannerEvents {

	@Inject AnalyticsTracker _tracker;
	@Inject ReferralMetrics _referralMetrics;
	@Inject CollectionEvents _collectionEvents;

	@Inject
	public BannerEvents() {
		// Injectable
	}

	public void trackImpression(CollectionElement collectionElement) {
		BannerMetrics bannerMetrics = new BannerMetrics();
		bannerMetrics.setMetrics(collectionElement);

		// Impressions carry no referral data and leave _referralMetrics unchanged.
		_tracker.trackAction("BannerImpression", bannerMetrics.getMapForObject(), _collectionEvents.getStateData());
	}

	public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
		BannerMetrics bannerMetrics = new BannerMetrics();
		bannerMetrics.setMetrics(collectionElement);
		// Updated before its map is read, so the click reports the parent as referral. The value
		// stays set for later events that read it.
		_referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);

		// The collection data is built from the parent element rather than taken from
		// _collectionEvents.
		_tracker.trackAction("BannerClick", bannerMetrics.getMapForObject(),
				new CollectionMetrics(parentCollectionElement).getMapForObject(), _referralMetrics.getMapForObject());
	}
}
