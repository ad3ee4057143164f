/*
 * Allocates activity request codes from one process-wide instance covering 8192..65535, in
 * increasing order without reuse or wrapping.
 */
package com.rennefen.aliyunrtc;

/** Process-wide allocator of activity request codes. */
final class ScreenShareRequestCodes {
    private static final ScreenShareRequestCodes PROCESS_CODES =
            new ScreenShareRequestCodes(8_192, 65_535);

    private final int last;
    private int next;

    ScreenShareRequestCodes(int first, int last) {
        if (first < 0 || first > 65_535 || last < first || last > 65_535) {
            throw new IllegalArgumentException("activity request-code range");
        }
        next = first;
        this.last = last;
    }

    static ScreenShareRequestCodes processCodes() {
        return PROCESS_CODES;
    }

    synchronized int allocate() {
        // After 57344 codes the range is exhausted and every later call throws.
        if (next > last) throw new IllegalStateException("activity request codes exhausted");
        int code = next;
        next++;
        return code;
    }
}
