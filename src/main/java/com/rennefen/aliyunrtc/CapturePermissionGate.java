/*
 * Holds at most one outstanding Android runtime-permission request, stamped with a request code
 * and with the engine, generation, route and receipt it was issued for. begin stores it, take
 * returns and clears it only when a result's request code matches, and cancel clears it whatever
 * the code. The caller then uses Request.owns to check that the stored owners still match the
 * current engine state, and Request.granted to check the single-permission result. Gates built
 * with the no-argument constructor share one synchronized code allocator, while each gate's own
 * pending slot is unsynchronized.
 */
package com.rennefen.aliyunrtc;

import android.content.pm.PackageManager;

/**
 * Pure state for one route-scoped Android capture permission operation.
 */
final class CapturePermissionGate<R> {
    /**
     * Shared by every gate built with the no-argument constructor, so codes in 16384..65535 never
     * repeat in the process; after 49152 allocations, begin throws.
     */
    private static final RequestCodes PROCESS_CODES =
            new RequestCodes(16_384, 65_535);

    private final RequestCodes codes;
    private Request<R> pending;

    CapturePermissionGate() {
        this(PROCESS_CODES);
    }

    CapturePermissionGate(RequestCodes codes) {
        this.codes = codes;
    }

    Request<R> begin(
            String operation,
            String permission,
            Object engineOwner,
            int engineGeneration,
            Object routeOwner,
            R receipt) {
        // Both rejections come before allocate, so a refused call uses up no request code.
        if (pending != null) throw new IllegalStateException("permission request pending");
        if (operation == null || permission == null || engineOwner == null
                || routeOwner == null || receipt == null) {
            throw new IllegalArgumentException("permission request owner");
        }
        // If allocate throws because the range is exhausted, pending is left unchanged.
        Request<R> request = new Request<>(
                codes.allocate(),
                operation,
                permission,
                engineOwner,
                engineGeneration,
                routeOwner,
                receipt);
        pending = request;
        return request;
    }

    boolean isPending() {
        return pending != null;
    }

    /**
     * A null operation yields false, because equals(null) is false.
     */
    boolean isPending(String operation) {
        Request<R> snapshot = pending;
        return snapshot != null && snapshot.operation.equals(operation);
    }

    /**
     * A stale or foreign code returns null and leaves the pending request in place, so a result
     * meant for another request cannot clear this one.
     */
    Request<R> take(int requestCode) {
        Request<R> snapshot = pending;
        if (snapshot == null || snapshot.code != requestCode) return null;
        return cancel();
    }

    /** Clears the pending request and returns it. */
    Request<R> cancel() {
        Request<R> snapshot = pending;
        pending = null;
        return snapshot;
    }

    interface GrantCheck {
        boolean isGranted();
    }

    /**
     * Hands out codes in increasing order from first to last, never wrapping or reusing; allocate
     * is synchronized because the static instance is shared across gates.
     */
    static final class RequestCodes {
        private final int last;
        private int next;

        RequestCodes(int first, int last) {
            if (first < 0 || last > 65_535 || first > last) {
                throw new IllegalArgumentException("permission request-code range");
            }
            next = first;
            this.last = last;
        }

        synchronized int allocate() {
            if (next > last) {
                throw new IllegalStateException("permission request codes exhausted");
            }
            int code = next;
            next++;
            return code;
        }
    }

    /**
     * Immutable record of one request, used later to match its result and its owners.
     */
    static final class Request<R> {
        final int code;
        final String operation;
        final String permission;
        final Object engineOwner;
        final int engineGeneration;
        final Object routeOwner;
        final R receipt;

        Request(
                int code,
                String operation,
                String permission,
                Object engineOwner,
                int engineGeneration,
                Object routeOwner,
                R receipt) {
            this.code = code;
            this.operation = operation;
            this.permission = permission;
            this.engineOwner = engineOwner;
            this.engineGeneration = engineGeneration;
            this.routeOwner = routeOwner;
            this.receipt = receipt;
        }

        /**
         * Engine and route are compared by identity, not equals, and the engine must still be
         * attached and not detaching.
         */
        boolean owns(
                Object candidateEngine,
                int candidateGeneration,
                Object candidateRoute,
                boolean engineAttached,
                boolean engineDetaching) {
            return engineOwner == candidateEngine
                    && engineGeneration == candidateGeneration
                    && routeOwner == candidateRoute
                    && engineAttached
                    && !engineDetaching;
        }

        /**
         * Requires exactly one permission with the requested name and exactly one GRANTED result;
         * baseline is consulted last, so it is only called once the result itself reports a grant.
         */
        boolean granted(String[] permissions, int[] grantResults, GrantCheck baseline) {
            return permissions != null
                    && permissions.length == 1
                    && permission.equals(permissions[0])
                    && grantResults != null
                    && grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && baseline.isGranted();
        }
    }
}
