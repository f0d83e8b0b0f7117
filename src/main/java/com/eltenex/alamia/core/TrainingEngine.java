/*
 * Runs a single training drill as a simulation stepped by tick(dt), with the player's presses as
 * input, and keeps all progress in public fields that a renderer or status line can read. start()
 * picks the course and the planned target count; tick() ages, expires and spawns targets, drives
 * the reaction cue and the endurance penalty, and fades explosion visuals. pressFire,
 * pressGrenade, pressReloadDrill and toggleAim change the shared target list and counters, and
 * each reports through the sound and announcer interfaces. Every path that resolves a target goes
 * through checkDone(), and finish() sets over, ranks the hit ratio and reports once through
 * Events.
 */
package com.eltenex.alamia.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Training ground simulator. Drills: range, reload, grenade, reaction, identification, endurance.
 * Each runs to a target count, and the hit ratio converts into a rank and reward. The player does
 * not move; targets appear over time with a TTL (and disappear if they outlast it).
 */
public class TrainingEngine {
    /**
     * Course ids double as indexes into Model.TRAIN_DLG and Model.TRAIN_NAMES in start().
     */
    public static final int RANGE = 0, RELOAD = 1, GRENADE = 2, REACTION = 3, IDENT = 4, ENDUR = 5;

    public static class Target {
        public int sector;
        public boolean civilian;
        public float dist;
        /**
         * Seconds left before the target expires; tick() removes it once this reaches zero or
         * less.
         */
        public float ttl;
        /**
         * Set by a shot or grenade; the target stays in tList until the next tick() removes it,
         * but every search skips it.
         */
        public boolean dead;
    }

    public final List<Target> tList = new ArrayList<>();
    public int course;
    public int level;
    public int score, hits, misses;
    /**
     * Counts shot, grenaded and expired targets; done plus the live list size caps spawning at
     * totalPlanned.
     */
    public int done;                // how many targets were handled this run
    public int targets;
    public int aimSector = 0;
    public float time;
    public boolean over;
    public boolean reactionCue;     // reaction drill: cue active
    private float reactionCueIn = -1;   // countdown to target appearance
    /**
     * Seconds since the current reaction cue fired; -1 means no cue is being timed.
     */
    private float measureT = -1;    // reaction time
    public boolean loaded = true;
    public float muzzleT;
    public float endureHurtIn;
    public int enduranceKills;
    private int totalPlanned;
    private float spawnIn;

    public final List<float[]> booms = new ArrayList<>(); // [x,y,r,a,maxR] explosion visuals
    private final Random rng = new Random();
    private final SoundSink snd;
    private final Announcer ann;
    private final Events ev;

    public interface SoundSink { void sfx(String name); void dlg(String key); }
    public interface Announcer { void say(String text); void urgent(String text); }
    public interface Events { void onFinish(int rank, int score, int reward); }

    public TrainingEngine(SoundSink snd, Announcer ann, Events ev) {
        this.snd = snd; this.ann = ann; this.ev = ev;
    }

    /** Starts a drill at the given difficulty level. */
    public void start(int c, int level) {
        course = c; this.level = level;
        // Fields not reset here (aimSector, muzzleT, booms, endureHurtIn, the reaction cue state)
        // carry over from the previous run.
        score = 0; hits = 0; misses = 0; done = 0; time = 0; over = false;
        tList.clear();
        // Planned count grows with level, e.g. RANGE at level 2 gives 12 + 2*3 = 18; ENDUR gets
        // 999 because it ends on kills instead.
        int planned;
        switch (c) {
            case RANGE    -> planned = 12 + level * 3;
            case RELOAD   -> planned = 10 + level * 2;
            case GRENADE  -> planned = 8 + level * 2;
            case REACTION -> planned = 10 + level * 2;
            case IDENT    -> planned = 14 + level * 3;
            default        -> planned = 999;
        }
        totalPlanned = planned;
        enduranceKills = 0;
        spawnIn = 1.5f;
        loaded = true;
        // Reaction targets appear only when this countdown expires, two seconds after start.
        if (c == REACTION) { reactionCueIn = 2.0f; }
        snd.dlg(Model.TRAIN_DLG[c]);
        ann.say(Model.TRAIN_NAMES[c] + "، مستوى " + (level + 1) + " بدأ");
    }

    private float targetTtl() {
        // A 99 s TTL keeps a reaction target waiting for the shot far longer than the others.
        if (course == REACTION) return 99f;
        return 8f;
    }

