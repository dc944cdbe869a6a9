/*
 * Runs as a started service that owns the app's ongoing foreground notification and routes its
 * actions. "show" posts the notification, and tapping it sends "close" back to this service.
 * "close" asks WhistleHelperService to resume listening and TorchHelperService to stop, then
 * removes the notification and stops. "removenotification" clears the saved state flag before
 * stopping.
 */
package com.dravilix.whistlephonefinder.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.dravilix.whistlephonefinder.R;
import com.dravilix.whistlephonefinder.prefs.AppPrefs;

public class NotificationService extends Service {

    Notification notification;
    private final String tag = "NotificationService";

    public NotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int res = START_STICKY;
        // A restart with no intent, or an intent without an action, stops the service and asks not
        // to be restarted. Any other action, matched or not, returns START_STICKY.
        if (intent == null || intent.getAction() == null) {
            stopSelf();
            res = START_NOT_STICKY;
        } else if (intent.getAction().equals("com.dravilix.whistlephonefinder.action.close")) {

            Intent whistleIntent = new Intent(this, WhistleHelperService.class);
            whistleIntent.setAction("com.dravilix.whistlephonefinder.action.stopfromnotification");

            startService(whistleIntent);

            Intent flashStopIntent = new Intent(this, TorchHelperService.class);
            flashStopIntent.setAction("com.dravilix.whistlephonefinder.action.stop");

            startService(flashStopIntent);

            stopForeground(true);
            stopSelf();


        } else if (intent.getAction().equals("com.dravilix.whistlephonefinder.action.show")) {
            showForegroundNotification();
        } else if (intent.getAction().equals("com.dravilix.whistlephonefinder.action.removenotification")) {

            AppPrefs.setState(this, false);
            stopForeground(true);
            stopSelf();
        }



        return res;
    }


    private void showForegroundNotification() {

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.status_bar_expanded_stop);
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("com.dravilix.whistlephonefinder.action.close");
        // Request code 0 and no flags; the pending intent delivers the close action to this same
        // service.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        notification = new Notification.Builder(this).build();

        notification.contentView = contentView;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.mipmap.ic_launcher;
        notification.contentIntent = pendingIntent;

        // Uses the fixed notification id 101, so a repeated "show" replaces the same notification.
        startForeground(101, notification);
    }

}
