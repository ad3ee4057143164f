/*
 * Checks that FullDisplayConsent.createIntent adds a media projection config extra from API 34 on,
 * and otherwise falls back to the framework's plain consent intent. The fallback is tested in two
 * ways: by lowering the reported API level, and by shadowing the config overload so that it
 * throws. Each test gets its manager from the Robolectric application, so both the real call and
 * the shadowed call go through the same system service.
 */
package com.rennefen.capture;

import static android.media.projection.MediaProjectionManager.EXTRA_MEDIA_PROJECTION_CONFIG;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FullDisplayConsentTest {
    private final MediaProjectionManager manager = RuntimeEnvironment.getApplication().getSystemService(MediaProjectionManager.class);

    @Test
    public void asksForTheDefaultDisplayFromApi34() {
        assertTrue(FullDisplayConsent.createIntent(manager).hasExtra(EXTRA_MEDIA_PROJECTION_CONFIG));
    }

    @Test
    public void usesTheFrameworkDefaultBelowApi34() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so rewriting it sends createIntent down its pre-34 branch;
        // the finally block puts the original back even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            Intent intent = FullDisplayConsent.createIntent(manager);
            assertFalse(intent.hasExtra(EXTRA_MEDIA_PROJECTION_CONFIG));
            // A non-null component shows the fallback still returns a real consent intent rather
            // than an empty one.
            assertTrue(intent.getComponent() != null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * The shadow replaces only the overload that takes a config, so the plain
     * createScreenCaptureIntent still works and the fallback can succeed.
     */
    @Test
    @Config(shadows = RejectingConfig.class)
    public void usesTheFrameworkDefaultWhenTheConfigFails() {
        Intent intent = FullDisplayConsent.createIntent(manager);
        assertFalse(intent.hasExtra(EXTRA_MEDIA_PROJECTION_CONFIG));
        assertTrue(intent.getComponent() != null);
    }

    /** A manager that fails the API 34 request. */
    @Implements(MediaProjectionManager.class)
    public static class RejectingConfig {
        @Implementation
        protected Intent createScreenCaptureIntent(MediaProjectionConfig config) {
            throw new IllegalStateException("rejected");
        }
    }
}
