package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager.CollectionToPin;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.operation.OperationState;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionOperationList;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.inject.Inject;

/**
 * Foreground service that manages the pin notification.
 */
public class PinNotificationService extends Service
{
    /**
     * Both constants are read when the class loads, so the application context must already exist
     * by then; they form the explicit component name that routes action intents and notification
     * taps back to this service.
     */
    static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
    static final String CANONICAL_CLASS_NAME = PinNotificationService.class.getCanonicalName();

    /**
     * Static so the static helpers below can send intents before any instance exists; it stays
     * null until the static injection runs, and those helpers fail until then.
     */
    @Inject static PinUtils _pinUtils;
    @Inject PinManager _pinManager;

    private final String NOTIFICATION_SUBTEXT;
    private final int MAX_LARGE_NOTIFICATION_LINES = 4;

    private NotificationCompat.Builder _notificationBuilder = null;
    private String _title = null;
    private long _maxProgress = 0;
    private long _currentProgress = 0;
    private List<String> _pendingCollections = null;

    public PinNotificationService()
    {
        // Field initializers and this constructor run before onCreate, so the subtext and the
        // injected manager are ready when onCreate builds the notification.
        NOTIFICATION_SUBTEXT = MainApplication.getResourceString(R.string.newsstand_notification);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        DpsLog.i(DpsLogCategory.PINNING, "Pin notification service %d created.", hashCode());
        // The builder is created once and kept for the service's life; later updates only change
        // its fields and reissue it under the same id.
        _notificationBuilder = _pinUtils.createNotificationBuilder(this);

        //don't auto-remove the notification when the user "cleared all notifications"
        _notificationBuilder.setOngoing(true);

        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        _notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        _notificationBuilder.setPriority(Notification.PRIORITY_LOW);

        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        _notificationBuilder.setTicker("");

        _notificationBuilder.setContentText(NOTIFICATION_SUBTEXT);

        //force a notification update before the service gets going
        updateOperation();

        // The id 111 must match the notify calls below so updates replace this foreground
        // notification rather than add a second one.
        startForeground(111, _notificationBuilder.build());
    }

    /**
     * Method to send intent to this service instructing it to update the contents (text, etc) of the ongoing pin notification.
     * Building and issuing this intent will result in {@link #onStartCommand(Intent, int, int)} being called.
     */
    public static void updateNotificationDisplay()
    {
        _pinUtils.sendServiceAction("dps.action.UPDATE_PIN_DISPLAY", PACKAGE_NAME, CANONICAL_CLASS_NAME);
    }

    /**
     * Method to send intent to this service instructing it to update the progress of the ongoing pin notification.
     * Building and issuing this intent will result in {@link #onStartCommand(Intent, int, int)} being called.
     */
    public static void updateNotificationProgress()
    {
        _pinUtils.sendServiceAction("dps.action.UPDATE_PIN_PROGRESS", PACKAGE_NAME, CANONICAL_CLASS_NAME);
    }

