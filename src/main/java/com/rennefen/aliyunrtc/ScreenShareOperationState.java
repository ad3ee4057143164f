/*
 * Tracks screen-share start and stop intents identified by increasing long ids, where 0 means
 * none. A start moves from pending, to SDK-started, to active once the published callback is
 * confirmed. A stop cancels any pending start and moves the active start to stopping until
 * confirmStop or an external stop event clears it. Once a start that reached the SDK is cancelled,
 * startLatched refuses further starts until resetForRejoin.
 */
package com.rennefen.aliyunrtc;

/**
 * Pure state for screen-share start and stop intents.
 */
final class ScreenShareOperationState {
    private long lastIntent;
    private long pendingStart;
    private boolean pendingStarted;
    private long activeStart;
    private long pendingStop;
    private long stoppingStart;
    private boolean startLatched;

    boolean beginStart(long intent) {
        // Intents must exceed every earlier one; after stop intent 5, start 5 is refused and start
        // 6 is accepted if nothing is pending or active.
        if (intent <= lastIntent || startLatched
                || pendingStart != 0 || activeStart != 0) return false;
        lastIntent = intent;
        pendingStart = intent;
        pendingStarted = false;
        return true;
    }

    boolean markSdkStarted(long intent) {
        if (pendingStart != intent || startLatched) return false;
        pendingStarted = true;
        return true;
    }

    boolean acceptsPublishedCallback() {
        return pendingStart != 0 && pendingStarted && !startLatched;
    }

    boolean confirmPublished() {
        if (!acceptsPublishedCallback()) return false;
        activeStart = pendingStart;
        pendingStart = 0;
        pendingStarted = false;
        return true;
    }

    boolean cancelStart() {
        if (pendingStart == 0) return false;
        // A start the SDK has already begun can no longer be confirmed, so it latches.
        if (pendingStarted) startLatched = true;
        pendingStart = 0;
        pendingStarted = false;
        return true;
    }

    boolean beginStop(long intent) {
        // No active share is required; the intent still advances lastIntent.
        if (intent <= lastIntent) return false;
        lastIntent = intent;
        pendingStop = intent;
        cancelStart();
        // Keeps the id of the stopped start, so an external stop event carrying that id still
        // matches.
        stoppingStart = activeStart;
        activeStart = 0;
        return true;
    }

    boolean pendingStop(long intent) {
        return pendingStop == intent;
    }

    void confirmStop(long intent) {
        // A confirm for a superseded stop intent is ignored.
        if (pendingStop != intent) return;
        pendingStop = 0;
        stoppingStart = 0;
    }

    boolean confirmExternalStop(long stopIntent) {
        if ((activeStart != stopIntent && stoppingStart != stopIntent) || stopIntent == 0) return false;
        activeStart = 0;
        pendingStop = 0;
        stoppingStart = 0;
        return true;
    }

    /** Returns the unconfirmed stop intent, or 0 when none is pending. */
    long currentStopIntent() {
        return pendingStop;
    }

    /**
     * Returns the pending stop intent (or the given intent when none is pending) if the given intent
     * matches the active or stopping start; otherwise 0.
     */
    long externalStopEventIntent(long stopIntent) {
        if (stopIntent == 0 || (activeStart != stopIntent && stoppingStart != stopIntent)) return 0;
        // With active start 7 and stop 9 pending, passing 7 returns 9; with no stop pending it
        // returns 7.
        return pendingStop > 0 ? pendingStop : stopIntent;
    }

    boolean isFresh(long intent) {
        return intent > lastIntent;
    }

    boolean startLatched() {
        return startLatched;
    }

    boolean pendingStart() {
        return pendingStart != 0;
    }

    boolean pendingStarted() {
        return pendingStarted;
    }

    long lastIntent() {
        return lastIntent;
    }

    void resetForRejoin() {
        lastIntent = 0;
        pendingStart = 0;
        pendingStarted = false;
        activeStart = 0;
        pendingStop = 0;
        stoppingStart = 0;
        startLatched = false;
    }
}
