package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.ViewerExceptionCode;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.glide.DpsDiskLruCacheWrapper;
import au.com.nordario.digital.virgindestinations.glide.DpsOriginalKey;
import au.com.nordario.digital.virgindestinations.image.BitmapFactory;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;
import au.com.nordario.digital.virgindestinations.utils.UiUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per graph is shared by the service's static field and every other injection point.
 */
@Singleton
public class PinUtils
{
    private final SettingsService _settingsService;
    private final BitmapFactory _bitmapFactory;

    @Inject
    public PinUtils(final SettingsService settingsService, final BitmapFactory bitmapFactory)
    {
        _settingsService = settingsService;
        _bitmapFactory = bitmapFactory;
    }

    /**
     * Sends an intent to the service specified by {@code className} with the action {@code actionString}. If this intent is
     * being sent to that service's {@code onStartCommand()} method, and that method takes actions based on intent actions,
     * then {@code actionString} should tell that method what to do.
     *
     * @param actionString - {@code String} containing the action to send to the service via an intent.
     * @param packageName - {@code String} representing this apps package name. {@link ContextWrapper#getPackageName()}
     * @param className - {@code String} representing the canonical name of the service to send the intent to. {@link Class#getCanonicalName()}
     */
    public void sendServiceAction(String actionString, String packageName, String className)
    {
        DpsLog.d(DpsLogCategory.PINNING, "Sending intent with action %s", actionString);
        Intent actionIntent = new Intent(actionString);
        // An explicit component name is set so the intent reaches only this app's service; the
        // action string tells onStartCommand what to do.
        actionIntent.setClassName(packageName, className);
        // The application context is used so callers need no Context of their own, and
        // startService creates the service first if it is not running.
        MainApplication.getAppContext().startService(actionIntent);
    }

    /**
     * Convenience method to emulate passthrough of method calls. Calls {@link NotificationCompat.Builder#Builder(Context)} and returns the result.
     */
    public NotificationCompat.Builder createNotificationBuilder(final Context context)
    {
        return new NotificationCompat.Builder(context);
    }

    /**
     * Convenience method to emulate passthrough of method calls. Calls {@link Context#getSystemService(String)} with {@link Context#NOTIFICATION_SERVICE} and
     * returns the result.
     */
    public NotificationManager getNotificationManager(final Context context)
    {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates an {@link Intent} to navigate to the provided {@link Collection}
     * @param collection - {@link Collection} that the navto Intent will navigate to.
     * @return {@link Intent} that opens the provided {@link Collection}.
     */
    public Intent getNavToIntent(final Collection collection)
    {
        // The collection name goes into the URI unencoded, so it must not contain characters that
        // change how the URI parses.
        return new Intent("dps.action.NAVTO", Uri.parse("navto://collection/" + collection.getName() + "?openTo=browsePage"));
    }

    /**
     * Shows or replaces the swipeable download {@link Notification} for a collection.
     * @param collection - the {@link Collection} the notification is about.
     * @param contentText - String containing the text that will be displayed under the notification title.
     * @param smallIcon - drawable used as the notification's small icon.
     */
    private void showDownloadNotification(Collection collection, String contentText, int smallIcon)
    {
        Context context = MainApplication.getAppContext();
        Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);

        notificationBuilder.setSmallIcon(smallIcon);

        // Sets collection cover as notification large icon
        setNotificationLargeIcon(notificationBuilder, collection);

        // Title is the collection title
        String title  = collection.getTitle() == null ? "" : collection.getTitle();
        notificationBuilder.setContentTitle(title);

        notificationBuilder.setContentText(contentText);

        // On notification click
        Intent intent = getNavToIntent(collection);
        // Taps are routed through PinNotificationService like the ongoing notification, so
        // navigation logic lives in one place.
        intent.setClassName(PinNotificationService.PACKAGE_NAME, PinNotificationService.CANONICAL_CLASS_NAME);
        // With request code 0 and equal intent filters, a PendingIntent can be shared across
        // notifications. FLAG_ONE_SHOT lets each one fire at most once.
        notificationBuilder.setContentIntent(PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT));

         // Notification can be remove on click from notification area.
        notificationBuilder.setAutoCancel(true);

