/*
 * Runs a screen-capture session as a singleton. startScreenCapture stores the config and launches
 * a helper activity that asks the user for projection consent. On approval, it binds a capture
 * service whose connection callback obtains the MediaProjection and builds the video and audio
 * capture objects around it. Later config updates go to whichever capture objects exist, and
 * stopCapture releases the binding, captures and projection in that order. Outcomes are reported
 * to native code as integer codes with the stored pointer. A separate path attaches one lazily
 * created native audio source to publish channels.
 */
package im.zego.internal.screencapture;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;

import com.rennefen.capture.FullDisplayConsent;

import java.util.HashSet;

public class ZegoScreenCaptureManager {

    private static final ZegoScreenCaptureManager instance = new ZegoScreenCaptureManager();
    /**
     * Native pointer passed with every native report; it is static so the nested activity can use
     * it.
     */
    private static long mThis;

    /**
     * audioSourceIndex == INVALID_AUDIO_SOURCE_INDEX means uninitialized.
     */
    private static final int INVALID_AUDIO_SOURCE_INDEX = -1;
    private int audioSourceIndex = INVALID_AUDIO_SOURCE_INDEX;

    /**
     * audioSourceChannels is only for channel changing judgement
     */
    private HashSet<Integer> audioSourceChannels = new HashSet<>();


    /**
     * Non-null only while a binding is live; the projection's onStop and getMediaProjection use it
     * to tell an active session apart.
     */
    private ServiceConnection connection;
    private Context context;


    private MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    volatile private Rect cropRect;
    private int captureOrientation;
    private boolean captureVideo;
    private boolean captureAudio;
    private int applicationVolume;
    private int sampleRate;
    private int channels;

    private ZegoScreenCapture screenCapture;
    private ZegoAudioCapture audioCapture;
    /**
     * Consent result kept until the service connects, because getMediaProjection runs later from
     * the connection callback.
     */
    private Intent mediaProjectionIntent;
    private int mediaProjectionResultCode;

