/*
 * Brings an installed app's local state up to the current release: upgradeViewer handles app-level
 * state kept in shared preferences, and upgradeDatabase migrates the SQLite schema step by step
 * from a given schema number. upgradeViewer reads the last recorded viewer version from the
 * UpgradePrefs store and schedules up to three one-time file cleanups on the background executor.
 * When the stored version differs from the current one, it may queue device re-registration and
 * clear old device preferences, then writes the current version back. Each cleanup Runnable
 * records a boolean flag in UpgradePrefs once its deletions finish, and the matching IfNeeded
 * method reads that flag to decide whether to schedule it. All collaborators arrive through field
 * injection, so both entry points need the injected fields set before they are called.
 */
package au.com.nordario.digital.virgindestinations.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.persistence.upgrades.TypedIdsUpgrade;
import au.com.nordario.digital.virgindestinations.persistence.upgrades.UnversionedReferenceUpgrade;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory;
import au.com.nordario.digital.virgindestinations.utils.StorageUtils;
import au.com.nordario.digital.virgindestinations.utils.Version;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The object graph keeps one shared instance; the adapter builds it with the no-argument
 * constructor and only then sets the six injected fields, so none of them can be used during
 * construction.
 */
@Singleton
public class UpgradeHelper
{
	/**
	 * Source of the UpgradePrefs, DevicePrefs and EntitlementPrefs stores read and written
	 * throughout; like the other injected fields it is null until injection runs.
	 */
	@Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
	/**
	 * Used only by upgradeViewer, to queue a device re-registration when upgrading from older
	 * viewer versions.
	 */
	@Inject
	EntitlementService _entitlementService;
	/**
	 * Performs the recursive directory deletes and file lookups inside the cleanup Runnables,
	 * which run on the background executor.
	 */
	@Inject
	FileUtils _fileUtils;
	/**
	 * Runs every cleanup Runnable, so the cleanups may still be in progress after upgradeViewer
	 * has returned.
	 */
	@Inject
	BackgroundExecutor _backgroundExecutor;
	/**
	 * Supplies the external storage directories and image loader cache directories that the
	 * classic cleanup deletes.
	 */
	@Inject
	StorageUtils _storageUtils;
	/**
	 * Read only by the database step for 26, which appends its segment name to stored
	 * latestVersion values.
	 */
	@Inject
	SettingsService _settingsService;

