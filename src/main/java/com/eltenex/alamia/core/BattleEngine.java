/*
 * Simulates one mission of a two-sector battle that is announced by voice. The platform feeds
 * elapsed time to tick and forwards player presses to the press methods. The engine answers
 * through the SoundSink, Announcer and Events callbacks, and it exposes tracer, boom and smoke
 * arrays for drawing. startMission must run before tick or any action, because they read mission
 * and the current weapon's table entry. tick counts down timers, starts waves after waveBreak,
 * spawns enemies, moves them and lets them fire, then checks for victory and the next wave. Player
 * hits go through resolveShot and damageEnemy, which update kills, streak, rewards and reserve
 * ammo, and hurtPlayer ends the battle at zero HP.
 */
package com.eltenex.alamia.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * All battle state lives in fields of one instance, and startMission resets it, so one engine
 * object can run several missions in turn.
 */
public class BattleEngine {

    // ============ CONSTANTS ============
    public static final float MIN_REFIRE_S = 5f;
    /**
     * Grace period for the player: a fresh spawn's first shot, and artillery or warned fire after
     * a warning clip, come no sooner than this many seconds.
     */
    public static final float RESPONSE_S = 8f;
    /**
     * Sector centres are placed at (sector + 0.5) / SECTORS, which gives 0.25 and 0.75. toggleAim
     * flips with 1 - aimSector, so it relies on there being exactly two sectors.
     */
    public static final int SECTORS = 2;
    /** Sound sink — the engine stays platform-free. */
    public interface SoundSink {
        void dlg(String key);
        void sfx(String key);
        void stopDlg();
        /** Duration (ms) of a dialogue clip; used to hold enemy fire
         *  until a warning clip has finished. */
        long dlgDurationMs(String key);
    }
    /** Announcement sink — engine speaks; platform delivers it. */
    public interface Announcer {
        void say(String s);
        void urgent(String s);
    }
    /** Event listener for UI/menu. */
    public interface Events {
        void onWaveStart(int wave, int total);
        void onKill(Model.EnemyType t, boolean headshot);
        void onPlayerHit(int dmg);
        void onPlayerDeath();
        void onVictory(int moneyReward, int xpReward);
        void onDefeat();
        void onShotFired(boolean hit);
        void onStrikeUsed(int strikeId);
    }

    /**
     * Indexed by Enemy.sector and aimSector, so its length must equal SECTORS.
     */
    public static final String[] SECTOR_NAMES = { "\u0634\u0645\u0627\u0644", "\u064a\u0645\u064a\u0646" };

    // ============ STATE ============
    // config
    public Model.Mission mission;
    public int weaponId;
    /**
     * Indexes the four-entry tables in diffHpMul, diffDmgMul, diffAccMul and startWave, so a value
     * outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    public int difficulty = 1; // 0..3
    /**
     * Seconds spent with both the magazine and the reserve empty; tick resets it whenever ammo
     * exists or a reload is under way.
     */
    private float scavengeT = 0;
    public int magAmmo;
    public int reserveAmmo;
    public int grenades;
    public int medkits;
    public int armor;
    /**
     * Indexed by strike id. startMission stores a clone here, so pressStrike decrements this copy
     * and not the caller's array.
     */
    public int[] strikesLeft = new int[3]; // air, missile, nuke
    /**
     * Set once from the starting nuke count; pressStrike does not update it.
     */
    public boolean nukeAvailable;
    public boolean nukeDone;

    // player
    public int playerHp = 100;
    public int playerHpMax = 100;

    // battle
    public int killTarget;
    public int kills;
    public int wave;
    public float time;

    public int aimSector = 0; // currently aimed sector
    /**
     * Set to triggerGap by pressFire and counted down by tick; while it is above zero, presses are
     * ignored without any announcement.
     */
    private float fireCd = 0;
    public boolean reloading;
    public float reloadT;
    public boolean covering;
    public float coverT;
    public float coverCd;
    /**
     * Countdown to startWave: 3 s before the first wave and 4 s between later waves.
     */
    public float waveBreak;
    // remaining shots of a burst, fired after burstIn elapses
    private float burstIn = -1;
    private Model.Weapon pendingBurst;
    private int pendingBurstShot;
    /**
     * Enemies still to spawn in this wave; tick decrements it after each spawnEnemy call.
     */
    public int toSpawnThisWave;
    public boolean over;
    public boolean victory;
    public boolean paused;   // إيقاف حقيقي: لا إطلاق ولا تبديل ولا حركة
    public boolean inputLocked;
    /**
     * minHp tracks the lowest HP reached this mission and starts at playerHpMax; hurtPlayer lowers
     * it and can record a value below zero.
     */
    public int maxStreak, minHp = 100;
    public boolean tookHit;
    /** heavy enemies spawned this wave (kept to at most 2) */
    private int heaviesThisWave = 0;
    /** the final wave's boss has come; reinforcements after it are ordinary enemies */
    private boolean bossSpawned;

    // stats
    public int score, moneyEarned, xpEarned;
    public int streak;

    public final List<Enemy> enemies = new ArrayList<>();
    /**
     * Seconds until the next spawn attempt; a spawn blocked by the alive cap leaves it at or below
     * zero, so the next spawn happens on the first tick with a free slot.
     */
    public float spawnIn = 2f;

    // visuals (platform renders these)
    // tracer: x0,y0,x1,y1,ageRemaining, isPlayer(1/0)
    public final List<float[]> tracers = new ArrayList<>();
    // booms: x,y,age,life,size
    public final List<float[]> booms = new ArrayList<>();
    // smoke: x,y,age,life,radius  (slow-fading cloud markers)
    public final List<float[]> smokes = new ArrayList<>();
    // muzzle flash on player weapon
    public float muzzleT;
    public int muzzleSector;
    public float shakeT, shakeAmp, damageFlashT, nukeFlashT, heliPassT;

