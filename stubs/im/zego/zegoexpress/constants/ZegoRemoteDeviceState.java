// Stand-in for the media SDK's remote device state enum.
package im.zego.zegoexpress.constants;

public enum ZegoRemoteDeviceState {
    OPEN
}