    /**
     * Updates the display of the notification to reflect the state of the collection at the top of the pinning  stack.
     */
    private void updateOperation()
    {
        // Both a missing collection and one with no operation end the service, since there is
        // nothing to show.
        final CollectionToPin collectionToPin = _pinManager.getTopPinCollection();
        final PinCollectionOperationList operation = collectionToPin == null ? null : collectionToPin.getOperation();

        if (collectionToPin == null || operation == null)
        {
            // Clearing the title makes the next run treat any collection as new and rebuild the
            // content intent and title.
            _title = null;
            stopSelf();
            DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
        }
        else
        {
            boolean shouldNotify = false;

            final OperationState operationState = operation.getState();
            switch (operationState)
            {
                case COMPLETED:
                case CANCELLED:
                case FAILED:
                    DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
                    stopSelf();
                    break;

                default:
                    // A null title is mapped to "" so the equals check below never sees null; the
                    // cached _title is null only before the first display.
                    String title = collectionToPin.collection.getTitle() == null ? "" : collectionToPin.collection.getTitle();

                    //if the title has changed then update the display
                    if (!title.equals(_title))
                    {
                        final Intent intent = _pinUtils.getNavToIntent(collectionToPin.collection);
                        intent.setClassName(PACKAGE_NAME, CANONICAL_CLASS_NAME);
                        // The tap intent goes to this service with the NAVTO action, so
                        // onStartCommand decides whether to reuse the current CollectionActivity
                        // or start one.
                        _notificationBuilder.setContentIntent(PendingIntent.getService(PinNotificationService.this, 0, intent, 0));

                        _title = title;
                        _notificationBuilder.setContentTitle(_title);
                        shouldNotify = true;
                    }

                    final Stack<CollectionToPin> pendingCollectionsClone = _pinManager.getPendingCollectionsClone();

                    //See if the backing data for the notification's inbox Stack<CollectionToPin> is different than the data behind what's displayed in the notification.
                    //If so then update the notification with the new lines to be displayed.
                    boolean stackChanged = false;
                    // The cached titles are compared by position; a different size, or no cache
                    // yet, counts as a change. TextUtils.equals treats two null titles as equal.
                    if (_pendingCollections != null && pendingCollectionsClone.size() == _pendingCollections.size())
                        for (int index = 0; index < pendingCollectionsClone.size(); index++)
                            if (!TextUtils.equals(_pendingCollections.get(index), pendingCollectionsClone.get(index).collection.getTitle()))
                                stackChanged = true;
                            else ;
                    else
                        stackChanged = true;


                    if (stackChanged)
                    {
                        _pendingCollections = new ArrayList<>();

                        for (CollectionToPin c : pendingCollectionsClone)
                            _pendingCollections.add(c.collection.getTitle());

                        final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

                        // With one pending item it is the item already in the title, so the inbox
                        // style gets no lines and no summary.
                        if (_pendingCollections.size() > 1)
                        {
                            style.setSummaryText(NOTIFICATION_SUBTEXT);

                            //Start with what would be the second to last item in the list because the top item has aleady been displayed.
                            //Go backwards since that's the way the stack indices are ordered.
                            //Show at most MAX_LARGE_NOTIFICATION_LINES of the waiting items.
                            final int startingIndex = _pendingCollections.size() - 1 - MAX_LARGE_NOTIFICATION_LINES;
                            final int minimumIndex = Math.max(0, startingIndex);
                            for (int currIndex = _pendingCollections.size() - 2; currIndex >= minimumIndex; currIndex--)
                                style.addLine(_pendingCollections.get(currIndex));

                            // A minimumIndex of 1 means exactly index 0 is left out, so it is
                            // shown as a fifth line instead of "..."; a minimumIndex of 0 means
                            // the loop already reached index 0.
                            if (minimumIndex == 1)
                                //If only one item is left over then show it as an extra line
                                style.addLine(_pendingCollections.get(0));
                            else if (minimumIndex > 1)
                                //If more items are left over then add a "..." line
                                style.addLine("...");
                        }

                        _notificationBuilder.setStyle(style);
                        // The badge number counts every pending collection, including the one in
                        // the title.
                        _notificationBuilder.setNumber(_pendingCollections.size());

                        shouldNotify = true;
                    }

                    // This runs on every display update, even when nothing else changed, so
                    // progress carried by a display action is not lost.
                    if (updateProgress(operation))
                        shouldNotify = true;

                    if (shouldNotify)
                    {
                        // Delete the swipeable download notification for this collection while it is being downloaded.
                        _pinUtils.dismissSwipeableDownloadNotification(collectionToPin.collection);

                        final NotificationManager notificationManager = _pinUtils.getNotificationManager(this);
                        notificationManager.notify(111, _notificationBuilder.build());
                        DpsLog.d(DpsLogCategory.PINNING, "Pin notification changed. Updating pin notification with new text and state \"%s\" - \"%s\"", title, operationState);
                    }
                    break;
            }
        }
    }

