/*
 * Backs a dynamic proxy that turns listener callbacks into messages sent through a MessageSender
 * under a fixed instance id. The constructor reads the event names to forward from args[0] and,
 * only for a concrete class, creates a backing instance. invoke answers hashCode, equals and
 * toString itself and sends void methods whose names begin with "on" as events if they are listed.
 * Otherwise it runs interface default methods on API 26 and up, then delegates to the backing
 * instance, and finally falls back to a zero value or null.
 */
package com.volcengine.VolcApiEngine.events;

import android.os.Build;

import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageSender;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProxyInvocationHandlerImpl implements InvocationHandler {

    private static final VolcLogger logger = VolcLogger.getInstance();
    private final MessageSender msgClient;
    private final Class<?> proxyInterface;
    private final String instanceId;
    private final List<String> listenEvents;
    private Object instance;

    public ProxyInvocationHandlerImpl(
            MessageSender msgClient,
            Class<?> proxyInterface,
            String instanceId,
            Object[] args
    ) {
        logger.debug("[ProxyInvocationHandler] Initializing with interface: %s, instanceId: %s",
                proxyInterface.getName(), instanceId);
        this.msgClient = msgClient;
        this.proxyInterface = proxyInterface;

        // Interfaces and abstract classes cannot be instantiated, so instance stays null and
        // invoke skips the delegation step for them.
        if (!proxyInterface.isInterface() &&
                !Modifier.isAbstract(proxyInterface.getModifiers())) {
            try {
                // This needs an accessible no-arg constructor; a failure is only logged, so
                // construction still succeeds with a null instance.
                this.instance = proxyInterface.newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                logger.error("[ProxyInvocationHandler] Failed to create instance for concrete class %s: %s. This usually indicates that the class has no accessible no-arg constructor or is not accessible. Please check the implementation.",
                        proxyInterface.getName(),
                        e.getMessage());
            }
        } else {
            logger.debug("[ProxyInvocationHandler] Skipping instance creation for interface/abstract class: %s",
                    proxyInterface.getName());
        }

        this.instanceId = instanceId;
        // The first argument carries the names of the events to forward
        Object[] eventArray = ((ArrayList<?>) args[0]).toArray();
        // args[0] must be an ArrayList holding only Strings, since the cast throws
        // ClassCastException and the typed copy throws ArrayStoreException otherwise.
        String[] events = Arrays.copyOf(eventArray, eventArray.length, String[].class);
        this.listenEvents = Arrays.asList(events);
        logger.debug("[ProxyInvocationHandler] Registered events: %s", Arrays.toString(events));
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        if (args == null) {
            // A proxy passes null for no-argument methods; an empty array lets the later logging
            // and reflective calls treat every call alike.
            args = new Object[0];
        }

        // Handle Object's standard methods
        if (methodName.equals("hashCode")) {
            logger.debug("[ProxyInvocationHandler] Handling hashCode");
            // The identity hash matches the reference comparison used for equals, keeping the two
            // consistent.
            return System.identityHashCode(proxy);
        } else if (methodName.equals("equals")) {
            logger.debug("[ProxyInvocationHandler] Handling equals");
            return (proxy == args[0]);
        } else if (methodName.equals("toString")) {
            logger.debug("[ProxyInvocationHandler] Handling toString");
            return proxyInterface.getName();
        } else if (methodName.startsWith("on") &&
                method.getReturnType() == Void.TYPE) {
            // Handle event listener
            if (listenEvents.contains(methodName)) {
                logger.debug("[ProxyInvocationHandler] Sending event: %s with args: %s",
                        methodName, Arrays.toString(args));
                msgClient.sendEvent(instanceId, methodName, args);
            }

            // Every void on* method returns here, listed or not, so unlisted events are dropped
            // and never reach the instance or default-method paths.
            return null;
        }

        // Handle interface default methods
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // isDefault exists only from API 26, hence the version guard. unreflectSpecial runs
            // the interface's own body rather than dispatching back through the proxy, which would
            // recurse into invoke.
            if (method.isDefault()) {
                logger.debug("[ProxyInvocationHandler] Handling default method: %s", methodName);
                try {
                    method.setAccessible(true);
                    return MethodHandles.lookup()
                            .unreflectSpecial(method, proxyInterface)
                            .bindTo(proxy)
                            .invokeWithArguments(args);
                } catch (Throwable throwable) {
                    logger.error("[ProxyInvocationHandler] Failed to invoke default method: %s",
                            throwable.getMessage());
                    throw throwable;
                }
            }
        }

        // Handle implemented methods
        if (instance != null) {
            try {
                return method.invoke(instance, args);
            } catch (Exception e) {
                // The failure is swallowed and the call falls through to the default return value
                // below instead of reaching the caller.
                logger.error("[ProxyInvocationHandler] Failed to invoke instance method: %s",
                        e.getMessage());
            }
        }

        // Handle methods with typed return values
        Class<?> returnType = method.getReturnType();
        // The proxy unboxes a primitive result, so each primitive return type gets its own zero
        // (0, 0L, false, ...) instead of null, which would throw a NullPointerException.
        if (returnType.isPrimitive() && returnType != Void.TYPE) {
            logger.debug("[ProxyInvocationHandler] Returning default primitive value for method: %s",
                    methodName);
            // For an int return type this builds int[1], whose element is 0, and returns it boxed
            // as Integer 0.
            return Array.get(Array.newInstance(returnType, 1), 0);
        }

        logger.debug("[ProxyInvocationHandler] Returning null for method: %s", methodName);
        // Reference types and void methods not named on* end here.
        return null;
    }
}
