// Stand-in for the media SDK's raw video frame description; the callback helpers only pass it on.
package im.zego.zegoexpress.entity;

public class ZegoVideoFrameParam {
}
