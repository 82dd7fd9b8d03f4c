/*
 * Foreground service that advertises this device for proofing over mDNS and answers client
 * commands, driven entirely by intent actions in onStartCommand. An enable action opens a
 * ServerSocket on a free port, hands it to a listener runnable on the background executor and
 * registers a DNS-SD service with that port. A disable action unregisters, closes the socket,
 * which ends the listener's loop, and stops the service. The progress actions toggle a spinner on
 * the ongoing notification built in onCreate. _registrationListener is the running flag, and
 * onCreate must have run before any progress action touches _notificationBuilder.
 */
package au.com.nordario.digital.virgindestinations.proofing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;

/**
 * Foreground service that advertises this device for proofing over mDNS.<br>
 * 
 */
public class ProofingService extends Service
{
    /**
     * Evaluated when the class loads, so MainApplication must already have an app context at that
     * point.
     */
    static final String       PACKAGE_NAME        = MainApplication.getAppContext().getPackageName();
    static final String       CANONICAL_CLASS_NAME = ProofingService.class.getCanonicalName();
    
    private static final Set<Object> _enableProofingCallers = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    
    /**
     * Static, and assigned by ProofingService$$StaticInjection rather than by the instance
     * injection.
     */
    @Inject
    static ProofingUtils      _proofingUtils;
    
    @Inject
    BackgroundExecutor        _executor;
    @Inject
    DeviceUtils               _deviceUtils;

    /**
     * Created in onCreate and reused by the progress actions, which rely on onCreate having run
     * first.
     */
    private NotificationCompat.Builder        _notificationBuilder = null;
    /**
     * Non-null from a registerService call until stopMDnsService; start and stop both use it as
     * their guard.
     */
    private NsdManager.RegistrationListener   _registrationListener = null;
    private ServerSocket                      _serverSocket = null;
    private final String                      _deviceName;
    
