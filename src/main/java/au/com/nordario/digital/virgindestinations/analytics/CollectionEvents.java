/*
 * Turns user interactions with collections into named analytics actions and states sent through
 * AnalyticsTracker. One CollectionMetrics instance is shared across calls as the
 * current-collection state: trackScroll, trackView, trackOpen and updateMetrics overwrite it,
 * while trackClick and getStateData only read it. Call order therefore decides what a click
 * reports. ReferralMetrics is likewise set by scroll and click, then attached to view, open,
 * impression and click events. Impression and download events build fresh metrics objects and
 * leave the shared collection state untouched.
 */
package au.com.nordario.digital.virgindestinations.analytics;

import au.com.nordario.digital.virgindestinations.analytics.metrics.CollectionMetrics;
import au.com.nordario.digital.virgindestinations.analytics.metrics.NestedMetrics;
import au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Centralisation of event tracking for collection interactions.
 * 
 */
@Singleton
public class CollectionEvents {

	/**
	 * Package-visible so the injection adapter in this package can assign them; both stay null for
	 * an instance not obtained through the object graph.
	 */
	@Inject AnalyticsTracker _tracker;
	@Inject ReferralMetrics _referralMetrics;

	/**
	 * Created once per instance and mutated in place by each tracking call that updates the
	 * current collection.
	 */
	private CollectionMetrics _collectionMetrics = new CollectionMetrics();

	@Inject
	public CollectionEvents() {
		// Injectable
	}

	/**
	 * Updates both the shared collection metrics and the referral gesture, but only the collection
	 * map is sent with this action.
	 */
	public void trackScroll(CollectionElement collectionElement) {
		_collectionMetrics.setMetrics(collectionElement);
		_referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);

		_tracker.trackAction("CollectionScroll", _collectionMetrics.getMapForObject());
	}

	/**
	 * The clicked child goes into a fresh NestedMetrics and the referral is taken from the parent
	 * with a CLICK gesture. The collection map sent is whatever an earlier scroll, view, open or
	 * updateMetrics left, since this method does not set it.
	 */
	public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
		NestedMetrics nestedMetrics = new NestedMetrics();
		nestedMetrics.setMetrics(collectionElement);
		_referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);

		_tracker.trackAction("CollectionClick", nestedMetrics.getMapForObject(),
				_collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
	}

	/**
	 * 
	 * @param collectionElement
	 *            the collection element being viewed
	 * @param context
	 *            context providing the top level collection
	 */
	public void trackView(CollectionElement collectionElement, CollectionContext context) {
		// Build metrics for collection name and type
		_collectionMetrics.setMetrics(collectionElement);
		// Overrides the type that setMetrics just wrote, so the element shown first in the drawer
		// collection is reported as HOME.
		if (isCollectionHome(collectionElement, context)) {
			_collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
		}

		_tracker.trackState("CollectionView", _collectionMetrics.getPageName(),
				_collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
	}

	/**
	 * Skips everything when the element's name matches the collection already held in the shared
	 * metrics. For example, opening "Beaches" twice in a row sends one CollectionOpen and bumps
	 * its view count once. Opening another collection in between makes the second "Beaches" open
	 * count again.
	 */
	public void trackOpen(CollectionElement collectionElement, CollectionContext context) {
		ContentElement<?> content = collectionElement.getContentElement();
		// Let's not go down the collection if it is the same.
		if (!content.getName().equals(_collectionMetrics.getCollectionName())) {
			// Build metrics for collection name and type
			_collectionMetrics.setMetrics(collectionElement);
			// The content must be a Collection here; any other ContentElement makes this cast
			// throw ClassCastException.
			Collection c = (Collection) content;
			// The incremented view count is recorded as the open count, so the counter only
			// advances when an open event is actually sent.
			_collectionMetrics.setCollectionOpenCount(c.incrementViewCount());
			if (isCollectionHome(collectionElement, context)) {
				_collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
			}

			_tracker.trackState("CollectionOpen", _collectionMetrics.getPageName(),
					_collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
		}
	}

	private boolean isCollectionHome(CollectionElement collectionElement, CollectionContext context) {
		// False is default
		boolean isHome = false;

		// Find out which collection is top level
		Collection topLevelCollection = context.getDrawerCollection();

		// A drawer collection with no leading chunk counts every element as home.
		if (topLevelCollection.getLeadingChunk() == null) {
			isHome = true;
		} else {
			ISignalingPagedChunk leadingPagedChunk = topLevelCollection.getLeadingChunk();
			// An empty chunk or a null first element leaves the result false. Otherwise the
			// element is home only if it equals the element at index 0.
			if (leadingPagedChunk.currentViewableSize() > 0) {
				CollectionElement firstElementInTopLevelCollection = leadingPagedChunk
						.getViewableElement(0);
				if (firstElementInTopLevelCollection != null) {
					isHome = firstElementInTopLevelCollection.equals(collectionElement);
				}
			}
		}

		return isHome;
	}

	/**
	 * Uses fresh metrics objects so that impressions of many elements do not disturb the shared
	 * current-collection state.
	 */
	public void trackImpression(CollectionElement collectionElement) {
		NestedMetrics nestedMetrics = new NestedMetrics();
		nestedMetrics.setMetrics(collectionElement);

		CollectionMetrics colMetrics = new CollectionMetrics();
		colMetrics.setMetrics(collectionElement);

		_tracker.trackAction("CollectionImpression", nestedMetrics.getMapForObject(),
				colMetrics.getMapForObject(), _referralMetrics.getMapForObject());
	}

	/**
	 * Start and complete send the same STATIC-typed payload with the "Save Collection" gesture and
	 * differ only in action name.
	 */
	public void trackDownloadStart(Collection collection) {
		CollectionMetrics metrics = new CollectionMetrics();
		metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
		metrics.setData("gesture", "Save Collection");
		_tracker.trackAction("CollectionDownloadStart", metrics.getMapForObject());
	}

	public void trackDownloadCompleteByPinning(Collection collection) {
		CollectionMetrics metrics = new CollectionMetrics();
		metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
		metrics.setData("gesture", "Save Collection");
		_tracker.trackAction("CollectionDownloadComplete", metrics.getMapForObject());
	}

	public void trackDownloadTerminatedByUserCancellation(Collection collection) {
		trackDownloadTerminated(collection, "User Canceled");
	}

	public void trackDownloadTerminatedByError(Collection collection) {
		trackDownloadTerminated(collection, "Download Error");
	}

	public void trackDownloadTerminatedByNoStorage(Collection collection) {
		trackDownloadTerminated(collection, "No Storage Available");
	}

	/**
	 * Adds the termination reason under "error" to the same payload the start and complete events
	 * send, so all three outcomes share one action name.
	 */
	private void trackDownloadTerminated(Collection collection, String error) {
		CollectionMetrics metrics = new CollectionMetrics();
		metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
		metrics.setData("error", error);
		metrics.setData("gesture", "Save Collection");
		_tracker.trackAction("CollectionDownloadTerminated", metrics.getMapForObject());
	}

	/**
	 * Exposes the map of the shared metrics, so its content depends on the last scroll, view, open
	 * or updateMetrics call.
	 */
	public Map<String, Object> getStateData() {
		return _collectionMetrics.getMapForObject();
	}

	/**
	 * Resets the shared metrics to this collection as STATIC without sending an event, so later
	 * clicks and getStateData reflect it.
	 */
	public void updateMetrics(Collection collection) {
		_collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
	}

}
