// Stand-in for the media SDK's video codec enum.
package im.zego.zegoexpress.constants;

public enum ZegoVideoCodecID {
    DEFAULT,
    H265
}
