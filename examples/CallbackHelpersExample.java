import im.zego.zegoexpress.callback.IZegoCustomMediaCrypto;
import im.zego.zegoexpress.callback.IZegoCustomVideoCaptureHandler;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.constants.ZegoPublishChannel;
import im.zego.zegoexpress.constants.ZegoVideoCodecID;
import im.zego.zegoexpress.entity.ZegoTrafficControlInfo;
import im.zego.zegoexpress.utils.ZegoCallbackHelpers;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackHelpersExample {
    @Test
    public void run() {
        IZegoEventHandler events = new IZegoEventHandler() {
            @Override public void onPlayerVideoSizeChanged(String streamID, int width, int height) {
                System.out.println("event handler: video size of " + streamID + " is " + width + "x" + height);
            }
            @Override public void onPublisherVideoEncoderChanged(ZegoVideoCodecID from, ZegoVideoCodecID to, ZegoPublishChannel channel) {
                System.out.println("event handler: encoder of " + channel + " went from " + from + " to " + to);
            }
        };
        ZegoCallbackHelpers.callOnPlayerVideoSizeChangedMethod(events, "stream-1", 1280, 720);
        ZegoCallbackHelpers.callOnPublisherVideoEncoderChangedMethod(events, ZegoVideoCodecID.DEFAULT, ZegoVideoCodecID.H265, ZegoPublishChannel.MAIN);

        IZegoCustomVideoCaptureHandler capture = new IZegoCustomVideoCaptureHandler() {
            @Override public void onStart(ZegoPublishChannel channel) {
                System.out.println("capture handler: start on " + channel);
            }
            @Override public void onEncodedDataTrafficControl(ZegoTrafficControlInfo info, ZegoPublishChannel channel) {
                System.out.println("capture handler: send " + info.width + "x" + info.height + " at " + info.fps + " fps, " + info.bitrate + " kbps");
            }
        };
        ZegoCallbackHelpers.callCustomVideoCaptureOnStartMethod(capture, ZegoPublishChannel.MAIN);
        ZegoCallbackHelpers.callCustomVideoCaptureOnEncodedDataTrafficControlMethod(capture, 640, 360, 15, 600, ZegoPublishChannel.MAIN);

        // XORs each byte with 0x5A; its video encryption fails.
        IZegoCustomMediaCrypto crypto = new IZegoCustomMediaCrypto() {
            public int getEncryptDstLen(int srcLength) { return srcLength; }
            public int onAudioEncryptCallback(ByteBuffer src, ByteBuffer dst) {
                while (src.hasRemaining()) dst.put((byte) (src.get() ^ 0x5A));
                return 0;
            }
            public int onVideoEncryptCallback(ByteBuffer src, ByteBuffer dst) { throw new IllegalStateException("no video key"); }
            public int onAudioDecryptCallback(ByteBuffer src, ByteBuffer dst) { return onAudioEncryptCallback(src, dst); }
            public int onVideoDecryptCallback(ByteBuffer src, ByteBuffer dst) { return 0; }
        };
        ByteBuffer src = ByteBuffer.wrap("hello".getBytes());
        ByteBuffer dst = ByteBuffer.allocate(ZegoCallbackHelpers.callCustomMediaCryptoGetEncryptDstLenMethod(crypto, src.remaining()));
        System.out.println("crypto: audio encrypt returned " + ZegoCallbackHelpers.callCustomMediaCryptoOnAudioEncryptCallbackMethod(crypto, src, dst)
                + ", first byte 'h' became 0x" + Integer.toHexString(dst.get(0)));
        System.out.println("crypto: video encrypt threw inside the handler, helper returned "
                + ZegoCallbackHelpers.callCustomMediaCryptoOnVideoEncryptCallbackMethod(crypto, src, dst));
    }
}
