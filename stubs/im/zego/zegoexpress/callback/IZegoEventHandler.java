// Stand-in for the media SDK's engine event handler: the video events the callback helpers
// forward. Apps override the ones they want.
package im.zego.zegoexpress.callback;

import im.zego.zegoexpress.constants.ZegoPublishChannel;
import im.zego.zegoexpress.constants.ZegoRemoteDeviceState;
import im.zego.zegoexpress.constants.ZegoVideoCodecID;

public abstract class IZegoEventHandler {
    public void onPlayerVideoSizeChanged(String streamID, int width, int height) {}
    public void onPublisherVideoSizeChanged(int width, int height, ZegoPublishChannel channel) {}
    public void onPublisherVideoEncoderChanged(ZegoVideoCodecID fromCodecID, ZegoVideoCodecID toCodecID, ZegoPublishChannel channel) {}
    public void onPlayerRenderVideoFirstFrame(String streamID) {}
    public void onPlayerSyncRecvRenderVideoFirstFrame(String streamID) {}
    public void onPlayerRenderCameraVideoFirstFrame(String streamID) {}
    public void onPlayerRenderMultiViewFirstFrame(String streamID, String viewContext) {}
    public void onPlayerRecvVideoFirstFrame(String streamID) {}
    public void onPlayerSyncRecvVideoFirstFrame(String streamID) {}
    public void onPlayerLowFpsWarning(ZegoVideoCodecID codecID, String streamID) {}
    public void onRemoteCameraStateUpdate(String streamID, ZegoRemoteDeviceState state) {}
    public void onPublisherCapturedVideoFirstFrame(ZegoPublishChannel channel) {}
    public void onPublisherSendVideoFirstFrame(ZegoPublishChannel channel) {}
    public void onPublisherRenderVideoFirstFrame(ZegoPublishChannel channel) {}
}
