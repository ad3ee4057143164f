/*
 * Stand-in for the media SDK's external video capture entry: keeps the video capture factory of
 * each publish channel for the engine to read.
 */
package com.zego.zegoavkit2;

import com.zego.zegoavkit2.screencapture.ZegoScreenCaptureFactory;

import java.util.HashMap;
import java.util.Map;

public final class ZegoExternalVideoCapture {
    private static final Map<Integer, ZegoScreenCaptureFactory> factories = new HashMap<>();

    private ZegoExternalVideoCapture() {}

    /** A null factory clears the channel's. */
    public static synchronized void setVideoCaptureFactory(ZegoScreenCaptureFactory factory, int channel) {
        if (factory == null) {
            factories.remove(channel);
        } else {
            factories.put(channel, factory);
        }
    }

    public static synchronized ZegoScreenCaptureFactory getVideoCaptureFactory(int channel) {
        return factories.get(channel);
    }
}
