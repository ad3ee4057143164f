package com.rennefen.aliyunrtc;

/** Single-flight engine retirement that keeps ownership observable after a synchronous throw. */
final class RetryableEngineDestroy<T> {
    private T pending;

    T pending() {
        return pending;
    }

    void destroy(T engine, Destroy<T> destroyer) {
        if (pending != null && pending != engine) {
            throw new IllegalStateException("Another engine retirement is unconfirmed");
        }
        pending = engine;
        // If run throws, pending keeps this engine. Only the same engine may retry until a destroy
        // succeeds.
        destroyer.run(engine);
        pending = null;
    }

    interface Destroy<T> {
        void run(T engine);
    }
}
