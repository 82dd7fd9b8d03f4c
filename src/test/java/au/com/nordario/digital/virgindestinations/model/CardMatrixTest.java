/*
 * Builds cards with chosen template widths and heights, all pointing at one parsed article, and
 * runs LayoutAlgorithm over a two-column CardMatrix to check where each card lands. The cards are
 * anonymous Card subclasses that supply only a template and a content element. The test checks
 * placements, the matrix height and card count, and canFit for free, taken and new rows. It also
 * checks that a second apply call resumes from the paging index and fills the gap left behind.
 */
package au.com.nordario.digital.virgindestinations.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.browseview.LayoutAlgorithm;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the layout algorithm fills a two-column matrix: wide cards start new rows, small ones backfill, paging moves on. */
@RunWith(RobolectricTestRunner.class)
public class CardMatrixTest {

    private final EntityDeliveryServiceParser _parser = MainApplication.getApplication().getApplicationGraph().get(EntityDeliveryServiceParser.class);
    private final EntityFactory _factory = MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class);
    /**
     * One article is shared by every card; it is created once per test instance, in the
     * constructor.
     */
    private final Article _article;

    public CardMatrixTest() throws Exception {
        // getOrCreateEntity turns the parsed descriptor into the Article entity named by its self
        // href.
        _article = (Article) _factory.getOrCreateEntity(_parser.parseArticle(json(
            "{\"entityType\":\"article\",\"entityName\":\"a1\",\"version\":\"1\",\"_links\":{\"self\":{\"href\":\"/publication/p/article/a1;version=1\"}}}")));
    }

    private static ByteArrayInputStream json(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private Card card(int width, int height) throws Exception {
        // The template name and href are built from the size, for example t2x1, so each size has
        // its own template identity.
        final CardTemplate template = new CardTemplate(_parser.parseCardTemplate(json(
            "{\"entityType\":\"cardTemplate\",\"entityName\":\"t" + width + "x" + height + "\",\"version\":\"1\","
            + "\"_links\":{\"self\":{\"href\":\"/publication/p/cardTemplate/t" + width + "x" + height + ";version=1\"}},"
            + "\"width\":" + width + ",\"height\":" + height + ",\"blueprint\":\"image-top\"}")));
        // Overriding these two getters hands the layout the size and content it reads, without the
        // usual lookups.
        return new Card(null) {
            @Override public CardTemplate getTemplate() { return template; }
            @Override public ContentElement<?> getContentElement() { return _article; }
        };
    }

    @Test
    public void wideCardsTakeNewRowsAndSmallOnesBackfill() throws Exception {
        CardMatrix matrix = new CardMatrix(2);
        Card hero = card(2, 1), small1 = card(1, 1), banner = card(2, 1), small2 = card(1, 1), small3 = card(1, 1);
        List<Card> cards = Arrays.asList(hero, small1, banner, small2, small3);

        // Trace: hero (2x1) fills row 0, and small1 takes (1,0). banner (2x1) cannot fit beside
        // small1, so it takes row 2. small2 then backfills (1,1), and small3 takes (3,0). get is
        // indexed (row, column).
        LayoutAlgorithm.apply(matrix, cards, null);

        assertEquals(5, matrix.getCount());
        // A height of 4 counts rows 0 to 3, while a count of 5 counts cards, not cells; a wide
        // card fills two cells but counts once.
        assertEquals(4, matrix.getHeight());
        assertSame(hero, matrix.get(0, 1));
        assertSame(small1, matrix.get(1, 0));
        assertSame(small2, matrix.get(1, 1));
        assertSame(banner, matrix.get(2, 0));
        assertSame(banner, matrix.get(2, 1));
        assertSame(small3, matrix.get(3, 0));
        assertNull(matrix.get(3, 1));
        // Column 2 lies outside a two-column matrix; get returns null there rather than throwing.
        assertNull(matrix.get(0, 2));
        // Row 3 still has a free cell, so paging resumes on that row.
        assertEquals(3, matrix.getNextPagingIndex().row);
        // small3 is the fifth card placed, so its index is 4.
        assertEquals(4, matrix.getCardIndex(small3));

        // (3,1) is the only free cell on row 3, and (3,0) is taken. A 2x1 card starting at (3,1)
        // would run past the last column.
        assertTrue(matrix.canFit(3, 1, small1));
        assertFalse(matrix.canFit(3, 0, small1));
        assertFalse(matrix.canFit(3, 1, banner));
        // Row 4 lies beyond the current height, so even a 2x2 card fits there.
        assertTrue(matrix.canFit(4, 0, card(2, 2)));

        // A later page continues from the paging index and fills the gap left on the last row.
        Card small4 = card(1, 1);
        LayoutAlgorithm.apply(matrix, Arrays.asList(small4), null);
        assertSame(small4, matrix.get(3, 1));
    }
}
