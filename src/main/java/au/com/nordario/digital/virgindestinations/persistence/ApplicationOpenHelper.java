/*
 * Opens the app's SQLite database through OrmLite, using a fixed file name, schema version 27 and
 * a raw OrmLite config resource. The constructor allows only one instance per process, using a
 * static counter, and registers a custom data persister. onCreate builds no tables, and onUpgrade
 * passes the old and new versions to the injected UpgradeHelper.
 */
package au.com.nordario.digital.virgindestinations.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.persistence.datatypes.OperationType;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * OrmLite OpenHelper implementation for the Model persistence database.
 *
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "au.com.nordario.digital.virgindestinations.db";
    /**
     * Raising this number makes Android call onUpgrade on any existing database created with a
     * lower version.
     */
    private static final int DATABASE_VERSION = 27;

    /**
     * This counter is shared by the whole process and is not decremented after a successful
     * construction.
     */
    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    UpgradeHelper _upgradeHelper;

    @Inject
    public ApplicationOpenHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

        // The first construction goes from 0 to 1 and passes; a second goes from 1 to 2, is rolled
        // back to 1, and then throws.
        if (_instanceCount.incrementAndGet() != 1) {
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }

        // Registration comes after the instance check, so a rejected second construction never
        // registers the persister again.
        DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
    }

    @Override
    public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
        // Do nothing.
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        // This relies on field injection having finished; if the helper was built without Dagger,
        // _upgradeHelper is null here.
        _upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
    }
}
