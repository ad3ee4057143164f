package im.zego.internal.screencapture;

import android.graphics.Rect;

/**
 * Screen capture settings the engine passes to start and update a capture.
 */
public class ZegoScreenCaptureInnerConfig {
    public boolean captureVideo;
    public boolean captureAudio;
    /**
     * Percent applied to the captured app audio; 100 leaves it unchanged.
     */
    public int applicationVolume;
    public int sampleRate;
    public int channel;
    /**
     * Must not be null on start. An empty rect captures the whole display.
     */
    public Rect cropRect;
    public int captureOrientation;
}
