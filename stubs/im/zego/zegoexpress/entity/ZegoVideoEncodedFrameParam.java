// Stand-in for the media SDK's encoded video frame description; the callback helpers only pass it
// on.
package im.zego.zegoexpress.entity;

public class ZegoVideoEncodedFrameParam {
}
