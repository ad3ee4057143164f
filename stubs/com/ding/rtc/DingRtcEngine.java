// Stand-in for the RTC SDK's engine. No media server is reachable here, so channels live in this
// process: engines that join the same channel id see each other, and each callback runs at once on
// the thread that caused it, so a listener that throws fails the call that caused it. A camera
// serves one engine at a time, as on a phone, and screen sharing takes the consent grant's media
// projection. Callbacks that only a network gives (connection lost, reconnect, recovery, quality,
// remaining time, errors, bye) have no source here: the host reaches a live engine's listener
// through member().
package com.ding.rtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DingRtcEngine {
    public enum DingRtcVideoTrack {
        DingRtcVideoTrackNo, DingRtcVideoTrackCamera, DingRtcVideoTrackScreen, DingRtcVideoTrackBoth
    }

    public enum DingRtcAudioTrack { DingRtcAudioTrackNo, DingRtcAudioTrackMic }

    public enum DingRtcCameraDirection { CAMERA_REAR, CAMERA_FRONT }

    public enum DingRtcAudioRouteType { Earpiece, Speakerphone }

    public enum DingRtcUserOfflineReason { DingRtcUserOfflineQuit }

    public enum DingRtcNetworkQuality { DingRtcNetworkGood, DingRtcNetworkPoor }

    public enum DingRtcPublishState { DingRtcStatsPublishIdle, DingRtcStatsNoPublish, DingRtcStatsPublished }

    public enum DingRtcScreenShareMode { DingRtcScreenShareOnlyVideoMode }

    public enum DingRtcRenderMode { DingRtcRenderModeAuto }

    public static class DingRtcStats {}

    public static class DingRtcQualityReport {
        public int rttMs;
    }

    public static class DingRtcVideoDeviceInfo {
        public String deviceId;
        public String name;
        public DingRtcCameraDirection direction;
    }

    public static class DingRtcAudioDeviceInfo {
        public DingRtcAudioRouteType type;
        public String name;
    }

    public static class DingRtcVideoCanvas {
        public View view;
        public DingRtcRenderMode renderMode;
    }

    private static final int ERR_INVALID_STATE = 1;
    private static final int ERR_NO_DEVICE = 3;
    private static final int ERR_DEVICE_BUSY = 4;
    private static final int ERR_NO_SCREEN_PERMISSION = 5;
    private static final DingRtcEngineEventListener NO_LISTENER = new DingRtcEngineEventListener() {};
    private static final Map<String, List<DingRtcEngine>> CHANNELS = new HashMap<>();
    private static DingRtcEngine cameraUser;

    private final Context context;
    private DingRtcEngineEventListener listener = NO_LISTENER;
    private String channelId;
    private String userId;
    private boolean destroyed;
    private boolean audioPublished;
    private boolean cameraPublished;
    private boolean audioMuted;
    private boolean localVideoEnabled = true;
    private MediaProjection screen;
    private String cameraId = "1";
    private DingRtcAudioRouteType audioRoute = DingRtcAudioRouteType.Speakerphone;
    private int playoutVolume = 100;
    private final Map<String, DingRtcVideoCanvas> canvases = new HashMap<>();

    private DingRtcEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DingRtcEngine create(Context context, String extras) {
        return new DingRtcEngine(context);
    }

    /** The host's side: the live engine of userId in channelId, or null. */
    public static DingRtcEngine member(String channelId, String userId) {
        for (DingRtcEngine engine : CHANNELS.getOrDefault(channelId, Collections.emptyList())) {
            if (engine.userId.equals(userId)) return engine;
        }
        return null;
    }

    public void setRtcEngineEventListener(DingRtcEngineEventListener listener) {
        this.listener = listener != null ? listener : NO_LISTENER;
    }

    public DingRtcEngineEventListener getRtcEngineEventListener() {
        return listener;
    }

    /** Answers through onJoinChannelResult; the members already there and the joiner meet. */
    public int joinChannel(DingRtcAuthInfo auth, String userName) {
        if (destroyed || channelId != null) return ERR_INVALID_STATE;
        List<DingRtcEngine> members = CHANNELS.computeIfAbsent(auth.channelId, key -> new ArrayList<>());
        channelId = auth.channelId;
        userId = auth.userId;
        listener.onJoinChannelResult(0, channelId, userId, 0);
        for (DingRtcEngine member : new ArrayList<>(members)) {
            member.listener.onRemoteUserOnLineNotify(userId, 0);
            if (hasTracks()) announceTracks(member);
            listener.onRemoteUserOnLineNotify(member.userId, 0);
            if (member.hasTracks()) member.announceTracks(this);
        }
        members.add(this);
        return 0;
    }

    public int leaveChannel() {
        if (channelId == null) return ERR_INVALID_STATE;
        leave();
        listener.onLeaveChannelResult(0, new DingRtcStats());
        return 0;
    }

    /** A member leaves only once every other member has been told. */
    private void leave() {
        for (DingRtcEngine member : others()) {
            member.listener.onRemoteUserOffLineNotify(userId, DingRtcUserOfflineReason.DingRtcUserOfflineQuit);
        }
        List<DingRtcEngine> members = CHANNELS.get(channelId);
        members.remove(this);
        if (members.isEmpty()) CHANNELS.remove(channelId);
        channelId = null;
    }

    public void destroy() {
        if (destroyed) return;
        if (channelId != null) leave();
        if (screen != null) stopScreenShare();
        if (cameraUser == this) cameraUser = null;
        destroyed = true;
    }

    public int publishLocalAudioStream(boolean enabled) {
        if (audioPublished != enabled) {
            audioPublished = enabled;
            tracksChanged();
        }
        return 0;
    }

    public int publishLocalVideoStream(boolean enabled) {
        if (cameraPublished != enabled) {
            cameraPublished = enabled;
            tracksChanged();
        }
        return 0;
    }

    public int muteLocalAudio(boolean mute) {
        if (audioMuted != mute) {
            audioMuted = mute;
            for (DingRtcEngine member : others()) member.listener.onUserAudioMuted(userId, mute);
        }
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        if (localVideoEnabled != enabled) {
            localVideoEnabled = enabled;
            for (DingRtcEngine member : others()) {
                member.listener.onUserVideoMuted(userId, !enabled, DingRtcVideoTrack.DingRtcVideoTrackCamera);
            }
        }
        return 0;
    }

    /**
     * Opens no microphone, and only a destroyed engine fails. The SDK starts capturing audio from
     * the device.
     */
    public int startAudioCapture() {
        return destroyed ? ERR_INVALID_STATE : 0;
    }

    public int stopAudioCapture() {
        return 0;
    }

    /** Opens the current camera, unless another engine has it open. */
    public int startPreview() {
        if (cameraUser != null && cameraUser != this) return ERR_DEVICE_BUSY;
        cameraUser = this;
        return 0;
    }

    public int stopPreview() {
        if (cameraUser == this) cameraUser = null;
        return 0;
    }

    public int setPlayoutVolume(int volume) {
        playoutVolume = volume;
        return 0;
    }

    public int getPlayoutVolume() {
        return playoutVolume;
    }

    /**
     * The flag is ignored and nothing changes, whereas the SDK starts or stops receiving remote
     * streams. The video variant below does the same.
     */
    public int subscribeAllRemoteAudioStreams(boolean subscribe) {
        return 0;
    }

    public int subscribeAllRemoteVideoStreams(boolean subscribe) {
        return 0;
    }

    /**
     * Returns a fixed pair of cameras, built anew on each call, instead of listing the device's
     * cameras as the SDK does.
     */
    public List<DingRtcVideoDeviceInfo> getCameraList() {
        return Arrays.asList(
                camera("1", "Front camera", DingRtcCameraDirection.CAMERA_FRONT),
                camera("0", "Back camera", DingRtcCameraDirection.CAMERA_REAR));
    }

    public int setCurrentCameraID(String id) {
        for (DingRtcVideoDeviceInfo camera : getCameraList()) {
            if (camera.deviceId.equals(id)) {
                cameraId = id;
                return 0;
            }
        }
        return ERR_NO_DEVICE;
    }

    public String getCurrentCameraID() {
        return cameraId;
    }

    public List<DingRtcAudioDeviceInfo> getAudioDevices() {
        List<DingRtcAudioDeviceInfo> devices = new ArrayList<>();
        for (DingRtcAudioRouteType type : DingRtcAudioRouteType.values()) {
            DingRtcAudioDeviceInfo device = new DingRtcAudioDeviceInfo();
            device.type = type;
            device.name = type.name();
            devices.add(device);
        }
        return devices;
    }

    /**
     * Any route is accepted and true is always returned. The SDK also switches the device's audio
     * output.
     */
    public boolean setAudioRouteType(DingRtcAudioRouteType type) {
        audioRoute = type;
        return true;
    }

    public DingRtcAudioRouteType getAudioRouteType() {
        return audioRoute;
    }

    /** Shares the screen through the projection that the consent grant carries. */
    public int startScreenShare(Intent permissionData, DingRtcScreenShareMode mode) {
        if (channelId == null || screen != null) return ERR_INVALID_STATE;
        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = permissionData == null
                ? null : manager.getMediaProjection(Activity.RESULT_OK, permissionData);
        if (projection == null) return ERR_NO_SCREEN_PERMISSION;
        screen = projection;
        // The system may end the projection itself, which ends the share.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (screen == projection) stopScreenShare();
            }
        }, null);
        tracksChanged();
        listener.onScreenSharePublishStateChanged(DingRtcPublishState.DingRtcStatsNoPublish,
                DingRtcPublishState.DingRtcStatsPublished, 0, "");
        return 0;
    }

    public int stopScreenShare() {
        MediaProjection projection = screen;
        if (projection == null) return 0;
        screen = null;
        projection.stop();
        tracksChanged();
        listener.onScreenSharePublishStateChanged(DingRtcPublishState.DingRtcStatsPublished,
                DingRtcPublishState.DingRtcStatsNoPublish, 0, "");
        return 0;
    }

    public boolean isScreenSharePublished() {
        return screen != null;
    }

    public static SurfaceView createRenderSurfaceView(Context context) {
        return new SurfaceView(context);
    }

    public int setLocalViewConfig(DingRtcVideoCanvas canvas, DingRtcVideoTrack track) {
        return setRemoteViewConfig(canvas, "", track);
    }

    public int setRemoteViewConfig(DingRtcVideoCanvas canvas, String uid, DingRtcVideoTrack track) {
        if (canvas == null) canvases.remove(uid + "/" + track);
        else canvases.put(uid + "/" + track, canvas);
        return 0;
    }

    /** The canvas that renders userId's track here; "" is the local user. */
    public DingRtcVideoCanvas getViewConfig(String userId, DingRtcVideoTrack track) {
        return canvases.get(userId + "/" + track);
    }

    private void tracksChanged() {
        for (DingRtcEngine member : others()) announceTracks(member);
    }

    private boolean hasTracks() {
        return audioPublished || cameraPublished || screen != null;
    }

    private void announceTracks(DingRtcEngine to) {
        DingRtcVideoTrack video = cameraPublished
                ? (screen != null ? DingRtcVideoTrack.DingRtcVideoTrackBoth : DingRtcVideoTrack.DingRtcVideoTrackCamera)
                : (screen != null ? DingRtcVideoTrack.DingRtcVideoTrackScreen : DingRtcVideoTrack.DingRtcVideoTrackNo);
        to.listener.onRemoteTrackAvailableNotify(userId,
                audioPublished ? DingRtcAudioTrack.DingRtcAudioTrackMic : DingRtcAudioTrack.DingRtcAudioTrackNo, video);
    }

    private List<DingRtcEngine> others() {
        if (channelId == null) return Collections.emptyList();
        List<DingRtcEngine> others = new ArrayList<>(CHANNELS.get(channelId));
        others.remove(this);
        return others;
    }

    private static DingRtcVideoDeviceInfo camera(String id, String name, DingRtcCameraDirection direction) {
        DingRtcVideoDeviceInfo camera = new DingRtcVideoDeviceInfo();
        camera.deviceId = id;
        camera.name = name;
        camera.direction = direction;
        return camera;
    }
}
