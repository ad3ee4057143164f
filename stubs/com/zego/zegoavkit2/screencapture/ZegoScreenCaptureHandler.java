/*
 * Stand-in for the media SDK's screen capture handler: told the size of the captured frames.
 */
package com.zego.zegoavkit2.screencapture;

public interface ZegoScreenCaptureHandler {
    void onScreenCaptureResolutionChanged(int width, int height);
}
