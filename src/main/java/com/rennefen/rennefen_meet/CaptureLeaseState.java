/*
 * Registers capture owners, issues them leases for microphone, camera or meeting audio, and turns
 * the held leases into bit masks: desiredMask ORs the bits of every held lease, and activeMask
 * only those of activated leases. Owner and lease ids share one counter prefixed by a random
 * per-instance id, so no id repeats within an instance. Leases leave through release, detach or
 * clear, and clear leaves owners registered. The maps are insertion-ordered and unsynchronized.
 */
package com.rennefen.rennefen_meet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Owner-scoped capture lease state. A lease remains until its owner releases it, its owner
 * detaches, or the state is cleared.
 */
public final class CaptureLeaseState {
    /**
     * Each kind is a distinct bit so masks can OR them together.
     */
    public static final int MEETING_AUDIO = 1 << 1;
    public static final int CAMERA = 1 << 6;
    public static final int MICROPHONE = 1 << 7;

    public static final class Lease {
        public final String id;
        public final String owner;
        public final int type;
        public boolean active;

        private Lease(String id, String owner, int type) {
            this.id = id;
            this.owner = owner;
            this.type = type;
        }
    }

    private final String processId = UUID.randomUUID().toString();
    private final Set<String> owners = new LinkedHashSet<>();
    private final Map<String, Lease> leases = new LinkedHashMap<>();
    private long nextId;

    public String register() {
        // The first register gives "<processId>:owner:1"; a begin after it gets lease number 2.
        String owner = processId + ":owner:" + (++nextId);
        owners.add(owner);
        return owner;
    }

    public Lease begin(String owner, String kind) {
        // Detached or never-registered owners cannot start a lease.
        if (!owners.contains(owner)) {
            throw new IllegalStateException("Detached capture owner");
        }
        int type;
        if ("microphone".equals(kind)) type = MICROPHONE;
        else if ("camera".equals(kind)) type = CAMERA;
        else if ("meetingAudio".equals(kind)) type = MEETING_AUDIO;
        else throw new IllegalArgumentException("Unknown capture kind");
        Lease lease = new Lease(processId + ":lease:" + (++nextId), owner, type);
        leases.put(lease.id, lease);
        return lease;
    }

    public boolean activate(String leaseId) {
        Lease lease = leases.get(leaseId);
        // Unknown ids and already-active leases both return false.
        if (lease == null || lease.active) return false;
        lease.active = true;
        return true;
    }

    public Lease release(String owner, String leaseId) {
        Lease lease = leases.get(leaseId);
        // A lease held by another owner is left in place and null is returned.
        if (lease == null || !lease.owner.equals(owner)) return null;
        return leases.remove(leaseId);
    }

    public List<Lease> detach(String owner) {
        owners.remove(owner);
        List<Lease> removed = new ArrayList<>();
        // Iterates a copy, so removing entries from leases inside the loop is allowed.
        for (Lease lease : snapshot()) {
            if (lease.owner.equals(owner)) {
                leases.remove(lease.id);
                removed.add(lease);
            }
        }
        return removed;
    }

    public List<Lease> clear() {
        List<Lease> removed = snapshot();
        leases.clear();
        return removed;
    }

    public List<Lease> snapshot() {
        return new ArrayList<>(leases.values());
    }

    public int desiredMask() {
        return mask(false);
    }

    public int activeMask() {
        return mask(true);
    }

    /**
     * With an active microphone lease and an inactive camera lease, desired is 128|64 = 192 and
     * active is 128; two leases of one kind share a bit, so releasing one keeps it set.
     */
    private int mask(boolean activeOnly) {
        int value = 0;
        for (Lease lease : leases.values()) {
            if (!activeOnly || lease.active) {
                value |= lease.type;
            }
        }
        return value;
    }
}
