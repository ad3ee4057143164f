// Stand-in for the RTC SDK's engine callbacks: a no-op for each, to override.
package com.ding.rtc;

public abstract class DingRtcEngineEventListener {
    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {}

    public void onLeaveChannelResult(int result, DingRtcEngine.DingRtcStats stats) {}

    public void onRemoteUserOnLineNotify(String userId, int elapsed) {}

    public void onRemoteUserOffLineNotify(String userId, DingRtcEngine.DingRtcUserOfflineReason reason) {}

    public void onRemoteTrackAvailableNotify(String userId, DingRtcEngine.DingRtcAudioTrack audioTrack,
                                             DingRtcEngine.DingRtcVideoTrack videoTrack) {}

    public void onUserAudioMuted(String userId, boolean muted) {}

    public void onUserVideoMuted(String userId, boolean muted, DingRtcEngine.DingRtcVideoTrack track) {}

    public void onConnectionLost() {}

    public void onTryToReconnect() {}

    public void onConnectionRecovery() {}

    public void onNetworkQualityChanged(String userId, DingRtcEngine.DingRtcNetworkQuality upQuality,
                                        DingRtcEngine.DingRtcNetworkQuality downQuality) {}

    public void onQualityReport(DingRtcEngine.DingRtcQualityReport report) {}

    public void onChannelRemainingTimeNotify(int remainingTimeInSec) {}

    public void onOccurError(int error, String message) {}

    public void onBye(int code) {}

    public void onScreenSharePublishStateChanged(DingRtcEngine.DingRtcPublishState oldState,
                                                 DingRtcEngine.DingRtcPublishState newState,
                                                 int code, String message) {}
}
