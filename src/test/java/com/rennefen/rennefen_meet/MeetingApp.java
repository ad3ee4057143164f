/*
 * Builds MainActivity through its full lifecycle under Robolectric and talks to its Flutter
 * engine's DartExecutor in the role of the Dart side. Each outgoing call carries a Reply that
 * records the answer. After every call, permission answer, consent answer or destroy, the main
 * looper is idled, so that work the activity posts has run before a test asserts. Traffic from the
 * platform to Dart is collected in two lists: maps from the RTC event stream, and method calls on
 * the keepalive channel. Tests call destroy when they finish; it does nothing to an activity that
 * is already destroyed.
 */
package com.rennefen.rennefen_meet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** One app under Robolectric, driven as its Dart half drives it; Robolectric plays Android. */
public final class MeetingApp {
    public static final String RTC = "rennefen/aliyun_rtc";
    public static final String KEEPALIVE = "rennefen/capture_keepalive";

    /**
     * setup runs create, start and resume, and the focus change makes the activity count as
     * focused before any call arrives.
     */
    public final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    public final MainActivity activity = controller.get();
    public final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    public final List<Map<String, Object>> events = new ArrayList<>();
    public final List<MethodCall> keepaliveCalls = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public MeetingApp() {
        // Every event on the "/events" stream is cast to a map and kept in arrival order, which
        // eventTypes and lastEvent read.
        dart.listen(RTC + "/events", null, event -> events.add((Map<String, Object>) event));
        // Keepalive calls from the platform are only recorded; their results are never answered.
        dart.setDartMethodCallHandler(KEEPALIVE, (call, result) -> keepaliveCalls.add(call));
    }

    public Reply connect(String channel, String user) {
        // For example, connect("c", "u") sends session 1, channel "c", userId "u" and token
        // "000u", with the speaker on.
        return call(RTC, "connect", "session", 1, "appId", "app", "channel", channel, "userId", user,
                "token", "000" + user, "speakerEnabled", true);
    }

    /** Dart's invokeMethod on the plug-in's channel, then the main looper runs what was posted. */
    public Reply rtc(String method, Object... arguments) {
        return call(RTC, method, arguments);
    }

    public Reply call(String channel, String method, Object... arguments) {
        Reply reply = new Reply();
        // The arguments go as a map built from key/value pairs, and the Reply receives whatever
        // the handler answers.
        dart.invokeMethod(channel, method, map(arguments), reply);
        idle();
        return reply;
    }

    /** Android's permission dialog answers the app's last request. */
    public void answerPermission(int... grants) {
        // The permission request is the activity's next activity started for result, and the
        // requested names come from its extra.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Only the first grant code decides whether all requested names are granted in the shadow
        // application.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, grants.length > 0 ? names : new String[0])
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
        idle();
    }

    /** The screen-capture consent screen answers the app's last request. */
    public void answerConsent(int resultCode, Intent data) {
        shadowOf(activity).receiveResult(
                shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
        idle();
    }

    public List<String> eventTypes() {
        List<String> types = new ArrayList<>();
        for (Map<String, Object> event : events) types.add((String) event.get("type"));
        return types;
    }

    public Map<String, Object> lastEvent(String type) {
        // The search runs from the newest event, so the latest event of that type wins; the method
        // returns null when none matches.
        for (int index = events.size() - 1; index >= 0; index--) {
            if (type.equals(events.get(index).get("type"))) return events.get(index);
        }
        return null;
    }

    public void destroy() {
        // The check lets tearDown run after a test that already destroyed the app.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        idle();
    }

    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> values = new HashMap<>();
        // Even positions are keys and odd positions are values; a trailing key with no value is
        // dropped and a repeated key keeps its last value, so map("a", 1, "b") gives {a=1}.
        for (int index = 0; index + 1 < pairs.length; index += 2) values.put((String) pairs[index], pairs[index + 1]);
        return values;
    }

    public static void idle() {
        // This runs the tasks that are due now, without advancing the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Dart receives for one call. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String error;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Any of the three callbacks sets answered; errors read as "code: message", so tests
            // can match the code with startsWith.
            answered = true;
            error = errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            answered = true;
            error = "notImplemented";
        }
    }
}
