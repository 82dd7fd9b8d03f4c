/*
 * Gathers the object creation and system-service lookups that ProofingService needs behind one
 * injectable singleton. The service gets its socket listener, notification builder, NsdManager and
 * NotificationManager through these calls instead of building them itself.
 */
package au.com.nordario.digital.virgindestinations.proofing;

import android.app.NotificationManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.support.v4.app.NotificationCompat;

import java.net.ServerSocket;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates and looks up the objects that ProofingService depends on.
 *
 */
@Singleton
public class ProofingUtils
{
    @Inject
    public ProofingUtils()
    {
    }
    
    /**
     * Returns a new runnable on each call; it serves the given socket until that socket is closed.
     */
    public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable(final ServerSocket socket, final String deviceName)
    {
        return new MDnsSocketListenerRunnable(socket, deviceName);
    }

    public NotificationCompat.Builder createNotificationBuilder(Context context)
    {
        return new NotificationCompat.Builder(context);
    }
    
    public NsdManager getNsdManager(Context context)
    {
        // getSystemService returns Object, so the result is cast to the requested manager type.
        return (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }
    
    public NotificationManager getNotificationManager(Context context)
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
