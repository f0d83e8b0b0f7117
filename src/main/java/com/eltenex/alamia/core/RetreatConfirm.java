package com.eltenex.alamia.core;

/**
 * Two-tap arm-then-execute confirmation: the first press arms, a second press within
 * {@link #WINDOW_MS} returns {@code true} exactly once (the confirming press consumes the arm).
 * A press after the window re-arms instead of firing. {@link #disarm()} clears any pending arm
 * so an old arm can't leak into a later action.
 */
public final class RetreatConfirm {
    public static final long WINDOW_MS = 4000;
    /**
     * Because 0 means unarmed, a press at nowMs == 0 arms in a way that the next press cannot
     * confirm.
     */
    private long askAt;   // 0 = unarmed

    /** {@code true} = execute (this press is the confirmation). {@code false} = (re)arm. */
    public boolean press(long nowMs) {
        // The age must be non-negative, so a clock that went backwards re-arms instead of firing.
        // The window is half-open: a press exactly 4000 ms after arming re-arms.
        if (askAt > 0 && nowMs - askAt >= 0 && nowMs - askAt < WINDOW_MS) {
            askAt = 0;          // execute: consume the arm
            return true;
        }
        askAt = nowMs;          // arm (or re-arm a stale one)
        return false;
    }

    /** Clear any pending arm. */
    public void disarm() { askAt = 0; }
}
