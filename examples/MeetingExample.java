import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.systemui.mediaprojection.MediaProjectionConsent;
import com.rennefen.rennefen_meet.MainActivity;
import com.rennefen.rennefen_meet.MeetingCaptureService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start with a short meeting: MainActivity runs under Robolectric, which plays Android,
 * and this example plays the app's Dart half over the Flutter stand-in's channels. A second app
 * instance, bob, joins the same channel.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingExample {
    private static final String RTC = "rennefen/aliyun_rtc";
    private static final String KEEPALIVE = "rennefen/capture_keepalive";

    @Test
    public void meeting() {
        ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        MainActivity activity = app.get();
        FlutterEngine engine = activity.getFlutterEngine();
        DartExecutor dart = engine.getDartExecutor();
        dart.listen(RTC + "/events", null, event -> System.out.println("alice event: " + event));
        dart.setDartMethodCallHandler(KEEPALIVE, (call, result) ->
                System.out.println("alice keep-alive call: " + call.method + " " + call.arguments));

        call(dart, RTC, "connect", "session", 1, "appId", "demo-app", "channel", "standup",
                "userId", "alice", "token", "000-alice", "displayName", "Alice", "speakerEnabled", true);
        ActivityController<MainActivity> bobApp = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor bob = bobApp.get().getFlutterEngine().getDartExecutor();
        bob.listen(RTC + "/events", null, event -> System.out.println("bob event: " + event));
        call(bob, RTC, "connect", "session", 1, "appId", "demo-app", "channel", "standup",
                "userId", "bob", "token", "000-bob", "displayName", "Bob", "speakerEnabled", true);

        call(dart, RTC, "microphone", "session", 1, "enabled", true);
        grantRequestedPermission(activity);
        call(dart, RTC, "camera", "session", 1, "enabled", true);
        grantRequestedPermission(activity);
        engine.getPlatformViewRegistry().createView(activity, RTC + "/video", 1, map("session", 1, "local", true));
        System.out.println("local video view opened");

        call(dart, RTC, "screen", "session", 1, "enabled", true, "sourceId", "android:system", "intent", 1);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, MediaProjectionConsent.grant());
        idle();
        call(dart, RTC, "screen", "session", 1, "enabled", false, "intent", 2);

        call(dart, RTC, "devices", "session", 1);
        call(dart, RTC, "selectDevice", "session", 1, "kind", "videoinput", "id", "0", "intent", 1);
        call(dart, RTC, "selectDevice", "session", 1, "kind", "audiooutput", "id", "Earpiece");

        String[] lease = new String[1];
        dart.invokeMethod(KEEPALIVE, "acquire", map("kind", "microphone"), printing("acquire", lease));
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(MeetingCaptureService.class, start).create().startCommand(0, 1);
        call(dart, KEEPALIVE, "release", "lease", lease[0]);

        call(bob, RTC, "disconnect");
        call(dart, RTC, "disconnect");
        bobApp.pause().stop().destroy();
        app.pause().stop().destroy();
    }

    /** Android's part: the user grants the permission that the app asked for. */
    private static void grantRequestedPermission(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        System.out.println("permission asked: " + String.join(",", names));
        shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        idle();
    }

    private static void call(DartExecutor dart, String channel, String method, Object... arguments) {
        dart.invokeMethod(channel, method, map(arguments), printing(method, new Object[1]));
        idle();
    }

    private static MethodChannel.Result printing(String method, Object[] answer) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                System.out.println(method + " -> " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println(method + " -> error " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " -> not implemented");
            }
        };
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> values = new HashMap<>();
        for (int index = 0; index + 1 < pairs.length; index += 2) values.put((String) pairs[index], pairs[index + 1]);
        return values;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
