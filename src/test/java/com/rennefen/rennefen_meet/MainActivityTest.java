/*
 * Drives MainActivity's capture keepalive channel through MeetingApp, as Dart would, and checks
 * how leases on capture kinds start, promote, resize and stop MeetingCaptureService. Robolectric
 * records a started service but never runs it, so createService builds the service from the
 * recorded intent. An acquire reply stays unanswered until that service handles its start command
 * and goes foreground. The tests check failures through the error code at the front of
 * Reply.error. tearDown destroys the activity if a test left it alive.
 */
package com.rennefen.rennefen_meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MeetingApp app = new MeetingApp();

    @After
    public void tearDown() {
        app.destroy();
    }

    private MeetingApp.Reply acquire(String kind) {
        // Sends "acquire" with a single "kind" argument and idles the main looper; the reply is
        // answered only once the service is running, or with an error.
        return app.call(MeetingApp.KEEPALIVE, "acquire", "kind", kind);
    }

    /** Android creates the service that the app asked it to start. */
    private ServiceController<MeetingCaptureService> createService() {
        // getNextStartedService consumes the intent, so every acquire that starts the service
        // needs its own createService call.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(MeetingCaptureService.class, started).create();
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void leasesPromoteTheServiceWithTheirTypes() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MeetingApp.Reply microphone = acquire("microphone");
        // The lease is not granted yet, because the service has not been created and promoted.
        assertFalse(microphone.answered);
        MeetingCaptureService service = createService().startCommand(0, 1).get();
        assertTrue(((String) microphone.value).contains(":lease:"));
        // 128 is the microphone foreground type; the camera lease ORs in 64 to give 192, and
        // releasing the microphone lease leaves 64.
        assertEquals(128, service.getForegroundServiceType());
        MeetingApp.Reply camera = acquire("camera");
        assertEquals(192, service.getForegroundServiceType());
        app.call(MeetingApp.KEEPALIVE, "release", "lease", microphone.value);
        assertEquals(64, service.getForegroundServiceType());
        app.call(MeetingApp.KEEPALIVE, "release", "lease", camera.value);
        // Releasing the last lease both leaves the foreground and stops the service.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void acquireFailsWhenHiddenUnknownUnpermittedOrNotStartedInTime() {
        // Pausing and stopping the activity makes it invisible, so acquire is refused; the
        // activity is then resumed for the remaining cases.
        app.controller.pause().stop();
        assertTrue(acquire("meetingAudio").error.startsWith("CAPTURE_ACTIVITY_NOT_VISIBLE"));
        app.controller.start().resume();
        assertTrue(acquire("screen").error.startsWith("INVALID_CAPTURE_KIND"));
        // Only "camera" fails here because this test grants no permissions, unlike the first test.
        assertTrue(acquire("camera").error.startsWith("CAPTURE_PERMISSION_DENIED"));
        MeetingApp.Reply waiting = acquire("meetingAudio");
        // No service is created, so eight seconds of main-looper time passes the wait for
        // promotion and the pending reply gets the timeout error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(waiting.error.startsWith("CAPTURE_SERVICE_TIMEOUT"));
    }

    @Test
    public void activeLeasesEndWithTheServiceOrTheirOwner() {
        MeetingApp.Reply lease = acquire("meetingAudio");
        // Destroying the running service ends its lease, and the platform reports this to Dart
        // with a "leasesEnded" call that lists the lease ids.
        createService().startCommand(0, 1).destroy();
        MethodCall ended = app.keepaliveCalls.get(0);
        assertEquals("leasesEnded", ended.method);
        assertEquals(Collections.singletonList(lease.value), ended.argument("leases"));
        assertEquals("CAPTURE_SERVICE_STOPPED", ended.argument("reason"));

        MeetingApp.Reply refused = acquire("meetingAudio");
        ServiceController<MeetingCaptureService> failing = createService();
        // startForeground throws, so the pending acquire fails and the service stops itself
        // instead of staying unpromoted.
        shadowOf(failing.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        failing.startCommand(0, 1);
        assertTrue(refused.error.startsWith("CAPTURE_FOREGROUND_PROMOTION_FAILED"));
        assertTrue(shadowOf(failing.get()).isStoppedBySelf());

        MeetingApp.Reply owned = acquire("meetingAudio");
        MeetingCaptureService service = createService().startCommand(0, 1).get();
        // Destroying the owning activity ends its leases and stops the service; the last keepalive
        // call carries that report.
        app.destroy();
        Map<?, ?> arguments = (Map<?, ?>) app.keepaliveCalls.get(app.keepaliveCalls.size() - 1).arguments;
        assertEquals(Collections.singletonList(owned.value), arguments.get("leases"));
        assertEquals("CAPTURE_OWNER_DETACHED", arguments.get("reason"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
