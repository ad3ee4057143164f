// Stand-in for the media SDK's video flip mode enum.
package im.zego.zegoexpress.constants;

public enum ZegoVideoFlipMode {
    NO_FLIP
}
