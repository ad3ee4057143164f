import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.systemui.mediaprojection.MediaProjectionConsent;
import com.rennefen.rennefen_meet.MeetingApp;
import com.rennefen.rennefen_meet.MeetingCaptureService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start with a short meeting: MainActivity runs under Robolectric, which plays Android,
 * and MeetingApp plays the app's Dart half over the Flutter stand-in's channels. A second app
 * instance, bob, joins the same channel.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingExample {
    private static final String RTC = MeetingApp.RTC;

    private MeetingApp alice;
    private MeetingApp bob;

    @Test
    public void meeting() {
        alice = new MeetingApp();
        bob = new MeetingApp();
        print("alice", "connect", alice.rtc("connect", "session", 1, "appId", "demo-app", "channel", "standup",
                "userId", "alice", "token", "000-alice", "displayName", "Alice", "speakerEnabled", true));
        print("bob", "connect", bob.rtc("connect", "session", 1, "appId", "demo-app", "channel", "standup",
                "userId", "bob", "token", "000-bob", "displayName", "Bob", "speakerEnabled", true));

        MeetingApp.Reply microphone = alice.rtc("microphone", "session", 1, "enabled", true);
        grantRequestedPermission(alice);
        print("alice", "microphone", microphone);
        MeetingApp.Reply camera = alice.rtc("camera", "session", 1, "enabled", true);
        grantRequestedPermission(alice);
        print("alice", "camera", camera);
        alice.activity.getFlutterEngine().getPlatformViewRegistry()
                .createView(alice.activity, RTC + "/video", 1, MeetingApp.map("session", 1, "local", true));
        System.out.println("local video view opened");

        MeetingApp.Reply screen = alice.rtc("screen", "session", 1, "enabled", true, "sourceId", "android:system", "intent", 1);
        alice.answerConsent(Activity.RESULT_OK, MediaProjectionConsent.grant());
        print("alice", "screen", screen);
        print("alice", "screen", alice.rtc("screen", "session", 1, "enabled", false, "intent", 2));

        print("alice", "devices", alice.rtc("devices", "session", 1));
        print("alice", "selectDevice", alice.rtc("selectDevice", "session", 1, "kind", "videoinput", "id", "0", "intent", 1));
        print("alice", "selectDevice", alice.rtc("selectDevice", "session", 1, "kind", "audiooutput", "id", "Earpiece"));

        MeetingApp.Reply lease = alice.call(MeetingApp.KEEPALIVE, "acquire", "kind", "microphone");
        Intent start = shadowOf(alice.activity.getApplication()).getNextStartedService();
        Robolectric.buildService(MeetingCaptureService.class, start).create().startCommand(0, 1);
        print("alice", "acquire", lease);
        print("alice", "release", alice.call(MeetingApp.KEEPALIVE, "release", "lease", lease.value));

        print("bob", "disconnect", bob.rtc("disconnect"));
        print("alice", "disconnect", alice.rtc("disconnect"));
        bob.destroy();
        alice.destroy();
        print("both", "destroy", null);
    }

    /** Android's part: the user grants the permission that the app asked for. */
    private static void grantRequestedPermission(MeetingApp app) {
        Intent request = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
        System.out.println("permission asked: "
                + String.join(",", request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        app.answerPermission(PackageManager.PERMISSION_GRANTED);
    }

    /** Prints a call's reply, then the events that came with it to either app. */
    private void print(String who, String method, MeetingApp.Reply reply) {
        if (reply != null) {
            System.out.println(who + " " + method + " -> " + (reply.error != null ? "error " + reply.error : reply.value));
        }
        for (Object event : alice.events) System.out.println("alice event: " + event);
        for (Object event : bob.events) System.out.println("bob event: " + event);
        alice.events.clear();
        bob.events.clear();
    }
}
