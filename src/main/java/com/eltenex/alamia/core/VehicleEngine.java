/*
 * Runs one driving or flying mission that the caller advances with tick and steers with the press
 * methods. start lays out a random run of events along the route and sets goal past the last one.
 * tick moves progress, fires each event when it is reached and counts down the single open
 * reaction window, failing it when time runs out. The press methods close that window early when
 * the matching input arrives, and pressFire wears down the pursuer during a chase. start must run
 * before tick or any press method, because they read vehicle.
 */
package com.eltenex.alamia.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Vehicle driving/flying acts. Plain Java; the screen renders and routes keys here.
 *
 * Vehicle kind 2 is the aircraft (altitude and bombing). Dialogue clips announce
 * turns/obstacles/chase; reaction windows auto-fail when they run out. During a
 * chase the pursuer fires on a random timer and the fire key returns fire.
 */
public class VehicleEngine {

    /**
     * dlgDurationMs is read right after dlg to size the reaction window to the clip just played.
     */
    public interface SoundSink {
        void dlg(String theme);

        long dlgDurationMs(String theme);

        void sfx(String name);

        void loop(String name, boolean on);
    }

    /**
     * urgent carries damage reports and refused inputs, and say carries routine feedback.
     */
    public interface Announcer {
        void say(String text);

        void urgent(String text);
    }

    /**
     * On a crash, onCrash is called before onFinish(false, 0, 0); on a win only onFinish(true,
     * money, xp) is called.
     */
    public interface Events {
        void onFinish(boolean won, int money, int xp);

        void onCrash();
    }

    /**
     * Indexed by lane and by altitude, and both are clamped to 0..2 before any lookup.
     */
    public static final String[] LANE_NAMES = {"شمال", "وسط", "يمين"};
    public static final String[] ALT_NAMES = {"منخفض", "متوسط", "مرتفع"};

    private final SoundSink snd;
    private final Announcer ann;
    private final Events ev;

    public Model.Vehicle vehicle;
    public int difficulty = 1;
    public int hp, lane = 1, altitude = 1;
    /**
     * speed is a fraction of vehicle.speed, kept between 0.1 and 1 by pressSpeed; progress and
     * goal are the metres announced to the player.
     */
    public float speed, progress, goal = 3000;
    public int hits, misses, money, xp;
    public boolean over, won, paused;

    // event types: 0 turn L, 1 turn R, 2 obstacle (slow down), 3 chase,
    // 4 bomb, 5 lock (fire), 6 missile (climb)
    private final List<float[]> events = new ArrayList<>();
    /**
     * windowT holds the seconds left in the open reaction window, or -1 when none is open;
     * windowType holds the event type being waited on, or -1.
     */
    private float windowT = -1;
    private int windowType = -1, windowTarget = -1;
    public boolean chaseActive;
    /**
     * Pursuer health, set when a chase starts and reduced by vehicle.gunDmg on each shot.
     */
    private float chaseHp;
    public float muzzleT, shakeT, shakeAmp, damageFlashT;
    public float time;
    /**
     * tick lowers slot 3 of each entry by 2 per second and drops the entry at zero, so an entry
     * starting at 1 lasts half a second.
     */
    public final List<float[]> booms = new ArrayList<>();

    private final Random rng = new Random();

    public VehicleEngine(SoundSink snd, Announcer ann, Events ev) {
        this.snd = snd;
        this.ann = ann;
        this.ev = ev;
    }

