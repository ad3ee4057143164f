/*
 * Tests ZegoScreenCaptureManager's whole path. A start launches an assistant activity, which asks
 * for consent and gets a MediaProjectionConsent grant. The manager then binds
 * ZegoScreenCaptureService, which is promoted to the media projection foreground type, and video
 * and app-audio capture begin. The static fields imported from ScreenCaptureNative record what the
 * native side would receive: result codes, capture resolution, audio frames and their format, and
 * the audio sources that are created, attached and uninitialized. reset clears those fields before
 * each test, and tearDown destroys the capture and removes the fake audio source. Audio is read on
 * its own thread, so tests poll audioFrames instead of idling the looper.
 */
package im.zego.internal.screencapture;

import static im.zego.zegoexpress.internal.ScreenCaptureNative.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import com.android.systemui.mediaprojection.MediaProjectionConsent;
import com.zego.zegoavkit2.ZegoExternalVideoCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class ZegoScreenCaptureManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ZegoScreenCaptureService service;
    private Intent grant;

    @Before
    public void setUp() {
        // The recorders are static and shared across tests, so they must start empty for exact
        // list comparisons.
        reset();
        // As on a device, unbinding does not report a disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // A single service instance is created here, and every bind returns its binder, so the
        // assertions on it see what the manager did.
        service = Robolectric.buildService(ZegoScreenCaptureService.class).create().get();
        // The app's playback: samples of 1000, a read every 2 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Parking 2 ms per read paces the capture thread, which would otherwise spin
                // through reads.
                LockSupport.parkNanos(2_000_000);
                // Every 16-bit sample is set to 1000 in native byte order with absolute puts,
                // which leave the buffer position unchanged; an odd trailing byte is left as it
                // is.
                for (int i = 0; i + 1 < size; i += 2) buffer.order(ByteOrder.nativeOrder()).putShort(i, (short) 1000);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ZegoScreenCaptureManager.destroyScreenCapture();
        ShadowAudioRecord.clearSource();
    }

    /** 48 kHz stereo at 50% volume, a 200x100 crop in portrait. */
    private static ZegoScreenCaptureInnerConfig config(boolean video, boolean audio) {
        ZegoScreenCaptureInnerConfig config = new ZegoScreenCaptureInnerConfig();
        config.captureVideo = video;
        config.captureAudio = audio;
        config.applicationVolume = 50;
        config.sampleRate = 48000;
        config.channel = 2;
        config.cropRect = new Rect(0, 0, 200, 100);
        config.captureOrientation = 1;
        return config;
    }

    private void start(ZegoScreenCaptureInnerConfig config, int result) {
        // Starting and consenting always go together, because capture begins only after the
        // consent result.
        ZegoScreenCaptureManager.startScreenCapture(app, config);
        consent(result);
    }

    /** The host's part: the consent result, then the bound service. */
    private void consent(int result) {
        // The manager starts its assistant activity through the application; the test builds that
        // activity from the recorded intent so that it can request consent.
        Intent assistant = shadowOf(app).getNextStartedActivity();
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(ZegoScreenCaptureManager.ZegoScreenCaptureAssistantActivity.class, assistant).setup().get());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZegoScreenCaptureService.class), service.onBind(null));
        // The grant is kept in a field so that a later test can stop the projection it created.
        grant = MediaProjectionConsent.grant();
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, result, grant);
        // Idling delivers the service connection and the work that follows the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitFrames() {
        // Waits up to 500 × 10 ms, which is 5 s, for the capture thread's first frame.
        for (int i = 0; i < 500 && audioFrames == 0; i++) LockSupport.parkNanos(10_000_000);
        assertNotEquals(0, audioFrames);
    }

    @Test
    public void startCapturesScreenAndAppAudio() {
        ZegoScreenCaptureManager.setVideoCaptureFactory(app, 0);
        ZegoScreenCaptureManager.setAudioCaptureFactory(app, 3, 0);
        // Handle 7 is what the manager reports results against.
        new ZegoScreenCaptureManager().setThis(7);
        start(config(true, true), Activity.RESULT_OK);

        assertEquals(List.of(0), reportedCodes);
        assertEquals(7, reportedHandle);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());
        // The 200x100 crop is reported as 100x200 because orientation 1 is portrait; the last
        // element is video channel 0.
        assertArrayEquals(new int[] {100, 200, 0}, captureResolution);
        awaitFrames();
        assertArrayEquals(new int[] {1, 48000, 2}, lastFrameFormat);
        // A sample of 1000 at application volume 50 arrives as 1000 × 50 / 100 = 500.
        assertEquals(500, lastSamples[0]);
    }

    @Test
    public void updateStopAndDestroy() {
        ZegoScreenCaptureManager.setVideoCaptureFactory(app, 0);
        ZegoScreenCaptureManager.setAudioCaptureFactory(app, 3, 0);
        start(config(true, true), Activity.RESULT_OK);
        awaitFrames();
        ZegoScreenCaptureInnerConfig config = config(true, false);
        config.cropRect = new Rect(0, 0, 300, 100);
        config.captureOrientation = 0;
        // A landscape update reports 300x100 without a new consent, and it turns audio off.
        ZegoScreenCaptureManager.updateScreenCaptureConfig(config);
        assertArrayEquals(new int[] {300, 100, 0}, captureResolution);
        int frames = audioFrames;
        LockSupport.parkNanos(50_000_000);
        // 50 ms with no new frames shows that the audio thread has stopped.
        assertEquals(frames, audioFrames);

        config.captureVideo = false;
        ZegoScreenCaptureManager.updateScreenCaptureConfig(config);
        config.captureVideo = true;
        // Clearing the resolution shows that turning video back on reports again, and only after a
        // fresh consent.
        captureResolution = null;
        ZegoScreenCaptureManager.updateScreenCaptureConfig(config);
        consent(Activity.RESULT_OK);
        assertArrayEquals(new int[] {300, 100, 0}, captureResolution);

        // An update after stop and a final destroy add a code of their own; destroy also clears
        // channel 0's factory and uninitializes source 1.
        ZegoScreenCaptureManager.stopScreenCapture();
        ZegoScreenCaptureManager.updateScreenCaptureConfig(config);
        ZegoScreenCaptureManager.destroyScreenCapture();
        assertEquals(List.of(0, 0, 5), reportedCodes);
        assertNull(ZegoExternalVideoCapture.getVideoCaptureFactory(0));
        assertEquals(List.of(1), uninitializedSources);
    }

    @Test
    public void audioSourcePerPublishChannel() {
        start(config(false, true), Activity.RESULT_OK);
        ZegoScreenCaptureManager.enableScreenCaptureAudioMixing(false);
        ZegoScreenCaptureManager.enableScreenCaptureAudioAEC(true);
        // Repeated calls, other channels and mixing and AEC toggles still create only one audio
        // source; after destroy, the next factory call creates source 2.
        ZegoScreenCaptureManager.setAudioCaptureFactory(app, 3, 0);
        ZegoScreenCaptureManager.setAudioCaptureFactory(app, 3, 0);
        ZegoScreenCaptureManager.setAudioCaptureFactory(app, 3, 1);
        ZegoScreenCaptureManager.setAudioCaptureFactory(app, 0, 1);
        ZegoScreenCaptureManager.enableScreenCaptureAudioMixing(true);
        ZegoScreenCaptureManager.enableScreenCaptureAudioAEC(true);
        awaitFrames();

        assertEquals(List.of(1), createdSources);
        assertEquals("[[1, 0, 1], [1, 1, 1], [1, 1, 0], [1, 0, 2]]", Arrays.deepToString(attachedSources.toArray()));
        assertEquals(Map.of(1, true), aecEnabled);
        assertEquals(1, lastFrameFormat[0]);
        ZegoScreenCaptureManager.destroyScreenCapture();
        assertEquals(List.of(1), uninitializedSources);
        ZegoScreenCaptureManager.setAudioCaptureFactory(app, 3, 0);
        assertEquals(List.of(1, 2), createdSources);
    }

    @Test
    public void videoFactoryPerChannel() {
        // Both channels share one factory instance; the capture reports on channel 1, the last one
        // set, and destroy clears it.
        ZegoScreenCaptureManager.setVideoCaptureFactory(app, 0);
        ZegoScreenCaptureManager.setVideoCaptureFactory(app, 1);
        assertNotNull(ZegoExternalVideoCapture.getVideoCaptureFactory(0));
        assertSame(ZegoExternalVideoCapture.getVideoCaptureFactory(0), ZegoExternalVideoCapture.getVideoCaptureFactory(1));
        start(config(true, false), Activity.RESULT_OK);
        assertArrayEquals(new int[] {100, 200, 1}, captureResolution);
        ZegoScreenCaptureManager.destroyScreenCapture();
        assertNull(ZegoExternalVideoCapture.getVideoCaptureFactory(1));

        // A capture that outlives its factory starts again on the next one.
        ZegoScreenCapture capture = new ZegoScreenCapture(app, app.getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK, MediaProjectionConsent.grant()));
        ZegoScreenCapture.setVideoCaptureFactory(app, 0);
        capture.updateVideoConfig(true, new Rect(0, 0, 200, 100), 1);
        ZegoScreenCapture.destroyCapture();
        ZegoScreenCapture.setVideoCaptureFactory(app, 1);
        capture.updateVideoConfig(true, new Rect(0, 0, 200, 100), 1);
        assertArrayEquals(new int[] {100, 200, 1}, captureResolution);
    }

    @Test
    public void startFailuresAreReported() {
        // With a null application context, start fails at once without launching any activity.
        Context noApp = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return null;
            }
        };
        ZegoScreenCaptureManager.startScreenCapture(noApp, config(true, false));
        ZegoScreenCaptureManager.updateScreenCaptureConfig(config(true, false));
        start(config(true, false), Activity.RESULT_CANCELED);
        // The next promotion throws, so that start fails after consent has been given.
        shadowOf(service).setThrowInStartForeground(new SecurityException());
        start(config(true, false), Activity.RESULT_OK);
        assertEquals(List.of(9, 5, 4, 0, 4), reportedCodes);
    }

    @Test
    public void failuresWhileCapturingAreReported() {
        ZegoScreenCaptureManager.setAudioCaptureFactory(app, 3, 0);
        // The flag makes AudioRecord initialization fail for both the consented start and the
        // repeated start.
        mockAudioRecordInitFailed = true;
        start(config(false, true), Activity.RESULT_OK);
        ZegoScreenCaptureManager.startScreenCapture(app, config(false, true));
        mockAudioRecordInitFailed = false;
        ZegoScreenCaptureInnerConfig unsupported = config(false, true);
        // A sample rate of 1 is an unsupported configuration.
        unsupported.sampleRate = 1;
        ZegoScreenCaptureManager.updateScreenCaptureConfig(unsupported);
        // Stopping the projection from the stored grant ends the capture; idling delivers that
        // stop before the last update.
        MediaProjectionConsent.projection(grant).stop();
        shadowOf(Looper.getMainLooper()).idle();
        ZegoScreenCaptureManager.updateScreenCaptureConfig(config(false, true));
        int failed = ZegoAudioCapture.AUDIO_RECORD_INIT_FAILED;
        assertEquals(List.of(0, failed, 6, failed, 10, 5), reportedCodes);
    }
}