    public static class Enemy {
        public Model.EnemyType type;
        public int hp;
        public int sector;
        /**
         * Vehicles spawn at 110 and other types at 60 to 110; the distance picks the weapon's
         * near, mid or far multiplier and places booms on screen.
         */
        public float dist;          // shrinks as the enemy closes in, down to 12
        /**
         * Counts down in tick; at or below zero an enemy with damage fires, and the value is then
         * re-rolled.
         */
        public float fireIn;        // seconds
        public boolean warned;
        public boolean dead;
        public float dieT;
        /** fresh spawns skip the fireIn countdown on their first tick. */
        public boolean fresh = true;
    }

    // pending artillery/special
    private float artilleryIn = -1;
    private final Random rng = new Random();
    private final Announcer ann;
    private final SoundSink snd;
    private final Events ev;

    /**
     * The three sinks are used unchecked throughout, so none of them may be null.
     */
    public BattleEngine(SoundSink snd, Announcer ann, Events ev) {
        this.snd = snd; this.ann = ann; this.ev = ev;
    }

    /**
     * Resets every battle field for a new mission. The magazine starts full from the weapon table,
     * and strikes is indexed by the Model.STRIKE_* ids.
     */
    public void startMission(Model.Mission m, int weaponId, int reserveAmmo, int grenades,
                             int medkits, int armor, int[] strikes, int difficulty) {
        this.mission = m;
        this.weaponId = weaponId;
        this.difficulty = difficulty;
        Model.Weapon w = Model.WEAPONS.get(weaponId);
        this.magAmmo = w.mag;
        this.reserveAmmo = reserveAmmo;
        this.grenades = grenades;
        this.medkits = medkits;
        this.armor = armor;
        this.strikesLeft = strikes.clone();
        this.nukeAvailable = strikes[Model.STRIKE_NUKE] > 0;

        killTarget = m.killTarget;
        wave = 0; kills = 0; score = 0; moneyEarned = 0; xpEarned = 0;
        playerHp = playerHpMax;
        time = 0; over = false; victory = false;
        maxStreak = 0;
        minHp = playerHpMax; tookHit = false;
        fireCd = 0;
        // Clears a scheduled or active barrage, so artillery from a previous mission cannot land
        // in this one.
        artilleryIn = -1; artilleryActive = false; toSpawnThisWave = 0; spawnIn = 2f; heaviesThisWave = 0;
        streak = 0; covering = false; coverT = 0; coverCd = 0; reloading = false; reloadT = 0;
        burstIn = -1; pendingBurst = null; scavengeT = 0; paused = false; nukeDone = false; bossSpawned = false;
        enemies.clear(); tracers.clear(); booms.clear(); smokes.clear();
        // The first wave begins 3 s after the start, when tick's waveBreak countdown reaches zero.
        waveBreak = 3f;
        ann.say("\u0627\u0644\u0645\u0647\u0645\u0629: " + m.name + ". \u0627\u0644\u0647\u062f\u0641: \u0627\u0642\u062a\u0644 " + killTarget + " \u0639\u062f\u0648. \u0628\u0627\u0644\u062a\u0648\u0641\u064a\u0642 \u064a\u0627 \u0628\u0637\u0644.");
    }

    // ====== التوازن: مضاعفات المستوى ======
    private float diffHpMul() { return new float[]{0.75f, 1.0f, 1.3f, 1.7f}[difficulty]; }
    /**
     * Scales damage from enemy fire and artillery; difficulty 1 turns the 25-point barrage into
     * (int)(25 * 0.72) = 18.
     */
    private float diffDmgMul() { return new float[]{0.42f, 0.72f, 1.0f, 1.3f}[difficulty]; }
    /**
     * Scales enemy hit chance in enemyFire; difficulty 0 roughly halves an enemy's accuracy.
     */
    private float diffAccMul() { return new float[]{0.48f, 0.78f, 1.0f, 1.25f}[difficulty]; }

    /** On the two easiest difficulties, fronts after the third deal less
     *  damage and hit less often — the later the front, the stronger the easing. */
    private float frontDmgMul() {
        if (mission == null || difficulty > 1 || mission.front <= 3) return 1f;
        return mission.front == 4 ? 0.80f : mission.front == 5 ? 0.68f
                : mission.front == 6 ? 0.58f : 0.40f;
    }
    /**
     * Follows the same front ladder as frontDmgMul; any front above 6 gets 0.65.
     */
    private float frontAccMul() {
        if (mission == null || difficulty > 1 || mission.front <= 3) return 1f;
        return mission.front == 4 ? 0.90f : mission.front == 5 ? 0.83f
                : mission.front == 6 ? 0.78f : 0.65f;
    }

