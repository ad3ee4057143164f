package com.volcengine.VolcApiEngine.runtime;

/**
 * Carries events to the Dart side. It is handed in by whoever creates the proxy handler.
 */
public interface MessageSender {
    void sendEvent(String instanceId, String eventName, Object[] args);
}
