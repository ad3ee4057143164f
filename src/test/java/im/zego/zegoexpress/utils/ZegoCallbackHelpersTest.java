/*
 * Checks the static ZegoCallbackHelpers bridges, which each take a handler object and raw
 * arguments and call the matching handler method. The first test records every handler call in the
 * shared list and checks that arguments, return values and call order come through intact. The
 * second test checks the fallback results expected when a handler throws or is null, and which
 * failures are expected to escape. The third test checks that overrides are found on named,
 * anonymous and inheriting classes, and that the traffic-control info object is reused between
 * calls.
 */
package im.zego.zegoexpress.utils;

import static im.zego.zegoexpress.utils.ZegoCallbackHelpers.*;
import static im.zego.zegoexpress.constants.ZegoPublishChannel.MAIN;
import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;

import im.zego.zegoexpress.ZegoMediaPlayer;
import im.zego.zegoexpress.callback.*;
import im.zego.zegoexpress.constants.ZegoPublishChannel;
import im.zego.zegoexpress.entity.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZegoCallbackHelpersTest {
    /**
     * JUnit 4 makes a new instance of the test class for every test method, so each test starts
     * with an empty list and can assert on exact indices and on whole-list equality.
     */
    final List<Object> got = new ArrayList<>();

    /**
     * Only getEncryptDstLen does real work: it adds 16, so 1024 gives the expected 1040. Every
     * callback returns 0.
     */
    class Crypto implements IZegoCustomMediaCrypto {
        public int getEncryptDstLen(int n) { return n + 16; }
        public int onAudioEncryptCallback(ByteBuffer s, ByteBuffer d) { return 0; }
        public int onVideoEncryptCallback(ByteBuffer s, ByteBuffer d) { return 0; }
        public int onAudioDecryptCallback(ByteBuffer s, ByteBuffer d) { return 0; }
        public int onVideoDecryptCallback(ByteBuffer s, ByteBuffer d) { return 0; }
    }

    class Handler extends IZegoEventHandler {
        @Override public void onPlayerSyncRecvVideoFirstFrame(String id) { got.add("sync " + id); }
    }

    @Test
    public void forwardsEventsToHandlers() throws Exception {
        callOnPlayerVideoSizeChangedMethod(new IZegoEventHandler() {
            @Override public void onPlayerVideoSizeChanged(String id, int w, int h) { got.add(id + " " + w + "x" + h); }
        }, "s1", 640, 480);
        callCustomVideoCaptureOnStartMethod(new IZegoCustomVideoCaptureHandler() {
            @Override public void onStart(ZegoPublishChannel c) { got.add(c); }
        }, MAIN);
        SurfaceTexture texture = new SurfaceTexture(1);
        assertSame(texture, getCustomVideoProcessInputSurfaceTexture(new IZegoCustomVideoProcessHandler() {
            // Records w * h, so the arguments 2 and 3 show up as 6 in the expected list.
            @Override public SurfaceTexture getCustomVideoProcessInputSurfaceTexture(int w, int h, ZegoPublishChannel c) { got.add(w * h); return texture; }
        }, 2, 3, MAIN));
        ByteBuffer[] data = {ByteBuffer.allocate(1)};
        callCustomVideoRenderOnCustomVideoRenderRemoteFrameDataMethod(new IZegoCustomVideoRenderHandler() {
            // Records the array itself. List.equals compares arrays by identity, so the final
            // assertion holds only if the helper passes on the very array it was given.
            @Override public void onRemoteVideoFrameRawData(ByteBuffer[] d, int[] l, ZegoVideoFrameParam p, String id) { got.add(d); }
        }, data, new int[]{1}, new ZegoVideoFrameParam(), "s2");
        JSONObject extra = new JSONObject();
        // Both overloads are overridden, and the expected list holds "plain" followed by the extra
        // object. So one helper call is expected to reach the four-argument overload first and
        // then the one taking the JSONObject.
        callMediaVideoFrameMethod(new IZegoMediaPlayerVideoHandler() {
            @Override public void onVideoFrame(ZegoMediaPlayer m, ByteBuffer[] d, int[] l, ZegoVideoFrameParam p) { got.add("plain"); }
            @Override public void onVideoFrame(ZegoMediaPlayer m, ByteBuffer[] d, int[] l, ZegoVideoFrameParam p, JSONObject e) { got.add(e); }
        }, new ZegoMediaPlayer(), data, new int[]{1}, new ZegoVideoFrameParam(), extra);
        callMediaPlayerSnapshotMethod((IZegoMediaPlayerTakeSnapshotCallback) (code, bitmap) -> got.add(code), 7, null);
        Crypto crypto = new Crypto();
        assertSame(crypto, callCustomMediaCryptoCreateMethod(new IZegoCustomMediaCryptoFactory() {
            // Records the id joined with the flag, giving "s3true". destroyMediaCrypto is never
            // reached in this test, so it adds nothing to the list.
            public IZegoCustomMediaCrypto createMediaCrypto(String id, boolean enc) { got.add(id + enc); return crypto; }
            public void destroyMediaCrypto(IZegoCustomMediaCrypto c) { got.add(c); }
        }, "s3", true));
        assertEquals(1040, callCustomMediaCryptoGetEncryptDstLenMethod(crypto, 1024));
        assertEquals(0, callCustomMediaCryptoOnVideoDecryptCallbackMethod(crypto, data[0], data[0]));
        assertEquals(List.of("s1 640x480", MAIN, 6, data, "plain", extra, 7, "s3true"), got);
    }

    @Test
    public void fallbacksWhenHandlerMethodThrowsOrIsMissing() {
        IZegoCustomMediaCrypto broken = new Crypto() {
            @Override public int getEncryptDstLen(int n) { throw new IllegalStateException(); }
            @Override public int onAudioEncryptCallback(ByteBuffer s, ByteBuffer d) { throw new IllegalStateException(); }
            @Override public int onAudioDecryptCallback(ByteBuffer s, ByteBuffer d) { throw new IllegalStateException(); }
        };
        ByteBuffer b = ByteBuffer.allocate(4);
        // When getEncryptDstLen throws, the expected fallback is the input length unchanged: 1024
        // in, 1024 out, not Crypto's 1040. A throwing audio callback is expected to give 1 rather
        // than Crypto's 0.
        assertEquals(1024, callCustomMediaCryptoGetEncryptDstLenMethod(broken, 1024));
        assertEquals(1, callCustomMediaCryptoOnAudioEncryptCallbackMethod(broken, b, b));
        assertEquals(1, callCustomMediaCryptoOnAudioDecryptCallbackMethod(broken, b, b));
        assertNull(getCustomVideoProcessInputSurfaceTexture(new IZegoCustomVideoProcessHandler() {
            @Override public SurfaceTexture getCustomVideoProcessInputSurfaceTexture(int w, int h, ZegoPublishChannel c) { throw new IllegalStateException(); }
        }, 1, 1, MAIN));
        assertNull(getCustomVideoProcessInputSurfaceTexture(null, 1, 1, MAIN));
        // A second argument that is not an IZegoCustomMediaCrypto is expected to fail its cast and
        // let the exception escape, rather than be caught like an exception thrown by a handler.
        assertThrows(ClassCastException.class, () -> callCustomMediaCryptoDestroyMethod(null, "not a crypto"));
        // Unlike the null video-process handler above, which gives null, a null event handler here
        // is expected to throw NullPointerException.
        assertThrows(NullPointerException.class, () -> callOnPlayerRenderVideoFirstFrameMethod(null, "s"));
    }

    @Test
    public void lookupRules() {
        // Looked up on IZegoEventHandler: handlers of two classes and a subclass that inherits the override.
        callOnPlayerSyncRecvVideoFirstFrameMethod(new Handler(), "a");
        callOnPlayerSyncRecvVideoFirstFrameMethod(new IZegoEventHandler() {
            @Override public void onPlayerSyncRecvVideoFirstFrame(String id) { got.add("other " + id); }
        }, "b");
        callOnPlayerSyncRecvVideoFirstFrameMethod(new Handler() {}, "c");
        assertEquals(List.of("sync a", "other b", "sync c"), got);

        // One shared object, overwritten by later calls.
        IZegoCustomVideoCaptureHandler capture = new IZegoCustomVideoCaptureHandler() {
            @Override public void onEncodedDataTrafficControl(ZegoTrafficControlInfo info, ZegoPublishChannel c) { got.add(info); }
        };
        callCustomVideoCaptureOnEncodedDataTrafficControlMethod(capture, 640, 360, 15, 800, MAIN);
        callCustomVideoCaptureOnEncodedDataTrafficControlMethod(capture, 1280, 720, 30, 1500, MAIN);
        // Index 3 holds the first traffic call because the three sync strings above fill indices 0
        // to 2.
        ZegoTrafficControlInfo first = (ZegoTrafficControlInfo) got.get(3);
        assertSame(first, got.get(4));
        // The first recorded object now holds 1500 from the second call, not 800. So a handler
        // that keeps the info past its callback must copy the fields.
        assertEquals(1500, first.bitrate);
    }
}
