/*
 * Forwards native-side events and media buffers to app-supplied handler objects by calling
 * java.lang.reflect.Method objects instead of calling the handler interfaces directly. Each public
 * static helper takes the handler as a plain Object, takes a cached Method, and invokes it with
 * its own arguments. When the method can't be resolved or the invocation fails, the helper does
 * nothing or returns a fixed fallback value. Methods are cached in two ways: a static initializer
 * resolves the frame, render, processing, snapshot and media-crypto methods once at class load,
 * and the event-handler and capture helpers resolve theirs lazily on first use. All cached Methods
 * sit in static fields shared by every caller of this class.
 */
package im.zego.zegoexpress.utils;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import im.zego.zegoexpress.ZegoMediaPlayer;
import im.zego.zegoexpress.callback.IZegoCustomMediaCrypto;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.constants.ZegoPublishChannel;
import im.zego.zegoexpress.constants.ZegoRemoteDeviceState;
import im.zego.zegoexpress.constants.ZegoVideoCodecID;
import im.zego.zegoexpress.constants.ZegoVideoFlipMode;
import im.zego.zegoexpress.entity.ZegoTrafficControlInfo;
import im.zego.zegoexpress.entity.ZegoVideoEncodedFrameParam;
import im.zego.zegoexpress.entity.ZegoVideoFrameParam;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class ZegoCallbackHelpers {
    private static final String TAG = "ZegoCallbackHelpers";

    /**
     * One ZegoTrafficControlInfo is shared by every call of
     * callCustomVideoCaptureOnEncodedDataTrafficControlMethod. It is overwritten field by field
     * before each invoke instead of being allocated per call, so a handler that keeps the
     * reference sees the values of later calls.
     */
    static ZegoTrafficControlInfo trafficControlInfo = new ZegoTrafficControlInfo();

    // Fields filled in by the init methods below are declared further down without an
    // initializer, so their later declarations don't reset them to null.
    static {
        // Runs once, when the class is first initialized. Each init method catches its own lookup
        // failure, so a missing class or method leaves only that method's fields null and never
        // stops the later init calls from running.
        initVideoFrameMethod();
        initCaptureVideoFrameRawDataMethod();
        initCustomVideoRenderRemoteFrameDataMethod();
        initCustomVideoRenderOnRemoteVideoFrameEncodedDataMethod();
        initOnCapturedUnprocessedRawDataMethod();
        initOnCapturedUnprocessedTextureDataMethod();
        initOnGetSurfaceTextureMethod();
        initMediaPlayerSnapshotMethod();
        initCustomMediaCryptoMethod();
    }

    /**
     * Resolves the factory's create and destroy methods and the five crypto-instance methods in
     * one try block, so the first lookup that throws leaves its field and every field after it
     * null. For example, if getEncryptDstLen is absent, the four encrypt and decrypt fields also
     * stay null and their helpers fall back to returning 1.
     */
    private static void initCustomMediaCryptoMethod() {
        try {
            Class<?> IZegoCustomMediaCryptoFactory = Class.forName("im.zego.zegoexpress.callback.IZegoCustomMediaCryptoFactory");
            Class<?> IZegoCustomMediaCrypto = Class.forName("im.zego.zegoexpress.callback.IZegoCustomMediaCrypto");
            CustomMediaCryptoCreateMethod = IZegoCustomMediaCryptoFactory.getDeclaredMethod("createMediaCrypto", String.class, boolean.class);
            // The parameter type for destroyMediaCrypto is the Class loaded by name on the line
            // above, not a literal, so it resolves only if that load succeeded.
            CustomMediaCryptoDestroyMethod = IZegoCustomMediaCryptoFactory.getDeclaredMethod("destroyMediaCrypto", IZegoCustomMediaCrypto);
            CustomMediaCryptoGetEncryptDstLenMethod = IZegoCustomMediaCrypto.getDeclaredMethod("getEncryptDstLen", int.class);
            CustomMediaCryptoOnAudioEncryptCallbackMethod = IZegoCustomMediaCrypto.getDeclaredMethod("onAudioEncryptCallback", ByteBuffer.class, ByteBuffer.class);
            CustomMediaCryptoOnVideoEncryptCallbackMethod = IZegoCustomMediaCrypto.getDeclaredMethod("onVideoEncryptCallback", ByteBuffer.class, ByteBuffer.class);
            CustomMediaCryptoOnAudioDecryptCallbackMethod = IZegoCustomMediaCrypto.getDeclaredMethod("onAudioDecryptCallback", ByteBuffer.class, ByteBuffer.class);
            CustomMediaCryptoOnVideoDecryptCallbackMethod = IZegoCustomMediaCrypto.getDeclaredMethod("onVideoDecryptCallback", ByteBuffer.class, ByteBuffer.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }

    /**
     * On failure CallMediaPlayerSnapshotMethod stays null and callMediaPlayerSnapshotMethod turns
     * into a no-op.
     */
    private static void initMediaPlayerSnapshotMethod() {
        try {
            Class<?> handler = Class.forName("im.zego.zegoexpress.callback.IZegoMediaPlayerTakeSnapshotCallback");
            CallMediaPlayerSnapshotMethod = handler.getDeclaredMethod("onPlayerTakeSnapshotResult", int.class, Bitmap.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }

    /**
     * getDeclaredMethod matches parameter types exactly with no conversion, so the (int, int,
     * ZegoPublishChannel) list must mirror the declaration. A mismatch leaves
     * GetCustomVideoProcessInputSurfaceTexture null, and the getter then returns null.
     */
    private static void initOnGetSurfaceTextureMethod() {
        try {
            Class<?> handler = Class.forName("im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler");
            GetCustomVideoProcessInputSurfaceTexture = handler.getDeclaredMethod("getCustomVideoProcessInputSurfaceTexture", int.class, int.class, ZegoPublishChannel.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }

    /**
     * This variant takes one ByteBuffer with an int[] of lengths, unlike the render callbacks,
     * which take ByteBuffer[]. The lookup signature and the parameter list of
     * onCapturedUnprocessedRawData below must change together, because invoke checks argument
     * types at run time and IllegalArgumentException is outside that helper's catch clause.
     */
    private static void initOnCapturedUnprocessedRawDataMethod() {
        try {
            Class<?> handler = Class.forName("im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler");
            OnCapturedUnprocessedRawDataMethod = handler.getDeclaredMethod("onCapturedUnprocessedRawData", ByteBuffer.class, int[].class, ZegoVideoFrameParam.class, long.class, ZegoPublishChannel.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }

    /**
     * Resolved separately from the raw-data variant, although both load the same handler class by
     * name, so either one can be missing without affecting the other.
     */
    private static void initOnCapturedUnprocessedTextureDataMethod() {
        try {
            Class<?> handler = Class.forName("im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler");
            OnCapturedUnprocessedTextureDataMethod = handler.getDeclaredMethod("onCapturedUnprocessedTextureData", int.class, int.class, int.class, long.class, ZegoPublishChannel.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }

    /**
     * Encoded remote frames arrive as a single ByteBuffer plus an int length and a long reference
     * time, in the same order that callCustomVideoRenderOnRemoteVideoFrameEncodedDataMethod passes
     * them.
     */
    private static void initCustomVideoRenderOnRemoteVideoFrameEncodedDataMethod() {
        try {
            Class<?> handler = Class.forName("im.zego.zegoexpress.callback.IZegoCustomVideoRenderHandler");
            CustomVideoRenderOnRemoteVideoFrameEncodedDataMethod = handler.getDeclaredMethod("onRemoteVideoFrameEncodedData", ByteBuffer.class, int.class, ZegoVideoEncodedFrameParam.class, long.class, String.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }

    /**
     * The handler method looked up is onRemoteVideoFrameRawData, and the result is stored under
     * the field name used by its helper. It receives parallel arrays, ByteBuffer[] and int[], plus
     * the stream ID.
     */
    private static void initCustomVideoRenderRemoteFrameDataMethod() {
        try {
            Class<?> handler = Class.forName("im.zego.zegoexpress.callback.IZegoCustomVideoRenderHandler");
            CustomVideoRenderOnCustomVideoRenderRemoteFrameDataMethod = handler.getDeclaredMethod("onRemoteVideoFrameRawData", ByteBuffer[].class, int[].class, ZegoVideoFrameParam.class, String.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }

    /**
     * Captured frames carry a flip mode and a publish channel in addition to the buffer arrays,
     * and the helper passes all five in this order.
     */
    private static void initCaptureVideoFrameRawDataMethod() {
        try {
            Class<?> handler = Class.forName("im.zego.zegoexpress.callback.IZegoCustomVideoRenderHandler");
            CustomVideoRenderOnCapturedVideoFrameRawDataMethod = handler.getDeclaredMethod("onCapturedVideoFrameRawData", ByteBuffer[].class, int[].class, ZegoVideoFrameParam.class, ZegoVideoFlipMode.class, ZegoPublishChannel.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }

    /**
     * Both onVideoFrame overloads are looked up in one try. If the one without JSONObject is
     * missing, the NoSuchMethodException skips the second lookup as well, leaving both fields
     * null.
     */
    private static void initVideoFrameMethod() {
        try {
            Class<?> zegoMediaPlayerVideoHandlerClz = Class.forName("im.zego.zegoexpress.callback.IZegoMediaPlayerVideoHandler");
            zegoMediaPlayerVideoHandlerOnVideoFrameMethod = zegoMediaPlayerVideoHandlerClz.getDeclaredMethod("onVideoFrame", ZegoMediaPlayer.class, ByteBuffer[].class, int[].class, ZegoVideoFrameParam.class);
            zegoMediaPlayerVideoHandlerOnVideoFrameWithExtraInfoMethod = zegoMediaPlayerVideoHandlerClz.getDeclaredMethod("onVideoFrame", ZegoMediaPlayer.class, ByteBuffer[].class, int[].class, ZegoVideoFrameParam.class, JSONObject.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }

    static Method zegoMediaPlayerVideoHandlerOnVideoFrameMethod;
    /**
     * Invokes every onVideoFrame overload that was resolved. With both present, the handler gets
     * two calls per frame: one without extraInfo and one with it. extraInfo reaches only the
     * second call.
     */
    public static void callMediaVideoFrameMethod(Object instance, ZegoMediaPlayer mediaPlayer, ByteBuffer[] data, int[] dataLength, ZegoVideoFrameParam param, JSONObject extraInfo) {
        try {
            if (zegoMediaPlayerVideoHandlerOnVideoFrameMethod != null) {
                // If this invoke throws, control jumps to the catch and the extraInfo overload is
                // not called for this frame.
                zegoMediaPlayerVideoHandlerOnVideoFrameMethod.invoke(instance, mediaPlayer, data, dataLength, param);
            }

            if (zegoMediaPlayerVideoHandlerOnVideoFrameWithExtraInfoMethod != null) {
                zegoMediaPlayerVideoHandlerOnVideoFrameWithExtraInfoMethod.invoke(instance, mediaPlayer, data, dataLength, param, extraInfo);
            }

        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method zegoMediaPlayerVideoHandlerOnVideoFrameWithExtraInfoMethod;

    /**
     * Lazily cached: null until the first successful lookup. A failed lookup leaves it null, so
     * each later call repeats getDeclaredMethod.
     */
    static Method OnPlayerVideoSizeChangedMethod = null;
    public static void callOnPlayerVideoSizeChangedMethod(Object instance,String streamID, int width, int height) {
        try {
            if (OnPlayerVideoSizeChangedMethod == null) {
                // getDeclaredMethod finds only methods declared directly on IZegoEventHandler, not
                // inherited ones. Invoking the result on a subclass instance still dispatches to
                // that subclass's override.
                OnPlayerVideoSizeChangedMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPlayerVideoSizeChanged", String.class, int.class, int.class);
            }
            // instance must be an IZegoEventHandler. A null instance makes invoke throw
            // NullPointerException and an unrelated object makes it throw
            // IllegalArgumentException; neither is caught here. width and height are boxed to
            // Integer for invoke.
            OnPlayerVideoSizeChangedMethod.invoke(instance, streamID, width, height);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnPublishVideoSizeChangedMethod = null;
    /**
     * Uses the same lazy lookup as the player variant but matches the exact (int, int,
     * ZegoPublishChannel) signature of the publisher callback.
     */
    public static void callOnPublisherVideoSizeChangedMethod(Object instance, int width, int height, ZegoPublishChannel channel) {
        try {
            if (OnPublishVideoSizeChangedMethod == null) {
                OnPublishVideoSizeChangedMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPublisherVideoSizeChanged", int.class, int.class, ZegoPublishChannel.class);
            }
            OnPublishVideoSizeChangedMethod.invoke(instance, width, height, channel);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnPublishVideoEncoderChangedMethod = null;
    /**
     * Both codec IDs are passed through unchanged, old one first, followed by the publish channel.
     */
    public static void callOnPublisherVideoEncoderChangedMethod(Object instance, ZegoVideoCodecID fromCodecID, ZegoVideoCodecID toCodecID, ZegoPublishChannel channel) {
        try {
            if (OnPublishVideoEncoderChangedMethod == null) {
                OnPublishVideoEncoderChangedMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPublisherVideoEncoderChanged", ZegoVideoCodecID.class, ZegoVideoCodecID.class, ZegoPublishChannel.class);
            }
            OnPublishVideoEncoderChangedMethod.invoke(instance,fromCodecID, toCodecID, channel);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnPlayerRenderVideoFirstFrameMethod = null;
    /**
     * Each first-frame helper from here on keeps its own cache field, so resolving one never fills
     * another.
     */
    public static void callOnPlayerRenderVideoFirstFrameMethod(Object instance, String streamID) {
        try {
            if (OnPlayerRenderVideoFirstFrameMethod == null) {
                OnPlayerRenderVideoFirstFrameMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPlayerRenderVideoFirstFrame", String.class);
            }
            OnPlayerRenderVideoFirstFrameMethod.invoke(instance, streamID);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }


    static Method OnPlayerSyncRecvRenderVideoFirstFrameMethod = null;
    /**
     * Same (String) signature as the render variant, but resolved and cached under a separate
     * field for its own handler method.
     */
    public static void callOnPlayerSyncRecvRenderVideoFirstFrameMethod(Object instance, String streamID) {
        try {
            if (OnPlayerSyncRecvRenderVideoFirstFrameMethod == null) {
                OnPlayerSyncRecvRenderVideoFirstFrameMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPlayerSyncRecvRenderVideoFirstFrame", String.class);
            }
            OnPlayerSyncRecvRenderVideoFirstFrameMethod.invoke(instance, streamID);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnPlayerRenderCameraVideoFirstFrameMethod = null;
    public static void callOnPlayerRenderCameraVideoFirstFrameMethod(Object instance, String streamID) {
        try {
            if (OnPlayerRenderCameraVideoFirstFrameMethod == null) {
                OnPlayerRenderCameraVideoFirstFrameMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPlayerRenderCameraVideoFirstFrame", String.class);
            }
            OnPlayerRenderCameraVideoFirstFrameMethod.invoke(instance, streamID);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnPlayerRenderMultiViewFirstFrameMethod = null;
    /**
     * viewContext is passed as the second String, after the stream ID.
     */
    public static void callOnPlayerRenderMultiViewFirstFrameMethod(Object instance, String streamID, String viewContext) {
        try {
            if (OnPlayerRenderMultiViewFirstFrameMethod == null) {
                OnPlayerRenderMultiViewFirstFrameMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPlayerRenderMultiViewFirstFrame", String.class, String.class);
            }
            OnPlayerRenderMultiViewFirstFrameMethod.invoke(instance, streamID, viewContext);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnPlayerRecvVideoFirstFrameMethod = null;
    /**
     * A cached Method survives for the life of the class, so only the first successful call pays
     * for the lookup.
     */
    public static void callOnPlayerRecvVideoFirstFrameMethod(Object instance, String streamID) {
        try {
            if (OnPlayerRecvVideoFirstFrameMethod == null) {
                OnPlayerRecvVideoFirstFrameMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPlayerRecvVideoFirstFrame", String.class);
            }
            OnPlayerRecvVideoFirstFrameMethod.invoke(instance, streamID);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnPlayerSyncRecvVideoFirstFrameMethod = null;
    public static void callOnPlayerSyncRecvVideoFirstFrameMethod(Object instance, String streamID) {
        try {
            if (OnPlayerSyncRecvVideoFirstFrameMethod == null) {
                OnPlayerSyncRecvVideoFirstFrameMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPlayerSyncRecvVideoFirstFrame", String.class);
            }
            OnPlayerSyncRecvVideoFirstFrameMethod.invoke(instance, streamID);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnPlayerLowFpsWarningMethod = null;
    /**
     * The codec ID comes before the stream ID here, which is the reverse of most helpers, and it
     * must match the lookup order.
     */
    public static void callOnPlayerLowFpsWarningMethod(Object instance, ZegoVideoCodecID codecID, String streamID) {
        try {
            if (OnPlayerLowFpsWarningMethod == null) {
                OnPlayerLowFpsWarningMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPlayerLowFpsWarning", ZegoVideoCodecID.class, String.class);
            }
            OnPlayerLowFpsWarningMethod.invoke(instance, codecID, streamID);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnRemoteCameraStateUpdateMethod = null;
    /**
     * The state enum is passed as received, with no mapping or validation.
     */
    public static void callOnRemoteCameraStateUpdateMethod(Object instance, String streamID, ZegoRemoteDeviceState state) {
        try {
            if (OnRemoteCameraStateUpdateMethod == null) {
                OnRemoteCameraStateUpdateMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onRemoteCameraStateUpdate", String.class, ZegoRemoteDeviceState.class);
            }
            OnRemoteCameraStateUpdateMethod.invoke(instance, streamID, state);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method CustomVideoCaptureOnStartMethod = null;
    public static void callCustomVideoCaptureOnStartMethod(Object instance, ZegoPublishChannel channel) {
        try {
            if (CustomVideoCaptureOnStartMethod == null) {
                // The handler type is loaded through Class.forName, so a missing capture-handler
                // class shows up as ClassNotFoundException. That exception is caught along with
                // the lookup errors and leaves the field null.
                CustomVideoCaptureOnStartMethod = Class.forName("im.zego.zegoexpress.callback.IZegoCustomVideoCaptureHandler").getDeclaredMethod(
                        "onStart", ZegoPublishChannel.class);
            }
            CustomVideoCaptureOnStartMethod.invoke(instance, channel);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
        }
    }
    static Method CustomVideoProcessOnStartMethod = null;
    public static void callCustomVideoProcessOnStartMethod(Object instance, ZegoPublishChannel channel) {
        try {
            if (CustomVideoProcessOnStartMethod == null) {
                // Uses the same method name as the capture helper but resolves it on the
                // process-handler type into a separate field. Invoking it on an object that
                // doesn't implement the process handler throws IllegalArgumentException, which
                // isn't caught.
                CustomVideoProcessOnStartMethod = Class.forName("im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler").getDeclaredMethod(
                        "onStart", ZegoPublishChannel.class);
            }
            CustomVideoProcessOnStartMethod.invoke(instance, channel);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
        }
    }

    static Method CustomVideoCaptureOnEncodedDataTrafficControlMethod = null;
    /**
     * The four ints are packed into the shared trafficControlInfo before invoking. For example,
     * width 1280, height 720, fps 15 and bitrate 1200 become fields of that one object, which is
     * passed along with channel.
     */
    public static void callCustomVideoCaptureOnEncodedDataTrafficControlMethod(Object instance, int width, int height, int fps, int bitrate, ZegoPublishChannel channel) {
        try {
            if (CustomVideoCaptureOnEncodedDataTrafficControlMethod == null) {
                CustomVideoCaptureOnEncodedDataTrafficControlMethod = Class.forName("im.zego.zegoexpress.callback.IZegoCustomVideoCaptureHandler").getDeclaredMethod(
                        "onEncodedDataTrafficControl", ZegoTrafficControlInfo.class, ZegoPublishChannel.class);
            }
            // These fields are written only after the lookup succeeds. If the lookup throws, the
            // shared object keeps the previous call's values.
            trafficControlInfo.bitrate = bitrate;
            trafficControlInfo.fps = fps;
            trafficControlInfo.height = height;
            trafficControlInfo.width = width;
            CustomVideoCaptureOnEncodedDataTrafficControlMethod.invoke(instance, trafficControlInfo, channel);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
        }
    }

    static Method CustomVideoCaptureOnRequestKeyFrameMethod = null;
    /**
     * Only the channel is forwarded; the handler gets no other detail about the request.
     */
    public static void callCustomVideoCaptureOnRequestKeyFrameMethod(Object instance, ZegoPublishChannel channel) {
        try {
            if (CustomVideoCaptureOnRequestKeyFrameMethod == null) {
                CustomVideoCaptureOnRequestKeyFrameMethod = Class.forName("im.zego.zegoexpress.callback.IZegoCustomVideoCaptureHandler").getDeclaredMethod(
                        "onRequestKeyFrame", ZegoPublishChannel.class);
            }
            CustomVideoCaptureOnRequestKeyFrameMethod.invoke(instance, channel);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
        }
    }

    static Method CustomVideoCaptureOnStopMethod = null;
    /**
     * Resolved into its own field, separate from onStart, so a capture handler that declares
     * onStart but not onStop still has its start events delivered.
     */
    public static void callCustomVideoCaptureOnStopMethod(Object instance, ZegoPublishChannel channel) {
        try {
            if (CustomVideoCaptureOnStopMethod == null) {
                CustomVideoCaptureOnStopMethod = Class.forName("im.zego.zegoexpress.callback.IZegoCustomVideoCaptureHandler").getDeclaredMethod(
                        "onStop", ZegoPublishChannel.class);
            }
            CustomVideoCaptureOnStopMethod.invoke(instance, channel);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
        }
    }

    static Method CustomVideoProcessOnStopMethod = null;
    /**
     * Mirrors callCustomVideoProcessOnStartMethod on the process-handler type and has the same
     * failure behavior.
     */
    public static void callCustomVideoProcessOnStopMethod(Object instance, ZegoPublishChannel channel) {
        try {
            if (CustomVideoProcessOnStopMethod == null) {
                CustomVideoProcessOnStopMethod = Class.forName("im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler").getDeclaredMethod(
                        "onStop", ZegoPublishChannel.class);
            }
            CustomVideoProcessOnStopMethod.invoke(instance, channel);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
        }
    }

    static Method OnPublisherCapturedVideoFirstFrameMethod = null;
    /**
     * The three publisher first-frame helpers share one (ZegoPublishChannel) signature but each
     * looks up its own method name.
     */
    public static void callOnPublisherCapturedVideoFirstFrameMethod(Object instance, ZegoPublishChannel channel) {
        try {
            if (OnPublisherCapturedVideoFirstFrameMethod == null) {
                OnPublisherCapturedVideoFirstFrameMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPublisherCapturedVideoFirstFrame", ZegoPublishChannel.class);
            }
            OnPublisherCapturedVideoFirstFrameMethod.invoke(instance, channel);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnPublisherSendVideoFirstFrameMethod = null;
    public static void callOnPublisherSendVideoFirstFrameMethod(Object instance, ZegoPublishChannel channel) {
        try {
            if (OnPublisherSendVideoFirstFrameMethod == null) {
                OnPublisherSendVideoFirstFrameMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPublisherSendVideoFirstFrame", ZegoPublishChannel.class);
            }
            OnPublisherSendVideoFirstFrameMethod.invoke(instance, channel);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnPublisherRenderVideoFirstFrameMethod = null;
    public static void callOnPublisherRenderVideoFirstFrameMethod(Object instance, ZegoPublishChannel channel) {
        try {
            if (OnPublisherRenderVideoFirstFrameMethod == null) {
                OnPublisherRenderVideoFirstFrameMethod = IZegoEventHandler.class.getDeclaredMethod(
                        "onPublisherRenderVideoFirstFrame", ZegoPublishChannel.class);
            }
            OnPublisherRenderVideoFirstFrameMethod.invoke(instance, channel);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method CustomVideoRenderOnCapturedVideoFrameRawDataMethod;
    /**
     * Set only by initCaptureVideoFrameRawDataMethod at class load, never retried. While it is
     * null, every captured frame passed here is dropped without notice.
     */
    public static void callCustomVideoRenderOnCapturedVideoFrameRawDataMethod(Object instance, ByteBuffer[] data, int[] dataLength, ZegoVideoFrameParam param, ZegoVideoFlipMode flipMode, ZegoPublishChannel channel) {
        try {
            if (CustomVideoRenderOnCapturedVideoFrameRawDataMethod != null) {
                CustomVideoRenderOnCapturedVideoFrameRawDataMethod.invoke(instance, data, dataLength, param, flipMode, channel);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method CustomVideoRenderOnCustomVideoRenderRemoteFrameDataMethod;
    /**
     * The stream ID goes last, after the frame parameters, matching the order resolved in
     * initCustomVideoRenderRemoteFrameDataMethod.
     */
    public static void callCustomVideoRenderOnCustomVideoRenderRemoteFrameDataMethod(Object instance, ByteBuffer[] data, int[] dataLength, ZegoVideoFrameParam param, String streamID) {
        try {
            if (CustomVideoRenderOnCustomVideoRenderRemoteFrameDataMethod != null) {
                CustomVideoRenderOnCustomVideoRenderRemoteFrameDataMethod.invoke(instance, data, dataLength, param, streamID);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method CustomVideoRenderOnRemoteVideoFrameEncodedDataMethod;
    /**
     * The long reference time is boxed to Long and unboxed by invoke to match the long parameter
     * in the lookup.
     */
    public static void callCustomVideoRenderOnRemoteVideoFrameEncodedDataMethod(Object instance, ByteBuffer data, int dataLength, ZegoVideoEncodedFrameParam param, long referenceTimeMillisecond, String streamID) {
        try {
            if (CustomVideoRenderOnRemoteVideoFrameEncodedDataMethod != null) {
                CustomVideoRenderOnRemoteVideoFrameEncodedDataMethod.invoke(instance, data, dataLength, param, referenceTimeMillisecond, streamID);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnCapturedUnprocessedRawDataMethod;
    /**
     * Unlike the call helpers above, this helper carries the handler method's own name; it still
     * does nothing when the method wasn't resolved.
     */
    public static void onCapturedUnprocessedRawData(Object instance, ByteBuffer data, int[] dataLength, ZegoVideoFrameParam param, long referenceTimeMillisecond, ZegoPublishChannel channel) {
        try {
            if (OnCapturedUnprocessedRawDataMethod != null) {
                OnCapturedUnprocessedRawDataMethod.invoke(instance, data, dataLength, param, referenceTimeMillisecond, channel);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method OnCapturedUnprocessedTextureDataMethod;
    /**
     * The texture ID and size are plain ints passed straight through; this helper creates or
     * touches no GL object itself.
     */
    public static void onCapturedUnprocessedTextureData(Object instance, int textureID, int width, int height, long referenceTimeMillisecond, ZegoPublishChannel channel) {
        try {
            if (OnCapturedUnprocessedTextureDataMethod != null) {
                OnCapturedUnprocessedTextureDataMethod.invoke(instance, textureID, width, height, referenceTimeMillisecond, channel);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method GetCustomVideoProcessInputSurfaceTexture;
    /**
     * The handler's result is the only source of the SurfaceTexture; this helper never creates
     * one.
     */
    public static SurfaceTexture getCustomVideoProcessInputSurfaceTexture(Object instance, int width, int height, ZegoPublishChannel value) {

        try {
            if (GetCustomVideoProcessInputSurfaceTexture != null) {
                // Every failure is caught as Throwable, including a return value that isn't a
                // SurfaceTexture, and produces null.
                return (SurfaceTexture) GetCustomVideoProcessInputSurfaceTexture.invoke(instance, width, height, value);
            }
        } catch (Throwable throwable) {
        }

        // The caller also gets null when the lookup never succeeded, so null can't show which of
        // these cases happened.
        return null;
    }

    static Method CallMediaPlayerSnapshotMethod;
    /**
     * errorCode is boxed to Integer and the Bitmap is forwarded as is, whether or not it is null.
     */
    public static void callMediaPlayerSnapshotMethod(Object instance, int errorCode, Bitmap bitmap) {
        try {
            if (CallMediaPlayerSnapshotMethod != null) {
                CallMediaPlayerSnapshotMethod.invoke(instance, errorCode, bitmap);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }
    static Method CustomMediaCryptoCreateMethod;
    /**
     * Returns whatever the factory's createMediaCrypto returns, typed as Object. It returns null
     * when the lookup failed or the call threw. isEncrypt is boxed to Boolean for invoke.
     */
    public static Object callCustomMediaCryptoCreateMethod(Object instance, String streamID, boolean isEncrypt) {
        try {
            if (CustomMediaCryptoCreateMethod != null) {
                return CustomMediaCryptoCreateMethod.invoke(instance, streamID, isEncrypt);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
        return null;
    }

    static Method CustomMediaCryptoDestroyMethod;
    public static void callCustomMediaCryptoDestroyMethod(Object instance, Object customMediaCrypto) {
        try {
            if (CustomMediaCryptoDestroyMethod != null) {
                // customMediaCrypto must implement IZegoCustomMediaCrypto. Otherwise the cast
                // throws ClassCastException, which this catch clause does not cover.
                CustomMediaCryptoDestroyMethod.invoke(instance, (IZegoCustomMediaCrypto)customMediaCrypto);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
    }

    static Method CustomMediaCryptoGetEncryptDstLenMethod;
    /**
     * If the method is unresolved or the call throws, the destination length falls back to
     * srcLength; for example, srcLength 960 returns 960.
     */
    public static int callCustomMediaCryptoGetEncryptDstLenMethod(Object instance, int srcLength) {
        try {
            if (CustomMediaCryptoGetEncryptDstLenMethod != null) {
                // The (int) cast unboxes the Integer that invoke returns for the int-returning
                // handler method.
                return (int) CustomMediaCryptoGetEncryptDstLenMethod.invoke(instance, srcLength);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
        return srcLength;
    }

    static Method CustomMediaCryptoOnAudioEncryptCallbackMethod;
    /**
     * Returns the handler's int result. The same 1 is returned when the callback is unresolved and
     * when invoke throws, so the caller can't tell those cases from a handler that itself returns
     * 1.
     */
    public static int callCustomMediaCryptoOnAudioEncryptCallbackMethod(Object instance, ByteBuffer src, ByteBuffer dst) {
        try {
            if (CustomMediaCryptoOnAudioEncryptCallbackMethod != null) {
                return (int) CustomMediaCryptoOnAudioEncryptCallbackMethod.invoke(instance, src, dst);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
        return 1;
    }

    static Method CustomMediaCryptoOnVideoEncryptCallbackMethod;
    /**
     * Same fallback of 1 as the audio encrypt helper, with its own cached Method resolved in
     * initCustomMediaCryptoMethod.
     */
    public static int callCustomMediaCryptoOnVideoEncryptCallbackMethod(Object instance, ByteBuffer src, ByteBuffer dst) {
        try {
            if (CustomMediaCryptoOnVideoEncryptCallbackMethod != null) {
                return (int) CustomMediaCryptoOnVideoEncryptCallbackMethod.invoke(instance, src, dst);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
        return 1;
    }

    static Method CustomMediaCryptoOnAudioDecryptCallbackMethod;
    /**
     * src and dst are passed in that order, as resolved at class load, and the handler's int
     * result is returned unchanged.
     */
    public static int callCustomMediaCryptoOnAudioDecryptCallbackMethod(Object instance, ByteBuffer src, ByteBuffer dst) {
        try {
            if (CustomMediaCryptoOnAudioDecryptCallbackMethod != null) {
                return (int) CustomMediaCryptoOnAudioDecryptCallbackMethod.invoke(instance, src, dst);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
        return 1;
    }

    static Method CustomMediaCryptoOnVideoDecryptCallbackMethod;
    /**
     * Same src, dst order and same fallback of 1 as the other three crypto callbacks.
     */
    public static int callCustomMediaCryptoOnVideoDecryptCallbackMethod(Object instance, ByteBuffer src, ByteBuffer dst) {
        try {
            if (CustomMediaCryptoOnVideoDecryptCallbackMethod != null) {
                return (int) CustomMediaCryptoOnVideoDecryptCallbackMethod.invoke(instance, src, dst);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
        return 1;
    }
}