        // Unique id per collection so the notification can be dismissed later
        int notificationId = collection.getEntityId().hashCode();
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }


    /**
     * Shows or replaces the {@link Notification} that appears once a download has completed.
     * @param collection - the {@link Collection} the notification is about.
     */
    public void showDownloadCompletedNotification(Collection collection)
    {
        String contentText  = MainApplication.getResourceString(R.string.Collection_Download_Completed);
        showDownloadNotification(collection, contentText, android.R.drawable.stat_sys_download_done);
    }

    /**
     * Shows or replaces the {@link Notification} that appears when a download failed because there is no internet.
     * @param collection - the {@link Collection} the notification is about.
     */
    public void showDownloadFailedNoInternetNotification(Collection collection)
    {
        String contentText  = MainApplication.getResourceString(R.string.Collection_Download_Failed_No_Internet);
        showDownloadNotification(collection, contentText, android.R.drawable.stat_sys_warning);
    }

    /**
     * Shows or replaces the {@link Notification} that appears when a download failed because content was not found.
     * @param collection - the {@link Collection} the notification is about.
     */
    public void showDownloadFailedContentNotFoundNotification(Collection collection)
    {
        String contentText  = MainApplication.getResourceString(R.string.Collection_Download_Failed_Content_Not_Found);
        showDownloadNotification(collection, contentText, android.R.drawable.stat_sys_warning);
    }

    /**
     * Dismiss the swipeable download notification for given collection.
     *
     * @param collection
     */
    public void dismissSwipeableDownloadNotification(Collection collection)
    {
        NotificationManager manager = getNotificationManager(MainApplication.getAppContext());
        manager.cancel(collection.getEntityId().hashCode());
    }

    /**
     * Set collection's cover image as download notification's large icon
     *
     * @param notificationBuilder Notification builder
     */
    private void setNotificationLargeIcon(Builder notificationBuilder, Collection collection)
    {
        File downloadFile = null;
        // 64 dp is the size the cover is decoded to for the large icon.
        int iconSize = UiUtils.dpToPx(MainApplication.getAppContext().getResources().getDisplayMetrics(), 64);

        // The hrefs are tried in list order, and the first one with a cached file wins. No network
        // fetch is made, so an uncached cover leaves the default icon.
        List<String> allHrefList = collection.getDynamicThumbnailHref().getHrefsForAllSizes();

        for(String href : allHrefList)
        {
            // create the delivery gateway url
            String url;
            try
            {
                url = _settingsService.createDeliveryUrl(collection.getId(), href);
            }
            catch (IOException e)
            {
                DpsLog.e(DpsLogCategory.PINNING, e, "Failed to create url for notification icon for collection \"%s\"", collection.getName());

                // Log the error and try the next href
                continue;
            }

            // retrieve the thumbnail image from Glide's cache
            GlideUrl glideUrl = new GlideUrl(url);
            // The key must be built the same way Glide built it when caching the original image,
            // or the lookup always misses.
            DpsOriginalKey glideCacheKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
            // The cache wrapper may be absent, and then every href counts as a miss.
            downloadFile = (DpsDiskLruCacheWrapper.get() != null) ? DpsDiskLruCacheWrapper.get().get(glideCacheKey) : null;

            // If have cached thumbnail then proceed with file object with glide cached thumbnail
            if (downloadFile != null)
            {
                DpsLog.d(DpsLogCategory.PINNING, "Found glide cached thumbnail for href %s", href);
                break;
            }
        }

        // If have cached thumbnail then just set it to download notification
        if(downloadFile != null)
        {
            Bitmap bitmap = _bitmapFactory.decodeFileWithoutBitmapPool(downloadFile, iconSize, iconSize);

            if (bitmap != null)
            {
                // Set bitmap to notification
                DpsLog.d(DpsLogCategory.PINNING, "Setting large icon to notification - width=%d, height=%d, collection=%s", bitmap.getWidth(), bitmap.getHeight(), collection.getName());
                notificationBuilder.setLargeIcon(bitmap);
            }
            else
                DpsLog.d(DpsLogCategory.PINNING, "Failed to decode bitmap for file %s", downloadFile);
        }
        else
            DpsLog.d(DpsLogCategory.PINNING, "Glide did not have a cached thumbnail to display for the download notification for collection \"%s\"", collection.getName());
    }

    public boolean isRecoverableException(final DistributionException distributionException)
    {
        final ViewerExceptionCode errorCode = distributionException.getErrorCode();
        final int responseCode              = distributionException.getResponseCode();

        // Only no network, no space, or a server error of 5xx or higher is recoverable. Other bad
        // responses, such as 4xx, and all other codes are not.
        return (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) ||
               (errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD) ||
               ((errorCode == ViewerExceptionCode.BAD_RESPONSE) && (responseCode >= 500));
    }
}
