/*
 * Marks a tile as installed under the operation's key and writes it to storage, without
 * downloading anything. This is the same final step as the success path of a tile download, but
 * here an SQLException from persist is not caught and leaves doWork.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.operation.Operation;

public class TileSetDownloadedOperation extends Operation<Void> {
    // -----------------------------------
    // FIELDS
    // -----------------------------------
    //

    private final Article _article;
    private final Tile _tile;

    public TileSetDownloadedOperation(final Article article, final Tile tile) {
        super(true);
        _article = article;
        _tile = tile;
    }

    @Override
    public void doWork() throws Throwable {
        // Logged before the change, so the entry appears even if persisting then fails.
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Setting tile %d downloaded for article %s", _tile.getIndex(), _article.getId());
        _tile.setInstalled(_key, true);
        _tile.persist();
    }

    @Override
    public String getThreadDescription() {
        // Unlike the download operation's description, there is no dash, e.g. "a1 tile#3".
        return _article.getId() + " tile#" + _tile.getIndex();
    }
}