    public ProofingService()
    {
        // Injection has to come first, because the next line reads _deviceUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _deviceName = _deviceUtils.getDeviceReadableName();
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        DpsLog.i(DpsLogCategory.PROOFING, "Proofing service %d created.", this.hashCode());
        
        _notificationBuilder = _proofingUtils.createNotificationBuilder(this);
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setContentTitle(getResources().getString(R.string.dps_proofing_notification_title));
        // TODO use proofing connection string instead.
        _notificationBuilder.setContentText(getResources().getString(R.string.dps_proofing_notification_text));
        _notificationBuilder.setSmallIcon(R.drawable.ic_stat_proofing);
        // Public visibility shows the full notification content on the lock screen.
        _notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        
        // Tapping the notification opens the proofing screen
        Intent cancelIntent = new Intent();
        // Targets the activity by package and class name, so the intent resolves only to
        // ProofingActivity in this app.
        cancelIntent.setClassName(PACKAGE_NAME, ProofingActivity.class.getCanonicalName());
        _notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, cancelIntent, 0));
        
        // Start this as a foreground service. This is so Android does not kill the proofing service in the background. The user should be informed if proofing is active.
        startForeground(40083, _notificationBuilder.build());
    }
    
    private void startMDnsService()
    {
        // A second enable while one is running only logs, so no second socket or registration is
        // created.
        if (_registrationListener != null)
        {
            DpsLog.w(DpsLogCategory.PROOFING, "Tried starting mDNS service before stopping previous service.");
            return;
        }
        
        try
        {
            // Find a free port.
            ServerSocket socket = new ServerSocket(0);
            // Stored before the listener starts so stopMDnsService can close it, which is what
            // ends the listener's accept loop.
            _serverSocket = socket;
            // Port 0 asked the system for a free port, so the real port is read back after
            // binding, and that value is the one advertised.
            int port = socket.getLocalPort();
            
            // "A port number of zero will let the system pick up an ephemeral port in a bind operation."
            Runnable runnable = _proofingUtils.createMDnsSocketListenerRunnable(socket, _deviceName);
            
            // The listener blocks in accept() on the executor's thread, so this call returns
            // immediately.
            _executor.execute(runnable);
            
            // Now that we have a port, advertise it.
            _registrationListener = startMDnsService(port);
        }
        catch (IOException ex)
        {
            // Only the ServerSocket constructor throws a checked exception here, before any field
            // is set, so _registrationListener stays null and a later enable can try again.
            DpsLog.e(DpsLogCategory.PROOFING, ex, "Failed to start mDNS service");
        }
    }
    
    /**
     * Registers the proofing mDNS service for the given port.
     * 
     * @param port the port that the socket listener is bound to.
     */
    private NsdManager.RegistrationListener startMDnsService(final int port)
    {
        // Create the NsdServiceInfo object, and populate it.
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        
        // The name is subject to change based on conflicts
        // with other services advertised on the same network.
        serviceInfo.setServiceName("DPS Preflight");
        
        final String PREFLIGHT_SERVICE_TYPE = "_http._tcp.";
        // Advertised as a TCP service of this type on the listener's port.
        serviceInfo.setServiceType(PREFLIGHT_SERVICE_TYPE);
        serviceInfo.setPort(port);

        // The callbacks only log; _registrationListener is set as soon as registration is
        // requested, whatever outcome is reported here.
        NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {
            
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode)
            {
                DpsLog.e(DpsLogCategory.PROOFING, "Registration Failed: %d", errorCode);
            }
            
            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode)
            {
                DpsLog.e(DpsLogCategory.PROOFING, "Un-Registration Failed: %d", errorCode);
            }
              
              @Override
              public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                  DpsLog.i(DpsLogCategory.PROOFING, "Registration Succeeded!");
              }

              @Override
              public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                  DpsLog.i(DpsLogCategory.PROOFING, "Un-Registration Succeeded!");
              }
        };
        
        NsdManager nsdManager = _proofingUtils.getNsdManager(this);
        
        // Registration completes asynchronously through the listener, and the same listener object
        // must be passed to unregisterService later, so it is returned and stored.
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener);
        
        // TODO send a toast on failure/success for device registration.
        
        return listener;
    }
    
    private void stopMDnsService()
    {
        // A disable without a prior enable only logs and leaves any socket untouched.
        if (_registrationListener == null)
        {
            DpsLog.w(DpsLogCategory.PROOFING, "Stopping mDNS service when a service was not started.");
            return;
        }
        
        NsdManager nsdManager = _proofingUtils.getNsdManager(this);
        nsdManager.unregisterService(_registrationListener);
        
        // Cleared right away, so a later enable can register again without waiting for the
        // unregister callback.
        _registrationListener = null;
        
        if (_serverSocket != null)
        {
            try
            {
                // Closing the socket makes the listener's blocked accept() throw, which ends its
                // loop.
                _serverSocket.close();
            }
            catch (IOException ex)
            {
                DpsLog.e(DpsLogCategory.PROOFING, ex, "Failed to close mDNS socket");
            }
            _serverSocket = null;
        }
    }
    
    @Override
    public void onDestroy()
    {
        // Checked here so that after a disable has already cleared the listener, destroying the
        // service does not log the not-started warning.
        if (_registrationListener != null)
        {
            stopMDnsService();
        }
        super.onDestroy();
    }
    
    /**
     * Return <code>null</code> to indicate this will not be bound to an activity.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Actions are plain strings compared exactly; anything else, including a null action,
        // reaches the final else.
        String action = intent.getAction();
        DpsLog.d(DpsLogCategory.PROOFING, "Proofing service %d received action %s", this.hashCode(), action);

        if ("dps.action.ENABLE_PROOFING".equals(action))
        {
            // Start up the mDNS service
            startMDnsService();
        }
        else if ("dps.action.DISABLE_PROOFING".equals(action))
        {
            // Unregistering before stopSelf means onDestroy finds no listener and skips a second
            // stop.
            stopMDnsService();
            
            // Terminate the service
            stopSelf();
        }
        else if ("dps.action.ENABLE_PROOFING_PROGRESS".equals(action))
        {
            // A maximum of 0 with indeterminate set to true shows a spinner instead of a bar.
            _notificationBuilder.setProgress(0, 0, true);
            
            // Update the notification
            NotificationManager  manager = _proofingUtils.getNotificationManager(this);
            // Same id as startForeground, so this replaces the ongoing notification instead of
            // posting another.
            manager.notify(40083, _notificationBuilder.build());
        }
        else if ("dps.action.DISABLE_PROOFING_PROGRESS".equals(action))
        {
            // Remove the spinner.
            _notificationBuilder.setProgress(0, 0, false);
            
            // Update the notification
            NotificationManager  manager = _proofingUtils.getNotificationManager(this);
            manager.notify(40083, _notificationBuilder.build());
        }
        else
        {
            // An unknown action only logs, and the service keeps running.
            DpsLog.e(DpsLogCategory.PROOFING, "Unhandled intent action: %s", action);
        }
        
        // After the system kills the service it is not recreated, so proofing must be enabled
        // again with a new intent.
        return START_NOT_STICKY;
    }
}
