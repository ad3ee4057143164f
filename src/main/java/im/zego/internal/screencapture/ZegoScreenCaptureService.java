package im.zego.internal.screencapture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the app in the foreground for media projection while the manager is bound to it.
 */
public class ZegoScreenCaptureService extends Service {
    private static final String CHANNEL_ID = "zego_screen_capture";
    private static final int NOTIFICATION_ID = 1001;

    private final IBinder binder = new ZegoScreenCaptureLocalBinder();
    private boolean securityException;

    public class ZegoScreenCaptureLocalBinder extends Binder {
        public ZegoScreenCaptureService getService() {
            return ZegoScreenCaptureService.this;
        }
    }

    /**
     * Goes into the foreground before the binder is handed out, so the manager can read the
     * outcome in onServiceConnected.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The SDK has no resources of its own, so the notification uses the app's icon.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Screen capture", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Screen capture").build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            securityException = false;
        } catch (SecurityException e) {
            Log.e("ScreenCapture", "startForeground failed", e);
            securityException = true;
        }
        return binder;
    }

    public boolean occurSecurityException() {
        return securityException;
    }
}