    // ============ TICK ============
    public void tick(float dt) {
        // While paused or over, only the visual effects keep fading, so explosions still finish on
        // screen; no timer or enemy advances.
        if (paused || over) { decayVisuals(dt); return; }
        time += dt;

        // no ammo at all: after 4 s the player scavenges a magazine from the ground
        if (magAmmo <= 0 && reserveAmmo <= 0 && !reloading) {
            scavengeT += dt;
            if (scavengeT >= 4f) {
                scavengeT = 0;
                int got = Model.WEAPONS.get(weaponId).mag;
                reserveAmmo += got;
                ann.urgent("\u0644\u0642\u0637\u062a " + got + " \u0637\u0644\u0642\u0629 \u0645\u0646 \u0627\u0644\u0623\u0631\u0636. \u0644\u0642\u0645 \u0633\u0644\u0627\u062d\u0643");
            }
        } else scavengeT = 0;

        // announceCd is a cooldown shared by the non-urgent miss, hit and spawn chatter, so those
        // lines do not stack up.
        if (announceCd > 0) announceCd -= dt;
        if (fireCd > 0) fireCd -= dt;
        if (reloading) {
            reloadT -= dt;
            // finishReload moves the rounds only when the reload timer runs out, so the magazine
            // stays unchanged during the reload.
            if (reloadT <= 0) { reloading = false; finishReload(); }
        }
        if (covering) {
            coverT -= dt;
            if (coverT <= 0) { covering = false; ann.say("\u062e\u0631\u062c\u062a \u0645\u0646 \u0627\u0644\u063a\u0637\u0627\u0621"); }
        }
        if (coverCd > 0) coverCd -= dt;
        if (waveBreak > 0) {
            waveBreak -= dt;
            if (waveBreak <= 0) startWave();
        }

        // spawn logic — at most 5 alive enemies, 4–6 s between spawns
        if (toSpawnThisWave > 0) {
            spawnIn -= dt;
            // At most five living enemies at a time; dying enemies still in their fade-out do not
            // count toward the cap.
            if (spawnIn <= 0 && aliveCount() < 5) {
                spawnEnemy();
                toSpawnThisWave--;
                // The next spawn comes 4 to 6 s later, whatever the cap did.
                spawnIn = 4f + rng.nextFloat() * 2f;
            }
        }

        // artillery special
        if (artilleryIn > 0) {
            artilleryIn -= dt;
            if (artilleryIn <= 0) {
                artilleryActive = true;
                artilleryT = 2.2f;
                snd.sfx("s_explode_far");
            }
        }
        if (artilleryActive) {
            artilleryT -= dt;
            if (artilleryT <= 0) {
                artilleryActive = false;
                // Cover avoids the barrage completely; otherwise the damage goes through
                // hurtPlayer, so armor absorbs it first.
                if (!covering) hurtPlayer((int) (25 * diffDmgMul() * frontDmgMul()), "\u0642\u0635\u0641 \u0627\u0644\u0645\u062f\u0641\u0639\u064a\u0629 \u0623\u0635\u0627\u0628\u0643");
                else ann.say("\u0627\u0644\u0642\u0635\u0641 \u0639\u062f\u0649 \u0648\u0623\u0646\u062a \u0641\u064a \u0627\u0644\u063a\u0637\u0627\u0621");
                shakeT = 0.8f; shakeAmp = 14;
            }
        }

        // enemy movement & fire
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Enemy e = enemies.get(i);
            // A dead enemy stays in the list for dieT seconds (0.8, set by damageEnemy) and
            // neither moves nor fires in that time.
            if (e.dead) { e.dieT -= dt; if (e.dieT <= 0) enemies.remove(i); continue; }
            // Flying types close in 20% faster than their base speed.
            float spd = e.type.speed * (e.type.flying ? 1.2f : 1f);
            if (e.dist > 12) e.dist -= spd * dt; // close range threshold
            // a fresh spawn's countdown starts on the next tick
            if (e.fresh) e.fresh = false;
            else e.fireIn -= dt;
            // Types with zero damage never fire and never reset fireIn.
            if (e.fireIn <= 0 && e.type.dmg > 0) {
                enemyFire(e);
                // Example: fireGap 4 gives a roll of 4 to 6.4 s, which is then raised to at least
                // 5.
                e.fireIn = Math.max(MIN_REFIRE_S, e.type.fireGap * (1f + rng.nextFloat() * 0.6f));
            }
        }

        decayVisuals(dt);

        // victory: kill target reached on the last wave
        if (!over && kills >= killTarget && wave >= mission.waves) {
            over = true; victory = true;
            // Example: baseReward 1000 adds 1000 money and 100 XP to what the kills earned.
            int money = moneyEarned + mission.baseReward;
            int xp = xpEarned + mission.baseReward / 10;
            snd.dlg("dlg_victory_1");
            ev.onVictory(money, xp);
            return;
        }