    /**
     * Updates the notification's progress from the operation of the collection at the top of the pinning stack.
     */
    private void updateProgress()
    {
        final CollectionToPin collectionToPin = _pinManager.getTopPinCollection();
        final PinCollectionOperationList operation = collectionToPin == null ? null : collectionToPin.getOperation();

        if (collectionToPin == null || operation == null)
        {
            DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
            stopSelf();
        }
        else
        {
            final OperationState operationState = operation.getState();
            switch (operationState)
            {
                case COMPLETED:
                case CANCELLED:
                case FAILED:
                    DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
                    stopSelf();
                    break;

                default:
                    if (updateProgress(operation))
                    {
                        final NotificationManager notificationManager = _pinUtils.getNotificationManager(this);
                        notificationManager.notify(111, _notificationBuilder.build());
                    }
                    break;
            }
        }
    }

    /**
     * Update's the notification's progress if the {@code operation} has a progress it should be updating the notification with.
     *
     * @return {@code true} if the method made changes to the notification's progress bar.
     */
    private boolean updateProgress(final PinCollectionOperationList operation)
    {
        boolean shouldNotify = false;

        final OperationProgress progress = operation.getProgress();
        if (progress == null)
        {
            //if there's no current progress and the operation is not in a failed state then ensure the notification shows indeterminate progress
            if (operation.getState() != OperationState.FAILED && (_maxProgress != -1 || _currentProgress != -1))
            {
                _maxProgress = -1;
                _currentProgress = -1;
                _notificationBuilder.setProgress(0, 0, true);
                DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to indeterminate. %s", operation.getState());
                shouldNotify = true;
            }
        }
        else
        {
            final long maxProgress = progress.getMaxProgress();
            final long currentProgress = progress.getCurrentProgress();

            // Any change in either value reissues the notification, and equal values skip it,
            // which keeps notify calls few while progress is steady.
            if (maxProgress != _maxProgress || currentProgress != _currentProgress)
            {
                _maxProgress = maxProgress;
                _currentProgress = currentProgress;
                // The long values are cast to int for the platform API, so values above
                // Integer.MAX_VALUE wrap.
                _notificationBuilder.setProgress((int)_maxProgress, (int)_currentProgress, false);
                shouldNotify = true;
                DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to %d / %d.", _currentProgress, _maxProgress);
            }
        }

        return shouldNotify;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        //binder interface not used
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent is assumed to be non-null. With START_NOT_STICKY the system does not restart
        // the service with a null intent, and every sender here sets an action.
        String action = intent.getAction();
        DpsLog.v(DpsLogCategory.PINNING, "Pin notification service %d received action %s", hashCode(), action);

        if ("dps.action.UPDATE_PIN_DISPLAY".equals(action))
        {
            updateOperation();
        }
        else if ("dps.action.UPDATE_PIN_PROGRESS".equals(action))
        {
            updateProgress();
        }
        else if ("dps.action.NAVTO".equals(action))
        {
            final Uri navtoUri = intent.getData();
            DpsLog.d(DpsLogCategory.PINNING, "Pin notification service received %s", navtoUri);
            final Activity activity = MainApplication.getCurrentActivity();
            // Navigating inside a running CollectionActivity avoids rebuilding the task. Otherwise
            // CLEAR_TASK together with NEW_TASK starts a fresh task, which a service context needs
            // to start an activity at all.
            if (activity instanceof CollectionActivity)
            {
                DpsLog.v(DpsLogCategory.PINNING, "Current activity is a CollectionActivity. Calling navto method on it.");
                ((CollectionActivity) activity).navigateTo(navtoUri);
            }
            else
            {
                DpsLog.v(DpsLogCategory.PINNING, "Current activity is not a CollectionActivity. Starting a new activity for the navto.");
                final Intent startIntent = new Intent(this, CollectionActivity.class);
                startIntent.setAction("dps.action.NAVTO");
                startIntent.setData(navtoUri);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(startIntent);
            }
        }
        else
            DpsLog.e(DpsLogCategory.PINNING, "Unhandled intent action: %s", action);

        // If the process dies, the service is not recreated; the next pin action starts it again
        // through startService.
        return Service.START_NOT_STICKY;
    }
}
