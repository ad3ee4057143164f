/*
 * Bridges a MediaProjection to one screen-capture factory shared by all instances. The static
 * setVideoCaptureFactory creates the factory once and registers it on each publish channel. An
 * instance attaches itself as the resolution handler and hands over the projection when capture
 * starts. updateVideoConfig sends only changed crop and orientation values, resets its cache when
 * the factory was recreated, then starts or stops capture to match the requested flag. Resolution
 * changes are forwarded to native code for the last registered channel.
 */
package im.zego.internal.screencapture;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.projection.MediaProjection;

import com.zego.zegoavkit2.ZegoExternalVideoCapture;
import com.zego.zegoavkit2.screencapture.ZegoScreenCaptureFactory;
import com.zego.zegoavkit2.screencapture.ZegoScreenCaptureHandler;

import java.util.ArrayList;
import java.util.List;

public class ZegoScreenCapture implements ZegoScreenCaptureHandler {

    private Context context;
    private MediaProjection mediaProjection;

    /**
     * Every channel the factory was registered on, kept so destroyCapture can unregister each one;
     * registering the same channel twice stores it twice.
     */
    private static List<Integer> factoryList = new ArrayList<>();
    private static ZegoScreenCaptureFactory factory;
    /**
     * Channel used for resolution updates: the last one passed to setVideoCaptureFactory, or -1
     * after destroyCapture.
     */
    private static int publishChannel = -1;
    /**
     * Native pointer set through setThis; it is static, so the last value set serves every
     * instance.
     */
    private static long mThis;

    private Rect cropRect;
    /**
     * -1 marks orientation as not yet sent, so the first update pushes any other value.
     */
    private int captureOrientation = -1;
    private boolean capturing;
    /**
     * Factory that the cached crop and orientation were last sent to.
     */
    private ZegoScreenCaptureFactory configuredFactory;
    private ComponentCallbacks componentCallbacks;

    public ZegoScreenCapture(Context context, MediaProjection mediaProjection) {
        this.context = context;
        this.mediaProjection = mediaProjection;
    }

    public boolean IsCapturing() {
        return capturing;
    }

    public boolean startCapture() {
        // Without a registered factory, nothing is attached and capturing stays false.
        if (factory == null) {
            return false;
        }
        if (!initCapture()) {
            return false;
        }
        factory.setScreenCaptureHandler(this);
        factory.setMediaProjection(mediaProjection);
        capturing = true;
        return true;
    }

    public void stopCapture() {
        capturing = false;
        if (factory != null) {
            factory.setScreenCaptureHandler(null);
            factory.setMediaProjection(null);
        }
        if (componentCallbacks != null) {
            context.unregisterComponentCallbacks(componentCallbacks);
            componentCallbacks = null;
        }
    }

    public void updateVideoConfig(boolean captureVideo, Rect cropRect, int captureOrientation) {

        if (factory != null) {
            // A recreated factory holds none of the handler, projection, crop or orientation that
            // the old one was given.
            if (configuredFactory != factory) {
                configuredFactory = factory;
                this.cropRect = null;
                this.captureOrientation = -1;
                if (capturing) {
                    stopCapture();
                }
            }
            // A null cache forces a send; an equal Rect skips the factory call.
            if (this.cropRect == null || !this.cropRect.equals(cropRect)) {
                this.cropRect = cropRect;
                factory.setScreenCaptureCropRect(cropRect);
            }

            if (this.captureOrientation != captureOrientation) {
                this.captureOrientation = captureOrientation;
                factory.setScreenCaptureOrientation(captureOrientation);
            }
        }

        if (captureVideo && !capturing) {
            startCapture();
        } else if (!captureVideo && capturing) {
            stopCapture();
        }
    }

    public static void destroyCapture() {
        // Each recorded channel is unregistered before the factory is released.
        for (Integer channel : factoryList) {
            ZegoExternalVideoCapture.setVideoCaptureFactory(null, channel);
        }
        if (factory != null) {
            factory.release();
            factory = null;
        }
        factoryList.clear();
        publishChannel = -1;
    }

    public static void setVideoCaptureFactory(Context context, int channel) {
        // One factory is reused across channels, so a second channel only adds a registration.
        if (factory == null) {
            factory = new ZegoScreenCaptureFactory(context);
        }
        ZegoExternalVideoCapture.setVideoCaptureFactory(factory, channel);
        publishChannel = channel;
        factoryList.add(publishChannel);
    }

    private boolean initCapture() {
        // While capturing, low-memory events are reported natively with code 9; stopCapture
        // unregisters these callbacks.
        componentCallbacks = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
                ZegoScreenCaptureManager.OnScreenCaptureExceptionOccurredNative(mThis, 9);
            }
        };
        context.registerComponentCallbacks(componentCallbacks);
        return true;
    }


    @Override
    public void onScreenCaptureResolutionChanged(int width, int height) {
        setCaptureResolution(width, height, publishChannel);
    }

    private static native void setCaptureResolution(int width, int height, int channel);

    public void setThis(long pThis) {
        mThis = pThis;
    }
}
