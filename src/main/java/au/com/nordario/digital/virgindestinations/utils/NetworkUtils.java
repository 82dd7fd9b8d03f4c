/*
 * Tracks whether the device has an active, connected network and announces each change through a
 * PropertyChange signal. A connectivity broadcast receiver is registered only while at least one
 * requester is monitoring. The constructor hooks the application's activity lifecycle, so each
 * activity is added on resume and removed on pause. Every update, from the receiver or from a
 * manual call, goes through updateNetworkInfo, which compares the new NetworkInfo field by field
 * with the stored one before it changes state and dispatches. isOnline answers from the cached
 * flag while monitoring is active and asks the system directly otherwise. The monitor set and the
 * cached state are read and written inside methods synchronized on the instance.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.signal.PropertyChange;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Checks a number of things about the phone network.
 */
@Singleton
public class NetworkUtils {

    /**
     * The application context, so the receiver registration is not tied to any single activity.
     */
    private Context _context;

    /**
     * isOnline reads this only while the monitor set is non-empty, because nothing refreshes it
     * otherwise.
     */
    private boolean _isConnected = false;

    /**
     * The last NetworkInfo seen; null before the first update or when there is no active network.
     */
    private NetworkInfo _networkInfo = null;

    /**
     * Requesters that are currently monitoring; because this is a set, a requester added twice
     * counts once.
     */
    private final Set<Object> _networkMonitors = new HashSet<>();

    private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;

    /** Connectivity manager, obtained on first network info update. */
    private ConnectivityManager _connectivityManager;