    /**
     * The goal set from jet here is replaced once the events are laid out. Event count is 8 +
     * diff*3, plus 3 for jets; for example diff 2 on a jet gives 17 events. They start at 350 m
     * and are spaced 280 to 600 m apart.
     */
    public void start(Model.Vehicle v, int diff, boolean jet) {
        vehicle = v;
        difficulty = diff;
        hp = v.armor;
        progress = 0;
        speed = 0.3f;
        goal = jet ? 5000 : 3000;
        over = won = paused = false;
        hits = misses = 0; lane = altitude = 1;
        chaseActive = false; windowT = -1; windowType = windowTarget = -1;
        time = 0;
        events.clear();
        booms.clear();
        snd.loop(v.engineSnd, true);
        int count = 8 + diff * 3 + (jet ? 3 : 0);
        float pos = 350;
        for (int i = 0; i < count; i++) {
            int type;
            if (jet) {
                // air missions: turns plus air-only events
                int[] pool = {0, 1, 4, 5, 6};
                type = pool[rng.nextInt(pool.length)];
            } else {
                type = rng.nextInt(4);
            }
            // Each event is {position, type, target, fired flag}; a left turn always targets lane
            // 0, a right turn lane 2, and other types a random lane.
            int target = type == 0 ? 0 : (type == 1 ? 2 : rng.nextInt(3));
            events.add(new float[]{pos, type, target, 0});
            pos += 280 + rng.nextFloat() * 320;
        }
        goal = pos + 400;
        ann.say("مهمة قيادة بدأت. سرّع بالتدريج، واسمع التحذيرات كويس. الهدف " + (int) goal + " متر");
    }

    public void tick(float dt) {
        if (over || paused) return;
        time += dt;
        float kmh = speed * vehicle.speed;
        // With speed 0.3 and a vehicle.speed of 100, progress grows by 30 * 55 = 1650 per second.
        progress += kmh * 55f * dt;

        // dialogue events with reaction windows
        for (float[] e : events) {
            // The fired flag keeps each event from starting twice. If one tick passes several
            // events, each later startEvent overwrites the window set by the earlier one.
            if (e[3] == 0 && progress >= e[0]) {
                e[3] = 1;
                startEvent((int) e[1], (int) e[2]);
            }
        }
        if (windowT > 0) {
            // A window also passes when its state already holds: lane 0 or 2 for turns, speed at
            // most 0.25 for obstacles (one brake from the starting 0.3 gives 0.15), or the highest
            // altitude for missiles. Types 4 and 5 never pass here; they need pressBomb or
            // pressFire.
            boolean missileDodged = windowType == 6 && altitude == 2;
            boolean ok = (windowType == 0 && lane == 0)
                    || (windowType == 1 && lane == 2)
                    || (windowType == 2 && speed <= 0.25f)
                    || missileDodged;
            // the expected state already holds: count it as a success
            if (windowType >= 0 && ok) {
                hits++;
                windowType = -1;
                windowT = -1;
                ann.say("مناورة ناجحة");
            } else {
                // The countdown only runs while the expected state is not met.
                windowT -= dt;
                if (windowT <= 0 && windowType >= 0) failWindow();
            }
        }

        // chase pursuer fires back, unless a missed window has just crashed the vehicle
        if (chaseActive && !over && rng.nextFloat() < dt * 0.4f) {
            int dmg = (int) (6 * (1 + difficulty * 0.35));
            hp -= dmg;
            damageFlashT = 0.4f;
            snd.sfx("s_hit");
            ann.urgent("الملاحق أصابك! درعك " + Math.max(0, hp));
            if (hp <= 0) {
                crash();
            }
        }
        // Walking backwards lets entries be removed without skipping the next one.
        for (int i = booms.size() - 1; i >= 0; i--) {
            booms.get(i)[3] -= 2f * dt;
            if (booms.get(i)[3] <= 0) booms.remove(i);
        }
        if (muzzleT > 0) muzzleT -= dt;
        if (shakeT > 0) shakeT -= dt;
        if (damageFlashT > 0) damageFlashT -= dt;

        if (!over && progress >= goal) {
            over = won = true;
            snd.loop(vehicle.engineSnd, false);
            // For example, difficulty 1 with 5 hits pays 600 + 400 + 300 = 1300 money and 120 xp.
            money = 600 + difficulty * 400 + hits * 60;
            xp = 80 + difficulty * 40;
            snd.dlg("dlg_veh_win");
            ev.onFinish(true, money, xp);
        }
    }

