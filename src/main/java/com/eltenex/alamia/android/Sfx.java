/*
 * Plays game sound for the battle, vehicle, training and drop engines through one SoundSink
 * implementation. Short effects go through a SoundPool whose samples load asynchronously: sfx()
 * plays a sample only after its load-complete callback has marked it ready, and otherwise
 * reschedules itself on the main thread a bounded number of times. Looping sounds and dialog lines
 * each use a MediaPlayer, and a playing dialog line lowers every loop until it ends or is stopped.
 * Once release() sets the released flag, every entry point returns at once and pending retries are
 * cancelled.
 */
package com.eltenex.alamia.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.eltenex.alamia.core.BattleEngine;
import com.eltenex.alamia.core.DropEngine;
import com.eltenex.alamia.core.TrainingEngine;
import com.eltenex.alamia.core.VehicleEngine;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Resources are looked up by name in R.raw; a name with no raw resource is silently ignored.
 */
public class Sfx implements BattleEngine.SoundSink, VehicleEngine.SoundSink, TrainingEngine.SoundSink, DropEngine.SoundSink {
    private final SoundPool pool;
    private final Context ctx;
    /**
     * Synchronized because the preload thread and the playing callers both insert into it.
     */
    private final Map<String, Integer> ids = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, MediaPlayer> loops = new HashMap<>();
    private MediaPlayer dlg;
    private volatile boolean released;
    /**
     * Scale factors applied when a sound starts, and for loops also when they are ducked; 1 is
     * full volume.
     */
    public float sfxVol = 1f, dlgVol = 1f;
    /** Samples whose onLoadComplete already fired (SoundPool). */
    private final Set<Integer> ready = Collections.synchronizedSet(new HashSet<>());
    /**
     * Keyed by pool sample id, counting the retries made for a not-yet-decoded sample.
     */
    private final Map<Integer, Integer> retries = new HashMap<>();
    /**
     * Bound to the main looper, so delayed sfx retries always run on the main thread.
     */
    private final Handler loadHandler = new Handler(Looper.getMainLooper());
    public Sfx(Context c) {
        ctx = c.getApplicationContext();
        // Caps simultaneous effect streams at 14.
        pool = new SoundPool.Builder().setMaxStreams(14)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        // Track load completion so sfx() only plays decoded samples.
        pool.setOnLoadCompleteListener((sp, id, status) -> { if (status == 0) ready.add(id); });
    }

    /** Preload all raw SFX on a background thread, skipping dialog lines and names already loaded. */
    public void preload() {
        if (released) return;
        new Thread(() -> {
            try {
                // Lists the app's raw resources by reflecting over the generated R$raw class,
                // instead of using a fixed list of names.
                Class<?> rawCls = Class.forName(ctx.getPackageName() + ".R$raw");
                for (Field f : rawCls.getFields()) {
                    if (released) return;
                    String n = f.getName();
                    // Dialog lines are skipped because dlg() plays them through MediaPlayer rather
                    // than the pool.
                    if (n.startsWith("dlg_") || ids.containsKey(n)) continue;
                    int rid = resId(n);
                    if (rid == 0) continue; // id 0 = not a real R.raw entry
                    // computeIfAbsent keeps the sample from loading twice if sfx() requested the
                    // same name meanwhile.
                    ids.computeIfAbsent(n, k -> pool.load(ctx, rid, 1));
                }
            } catch (Throwable ignored) {}
        }, "sfx-preload").start();
    }

    private int resId(String n) { return ctx.getResources().getIdentifier(n, "raw", ctx.getPackageName()); }

