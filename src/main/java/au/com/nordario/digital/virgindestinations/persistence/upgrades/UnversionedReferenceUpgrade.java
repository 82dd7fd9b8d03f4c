/*
 * Creates the unversionedreference table and fills it with one row per entity id from the
 * publication and collection tables, with both current and latest version set to that row's typed
 * id. It then prefixes every publicationId with "urn:". Missing tables are skipped. Because rows
 * that already have an entity id and values that already start with "urn:" are left alone, a
 * repeated run adds and changes nothing.
 */
package au.com.nordario.digital.virgindestinations.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import au.com.nordario.digital.virgindestinations.persistence.UpgradeHelper;

/**
 * Schema 23, after TypedIdsUpgrade: publications and collections are reached through
 * UnversionedReference rows keyed by entity id, holding the typed id of the current and latest
 * version (the auto-update columns come with step 25). Entities point at their publication's
 * reference, "urn:" + publication id (see Entity.postConstruct).
 */
public class UnversionedReferenceUpgrade {
    private static final String[] VERSIONED_TABLES = { "publication", "collection" };
    private static final String[] ENTITY_TABLES = { "article", "banner", "cardtemplate", "collection", "layout", "publication" };

    public static void execute(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");

        // Rows are read newest first, so the first row of each entity id, the newest version, is
        // the one kept.
        for (String table : VERSIONED_TABLES) {
            if (UpgradeHelper.tableExists(db, table)) {
                // INSERT OR IGNORE drops any later row whose entityId already has a reference,
                // whether it came from this table, an earlier table in the loop, or a previous
                // run.
                db.execSQL("INSERT OR IGNORE INTO `unversionedreference` (`entityId`, `currentVersion`, `latestVersion`) SELECT `entityId`, `id`, `id` FROM `"
                        + table + "` WHERE `entityId` IS NOT NULL ORDER BY `modified` DESC;");
            }
        }

        for (String table : ENTITY_TABLES) {
            if (UpgradeHelper.tableExists(db, table)) {
                db.execSQL("UPDATE `" + table + "` SET `publicationId` = ? || `publicationId` WHERE `publicationId` NOT LIKE ?;",
                        new Object[] { "urn:", "urn:%" });
            }
        }
    }
}
