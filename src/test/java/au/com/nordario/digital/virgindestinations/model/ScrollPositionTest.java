/*
 * A plain JUnit test, with no Robolectric runner, for ArticleScrollPosition.
 * equalsIntervalIndexWindow compares only the last three constructor values, while equals and
 * hashCode also compare the first value and the options.
 */
package au.com.nordario.digital.virgindestinations.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The comparisons the article view uses to decide whether a new scroll position moves its tile window. */
public class ScrollPositionTest {

    @Test
    public void windowComparisonIgnoresOffsetAndOptionsButEqualityDoesNot() {
        // a and sameWindow differ only in the first value, 120 against 480.
        ArticleScrollPosition a = new ArticleScrollPosition(120, 2, 4, 3);
        ArticleScrollPosition sameWindow = new ArticleScrollPosition(480, 2, 4, 3);
        assertTrue(a.equalsIntervalIndexWindow(sameWindow));
        assertNotEquals(a, sameWindow);

        ArticleScrollPosition same = new ArticleScrollPosition(120, 2, 4, 3);
        assertEquals(a, same);
        assertEquals(a.hashCode(), same.hashCode());
        // Setting an option alone is enough to break equals, but the window still matches.
        same.setOptions(ArticleScrollPosition.ScrollPositionOptions.FORCE_LIFECYCLE_UPDATE);
        assertNotEquals(a, same);
        assertTrue(a.equalsIntervalIndexWindow(same));

        // Changing any one of the last three values breaks the window match.
        assertFalse(a.equalsIntervalIndexWindow(new ArticleScrollPosition(120, 2, 4, 4)));
        assertFalse(a.equalsIntervalIndexWindow(new ArticleScrollPosition(120, 1, 4, 3)));
        assertFalse(a.equalsIntervalIndexWindow(new ArticleScrollPosition(120, 2, 5, 3)));
        // equals on null returns false rather than throwing.
        assertFalse(ArticleScrollPosition.BEGINNING.equals(null));
    }
}