    /**
     * Exists to call startActivityForResult, which needs an Activity; it finishes itself after
     * reporting the outcome.
     */
    public static class ZegoScreenCaptureAssistantActivity extends Activity {
        private final int REQUEST_CODE = 1001;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // startCapture fills projectionManager before launching this activity; if it is null,
            // code 9 is reported and no consent is requested.
            if (instance.projectionManager == null) {
                Log.e("ScreenCapture", "ZegoScreenCaptureAssistantActivity projectionManager is null");
                OnScreenCaptureExceptionOccurredNative(mThis, 9);
                finish();
                return;
            }
            startActivityForResult(FullDisplayConsent.createIntent(instance.projectionManager), REQUEST_CODE);
        }

        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Any other result reports code 4. Approval binds the service and reports code 0
            // before the projection exists.
            if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
                instance.bindForegroundService(resultCode, data);
                OnScreenCaptureExceptionOccurredNative(mThis, 0);
            } else {
                OnScreenCaptureExceptionOccurredNative(mThis, 4);
            }
            finish();

        }
    }

    public static native void OnScreenCaptureExceptionOccurredNative(long pThis, int errorCode);


    public static native boolean MockAudioRecordInitFailedNative(long pThis);


    public static native int initAudioCapture();

    public static native void attachAudioSource(int audioSourceIndex, int channel, int usageType);

    public static native void uninitAudioSource(int audioSourceIndex);


    public static native void enableAecNative(int audioSourceIndex, boolean status);

    public static void startScreenCapture(Context context, ZegoScreenCaptureInnerConfig config) {
        // A live projection rejects the call with code 6 instead of starting a second session.
        if (instance.mediaProjection != null) {
            OnScreenCaptureExceptionOccurredNative(mThis, 6);
            return;
        }

        // Stores the application context, which is later used to start the helper activity and
        // bind the service.
        instance.context = context.getApplicationContext();
        instance.captureVideo = config.captureVideo;
        instance.captureAudio = config.captureAudio;
        instance.applicationVolume = config.applicationVolume;
        instance.sampleRate = config.sampleRate;
        instance.channels = config.channel;
        instance.cropRect = config.cropRect;
        instance.captureOrientation = config.captureOrientation;

        // config.cropRect must be non-null, because this log reads its edges.
        Log.i("ScreenCapture", String.format("captureVideo:%b, captureAudio:%b, applicationVolume:%d, sampleRate:%d, channel:%d, left:%d, top:%d, right:%d, bottom:%d, captureOrientation:%d",
                config.captureVideo, config.captureAudio, config.applicationVolume, config.sampleRate, config.channel, config.cropRect.left, config.cropRect.top, config.cropRect.right, config.cropRect.bottom, config.captureOrientation));
        instance.startCapture();
    }

    public static void updateScreenCaptureConfig(ZegoScreenCaptureInnerConfig config) {
        instance.captureVideo = config.captureVideo;
        instance.captureAudio = config.captureAudio;
        instance.applicationVolume = config.applicationVolume;
        instance.sampleRate = config.sampleRate;
        instance.channels = config.channel;
        instance.cropRect = config.cropRect;
        instance.captureOrientation = config.captureOrientation;
        // Nothing is applied, and code 5 is reported, when neither capture object exists.
        instance.updateMediaConfig();
    }

    public static void stopScreenCapture() {
        instance.stopCapture();
        // With both flags cleared, a later config update starts nothing until new flags arrive.
        instance.captureAudio = false;
        instance.captureVideo = false;
    }

    public static void destroyScreenCapture() {

        instance.stopCapture();
        // Also releases the shared video factory and the native audio source, resetting the index
        // so the next attach creates a new source.
        ZegoScreenCapture.destroyCapture();

        instance.audioSourceChannels.clear();
        if (instance.audioSourceIndex != INVALID_AUDIO_SOURCE_INDEX) {
            uninitAudioSource(instance.audioSourceIndex);
        }
        instance.audioSourceIndex = INVALID_AUDIO_SOURCE_INDEX;
    }

    /**
     * Only launches consent; the capture objects are built later, in setMediaProjection, once the
     * service connects.
     */
    private void startCapture() {

        if (context == null) {
            Log.e("ScreenCapture", "context is null");
            OnScreenCaptureExceptionOccurredNative(mThis, 9);
            return;
        }

        if (projectionManager == null) {
            projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        if (projectionManager == null) {
            Log.e("ScreenCapture", "projectionManager is null");
            OnScreenCaptureExceptionOccurredNative(mThis, 9);
            return;
        }
        Intent intent = new Intent(this.context, ZegoScreenCaptureAssistantActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because an activity is started from a non-activity
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    private void bindForegroundService(int resultCode, Intent data) {
        // Saved first because stopCapture leaves these fields intact, so getMediaProjection can
        // read them when the new binding connects.
        saveMediaProjectionIntent(resultCode, data);
        // Releases a binding that a failed projection left behind before it is replaced.
        stopCapture();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                instance.getMediaProjection(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

                // A disconnect stops only the projection and reports code 7; the connection and
                // capture objects stay in place.
                if (instance.mediaProjection != null) {
                    instance.mediaProjection.stop();
                    instance.mediaProjection = null;
                }
                OnScreenCaptureExceptionOccurredNative(mThis, 7);
            }
        };

        Intent serviceIntent = new Intent(context, ZegoScreenCaptureService.class);
        context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

    }

    private void saveMediaProjectionIntent(int resultCode, Intent data) {
        mediaProjectionIntent = data;
        mediaProjectionResultCode = resultCode;
    }

    /**
     * Synchronized with stopCapture, so a connection that arrives after teardown sees a null
     * connection and reports code 7 instead of building captures.
     */
    private synchronized void getMediaProjection(IBinder service) {

        if (connection == null) {
            OnScreenCaptureExceptionOccurredNative(mThis, 7);
            return;
        }

        // The cast requires the bound service to return its local binder type.
        if (((ZegoScreenCaptureService.ZegoScreenCaptureLocalBinder) service).getService().occurSecurityException()) {
            OnScreenCaptureExceptionOccurredNative(mThis, 4);
            return;
        }

        MediaProjection mediaProjection = projectionManager.getMediaProjection(mediaProjectionResultCode, mediaProjectionIntent);
        if (mediaProjection == null) {
            OnScreenCaptureExceptionOccurredNative(mThis, 4);
            return;
        }

        // A stop from outside during an active binding reports code 10 and tears the session down.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (connection != null) {
                    OnScreenCaptureExceptionOccurredNative(mThis, 10);
                    instance.stopCapture();
                }
            }
        }, null);
        setMediaProjection(mediaProjection);

    }

    private synchronized void stopCapture() {
        // The connection is cleared before the projection is stopped, so the onStop it triggers
        // sees null and neither reports code 10 nor re-enters teardown.
        if (connection != null) {
            try {
                // unbindService throws when the binding is already gone; ignoring that lets the
                // rest of teardown run.
                context.unbindService(connection);
            } catch (Exception exp) {

            }
            connection = null;
        }

        if (screenCapture != null) {
            screenCapture.stopCapture();
            screenCapture = null;
        }

        if (audioCapture != null) {
            audioCapture.stopCapture();
            audioCapture = null;
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    private void setMediaProjection(MediaProjection mediaProjection) {

        this.mediaProjection = mediaProjection;

        // Objects are created only when absent; bindForegroundService calls stopCapture first,
        // which nulls them, so each new binding builds fresh ones around its projection.
        if (this.screenCapture == null) {
            this.screenCapture = new ZegoScreenCapture(context, mediaProjection);
            screenCapture.setThis(mThis);
        }

        if (audioCapture == null) {
            audioCapture = new ZegoAudioCapture(context, channels, sampleRate, mediaProjection, applicationVolume, audioSourceIndex);
            audioCapture.setThis(mThis);
        }

        audioCapture.updateAudioConfig(captureAudio, sampleRate, channels, applicationVolume, audioSourceIndex);
        screenCapture.updateVideoConfig(captureVideo, cropRect, captureOrientation);
    }


    private void updateMediaConfig() {

        if (audioCapture == null && screenCapture == null) {
            OnScreenCaptureExceptionOccurredNative(mThis, 5);
            return;
        }

        if (screenCapture != null) {
            // From API 34, turning video on while it is off discards the session and asks for
            // consent again instead of reusing the current projection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (!screenCapture.IsCapturing() && captureVideo) {
                    stopCapture();
                    startCapture();
                    return;
                }
            }
            screenCapture.updateVideoConfig(captureVideo, cropRect, captureOrientation);
        }

        if (this.audioCapture != null) {
            this.audioCapture.updateAudioConfig(captureAudio, sampleRate, channels, applicationVolume, audioSourceIndex);
        }
    }

    public static void setVideoCaptureFactory(Context context, int channel) {
        if (context == null) {
            return;
        }

        instance.context = context;

        // Registers the shared factory on the channel, then re-sends the current settings; if the
        // factory was recreated, updateVideoConfig resets its cached crop and orientation.
        ZegoScreenCapture.setVideoCaptureFactory(context, channel);
        if (instance.screenCapture != null) {
            instance.screenCapture.updateVideoConfig(instance.captureVideo, instance.cropRect, instance.captureOrientation);
        }
    }

    public static void setAudioCaptureFactory(Context context, int srcType, int channel) {
        if (context == null) {
            return;
        }

        // srcType 3 attaches a channel once, and any other type detaches it only if it was
        // attached. For example, (3, ch 1) twice makes one native attach, and a later (0, ch 1)
        // detaches with usage 0.
        if (srcType == 3) {

            if (!instance.audioSourceChannels.contains(channel)) {

                instance.audioSourceChannels.add(channel);

                attachAudioSourceToPublishChannel(1, channel);
            }
        } else {
            if (instance.audioSourceChannels.contains(channel)) {

                instance.audioSourceChannels.remove(channel);

                attachAudioSourceToPublishChannel(0, channel);
            }
        }
        instance.context = context;
    }

    public static void enableScreenCaptureAudioMixing(boolean enable) {
        // With no audio source yet, disabling does nothing, while enabling creates the source.
        attachAudioSourceToPublishChannel(enable ? 2 : 0, 0);
    }

    public static void enableScreenCaptureAudioAEC(boolean enable) {
        // AEC is skipped silently until an attach call has created the audio source.
        if (instance.audioSourceIndex == INVALID_AUDIO_SOURCE_INDEX) {
            return;
        }
        enableAecNative(instance.audioSourceIndex, enable);
    }

    // usage 0 with no audio source initialized is a no-op; otherwise the source is created on demand
    private static void attachAudioSourceToPublishChannel(int usage, int channel) {

        int audioSourceIndex = ZegoScreenCaptureManager.instance.audioSourceIndex;

        if (!(usage == 0 && instance.audioSourceIndex == INVALID_AUDIO_SOURCE_INDEX)) {

            if (audioSourceIndex == INVALID_AUDIO_SOURCE_INDEX) {
                // The new index is stored on the singleton, so later attach, AEC and destroy calls
                // all use the same source.
                instance.audioSourceIndex = initAudioCapture();
                audioSourceIndex = instance.audioSourceIndex;
            }

            attachAudioSource(audioSourceIndex, channel, usage);

            // Refreshes the running audio capture so it receives the possibly new source index.
            if (instance.audioCapture != null) {
                instance.audioCapture.updateAudioConfig(
                        instance.captureAudio, instance.sampleRate, instance.channels, instance.applicationVolume, instance.audioSourceIndex);
            }
        }
    }

    /**
     * The value is shared with the helper activity and copied into each capture object when it is
     * created.
     */
    public void setThis(long pThis) {
        mThis = pThis;
    }

}
