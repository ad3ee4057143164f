/*
 * Starts the audio device, the stream and device publishing in that order; if any step throws a
 * RuntimeException or LinkageError, all three stop actions run and the original error is rethrown.
 * Other Errors propagate without cleanup.
 */
package com.rennefen.aliyunrtc;

/** Ordered capture startup with transactional cleanup for synchronous SDK exceptions. */
final class MicrophoneCapture {
    private MicrophoneCapture() {}

    static void start(
            Runnable startAudioDevice,
            Runnable startStream,
            Runnable startDevicePublish,
            Runnable stopStream,
            Runnable stopAudioPublish,
            Runnable stopAudioDevice) {
        try {
            startAudioDevice.run();
            startStream.run();
            startDevicePublish.run();
        } catch (RuntimeException | LinkageError error) {
            // All three stop actions run even when an early step failed, each isolated so one
            // throwing cannot skip the rest.
            cleanup(stopStream);
            cleanup(stopAudioPublish);
            cleanup(stopAudioDevice);
            throw error;
        }
    }

    private static void cleanup(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError ignored) {
            // The caller-visible failure remains the original startup failure.
        }
    }
}