    /**
     * Type 2 falls to the default obstacle clip. A chase opens no window, so any window already
     * open stays open.
     */
    private void startEvent(int t, int target) {
        String dlg;
        switch (t) {
            case 0:
                dlg = "dlg_veh_turn_l";
                break;
            case 1:
                dlg = "dlg_veh_turn_r";
                break;
            case 5:
                dlg = "dlg_jet_lock";
                break;
            case 3:
                dlg = "dlg_veh_chase";
                break;
            case 4:
                dlg = "dlg_jet_bomb";
                break;
            case 6:
                dlg = "dlg_jet_missile";
                break;
            default:
                dlg = "dlg_veh_obstacle";
                break;
        }
        snd.dlg(dlg);
        if (t == 3) {
            chaseActive = true;
            chaseHp = 60 + difficulty * 30;
        } else {
            windowType = t;
            windowTarget = target;
            // the window covers the whole clip plus a fixed 8s margin to react
            windowT = (snd.dlgDurationMs(dlg) / 1000f) + 8f;
        }
    }

    /**
     * windowT is left at or below zero here, which tick's windowT > 0 test already treats as
     * closed. At difficulty 1, a missed turn costs 19 armour, an obstacle 37 and a missile 45.
     * Types 4 and 5 only count a miss.
     */
    private void failWindow() {
        int t = windowType;
        windowType = -1;
        misses++;
        switch (t) {
            case 0:
            case 1: {
                int dmg = (int) (14 * (1 + difficulty * 0.4));
                hp -= dmg;
                snd.sfx("s_crash");
                shakeT = 0.8f;
                shakeAmp = 14f;
                damageFlashT = 0.5f;
                ann.urgent("ما انعطفتش في الوقت! خبطت. درعك " + Math.max(0, hp));
                if (hp <= 0) crash();
                break;
            }
            case 2: {
                int dmg = (int) (25 * (1 + difficulty * 0.5));
                hp -= dmg;
                snd.sfx("s_crash");
                shakeT = 0.8f;
                shakeAmp = 14f;
                damageFlashT = 0.5f;
                ann.urgent("خبطت في العائق! درعك " + Math.max(0, hp));
                if (hp <= 0) crash();
                break;
            }
            case 6: {
                int dmg = (int) (30 * (1 + difficulty * 0.5));
                hp -= dmg;
                snd.sfx("s_explode");
                damageFlashT = 0.6f;
                ann.urgent("صاروخ أرض جو أصابك! درعك " + Math.max(0, hp));
                if (hp <= 0) crash();
                break;
            }
            default:
                ann.say("الهدف فاتك");
                break;
        }
    }

    /**
     * over is set first, so tick's chase fire and goal check, and every press method, stop acting
     * after a crash.
     */
    private void crash() {
        over = true;
        won = false;
        snd.loop(vehicle.engineSnd, false);
        snd.sfx("s_crash");
        snd.sfx("s_explode");
        shakeT = 1.5f;
        shakeAmp = 20f;
        ev.onCrash();
        ev.onFinish(false, 0, 0);
    }

    /* actions */

    public void pressLane(int dir) {
        if (over) {
            ann.urgent("المهمة خلصت. استنى النتيجة");
            return;
        }
        if (paused) {
            ann.urgent("اللعبة واقفة. دوس استكمال الأول");
            return;
        }
        // At an edge the lane stays put, but the skid sound and the announcement still play.
        lane = Math.max(0, Math.min(2, lane + dir));
        snd.sfx("s_skid");
        ann.say("المسار: " + LANE_NAMES[lane]);
        // A turn window closes only when the lane reaches the side it needs: 0 for left, 2 for
        // right.
        if (windowT > 0 && (windowType == 0 || windowType == 1)) {
            int need = windowType == 0 ? 0 : 2;
            if (lane == need) {
                hits++;
                windowType = -1;
                windowT = -1;
                ann.say("انعطاف ناجح");
            }
        }
    }

