package com.rennefen.capture;

import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

/** Native owner for the full-display consent request. */
public final class FullDisplayConsent {
  private static final String TAG = "FullDisplayConsent";

  private FullDisplayConsent() {}

  /**
   * On API 34 and later, requests consent configured for the default display; otherwise, or if
   * that fails, uses the framework default consent intent.
   */
  public static Intent createIntent(MediaProjectionManager manager) {
    if (manager == null) {
      throw new IllegalArgumentException("MediaProjectionManager is required");
    }
    // MediaProjectionConfig exists only from API 34, so older devices go straight to the
    // no-argument intent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // Catches Throwable so that any failure in the API 34 path, including linkage errors, falls
      // back instead of failing consent.
      try {
        MediaProjectionConfig config = MediaProjectionConfig.createConfigForDefaultDisplay();
        Intent intent = manager.createScreenCaptureIntent(config);
        Log.i(TAG, "media_projection_request_full_display");
        return intent;
      } catch (Throwable error) {
        // Fall back to the framework default consent intent.
        Log.w(TAG, "media_projection_full_display_fallback", error);
      }
    }
    // Reached below API 34, or after the full-display request failed.
    return manager.createScreenCaptureIntent();
  }
}
