/*
 * Makes the ORMLite DAOs for the model. Every DAO is built over the ApplicationOpenHelper's
 * connection source, after its table has been created if missing, and is given the shared
 * ModelObjectCache. The two shorter createDao overloads both label the DAO with the class's simple
 * name and delegate to the three-argument form. clearTable pairs the table wipe with a cache clear
 * so that cached objects do not outlive their rows.
 */
package au.com.nordario.digital.virgindestinations.persistence;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the model DAOs over the application database. ApplicationOpenHelper creates no tables,
 * so each table is created here when its DAO is first made. Every DAO shares the ModelObjectCache,
 * so one row is one object and loaded objects get injected and post-constructed.
 */
@Singleton
public class PersistenceManager {
    @Inject ApplicationOpenHelper _openHelper;
    @Inject ModelObjectCache _modelObjectCache;

    @Inject
    public PersistenceManager() {
    }

    /**
     * Typed like DaoManager.createDao, so the result can be assigned or cast to the caller's DAO type.
     */
    @SuppressWarnings("unchecked")
    public <D extends Dao<T, ?>, T> D createDao(Class<T> clazz) throws SQLException {
        // The cast is unchecked, so the caller's choice of D is not verified here.
        return (D) createDao(clazz, clazz.getSimpleName());
    }

    /**
     * The id class only fixes the DAO's id type for the caller.
     */
    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
        return createDao(clazz, clazz.getSimpleName());
    }

    /**
     * @param name the entity type name, used in the log
     */
    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, String name) throws SQLException {
        ConnectionSource connectionSource = _openHelper.getConnectionSource();
        // Runs every time a DAO is made; for a table that already exists it leaves the table as it
        // is.
        TableUtils.createTableIfNotExists(connectionSource, clazz);
        Dao<T, ID> dao = DaoManager.createDao(connectionSource, clazz);
        dao.setObjectCache(_modelObjectCache);
        DpsLog.d(DpsLogCategory.DATABASE, "Created DAO for %s", name);
        return dao;
    }

    /**
     * Deletes every row of the class's table and drops its cached objects.
     */
    public <T> void clearTable(Class<T> clazz) throws SQLException {
        TableUtils.clearTable(_openHelper.getConnectionSource(), clazz);
        // Rows are cleared first, then cached objects; if the table clear throws, the cache is
        // left untouched.
        _modelObjectCache.clear(clazz);
    }
}
