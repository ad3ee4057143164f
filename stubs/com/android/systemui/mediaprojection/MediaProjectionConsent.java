/*
 * Stand-in for the system's screen-capture consent dialog and the media projection service behind
 * it, which Robolectric does not provide. grant() is the result that a user's consent
 * gives: an Intent carrying a projection token that MediaProjectionManager.getMediaProjection
 * accepts. The token tells the projection's callbacks when it stops, whether the app stops it or
 * the system does through Projection.stop().
 */
package com.android.systemui.mediaprojection;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public final class MediaProjectionConsent {
    public static final String EXTRA_MEDIA_PROJECTION =
            "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    private MediaProjectionConsent() {}

    public static Intent grant() {
        Bundle extras = new Bundle();
        extras.putBinder(EXTRA_MEDIA_PROJECTION, new Projection());
        return new Intent().putExtras(extras);
    }

    /** The projection token of a grant. */
    public static Projection projection(Intent grant) {
        return (Projection) grant.getExtras().getBinder(EXTRA_MEDIA_PROJECTION);
    }

    public static final class Projection extends Binder implements IMediaProjection {
        private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
        private boolean stopped;
        private ActivityOptions.LaunchCookie launchCookie;
        private int taskId = -1;

        Projection() {
            attachInterface(this, IMediaProjection.class.getName());
        }

        @Override
        public void start(IMediaProjectionCallback callback) {
            registerCallback(callback);
        }

        /** Ends the projection and tells every callback, once. */
        @Override
        public void stop() {
            if (stopped) return;
            stopped = true;
            for (IMediaProjectionCallback callback : new ArrayList<>(callbacks)) {
                try {
                    callback.onStop();
                } catch (RemoteException ignored) {
                    // A dead callback misses the stop.
                }
            }
        }

        @Override
        public boolean canProjectAudio() {
            return !stopped;
        }

        @Override
        public boolean canProjectVideo() {
            return !stopped;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        /**
         * Flags come back unchanged here, whereas the platform's projection adjusts them for its
         * capture type.
         */
        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public ActivityOptions.LaunchCookie getLaunchCookie() {
            return launchCookie;
        }

        @Override
        public int getTaskId() {
            return taskId;
        }

        @Override
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
            launchCookie = cookie;
        }

        @Override
        public void setTaskId(int id) {
            taskId = id;
        }

        @Override
        public boolean isValid() {
            return !stopped;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {}

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
