/*
 * Stand-in for the media SDK engine's native side of screen capture. Its nested Robolectric
 * shadows (registered in src/test/resources/robolectric.properties) implement the native methods
 * of ZegoScreenCaptureManager, ZegoScreenCapture and ZegoAudioCapture, and record here what the
 * engine is told, for examples and tests to read. reset() forgets it all.
 */
package im.zego.zegoexpress.internal;

import im.zego.internal.screencapture.ZegoAudioCapture;
import im.zego.internal.screencapture.ZegoScreenCapture;
import im.zego.internal.screencapture.ZegoScreenCaptureManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ScreenCaptureNative {
    /** Handle and codes of OnScreenCaptureExceptionOccurredNative, in order. */
    public static volatile long reportedHandle;
    public static final List<Integer> reportedCodes = new CopyOnWriteArrayList<>();
    /** What MockAudioRecordInitFailedNative answers. */
    public static volatile boolean mockAudioRecordInitFailed;
    /** Sources made by initAudioCapture, each a new index. */
    public static final List<Integer> createdSources = new CopyOnWriteArrayList<>();
    /** {source, channel, usage} of each attachAudioSource. */
    public static final List<int[]> attachedSources = new CopyOnWriteArrayList<>();
    public static final List<Integer> uninitializedSources = new CopyOnWriteArrayList<>();
    /** Echo cancellation state per source. */
    public static final Map<Integer, Boolean> aecEnabled = new ConcurrentHashMap<>();
    /** {width, height, channel} of the last setCaptureResolution, or null. */
    public static volatile int[] captureResolution;
    /** Audio frames received: count, bytes, {source, sampleRate, channels} and samples of the last. */
    public static volatile int audioFrames;
    public static volatile long audioBytes;
    public static volatile int[] lastFrameFormat;
    public static volatile short[] lastSamples;

    private ScreenCaptureNative() {}

    public static void reset() {
        reportedHandle = 0;
        reportedCodes.clear();
        mockAudioRecordInitFailed = false;
        createdSources.clear();
        attachedSources.clear();
        uninitializedSources.clear();
        aecEnabled.clear();
        captureResolution = null;
        audioFrames = 0;
        audioBytes = 0;
        lastFrameFormat = null;
        lastSamples = null;
    }

    @Implements(ZegoScreenCaptureManager.class)
    public static class ManagerNative {
        @Implementation
        protected static void OnScreenCaptureExceptionOccurredNative(long pThis, int errorCode) {
            reportedHandle = pThis;
            reportedCodes.add(errorCode);
        }

        @Implementation
        protected static boolean MockAudioRecordInitFailedNative(long pThis) {
            return mockAudioRecordInitFailed;
        }

        @Implementation
        protected static int initAudioCapture() {
            createdSources.add(createdSources.size() + 1);
            return createdSources.size();
        }

        @Implementation
        protected static void attachAudioSource(int audioSourceIndex, int channel, int usageType) {
            attachedSources.add(new int[] {audioSourceIndex, channel, usageType});
        }

        @Implementation
        protected static void uninitAudioSource(int audioSourceIndex) {
            uninitializedSources.add(audioSourceIndex);
        }

        @Implementation
        protected static void enableAecNative(int audioSourceIndex, boolean status) {
            aecEnabled.put(audioSourceIndex, status);
        }
    }

    @Implements(ZegoScreenCapture.class)
    public static class VideoNative {
        @Implementation
        protected static void setCaptureResolution(int width, int height, int channel) {
            captureResolution = new int[] {width, height, channel};
        }
    }

    @Implements(ZegoAudioCapture.class)
    public static class AudioNative {
        @Implementation
        protected static void sendAudioFrameNative(int audioSourceIndex, ByteBuffer data, int length, int sampleRate, int channels) {
            short[] samples = new short[length / 2];
            data.duplicate().order(ByteOrder.nativeOrder()).position(0).asShortBuffer().get(samples);
            lastSamples = samples;
            lastFrameFormat = new int[] {audioSourceIndex, sampleRate, channels};
            audioBytes += length;
            audioFrames++;
        }
    }
}
