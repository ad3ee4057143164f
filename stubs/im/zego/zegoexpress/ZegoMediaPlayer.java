// Stand-in for the media SDK's media player; the callback helpers only pass it on.
package im.zego.zegoexpress;

public class ZegoMediaPlayer {
}
