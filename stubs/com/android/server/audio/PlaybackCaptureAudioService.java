/*
 * Stand-in for the system's audio service in its part of app playback capture, which Robolectric
 * does not provide: its own audio service refuses every audio policy, so AudioRecord.Builder
 * cannot build a record from an AudioPlaybackCaptureConfiguration. As a Robolectric shadow
 * (registered in src/test/resources/robolectric.properties) of the binder-to-interface step, it
 * gives callers an audio service that accepts the policy, and answers every other call as
 * Robolectric's does.
 */
package com.android.server.audio;

import android.media.IAudioService;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

@Implements(IAudioService.Stub.class)
public class PlaybackCaptureAudioService {

    @Implementation
    protected static IAudioService asInterface(IBinder binder) {
        IAudioService robolectric = (IAudioService) binder.queryLocalInterface(IAudioService.Stub.DESCRIPTOR);
        return (IAudioService) Proxy.newProxyInstance(IAudioService.class.getClassLoader(), new Class<?>[] {IAudioService.class},
                (proxy, method, args) -> {
                    // Every policy is accepted here without being examined. The platform's audio
                    // service checks the caller's permissions and the policy and can refuse it.
                    if (method.getName().equals("registerAudioPolicy")) {
                        // The registration id the service hands back for an accepted policy.
                        return "playback-capture";
                    }
                    try {
                        return method.invoke(robolectric, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
