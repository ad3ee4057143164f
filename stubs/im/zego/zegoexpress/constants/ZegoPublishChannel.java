// Stand-in for the media SDK's publish channel enum.
package im.zego.zegoexpress.constants;

public enum ZegoPublishChannel {
    MAIN
}
