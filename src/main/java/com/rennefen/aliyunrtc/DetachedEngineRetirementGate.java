package com.rennefen.aliyunrtc;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Pure gate for detached engines whose retirement has not yet succeeded. */
final class DetachedEngineRetirementGate {
    private static final DetachedEngineRetirementGate PROCESS =
            new DetachedEngineRetirementGate();

    /**
     * Keyed by identity, so owners with custom equals never collide. Retaining the same owner
     * again replaces its retirement.
     */
    private final Map<Object, Retirement> pending = new IdentityHashMap<>();

    static DetachedEngineRetirementGate process() {
        return PROCESS;
    }

    synchronized void retain(Object engineOwner, Retirement retirement) {
        if (engineOwner == null || retirement == null) {
            throw new IllegalArgumentException("retirement owner");
        }
        pending.put(engineOwner, retirement);
    }

    synchronized void forget(Object engineOwner) {
        pending.remove(engineOwner);
    }

    void retryAll() {
        List<Map.Entry<Object, Retirement>> snapshot;
        synchronized (this) {
            // Copied under the lock and retired outside it, so other threads can retain, forget or
            // query while retire runs.
            snapshot = new ArrayList<>(pending.entrySet());
        }
        for (Map.Entry<Object, Retirement> entry : snapshot) {
            try {
                entry.getValue().retire();
                // Forgotten only after retire returns, and only if no new retirement replaced it
                // meanwhile. A throwing retire keeps the entry for the next retryAll and keeps new
                // engines blocked.
                synchronized (this) {
                    pending.remove(entry.getKey(), entry.getValue());
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Leave a logically retired but not fully torn down engine retained.
            }
        }
    }

    synchronized boolean blocksNewEngine() {
        return !pending.isEmpty();
    }

    synchronized int pendingCountForTest() {
        return pending.size();
    }

    interface Retirement {
        void retire();
    }
}
