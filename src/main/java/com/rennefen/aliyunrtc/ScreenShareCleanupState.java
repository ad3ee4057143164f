/*
 * Tracks the single engine whose screen share still needs a confirmed stop; started claims it,
 * while confirmStopped or a successful attemptCleanup releases it, and no other engine can claim
 * it meanwhile.
 */
package com.rennefen.aliyunrtc;

/**
 * Retains one screen-sharing owner until its SDK confirms stop.
 */
final class ScreenShareCleanupState<T> {
    private T owner;

    void started(T engine) {
        if (engine == null) throw new IllegalArgumentException("screen engine owner");
        if (owner != null && owner != engine) throw new IllegalStateException("screen cleanup owner changed");
        owner = engine;
    }

    boolean pending() {
        return owner != null;
    }

    boolean belongsTo(T engine) {
        return owner == engine;
    }

    boolean confirmStopped(T engine) {
        if (owner != engine) return false;
        owner = null;
        return true;
    }

    /** Stops and clears the owned/unclaimed engine. */
    boolean attemptCleanup(T engine, StopConfirmation<T> stopConfirmation) {
        if (engine == null || (owner != null && owner != engine)) return false;
        // Claiming an unowned engine before stopping means a stop that returns false keeps it
        // retained for a later retry.
        if (owner == null) owner = engine;
        if (!stopConfirmation.stopAndConfirm(engine)) return false;
        owner = null;
        return true;
    }

    interface StopConfirmation<T> { boolean stopAndConfirm(T engine); }
}
