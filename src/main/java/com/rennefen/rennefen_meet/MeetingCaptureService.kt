package com.rennefen.rennefen_meet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/** Foreground service that keeps the app's capture alive while CaptureKeepalive holds leases. */
class MeetingCaptureService : Service() {
  override fun onCreate() {
    super.onCreate()
    CaptureKeepalive.attachIfStarting(this)
  }

  override fun onStartCommand(
      intent: Intent?,
      flags: Int,
      startId: Int,
  ): Int {
    // A service that CaptureKeepalive did not adopt has no leases to keep, so it finishes.
    if (CaptureKeepalive.service === this) CaptureKeepalive.reconcile(this) else finish()
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /** The mask holds CaptureLeaseState's bits, which are ServiceInfo's foreground service types. */
  internal fun promote(mask: Int) {
    val builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          getSystemService(NotificationManager::class.java)
              ?.createNotificationChannel(
                  NotificationChannel(
                      CHANNEL_ID, "Meeting capture", NotificationManager.IMPORTANCE_LOW))
          Notification.Builder(this, CHANNEL_ID)
        } else {
          @Suppress("DEPRECATION") Notification.Builder(this)
        }
    val notification =
        builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Meeting in progress")
            .setOngoing(true)
            .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, mask)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  internal fun finish() {
    @Suppress("DEPRECATION") stopForeground(true)
    stopSelf()
  }

  override fun onDestroy() {
    // Destroyed while adopted, the service takes its leases with it.
    if (CaptureKeepalive.service === this) {
      CaptureKeepalive.service = null
      CaptureKeepalive.terminated("CAPTURE_SERVICE_STOPPED")
    }
    super.onDestroy()
  }

  private companion object {
    const val CHANNEL_ID = "meeting_capture"
    const val NOTIFICATION_ID = 1
  }
}
