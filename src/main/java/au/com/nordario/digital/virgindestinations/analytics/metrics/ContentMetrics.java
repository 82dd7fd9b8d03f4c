/*
 * Records an article's department, access state, browse visibility, short title and importance
 * under "dps.cont." keys; the event type passed to the constructor is held alongside.
 */
package au.com.nordario.digital.virgindestinations.analytics.metrics;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

public class ContentMetrics extends
        AnalyticsMetrics {

    // Statics

    private static int COMPLETE_SIZE = 5;
    /**
     * Holds the event type given at construction; it is not written into the metrics map.
     */
    private AnalyticsEventType _eventName = null;
    
    // Initialization

    public ContentMetrics(AnalyticsEventType eventName) {
        _eventName = eventName;
    }

    // Public Interface

    public void setMetrics(CollectionElement collectionElement) {
        // A null element is passed on as null, which fails the Article check and only logs.
        initializeWithContentElement((collectionElement != null) ? collectionElement.getContentElement() : null);
    }

    public void setMetrics(ContentElement content) {
        initializeWithContentElement(content);
    }

    private void initializeWithContentElement(ContentElement content) {

        // Clearing is inside this branch, so non-Article input leaves the previous values in
        // place.
        if (content instanceof Article) {

            Article article = (Article) content;

            clearMetrics();

            setData("department", article.getDepartment());
            setData("access", article.getAccessState());
            // Whatever hideFromBrowsePage returns is stored as is; only null values and blank
            // strings are dropped.
            setData("hidden", article.hideFromBrowsePage());
            setData("shortTitle", article.getShortTitle());
            setData("importance", article.getImportance());

        } else {

            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing ContentElement");

        }

    }

    public String getPrefix() {
        return "dps.cont.";
    }
}
