/*
 * Stand-in for the media SDK's screen capture factory, which captures the projection's display
 * as the video of the channels it is set for. It captures no frames; it only works out and
 * reports the capture resolution to its handler: when capture starts (a projection and a handler
 * are set), and again when the crop rect or orientation changes while capturing. After release it
 * reports nothing more.
 */
package com.zego.zegoavkit2.screencapture;

import android.content.Context;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

public class ZegoScreenCaptureFactory {
    /** Orientation that follows the display. */
    public static final int ORIENTATION_AUTO = 0;
    /** Orientation with the shorter side as width. */
    public static final int ORIENTATION_PORTRAIT = 1;
    /** Orientation with the longer side as width. */
    public static final int ORIENTATION_LANDSCAPE = 2;

    private final Context context;
    private ZegoScreenCaptureHandler handler;
    private MediaProjection mediaProjection;
    private Rect cropRect;
    private int orientation = ORIENTATION_AUTO;
    private boolean released;

    public ZegoScreenCaptureFactory(Context context) {
        this.context = context;
    }

    public void setScreenCaptureHandler(ZegoScreenCaptureHandler handler) {
        this.handler = handler;
        report();
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
        report();
    }

    /** The part of the display to capture; null, empty or outside the display means all of it. */
    public void setScreenCaptureCropRect(Rect cropRect) {
        this.cropRect = cropRect;
        report();
    }

    public void setScreenCaptureOrientation(int orientation) {
        this.orientation = orientation;
        report();
    }

    public void release() {
        released = true;
        handler = null;
        mediaProjection = null;
    }

    private void report() {
        if (released || handler == null || mediaProjection == null) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Rect area = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        if (cropRect != null) {
            // Leaves the whole display when the two do not overlap.
            area.intersect(cropRect);
        }
        int width = area.width();
        int height = area.height();
        if ((orientation == ORIENTATION_PORTRAIT && width > height) || (orientation == ORIENTATION_LANDSCAPE && width < height)) {
            width = area.height();
            height = area.width();
        }
        handler.onScreenCaptureResolutionChanged(width, height);
    }
}