        // wave progression
        if (!over && wave > 0 && wave < mission.waves && toSpawnThisWave == 0 && aliveCount() == 0 && waveBreak <= 0) {
            waveBreak = 4f; // quick transition; dialogue covers it
            snd.dlg("dlg_warn_wave");
        }
        // last wave cleared without reaching the kill target: send reinforcements
        if (!over && wave == mission.waves && toSpawnThisWave == 0 && aliveCount() == 0) {
            if (kills < killTarget) {
                toSpawnThisWave = Math.min(4, killTarget - kills);
                spawnIn = 1.2f;
                ann.say("\u062a\u0639\u0632\u064a\u0632\u0627\u062a \u0639\u062f\u0648 \u0625\u0636\u0627\u0641\u064a\u0629! \u0628\u0627\u0642\u064a " + (killTarget - kills) + " \u0623\u0647\u062f\u0627\u0641");
            }
        }
    }

    /**
     * Lifetimes at these rates: a tracer with life 1 lasts about 0.17 s, a boom about 0.45 s, and
     * smoke with 1.6 about 2 s.
     */
    private void decayVisuals(float dt) {
        if (muzzleT > 0) muzzleT -= dt;
        for (int i = tracers.size() - 1; i >= 0; i--) {
            float[] tr = tracers.get(i); tr[4] -= dt * 6f;
            if (tr[4] <= 0) tracers.remove(i);
        }
        for (int i = booms.size() - 1; i >= 0; i--) {
            float[] b = booms.get(i); b[3] -= dt * 2.2f;
            if (b[3] <= 0) booms.remove(i);
        }
        for (int i = smokes.size() - 1; i >= 0; i--) {
            float[] s = smokes.get(i); s[3] -= dt * 0.8f;
            if (s[3] <= 0) smokes.remove(i);
        }
        if (shakeT > 0) shakeT -= dt;
        if (damageFlashT > 0) damageFlashT -= dt;
        if (nukeFlashT > 0) nukeFlashT -= dt * 0.7f;
        if (heliPassT > 0) heliPassT -= dt;
    }

    private int aliveCount() {
        int c = 0;
        for (Enemy e : enemies) if (!e.dead) c++;
        return c;
    }

    /**
     * Advances the wave counter and sets the spawn quota; tick's spawn logic then uses
     * toSpawnThisWave.
     */
    private void startWave() {
        wave++;
        // between waves: heal a share of max HP (less on harder difficulties)
        // and receive three magazines of reserve ammo
        if (wave > 1 && playerHp > 0) {
            float[] heal = {0.60f, 0.50f, 0.40f, 0.30f};
            float pct = heal[difficulty];
            // Easy difficulties on front 6 or later replace the table value with 0.65, giving more
            // healing.
            if (difficulty <= 1 && mission.front >= 6) pct = 0.65f;
            playerHp = Math.min(playerHpMax, playerHp + (int) (playerHpMax * pct));
            int gift = Model.WEAPONS.get(weaponId).mag * 3;
            reserveAmmo += gift;
            ann.say("\u0627\u0633\u062a\u062c\u0645\u0639\u062a \u0642\u0648\u0627\u0643 \u0628\u064a\u0646 \u0627\u0644\u0645\u0648\u062c\u0627\u062a: \u0635\u062d\u062a\u0643 " + playerHp + ". \u0648\u0635\u0644\u062a \u0625\u0645\u062f\u0627\u062f\u0627\u062a: " + gift + " \u0637\u0644\u0642\u0629 \u0627\u062d\u062a\u064a\u0627\u0637\u064a\u0629");
        }
        heaviesThisWave = 0;
        // Example: wave 2 on difficulty 1 spawns 2 + 3 + 1 = 6 enemies.
        toSpawnThisWave = wave + 3 + difficulty;
        // The extra slot becomes the boss, because spawnEnemy swaps in the boss when
        // toSpawnThisWave is 1.
        if (mission.boss && wave == mission.waves) toSpawnThisWave += 1; // boss replaces last
        ev.onWaveStart(wave, mission.waves);
        ann.say("\u0627\u0644\u0645\u0648\u062c\u0629 " + wave + " \u0645\u0646 " + mission.waves);
        // From wave 2 on, each wave has a 35% chance to bring a barrage.
        if (rng.nextFloat() < 0.35f && wave > 1) {
            scheduleArtillery();
        }
    }

    /** Warns of incoming artillery; it lands 8 s after the warning clip ends. */
    private void scheduleArtillery() {
        snd.dlg("dlg_enemy_artillery");
        // Example: a 2500 ms clip lands the barrage 8 + 2.5 = 10.5 s after scheduling, followed by
        // the 2.2 s in-flight phase.
        artilleryIn = RESPONSE_S + snd.dlgDurationMs("dlg_enemy_artillery") / 1000f;
    }

    /**
     * Builds one enemy and adds it to the list; tick decrements toSpawnThisWave only after this
     * returns.
     */
    private void spawnEnemy() {
        // uniform pick from the mission's enemy pool
        int[] pool = mission.enemyPool;
        Model.EnemyType t = Model.ENEMIES.get(pool[rng.nextInt(pool.length)]);
        // no more than 2 heavy enemies per wave: reroll, else fall back to the first pool entry
        if (t.heavyOnly && heaviesThisWave >= 2) {
            for (int tries = 0; tries < 6 && t.heavyOnly; tries++)
                t = Model.ENEMIES.get(pool[rng.nextInt(pool.length)]);
            if (t.heavyOnly) t = Model.ENEMIES.get(pool[0]);
        }
        if (t.heavyOnly) heaviesThisWave++;
        // boss as the last spawn of the final wave
        if (mission.boss && wave == mission.waves && toSpawnThisWave == 1 && !bossSpawned) {
            t = mission.front == 7 ? Model.ENEMIES.get(19) : Model.ENEMIES.get(18);
            bossSpawned = true;
        }
        Enemy e = new Enemy();
        e.type = t;
        e.hp = (int)(t.hp * diffHpMul());
        e.sector = rng.nextInt(SECTORS);
        // The ternary decides the whole expression: vehicles spawn at exactly 110, and others at
        // 60 plus up to 50.
        e.dist = t.vehicle ? 110f : 60f + rng.nextFloat() * 50f;
        // The first shot waits at least RESPONSE_S and otherwise 1 to 1.7 times fireGap.
        e.fireIn = Math.max(RESPONSE_S, t.fireGap * (1f + rng.nextFloat() * 0.7f));
        enemies.add(e);

        // warning dialogue per enemy type; the enemy holds fire until 8 s after the clip
        if (t.id == 4 || t.id == 9) {
            snd.dlg("dlg_warn_sniper");
            e.fireIn = Math.max(e.fireIn, RESPONSE_S + snd.dlgDurationMs("dlg_warn_sniper") / 1000f);
        } else if (t.id == 15 || t.id == 16) {
            snd.dlg("dlg_warn_tank");
            e.fireIn = Math.max(e.fireIn, RESPONSE_S + snd.dlgDurationMs("dlg_warn_tank") / 1000f);
        } else if (t.id == 17) {
            snd.dlg("dlg_warn_heli");
            heliPassT = 3f; snd.sfx("s_heli");
            e.fireIn = Math.max(e.fireIn, RESPONSE_S + snd.dlgDurationMs("dlg_warn_heli") / 1000f);
        } else if (t.id == 5) {
            snd.dlg("dlg_warn_rpg");
            e.fireIn = Math.max(e.fireIn, RESPONSE_S + snd.dlgDurationMs("dlg_warn_rpg") / 1000f);
        } else if (t.id == 13) {
            snd.dlg("dlg_warn_drone");
            e.fireIn = Math.max(e.fireIn, RESPONSE_S + snd.dlgDurationMs("dlg_warn_drone") / 1000f);
        } else if (t.id == 18 || t.id == 19) {
            snd.dlg("dlg_enemy_1");
        }
        ann.say(t.name + " \u0641\u064a " + SECTOR_NAMES[e.sector] + "\u060c \u0645\u0633\u0627\u0641\u0629 " + (int) e.dist + " \u0645\u062a\u0631");
        // This cooldown also mutes miss and hit chatter for 3.5 s, so the spawn announcement is
        // not talked over.
        announceCd = 3.5f;
    }

    /**
     * Rolls one enemy shot. Example: acc 0.5 on difficulty 1, front 1 gives 0.39, and 0.0975 while
     * covering.
     */
    private void enemyFire(Enemy e) {
        // hit chance: enemy accuracy scaled by difficulty and front; cover reduces it
        float acc = e.type.acc * diffAccMul() * frontAccMul();
        if (covering) acc *= 0.25f;
        // emit tracer from the enemy's sector toward the player
        tracer(e.sector, false);
        // The tracer and sound play on both hits and misses; only a hit calls hurtPlayer.
        snd.sfx(e.type.vehicle ? "s_tankfire" : "w_enemy");
        if (rng.nextFloat() < acc) {
            int dmg = (int) (e.type.dmg * diffDmgMul() * frontDmgMul());
            hurtPlayer(dmg, "\u0623\u0635\u0627\u0628\u0643 " + e.type.name);
        } else {
            // Misses are announced only when announceCd has run out, then muted for 2.5 s.
            if (announceCd <= 0) { ann.say("\u0631\u0635\u0627\u0635 " + e.type.name + " \u0639\u062f\u0649 \u062c\u0646\u0628\u0643"); announceCd = 2.5f; }
        }
    }

    /**
     * Public, so callers outside the enemy loop can also deal damage. Example: armor 10 against 18
     * damage leaves armor 0 and costs 8 HP.
     */
    public void hurtPlayer(int dmg, String reason) {
        if (over) return;
        // armor absorbs damage first
        if (armor > 0) {
            int absorbed = Math.min(armor, dmg);
            armor -= absorbed;
            dmg -= absorbed;
        }
        if (dmg > 0) {
            playerHp -= dmg;
            tookHit = true;
        }
        // The flash, shake and streak reset below also happen when armor absorbed the whole hit.
        if (playerHp < minHp) minHp = playerHp;
        damageFlashT = 0.5f; shakeT = 0.4f; shakeAmp = 8;
        streak = 0;
        snd.sfx("s_hit");
        ann.urgent(reason + ". \u0635\u062d\u062a\u0643 " + Math.max(0, playerHp));
        if (playerHp <= 20 && playerHp > 0) {
            // heartbeat / low-health warning
            snd.sfx("s_heartbeat");
        }
        // Setting over makes later hurtPlayer calls, actions and tick return early, so defeat is
        // reported only once.
        if (playerHp <= 0) {
            playerHp = 0;
            over = true; victory = false;
            snd.dlg("dlg_defeat_1");
            ev.onPlayerDeath();
            ev.onDefeat();
        }
    }

    // ============ PLAYER ACTIONS ============

    private float announceCd = 0f;


    /**
     * Switches between the two sectors and announces how many living enemies the new sector holds.
     */
    public void toggleAim() {
        if (over) { ann.urgent("\u0627\u0644\u0645\u0639\u0631\u0643\u0629 \u062e\u0644\u0635\u062a. \u0627\u0633\u062a\u0646\u0649 \u0627\u0644\u0646\u062a\u064a\u062c\u0629"); return; }
        if (paused) { ann.urgent("\u0627\u0644\u0644\u0639\u0628\u0629 \u0648\u0627\u0642\u0641\u0629. \u062f\u0648\u0633 \u0627\u0633\u062a\u0643\u0645\u0627\u0644 \u0627\u0644\u0623\u0648\u0644"); return; }
        aimSector = 1 - aimSector;
        snd.sfx("s_cock");
        // announce how many enemies are in the new sector
        int hostiles = 0;
        for (Enemy e : enemies) if (!e.dead && e.sector == aimSector) hostiles++;
        ann.say("\u0627\u0644\u062a\u0635\u0648\u064a\u0628: " + SECTOR_NAMES[aimSector] + (hostiles > 0 ? "\u060c \u0641\u064a\u0647 " + hostiles + " \u0639\u062f\u0648" : "\u060c \u0645\u0641\u064a\u0634 \u062d\u062f"));
    }

    /** Minimum time between trigger presses per weapon class, plus the burst duration. */
    private static float triggerGap(Model.Weapon w) {
        float base;
        switch (w.cls) {
            case Model.CLS_PISTOL: base = 0.22f; break;
            case Model.CLS_SMG: base = 0.13f; break;
            case Model.CLS_LMG: base = 0.11f; break;
            case Model.CLS_ASSAULT: base = 0.15f; break;
            case Model.CLS_SHOTGUN: base = 0.70f; break;
            case Model.CLS_SNIPER: base = 0.90f; break;
            case Model.CLS_LAUNCHER: base = 1.20f; break;
            default: base = 0.30f; break;
        }
        return base + w.burstShots * w.burstGapMs / 1000f;
    }

    /**
     * fireCd is set before the empty-magazine check, so a dry click also starts the trigger
     * cooldown.
     */
    public void pressFire() {
        if (over) { ann.urgent("\u0627\u0644\u0645\u0639\u0631\u0643\u0629 \u062e\u0644\u0635\u062a. \u0627\u0633\u062a\u0646\u0649 \u0627\u0644\u0646\u062a\u064a\u062c\u0629"); return; }
        if (paused) { ann.urgent("\u0627\u0644\u0644\u0639\u0628\u0629 \u0648\u0627\u0642\u0641\u0629. \u062f\u0648\u0633 \u0627\u0633\u062a\u0643\u0645\u0627\u0644 \u0627\u0644\u0623\u0648\u0644"); return; }
        if (reloading) { ann.urgent("\u0644\u0633\u0647 \u0628\u062a\u0644\u0642\u0645..."); return; }
        if (fireCd > 0) return;
        Model.Weapon w = Model.WEAPONS.get(weaponId);
        fireCd = triggerGap(w);
        if (magAmmo <= 0) { snd.sfx("s_empty"); ann.urgent("\u0627\u0644\u0645\u062e\u0632\u0646 \u0641\u0627\u0636\u064a! \u0644\u0642\u0645 \u0633\u0644\u0627\u062d\u0643"); return; }
        fireBurst(w, 0);
    }

    /** Fires one shot of a burst and schedules the next one, if any. */
    private void fireBurst(Model.Weapon w, int shot) {
        if (shot >= w.burstShots || magAmmo <= 0 || over) return;
        magAmmo--;
        muzzleT = 0.12f; muzzleSector = aimSector;
        snd.sfx(w.snd);
        shakeT = Math.max(shakeT, 0.08f); shakeAmp = Math.max(shakeAmp, w.explosive ? 10 : 3);
        boolean hit = resolveShot(w);
        ev.onShotFired(hit);
        // Only the next shot is queued; tickBurst fires it, and fireBurst then queues the one
        // after it.
        if (shot + 1 < w.burstShots && magAmmo > 0) {
            pendingBurst = w; pendingBurstShot = shot + 1;
            burstIn = w.burstGapMs / 1000f;
        }
        // Prompts a reload only when a reserve exists; a fully dry state is left to tick's
        // scavenging.
        if (magAmmo == 0 && reserveAmmo > 0) ann.say("\u0627\u0644\u0645\u062e\u0632\u0646 \u062e\u0644\u0635. \u062f\u0648\u0633 \u062a\u0644\u0642\u064a\u0645");
    }

    /** Fires the pending burst shot once its delay has elapsed. */
    public void tickBurst(float dt) {
        if (burstIn > 0 && (burstIn -= dt) <= 0) {
            if (pendingBurst != null) fireBurst(pendingBurst, pendingBurstShot);
        }
    }

    /**
     * Targets the nearest living enemy in the aimed sector; on a tie the earlier enemy in the list
     * wins. An empty sector still draws a tracer and counts as a miss.
     */
    private boolean resolveShot(Model.Weapon w) {
        // find closest alive enemy in aimed sector
        Enemy target = null;
        float best = Float.MAX_VALUE;
        for (Enemy e : enemies) {
            if (e.dead) continue;
            if (e.sector != aimSector) continue;
            if (e.dist < best) { best = e.dist; target = e; }
        }
        // tracer flies toward the aimed sector
        tracer(aimSector, true);
        if (target == null) {
            return false;
        }
        // distance factor
        float distM = target.dist;
        // Bands: under 25 uses nearMul, 25 to under 70 uses midMul, and 70 or more uses farMul.
        float disMod = distM < 25f ? w.nearMul : distM < 70f ? w.midMul : w.farMul;
        // accuracy of weapon vs target size; flying targets harder unless sniper or explosive
        float acc = w.acc * disMod * target.type.size;
        if (target.type.flying && w.cls != Model.CLS_SNIPER && !w.explosive) acc *= 0.55f;
        // Capped at 0.97, so no shot is certain to hit.
        acc = Math.min(0.97f, acc);
        if (rng.nextFloat() > acc) return false; // miss
        int dmg = w.dmg;
        boolean headshot = false;
        // Non-vehicles have an 18% headshot chance that adds half the base damage: 30 becomes 45.
        if (!target.type.vehicle && rng.nextFloat() < 0.18f) { headshot = true; dmg += w.dmg / 2; }
        // heavy enemies take a third of non-explosive damage (at least 2)
        if (target.type.heavyOnly && !w.explosive) dmg = Math.max(2, dmg / 3);
        damageEnemy(target, dmg, headshot, w.explosive);
        return true;
    }

    /**
     * Public and shared by shots, grenades and strikes. Explosive damage draws a boom for every
     * hit.
     */
    public void damageEnemy(Enemy e, int dmg, boolean headshot, boolean explosive) {
        // hit-confirm sound for non-explosive hits
        if (!explosive && dmg > 0) snd.sfx("s_hitconf");
        e.hp -= dmg;
        if (explosive) boomAt(e.sector, e.dist, 40f);
        // The !e.dead guard means an enemy dying again in the same frame is not counted twice
        // toward kills or rewards.
        if (e.hp <= 0 && !e.dead) {
            e.dead = true; e.dieT = 0.8f; kills++; streak++;
            if (streak > maxStreak) maxStreak = streak;
            moneyEarned += e.type.reward;
            xpEarned += e.type.xp;
            // every kill refills reserve ammo by half a magazine (at least 3)
            int give = Math.max(3, Model.WEAPONS.get(weaponId).mag / 2);
            reserveAmmo += give;
            // Example: reward 100 with a headshot on the third streak kill scores 100 + 50 + 15 =
            // 165.
            score += e.type.reward + (headshot ? 50 : 0) + streak * 5;
            boomAt(e.sector, e.dist, e.type.vehicle ? 60f : 16f);
            if (e.type.vehicle) snd.sfx("s_explode");
            ev.onKill(e.type, headshot);
            if (headshot) ann.say("\u0641\u064a \u0627\u0644\u0631\u0627\u0633! " + e.type.name + " \u0645\u0627\u062a");
            else ann.say(e.type.name + " \u0645\u0627\u062a. \u0628\u0627\u0642\u064a " + Math.max(0, killTarget - kills));
            // تعليق طبيعي بعد سلسلة أو مع تقدم العدد
            if (streak == 5) {
                snd.dlg("dlg_streak");
            }
            else if (kills % 7 == 0) snd.dlg("dlg_kill_" + (1 + rng.nextInt(3)));
        } else {
            // Non-lethal hits are announced at most once every 1.2 s through the shared cooldown.
            if (announceCd <= 0) { ann.say("\u0623\u0635\u0628\u062a\u0647" + (headshot ? " \u0641\u064a \u0627\u0644\u0631\u0627\u0633" : "")); announceCd = 1.2f; }
        }
    }

    /**
     * Starts a timed reload only when the magazine is not full and a reserve exists; the rounds
     * move later in finishReload.
     */
    public void pressReload() {
        if (over) { ann.urgent("\u0627\u0644\u0645\u0639\u0631\u0643\u0629 \u062e\u0644\u0635\u062a. \u0627\u0633\u062a\u0646\u0649 \u0627\u0644\u0646\u062a\u064a\u062c\u0629"); return; }
        if (paused) { ann.urgent("\u0627\u0644\u0644\u0639\u0628\u0629 \u0648\u0627\u0642\u0641\u0629. \u062f\u0648\u0633 \u0627\u0633\u062a\u0643\u0645\u0627\u0644 \u0627\u0644\u0623\u0648\u0644"); return; }
        if (reloading) { ann.urgent("\u0644\u0633\u0647 \u0628\u062a\u0644\u0642\u0645..."); return; }
        Model.Weapon w = Model.WEAPONS.get(weaponId);
        if (magAmmo >= w.mag) { ann.urgent("\u0627\u0644\u0645\u062e\u0632\u0646 \u0645\u0644\u064a\u0627\u0646"); return; }
        if (reserveAmmo <= 0) { ann.urgent("\u0645\u0641\u064a\u0634 \u0630\u062e\u064a\u0631\u0629 \u0627\u062d\u062a\u064a\u0627\u0637\u064a\u0629!"); return; }
        // The reload lasts the weapon's reloadMs; pressFire refuses to fire until tick clears
        // reloading.
        reloading = true; reloadT = w.reloadMs / 1000f;
        snd.sfx("s_load");
        ann.urgent("\u0628\u062a\u0644\u0642\u0645...");
    }

    /**
     * Example: mag 30 with 4 loaded and 10 in reserve takes 10 rounds, leaving 14 loaded and an
     * empty reserve.
     */
    private void finishReload() {
        Model.Weapon w = Model.WEAPONS.get(weaponId);
        int need = w.mag - magAmmo;
        int take = Math.min(need, reserveAmmo);
        magAmmo += take; reserveAmmo -= take;
        snd.sfx("s_cock");
        ann.urgent("\u0627\u0644\u062a\u0644\u0642\u064a\u0645 \u062e\u0644\u0635. " + magAmmo + " \u0637\u0644\u0642\u0629 \u0641\u064a \u0627\u0644\u0645\u062e\u0632\u0646");
    }

    /**
     * Throws a grenade into the aimed sector: 120 explosive damage to every
     * living enemy there.
     */
    public void pressGrenade() {
        if (over) { ann.urgent("\u0627\u0644\u0645\u0639\u0631\u0643\u0629 \u062e\u0644\u0635\u062a. \u0627\u0633\u062a\u0646\u0649 \u0627\u0644\u0646\u062a\u064a\u062c\u0629"); return; }
        if (paused) { ann.urgent("\u0627\u0644\u0644\u0639\u0628\u0629 \u0648\u0627\u0642\u0641\u0629. \u062f\u0648\u0633 \u0627\u0633\u062a\u0643\u0645\u0627\u0644 \u0627\u0644\u0623\u0648\u0644"); return; }
        if (grenades <= 0) { ann.say("\u0645\u0641\u064a\u0634 \u0642\u0646\u0627\u0628\u0644"); return; }
        grenades--;
        snd.sfx("s_whoosh");
        int killed = 0;
        for (Enemy e : enemies) {
            if (e.dead) continue;
            // killed counts enemies hit, not deaths.
            if (e.sector == aimSector) {
                damageEnemy(e, 120, false, true);
                killed++;
            }
        }
        snd.sfx("s_explode");
        shakeT = 0.6f; shakeAmp = 12;
        ann.say(killed > 0 ? "\u0627\u0644\u0642\u0646\u0628\u0644\u0629 \u0636\u0631\u0628\u062a " + killed + " \u0639\u062f\u0648" : "\u0627\u0644\u0642\u0646\u0628\u0644\u0629 \u0645\u0636\u0631\u0628\u062a\u0634 \u062d\u062f");
    }

    /**
     * Set by tick when the artillery delay ends and cleared when the barrage lands; artilleryT
     * counts the remaining 2.2 s.
     */
    public boolean artilleryActive;
    public float artilleryT;

    /**
     * Cover lasts 3.5 s, and the 9 s cooldown starts at the press, so cover can be used again 5.5
     * s after it ends.
     */
    public void pressCover() {
        if (over) { ann.urgent("\u0627\u0644\u0645\u0639\u0631\u0643\u0629 \u062e\u0644\u0635\u062a. \u0627\u0633\u062a\u0646\u0649 \u0627\u0644\u0646\u062a\u064a\u062c\u0629"); return; }
        if (paused) { ann.urgent("\u0627\u0644\u0644\u0639\u0628\u0629 \u0648\u0627\u0642\u0641\u0629. \u062f\u0648\u0633 \u0627\u0633\u062a\u0643\u0645\u0627\u0644 \u0627\u0644\u0623\u0648\u0644"); return; }
        if (coverCd > 0) { ann.say("\u0627\u0644\u063a\u0637\u0627\u0621 \u0645\u0634 \u062c\u0627\u0647\u0632 \u0644\u0633\u0647"); return; }
        covering = true; coverT = 3.5f; coverCd = 9f;
        snd.dlg("dlg_cover");
        ann.say("\u0627\u062e\u062a\u0628\u0623\u062a \u062a\u062d\u062a \u0627\u0644\u063a\u0637\u0627\u0621");
    }

    /**
     * Heals 45 HP up to the max; a kit is not used at full health. Example: 70 HP becomes 100.
     */
    public void pressMedkit() {
        if (over) { ann.urgent("\u0627\u0644\u0645\u0639\u0631\u0643\u0629 \u062e\u0644\u0635\u062a. \u0627\u0633\u062a\u0646\u0649 \u0627\u0644\u0646\u062a\u064a\u062c\u0629"); return; }
        if (paused) { ann.urgent("\u0627\u0644\u0644\u0639\u0628\u0629 \u0648\u0627\u0642\u0641\u0629. \u062f\u0648\u0633 \u0627\u0633\u062a\u0643\u0645\u0627\u0644 \u0627\u0644\u0623\u0648\u0644"); return; }
        if (medkits <= 0) { ann.say("\u0645\u0641\u064a\u0634 \u0625\u0633\u0639\u0627\u0641\u0627\u062a"); return; }
        if (playerHp >= playerHpMax) { ann.say("\u0635\u062d\u062a\u0643 \u0643\u0627\u0645\u0644\u0629"); return; }
        medkits--;
        playerHp = Math.min(playerHpMax, playerHp + 45);
        snd.sfx("s_medkit");
        ann.say("\u0627\u0633\u062a\u062e\u062f\u0645\u062a \u0625\u0633\u0639\u0627\u0641. \u0635\u062d\u062a\u0643 " + playerHp);
    }

    // ============ STRIKES ============
    public void pressStrike(int id) {
        if (over) { ann.urgent("\u0627\u0644\u0645\u0639\u0631\u0643\u0629 \u062e\u0644\u0635\u062a. \u0627\u0633\u062a\u0646\u0649 \u0627\u0644\u0646\u062a\u064a\u062c\u0629"); return; }
        if (paused) { ann.urgent("\u0627\u0644\u0644\u0639\u0628\u0629 \u0648\u0627\u0642\u0641\u0629. \u062f\u0648\u0633 \u0627\u0633\u062a\u0643\u0645\u0627\u0644 \u0627\u0644\u0623\u0648\u0644"); return; }
        if (strikesLeft[id] <= 0) { ann.say("\u0627\u0644\u0636\u0631\u0628\u0629 \u062f\u064a \u0645\u0634 \u0645\u062a\u0627\u062d\u0629"); return; }
        strikesLeft[id]--;
        if (id == Model.STRIKE_AIR) {
            // air strike: hits every ground enemy, flying ones are spared
            snd.dlg("dlg_strike_air");
            snd.sfx("s_jet");
            heliPassT = 2.5f;
            // Ground enemies take 300 explosive damage each; flying types are skipped completely.
            for (Enemy e : enemies) {
                if (e.dead) continue;
                if (e.type.flying) continue;
                damageEnemy(e, 300, false, true);
            }
            snd.sfx("s_explode");
            shakeT = 1f; shakeAmp = 16;
            ann.urgent("\u0627\u0644\u0636\u0631\u0628\u0629 \u0627\u0644\u062c\u0648\u064a\u0629 \u0645\u0633\u062d\u062a \u0627\u0644\u0623\u0631\u0636");
        } else if (id == Model.STRIKE_MISSILE) {
            // missile strike: hits every living enemy
            snd.dlg("dlg_strike_missile");
            snd.sfx("s_whoosh");
            // Every living enemy takes 500 explosive damage, flying ones included.
            for (Enemy e : enemies) {
                if (e.dead) continue;
                damageEnemy(e, 500, false, true);
            }
            snd.sfx("s_explode"); snd.sfx("s_explode2");
            shakeT = 1.2f; shakeAmp = 18;
            ann.urgent("\u0627\u0644\u0635\u0648\u0627\u0631\u064a\u062e \u0646\u0632\u0644\u062a \u0639\u0644\u0649 \u0643\u0644 \u0627\u0644\u0623\u0639\u062f\u0627\u0621");
        } else if (id == Model.STRIKE_NUKE) {
            // nuke: kills every living enemy and marks nukeDone
            snd.dlg("dlg_strike_nuke_warn");
            snd.sfx("s_siren");
            nukeFlashT = 3f;
            nukeDone = true;
            // The 99999 damage is enough to kill any enemy HP that the difficulty scaling produces
            // from normal types.
            for (Enemy e : enemies) {
                if (e.dead) continue;
                damageEnemy(e, 99999, false, true);
            }
            snd.sfx("s_nuke");
            shakeT = 2f; shakeAmp = 24;
            snd.dlg("dlg_strike_nuke_done");
        }
        ev.onStrikeUsed(id);
    }

    // ============ READ HELPERS (for announcing) ============
    public String statusText() {
        Model.Weapon w = Model.WEAPONS.get(weaponId);
        StringBuilder sb = new StringBuilder();
        sb.append("\u0635\u062d\u062a\u0643 ").append(playerHp).append(" \u0645\u0646 ").append(playerHpMax).append(". ");
        sb.append("\u062f\u0631\u0639 ").append(armor).append(". ");
        sb.append("\u0633\u0644\u0627\u062d\u0643 ").append(w.name).append(": ").append(magAmmo).append(" \u0641\u064a \u0627\u0644\u0645\u062e\u0632\u0646\u060c ").append(reserveAmmo).append(" \u0627\u062d\u062a\u064a\u0627\u0637\u064a. ");
        sb.append("\u0642\u0646\u0627\u0628\u0644 ").append(grenades).append(". ");
        sb.append("\u0625\u0633\u0639\u0627\u0641\u0627\u062a ").append(medkits).append(". ");
        sb.append("\u0623\u0639\u062f\u0627\u0621 \u0638\u0627\u0647\u0631\u064a\u0646 ").append(aliveCount()).append(". ");
        sb.append("\u0642\u062a\u0644\u062a ").append(kills).append(" \u0645\u0646 ").append(killTarget).append(". ");
        sb.append("\u0627\u0644\u0645\u0648\u062c\u0629 ").append(wave).append(" \u0645\u0646 ").append(mission.waves).append(". ");
        sb.append("\u0627\u0644\u062a\u0635\u0648\u064a\u0628: ").append(SECTOR_NAMES[aimSector]);
        return sb.toString();
    }

    // ============ VISUALS ============
    private void tracer(int sector, boolean player) {
        float cx = (sector + 0.5f) / SECTORS;
        if (player) {
            tracers.add(new float[]{0.5f, 0.98f, cx, 0.35f, 1f, 1f}); // age, dir
        } else {
            tracers.add(new float[]{cx, 0.35f, 0.5f, 0.98f, 1f, 0f});
        }
    }
    private void boomAt(int sector, float dist, float size) {
        float cx = (sector + 0.5f) / SECTORS;
        // Nearer enemies appear lower on screen: distance 60 gives 0.95 - 0.3 = 0.65, and 12 gives
        // about 0.89.
        float y = 0.95f - (dist / 130f) * 0.65f;
        booms.add(new float[]{cx, y, 4f, 1f, size});
        // smoke cloud lingering after the blast
        smokes.add(new float[]{cx, y, 6f, 1.6f, size * 1.2f});
    }

}
