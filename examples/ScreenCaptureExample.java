import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import com.android.systemui.mediaprojection.MediaProjectionConsent;

import im.zego.internal.screencapture.ZegoScreenCaptureInnerConfig;
import im.zego.internal.screencapture.ZegoScreenCaptureManager;
import im.zego.internal.screencapture.ZegoScreenCaptureService;
import im.zego.zegoexpress.internal.ScreenCaptureNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Screen capture as the media SDK's engine drives it, with the host granting consent. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's playback: every 10 ms the record reads samples of 1000.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i + 1 < size; i += 2) buffer.order(ByteOrder.nativeOrder()).putShort(i, (short) 1000);
                return size;
            }
        });

        ZegoScreenCaptureManager.setVideoCaptureFactory(app, 0);
        ZegoScreenCaptureManager.setAudioCaptureFactory(app, 3, 0);
        new ZegoScreenCaptureManager().setThis(42);
        print("engine sets the video factory and audio source of channel 0, handle 42");

        ZegoScreenCaptureInnerConfig config = new ZegoScreenCaptureInnerConfig();
        config.captureVideo = true;
        config.captureAudio = true;
        config.applicationVolume = 50;
        config.sampleRate = 48000;
        config.channel = 2;
        config.cropRect = new Rect();
        ZegoScreenCaptureManager.startScreenCapture(app, config);
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("startScreenCapture starts " + started.getComponent().getShortClassName());

        Activity assistant = Robolectric.buildActivity(ZegoScreenCaptureManager.ZegoScreenCaptureAssistantActivity.class, started).setup().get();
        Intent request = shadowOf(assistant).getNextStartedActivityForResult().intent;
        System.out.println("it asks for consent: " + request.getComponent().flattenToShortString() + " " + new java.util.TreeSet<>(request.getExtras().keySet()));
        // As on a device, unbinding does not report a disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ZegoScreenCaptureService service = Robolectric.buildService(ZegoScreenCaptureService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZegoScreenCaptureService.class), service.onBind(null));
        shadowOf(assistant).receiveResult(request, Activity.RESULT_OK, MediaProjectionConsent.grant());
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        print("host grants consent; service in the foreground with type " + service.getForegroundServiceType() + "; app audio at 50%");

        config.cropRect = new Rect(0, 0, 200, 100);
        ZegoScreenCaptureManager.updateScreenCaptureConfig(config);
        print("crop rect updated to " + config.cropRect.toShortString());

        ZegoScreenCaptureManager.enableScreenCaptureAudioMixing(true);
        ZegoScreenCaptureManager.enableScreenCaptureAudioAEC(true);
        print("audio mixing and echo cancellation on");

        ZegoScreenCaptureManager.stopScreenCapture();
        print("stopped");
        ZegoScreenCaptureManager.destroyScreenCapture();
        print("destroyed");
    }

    private static void print(String step) {
        short[] samples = ScreenCaptureNative.lastSamples;
        System.out.println(step + "\n  engine told: codes " + ScreenCaptureNative.reportedCodes
                + " (handle " + ScreenCaptureNative.reportedHandle + "), sources " + ScreenCaptureNative.createdSources
                + ", attached {source, channel, usage} " + Arrays.deepToString(ScreenCaptureNative.attachedSources.toArray())
                + ", uninitialized " + ScreenCaptureNative.uninitializedSources + ", echo cancellation " + ScreenCaptureNative.aecEnabled
                + ", resolution {w, h, channel} " + Arrays.toString(ScreenCaptureNative.captureResolution)
                + ", audio frames " + ScreenCaptureNative.audioFrames + " (" + ScreenCaptureNative.audioBytes
                + " bytes, {source, rate, channels} " + Arrays.toString(ScreenCaptureNative.lastFrameFormat)
                + ", last sample " + (samples == null ? "-" : samples[0]) + ")");
    }
}
