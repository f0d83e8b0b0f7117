package com.eltenex.alamia.core;

/**
 * Threading seam for asynchronous speech, free of android.* types. Speech is guarded by a generation
 * counter {@code gen}; commitment results are guarded by a separate {@code epoch} that only
 * {@link #deactivate()} bumps, so {@link #bumpGen()} never invalidates a pending result.
 * {@link Trace} reports every announce together with the state it was emitted or dropped in.
 *
 * Speaking is two-phase: ENTRY at call time only if active (otherwise dropped immediately),
 * EMIT on the ui-hop only if the generation is unchanged and still active.
 */
public final class SpeechDispatch {
    public interface Sink       { void write(String text, boolean urgent); }
    public interface Scheduler  { void post(Runnable r); }
    public interface Clock      { long nowMs(); }
    /** Observability seam: every announce reports ENTRY and EMIT-or-DROP together with a state
     *  snapshot and, for drops, a reason. The default is a no-op. */
    public interface Trace      { void onEntry(int id, String text, boolean urgent, String state);
                                   void onEmit(int id, String text, boolean urgent, String state);
                                   void onDrop(int id, String text, boolean urgent, String reason, String state); }

    public static final Trace NOOP_TRACE = new Trace() {
        public void onEntry(int id, String t, boolean u, String s) { }
        public void onEmit(int id, String t, boolean u, String s) { }
        public void onDrop(int id, String t, boolean u, String r, String s) { }
    };

    private final Object lock = new Object();   // guards gen, active, epoch and seq
    private int gen;          // speech generation — bumped on invalidation (activate does NOT bump)
    private int epoch;        // result token — bumped ONLY by deactivate(), independent of gen
    private boolean active = true;
    private int seq;          // announce id, incremented per call
    private final Sink out;
    private final Clock clock;
    private final Scheduler uiHop;
    private final Trace trace;

    public SpeechDispatch(Sink out, Clock clock, Scheduler uiHop, Trace trace) {
        this.out = out; this.clock = clock; this.uiHop = uiHop;
        // A null trace falls back to the no-op trace, so trace is never null.
        this.trace = trace != null ? trace : NOOP_TRACE;
    }

    public SpeechDispatch(Sink out, Clock clock, Scheduler uiHop) { this(out, clock, uiHop, NOOP_TRACE); }

    /** Snapshot of the dispatcher state for tracing. */
    private String state() { return "gen=" + gen + " epoch=" + epoch + " active=" + active; }

    /** Invalidation — bumps gen (not epoch) so stale speech drops but a pending result still applies. */
    public void bumpGen() {
        synchronized (lock) { gen++; }
    }

    /** Bumps gen and epoch together and turns speech off, so neither pending speech nor a pending
     *  result survives. activate() re-enables speech but does not renew either token. */
    public void deactivate() {
        synchronized (lock) { gen++; epoch++; active = false; }
    }

    /**
     * Neither gen nor epoch is renewed, so tokens taken before deactivate() stay invalid after
     * reactivation.
     */
    public void activate() { synchronized (lock) { active = true; } }

    /** Speak urgent=interrupt / !urgent=polite. The id, the generation snapshot and the entry trace
     *  are taken inside one lock hold. The ui-hop re-check emits or drops with a reason. */
    public void announce(final String text, final boolean urgent) {
        final int id;
        final int startGen;
        synchronized (lock) {
            // The id advances even for dropped announces, so every ENTRY and DROP trace carries a
            // distinct id.
            id = ++seq;
            // The trace runs while the lock is held, so a slow Trace blocks every other caller of
            // this dispatcher.
            if (!active) { trace.onDrop(id, text, urgent, "inactive-at-entry", state()); return; }
            // This snapshot is taken in the same hold as the active check, so a later bumpGen() or
            // deactivate() always shows up as a gen mismatch on the hop.
            startGen = gen;
            trace.onEntry(id, text, urgent, state());
        }
        uiHop.post(new Runnable() { public void run() {
            final String st;
            synchronized (lock) {
                // A deactivate() is also reported as "stale-generation", because it bumps gen as
                // well.
                if (startGen != gen || !active) { trace.onDrop(id, text, urgent, "stale-generation", state()); return; }
                st = state();
            }
            // The emit and write run outside the lock. A bumpGen() after this check cannot stop
            // this write, and the Sink is never called with the lock held.
            trace.onEmit(id, text, urgent, st);
            out.write(text, urgent);
        } });
    }

    /** Is a request captured at (startGen) still current? True only if the token matches AND the
     *  dispatcher is still active. */
    public boolean stillValid(int startGen) { synchronized (lock) { return startGen == gen && active; } }

    /** Current gen token, to be re-checked later via {@link #stillValid}. */
    public int generation() { synchronized (lock) { return gen; } }

    /** Result token, bumped ONLY by {@link #deactivate()} (not bumpGen). */
    public int resultToken() { synchronized (lock) { return epoch; } }

    /**
     * This also requires active, but after deactivate() and then activate() an old token still
     * fails because epoch moved on.
     */
    public boolean resultValid(int token) { synchronized (lock) { return token == epoch && active; } }
}
