// Stand-in for the media SDK's traffic control suggestion for custom-captured encoded video.
package im.zego.zegoexpress.entity;

public class ZegoTrafficControlInfo {
    public int width;
    public int height;
    public int fps;
    public int bitrate;
}