    public void tick(float dt) {
        if (over) return;
        time += dt;
        // decay target TTL
        for (int i = tList.size() - 1; i >= 0; i--) {
            Target t = tList.get(i);
            // A dead target was already counted in done by the shot, so only its removal and the
            // finish check remain.
            if (t.dead) { tList.remove(i); checkDone(); continue; }
            t.ttl -= dt;
            if (t.ttl <= 0) {
                tList.remove(i);
                done++;
                // An expired civilian is counted as done but is not a miss, since letting it go is
                // correct.
                if (!t.civilian) { misses++; ann.say("هدف فاتك"); }
                // An expired reaction target ends its cue, and the next cue is scheduled as after a hit.
                if (course == REACTION) nextReactionCue();
                checkDone();
            }
        }
        // reaction drill: cue
        if (course == REACTION) {
            if (reactionCueIn > 0) {
                reactionCueIn -= dt;
                if (reactionCueIn <= 0) {
                    reactionCue = true;
                    measureT = 0;
                    snd.sfx("s_walkie");
                    spawnTarget(false);   // timing starts with the cue
                    ann.urgent("اضرب دلوقتي!");
                }
            }
            // Accumulates from the cue until a hit or expiry resets it, giving the reaction time
            // used for scoring.
            if (measureT >= 0) measureT += dt;
        }
        // endurance: periodic score penalty
        if (course == ENDUR) {
            endureHurtIn -= dt;
            if (endureHurtIn <= 0) {
                // Penalty interval shrinks with level, e.g. level 2 gives max(3, 6 - 1) = 5 s,
                // bottoming out at 3 s from level 6.
                endureHurtIn = Math.max(3f, 6f - level * 0.5f);
                score = Math.max(0, score - 5);
            }
        }
        // timed spawning for every drill except reaction, which spawns on its cue
        if (course != REACTION) {
            if (spawnIn > 0) {
                spawnIn -= dt;
                // Once the cap is reached spawnIn stays at or below zero, so this branch is
                // skipped and spawning stops for the run.
                if (spawnIn <= 0 && done + tList.size() < targetsTotal()) {
                    spawnTarget(course == IDENT && rng.nextFloat() < 0.3f);
                    // Level 2 gives max(3, 4.6 - 0.5) = 4.1 s between targets; from level 7 the 3
                    // s floor applies.
                    spawnIn = Math.max(3f, 4.6f - level * 0.25f);
                }
            }
        }
        for (int i = booms.size() - 1; i >= 0; i--) {
            // Index 3 is the alpha, which falls by 2 per second, so a boom starting at 1 lasts
            // half a second.
            booms.get(i)[3] -= dt * 2f;
            if (booms.get(i)[3] <= 0) booms.remove(i);
        }
        if (muzzleT > 0) muzzleT -= dt;
        // The kill goal is 5*level + 10, e.g. 20 kills at level 2.
        if (course == ENDUR && enduranceKills >= (5 * level + 10)) finish();
    }

    private int targetsTotal() { return totalPlanned; }

    private void spawnTarget(boolean civilian) {
        Target t = new Target();
        // Sector is drawn from all BattleEngine.SECTORS, while toggleAim only alternates aimSector
        // between 0 and 1.
        t.sector = rng.nextInt(BattleEngine.SECTORS);
        t.civilian = civilian;
        t.ttl = targetTtl();
        // Distance is 20 to 100, and pressFire adds it to the base 50 points.
        t.dist = 20 + rng.nextFloat() * 80;
        tList.add(t);
        if (civilian) ann.say("مدني في " + BattleEngine.SECTOR_NAMES[t.sector] + "! متضربش");
        else if (course != REACTION) ann.say("هدف في " + BattleEngine.SECTOR_NAMES[t.sector] + "، مسافة " + (int) t.dist);
    }

    /** Ends the current reaction cue; the next cue comes 1.5 to 4 s later. */
    private void nextReactionCue() {
        measureT = -1; reactionCue = false;
        reactionCueIn = 1.5f + rng.nextFloat() * 2.5f;
    }

    private void checkDone() {
        if (course == ENDUR) return; // endurance ends only via enduranceKills
        // Both conditions are needed: done alone would finish while spawned targets are still
        // alive.
        if (done >= targetsTotal() && tList.isEmpty()) finish();
    }

    public void toggleAim() {
        if (over) { ann.urgent("التدريب خلص. استنى النتيجة"); return; }
        // Flips between sector 0 and sector 1, then counts live targets there for the
        // announcement.
        aimSector = 1 - aimSector;
        snd.sfx("s_cock");
        int on = 0;
        for (Target t : tList) if (!t.dead && t.sector == aimSector) on++;
        ann.say("التصويب: " + BattleEngine.SECTOR_NAMES[aimSector] + (on > 0 ? "، فيه " + on + " هدف" : "، مفيش حد"));
    }