    public void pressAltitude(int dir) {
        if (over) {
            ann.urgent("المهمة خلصت. استنى النتيجة");
            return;
        }
        if (paused) {
            ann.urgent("اللعبة واقفة. دوس استكمال الأول");
            return;
        }
        if (vehicle.kind != Model.VEH_JET) {
            ann.urgent("الارتفاع بيتحكم فيه من الطيارة بس");
            return;
        }
        altitude = Math.max(0, Math.min(2, altitude + dir));
        snd.sfx("s_jet");
        ann.say("الارتفاع: " + ALT_NAMES[altitude]);
        // Any altitude change while a missile window is open counts as a dodge, whether climbing
        // or descending.
        if (windowT > 0 && windowType == 6) {
            hits++;
            windowType = -1;
            windowT = -1;
            ann.say("تفاديت الصاروخ!");
        }
    }

    // dir: +1 speed up, -1 brake
    public void pressSpeed(int dir) {
        if (over) {
            ann.urgent("المهمة خلصت. استنى النتيجة");
            return;
        }
        if (paused) {
            ann.urgent("اللعبة واقفة. دوس استكمال الأول");
            return;
        }
        // Each press moves speed by 0.15; for example 0.3 brakes to 0.15, and a second brake is
        // clamped at 0.1.
        speed = Math.max(0.1f, Math.min(1f, speed + dir * 0.15f));
        ann.say("السرعة " + (int) (speed * 100) + " في المائة");
        // Any brake press during an obstacle window counts, whatever speed results.
        if (windowT > 0 && windowType == 2 && dir < 0) {
            hits++;
            windowType = -1;
            windowT = -1;
            ann.say("تفاديت العائق بالتباطؤ");
        }
    }

    public void pressFire() {
        if (over) {
            ann.urgent("المهمة خلصت. استنى النتيجة");
            return;
        }
        if (paused) {
            ann.urgent("اللعبة واقفة. دوس استكمال الأول");
            return;
        }
        muzzleT = 0.12f;
        snd.sfx("w_beretta");
        // A chase takes priority, so during one a shot never closes an open type 5 window. At
        // difficulty 1 the pursuer has 90 health and falls after ceil(90 / gunDmg) shots.
        if (chaseActive) {
            chaseHp -= vehicle.gunDmg;
            if (chaseHp <= 0) {
                chaseActive = false;
                hits++;
                snd.sfx("s_explode");
                booms.add(new float[]{0.5f, 0.7f, 6f, 1f, 50f});
                ann.say("دمرت اللي بيلاحقك!");
            } else ann.say("ضربت الملاحق");
        } else if (windowT > 0 && windowType == 5) {
            hits++;
            windowType = -1;
            windowT = -1;
            snd.sfx("s_explode");
            ann.say("هدف جوي دمر!");
        } else {
            ann.say("ضربت نار");
        }
    }

    public void pressBomb() {
        if (over) {
            ann.urgent("المهمة خلصت. استنى النتيجة");
            return;
        }
        if (paused) {
            ann.urgent("اللعبة واقفة. دوس استكمال الأول");
            return;
        }
        if (vehicle.kind != Model.VEH_JET) {
            ann.urgent("القصف من الطيارة بس");
            return;
        }
        snd.sfx("s_whoosh");
        // A bomb on target is worth 2 hits; outside a type 4 window the bomb only plays its sound.
        if (windowT > 0 && windowType == 4) {
            hits += 2;
            windowType = -1;
            windowT = -1;
            snd.sfx("s_explode");
            snd.sfx("s_explode2");
            booms.add(new float[]{0.5f, 0.85f, 8f, 1f, 80f});
            shakeT = 0.8f;
            shakeAmp = 14f;
            ann.urgent("قصف مباشر! الهدف اتدمر");
        } else {
            ann.say("القنبلة نزلت في مكان فاضي");
        }
    }

    /**
     * Armour is floored at 0 for speech, and the altitude part is added only for the jet kind.
     */
    public String statusText() {
        return "درع " + Math.max(0, hp) + ". سرعة " + (int) (speed * 100) + " في المائة. مسار " + LANE_NAMES[lane]
                + (vehicle.kind == Model.VEH_JET ? ". ارتفاع " + ALT_NAMES[altitude] : "")
                + ". مشيت " + (int) progress + " من " + (int) goal + " متر" + (chaseActive ? ". في عدو بيلاحقك!" : "");
    }
}