    @Override public void sfx(String name) {
        if (released) return;
        try {
            Integer idBox = ids.get(name);
            if (idBox == null) {
                int rid = resId(name); if (rid == 0) return;
                // Names not preloaded are loaded on first use, so that first call usually lands in
                // the retry branch below.
                idBox = ids.computeIfAbsent(name, k -> pool.load(ctx, rid, 1));
            }
            int id = idBox;
            // Play only once the sample has actually decoded; otherwise retry shortly.
            if (ready.contains(id)) {
                // The hit-confirm sample plays a bit quieter: with sfxVol 1 it plays at 0.85.
                float v = "s_hitconf".equals(name) ? sfxVol * 0.85f : sfxVol;
                pool.play(id, v, v, 1, 0, 1f);
            } else {
                // Bounded retry so a sample that never loads can't schedule forever.
                int tries = retries.get(id) == null ? 0 : retries.get(id);
                if (tries < 25) {
                    retries.put(id, tries + 1);
                    loadHandler.postDelayed(() -> sfx(name), 150);
                }
            }
        } catch (Throwable ignored) {}
    }
    @Override public void loop(String name, boolean on) {
        if (released) return;
        try {
            MediaPlayer existing = loops.get(name);
            // Turning a loop off stops it, releases it and forgets it, so a later on call creates
            // a fresh player.
            if (!on) { if (existing != null) { try { existing.stop(); } catch (Throwable ig) {} existing.release(); loops.remove(name); } return; }
            // Only one player exists per loop name, so a repeated on call does nothing.
            if (existing != null) return;
            int rid = resId(name); if (rid == 0) return;
            MediaPlayer p = MediaPlayer.create(ctx, rid); if (p == null) return;
            // 0.8 of sfxVol is the normal loop level that duckLoops(false) restores.
            p.setLooping(true); p.setVolume(sfxVol * 0.8f, sfxVol * 0.8f); p.start();
            loops.put(name, p);
        } catch (Throwable ignored) {}
    }
    @Override public void dlg(String name) {
        if (released) return;
        try {
            // Stopping the previous line first means only one dialog line plays at a time.
            stopDlg();
            int rid = resId(name); if (rid == 0) return;
            dlg = MediaPlayer.create(ctx, rid); if (dlg == null) return;
            dlg.setVolume(dlgVol, dlgVol);
            // Duck the loops while a dialog line plays.
            duckLoops(true);
            // When the line finishes on its own, the loops return to normal level.
            dlg.setOnCompletionListener(mp -> duckLoops(false));
            dlg.start();
        } catch (Throwable ignored) {}
    }
    /**
     * Releasing the player and nulling dlg lets the next line start cleanly, and the loops are
     * restored here too.
     */
    @Override public void stopDlg() { if (dlg != null) { try { dlg.stop(); } catch (Throwable ignored) {} dlg.release(); dlg = null; duckLoops(false); } }
    /** Duck loops low while `ducked`, restore their normal level otherwise. */
    private void duckLoops(boolean ducked) {
        for (MediaPlayer p : loops.values()) {
            try { float v = ducked ? sfxVol * 0.2f : sfxVol * 0.8f; p.setVolume(v, v); } catch (Throwable ignored) {}
        }
    }

    // Dialog-name -> duration cache.
    public static final Map<String, Long> DLG_MS = new HashMap<>();
    /**
     * Durations are cached per name for the whole process. A missing resource or any failure
     * returns 3000 ms without caching, while missing duration metadata caches 3000.
     */
    @Override public long dlgDurationMs(String name) {
        Long cached = DLG_MS.get(name);
        if (cached != null) return cached;
        try {
            int rid = resId(name); if (rid == 0) return 3000;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            String d;
            try {
                // Reads the raw resource through an android.resource URI built from the package
                // name and resource id.
                mmr.setDataSource(ctx, Uri.parse("android.resource://" + ctx.getPackageName() + "/" + rid));
                d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally { mmr.release(); }
            long ms = d != null ? Long.parseLong(d) : 3000;
            DLG_MS.put(name, ms);
            return ms;
        } catch (Throwable t) { return 3000; }   // safe fallback if metadata fails
    }
    /** Release all SoundPool/MediaPlayer resources. */
    public void release() {
        // Set first so the preload thread and any later calls stop before the pool is released.
        released = true;
        // Cancels every pending sfx retry so none runs against the released pool.
        loadHandler.removeCallbacksAndMessages(null);
        try { pool.release(); } catch (Throwable ignored) {}
        stopDlg();
        for (MediaPlayer p : loops.values()) { try { p.release(); } catch (Throwable ignored) {} }
        loops.clear();
    }
}