    public void pressFire() {
        if (over) { ann.urgent("التدريب خلص. استنى النتيجة"); return; }
        if (course == RELOAD && !loaded) {
            misses++;            // firing an empty gun counts as a miss
            snd.sfx("s_empty");
            ann.urgent("السلاح فاضي! دوس زرار التلقيم الأول");
            return;
        }
        // Each reload-drill shot empties the gun, so pressReloadDrill must run before the next
        // shot counts.
        if (course == RELOAD) loaded = false;
        muzzleT = 0.1f;
        snd.sfx("w_1911");
        Target hit = null;
        // Only the first live target in the aimed sector is taken, in spawn order.
        for (Target t : tList) if (!t.dead && t.sector == aimSector) { hit = t; break; }
        if (hit == null) {
            misses++;
            ann.say("مفيش هدف في القطاع ده");
            checkDoneSoon();
            return;
        }
        if (hit.civilian) {
            // A civilian hit costs three misses, weighing heavily on the finish ratio.
            misses += 3; hit.dead = true; snd.sfx("s_hit");
            ann.urgent("ضربت مدني! غلطة كبيرة"); done++; checkDone(); return;
        }
        hit.dead = true; hits++; done++;
        snd.sfx("s_hitconf"); snd.sfx("s_ding");
        int pts;
        if (course == REACTION && measureT >= 0) {
            // Points fall by 1 per hundredth of a second, e.g. 0.45 s gives 200 - 45 = 155, with a
            // floor of 10 from 1.9 s on.
            pts = Math.max(10, 200 - (int) (measureT * 100));
            score += pts;
            ann.say("زمن رد فعل " + String.format("%.2f", measureT) + " ثانية. " + pts + " نقطة");
            nextReactionCue();
        } else {
            pts = 50 + (int) hit.dist;
            score += pts;
            ann.say("أصبت الهدف! " + score + " نقطة");
        }
        if (course == ENDUR) { enduranceKills++; score += 25; }
        checkDone();
    }

    public void pressGrenade() {
        if (over || course != GRENADE) { ann.say("القنابل في تدريب القنابل بس"); return; }
        snd.sfx("s_whoosh");
        int got = 0;
        // A grenade destroys every live non-civilian target in the aimed sector and leaves
        // civilians there untouched.
        for (Target t : tList) if (!t.dead && t.sector == aimSector && !t.civilian) {
            t.dead = true; got++; done++;
        }
        if (got > 0) {
            snd.sfx("s_explode");
            score += 80 * got; hits += got;
            // Values follow the booms layout: position 0.5,0.6, radius 8, alpha 1, max radius 60.
            booms.add(new float[]{0.5f, 0.6f, 8, 1, 60});
            ann.say("القنبلة دمرت " + got + " هدف");
        } else { misses++; ann.say("القنبلة في الفاضي"); }
        checkDone();
    }

    /** Reload drill: a dedicated press to reload, +25 score. */
    public void pressReloadDrill() {
        if (course != RELOAD) { ann.urgent("تلقيم التدريب موجود في تدريب التلقيم بس"); return; }
        if (loaded) { ann.say("السلاح متلقم أصلا. اضرب هدف الأول"); return; }
        // The reload earns 25 on its own, apart from any hit points.
        loaded = true; score += 25;
        snd.sfx("s_load");
        ann.say("تلقيم سليم! +25 نقطة. اضرب الهدف");
    }

    private void checkDoneSoon() { checkDone(); }

    private void finish() {
        over = true;
        float ratio;
        // Endurance rates kills against a fixed 20, so 15 kills give 0.75 and more than 20 still
        // give 1.
        if (course == ENDUR) ratio = Math.min(1f, enduranceKills / 20f);
        else ratio = (float) hits / Math.max(1, hits + misses);
        int rank;
        if (ratio >= 0.9f) rank = 3;
        else if (ratio >= 0.7f) rank = 2;
        else if (ratio >= 0.45f) rank = 1;
        else rank = 0;
        // Example: 7 hits and 3 misses give ratio 0.7, rank 2, and with score 600 a reward of 400
        // + 30 = 430.
        int reward = 200 * rank + score / 20;
        snd.dlg(rank > 0 ? "dlg_train_pass" : "dlg_train_fail");
        ev.onFinish(rank, score, reward);
    }

    public String statusText() {
        // Reports the live target count, which still includes dead targets until the next tick
        // removes them.
        return "أصبت " + hits + "، أفلت " + misses
            + ". نقاط " + score + ". أهداف ظاهرة " + tList.size()
            + ". التصويب " + BattleEngine.SECTOR_NAMES[aimSector];
    }
}
