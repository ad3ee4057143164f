package com.zego.zegoavkit2.screencapture;

/**
 * Stand-in for the media SDK's screen capture handler: told the size of the captured frames.
 */
public interface ZegoScreenCaptureHandler {
    void onScreenCaptureResolutionChanged(int width, int height);
}
