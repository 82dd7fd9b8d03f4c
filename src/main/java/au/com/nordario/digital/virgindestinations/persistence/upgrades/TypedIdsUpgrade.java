/*
 * Prefixes each listed id or reference column with its entity type, so a value
 * "/publication/pub/article/a1" in article.id becomes "Article::::/publication/pub/article/a1".
 * COLUMNS is walked in order and tables that do not exist are skipped. A second run changes
 * nothing, because each UPDATE only touches values that do not already start with their prefix.
 */
package au.com.nordario.digital.virgindestinations.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import au.com.nordario.digital.virgindestinations.persistence.UpgradeHelper;

/**
 * Schema 23: entity ids become typed, "&lt;Type&gt;::::&lt;selfHref&gt;" (see Entity), and so do the
 * columns that point at them. Content element ids in collectionelement keep their form here (step 25
 * types them). Rows already typed are left alone.
 */
public class TypedIdsUpgrade {
    /**
     * Table, column, type name.
     */
    private static final String[][] COLUMNS = {
        { "article", "id", "Article" },
        { "banner", "id", "Banner" },
        { "cardtemplate", "id", "CardTemplate" },
        { "collection", "id", "Collection" },
        { "layout", "id", "Layout" },
        { "publication", "id", "Publication" },
        { "collection", "layoutId", "Layout" },
        { "layoutcardtemplate", "layoutId", "Layout" },
        { "layoutcardtemplate", "cardTemplateId", "CardTemplate" },
        { "collectionelement", "collectionId", "Collection" },
        { "collectionelement", "cardTemplateId", "CardTemplate" },
        { "pagedchunk", "collectionId", "Collection" },
        { "tile", "articleId", "Article" },
    };

    public static void execute(SQLiteDatabase db) {
        for (String[] column : COLUMNS) {
            if (UpgradeHelper.tableExists(db, column[0])) {
                String prefix = column[2] + "::::";
                // The prefix is bound as a parameter and joined with ||. The NOT LIKE pattern, for
                // example "Article::::%", stops double prefixing. NULL values stay NULL, since
                // NULL NOT LIKE gives NULL and the row is not matched.
                db.execSQL("UPDATE `" + column[0] + "` SET `" + column[1] + "` = ? || `" + column[1] + "` WHERE `" + column[1] + "` NOT LIKE ?;",
                        new Object[] { prefix, prefix + "%" });
            }
        }
    }
}
