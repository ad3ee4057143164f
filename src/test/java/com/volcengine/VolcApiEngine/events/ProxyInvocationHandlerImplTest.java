/*
 * Tests ProxyInvocationHandlerImpl as the handler of a java.lang.reflect.Proxy. Methods named in
 * its event list are forwarded to MessageSender with the instance id, the method name and the
 * arguments. Every other call falls back: Object methods answer from the proxy's identity and
 * interface name, default methods run their body, methods returning primitives get zero or false,
 * and a concrete class's method returns its real result. The event list arrives as the first
 * element of an Object array. The tests also check the exceptions the constructor throws for an
 * immutable list or a non-string entry.
 */
package com.volcengine.VolcApiEngine.events;

import static org.junit.Assert.*;

import com.volcengine.VolcApiEngine.runtime.MessageSender;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyInvocationHandlerImplTest {
    public interface Listener {
        void onJoined(String room, int uid);
        void onLeft(String room);
        int volume();
        boolean muted();
        default String describe(String who) { return "listener of " + who; }
    }

    public static class Counter {
        public int twice(int n) { return 2 * n; }
    }

    final List<String> sent = new ArrayList<>();
    /**
     * Each forwarded call is recorded as "id event [args]", so one string shows everything that
     * reached the sender.
     */
    final MessageSender sender = (id, event, args) -> sent.add(id + " " + event + " " + List.of(args));

    ProxyInvocationHandlerImpl handler(Class<?> type, Object events) {
        return new ProxyInvocationHandlerImpl(sender, type, "i1", new Object[]{events});
    }

    Listener proxy() {
        return (Listener) Proxy.newProxyInstance(Listener.class.getClassLoader(),
                new Class<?>[]{Listener.class}, handler(Listener.class, new ArrayList<>(List.of("onJoined"))));
    }

    @Test
    public void registeredEventsReachTheSender() {
        Listener listener = proxy();
        listener.onJoined("r1", 7);
        assertEquals(listener.hashCode(), listener.hashCode());
        assertTrue(new HashSet<>(List.of(listener)).contains(listener));
        assertEquals(List.of("i1 onJoined [r1, 7]"), sent);
        assertEquals(listener, listener);
        // Equality is by identity, so two proxies over identical handlers differ.
        assertNotEquals(listener, proxy());
        assertEquals(Listener.class.getName(), listener.toString());
    }

    @Test
    public void fallbackRules() throws Throwable {
        Listener listener = proxy();
        listener.onLeft("r1");
        // onLeft is not in the event list, so nothing is sent.
        assertTrue(sent.isEmpty());
        assertEquals("listener of me", listener.describe("me"));
        assertEquals(0, listener.volume());
        assertFalse(listener.muted());
        // The handler is invoked directly with a null proxy; twice(4) still returns its real
        // result, 8.
        assertEquals(8, handler(Counter.class, new ArrayList<>()).invoke(null, Counter.class.getMethod("twice", int.class), new Object[]{4}));
        assertThrows(ClassCastException.class, () -> handler(Listener.class, List.of("onJoined")));
        assertThrows(ArrayStoreException.class, () -> handler(Listener.class, new ArrayList<>(List.of(1))));
    }
}
