package com.rennefen.aliyunrtc;

import static com.rennefen.rennefen_meet.MeetingApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.systemui.mediaprojection.MediaProjectionConsent;
import com.ding.rtc.DingRtcAuthInfo;
import com.ding.rtc.DingRtcEngine;
import com.ding.rtc.DingRtcEngineEventListener;
import com.rennefen.rennefen_meet.MeetingApp;

import io.flutter.plugin.platform.PlatformView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RennefenAliyunRtcPluginTest {
    private static final String CAMERA = android.Manifest.permission.CAMERA;
    private final MeetingApp alice = new MeetingApp();
    private MeetingApp bob;
    /** A member of the channel whose callbacks throw while failing is set. */
    private boolean failing;

    @After
    public void tearDown() {
        failing = false;
        alice.destroy();
        if (bob != null) bob.destroy();
    }

    private DingRtcEngine engine(String channel, String user) {
        return DingRtcEngine.member(channel, user);
    }

    private void joinFailingMember(String channel) {
        DingRtcEngine member = DingRtcEngine.create(RuntimeEnvironment.getApplication(), "");
        member.setRtcEngineEventListener(new DingRtcEngineEventListener() {
            @Override
            public void onRemoteUserOffLineNotify(String id, DingRtcEngine.DingRtcUserOfflineReason reason) {
                if (failing) throw new IllegalStateException("member unreachable");
            }

            @Override
            public void onRemoteTrackAvailableNotify(String id, DingRtcEngine.DingRtcAudioTrack audio,
                                                     DingRtcEngine.DingRtcVideoTrack video) {
                if (failing) throw new IllegalStateException("member unreachable");
            }
        });
        DingRtcAuthInfo auth = new DingRtcAuthInfo();
        auth.appId = "app";
        auth.channelId = channel;
        auth.userId = "member";
        auth.token = "000member";
        member.joinChannel(auth, "member");
    }

    @Test
    public void connectJoinsAndTwoAppsMeet() {
        assertTrue(alice.connect("meet", "alice").answered);
        bob = new MeetingApp();
        bob.connect("meet", "bob");
        assertEquals(Arrays.asList("joined", "userJoined"), alice.eventTypes());
        assertEquals(Arrays.asList("joined", "userJoined"), bob.eventTypes());
        assertEquals("alice", bob.lastEvent("userJoined").get("userId"));
        assertEquals(1, alice.lastEvent("joined").get("session"));
    }

    @Test
    public void connectRefusesBadTokenAndBusyEngine() {
        MeetingApp.Reply bad = alice.rtc("connect", "session", 1, "appId", "app", "channel", "c", "userId", "u",
                "token", "001x", "speakerEnabled", true);
        assertTrue(bad.error.contains("IllegalArgumentException"));
        alice.connect("busy", "alice");
        assertTrue(alice.connect("busy", "alice").error.startsWith("busy"));
        // A join the server refuses: an error event, and the call is not joined.
        engine("busy", "alice").getRtcEngineEventListener().onJoinChannelResult(2, "busy", "alice", 0);
        idle();
        assertEquals(2, alice.lastEvent("error").get("code"));
        assertTrue(alice.rtc("devices").error.contains("IllegalStateException"));
    }

    @Test
    public void disconnectLeavesAndDestroysTheEngine() {
        alice.connect("leave", "alice");
        bob = new MeetingApp();
        bob.connect("leave", "bob");
        assertNull(alice.rtc("disconnect").error);
        assertNull(engine("leave", "alice"));
        assertEquals("alice", bob.lastEvent("userLeft").get("userId"));
    }

    @Test
    public void disconnectIsBusyWhileLeavingAndFinishesWithoutTheSdkAfterFiveSeconds() {
        alice.connect("fallback", "alice");
        // The leave result never arrives.
        engine("fallback", "alice").setRtcEngineEventListener(new DingRtcEngineEventListener() {});
        MeetingApp.Reply leaving = alice.rtc("disconnect");
        assertFalse(leaving.answered);
        assertTrue(alice.rtc("disconnect").error.startsWith("busy"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(leaving.answered);
        assertNull(leaving.error);
    }

    @Test
    public void microphoneAsksForPermissionAndPublishes() {
        alice.connect("mic", "alice");
        bob = new MeetingApp();
        bob.connect("mic", "bob");
        MeetingApp.Reply on = alice.rtc("microphone", "enabled", true);
        assertFalse(on.answered);
        alice.answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(on.answered);
        assertNull(on.error);
        assertEquals(true, bob.lastEvent("audio").get("enabled"));
        assertEquals(true, bob.lastEvent("tracks").get("audio"));
        alice.rtc("microphone", "enabled", false);
        assertEquals(false, bob.lastEvent("audio").get("enabled"));
    }

    @Test
    public void permissionDeniedCancelledAndBusy() {
        alice.connect("perm", "alice");
        MeetingApp.Reply denied = alice.rtc("camera", "session", 1, "enabled", true);
        assertTrue(alice.rtc("microphone", "enabled", true).error.startsWith("permission_busy"));
        alice.answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(denied.error.startsWith("permission_denied"));
        MeetingApp.Reply dismissed = alice.rtc("camera", "session", 1, "enabled", true);
        alice.answerPermission();
        assertTrue(dismissed.error.startsWith("permission_denied"));
        MeetingApp.Reply cancelled = alice.rtc("microphone", "enabled", true);
        alice.rtc("microphone", "enabled", false);
        assertTrue(cancelled.error.startsWith("cancelled"));
    }

    @Test
    public void cameraPublishesAndIsUndoneWhenThePreviewFails() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        alice.connect("cam", "alice");
        bob = new MeetingApp();
        bob.connect("cam", "bob");
        assertNull(bob.rtc("camera", "session", 1, "enabled", true).error);
        assertEquals(true, alice.lastEvent("tracks").get("video"));
        // Bob's engine holds the phone's one camera.
        assertTrue(alice.rtc("camera", "session", 1, "enabled", true).error.contains("SDK code"));
        assertEquals(false, bob.lastEvent("video").get("enabled"));
        assertEquals(null, bob.lastEvent("tracks"));
        bob.rtc("camera", "session", 1, "enabled", false);
        assertNull(alice.rtc("camera", "session", 1, "enabled", true).error);
        assertEquals(true, bob.lastEvent("tracks").get("video"));
    }

    private MeetingApp.Reply startScreen(long intent) {
        return alice.rtc("screen", "session", 1, "enabled", true, "sourceId", "android:system", "intent", intent);
    }

    @Test
    public void screenShareStartsAfterConsentAndStops() {
        alice.connect("screen", "alice");
        bob = new MeetingApp();
        bob.connect("screen", "bob");
        MeetingApp.Reply start = startScreen(1);
        alice.answerConsent(Activity.RESULT_OK, MediaProjectionConsent.grant());
        assertEquals(MeetingApp.map("session", 1, "intent", 1L, "enabled", true), start.value);
        assertEquals(true, bob.lastEvent("tracks").get("screen"));
        assertTrue(startScreen(2).error.startsWith("busy"));
        MeetingApp.Reply stop = alice.rtc("screen", "session", 1, "enabled", false, "intent", 3);
        assertEquals(false, ((Map<?, ?>) stop.value).get("enabled"));
        assertEquals(false, bob.lastEvent("tracks").get("screen"));
        assertFalse(engine("screen", "alice").isScreenSharePublished());
    }

    @Test
    public void screenShareDeniedTimedOutAndStoppedOutsideThePlugin() {
        alice.connect("screen2", "alice");
        MeetingApp.Reply denied = startScreen(1);
        alice.answerConsent(Activity.RESULT_CANCELED, null);
        assertTrue(denied.error.startsWith("screen_denied"));
        assertEquals("screen_denied", alice.lastEvent("screenError").get("reason"));
        MeetingApp.Reply late = startScreen(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(late.error.startsWith("screen_timeout"));
        Intent grant = MediaProjectionConsent.grant();
        startScreen(3);
        alice.answerConsent(Activity.RESULT_OK, grant);
        // The user stops sharing from the system's screen-capture chip.
        MediaProjectionConsent.projection(grant).stop();
        idle();
        Map<String, Object> stopped = alice.lastEvent("localScreen");
        assertEquals(false, stopped.get("enabled"));
        assertEquals(3L, stopped.get("screenIntent"));
    }

    @Test
    public void disconnectKeepsTheEngineWhenTheScreenStopIsUnconfirmed() {
        alice.connect("unconfirmed", "alice");
        joinFailingMember("unconfirmed");
        startScreen(1);
        alice.answerConsent(Activity.RESULT_OK, MediaProjectionConsent.grant());
        failing = true;
        assertTrue(alice.rtc("disconnect").error.startsWith("screen_stop_unconfirmed"));
        assertNotNull(engine("unconfirmed", "alice"));
        failing = false;
        assertNull(alice.rtc("disconnect").error);
        DingRtcEngine.member("unconfirmed", "member").destroy();
    }

    @Test
    public void speakerSetsPlayoutVolumeAndRefusesAStaleSession() {
        alice.connect("speaker", "alice");
        alice.rtc("speaker", "session", 1, "enabled", false);
        assertEquals(0, engine("speaker", "alice").getPlayoutVolume());
        alice.rtc("speaker", "session", 1, "enabled", true);
        assertEquals(100, engine("speaker", "alice").getPlayoutVolume());
        assertTrue(alice.rtc("speaker", "session", 2, "enabled", false).error.startsWith("cancelled"));
    }

    @Test
    public void cameraFacingSwitchesTheLiveCameraWithIncreasingIntents() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        alice.connect("facing", "alice");
        alice.rtc("camera", "session", 1, "enabled", true);
        assertEquals("back", alice.rtc("cameraFacing", "session", 1, "facing", "back", "intent", 1).value);
        assertEquals("0", engine("facing", "alice").getCurrentCameraID());
        assertNotNull(alice.rtc("cameraFacing", "session", 1, "facing", "front", "intent", 1).error);
        assertEquals("0", engine("facing", "alice").getCurrentCameraID());
    }

    @Test
    public void devicesAreListedAndSelected() {
        alice.connect("devices", "alice");
        List<?> devices = (List<?>) alice.rtc("devices").value;
        assertEquals(4, devices.size());
        assertTrue(devices.contains(MeetingApp.map("id", "Earpiece", "label", "Earpiece", "kind", "audiooutput")));
        assertEquals("back", alice.rtc("selectDevice", "session", 1, "kind", "videoinput", "id", "0", "intent", 1).value);
        assertEquals("0", engine("devices", "alice").getCurrentCameraID());
        alice.rtc("selectDevice", "session", 1, "kind", "audiooutput", "id", "Earpiece");
        assertEquals(DingRtcEngine.DingRtcAudioRouteType.Earpiece, engine("devices", "alice").getAudioRouteType());
        assertTrue(alice.rtc("selectDevice", "session", 1, "kind", "videoinput", "id", "7", "intent", 2)
                .error.contains("IllegalArgumentException"));
    }

    @Test
    public void networkEventsReachDartAndAnOldEnginesEventsAreDropped() {
        alice.connect("net", "alice");
        DingRtcEngineEventListener sdk = engine("net", "alice").getRtcEngineEventListener();
        sdk.onConnectionLost();
        sdk.onConnectionRecovery();
        sdk.onNetworkQualityChanged("", DingRtcEngine.DingRtcNetworkQuality.DingRtcNetworkPoor,
                DingRtcEngine.DingRtcNetworkQuality.DingRtcNetworkGood);
        sdk.onNetworkQualityChanged("bob", DingRtcEngine.DingRtcNetworkQuality.DingRtcNetworkPoor, null);
        DingRtcEngine.DingRtcQualityReport report = new DingRtcEngine.DingRtcQualityReport();
        report.rttMs = 42;
        sdk.onQualityReport(report);
        sdk.onChannelRemainingTimeNotify(61);
        sdk.onChannelRemainingTimeNotify(60);
        sdk.onOccurError(7, "x");
        sdk.onBye(2);
        sdk.onLeaveChannelResult(0, new DingRtcEngine.DingRtcStats());
        idle();
        assertEquals(Arrays.asList("joined", "reconnecting", "reconnected", "qualityGrade", "qualityStats",
                "tokenExpiring", "error", "error", "left"), alice.eventTypes());
        assertEquals("DingRtcNetworkPoor", alice.lastEvent("qualityGrade").get("upload"));
        assertEquals(42, alice.lastEvent("qualityStats").get("rttMs"));
        alice.rtc("disconnect");
        alice.events.clear();
        sdk.onConnectionLost();
        idle();
        assertTrue(alice.events.isEmpty());
    }

    @Test
    public void videoViewBindsAndUnbindsTheEngineCanvas() {
        alice.connect("view", "alice");
        PlatformView local = alice.activity.getFlutterEngine().getPlatformViewRegistry().createView(
                alice.activity, MeetingApp.RTC + "/video", 1, MeetingApp.map("session", 1, "local", true));
        DingRtcEngine.DingRtcVideoCanvas canvas =
                engine("view", "alice").getViewConfig("", DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera);
        assertSame(((ViewGroup) local.getView()).getChildAt(0), canvas.view);
        PlatformView stale = alice.activity.getFlutterEngine().getPlatformViewRegistry().createView(
                alice.activity, MeetingApp.RTC + "/video", 2, MeetingApp.map("session", 9, "userId", "bob"));
        assertEquals(0, ((ViewGroup) stale.getView()).getChildCount());
        alice.activity.getFlutterEngine().getPlatformViewRegistry().disposeView(1);
        assertNull(engine("view", "alice").getViewConfig("", DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera));
        assertEquals(0, ((ViewGroup) local.getView()).getChildCount());
    }

    @Test
    public void destroyedActivityLeavesAndTearsDown() {
        alice.connect("gone", "alice");
        bob = new MeetingApp();
        bob.connect("gone", "bob");
        alice.destroy();
        assertEquals("left", alice.events.get(alice.events.size() - 1).get("type"));
        assertNull(engine("gone", "alice"));
        assertEquals("alice", bob.lastEvent("userLeft").get("userId"));
        assertEquals("notImplemented", alice.rtc("devices").error);
    }

    @Test
    public void failedDestroyIsRetriedAndBlocksNewEnginesUntilThen() {
        alice.connect("retire", "alice");
        joinFailingMember("retire");
        failing = true;
        alice.destroy();
        assertNotNull(engine("retire", "alice"));
        bob = new MeetingApp();
        assertTrue(bob.connect("other", "bob").error.startsWith("engine_retirement_pending"));
        failing = false;
        assertNull(bob.connect("other", "bob").error);
        assertNull(engine("retire", "alice"));
        DingRtcEngine.member("retire", "member").destroy();
    }
}
