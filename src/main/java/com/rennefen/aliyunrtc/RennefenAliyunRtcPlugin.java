/*
 * Bridges a Flutter app to the DingRtc engine. Calls on the "rennefen/aliyun_rtc" method channel
 * create one engine per Dart-supplied session number, join a channel, switch microphone, camera,
 * speaker and screen share, and list or select devices. Engine callbacks are posted to the main
 * thread and forwarded as maps on the events channel, but only while the engine and session they
 * were created for are still current. Screen share and capture permissions run as single pending
 * requests that finish through Activity result callbacks and are cancelled by disconnect or
 * activity loss. Leaving stops screen share first, then leaves the channel and destroys the
 * engine. Engines that could not be destroyed at engine detach are kept in a process-wide gate,
 * which connect retries and consults before creating another engine.
 */
package com.rennefen.aliyunrtc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.ding.rtc.DingRtcAuthInfo;
import com.ding.rtc.DingRtcEngine;
import com.ding.rtc.DingRtcEngineEventListener;
import com.rennefen.capture.FullDisplayConsent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields are not synchronized: SDK listener callbacks never touch state directly but post through
 * dispatch, so reads and writes happen on the main thread, where Flutter delivers method calls and
 * activity callbacks.
 */
public final class RennefenAliyunRtcPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener,
        PluginRegistry.ActivityResultListener {
    private static final String VIEW_TYPE = "rennefen/aliyun_rtc/video";
    /**
     * Bounds how long a screen request may wait for consent plus publish confirmation before
     * failScreenRequest reports screen_timeout.
     */
    private static final long SCREEN_TIMEOUT_MS = 30_000L;
    private static final DingRtcEngine.DingRtcVideoTrack CAMERA =
            DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera;
    private static final DingRtcEngine.DingRtcVideoTrack SCREEN =
            DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackScreen;
    /**
     * Static, so the request codes handed out are shared by every plugin instance in the process
     * and survive detach and reattach.
     */
    private static final ScreenShareRequestCodes SCREEN_REQUEST_CODES =
            ScreenShareRequestCodes.processCodes();
    /**
     * Static as well, so an engine that failed to retire under one plugin instance still blocks or
     * is retried by the next one.
     */
    private static final DetachedEngineRetirementGate DETACHED_ENGINES =
            DetachedEngineRetirementGate.process();

    private Context context;
    private Activity activity;
    private ActivityPluginBinding activityBinding;
    private MethodChannel methods;
    private EventChannel events;
    private EventChannel.EventSink sink;
    private DingRtcEngine engine;
    /**
     * Session number from the connect call; later calls must pass the same value, and every
     * dispatched callback and video slot captures it.
     */
    private int session;
    /**
     * Set just before joinChannel is attempted; disconnect calls leaveChannel only when this is
     * true.
     */
    private boolean entered;
    /**
     * True only after a join result with code 0; requireJoined gates most operations on it.
     */
    private boolean joined;
    /**
     * True from the start of disconnect until finishDisconnect returns; callbacks and permission
     * results treat it as the meeting having ended.
     */
    private boolean leaving;
    /**
     * When true, a facing change switches the live camera at once; otherwise the choice is only
     * stored for the next capture start.
     */
    private boolean cameraCapturing;
    private String desiredCameraId;
    private DingRtcEngine.DingRtcCameraDirection desiredCameraDirection =
            DingRtcEngine.DingRtcCameraDirection.CAMERA_FRONT;
    /**
     * Highest camera selection intent accepted so far; selectionIntent rejects any value that is
     * not strictly greater.
     */
    private long cameraSelectionIntent;
    /**
     * The single screen request in flight, from consent launch until publish is confirmed or
     * invalidateScreenRequest clears it.
     */
    private ScreenRequest pendingScreen;
    private boolean screenPublished;
    /**
     * Intent of the screen share that has been started or published, 0 when none; an external stop
     * reports against it.
     */
    private long activeScreenIntent;
    /**
     * Reply held by disconnect until the leave callback or the 5 second fallback reaches
     * finishDisconnect, which answers it once.
     */
    private MethodChannel.Result leaveResult;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed "local:TRACK" or "userId:TRACK"; a newer slot with the same key replaces the older
     * entry.
     */
    private final Map<String, VideoSlot> views = new HashMap<>();
    /**
     * A non-null pending() is read everywhere as an outstanding destroy: dispatch drops callbacks,
     * speaker is cancelled, and new video slots skip rendering.
     */
    private final RetryableEngineDestroy<DingRtcEngine> closingEngine =
            new RetryableEngineDestroy<>();
    private final CapturePermissionGate<MethodChannel.Result> capturePermissions =
            new CapturePermissionGate<>();
    private final ScreenShareCleanupState<DingRtcEngine> screenCleanup =
            new ScreenShareCleanupState<>();
    private final ScreenShareOperationState screenOperations =
            new ScreenShareOperationState();

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Retries retirements left from an earlier detach before this instance starts taking
        // calls.
        DETACHED_ENGINES.retryAll();
        context = binding.getApplicationContext();
        methods = new MethodChannel(binding.getBinaryMessenger(), "rennefen/aliyun_rtc");
        methods.setMethodCallHandler(this);
        events = new EventChannel(binding.getBinaryMessenger(), "rennefen/aliyun_rtc/events");
        events.setStreamHandler(this);
        binding.getPlatformViewRegistry().registerViewFactory(VIEW_TYPE, new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Override
            public PlatformView create(Context context, int id, Object args) {
                // Non-map creation arguments become an empty map, which has no session, so the
                // slot stays an empty container.
                return new VideoSlot(context, args instanceof Map ? (Map<?, ?>) args : new HashMap<>());
            }
        });
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Any exception or LinkageError, such as missing native SDK classes, becomes one
        // "aliyun_rtc" error. An SdkFailure contributes its numeric code, for example check(-3)
        // gives "SDK code -3"; others contribute only the class name.
        try {
            switch (call.method) {
                case "connect":
                    connect(call, result);
                    break;
                case "disconnect":
                    disconnect(result);
                    break;
                case "camera":
                case "microphone":
                    // Microphone calls skip the session check; only camera calls must name the
                    // current session.
                    requireJoined();
                    if (call.method.equals("camera")) requireSession(call);
                    boolean enabled = Boolean.TRUE.equals(call.argument("enabled"));
                    // Turning a device off while its permission request is pending answers that
                    // pending call with "cancelled" before this call succeeds.
                    if (!enabled && capturePermissions.isPending(call.method)) cancelPermission();
                    // Without the permission the reply is deferred; onRequestPermissionsResult
                    // answers this Result once the user responds.
                    if (enabled && !hasPermission(call.method)) {
                        requestCapturePermission(call.method, result);
                        return;
                    }
                    capture(call.method, enabled);
                    result.success(null);
                    return;
                case "screen":
                    screen(call, result);
                    return;
                case "speaker":
                    Object speakerSession = call.argument("session");
                    // Unlike the other cases this neither throws nor needs joined: it needs a live
                    // engine with no leave or destroy underway and an Integer session equal to the
                    // current one, and otherwise replies "cancelled".
                    if (!(speakerSession instanceof Integer) || engine == null || leaving
                            || closingEngine.pending() != null || ((Integer) speakerSession) != session) {
                        result.error("cancelled", "会议连接已变化", null);
                    } else {
                        // Playout volume is either full (100) or silent (0); a non-zero SDK code
                        // throws SdkFailure.
                        check(engine.setPlayoutVolume(requiredBoolean(call, "enabled") ? 100 : 0));
                        result.success(null);
                    }
                    return;
                case "cameraFacing":
                    requireJoined();
                    requireSession(call);
                    // The intent is validated before the facing, and cameraSelectionIntent only
                    // advances once the whole selection succeeds, so a failed call can be retried
                    // with the same intent.
                    long cameraIntent = selectionIntent(call);
                    String facing = required(call, "facing");
                    DingRtcEngine.DingRtcCameraDirection direction;
                    if (facing.equals("front")) {
                        direction = DingRtcEngine.DingRtcCameraDirection.CAMERA_FRONT;
                    } else if (facing.equals("back")) {
                        direction = DingRtcEngine.DingRtcCameraDirection.CAMERA_REAR;
                    } else throw new IllegalArgumentException("camera facing");
                    // Takes the first listed camera with that direction and a non-empty id, or
                    // throws if none exists.
                    DingRtcEngine.DingRtcVideoDeviceInfo selected = cameraFor(direction, null);
                    if (cameraCapturing) check(engine.setCurrentCameraID(selected.deviceId));
                    desiredCameraId = selected.deviceId;
                    desiredCameraDirection = direction;
                    cameraSelectionIntent = cameraIntent;
                    result.success(facing);
                    return;
                case "devices":
                    requireJoined();
                    result.success(devices());
                    return;
                case "selectDevice":
                    requireJoined();
                    requireSession(call);
                    String kind = required(call, "kind");
                    // Only videoinput selections need and advance an intent; audiooutput keeps the
                    // current value unchanged.
                    long selectionIntent = kind.equals("videoinput")
                            ? selectionIntent(call) : cameraSelectionIntent;
                    String selectedFacing = selectDevice(kind, required(call, "id"));
                    if (kind.equals("videoinput")) cameraSelectionIntent = selectionIntent;
                    result.success(selectedFacing);
                    return;
                default:
                    result.notImplemented();
            }
        } catch (Exception | LinkageError e) {
            String code = e instanceof SdkFailure
                    ? "SDK code " + ((SdkFailure) e).code
                    : e.getClass().getSimpleName();
            result.error("aliyun_rtc", "阿里云 RTC 操作失败：" + code, null);
        }
    }

    /**
     * Rejects a missing, non-String or empty argument with IllegalArgumentException carrying the
     * argument name.
     */
    private static String required(MethodCall call, String name) {
        Object value = call.argument(name);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new IllegalArgumentException(name);
        }
        return (String) value;
    }

    /**
     * A missing or non-Boolean value throws rather than defaulting to false.
     */
    private static boolean requiredBoolean(MethodCall call, String name) {
        Object value = call.argument(name);
        if (!(value instanceof Boolean)) throw new IllegalArgumentException(name);
        return ((Boolean) value).booleanValue();
    }

    /**
     * Creates and configures a fresh engine, then joins. Until the join callback arrives joined
     * stays false, so only speaker works in between.
     */
    private void connect(MethodCall call, MethodChannel.Result result) {
        DETACHED_ENGINES.retryAll();
        // Retained engines are retried first, so a retirement that now succeeds no longer blocks
        // this connect.
        if (DETACHED_ENGINES.blocksNewEngine()) {
            result.error("engine_retirement_pending", "上一次 RTC 引擎停止尚未确认", null);
            return;
        }
        // One engine at a time: a connect during an unfinished leave or an existing meeting is
        // refused as busy.
        if (engine != null || leaving) {
            result.error("busy", "请先完成上一次离会", null);
            return;
        }
        Object argument = call.argument("session");
        // Any Number is accepted and truncated with intValue, while later calls compare against an
        // Integer, so session values must fit in an int.
        if (!(argument instanceof Number)) {
            throw new IllegalArgumentException("session");
        }
        boolean speaker = requiredBoolean(call, "speakerEnabled");
        String token = required(call, "token");
        // A token that lacks the "000" prefix is rejected before any engine is created.
        if (!token.startsWith("000")) throw new IllegalArgumentException("AppToken version");
        DingRtcAuthInfo auth = new DingRtcAuthInfo();
        auth.appId = required(call, "appId");
        auth.channelId = required(call, "channel");
        auth.userId = required(call, "userId");
        auth.token = token;
        int currentSession = ((Number) argument).intValue();
        // The engine is created before any state is reset, so a null result leaves the previous
        // (engine-less) state untouched.
        DingRtcEngine created = DingRtcEngine.create(context, "");
        if (created == null) throw new IllegalStateException("engine creation failed");
        session = currentSession;
        engine = created;
        entered = false;
        joined = false;
        cameraCapturing = false;
        desiredCameraId = null;
        desiredCameraDirection = DingRtcEngine.DingRtcCameraDirection.CAMERA_FRONT;
        cameraSelectionIntent = 0;
        // Screen bookkeeping for the new session starts from reset; intents from the previous
        // meeting carry no meaning here.
        screenOperations.resetForRejoin();
        screenPublished = false;
        // Listener methods run on SDK threads; each one forwards through dispatch with this engine
        // and session so that late events from a replaced engine are dropped.
        created.setRtcEngineEventListener(new DingRtcEngineEventListener() {
            @Override
            public void onJoinChannelResult(int code, String channel, String user, int time) {
                dispatch(created, currentSession, () -> {
                    if (leaving) return;
                    // A failed join emits "error" with the SDK code and keeps the engine; the Dart
                    // side must still disconnect to release it.
                    joined = code == 0;
                    emit(code == 0 ? "joined" : "error", "code", code);
                });
            }

            @Override
            public void onLeaveChannelResult(int code, DingRtcEngine.DingRtcStats stats) {
                dispatch(created, currentSession, () -> {
                    // During disconnect the leave callback completes the teardown; an unrequested
                    // leave only marks the meeting as left and keeps the engine.
                    if (leaving) {
                        finishDisconnect();
                    } else {
                        joined = false;
                        emit("left");
                    }
                });
            }

            @Override
            public void onRemoteUserOnLineNotify(String id, int max) {
                dispatch(created, currentSession, () -> emit("userJoined", "userId", id));
            }

            @Override
            public void onRemoteUserOffLineNotify(String id, DingRtcEngine.DingRtcUserOfflineReason reason) {
                dispatch(created, currentSession, () -> emit("userLeft", "userId", id));
            }

            @Override
            public void onRemoteTrackAvailableNotify(String id, DingRtcEngine.DingRtcAudioTrack audio,
                                                     DingRtcEngine.DingRtcVideoTrack video) {
                // A Both track counts as camera video and as screen, so both flags are true.
                dispatch(created, currentSession, () -> emit("tracks", "userId", id,
                        "audio", audio != DingRtcEngine.DingRtcAudioTrack.DingRtcAudioTrackNo,
                        "video", video == CAMERA
                                || video == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackBoth,
                        "screen", video == SCREEN
                                || video == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackBoth));
            }

            @Override
            public void onUserAudioMuted(String id, boolean muted) {
                dispatch(created, currentSession, () -> emit("audio", "userId", id, "enabled", !muted));
            }

            @Override
            public void onUserVideoMuted(String id, boolean muted, DingRtcEngine.DingRtcVideoTrack track) {
                dispatch(created, currentSession, () -> {
                    // A Both track produces two "video" events, one with screen false and one with
                    // screen true.
                    if (track == CAMERA || track == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackBoth)
                        emit("video", "userId", id, "enabled", !muted, "screen", false);
                    if (track == SCREEN || track == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackBoth)
                        emit("video", "userId", id, "enabled", !muted, "screen", true);
                });
            }

            @Override
            public void onConnectionLost() {
                dispatch(created, currentSession, () -> emit("reconnecting"));
            }

            @Override
            public void onTryToReconnect() {
                dispatch(created, currentSession, () -> emit("reconnecting"));
            }

            @Override
            public void onConnectionRecovery() {
                dispatch(created, currentSession, () -> emit("reconnected"));
            }

            @Override
            public void onNetworkQualityChanged(String userId, DingRtcEngine.DingRtcNetworkQuality up,
                                                DingRtcEngine.DingRtcNetworkQuality down) {
                // Reports carrying a non-empty userId are skipped; only those with a null or empty
                // userId are forwarded.
                if (userId != null && !userId.isEmpty()) return;
                // Enum names are read on the callback thread so the posted lambda carries plain
                // strings.
                String upload = up == null ? null : up.name();
                String download = down == null ? null : down.name();
                dispatch(created, currentSession, () -> {
                    if (joined && !leaving) {
                        emit("qualityGrade", "upload", upload, "download", download);
                    }
                });
            }

            @Override
            public void onQualityReport(DingRtcEngine.DingRtcQualityReport report) {
                if (report == null) return;
                // The round-trip time is copied on the callback thread; only this int travels to
                // the main thread.
                int rttMs = report.rttMs;
                dispatch(created, currentSession, () -> {
                    if (joined && !leaving) emit("qualityStats", "rttMs", rttMs);
                });
            }

            @Override
            public void onChannelRemainingTimeNotify(int seconds) {
                // Fires for every notification at or below 60 seconds, so Flutter may receive
                // "tokenExpiring" more than once.
                if (seconds <= 60) {
                    dispatch(created, currentSession, () -> emit("tokenExpiring"));
                }
            }

            @Override
            public void onOccurError(int code, String message) {
                dispatch(created, currentSession, () -> emit("error", "code", code));
            }

            @Override
            public void onBye(int code) {
                dispatch(created, currentSession, () -> emit("error", "code", code));
            }

            @Override
            public void onScreenSharePublishStateChanged(
                    DingRtcEngine.DingRtcPublishState previous,
                    DingRtcEngine.DingRtcPublishState current,
                    int code,
                    String message
            ) {
                // Publish-state changes go through the same engine and session check before
                // onScreenPublishState interprets them.
                dispatch(created, currentSession, () ->
                        onScreenPublishState(created, currentSession, current, code));
            }
        });
        // Starts with nothing published: local video disabled, audio capture stopped and muted,
        // playout volume taken from speakerEnabled, and all remote streams subscribed.
        try {
            check(created.publishLocalAudioStream(false));
            check(created.publishLocalVideoStream(false));
            check(created.enableLocalVideo(false));
            check(created.stopAudioCapture());
            check(created.muteLocalAudio(true));
            check(created.setPlayoutVolume(speaker ? 100 : 0));
            check(created.subscribeAllRemoteAudioStreams(true));
            check(created.subscribeAllRemoteVideoStreams(true));
            // A non-String displayName throws ClassCastException here and goes through the catch
            // below like any SDK failure.
            String displayName = (String) call.argument("displayName");
            // Set before the join call so that any disconnect from here on attempts leaveChannel.
            entered = true;
            check(created.joinChannel(auth,
                    displayName == null ? auth.userId : displayName));
            result.success(null);
        } catch (RuntimeException | LinkageError e) {
            // leaveResult is null here, so finishDisconnect destroys the new engine without
            // replying; the rethrown error is what onMethodCall reports.
            finishDisconnect();
            throw e;
        }
    }

    /**
     * The ownership test runs when the posted task executes, not when it is posted, so events
     * queued before a disconnect or reconnect are discarded if the engine changed meanwhile.
     */
    private void dispatch(DingRtcEngine owner, int ownerSession, Runnable runnable) {
        main.post(() -> {
            if (engine == owner && session == ownerSession
                    && closingEngine.pending() == null) runnable.run();
        });
    }

    /**
     * Builds one event map from key/value pairs; for example emit("audio", "userId", "u1",
     * "enabled", true) sends {type: audio, session: current, userId: u1, enabled: true}. A
     * trailing unpaired value is ignored, and nothing is sent while no listener is attached.
     */
    private void emit(String type, Object... pairs) {
        if (sink == null) return;
        Map<String, Object> values = new HashMap<>();
        values.put("type", type);
        values.put("session", session);
        for (int index = 0; index + 1 < pairs.length; index += 2) {
            values.put((String) pairs[index], pairs[index + 1]);
        }
        sink.success(values);
    }

    private void requireJoined() {
        if (engine == null || !joined || leaving) throw new IllegalStateException("not joined");
    }

    private void requireSession(MethodCall call) {
        Object value = call.argument("session");
        // Requires an Integer exactly equal to the current session; a Long or other Number fails
        // as stale.
        if (!(value instanceof Integer) || (Integer) value != session) {
            throw new IllegalStateException("stale session");
        }
    }

    /**
     * Enabling validates the source and state, reserves a request code, registers the start with
     * screenOperations and launches the system consent; the Result is answered later from
     * onActivityResult, the publish callback or the timeout. Disabling confirms a stop and replies
     * synchronously.
     */
    private void screen(MethodCall call, MethodChannel.Result result) {
        requireJoined();
        requireSession(call);
        if (requiredBoolean(call, "enabled")) {
            // Only the whole-display source "android:system" is accepted.
            if (!"android:system".equals(required(call, "sourceId"))) {
                throw new IllegalArgumentException("screen sourceId");
            }
            // Refuses a second start while a request is pending, a share is published, cleanup is
            // unfinished, a start is latched, or the engine itself still reports publishing.
            if (pendingScreen != null || screenPublished || screenCleanup.pending()
                    || screenOperations.startLatched() || engine.isScreenSharePublished()) {
                result.error("busy", "屏幕共享正在启动或已发布", null);
                return;
            }
            Object rawIntent = call.argument("intent");
            // The intent must be numeric and accepted as fresh by screenOperations, otherwise the
            // call fails as an invalid argument.
            if (!(rawIntent instanceof Number)
                    || !screenOperations.isFresh(((Number) rawIntent).longValue())) {
                throw new IllegalArgumentException("screen intent");
            }
            long intent = ((Number) rawIntent).longValue();
            // The consent dialog needs a live, visible, focused activity; otherwise the caller is
            // asked to keep the meeting page in front.
            if (activity == null || activityBinding == null || activity.isFinishing()
                    || activity.getWindow() == null
                    || !activity.getWindow().getDecorView().isShown()
                    || !activity.hasWindowFocus()) {
                result.error("screen_activity_unavailable", "请保持会议页面在前台后重试", null);
                return;
            }
            int code;
            try {
                // Exhaustion of request codes surfaces as IllegalStateException and is reported as
                // screen_requests_exhausted.
                code = SCREEN_REQUEST_CODES.allocate();
            } catch (IllegalStateException e) {
                result.error("screen_requests_exhausted", "屏幕授权请求次数已达上限", null);
                return;
            }
            ScreenRequest request = new ScreenRequest(
                    code, session, intent, engine, activityBinding, result);
            if (!screenOperations.beginStart(intent)) {
                result.error("busy", "屏幕共享操作已变化", null);
                return;
            }
            // The request and listener are in place before the consent launches, so a result
            // delivered immediately still finds them.
            pendingScreen = request;
            activityBinding.addActivityResultListener(this);
            // The timeout captures this request; failScreenRequest does nothing if another path
            // already finished it.
            request.timeout = () -> failScreenRequest(request, "screen_timeout");
            main.postDelayed(request.timeout, SCREEN_TIMEOUT_MS);
            try {
                MediaProjectionManager manager =
                        (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                if (manager == null) throw new IllegalStateException("projection service unavailable");
                // The allocated code is the request code, which is how onActivityResult matches
                // the answer to this request.
                activity.startActivityForResult(FullDisplayConsent.createIntent(manager), code);
            } catch (RuntimeException e) {
                // A launch failure goes through the same invalidation as other failures: listener
                // and timeout removed, Result answered with screen_unavailable.
                invalidateScreenRequest(request, "screen_unavailable", "屏幕授权窗口启动失败");
            }
            return;
        }
        Object rawIntent = call.argument("intent");
        // Stop intents must be positive numbers.
        if (!(rawIntent instanceof Number) || ((Number) rawIntent).longValue() <= 0) {
            throw new IllegalArgumentException("screen intent");
        }
        long initialIntent = ((Number) rawIntent).longValue();
        // When beginStop refuses, the stop either repeats one already pending for this intent,
        // whose cleanup is retried and confirmed, or needs no work; both cases reply success with
        // enabled false.
        boolean beganStop = screenOperations.beginStop(initialIntent);
        if (!beganStop) {
            if (screenOperations.pendingStop(initialIntent)) {
                if ((screenCleanup.pending() || screenPublished
                        || engine.isScreenSharePublished())
                        && !cleanupScreen(engine)) {
                    throw new IllegalStateException("screen stop unconfirmed");
                }
                screenOperations.confirmStop(initialIntent);
            }
            emit("localScreen", "screenIntent", initialIntent, "enabled", false);
            result.success(mapOf("session", session, "intent", initialIntent, "enabled", false));
            return;
        }
        // A pending request from another session makes this call reply cancelled; one from this
        // session is invalidated, which also stops the SDK if it had started.
        if (pendingScreen != null) {
            if (pendingScreen.generation != session) {
                result.error("cancelled", "会议已变化", null);
                return;
            }
            invalidateScreenRequest(pendingScreen, "cancelled", "屏幕共享已取消");
        }
        // Engine and session are captured before cleanup so the reply names the generation at the
        // time of the stop.
        DingRtcEngine owned = engine;
        int generation = session;
        // If cleanup cannot be confirmed the throw leaves the stop pending, so a retry with the
        // same intent takes the pendingStop branch above.
        if ((screenCleanup.pending() || screenPublished || engine.isScreenSharePublished())
                && !cleanupScreen(owned)) {
            throw new IllegalStateException("screen stop unconfirmed");
        }
        screenOperations.confirmStop(initialIntent);
        emit("localScreen", "screenIntent", initialIntent, "enabled", false);
        result.success(mapOf("session", generation, "intent", initialIntent, "enabled", false));
    }

    /**
     * Handles three cases: the awaited start of the current request, a publish that arrives after
     * the start was latched without an owning request, and a published share stopped from outside.
     */
    private void onScreenPublishState(
            DingRtcEngine owner,
            int ownerSession,
            DingRtcEngine.DingRtcPublishState state,
            int code
    ) {
        ScreenRequest request = pendingScreen;
        if (request != null
                && request.owner == owner
                && request.generation == ownerSession
                && request.starting) {
            // Publish counts only with Published state, code 0 and the engine agreeing;
            // confirmPublished is evaluated last, so it is only called once the SDK checks pass.
            boolean published = state
                    == DingRtcEngine.DingRtcPublishState.DingRtcStatsPublished
                    && code == 0
                    && owner.isScreenSharePublished()
                    && screenOperations.confirmPublished();
            // Intermediate states with code 0 are neither published nor failed and keep waiting
            // for a later callback or the timeout.
            boolean failed = code != 0
                    || state == DingRtcEngine.DingRtcPublishState.DingRtcStatsNoPublish
                    || state == DingRtcEngine.DingRtcPublishState.DingRtcStatsPublishIdle;
            if (published) {
                pendingScreen = null;
                removeScreenListener(request.binding);
                if (request.timeout != null) main.removeCallbacks(request.timeout);
                screenPublished = true;
                activeScreenIntent = request.intent;
                screenCleanup.started(owner);
                // Flutter receives the localScreen event before the start call's reply.
                emit("localScreen", "screenIntent", request.intent, "enabled", true);
                request.result.success(mapOf(
                        "session", ownerSession,
                        "intent", request.intent,
                        "enabled", true
                ));
            } else if (failed) {
                invalidateScreenRequest(request, "screen_publish_failed", "屏幕流发布未确认");
            }
        } else if (screenOperations.startLatched()
                && state == DingRtcEngine.DingRtcPublishState.DingRtcStatsPublished) {
            cleanupScreen(owner);
        } else if (request == null
                && screenPublished
                && (state == DingRtcEngine.DingRtcPublishState.DingRtcStatsNoPublish
                || state == DingRtcEngine.DingRtcPublishState.DingRtcStatsPublishIdle)) {
            handleExternalScreenStop(owner);
        }
    }

    // 屏幕共享在插件之外停止时，同步本地状态并通知 Flutter。
    private void handleExternalScreenStop(DingRtcEngine owner) {
        if (engine != owner || closingEngine.pending() != null || !screenPublished) return;
        long stopIntent = activeScreenIntent;
        // screenOperations decides which intent the stop is reported under; a non-positive value
        // means no event should be sent.
        long ownedStopIntent = screenOperations.externalStopEventIntent(stopIntent);
        if (ownedStopIntent <= 0) return;
        if (!screenOperations.confirmExternalStop(stopIntent)) return;
        // When the engine already stopped publishing, only the pending cleanup record must belong
        // to this owner; otherwise the share is stopped explicitly.
        if (!owner.isScreenSharePublished()) {
            if (screenCleanup.pending() && !screenCleanup.confirmStopped(owner)) {
                emit("screenError", "screenIntent", stopIntent,
                        "reason", "screen_owner_mismatch");
                return;
            }
        } else if (!cleanupScreen(owner)) {
            emit("screenError", "screenIntent", stopIntent,
                    "reason", "screen_stop_unconfirmed");
            return;
        }
        // Local flags are cleared only after the stop is confirmed; each failure path above leaves
        // screenPublished set and reports screenError.
        screenPublished = false;
        activeScreenIntent = 0;
        screenOperations.confirmStop(ownedStopIntent);
        emit("localScreen", "screenIntent", ownedStopIntent, "enabled", false);
    }

    /**
     * Builds the three-entry reply maps used by the screen operations.
     */
    private Map<String, Object> mapOf(
            String firstKey,
            Object firstValue,
            String secondKey,
            Object secondValue,
            String thirdKey,
            Object thirdValue
    ) {
        Map<String, Object> values = new HashMap<>();
        values.put(firstKey, firstValue);
        values.put(secondKey, secondValue);
        values.put(thirdKey, thirdValue);
        return values;
    }

    /**
     * Does nothing unless the request is still the pending one, so the timeout, activity result,
     * publish callback and cancellation can race without answering the Result twice.
     */
    private void invalidateScreenRequest(
            ScreenRequest request, String code, String message) {
        if (pendingScreen != request) return;
        pendingScreen = null;
        removeScreenListener(request.binding);
        if (request.timeout != null) main.removeCallbacks(request.timeout);
        request.result.error(code, message, null);
        emit("screenError", "screenIntent", request.intent, "reason", code);
        screenOperations.cancelStart();
        // Only a request that already reached startScreenShare needs an SDK stop; if that stop
        // fails, the cleanup stays pending and later starts report busy.
        if (request.starting) cleanupScreen(request.owner);
    }

    /**
     * Runs from the posted timeout and reports the given code with a timeout message.
     */
    private void failScreenRequest(ScreenRequest request, String code) {
        if (pendingScreen == request) {
            invalidateScreenRequest(request, code, "屏幕共享操作超时");
        }
    }

    private void removeScreenListener(ActivityPluginBinding binding) {
        if (binding != null) binding.removeActivityResultListener(this);
    }

    /**
     * Codes that do not belong to the pending screen request return false so other listeners
     * receive them.
     */
    @Override
    public boolean onActivityResult(int code, int resultCode, Intent data) {
        ScreenRequest request = pendingScreen;
        if (request == null || request.code != code) return false;
        // Rejects results that arrive for another activity binding, engine or session, after
        // leaving, or without OK and data.
        if (request.binding != activityBinding
                || request.owner != engine || request.generation != session
                || !joined || leaving || resultCode != Activity.RESULT_OK || data == null) {
            // A granted but stale consent is reported as cancelled; anything else is reported as
            // denied.
            invalidateScreenRequest(request,
                    resultCode == Activity.RESULT_OK ? "cancelled" : "screen_denied",
                    resultCode == Activity.RESULT_OK ? "屏幕授权已过期" : "未授予屏幕共享权限");
            return true;
        }
        // starting is set before the SDK call, so from here on any invalidation also stops the
        // share.
        request.grant = data;
        request.starting = true;
        try {
            // The intent must still be accepted as current by screenOperations before the SDK is
            // asked to start.
            if (!screenOperations.markSdkStarted(request.intent)) {
                invalidateScreenRequest(request, "cancelled", "屏幕共享操作已过期");
                return true;
            }
            // The cleanup owner and active intent are recorded before starting so a failed or
            // partial start can still be stopped.
            screenCleanup.started(request.owner);
            activeScreenIntent = request.intent;
            // Success here only means the start was accepted; the Result stays pending until
            // onScreenPublishState or the timeout.
            check(request.owner.startScreenShare(request.grant,
                    DingRtcEngine.DingRtcScreenShareMode.DingRtcScreenShareOnlyVideoMode));
        } catch (RuntimeException | LinkageError e) {
            invalidateScreenRequest(request, "screen_start_failed", "屏幕流启动失败");
        }
        return true;
    }

    /**
     * Intents must rise strictly: with the last accepted value at 5, intent 5 fails as stale and 6
     * passes, though the caller stores 6 only after the selection succeeds.
     */
    private long selectionIntent(MethodCall call) {
        Object value = call.argument("intent");
        if (!(value instanceof Number)) throw new IllegalArgumentException("camera intent");
        long intent = ((Number) value).longValue();
        if (intent <= cameraSelectionIntent) {
            throw new IllegalStateException("stale camera selection");
        }
        return intent;
    }

    /**
     * A non-null device id wins over the direction; entries with a null or empty id are never
     * chosen, and no match throws.
     */
    private DingRtcEngine.DingRtcVideoDeviceInfo cameraFor(
            DingRtcEngine.DingRtcCameraDirection direction, String mediaDeviceId) {
        List<DingRtcEngine.DingRtcVideoDeviceInfo> cameras = engine.getCameraList();
        if (cameras != null) {
            for (DingRtcEngine.DingRtcVideoDeviceInfo camera : cameras) {
                if (camera == null || camera.deviceId == null || camera.deviceId.isEmpty()) continue;
                if (mediaDeviceId != null
                        ? mediaDeviceId.equals(camera.deviceId)
                        : camera.direction == direction) return camera;
            }
        }
        throw new IllegalArgumentException("requested camera unavailable");
    }

    /**
     * Maps the SDK direction to the strings Flutter uses; other directions give null.
     */
    private static String facingName(DingRtcEngine.DingRtcCameraDirection direction) {
        if (direction == DingRtcEngine.DingRtcCameraDirection.CAMERA_FRONT) return "front";
        if (direction == DingRtcEngine.DingRtcCameraDirection.CAMERA_REAR) return "back";
        return null;
    }

    /**
     * The SDK signals success with 0; any other code becomes an SdkFailure carrying it.
     */
    private static void check(int code) {
        if (code != 0) throw new SdkFailure(code);
    }

    /**
     * Applies a capture change to the current engine, rechecking joined because permission results
     * arrive later.
     */
    private void capture(String type, boolean enabled) {
        requireJoined();
        if (type.equals("microphone")) {
            DingRtcEngine owned = engine;
            if (enabled) {
                // The three start steps throw on SDK failure, and the three undo steps do not
                // check their return codes.
                MicrophoneCapture.start(
                        () -> check(owned.startAudioCapture()),
                        () -> check(owned.muteLocalAudio(false)),
                        () -> check(owned.publishLocalAudioStream(true)),
                        () -> owned.publishLocalAudioStream(false),
                        () -> owned.muteLocalAudio(true),
                        () -> owned.stopAudioCapture());
            } else {
                // Mute and unpublish are not checked; only the stopAudioCapture code can fail this
                // call.
                owned.muteLocalAudio(true);
                engine.publishLocalAudioStream(false);
                check(engine.stopAudioCapture());
            }
        } else if (enabled) {
            // The stored device id is used when set; otherwise the first camera with the stored
            // direction.
            DingRtcEngine.DingRtcVideoDeviceInfo camera =
                    cameraFor(desiredCameraDirection, desiredCameraId);
            check(engine.setCurrentCameraID(camera.deviceId));
            check(engine.enableLocalVideo(true));
            // A failed preview or publish undoes publish, preview and local video before
            // rethrowing; failures in the two calls above skip this undo.
            try {
                check(engine.startPreview());
                check(engine.publishLocalVideoStream(true));
                cameraCapturing = true;
            } catch (RuntimeException e) {
                engine.publishLocalVideoStream(false);
                engine.stopPreview();
                engine.enableLocalVideo(false);
                cameraCapturing = false;
                throw e;
            }
        } else {
            // Only disabling local video is checked, so a failure there leaves cameraCapturing
            // true.
            engine.publishLocalVideoStream(false);
            engine.stopPreview();
            check(engine.enableLocalVideo(false));
            cameraCapturing = false;
        }
    }

    /**
     * Any type other than "microphone" maps to the CAMERA permission.
     */
    private boolean hasPermission(String type) {
        String permission = type.equals("microphone")
                ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCapturePermission(String type, MethodChannel.Result result) {
        // Only one permission request may be pending at a time, for either device.
        if (activity == null || activityBinding == null || capturePermissions.isPending()) {
            result.error("permission_busy", "请等待当前权限请求完成并保持应用在前台", null);
            return;
        }
        String permission = type.equals("microphone")
                ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
        CapturePermissionGate.Request<MethodChannel.Result> request;
        try {
            // The gate records engine, session and binding so the eventual answer can be checked
            // against the meeting still running; IllegalStateException means it cannot begin.
            request = capturePermissions.begin(
                    type, permission, engine, session, activityBinding, result);
        } catch (IllegalStateException e) {
            result.error("permission_unavailable", "媒体权限请求暂不可用", null);
            return;
        }
        try {
            activity.requestPermissions(new String[]{request.permission}, request.code);
        } catch (RuntimeException e) {
            // take returns the request only while it is still pending, so the Result is answered
            // at most once even if it was cancelled meanwhile.
            if (capturePermissions.take(request.code) != null) {
                result.error("permission_unavailable", "媒体权限请求启动失败", null);
            }
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        CapturePermissionGate.Request<MethodChannel.Result> request = capturePermissions.take(code);
        if (request == null) return false;
        MethodChannel.Result result = request.receipt;
        // An answer that arrives after the meeting, session or activity changed is reported as
        // cancelled rather than starting capture.
        if (!request.owns(engine, session, activityBinding, joined, leaving)) {
            result.error("cancelled", "会议已结束", null);
        } else if (!request.granted(permissions, grants, () -> hasPermission(request.operation))) {
            result.error("permission_denied", "未授予摄像头或麦克风权限", null);
        } else {
            try {
                // Capture failures here are reported as capture_failed without the SDK code,
                // unlike errors that pass through onMethodCall.
                capture(request.operation, true);
                result.success(null);
            } catch (RuntimeException e) {
                result.error("capture_failed", "媒体采集启动失败", null);
            }
        }
        return true;
    }

    /**
     * Cameras come first, then audio outputs whose id is the enum name of their type, the same
     * string selectDevice later parses.
     */
    private List<Map<String, String>> devices() {
        List<Map<String, String>> values = new ArrayList<>();
        for (DingRtcEngine.DingRtcVideoDeviceInfo camera : engine.getCameraList()) {
            Map<String, String> value = new HashMap<>();
            value.put("id", camera.deviceId);
            value.put("label", camera.name);
            value.put("kind", "videoinput");
            values.add(value);
        }
        for (DingRtcEngine.DingRtcAudioDeviceInfo device : engine.getAudioDevices()) {
            Map<String, String> value = new HashMap<>();
            value.put("id", device.type.name());
            value.put("label", device.name);
            value.put("kind", "audiooutput");
            values.add(value);
        }
        return values;
    }

    /**
     * The id must appear in the current device list under the same kind before anything is
     * changed.
     */
    private String selectDevice(String kind, String id) {
        for (Map<String, String> device : devices()) {
            if (kind.equals(device.get("kind")) && id.equals(device.get("id"))) {
                if (kind.equals("videoinput")) {
                    DingRtcEngine.DingRtcVideoDeviceInfo camera = cameraFor(null, id);
                    check(engine.setCurrentCameraID(id));
                    desiredCameraId = id;
                    desiredCameraDirection = camera.direction;
                    return facingName(camera.direction);
                } else if (kind.equals("audiooutput")) {
                    // The id is converted with DingRtcAudioRouteType.valueOf, and a false return
                    // from setAudioRouteType is raised as a failure.
                    if (!engine.setAudioRouteType(DingRtcEngine.DingRtcAudioRouteType.valueOf(id))) {
                        throw new IllegalStateException("audio route failed");
                    }
                    return null;
                } else {
                    throw new IllegalArgumentException("device kind");
                }
            }
        }
        throw new IllegalArgumentException("device unavailable");
    }

    /**
     * A second call while leaving fails as busy; with no engine it succeeds immediately.
     */
    private void disconnect(MethodChannel.Result result) {
        if (leaving) {
            result.error("busy", "正在离开会议", null);
            return;
        }
        if (engine == null) {
            result.success(null);
            return;
        }
        // leaving is set before the pending requests are cancelled, so every callback from now on
        // treats the meeting as ended.
        leaving = true;
        joined = false;
        leaveResult = result;
        cancelPermission();
        cancelScreenRequest();
        // With a destroy still outstanding from an earlier attempt, the leave is skipped and
        // finishDisconnect retries the destroy.
        if (closingEngine.pending() != null) {
            finishDisconnect();
            return;
        }
        try {
            if (screenCleanup.pending() || screenPublished || engine.isScreenSharePublished()) {
                // A screen stop that cannot be confirmed aborts the leave and resets leaving so
                // the caller can retry; joined stays false.
                if (!cleanupScreen(engine)) {
                    leaving = false;
                    leaveResult = null;
                    result.error("screen_stop_unconfirmed",
                            "屏幕共享停止未确认，请重试离会", null);
                    return;
                }
            }
            // These teardown calls are best effort and their codes are ignored.
            engine.publishLocalAudioStream(false);
            engine.publishLocalVideoStream(false);
            engine.muteLocalAudio(true);
            engine.stopAudioCapture();
            engine.stopPreview();
            engine.enableLocalVideo(false);
            // leaveChannel is attempted only if a join was attempted; a non-zero code ends the
            // meeting at once without waiting for a callback.
            boolean shouldLeave = entered && engine.leaveChannel() == 0;
            if (!shouldLeave) {
                finishDisconnect();
                return;
            }
            DingRtcEngine owned = engine;
            // If the leave callback does not arrive within 5 seconds, this fallback finishes the
            // same leave, provided the engine is unchanged.
            main.postDelayed(() -> {
                if (leaving && engine == owned) finishDisconnect();
            }, 5_000L);
        } catch (RuntimeException | LinkageError e) {
            finishDisconnect();
        }
    }

    /**
     * Answers a pending permission request, if any, with "cancelled".
     */
    private void cancelPermission() {
        CapturePermissionGate.Request<MethodChannel.Result> pending = capturePermissions.cancel();
        if (pending != null) {
            pending.receipt.error("cancelled", "媒体权限请求已取消", null);
        }
    }

    /**
     * Invalidates the pending screen request with "cancelled", which also stops the SDK share if
     * it had started.
     */
    private void cancelScreenRequest() {
        ScreenRequest request = pendingScreen;
        if (request != null) {
            invalidateScreenRequest(request, "cancelled", "屏幕授权请求已取消");
        }
    }

    /**
     * Delegates to screenCleanup with a stop action that throws on SDK failure and succeeds only
     * once the engine reports nothing published. The local flags are cleared only on success, and
     * any exception counts as unconfirmed.
     */
    private boolean cleanupScreen(DingRtcEngine owner) {
        // 引擎为空时，仅当没有待清理的屏幕共享才视为已停止。
        if (owner == null) return !screenCleanup.pending();
        try {
            if (!screenCleanup.attemptCleanup(owner, target -> {
                check(target.stopScreenShare());
                return !target.isScreenSharePublished();
            })) {
                return false;
            }
            screenPublished = false;
            activeScreenIntent = 0;
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Common end of a meeting, reached from the leave callback, the fallback timer, failed
     * connects and leaves, activity destruction and engine detach. It cancels pending requests,
     * forgets video slots, stops any screen share, destroys the engine and answers the held leave
     * Result.
     */
    private void finishDisconnect() {
        DingRtcEngine old = engine;
        joined = false;
        cameraCapturing = false;
        cancelPermission();
        cancelScreenRequest();
        views.clear();
        // The held Result is taken and cleared first so that it is answered exactly once whichever
        // path follows.
        MethodChannel.Result result = leaveResult;
        leaveResult = null;
        try {
            // Screen cleanup is skipped while a destroy is outstanding; if it fails, the engine is
            // kept, leaving resets and the caller is told to retry.
            if (old != null
                    && closingEngine.pending() == null
                    && (screenCleanup.pending()
                    || screenPublished
                    || old.isScreenSharePublished())
                    && !cleanupScreen(old)) {
                leaving = false;
                if (result != null) {
                    result.error("screen_stop_unconfirmed",
                            "屏幕共享停止未确认，请重试离会", null);
                }
                return;
            }
            if (old != null) {
                // The listener is detached before destroy so no further callbacks reach this
                // plugin; a failed detach does not prevent the destroy.
                closingEngine.destroy(old, target -> {
                    try {
                        target.setRtcEngineEventListener(null);
                    } catch (RuntimeException | LinkageError ignored) {
                        // 监听器清理失败时仍继续销毁。
                    }
                    target.destroy();
                });
            }
            // State is cleared only after destroy returns; if it throws, the engine stays assigned
            // and the caller is asked to retry leaving.
            engine = null;
            entered = false;
            leaving = false;
            if (result != null) result.success(null);
        } catch (RuntimeException | LinkageError e) {
            leaving = false;
            if (result != null) {
                result.error("aliyun_rtc_destroy", "阿里云 RTC 引擎停止未确认，请重试离会", null);
            }
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        // Only the latest listener receives events; emit drops events while none is attached.
        sink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // A new binding replacing an existing one first cancels the requests that were tied to the
        // old binding.
        if (activityBinding != null) {
            detachActivity(false);
        }
        activityBinding = binding;
        activity = binding.getActivity();
        binding.addRequestPermissionsResultListener(this);
    }

    /**
     * Losing the activity always cancels pending permission and screen requests; only a real
     * detach also ends the meeting.
     */
    private void detachActivity(boolean activityDestroyed) {
        if (activityBinding != null) activityBinding.removeRequestPermissionsResultListener(this);
        activityBinding = null;
        activity = null;
        cancelPermission();
        cancelScreenRequest();
        if (activityDestroyed) {
            // Flutter is told the meeting left before teardown; teardown does not change the
            // session number reported.
            emit("left");
            finishDisconnect();
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        detachActivity(false);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        detachActivity(true);
    }

    /**
     * Ends any meeting, then forces engine retirement before releasing the channels.
     */
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        detachActivity(false);
        finishDisconnect();
        // If finishDisconnect could not destroy the engine it is still assigned, and this attempts
        // retirement once more.
        destroyDetachedEngine();
        if (methods != null) methods.setMethodCallHandler(null);
        if (events != null) events.setStreamHandler(null);
        sink = null;
        methods = null;
        events = null;
        context = null;
    }

    /**
     * Wraps the destroy and state reset in a retirement the gate can run again later, because this
     * plugin instance may be gone by the next attempt.
     */
    private void destroyDetachedEngine() {
        DingRtcEngine owned = engine;
        if (owned == null) return;
        DetachedEngineRetirementGate.Retirement retirement = () -> {
            closingEngine.destroy(owned, target -> {
                try {
                    target.setRtcEngineEventListener(null);
                } catch (RuntimeException | LinkageError ignored) {
                    // 监听器清理失败时仍继续销毁。
                }
                target.destroy();
            });
            screenCleanup.confirmStopped(owned);
            screenPublished = false;
            activeScreenIntent = 0;
            engine = null;
            entered = false;
            joined = false;
            leaving = false;
        };
        try {
            retirement.retire();
            // Once retirement succeeds the gate no longer tracks this engine.
            DETACHED_ENGINES.forget(owned);
        } catch (RuntimeException | LinkageError e) {
            // A failed retirement is kept so that a later connect, in any plugin instance, retries
            // it and may be blocked until it succeeds.
            DETACHED_ENGINES.retain(owned, retirement);
        }
    }

    /**
     * Captures everything a screen start needs to validate the consent result later: request code,
     * session, intent, engine, activity binding and the Result to answer.
     */
    private static final class ScreenRequest {
        final int code;
        final int generation;
        final long intent;
        final DingRtcEngine owner;
        final ActivityPluginBinding binding;
        final MethodChannel.Result result;
        /**
         * Assigned after construction because the runnable must refer to this same request.
         */
        Runnable timeout;
        Intent grant;
        /**
         * True once the consent result was accepted and the SDK start attempted, which makes
         * invalidation stop the share as well.
         */
        boolean starting;

        ScreenRequest(
                int code,
                int generation,
                long intent,
                DingRtcEngine owner,
                ActivityPluginBinding binding,
                MethodChannel.Result result
        ) {
            this.code = code;
            this.generation = generation;
            this.intent = intent;
            this.owner = owner;
            this.binding = binding;
            this.result = result;
        }
    }

    /**
     * Carries the non-zero SDK code that onMethodCall reports as "SDK code N".
     */
    private static final class SdkFailure extends RuntimeException {
        final int code;

        SdkFailure(int code) {
            this.code = code;
        }
    }

    /**
     * Platform view that binds a SurfaceView to one local or remote video track of the engine and
     * session current when it was created.
     */
    private final class VideoSlot implements PlatformView {
        private final DingRtcEngine owned;
        private final int generation;
        private final String uid;
        private final boolean local;
        private final DingRtcEngine.DingRtcVideoTrack track;
        private final String key;
        private final FrameLayout container;

        VideoSlot(Context context, Map<?, ?> arguments) {
            container = new FrameLayout(context);
            owned = engine;
            generation = session;
            // A missing or non-String userId becomes the empty string.
            uid = arguments.get("userId") instanceof String
                    ? (String) arguments.get("userId") : "";
            local = Boolean.TRUE.equals(arguments.get("local"));
            track = Boolean.TRUE.equals(arguments.get("screen")) ? SCREEN : CAMERA;
            // For example the local camera gives "local:DingRtcVideoTrackCamera" and remote user
            // u7's screen gives "u7:DingRtcVideoTrackScreen".
            key = (local ? "local" : uid) + ":" + track.name();
            Object value = arguments.get("session");
            // Rendering is bound only for a live engine with no destroy pending and a session
            // argument equal to the current session; otherwise the view stays an empty container.
            if (owned != null && closingEngine.pending() == null && value instanceof Number
                    && ((Number) value).intValue() == generation) {
                SurfaceView view = DingRtcEngine.createRenderSurfaceView(context);
                if (view != null) {
                    container.addView(view, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    DingRtcEngine.DingRtcVideoCanvas canvas = new DingRtcEngine.DingRtcVideoCanvas();
                    canvas.view = view;
                    canvas.renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeAuto;
                    if (local) owned.setLocalViewConfig(canvas, track);
                    else owned.setRemoteViewConfig(canvas, uid, track);
                    // Registration replaces any earlier slot with the same key.
                    views.put(key, this);
                }
            }
        }

        @Override
        public View getView() {
            return container;
        }

        @Override
        public void dispose() {
            // Only the slot still registered under its key for the same engine and session unbinds
            // the SDK view, so disposing a replaced slot does not detach its successor, and slots
            // dropped by finishDisconnect make no SDK calls.
            if (engine == owned && session == generation && views.get(key) == this) {
                views.remove(key);
                if (local) owned.setLocalViewConfig(null, track);
                else owned.setRemoteViewConfig(null, uid, track);
            }
            container.removeAllViews();
        }
    }
}