    /**
     * On every connectivity broadcast this ignores the intent's extras and reads the active
     * network again from the system.
     */
    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            updateNetworkInfo(cm.getActiveNetworkInfo());
        }
    };

    @Inject
    public NetworkUtils(SignalFactory signalFactory, Application app) {
        _context = app;

        // Only resume and pause are handled, so an activity monitors the network exactly while it
        // is resumed.
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                monitorNetworkState(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                stopMonitoringNetworkState(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

        };

        app.registerActivityLifecycleCallbacks(callbacks);

        _networkChangedSignal = signalFactory.<PropertyChange<NetworkUtils>>createSignal();
    }

    /**
     * Call this method to register a requester to be notified of when network connectivity is stopped/started.
     * Normally an activity would monitor its network state while it is resumed, generally in onResume().
     */
    public synchronized void monitorNetworkState(Object requester) {
        // The receiver is registered only when the set goes from no monitors to one. State is
        // refreshed at once, so the cached flag is current from the start rather than after the
        // first broadcast.
        if (_networkMonitors.isEmpty()) {
            DpsLog.d(DpsLogCategory.NETWORK, "Registering receiver to monitor network state.");
            _context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            updateNetworkInfo();
        }

        // A repeated resume of the same requester leaves the set unchanged.
        if (_networkMonitors.add(requester)) {
            DpsLog.d(DpsLogCategory.NETWORK, "Object added to monitor network state: %s", requester);
        }
    }

    /**
     * Call this method to unregister the given activity if it's currently registered.
     * Normally you would stop monitoring in onPause().
     */
    public synchronized void stopMonitoringNetworkState(Object requester) {
        // The check runs before removal, while the size still counts this requester. With
        // activities A and B monitoring, pausing A keeps the receiver and pausing B unregisters
        // it. An unknown requester changes nothing.
        if (_networkMonitors.size() == 1 && _networkMonitors.contains(requester)) {
            DpsLog.d(DpsLogCategory.NETWORK, "Unregistering receiver that monitors network state.");
            _context.unregisterReceiver(_connectivityReceiver);
        }

        if (_networkMonitors.remove(requester)) {
            DpsLog.d(DpsLogCategory.NETWORK, "Object no longer needs to monitor network state: %s", requester);
        }
    }

    /**
     * Call this method whenever you like to manually get the latest update on the phone's network info.
     */
    public void updateNetworkInfo() {
        // Queries through the application context and passes the result to the synchronized
        // overload, so every state change takes one path.
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        updateNetworkInfo(cm.getActiveNetworkInfo());
    }

    /**
     * Standardized method to update network info and log changes.
     */
    synchronized void updateNetworkInfo(NetworkInfo newNetworkInfo) {
        // Make sure we have a valid connectivity manager.
        if (_connectivityManager == null) {
            // Used only for the metered flag in the log below.
            _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        boolean isConnectedChanged = false;
        // Captured before any overwrite so the change event can carry the previous value.
        NetworkInfo oldNetworkInfo = _networkInfo;

        // Differing infos replace the stored one and recompute the flag. Matching infos still
        // update the flag if it disagrees with the stored info. This covers the same NetworkInfo
        // instance being passed again after its state changed, because the identity check treats
        // it as equal.
        if (!areNetworkInfosEqual(_networkInfo, newNetworkInfo)) {
            isConnectedChanged = true;
            _networkInfo = newNetworkInfo;
            _isConnected = (_networkInfo != null && _networkInfo.isConnected());
        } else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected) {
            isConnectedChanged = true;
            _isConnected = _networkInfo.isConnected();
        }

        // Despite its name, this flag is also set when any other compared field differs, such as
        // roaming or subtype, so listeners are signalled for those changes too.
        if (isConnectedChanged) {
            if (_networkInfo != null) {
                DpsLog.d(DpsLogCategory.UTILS, "Network: %s", MoreObjects.toStringHelper(_networkInfo)
                        .add("type", _networkInfo.getTypeName())
                        .add("subtype", _networkInfo.getSubtypeName())
                        .add("extra", _networkInfo.getExtraInfo())
                        .add("state", _networkInfo.getState())
                        .add("detailedState", _networkInfo.getDetailedState())
                        .add("isAvailable", _networkInfo.isAvailable())
                        .add("isFailover", _networkInfo.isFailover())
                        .add("isRoaming", _networkInfo.isRoaming())
                        .add("reason", _networkInfo.getReason())
                        .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                        .toString());
            } else {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }

            // Built after the stored state is updated. In the flag-only case, the old and new
            // infos passed here are the same object.
            PropertyChange<NetworkUtils> propertyChange = new PropertyChange<>(this,
                    null, oldNetworkInfo, _networkInfo, this);
            _networkChangedSignal.dispatch(propertyChange);
        }
    }

    /**
     * @return True if the phone is currently connected to a network, or false if it's offline.
     */
    public synchronized boolean isOnline() {
        // With no monitors the receiver is not registered and the cached flag may be stale, so the
        // system is asked directly; that query does not update the cache.
        boolean isConnected = false;
        if (!_networkMonitors.isEmpty()) {
            isConnected = _isConnected;
        } else {
            // If we're not listening for network change, we need to get the latest state to return.
            ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            isConnected = (networkInfo != null && networkInfo.isConnected());
        }
        return isConnected;
    }

    /**
     * Listeners subscribe here to the events that updateNetworkInfo dispatches.
     */
    public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * Compares two instances of NetworkInfo and determines whether they are equal.
     * A true result would mean the structures were the same, false meaning they are different.
     */
    boolean areNetworkInfosEqual(NetworkInfo firstNetworkInfo, NetworkInfo secondNetworkInfo) {
        // The same reference, including both being null, counts as equal.
        if (firstNetworkInfo == secondNetworkInfo) {
            return true;
        }
        // If exactly one side is null, the infos are different.
        if (firstNetworkInfo == null || secondNetworkInfo == null) {
            return false;
        }
        // Compares field by field; isConnected itself is not among the compared fields.
        return (Objects.equal(firstNetworkInfo.getType(), secondNetworkInfo.getType()) &&
                Objects.equal(firstNetworkInfo.getSubtype(), secondNetworkInfo.getSubtype()) &&
                Objects.equal(firstNetworkInfo.getState(), secondNetworkInfo.getState()) &&
                Objects.equal(firstNetworkInfo.getDetailedState(), secondNetworkInfo.getDetailedState()) &&
                Objects.equal(firstNetworkInfo.isAvailable(), secondNetworkInfo.isAvailable()) &&
                Objects.equal(firstNetworkInfo.isFailover(), secondNetworkInfo.isFailover()) &&
                Objects.equal(firstNetworkInfo.isRoaming(), secondNetworkInfo.isRoaming()) &&
                Objects.equal(firstNetworkInfo.getExtraInfo(), secondNetworkInfo.getExtraInfo()) &&
                Objects.equal(firstNetworkInfo.getReason(), secondNetworkInfo.getReason()));
    }
}