	/**
	 * The three cleanups are checked on every call, each gated only by its own flag, so they run
	 * even when the stored version already matches. Example: no stored version and no
	 * entitlementTicket gives oldVersion 0.0.0; the classic cleanup is scheduled because 0.0.0 is
	 * below 2015.0 and no flag exists, and then the first-run branch only records 2016.4.0.
	 */
	public void upgradeViewer()
    {
        // Must equal the string written by setCurrentVersion; if the two diverged, every launch
        // would see a mismatch and repeat the upgrade branch.
        Version currentVersion = Version.fromString("2016.4.0");
        // Read before the cleanups because the classic cleanup decision depends on it; it is 0.0.0
        // when nothing was ever stored.
        Version oldVersion = this.getOldVersion();

        this.cleanUpLegacyViewerFoliosIfNeeded();
        this.cleanUpForImageDownsamplingIfNeeded();
        // Takes oldVersion because, when no cleanup state was recorded, it decides by whether the
        // app is upgrading from before 2015.0.
        this.cleanUpClassicViewerFoliosIfNeeded(oldVersion);

        if (!oldVersion.equals(currentVersion))
        {
            // A 0.0.0 version with an entitlementTicket present means an earlier install ran
            // without recording its version, so it is treated as an upgrade rather than a first
            // run.
            if (oldVersion.equals(new Version(0, 0, 0)) && !this.oldPreferencesFound())
            {
                // First run of the viewer, no upgrade step is needed.
                this.setCurrentVersion();
            }
            else
            {
                // A version below 2015.0 is also below 2016.1, so for such upgrades both this
                // block and the next one run.
                if (oldVersion.compareTo(new Version(2015, 0)) < 0)
                {
                    // Re-register the device with the entitlement service.
                    this._entitlementService.queueReregisterDevice();

                    // Clear the old device preferences.
                    SharedPreferences deviceBundle = this._sharedPreferencesFactory.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE);
                    // apply writes asynchronously, so the cleared store is not guaranteed to be on
                    // disk when this method returns.
                    deviceBundle.edit().clear().apply();
                }

                // Upgrades from 2015.0 up to, but not including, 2016.1 get only the
                // re-registration and keep their device preferences.
                if (oldVersion.compareTo(new Version(2016, 1)) < 0)
                {
                    this._entitlementService.queueReregisterDevice();
                }

                // The first-run branch records the version too, so on the next launch the versions
                // match and both branches are skipped.
                this.setCurrentVersion();
            }
        }
    }

    /**
     * Applies every schema step newer than oldVersion in ascending order, so a database at schema
     * 22 runs the blocks for 23 through 27 in turn. Blocks are cumulative and never return early;
     * newVersion does not limit which blocks run and is used only as a suffix appended to ids in
     * the step for 25. Most table changes are guarded by tableExists, because the steps for 20 and
     * 21 drop tables that later blocks would otherwise alter.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 2)
        {
            if (tableExists(db, "article"))
            {
                // The copy below uses SELECT *, so the old article table must have the same number
                // of columns in the same order as this definition, or the insert fails or puts
                // values into the wrong columns.
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                // Drop then rename replaces the table in place; the ALTER statements used in this
                // method only add columns or rename tables, so a new primary key needs a rebuilt
                // table.
                db.execSQL("DROP TABLE `article`;");
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }
            if (tableExists(db, "otherfoliopart"))
            {
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }
            // IF EXISTS keeps this unguarded drop from failing when the table is already absent.
            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }

        if (oldVersion < 3)
        {
            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
            }
        }

        if (oldVersion < 4)
        {
            if (tableExists(db, "article"))
            {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }
            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // Sets the new column only for installed rows (installedVersion above -1): isFree
                // 1 gives 'free', isFree 0 copies entitlementType, and any other isFree value,
                // including NULL, yields NULL because the CASE has no ELSE.
                db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
            }
        }

        if (oldVersion < 5)
        {
            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }

        if (oldVersion < 6)
        {
            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                // Added columns start as NULL in existing rows, so each one is filled right after
                // it is added; here every row gets shouldPersist = 1.
                db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
                // Rows with installedVersion -1 lose their localRoot, while installed rows are
                // marked as stored on the 'internal' volume.
                db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
                db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
            }

            if (tableExists(db, "article"))
            {
                db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }

            if (tableExists(db, "section"))
            {
                db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }

            if (tableExists(db, "otherfoliopart"))
            {
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }

        // A database below 20 loses all these tables here, including the columns the earlier steps
        // just added, so the guarded steps below skip them.
        if (oldVersion < 20)
        {
            db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
            db.execSQL("DROP TABLE IF EXISTS `folio`;");
            db.execSQL("DROP TABLE IF EXISTS `article`;");
            db.execSQL("DROP TABLE IF EXISTS `section`;");
            db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
            db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
            db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
            db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
            db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `subscription`;");
        }

        // article is dropped again here because a database at exactly 20 skips the previous block.
        if (oldVersion < 21)
        {
            db.execSQL("DROP TABLE IF EXISTS `article`;");
            db.execSQL("DROP TABLE IF EXISTS `banner`;");
            db.execSQL("DROP TABLE IF EXISTS `cardtemplate`;");
            db.execSQL("DROP TABLE IF EXISTS `collection`;");
            db.execSQL("DROP TABLE IF EXISTS `collectionelement`;");
            db.execSQL("DROP TABLE IF EXISTS `layout`;");
            db.execSQL("DROP TABLE IF EXISTS `layoutcardtemplate`;");
            db.execSQL("DROP TABLE IF EXISTS `publication`;");
            db.execSQL("DROP TABLE IF EXISTS `pagedchunk`;");
            db.execSQL("DROP TABLE IF EXISTS `tile`;");
        }

        if (oldVersion < 22)
        {
            // Rewrites contentHref from manifestHref for every article row that has one; see
            // updateContentHref.
            this.updateContentHref(db);
        }

        if (oldVersion < 23)
        {
            TypedIdsUpgrade.execute(db);
            UnversionedReferenceUpgrade.execute(db);

            // Add collection pin state and allowDownload columns
            if (tableExists(db, "collection"))
            {
                // pinState starts at 0 and allowDownload at 1 for every existing collection row.
                db.execSQL("ALTER TABLE `collection` ADD `pinState` INTEGER;");
                db.execSQL("UPDATE `collection` SET `pinState` = 0;");

                db.execSQL("ALTER TABLE `collection` ADD `allowDownload` SMALLINT;");
                db.execSQL("UPDATE `collection` SET `allowDownload` = 1;");
            }
        }

        if (oldVersion < 24)
        {
            // Add collection cleanup and download columns
            if (tableExists(db, "collection"))
            {
                // lastAccessedTime and downloadFlags start at 0; tempRoot, localStorageId and
                // localRoot are set to NULL, which is also the value new columns already hold.
                db.execSQL("ALTER TABLE `collection` ADD `lastAccessedTime` BIGINT;");
                db.execSQL("UPDATE `collection` SET `lastAccessedTime` = 0;");

                db.execSQL("ALTER TABLE `collection` ADD `tempRoot` BLOB;");
                db.execSQL("UPDATE `collection` SET `tempRoot` = NULL;");

                db.execSQL("ALTER TABLE `collection` ADD `localStorageId` VARCHAR;");
                db.execSQL("UPDATE `collection` SET `localStorageId` = NULL;");

                db.execSQL("ALTER TABLE `collection` ADD `localRoot` BLOB;");
                db.execSQL("UPDATE `collection` SET `localRoot` = NULL;");

                db.execSQL("ALTER TABLE `collection` ADD `downloadFlags` INTEGER;");
                db.execSQL("UPDATE `collection` SET `downloadFlags` = 0;");
            }

            // Clear Glide image caches
            DiskCache.Factory diskCacheFactory = new InternalCacheDiskCacheFactory(MainApplication.getAppContext());
            // Builds the Glide disk cache over the app's internal cache directory so that clear()
            // can empty it; this runs on the calling thread, inside the migration.
            DiskCache diskCache = diskCacheFactory.build();
            diskCache.clear();
        }

        if (oldVersion < 25)
        {
            // Add ad importance columns.
            if (tableExists(db, "article"))
            {
                // Added without a default, so existing rows keep NULL for both.
                db.execSQL("ALTER TABLE `article` ADD `importance` VARCHAR;");
                db.execSQL("ALTER TABLE `article` ADD `advertiser` VARCHAR;");
            }
            if (tableExists(db, "banner"))
            {
                db.execSQL("ALTER TABLE `banner` ADD `importance` VARCHAR;");
            }

            if (tableExists(db, "collection"))
            {
                // Add a column to hold restricted content metadata.
                db.execSQL("ALTER TABLE `collection` ADD `restrictedContentMetadataMap` BLOB;");
                db.execSQL("UPDATE `collection` SET `restrictedContentMetadataMap` = NULL;");
                // Derive the latest version from the id and append the version onto collection IDs.
                db.execSQL("UPDATE `collection` SET `latestVersion` = SUBSTR(`id`, 15) WHERE `latestVersion` IS NULL;");
                // Example: with newVersion 27 an id X becomes X-27. This must run after the
                // latestVersion update above, which reads the unsuffixed id; SUBSTR is 1-based, so
                // that update takes the id from its 15th character onward, and only where
                // latestVersion was NULL.
                db.execSQL("UPDATE `collection` SET `id` = `id` || '-" + newVersion + "';");
            }
            if (tableExists(db, "collectionelement"))
            {
                // Element rows get the same suffix so their collectionId still matches the renamed
                // collection ids.
                db.execSQL("UPDATE `collectionelement` SET `collectionId` = `collectionId` || '-" + newVersion + "';");
                db.execSQL("UPDATE `collectionelement` SET `contentElementType` = 'FILTERED_COLLECTION' WHERE `contentElementType` = 'VIEW';");
                // Example: an ARTICLE element with contentElementId a1 becomes Article::::a1;
                // BANNER rows get the Banner:::: prefix in the same way.
                db.execSQL("UPDATE `collectionelement` SET `contentElementId` = 'Article::::' || `contentElementId` WHERE `contentElementType` = 'ARTICLE';");
                db.execSQL("UPDATE `collectionelement` SET `contentElementId` = 'Banner::::' || `contentElementId` WHERE `contentElementType` = 'BANNER';");
            }
            if (tableExists(db, "pagedchunk"))
            {
                // Same suffix as the collection ids, so paged chunks keep pointing at their
                // collection.
                db.execSQL("UPDATE `pagedchunk` SET `collectionId` = `collectionId` || '-" + newVersion + "';");
            }
            if (tableExists(db, "unversionedreference"))
            {
                // Both flags start at 0 and are then set to 1 only for references whose
                // currentVersion starts with Collection::::.
                db.execSQL("ALTER TABLE `unversionedreference` ADD `tryAutoUpdate` SMALLINT;");
                db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 0;");
                db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Collection::::%';");

                db.execSQL("ALTER TABLE `unversionedreference` ADD `forceAutoUpdate` SMALLINT;");
                db.execSQL("UPDATE `unversionedreference` SET `forceAutoUpdate` = 0;");
                db.execSQL("UPDATE `unversionedreference` SET `forceAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Collection::::%';");

                // Must run after the flag updates above, because once prefixed with Filtered the
                // value no longer matches LIKE 'Collection::::%'. Example with newVersion 27:
                // Collection::::c1 becomes FilteredCollection::::c1-27::::NO_HASH.
                db.execSQL("UPDATE `unversionedreference` SET `currentVersion` = 'Filtered' || `currentVersion` || '-" + newVersion + "' || '::::NO_HASH' WHERE `currentVersion` LIKE 'Collection::::%';");
                // latestVersion is matched by its own pattern, so a row whose currentVersion
                // matched but whose latestVersion did not keeps latestVersion unchanged.
                db.execSQL("UPDATE `unversionedreference` SET `latestVersion` = 'Filtered' || `latestVersion` || '-" + newVersion + "' || '::::NO_HASH' WHERE `latestVersion` LIKE 'Collection::::%';");
            }

            // Moving the local data must come after the id suffixing above, so the copied ids
            // carry the suffix, and before collection is rebuilt below, which discards those
            // columns.
            if (tableExists(db, "collection"))
            {
                // Create a separate table for the filtered collection local data.
                db.execSQL("CREATE TABLE `filteredcollectiondata` (`collectionId` VARCHAR , `pinState` INTEGER , `lastAccessedTime` BIGINT , `tempRoot` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , `downloadFlags` INTEGER , `visibilityMap` BLOB , `visibilityHash` VARCHAR , PRIMARY KEY (`collectionId`) );");
                // id is copied into collectionId; visibilityMap and visibilityHash are not copied
                // and are set to NULL just below.
                db.execSQL("INSERT INTO 'filteredcollectiondata' (`collectionId`, `pinState`, `lastAccessedTime`, `tempRoot`, `localStorageId`, `localRoot`, `downloadFlags`) SELECT `id`, `pinState`, `lastAccessedTime`, `tempRoot`, `localStorageId`, `localRoot`, `downloadFlags` FROM `collection`;");
                // Example: a collection id X-27 becomes FilteredX-27::::NO_HASH.
                db.execSQL("UPDATE `filteredcollectiondata` SET `collectionId` = 'Filtered' || `collectionId` || '::::NO_HASH';");
                db.execSQL("UPDATE `filteredcollectiondata` SET `visibilityMap` = NULL;");
                db.execSQL("UPDATE `filteredcollectiondata` SET `visibilityHash` = NULL;");

                // Recreate the collection table without the local data columns.
                db.execSQL("CREATE TABLE `collection_temp` (`openTo` VARCHAR , `allowDownload` SMALLINT , `horizontalNavigation` SMALLINT , `layoutId` VARCHAR , `cardMatrix` BLOB , `readingPosition` VARCHAR , `findElementHref` VARCHAR , `backgroundHref` BLOB , `openCount` INTEGER , `restrictedContentMetadataMap` BLOB , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , `importance` VARCHAR , `advertiser` VARCHAR , PRIMARY KEY (`id`) );");
                // Copies the shared columns by name; importance and advertiser are not in the
                // list, so they are NULL in every copied row.
                db.execSQL("INSERT INTO `collection_temp` (`openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`) SELECT `openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from `collection`;");
                db.execSQL("DROP TABLE `collection`;");
                db.execSQL("ALTER TABLE `collection_temp` RENAME TO `collection`;");
            }
        }

        if (oldVersion < 26)
        {
            // 1. Append the device segment query parameter to the manifest URL
            if (tableExists(db, "publication"))
            {
                // The ? is a bound parameter, so the segment name is passed as data rather than
                // spliced into the SQL text. Every publication row gets ?deviceSegment= appended,
                // whatever its current value.
                db.execSQL("UPDATE `publication` SET `latestVersion` = `latestVersion` || ?;", new Object[]
                            { "?deviceSegment=" + this._settingsService.getSegmentName() });
            }
            if (tableExists(db, "collection"))
            {
                // Inside the quoted pattern '%?%' the question mark is a literal character, not a
                // placeholder, so one bind argument fills the single ?. Example with segment S:
                // m?a=1 becomes m?a=1&deviceSegment=S here, and m becomes m?deviceSegment=S in the
                // next statement. The order matters: rows changed here still contain ? and are
                // skipped by NOT LIKE below, while in reverse order rows without ? would be given
                // both parameters.
                db.execSQL("UPDATE `collection` SET `latestVersion` = `latestVersion` || ? WHERE `latestVersion` LIKE '%?%';", new Object[]
                            { "&deviceSegment=" + this._settingsService.getSegmentName() });
                db.execSQL("UPDATE `collection` SET `latestVersion` = `latestVersion` || ? WHERE `latestVersion` NOT LIKE '%?%';", new Object[]
                            { "?deviceSegment=" + this._settingsService.getSegmentName() });
            }
            // Both tables are needed because the unpinned-collection update reads
            // filteredcollectiondata.
            if (tableExists(db, "unversionedreference") && tableExists(db, "filteredcollectiondata"))
            {
                // 2. Retry auto update for all publications.
                db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");
                // 3. Retry auto update for all unpinned collections.
                db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` IN (SELECT `collectionId` FROM `filteredcollectiondata` WHERE `pinState` == 0);");
            }
        }

        if (oldVersion < 27)
        {
            // 1. Add search resource related fields to publication table.
            if (tableExists(db, "publication"))
            {
                // isSearchEnabled starts at 0 for every existing row; searchHref stays NULL.
                db.execSQL("ALTER TABLE `publication` ADD `searchHref` VARCHAR;");
                db.execSQL("ALTER TABLE `publication` ADD `isSearchEnabled` SMALLINT;");
                db.execSQL("UPDATE `publication` SET `isSearchEnabled` = 0;");

                // This updates unversionedreference only after checking that the table exists,
                // like the guarded copy just below.
                if (tableExists(db, "unversionedreference"))
                {
                    db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");
                }
            }

            if (tableExists(db, "unversionedreference"))
            {
                db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");
            }

            // Recreate collection table.
            if (tableExists(db, "collection"))
            {
                // advertiser and importance move among the shared columns here; the copy below
                // names every column on both sides, so the different column order does not shift
                // values.
                db.execSQL("CREATE TABLE `collection_temp` (`openTo` VARCHAR , `allowDownload` SMALLINT , `horizontalNavigation` SMALLINT , `layoutId` VARCHAR , `cardMatrix` BLOB , `readingPosition` VARCHAR , `findElementHref` VARCHAR , `backgroundHref` BLOB , `openCount` INTEGER , `restrictedContentMetadataMap` BLOB , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
                db.execSQL("INSERT INTO `collection_temp` (`openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`) SELECT `openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from `collection`;");
                db.execSQL("DROP TABLE `collection`;");
                db.execSQL("ALTER TABLE `collection_temp` RENAME TO `collection`;");
            }

            // Recreate banner table.
            if (tableExists(db, "banner"))
            {
                // Change id column position.
                db.execSQL("CREATE TABLE `banner_temp` (`adType` VARCHAR , `adCategory` VARCHAR , `tapAction` VARCHAR , `webLinkUrl` VARCHAR , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
                // Both column lists name the same columns in the same order, so only the table's
                // column order changes.
                db.execSQL("INSERT INTO `banner_temp` (`adType`, `adCategory`, `tapAction`, `webLinkUrl`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`) SELECT `adType`, `adCategory`, `tapAction`, `webLinkUrl`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from `banner`;");
                db.execSQL("DROP TABLE `banner`;");
                db.execSQL("ALTER TABLE `banner_temp` RENAME TO `banner`;");
            }

            // Recreate article table.
            if (tableExists(db, "article"))
            {
                // Remove unused fields and change id column position
                db.execSQL("CREATE TABLE `article_temp` (`downloadSize` BIGINT , `lastAccessedTime` BIGINT , `hideFromBrowsePage` SMALLINT , `pages` INTEGER , `smoothScrolling` SMALLINT , `dimensions` BLOB , `formatVersion` BLOB , `tempRoot` BLOB , `localStorageId` VARCHAR , `migrated` SMALLINT , `localRoot` BLOB , `collectionData` TEXT , `contentHref` VARCHAR , `manifestHref` VARCHAR , `productIdsHref` VARCHAR , `downloadFlags` INTEGER , `accessState` VARCHAR , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
                // Only the listed columns survive; any other column in the old article table is
                // lost when the table is dropped next.
                db.execSQL("INSERT INTO `article_temp` (`downloadSize` , `lastAccessedTime` , `hideFromBrowsePage`, `pages` , `smoothScrolling`, `dimensions`, `formatVersion`, `tempRoot`, `localStorageId`, `migrated`, `localRoot`, `collectionData` , `contentHref`, `manifestHref`, `productIdsHref`, `downloadFlags`, `accessState`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`)SELECT `downloadSize` , `lastAccessedTime` , `hideFromBrowsePage`, `pages` , `smoothScrolling`, `dimensions`, `formatVersion`, `tempRoot`, `localStorageId`, `migrated`, `localRoot`, `collectionData` , `contentHref`, `manifestHref`, `productIdsHref`, `downloadFlags`, `accessState`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from `article`;");
                db.execSQL("DROP TABLE `article`;");
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            // Add new fields to the article table.
            if (tableExists(db, "article"))
            {
                // Runs after the rebuild so these columns are appended to the new table and all
                // start NULL. isTrustedContent was added in the step for 4, but the rebuild above
                // does not keep it, so adding it again here does not collide.
                db.execSQL("ALTER TABLE `article` ADD `articleText` VARCHAR;");
                db.execSQL("ALTER TABLE `article` ADD `adType` VARCHAR;");
                db.execSQL("ALTER TABLE `article` ADD `adCategory` VARCHAR;");
                db.execSQL("ALTER TABLE `article` ADD `socialSharingImageHref` BLOB;");
                db.execSQL("ALTER TABLE `article` ADD `availabilityDate` VARCHAR;");
                db.execSQL("ALTER TABLE `article` ADD `keywords` BLOB;");
                db.execSQL("ALTER TABLE `article` ADD `url` VARCHAR;");
                db.execSQL("ALTER TABLE `article` ADD `isTrustedContent` INTEGER;");
            }

            // Add new fields to the collection table.
            if (tableExists(db, "collection"))
            {
                // All five new collection columns start NULL in existing rows.
                db.execSQL("ALTER TABLE `collection` ADD `socialSharingImageHref` BLOB;");
                db.execSQL("ALTER TABLE `collection` ADD `availabilityDate` VARCHAR;");
                db.execSQL("ALTER TABLE `collection` ADD `keywords` BLOB;");
                db.execSQL("ALTER TABLE `collection` ADD `url` VARCHAR;");
                db.execSQL("ALTER TABLE `collection` ADD `isIssue` INTEGER;");
            }
        }
	}

	/**
	 * Derives contentHref by removing trimOff's length from the end of each non-null manifestHref
	 * and writes it back by id with bound parameters. Example: a/b/folio/manifest.xml has 22
	 * characters; removing the 19 characters of trimOff leaves a/b.
	 */
	private void updateContentHref(SQLiteDatabase db)
	{
		// For a database below 21, the step for 21 has just dropped article, so only a database at
		// exactly 21 reaches the loop.
		if (tableExists(db, "article"))
		{
			String trimOff = "/folio/manifest.xml";
			Cursor cursor = null;
			try
			{
				String[] columns = {
							"id", "manifestHref"
				};
				// Only id and manifestHref are requested, and they are read by index 0 and 1 in
				// the order of columns.
				cursor = db
							.query("article", columns, "manifestHref IS NOT NULL", null, null, null, null);
				while (cursor.moveToNext())
				{
					String id = cursor.getString(0);
					String manifestHref = cursor.getString(1);
					String contentHref = manifestHref.substring(0, manifestHref.length() - trimOff.length());
					db.execSQL("UPDATE `article` SET `contentHref` = ? WHERE `id` = ?;", new Object[]
								{ contentHref, id });
				}
			}
			finally
			{
				// The finally block closes the cursor even when the query or an update throws.
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
	}

	/**
	 * A stored entitlementTicket is taken as a sign that an earlier install ran, even when no
	 * viewer version was ever recorded.
	 */
	private boolean oldPreferencesFound()
    {
        SharedPreferences entitlementBundle = this._sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
        String entitlementTicket = entitlementBundle.getString("entitlementTicket", null);

        return entitlementTicket != null;
    }

    /**
     * A missing entry defaults to 0.0.0, which upgradeViewer treats as a possible first run.
     */
    private Version getOldVersion()
    {
        SharedPreferences upgradeBundle = this._sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

        return Version.fromString(upgradeBundle.getString("oldViewerVersion", "0.0.0"));
    }

    /**
     * apply commits asynchronously; the literal written here must match currentVersion in
     * upgradeViewer.
     */
    private void setCurrentVersion()
    {
        SharedPreferences upgradeBundle = this._sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor upgradeBundleEditor = upgradeBundle.edit();

        upgradeBundleEditor.putString("oldViewerVersion", "2016.4.0");
        upgradeBundleEditor.apply();
    }

    /**
     * Looks the name up in sqlite_master without filtering on type, so any schema entry with that
     * name, such as an index or view, also counts. Returns false when rawQuery returns null, and
     * closes the cursor on both the true and the false path.
     */
    public static boolean tableExists(SQLiteDatabase db, String tableName)
    {
        Cursor cursor = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]
                    { tableName });
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Held as a field so the same Runnable instance is handed to the executor each time; it reads
     * the injected fields when it runs, not when it is created, so injection must be complete
     * before it is scheduled.
     */
    Runnable _cleanUpForImageDownsampling = new Runnable()
    {
        @Override
        public void run()
        {
            SharedPreferences upgradeBundle = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
            File androidCacheDir = MainApplication.getAppContext().getCacheDir();

            // Deletes the whole external files directory and the cache directory;
            // getExternalFilesDir can return null when external storage is unavailable, and null
            // directories are skipped.
            if (externalFilesDir != null)
            {
                _fileUtils.recursiveDelete(externalFilesDir, null);
            }

            if (androidCacheDir != null)
            {
                _fileUtils.recursiveDelete(androidCacheDir, null);
            }

            SharedPreferences.Editor upgradeBundleEditor = upgradeBundle.edit();
            // The done flag is written only after the deletions, so if the process dies
            // mid-cleanup the job runs again on the next launch.
            upgradeBundleEditor.putBoolean("cleanUpForImageDownsamplingDone", true);
            upgradeBundleEditor.apply();
        }
    };

    /**
     * The flag is written by the Runnable, not here, so until that Runnable finishes, further
     * calls schedule it again.
     */
    protected void cleanUpForImageDownsamplingIfNeeded()
    {
        SharedPreferences upgradeBundle = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

        if(!upgradeBundle.getBoolean("cleanUpForImageDownsamplingDone", false))
        {
            this._backgroundExecutor.execute(this._cleanUpForImageDownsampling);
        }
    }

    /**
     * Removes only the three listed folders under the external files directory and leaves its
     * other contents.
     */
    Runnable _cleanUpLegacyFolios = new Runnable()
    {
        @Override
        public void run()
        {
            SharedPreferences upgradeBundle = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
            String[] legacyViewerFolders = {
                        ".library", ".previews", ".temp"
                        };

            for (String legacyViewerFolder : legacyViewerFolders)
            {
                // Entries that are missing or are plain files are skipped rather than deleted.
                File d = _fileUtils.createFile(externalFilesDir, legacyViewerFolder );
                if (!d.exists() || !d.isDirectory())
                {
                    continue;
                }
                _fileUtils.recursiveDelete(d, null);
            }

            SharedPreferences.Editor upgradeBundleEditor = upgradeBundle.edit();
            // Written after the loop, so an interrupted run repeats on the next launch.
            upgradeBundleEditor.putBoolean("cleanUpLegacyFoliosDone", true);
            upgradeBundleEditor.apply();
        }
    };

    /**
     * A missing flag counts as not done, so a fresh install also schedules this cleanup once.
     */
    protected void cleanUpLegacyViewerFoliosIfNeeded()
    {
        SharedPreferences upgradeBundle = this._sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

        if (!upgradeBundle.getBoolean("cleanUpLegacyFoliosDone", false))
        {
            // Perform cleanup in the background.
            this._backgroundExecutor.execute(this._cleanUpLegacyFolios);
        }
    }

    /**
     * Unlike the other cleanups, this one records false before deleting and true after, so an
     * interrupted run leaves the flag false and cleanUpClassicViewerFoliosIfNeeded schedules it
     * again.
     */
    Runnable _cleanUpClassicFolios = new Runnable()
    {
        @Override
        public void run()
        {
            SharedPreferences upgradeBundle = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor upgradeBundleEditor = upgradeBundle.edit();

            upgradeBundleEditor.putBoolean("cleanUpClassicFoliosDone", false);
            upgradeBundleEditor.apply();

            DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Clean up classic thumbnail cache and classic webviewutils related data");
            String[] folderNames = {
                        "FolioPreviewProviderCache", "webview", "webdb"
                        };
            for (String folderName : folderNames)
            {
                // getDir returns the app-private directory with this name, creating it if needed;
                // mode 0 is Context.MODE_PRIVATE.
                File d = MainApplication.getAppContext().getDir(folderName, 0);
                if (!d.exists() || !d.isDirectory())
                {
                    continue;
                }
                DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", d.toString());
                _fileUtils.recursiveDelete(d, null);
            }

            DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Clean up internal sdcard and cache directory");
            // internal sdcard
            File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
            // cache
            File androidCacheDir = MainApplication.getAppContext().getCacheDir();
            // Same null checks as the downsampling cleanup, since either directory may be
            // unavailable.
            if (externalFilesDir != null)
            {
                DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", externalFilesDir.toString());
                _fileUtils.recursiveDelete(externalFilesDir, null);
            }
            if (androidCacheDir != null)
            {
                DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", androidCacheDir.toString());
                _fileUtils.recursiveDelete(androidCacheDir, null);
            }

            DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Delete external SD card");
            // Each external storage directory is checked for null, existence and being a directory
            // before it is deleted.
            List<File> externalStorageDirs = _storageUtils.getExternalStorageDirs(null);
            for (File extDir : externalStorageDirs)
            {
                if (extDir != null && extDir.exists() && extDir.isDirectory())
                {
                    DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", extDir.toString());
                    _fileUtils.recursiveDelete(extDir, null);
                }
            }

            DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Delete Custom store images cache");
            // The image loader cache directories are filtered the same way before deletion.
            List<File> customStoreCacheDirs = _storageUtils.getAndroidUniversalImageLoaderCacheDirectories();
            for (File cacheDir : customStoreCacheDirs)
            {
                if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory())
                {
                    DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", cacheDir.toString());
                    _fileUtils.recursiveDelete(cacheDir, null);
                }
            }

            // Reuses the editor opened at the start; this second apply stores true only after
            // every delete above has returned.
            upgradeBundleEditor.putBoolean("cleanUpClassicFoliosDone", true);
            upgradeBundleEditor.apply();
        }
    };

    /**
     * Example: a fresh install has oldVersion 0.0.0 and no flag, so the cleanup is scheduled;
     * 2016.1 with no flag schedules nothing and never writes the flag, so later launches take the
     * same path.
     */
    protected void cleanUpClassicViewerFoliosIfNeeded(Version oldVersion)
    {
        // Without a recorded state, clean up only when upgrading from a version older than 2015.0;
        // otherwise, rerun the clean up if it did not complete.
        SharedPreferences upgradeBundle = this._sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        if (!upgradeBundle.contains("cleanUpClassicFoliosDone"))
        {
            if (oldVersion.compareTo(new Version(2015, 0)) < 0)
            {
                this._backgroundExecutor.execute(this._cleanUpClassicFolios);
            }
        }
        else if(!upgradeBundle.getBoolean("cleanUpClassicFoliosDone", true))
        {
            // The default true is never used here, because contains has already confirmed the key
            // exists.
            this._backgroundExecutor.execute(this._cleanUpClassicFolios);
        }
    }
}
