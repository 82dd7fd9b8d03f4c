/*
 * Application entry point that keeps process-wide state in static fields: the app context, the
 * current activity, the Dagger object graph with services taken from it, and a lazily loaded
 * publication reference. onCreate stores the context and the instance before calling init, so
 * static getters already work while init runs. init builds the graph, injects statics and caches
 * EntityFactory and SettingsService. It then starts delivery-endpoint setup in the background,
 * upgrades the viewer and starts analytics. getPublication and getClientSecret rely on init having
 * filled those cached services.
 */
package au.com.nordario.digital.virgindestinations;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import au.com.nordario.digital.virgindestinations.analytics.AnalyticsAppEvents;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.persistence.UpgradeHelper;
import au.com.nordario.digital.virgindestinations.utils.Version;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;

import dagger.ObjectGraph;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainApplication extends Application implements IAdobeAuthClientCredentials
{
    private static MainApplication _application;
    private static Context _context;
    /**
     * Holds whatever was last passed to setCurrentActivity, including null.
     */
    private static Activity _currentActivity;
    private static EntityFactory _entityFactory;
    private static SettingsService _settingsService;
    private ObjectGraph _graph;
    private static UnversionedReference<Publication> _publication;

    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    /**
     * Starts true for each process and changes only through setIsFirstActivityLaunch.
     */
    private static boolean _isFirstActivityLaunch = true;

    private static AtomicBoolean _hasRestrictedCollection = new AtomicBoolean(false);

    @Override
    public void onCreate()
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "App launched");
        _context = getApplicationContext();
        // Must be set before init, because the AnalyticsAppEvents constructor reached in init
        // calls getApplication().getApplicationGraph().
        _application = this;
        init();
        super.onCreate();
    }


    protected void init()
    {
        // Modules come from the overridable getModules, so a subclass can change what the graph
        // provides.
        _graph = ObjectGraph.create(getModules().toArray());
        _graph.injectStatics();
        // Cached in static fields so that static methods such as getPublication can use them
        // without going through the graph.
        _entityFactory = getApplicationGraph().get(EntityFactory.class);
        _settingsService = getApplicationGraph().get(SettingsService.class);

        // Setup delivery endpoint. Will always perform initialization in a background thread.
        BackgroundExecutor bg = getApplicationGraph().get(BackgroundExecutor.class);
        bg.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Called only for its side effect; the returned value is discarded.
                    _settingsService.getDeliveryEndpoint();
                }
                catch (IOException e)
                {
                }
            }
        });

        UpgradeHelper upgradeHelper = getApplicationGraph().get(UpgradeHelper.class);
        upgradeHelper.upgradeViewer();

        // The first lookup builds the AnalyticsAppEvents singleton, which subscribes to activity
        // lifecycle signals; activityCreated reports the launch context only on its first call.
        getApplicationGraph().get(AnalyticsAppEvents.class).activityCreated(this);

        if (isPreflight())
        {
            AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
        }
    }

    /**
     * Returns a list of module objects to be used with the ObjectGraph.create() method.
     *
     * @return The list of modules.
     */
    protected List<Object> getModules()
    {
        // The cast to Object makes Arrays.asList return List<Object>, matching the return type,
        // instead of List<ApplicationModule>.
        return Arrays.asList((Object) new ApplicationModule(this));
    }

    public static Context getAppContext()
    {
        return _context;
    }

    public static Activity getCurrentActivity()
    {
        return _currentActivity;
    }

    public static void setCurrentActivity(Activity currentActivity)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
        _currentActivity = currentActivity;
    }

    /**
     * Loads the publication once and then returns the cached value; the class-level lock keeps
     * concurrent first callers from loading it twice.
     */
    public static synchronized UnversionedReference<Publication> getPublication()
    {
        if (_publication == null)
        {
            // Database ids carry a "urn:" prefix, so a project id "abc" is looked up as "urn:abc".
            String projectId = "urn:" + _settingsService.getProjectId();

            // Synchronize database read to ensure we don't trigger multiple queries on the same database object
            synchronized (UnversionedReference.DATABASE_LOCK)
            {
                try
                {
                    _publication = UnversionedReference.getDao().queryForId(projectId);
                }
                catch (SQLException ex)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, ex, "Unable to load unversioned Publication reference from database");
                }
            }

            // Reached when no stored row exists or the query threw. A new Publication is built
            // from the plain project id and href, persisted in the background and wrapped in a
            // reference.
            if (_publication == null)
            {
                Publication tmpPublication = _entityFactory.createPublication(_settingsService.getProjectId(), _settingsService.getPublicationHref());
                tmpPublication.backgroundPersist();
                _publication = _entityFactory.getOrCreateUnversionedReference(tmpPublication.getEntityId(), tmpPublication);
            }
        }

        return _publication;
    }

    /**
     * Replaces the cached reference, so later getPublication calls return it without a database
     * query; a null argument throws at setTryAutoUpdate.
     */
    public static synchronized void setPublication(UnversionedReference<Publication> publication)
    {
        publication.setTryAutoUpdate(true);
        publication.backgroundPersist();
        _publication = publication;
    }

    public static MainApplication getApplication()
    {
        return _application;
    }

    public static String getResourceString(int id)
    {
        // Depends on the static context, so it works only after onCreate has run.
        return getAppContext().getResources().getString(id);
    }

    public ObjectGraph getApplicationGraph()
    {
        return _graph;
    }

    public static boolean getIsFirstActivityLaunch()
    {
        return _isFirstActivityLaunch;
    }

    public static void setIsFirstActivityLaunch(boolean value)
    {
        _isFirstActivityLaunch = value;
    }

    @Override
    public String getClientID()
    {
        return "YOUR_CLIENT_ID";
    }

    @Override
    public String getClientSecret()
    {
        // The returned value depends on SettingsService.isProduction, so init must have run first.
        return _settingsService.isProduction() ? "YOUR_PRODUCTION_CLIENT_SECRET" : "YOUR_STAGING_CLIENT_SECRET";
    }

    // **************************************************
    //    Build configuration helpers
    // **************************************************

    public static boolean isPreflight() {
        return "viewer".equals("preflight");
    }

    public static boolean isTablet()
    {
        // The value comes from a boolean resource, so it follows whichever resource set the device
        // configuration selects.
        return getAppContext().getResources().getBoolean(R.bool.isTablet);
    }
}
