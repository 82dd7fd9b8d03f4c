/*
 * Places cards into a CardMatrix grid. Island cards go first, each at its own preset row and
 * column. The remaining cards are then placed in list order, each at the first position the matrix
 * says it can fit, scanning row by row from the matrix's paging index. Cards without a usable
 * template, or wider than the matrix, are logged and skipped. The matrix is told the pass is done
 * only when the card list was non-empty.
 */
package au.com.nordario.digital.virgindestinations.browseview;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Card;
import au.com.nordario.digital.virgindestinations.model.CardMatrix;
import au.com.nordario.digital.virgindestinations.model.CardTemplate;

import java.util.List;

public class LayoutAlgorithm {

    public static void apply(CardMatrix matrix, List<Card> cards, List<Card> islands) {
        CardMatrix.MatrixIndex startPoint;
        // Later cards in this call start their search from startPoint, which only 1x1 cards move
        // forward.
        startPoint = matrix.getNextPagingIndex();

        if (islands != null) {
            for (Card card: islands) {
                if (card.getLocation() == null) {
                    // Islands are added as they are checked, so an island without a location
                    // throws after the earlier islands are already in the matrix.
                    throw new IllegalArgumentException("All island cards must have a preset location");
                }
                matrix.add(card.getLocation().row, card.getLocation().column, card);
            }
        }

        if (cards != null && cards.size() > 0) {
            DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Loading %d cards into the browse view matrix. Starting at index %d with element %s", cards.size(), matrix.getCount(), cards.get(0).getContentElement().getId());
            // go through each card
            for (Card card : cards) {
                // fetch its bounds.
                CardTemplate cardTemplate = card.getTemplate();
                if (cardTemplate == null) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Missing card template for card %s in collection %s.", card.getContentElement().getName(), card.getCollectionElement().getCollection().getName());
                    continue;
                }
                if (cardTemplate.isShell()) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Attempting to apply layout algorithm using shell Template: " + cardTemplate.getName());
                    continue;
                }

                int matrixSize = matrix.getWidth();
                // A template width of -1 means full width: in a 4-column matrix such a card gets
                // cardSize 4.
                int cardSize = cardTemplate.getWidth() == -1 ? matrixSize : cardTemplate.getWidth();
                if (matrixSize < cardSize) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "The card with id %s does not fit in the layout (cardSize: %d, matrixSize: %d)", card.getCollectionElement().getId(), cardSize, matrixSize);
                    continue;
                }

                // iterate over the grid
                int row = startPoint.row;
                int column = startPoint.column;

                boolean isCardAdded = false;
                // iterate over each grid position
                while (!isCardAdded) {
                    for (; column < matrix.getWidth(); column++) {
                        // if we can't fit, bomb out of the loop, call it a day
                        if (matrix.getWidth() - column < cardSize) {
                            break;
                        }

                        // check if we can fit here
                        if (matrix.canFit(row, column, card)) {
                            // if we can, add to the position, set the success flag and bomb out of here!
                            matrix.add(row, column, card);

                            isCardAdded = true;
                            break;
                        }
                    }
                    // These resets also run after a successful placement, so afterwards row is one
                    // past the card's row and column is 0.
                    column = 0;
                    row++;
                }

                // optimisation - only set the paging index if the cardSize is 1. otherwise the view may skip
                // rows.
                if (cardSize == 1 && cardTemplate.getHeight() == 1) {
                    // The paging index becomes the start of the row the 1x1 card landed in, so the
                    // next card rescans that row from column 0.
                    startPoint.row = row - 1;
                    startPoint.column = column;
                }
            }

            // Reached only when cards was non-empty; a call with islands alone adds them without
            // this notification.
            matrix.notifyApplyDone();
        }
    }
}
