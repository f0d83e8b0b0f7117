/*
 * Runs one round of an audio-narrated drop battle: a plane phase, a parachute descent, then ground
 * play against eleven bots inside a shrinking safe zone. startMatch must run before tick or any
 * press method, because it builds the map, loot, bots and zone that everything else reads. The
 * host calls tick(dt) repeatedly; tick dispatches on phase to the plane, descent or ground update
 * and then fades the visual effect lists. The press methods are the player's inputs: each first
 * checks blocked() or the same over/paused tests, then the phase, before changing shared state.
 * All feedback goes out through the four injected ports, and both match-ending paths (hurtPlayer
 * at zero health, killBot with no bot left) report through Events.onMatchEnd.
 */
package com.eltenex.alamia.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** محرّك جولة الإسقاط: حالة المعركة والمحاكي الكامل. */
public class DropEngine {

    // ===== ثوابت مكشوفة خارج الصنف (واجهة اللوحة) =====
    public static final int BL_HOUSE = 0, BL_DEPOT = 1, BL_PHARM = 2, BL_GARAGE = 3, BL_SHOP = 4;
    /**
     * Phases advance plane, descent, ground, with drive entered and left from ground by boarding.
     * PH_OVER is set by both match-ending paths. pressTurn and pressMedkit compare with <
     * PH_GROUND, so the numeric order of these values matters.
     */
    public static final int PH_PLANE = 0, PH_DESCENT = 1, PH_GROUND = 2, PH_DRIVE = 3, PH_OVER = 4;
    /**
     * Values for goKind. Each kind except GO_ZONE also fixes which list goIdx indexes: buildings,
     * map vehicles or bags.
     */
    public static final int GO_NONE = 0, GO_BUILDING = 1, GO_ZONE = 2, GO_VEHICLE = 3, GO_BAG = 4;
    /**
     * Health cap for the player; pressMedkit heals up to this value and never past it.
     */
    public static final int HP_MAX = 100;
    /**
     * startMatch creates exactly this many bots; names are taken from BOT_NAMES by index modulo
     * its length.
     */
    public static final int BOT_COUNT = 11;
    /**
     * Only bots inside this distance can trigger a surprise encounter; anything under 35 always
     * triggers one in checkEncounters.
     */
    public static final float ENGAGE_RANGE = 70f;
    /**
     * An engaged bot farther than this from the player drops the engagement in tickEngaged. It is
     * twice the engage range, so a bot cannot engage and release at the same distance.
     */
    public static final float DISENGAGE_RANGE = 140f;
    /**
     * Seconds before an engaged bot's first shot; checkEncounters adds up to 2 more, giving 8 to
     * 10 seconds.
     */
    public static final float FIRST_FIRE_S = 8f;
    /**
     * Indexed by bearingIdx: 0 is north and each step turns 45 degrees clockwise, so 2 is east and
     * 6 is west.
     */
    public static final String[] DIR_NAMES = {"شمال", "شمال شرق", "شرق", "جنوب شرق", "جنوب", "جنوب غرب", "غرب", "شمال غرب"};
    /**
     * Indexed by relIdx: 0 is straight ahead, 2 right, 4 behind and 6 left, relative to the
     * player's facing.
     */
    public static final String[] REL_NAMES = {"قدامك", "يمينك قدام", "يمينك", "يمينك ورا", "وراك", "شمالك ورا", "شمالك", "شمالك قدام"};
    /**
     * Indexed by the BL_ kind constants above.
     */
    public static final String[] BL_KIND_NAMES = {"منزل", "مخزن أسلحة", "صيدلية", "جراج", "متجر إمدادات"};
    public static final String[] BOT_NAMES = {"صقر ٧", "ذئب الليل", "عقاب الجبل", "ثعلب الصحراء", "نمر ٢",
            "كوبرا", "عاصفة", "شبح", "رعد", "فهد", "نسر"};
    /**
     * Seven radii indexed by zonePhase; index 0 covers the whole map and index 6 is the final
     * circle.
     */
    public static final float[] ZONE_RADII = {900f, 550f, 350f, 220f, 140f, 80f, 30f};
    /**
     * Six durations: entry i is how long radius i lasts before shrinking to radius i + 1. There is
     * no entry for the final circle, which is why tickZone stops timing at zonePhase 6.
     */
    public static final float[] ZONE_TIMES = {90f, 80f, 70f, 60f, 50f, 45f};
    /**
     * Damage per second outside the zone, read at zonePhase - 1 clamped to the last entry. The
     * first circle deals none, because both damage checks require zonePhase > 0.
     */
    public static final int[] ZONE_DPS = {4, 6, 9, 13, 18, 25};

    // أسلحة/ضرر/دقة البوتات حسب الـtier
    private static final int[][] TIER_WEAPONS = {{1, 3}, {9, 11, 31, 34}, {15, 16, 18, 19}, {24, 26, 27, 37, 38, 43}};
    /**
     * Per-hit damage by bot tier, before the difficulty multiplier in botFire.
     */
    private static final int[] TIER_DMG = {7, 10, 14, 20};
    /**
     * Base hit chance per bot shot by tier; botFire multiplies it by range and difficulty factors.
     */
    private static final float[] TIER_ACC = {0.3f, 0.42f, 0.52f, 0.62f};

    /**
     * One pickable item: kind decides whether weaponId (only for WEAPON) or amount is read.
     */
    public static final class Loot {
        public static final int WEAPON = 0, AMMO = 1, GRENADE = 2, MEDKIT = 3, ARMOR = 4, COINS = 5;
        public int kind, weaponId = -1, amount;
        /**
         * Builds the spoken name; COINS shares the default branch, so an unknown kind is read as
         * coins.
         */
        public String describe() {
            switch (kind) {
                case WEAPON: return Model.WEAPONS.get(weaponId).name;
                case AMMO: return "علبة رصاص (" + amount + " طلقة)";
                case GRENADE: return amount + " قنبلة يدوية";
                case MEDKIT: return amount + " حقيبة إسعاف";
                case ARMOR: return "درع " + amount + " نقطة";
                case COINS:
                default: return amount + " جنيه حربي";
            }
        }
    }

    /**
     * Loot is filled by fillLoot and consumed item by item through pressTake; looted becomes true
     * only when pressTake empties the list.
     */
    public static final class Building {
        public String name; public int kind;
        public float x, y;
        public final List<Loot> loot = new ArrayList<>();
        public boolean looted;
    }

    /**
     * Vehicle parking spot; while it is driven, tickDrive copies the player's position here, so
     * the car stays where it was left.
     */
    public static final class VehSpot {
        public float x, y;
        public int vehId;        // index in Model.VEHICLES
    }

    /**
     * Maps are rebuilt from scratch for each match, so edits made during a round do not carry
     * over.
     */
    public static final class GameMap {
        public String name, desc;
        public final List<Building> buildings = new ArrayList<>();
        public final List<VehSpot> vehicles = new ArrayList<>();
    }

    /**
     * Bots roam toward (tx, ty) until engaged, then chase the player and shoot on the fireIn
     * timer.
     */
    public static final class Bot {
        public String name;
        public float x, y, tx, ty;     // current pos, target pos (for roaming)
        public float hp = 100;         // float, so zone damage below one point per tick still adds up
        public int tier;               // tier 0 common .. 3 best gear (affects damage)
        public boolean engaged, dead, siegeWarned;
        /**
         * Values at or below zero mean no shot is pending; only a positive value is counted down.
         */
        public float fireIn = -1;      // seconds until next shot while engaged
        public float thinkIn;          // roaming decisions
        public float hitCd;
        /**
         * 0..7 in the same steps as DIR_NAMES, updated whenever the bot moves or faces the player.
         */
        public int facing;
    }

    /**
     * Dropped by killBot at the bot's position; bags are only flagged taken, never removed, so
     * indexes into bags stay valid for the whole round.
     */
    public static final class Bag {
        public float x, y;
        public int weaponId, ammo;
        public boolean taken;
    }

    // ===== حالة الجولة =====
    public int mapIdx, difficulty = 1;                 // 0 .. 3
    /**
     * Drives tick's dispatch and most input gating; see the PH_ constants for the order.
     */
    public int phase = PH_PLANE;
    /**
     * time counts only ticks that are neither paused nor over. alt starts at 1000 and falls to 0
     * during the descent.
     */
    public float time, alt = 1000;
    /**
     * While paused or over, tick only fades visuals and blocked() refuses most inputs.
     */
    public boolean over, won, paused;

    // المركبة: موضعها على الخريطة يتحرك مع اللاعب (يُحدَّث في vehicles)
    public int driveSpot = -1;
    public float driveSpeed;          // 0..4 (يُضرب في سرعة المركبة)
    /**
     * Seconds left in the current reload; tick calls finishReload when it reaches zero.
     */
    public float reloadT;
    public boolean reloading;

    public GameMap map;
    /**
     * Player position in world units; -1 until pressJump copies the plane's position. Walking and
     * driving clamp it to 5..795.
     */
    public float px, py;
    public int facing;                 // الوجه بوحدة 45°
    public int playerHp = HP_MAX, armor;
    public int grenades, medkits;
    /**
     * Weapon ids into Model.WEAPONS, -1 for an empty slot; magAmmo and reserveAmmo are parallel
     * arrays indexed by the same slot.
     */
    public final int[] slots = {-1, -1};
    public final int[] magAmmo = new int[2], reserveAmmo = new int[2];
    /**
     * Slot used by fire, reload and status; pickupWeapon sets it to the slot it just filled.
     */
    public int curSlot;
    public int kills;
    public boolean walking, running, driving;
    /**
     * insideIdx is the building index while inside is true, and lootIdx is the cursor into that
     * building's loot list.
     */
    public int goKind, insideIdx = -1, lootIdx;   // goKind: 0 لا / 1 مبنى / 2 منطقة أمان / 3 مركبة / 4 حقيبة
    /**
     * Index into the list chosen by goKind; -1 for the zone target.
     */
    public int goIdx = -1;

    /**
     * Dead bots stay in the list with dead set, so every loop over bots skips them explicitly.
     */
    public final List<Bot> bots = new ArrayList<>();
    public final List<Bag> bags = new ArrayList<>();

    // الطيارة
    public float planeY, planeT;
    /**
     * Set in startMatch to 150..650 and copied into px at the jump.
     */
    public float planeX;  // الطيارة ماشية من الجنوب للشمال على خط x ثابت
    /**
     * True while the player is in a building; it stops walking, new encounters and bot fire, and
     * routes pressTake and pressBuy.
     */
    public boolean inside;

    // الهبوط والانحراف
    private boolean jumped;
    /**
     * Sum of all drifts, 30 units per press.
     */
    public float driftX;       // إجمالي الانحراف
    /**
     * pressDrift allows at most four drifts, giving a total shift of at most 120 units.
     */
    private int driftUsed;     // كم مرة حرفنا (عدّاد محدود)
    /**
     * Game time until which checkEncounters starts no fights; -1 before landing so the comparison
     * never blocks.
     */
    private float graceUntil = -1;

    // المنطقة
    public float zx, zy, radius;
    /**
     * 0..6, the index into ZONE_RADII; the timer runs only while it is below 6.
     */
    public int zonePhase;
    /**
     * Seconds until the next shrink.
     */
    public float zoneT;
    /**
     * Set when the 20-second warning has been given for the current circle, and cleared at each
     * shrink.
     */
    public boolean zoneWarned;

    /**
     * Seconds the muzzle flash stays visible; pressFire sets 0.12.
     */
    public float muzzleT;      // وميض الفوهة (ثانية)
    public int muzzleFacing;
    /**
     * Each entry is {fromX, fromY, toX, toY, life, isPlayerShot} in 0..1 screen units; life fades
     * at 6 per second, so a tracer lasts about 0.17 s.
     */
    public final List<float[]> tracers = new ArrayList<>();
    /**
     * Each entry is {x, y, 4, life, size} in 0..1 screen units; life fades at 2.2 per second, so a
     * blast lasts about 0.45 s.
     */
    public final List<float[]> booms = new ArrayList<>();
    public float shakeT, shakeAmp, damageFlashT;

    /**
     * Countdown to the next movement announcement, shared by tickWalk and tickDrive; setting it to
     * 0 gives an immediate report.
     */
    public float walkAnnT;
    /**
     * fireCd is the trigger gap; feedT and botLootT start at 30 and 25 seconds before the first
     * distant kill roll and bot upgrade roll.
     */
    private float fireCd, stepT, feedT = 30, botLootT = 25;
    /**
     * annCd throttles miss and near-miss messages so that rapid shots do not flood the announcer.
     */
    private float planeAnnounceT, annCd;

    /**
     * Seeded once, so a given seed and input sequence reproduce the same round.
     */
    public final Random rng;
    private final SoundSink snd; private final Announcer ann; private final MoneyPort money; private final Events ev;

    // ===== أدوات عامة =====
    public static float dirDx(int dir) { return (float) Math.sin(dir * Math.PI / 4); }
    public static float dirDy(int dir) { return (float) Math.cos(dir * Math.PI / 4); }

    /**
     * atan2(dx, dy) measures clockwise from north; dividing by 45 degrees and rounding gives the
     * sector. For example dx = -1, dy = 0 gives -90 degrees, idx -2, which wraps to 6, west. A
     * vector shorter than 0.01 on both axes counts as north.
     */
    public static int bearingIdx(float dx, float dy) {       // convert vector to word direction index
        if (Math.abs(dx) < 1e-2f && Math.abs(dy) < 1e-2f) return 0;
        double a = Math.atan2(dx, dy);                       // 0 = up (north)
        int idx = (int) Math.round(a / (Math.PI / 4));
        return ((idx % 8) + 8) % 8;
    }

    /**
     * The four ports receive every sound, speech, money change and match result; the engine holds
     * no other outside reference.
     */
    public DropEngine(SoundSink snd, Announcer ann, MoneyPort money, Events ev, long seed) {
        this.snd = snd; this.ann = ann; this.money = money; this.ev = ev;
        this.rng = new Random(seed);
    }

    // ===== بناء الخرائط =====
    public static List<GameMap> buildMaps() {
        List<GameMap> m = new ArrayList<>();
        m.add(mapIsland()); m.add(mapValley()); m.add(mapPalms()); m.add(mapFactories());
        return m;
    }

    /**
     * Short factory for building entries; loot is added later by fillLoot.
     */
    private static Building b(String n, int k, float x, float y) {
        Building bd = new Building(); bd.name = n; bd.kind = k; bd.x = x; bd.y = y; return bd;
    }
    private static VehSpot v(float x, float y, int id) {
        VehSpot s = new VehSpot(); s.x = x; s.y = y; s.vehId = id; return s;
    }

    /**
     * Building and vehicle coordinates lie within the 0..800 world square; the third argument of v
     * is an index into Model.VEHICLES.
     */
    private static GameMap mapIsland() {
        GameMap g = new GameMap(); g.name = "جزيرة الضباب"; g.desc = "جزيرة ساحلية فيها قرية صيادين وميناء صغير ومنارة. أسلحة كتير في الميناء.";
        g.buildings.add(b("بيت الريّس", BL_HOUSE, 180, 620));
        g.buildings.add(b("أوضة الحارس", BL_HOUSE, 300, 560));
        g.buildings.add(b("مخزن الميناء", BL_DEPOT, 420, 480));
        g.buildings.add(b("صيدلية القرية", BL_PHARM, 240, 430));
        g.buildings.add(b("متجر الجزيرة", BL_SHOP, 350, 350));
        g.buildings.add(b("جراج المراكب", BL_GARAGE, 520, 300));
        g.buildings.add(b("منزل الصياد", BL_HOUSE, 620, 420));
        g.buildings.add(b("مخزن الشباك", BL_DEPOT, 600, 580));
        g.buildings.add(b("أوضة المنارة", BL_HOUSE, 700, 680));
        g.buildings.add(b("بيت الضابط", BL_HOUSE, 150, 250));
        g.vehicles.add(v(520, 270, 0));
        g.vehicles.add(v(360, 330, 5));
        return g;
    }
    private static GameMap mapValley() {
        GameMap g = new GameMap(); g.name = "وادي النسور"; g.desc = "وادي جبلي بين قمتين، قرى متناثرة ومخبأ أسلحة قديم في آخر الوادي.";
        g.buildings.add(b("بيت أول الوادي", BL_HOUSE, 140, 140));
        g.buildings.add(b("مخزن الحبوب", BL_DEPOT, 260, 220));
        g.buildings.add(b("صيدلية الوادي", BL_PHARM, 400, 180));
        g.buildings.add(b("متجر القرية", BL_SHOP, 380, 330));
        g.buildings.add(b("جراج الوادي", BL_GARAGE, 250, 420));
        g.buildings.add(b("منزل الراعي", BL_HOUSE, 500, 450));
        g.buildings.add(b("أوضة المراقبة", BL_HOUSE, 620, 380));
        g.buildings.add(b("مخبأ الجبل", BL_DEPOT, 680, 560));
        g.buildings.add(b("بيت آخر الوادي", BL_HOUSE, 560, 660));
        g.buildings.add(b("منزل المعلم", BL_HOUSE, 350, 600));
        g.vehicles.add(v(250, 450, 0));
        g.vehicles.add(v(620, 350, 5));
        return g;
    }
    private static GameMap mapPalms() {
        GameMap g = new GameMap(); g.name = "قرية النخيل"; g.desc = "قرية صحراوية وسط النخيل، بيوت طين ومزرعة كبيرة ومحطة مياه.";
        g.buildings.add(b("بيت العمدة", BL_HOUSE, 200, 200));
        g.buildings.add(b("مخزن المزرعة", BL_DEPOT, 350, 250));
        g.buildings.add(b("صيدلية النخيل", BL_PHARM, 500, 200));
        g.buildings.add(b("متجر العمدة", BL_SHOP, 420, 400));
        g.buildings.add(b("جراج المزرعة", BL_GARAGE, 180, 450));
        g.buildings.add(b("محطة المياه", BL_DEPOT, 600, 450));
        g.buildings.add(b("منزل الحارس", BL_HOUSE, 650, 600));
        g.buildings.add(b("بيت الجيران", BL_HOUSE, 450, 620));
        g.buildings.add(b("أوضة السائق", BL_HOUSE, 280, 640));
        g.vehicles.add(v(180, 480, 0));
        g.vehicles.add(v(430, 430, 5));
        return g;
    }
    private static GameMap mapFactories() {
        GameMap g = new GameMap(); g.name = "حي المصانع"; g.desc = "حي صناعي مهجور، عنابر كبيرة ومكاتب. لقطة غنية وسط العنابر.";
        g.buildings.add(b("عنبر ١", BL_DEPOT, 180, 180));
        g.buildings.add(b("عنبر ٢", BL_DEPOT, 180, 320));
        g.buildings.add(b("مكتب الإدارة", BL_HOUSE, 350, 250));
        g.buildings.add(b("صيدلية الحي", BL_PHARM, 500, 180));
        g.buildings.add(b("متجر العمال", BL_SHOP, 520, 350));
        g.buildings.add(b("جراج الشاحنات", BL_GARAGE, 620, 250));
        g.buildings.add(b("عنبر ٣", BL_DEPOT, 620, 480));
        g.buildings.add(b("سكن العمال", BL_HOUSE, 400, 500));
        g.buildings.add(b("أوضة الأمن", BL_HOUSE, 250, 550));
        g.buildings.add(b("المخزن القديم", BL_DEPOT, 550, 650));
        g.vehicles.add(v(620, 280, 3));
        g.vehicles.add(v(250, 520, 5));
        return g;
    }

    // ===== دورة الجولة =====
    /** تبدأ الجولة بالخريطة المختارة ومستوى الصعوبة (0 .. 3). */
    public void startMatch(int mapId, int diff) {
        // Rebuilding the maps here restores each vehicle to its start spot and gives every
        // building fresh loot.
        mapIdx = mapId; map = buildMaps().get(mapId);
        // Any difficulty outside 0..3 is clamped, so the DIFF_ tables are always indexed safely.
        difficulty = Math.max(0, Math.min(3, diff));
        phase = PH_PLANE; time = 0; over = won = false; kills = 0;
        // px and py stay at -1 until the jump sets them from the plane.
        px = py = -1; facing = 0; playerHp = HP_MAX; armor = 0; grenades = 0; medkits = 0;
        slots[0] = slots[1] = -1; magAmmo[0] = magAmmo[1] = 0; reserveAmmo[0] = reserveAmmo[1] = 0;
        curSlot = 0; driving = false; inside = false; running = walking = false; goKind = GO_NONE;
        bags.clear(); tracers.clear(); booms.clear();
        // The plane starts 100 units south of the map on a random x and flies north.
        planeX = rng.nextFloat() * 500 + 150; planeY = -100; planeT = 0;
        alt = 1000; jumped = false; driftX = 0; driftUsed = 0;
        // المنطقة: أول دائرة تمسك معظم الخريطة
        zx = rng.nextFloat() * 300 + 250; zy = rng.nextFloat() * 300 + 250;
        // First circle: radius 900 around a centre 250..550 on each axis, with the 90-second
        // timer.
        radius = ZONE_RADII[0]; zonePhase = 0; zoneT = ZONE_TIMES[0]; zoneWarned = false;
        // Fill loot after choosing the map, since fillLoot reads each building's kind.
        for (Building bd : map.buildings) fillLoot(bd);
        // 11 مقاتل موزعين عشوائي على الخريطة
        bots.clear();
        // Bots spawn anywhere in 80..720 on each axis, 60 percent at tier 0 and the rest at tier
        // 1, with a first roam decision after 2 to 6 seconds.
        for (int i = 0; i < BOT_COUNT; i++) {
            Bot bt = new Bot(); bt.name = BOT_NAMES[i % BOT_NAMES.length];
            bt.x = rng.nextFloat() * 640 + 80; bt.y = rng.nextFloat() * 640 + 80;
            bt.tier = rng.nextFloat() < 0.6f ? 0 : 1; bt.thinkIn = rng.nextFloat() * 4 + 2;
            // pickBotTarget reads zx, zy and radius, so the zone must be set before this loop.
            pickBotTarget(bt); bots.add(bt);
        }
        // The jet loop plays during the plane phase; pressJump and stopAllLoops turn it off.
        snd.loop("e_jet", true);
        ann.say("رحلة الإسقاط بدأت فوق " + map.name + ". الطيارة ماشية من الجنوب للشمال. اسمع اسم المنطقة اللي تحتك، ولما توصل للي يعجبك دوس اقفز. معاك 12 مقاتل في المعركة.");
    }

    /**
     * Every building ends with at least one item: the depot, pharmacy, garage and shop branches
     * always add one, and the house branch adds 30 ammo if every roll failed.
     */
    private void fillLoot(Building bd) {
        bd.loot.clear(); bd.looted = false;
        switch (bd.kind) {
            // Depot: two weapons, 40..79 rounds, and a 60 percent chance of 1 or 2 grenades.
            case BL_DEPOT: {
                addWeaponLoot(bd, 2);
                Loot a = new Loot(); a.kind = Loot.AMMO; a.amount = rng.nextInt(40) + 40; bd.loot.add(a);
                if (rng.nextFloat() < 0.6f) { Loot g = new Loot(); g.kind = Loot.GRENADE; g.amount = rng.nextInt(2) + 1; bd.loot.add(g); }
                break;
            }
            case BL_PHARM: {
                // Two or three medkits, plus a 50 percent chance of 50 armor.
                Loot m = new Loot(); m.kind = Loot.MEDKIT; m.amount = rng.nextInt(2) + 2; bd.loot.add(m);
                if (rng.nextFloat() < 0.5f) { Loot ar = new Loot(); ar.kind = Loot.ARMOR; ar.amount = 50; bd.loot.add(ar); }
                break;
            }
            case BL_GARAGE: {
                Loot ar = new Loot(); ar.kind = Loot.ARMOR; ar.amount = 50; bd.loot.add(ar);
                if (rng.nextFloat() < 0.5f) addWeaponLoot(bd, 1);
                break;
            }
            case BL_SHOP: {      // متجر الإمدادات: فلوس بس، والباقي بالشراء
                // Shop loot is a single coin pile of 200..499.
                Loot c = new Loot(); c.kind = Loot.COINS; c.amount = rng.nextInt(300) + 200; bd.loot.add(c);
                break;
            }
            default: { // بيت
                if (rng.nextFloat() < 0.7f) addWeaponLoot(bd, 1);
                if (rng.nextFloat() < 0.5f) { Loot a = new Loot(); a.kind = Loot.AMMO; a.amount = rng.nextInt(30) + 30; bd.loot.add(a); }
                if (rng.nextFloat() < 0.4f) { Loot m = new Loot(); m.kind = Loot.MEDKIT; m.amount = 1; bd.loot.add(m); }
                if (rng.nextFloat() < 0.3f) { Loot g = new Loot(); g.kind = Loot.GRENADE; g.amount = 1; bd.loot.add(g); }
                if (rng.nextFloat() < 0.4f) { Loot c = new Loot(); c.kind = Loot.COINS; c.amount = rng.nextInt(150) + 50; bd.loot.add(c); }
                // Fallback that keeps a house from being empty when all five rolls fail.
                if (bd.loot.isEmpty()) { Loot a = new Loot(); a.kind = Loot.AMMO; a.amount = 30; bd.loot.add(a); }
            }
        }
    }
    /**
     * Adds n weapons, each drawn from a rarity pool and then uniformly within it.
     */
    private void addWeaponLoot(Building bd, int n) {
        for (int i = 0; i < n; i++) {
            float r = rng.nextFloat();
            // One roll picks the pool: below 0.45 common (45%), below 0.75 mid (30%), below 0.93
            // rare (18%), else epic (7%).
            int[] pool = r < 0.45f ? LOOT_COMMON : r < 0.75f ? LOOT_MID : r < 0.93f ? LOOT_RARE : LOOT_EPIC;
            Loot l = new Loot(); l.kind = Loot.WEAPON; l.weaponId = pool[rng.nextInt(pool.length)]; bd.loot.add(l);
        }
    }

    // جداول غنائم البنايات حسب الندرة
    private static final int[] LOOT_COMMON = {1, 3, 9, 31}, LOOT_MID = {11, 16, 18, 34, 37},
                               LOOT_RARE = {19, 21, 24, 27, 38}, LOOT_EPIC = {26, 43, 47};

    // ===== مساعدات اللعبة =====
    public float distTo(float tx, float ty) { return (float) Math.sqrt((tx - px) * (tx - px) + (ty - py) * (ty - py)); }
    public String dirTo(float tx, float ty) { return DIR_NAMES[bearingIdx(tx - px, ty - py)]; }
    /** اتجاه الهدف بالنسبة لوش اللاعب (0 قدام .. 7). */
    private int relIdx(float tx, float ty) {
        int bIdx = bearingIdx(tx - px, ty - py);
        // Subtracts facing from the absolute bearing and wraps: facing east (2) with a target to
        // the north (0) gives (0 - 2) mod 8 = 6, the left side.
        return ((bIdx - facing) % 8 + 8) % 8;
    }
    public String relTo(float tx, float ty) { return REL_NAMES[relIdx(tx, ty)]; }

    /**
     * Counts bots not flagged dead.
     */
    public int aliveBots() { int n = 0; for (Bot b : bots) if (!b.dead) n++; return n; }
    /**
     * Adds one for the player until the match is over.
     */
    public int aliveCount() { return aliveBots() + (over ? 0 : 1); }
    /**
     * Number of living bots in a fight with the player; checkEncounters caps new engagements by
     * it.
     */
    public int engagedCount() { int n = 0; for (Bot b : bots) if (!b.dead && b.engaged) n++; return n; }

    /**
     * Linear scan; with unlootedOnly set it skips emptied buildings and can return null when all
     * are looted or the map has none.
     */
    private Building nearestBuilding(boolean unlootedOnly) {
        Building best = null; float bd = Float.MAX_VALUE;
        for (Building b : map.buildings) {
            if (unlootedOnly && b.looted) continue;
            float d = distTo(b.x, b.y); if (d < bd) { bd = d; best = b; }
        }
        return best;
    }

    // ===== اللوب =====
    public void tick(float dt) {
        // Paused or finished rounds still fade effects, so flashes and tracers do not freeze on
        // screen.
        if (paused || over) { decayVisuals(dt); return; }
        time += dt;
        if (annCd > 0) annCd -= dt;
        if (fireCd > 0) fireCd -= dt;
        // The reload completes here rather than in pressReload, so it takes w.reloadMs of unpaused
        // game time.
        if (reloading) { reloadT -= dt; if (reloadT <= 0) { reloading = false; finishReload(); } }
        // PH_OVER has no case, so nothing but visuals updates after the match ends.
        switch (phase) {
            case PH_PLANE: tickPlane(dt); break;
            case PH_DESCENT: tickDescent(dt); break;
            case PH_GROUND: case PH_DRIVE: tickGround(dt); break;
        }
        decayVisuals(dt);
    }

    /**
     * Moves the plane north at 40 units per second and announces which third of the map it is over
     * every 4 seconds.
     */
    private void tickPlane(float dt) {
        planeT += dt; planeY += 40f * dt;
        planeAnnounceT -= dt;
        if (planeAnnounceT <= 0) {
            planeAnnounceT = 4f;
            // 267 and 533 split the 800-unit map into thirds.
            String seg = planeY < 267f ? "المنطقة الجنوبية" : planeY < 533f ? "المنطقة الوسطى" : "المنطقة الشمالية";
            ann.say("الطيارة فوق " + seg + ". الارتفاع " + (int) alt + " متر");
        }
        // The plane reaches y 900 about 25 seconds after starting at -100; at that point a player
        // who has not jumped is pushed out.
        if (planeY >= 900 && !jumped) pressJump();     // وصلت الطيارة للشمال البعيد
    }

    /**
     * Descent drops 1000/12 meters per second, so landing comes 12 seconds after the jump.
     */
    private void tickDescent(float dt) {
        alt -= dt * 1000f / 12f;
        // The chute sound fires once, below 850 meters, about 1.8 seconds into the fall; pressJump
        // resets the flag.
        if (!chutePlayed && alt < 850) { chutePlayed = true; snd.sfx("s_chute"); }
        if (alt <= 0) { alt = 0; land(); }
    }
    private boolean chutePlayed;

    /**
     * Zone and bots update before the player moves, and encounters are checked after, so a fight
     * starts from this tick's positions.
     */
    private void tickGround(float dt) {
        tickZone(dt);
        tickBots(dt);
        if (driving) tickDrive(dt); else tickWalk(dt);
        // فحص اللقاءات مع البوتات القريبة من اللاعب
        checkEncounters();
        // إعلام بعيد: قَتل بوت والأخبار توصل للاعب
        feedT -= dt;
        // Every 22 to 42 seconds, with a 55 percent chance, an unengaged bot is killed off-screen.
        // The aliveBots() > 1 guard means this roll never removes the last bot, so the win must
        // come from the player or the zone.
        if (feedT <= 0) {
            feedT = 22 + rng.nextFloat() * 20;
            // Bots killed here leave a bag but do not raise the player's kill count.
            if (aliveBots() > 1 && rng.nextFloat() < 0.55f) {
                List<Bot> far = new ArrayList<>();
                for (Bot b : bots) if (!b.dead && !b.engaged) far.add(b);
                if (!far.isEmpty()) {
                    Bot b = far.get(rng.nextInt(far.size()));
                    killBot(b, false);
                    snd.sfx("w_far");
                    ann.say("طلقات بعيدة... مقاتل اتقتل. باقي " + aliveBots() + " مقاتل ضدك");
                }
            }
        }
        // تقوية البوتات مع الوقت
        botLootT -= dt;
        // Every 25 to 40 seconds each living bot has a 30 percent chance to gain a tier, capped at
        // 3, which raises its damage, accuracy and speed.
        if (botLootT <= 0) { botLootT = 25 + rng.nextFloat() * 15;
            for (Bot b : bots) if (!b.dead && b.tier < 3 && rng.nextFloat() < 0.3f) b.tier++; }
        // الدائرة تنكمش بسرعة بعد 1200 ثانية
        if (time > 1200 && radius > 2) radius = Math.max(2, radius - 40 * dt);
    }

    /**
     * Counts down the current circle, warns at 20 seconds left, shrinks to the next radius at
     * zero, then hurts the player once per second while outside.
     */
    private void tickZone(float dt) {
        // After the last shrink (zonePhase 6) no timer runs, but the damage below still applies.
        boolean timed = zonePhase < ZONE_TIMES.length;
        if (timed) zoneT -= dt;
        if (timed && zoneT <= 20 && !zoneWarned) {
            zoneWarned = true;
            snd.sfx("s_walkie");
            float d = distTo(zx, zy);
            // The warning compares against the next radius. zonePhase + 1 is a valid index here
            // because timed keeps zonePhase below 6.
            ann.urgent("تحذير: الدائرة هتضيق بعد 20 ثانية! " + (d <= ZONE_RADII[zonePhase + 1]
                    ? "أنت جوه الدائرة الجديدة، مكانك أمان" : "الأمان على بعد " + (int) d + " متر في اتجاه " + dirTo(zx, zy)));
        }
        if (timed && zoneT <= 0) {
            zonePhase++;
            if (zonePhase < ZONE_RADII.length) {
                radius = ZONE_RADII[zonePhase]; snd.sfx("s_siren");
                ann.urgent("الدائرة ضيقت. نطاق الأمان دلوقتي " + (int) radius + " متر حوالين النقطة اللي قلنا عليها");
                // On the last shrink zonePhase becomes 6 and the radius 30, and no new timer is
                // set. From then on, timed is false and only the zone damage below runs.
                if (zonePhase < ZONE_TIMES.length) zoneT = ZONE_TIMES[zonePhase];
                zoneWarned = false;
            }
        }
        // The player takes damage only once zonePhase > 0, so the first circle never hurts.
        float d = distTo(zx, zy);
        if (d > radius && zonePhase > 0) {
            zoneDmgT -= dt;
            // zoneDmgT starts at zero, so the first point of damage lands on the first tick
            // outside. For example at zonePhase 3 it reads ZONE_DPS[2] = 9 each second.
            if (zoneDmgT <= 0) { zoneDmgT = 1f; hurtPlayer(ZONE_DPS[Math.min(zonePhase - 1, ZONE_DPS.length - 1)], "منطقة الخطر بتأذيك"); }
            zoneDmgAnnT -= dt;
            // The reminder repeats every 5 seconds with direction and distance to the centre.
            if (zoneDmgAnnT <= 0) { zoneDmgAnnT = 5; ann.urgent("أنت بره منطقة الأمان! اتحرك ناحية " + dirTo(zx, zy) + "، المسافة " + (int) d + " متر"); }
        }
    }
    private float zoneDmgT, zoneDmgAnnT;

    /**
     * For each living bot: zone damage first, then the engaged or roaming update.
     */
    private void tickBots(float dt) {
        for (Bot b : bots) {
            if (b.dead) continue;
            // أذى الدائرة للبوتات اللي برّه
            float bd = (float) Math.sqrt((b.x - zx) * (b.x - zx) + (b.y - zy) * (b.y - zy));
            if (bd > radius && zonePhase > 0) {
                // Bot zone damage is scaled by dt rather than ticked once a second, which is why
                // Bot.hp is a float.
                b.hp -= ZONE_DPS[Math.min(zonePhase - 1, ZONE_DPS.length - 1)] * dt;
                if (b.hp <= 0) { killBot(b, false); continue; }
            }
            if (b.hitCd > 0) b.hitCd -= dt;
            // Engaged bots skip roaming entirely.
            if (b.engaged) { tickEngaged(b, dt); continue; }
            // وضع التجوال
            b.thinkIn -= dt;
            if (b.thinkIn <= 0) { b.thinkIn = 3 + rng.nextFloat() * 4; pickBotTarget(b); }
            moveBot(b, dt, 2.2f + b.tier * 0.3f);
        }
    }
    /**
     * Picks a random point within half the current radius of the zone centre, clamped to 30..770,
     * so roaming bots drift toward the safe area as it shrinks.
     */
    private void pickBotTarget(Bot b) {
        // اختار نقطة قريبة من المنطقة الآمنة (عشان يلحقوها بس مش كلهم يتجمعوا)
        float a = rng.nextFloat() * (float) Math.PI * 2;
        // With the first radius of 900 the point can be up to 450 away, so the clamp is what keeps
        // it on the map.
        float r = rng.nextFloat() * (radius * 0.5f);
        b.tx = zx + (float) Math.sin(a) * r; b.ty = zy + (float) Math.cos(a) * r;
        b.tx = Math.max(30, Math.min(770, b.tx));
        b.ty = Math.max(30, Math.min(770, b.ty));
    }
    /**
     * Moves at spd units per second straight toward (tx, ty) and stops within 4 units to avoid
     * jittering around the target.
     */
    private void moveBot(Bot b, float dt, float spd) {
        float dx = b.tx - b.x, dy = b.ty - b.y; float d = (float) Math.sqrt(dx * dx + dy * dy);
        if (d < 4) return;
        b.x += dx / d * spd * dt; b.y += dy / d * spd * dt;
        b.facing = bearingIdx(dx, dy);
    }
    /**
     * Handles one engaged bot: release beyond the disengage range, wait outside while the player
     * is in a building, otherwise close in and count down to the next shot.
     */
    private void tickEngaged(Bot b, float dt) {
        float dx = px - b.x, dy = py - b.y; float d = (float) Math.sqrt(dx * dx + dy * dy);
        // Releasing clears fireIn, so a later engagement starts again with the full first-shot
        // delay.
        if (d > DISENGAGE_RANGE) { b.engaged = false; b.fireIn = -1;
            ann.say(b.name + " بعيد عنك. الخطر عدى مؤقتاً"); return; }
        b.facing = bearingIdx(dx, dy);
        // Returning here also skips the fire countdown, so an engaged bot never shoots while the
        // player is inside.
        if (inside) {
            // اللاعب جوه المبنى: البوت يحاصره من برة
            if (!b.siegeWarned) { b.siegeWarned = true; ann.say(b.name + " واقف مستنيك بره المبنى"); }
            return;
        }
        // Cleared so the siege message is spoken again the next time the player goes in.
        b.siegeWarned = false;
        // اقترب كأنه طالع عليك
        if (d > 35) {
            // Within 35 units the bot stops chasing; farther away it runs at 2.6 plus 0.3 per
            // tier.
            b.tx = px; b.ty = py; moveBot(b, dt, 2.6f + b.tier * 0.3f);
        } else {
            // قريب: أحياناً يتحرك خطوة للجنب
            if (rng.nextFloat() < 0.3f * dt) { // تغيير تموضع
                // The sidestep is 0.5 times 8, that is 4 units, to one random side.
                float side = rng.nextFloat() < 0.5f ? 0.5f : -0.5f;
                double ang = Math.atan2(dx, dy);
                // (cos a, -sin a) is perpendicular to the direction to the player (sin a, cos a),
                // so the bot steps sideways, not toward or away.
                b.x = Math.max(10, Math.min(790, b.x + (float) Math.cos(ang) * side * 8));
                b.y = Math.max(10, Math.min(790, b.y - (float) Math.sin(ang) * side * 8));
            }
        }
        // إطلاق
        if (b.fireIn > 0) { b.fireIn -= dt; if (b.fireIn <= 0) botFire(b, d); }
    }
    /**
     * Resets the timer to 4..6.5 seconds and rolls one hit against tier accuracy, range and
     * difficulty.
     */
    private void botFire(Bot b, float d) {
        b.fireIn = 4 + rng.nextFloat() * 2.5f;
        snd.sfx("w_enemy");
        tracerTo(b.x, b.y, false);
        // Range factor: full under 25 units, 0.85 under 70, 0.6 beyond.
        float rangeMul = d < 25 ? 1.0f : d < 70 ? 0.85f : 0.6f;
        // Example: tier 1 at 50 units on difficulty 2 gives 0.42 x 0.85 x 1.0 = 0.357.
        float chance = TIER_ACC[b.tier] * rangeMul * DIFF_ACC[difficulty];
        if (rng.nextFloat() < chance) {
            // Damage is truncated: tier 1 on difficulty 3 gives (int)(10 x 1.2) = 12.
            int dmg = (int) (TIER_DMG[b.tier] * DIFF_DMG[difficulty]);
            hurtPlayer(dmg, "أصابك " + b.name);
        } else if (annCd <= 0) { ann.say("رصاص " + b.name + " عدى جنبك"); annCd = 2.5f; }
    }
    /**
     * Indexed by difficulty 0..3; startMatch's clamp keeps the index in range.
     */
    private static final float[] DIFF_DMG = {0.6f, 0.8f, 1.0f, 1.2f}, DIFF_ACC = {0.5f, 0.75f, 1.0f, 1.2f};

    /**
     * Starts fights with free bots near a grounded, outdoor player, outside the landing grace
     * time.
     */
    private void checkEncounters() {
        if (phase != PH_GROUND && phase != PH_DRIVE) return;
        if (time < graceUntil || inside) return;       // مهلة الهبوط أمان؛ وجوه المبنى مفيش اشتباك جديد
        // At most one bot engaged at a time on difficulty 0 and two otherwise.
        int maxEnc = difficulty == 0 ? 1 : 2;
        for (Bot b : bots) {
            if (b.dead || b.engaged) continue;
            float d = distTo(b.x, b.y);
            boolean close = d < 35;
            // The 1 percent roll is made per tick, so how often surprises happen depends on the
            // host's tick rate.
            boolean surprise = !close && d < ENGAGE_RANGE && rng.nextFloat() < 0.01f; // مواجهة مفاجئة نادرة
            if (close || surprise) {
                // A bot blocked by the cap stays free and is checked again next tick.
                if (engagedCount() >= maxEnc) continue;
                if (driving) continue;                          // وانت سايق مفيش اشتباك مفاجئ
                // Engaging cancels any walk or auto-go so the player stops to fight.
                b.engaged = true; b.fireIn = FIRST_FIRE_S + rng.nextFloat() * 2;  // مهلة قبل أول طلقة
                walking = false; goKind = GO_NONE;
                snd.sfx("s_walkie");
                if (rng.nextFloat() < 0.4f) snd.dlg("dlg_enemy_1");
                ann.urgent("عدو! " + b.name + " " + relTo(b.x, b.y) + "، مسافة " + (int) d + " متر. لّف ناحيته واضرب");
            }
        }
    }

    // التحرك (مشي/جري)
    private void tickWalk(float dt) {
        // Nothing moves unless walking was toggled on or an auto-go is running, and never while
        // inside.
        if (!walking || inside) return;
        // Auto-go always moves at running speed, 4.5 units per second, against 2.0 for walking.
        float spd = running || goKind != GO_NONE ? 4.5f : 2.0f;
        if (goKind != GO_NONE) {
            // حساب الهدف التلقائي
            float tx, ty; boolean has = true;
            // Each target kind checks its index against the current list, so a stale goIdx ends
            // the walk instead of throwing.
            if (goKind == GO_BUILDING && goIdx >= 0 && goIdx < map.buildings.size()) {
                Building bd = map.buildings.get(goIdx); tx = bd.x; ty = bd.y;
            } else if (goKind == GO_ZONE) { tx = zx; ty = zy;
            } else if (goKind == GO_VEHICLE && goIdx >= 0 && goIdx < map.vehicles.size()) {
                VehSpot sp = map.vehicles.get(goIdx); tx = sp.x; ty = sp.y;
            } else if (goKind == GO_BAG && goIdx >= 0 && goIdx < bags.size()) {
                Bag bg = bags.get(goIdx); tx = bg.x; ty = bg.y; has = !bg.taken;
            } else { has = false; tx = 0; ty = 0; }
            // Stops when the target index is out of range or the bag has been taken.
            if (!has) { walking = false; goKind = GO_NONE; ann.say("وقفت"); return; }
            // وجّه اللاعب تلقائياً ناحيته
            facing = bearingIdx(tx - px, ty - py);
            float d = distTo(tx, ty);
            // Arrival at 12 units or less hands off to arriveAtTarget, which stops the walk.
            if (d <= 12) { arriveAtTarget(); return; }
        }
        // Movement follows facing, which auto-go has just pointed at the target.
        px += dirDx(facing) * spd * dt; py += dirDy(facing) * spd * dt;
        px = Math.max(5, Math.min(795, px));
        py = Math.max(5, Math.min(795, py));
        stepT -= dt;
        if (stepT <= 0) {
            boolean runHeard = running || goKind != GO_NONE; // الانتقال الآلي صوته جري
            // Step sounds come every 0.36 s at running pace and every 0.55 s when walking,
            // alternating between two samples at random.
            stepT = runHeard ? 0.36f : 0.55f;
            boolean m = rng.nextBoolean();
            snd.sfx(runHeard ? (m ? "s_run" : "s_run2") : (m ? "s_step" : "s_step2"));
        }
        // Every 5 seconds: pace, heading, auto target, nearest building and an out-of-zone
        // warning.
        walkAnnT -= dt;
        if (walkAnnT <= 0) {
            walkAnnT = 5;
            Building near = nearestBuilding(false);
            StringBuilder sb = new StringBuilder();
            sb.append(running || goKind != GO_NONE ? "بتجري" : "بتمشي");
            sb.append(" ناحية ").append(DIR_NAMES[facing]);
            if (goKind != GO_NONE) sb.append("، الهدف: ").append(goTargetName());
            if (near != null) sb.append(". أقرب مبنى: ").append(near.name).append(" ").append(relTo(near.x, near.y))
                    .append(" على ").append((int) distTo(near.x, near.y)).append(" متر");
            if (distTo(zx, zy) > radius) sb.append(". أنت بره الأمان! الأمان ").append(dirTo(zx, zy));
            ann.say(sb.toString());
        }
    }
    /**
     * Returns an empty string for an invalid target, so the announcement just ends after its
     * label.
     */
    private String goTargetName() {
        if (goKind == GO_BUILDING && goIdx >= 0 && goIdx < map.buildings.size()) return map.buildings.get(goIdx).name;
        if (goKind == GO_ZONE) return "مركز الأمان";
        if (goKind == GO_VEHICLE && goIdx >= 0 && goIdx < map.vehicles.size()) return "أقرب مركبة";
        if (goKind == GO_BAG && goIdx >= 0 && goIdx < bags.size()) return "حقيبة مقتول";
        return "";
    }
    /**
     * Clears walking and goKind together, and prompts the next action for that target kind.
     */
    private void arriveAtTarget() {
        walking = false;
        if (goKind == GO_BUILDING && goIdx >= 0 && goIdx < map.buildings.size()) {
            Building bd = map.buildings.get(goIdx);
            ann.say("وصلت " + bd.name + ". دوس دخول عشان تفتشه");
        } else if (goKind == GO_ZONE) ann.say("وصلت مركز منطقة الأمان");
        else if (goKind == GO_VEHICLE) ann.say("وصلت المركبة. دوس ركوب عشان تسوق");
        else if (goKind == GO_BAG) ann.say("وصلت حقيبة المقتول. دوس خد الحقيبة");
        goKind = GO_NONE;
    }

    // قيادة المركبة
    private void tickDrive(float dt) {
        // Guards against a call without a boarded vehicle, since driveSpot indexes map.vehicles.
        if (!driving || driveSpot < 0) return;
        VehSpot sp = map.vehicles.get(driveSpot);
        Model.Vehicle v = Model.VEHICLES.get(sp.vehId);
        // Speed is gear x 4 x the vehicle's speed factor; gear 2 with factor 1.5 gives 12 units
        // per second.
        float spd = driveSpeed * 4f * v.speed;
        if (spd > 0) {
            px += dirDx(facing) * spd * dt; py += dirDy(facing) * spd * dt;
            px = Math.max(5, Math.min(795, px));
            py = Math.max(5, Math.min(795, py));
            // Moving the spot with the player keeps the vehicle where it was left and lets
            // pressBoard find it again.
            sp.x = px; sp.y = py;
        }
        // إعلان دوري بالاتجاه ومكان الأمان
        walkAnnT -= dt;
        if (walkAnnT <= 0) { walkAnnT = 5;
            ann.say("سايق " + v.name + " ناحية " + DIR_NAMES[facing] + ". مركز الأمان " + relTo(zx, zy)
                    + " على " + (int) distTo(zx, zy) + " متر"); }
    }

    // ===== المؤثرات =====
    private void decayVisuals(float dt) {
        // Both effect loops walk backward so removing an expired entry does not skip the next one.
        if (muzzleT > 0) muzzleT -= dt;
        for (int i = tracers.size() - 1; i >= 0; i--) { tracers.get(i)[4] -= dt * 6; if (tracers.get(i)[4] <= 0) tracers.remove(i); }
        for (int i = booms.size() - 1; i >= 0; i--) { booms.get(i)[3] -= dt * 2.2f; if (booms.get(i)[3] <= 0) booms.remove(i); }
        if (shakeT > 0) shakeT -= dt;
        if (damageFlashT > 0) damageFlashT -= dt;
    }
    private void tracerTo(float wx, float wy, boolean playerShot) {
        // Maps world 0..800 to screen 0.1..0.9, with y flipped so north is up: world (400, 400)
        // becomes (0.5, 0.5).
        float a = 0.1f + (wx / 800f) * 0.8f, b = 0.9f - (wy / 800f) * 0.8f;
        // Player shots run from the bottom centre (0.5, 0.9) to the target; enemy shots run from
        // the enemy to that point.
        if (playerShot) tracers.add(new float[]{0.5f, 0.9f, a, b, 1f, 1f});
        else tracers.add(new float[]{a, b, 0.5f, 0.9f, 1f, 0f});
    }

    // ===== الأضرار =====
    public void hurtPlayer(int dmg, String who) {
        // Damage after the match ends is ignored, so the defeat path cannot run twice.
        if (over) return;
        // Armor absorbs first: armor 30 against 45 damage leaves armor 0 and 15 damage to health.
        if (armor > 0) { int a = Math.min(armor, dmg); armor -= a; dmg -= a; }
        if (dmg > 0) playerHp -= dmg;
        damageFlashT = 0.5f; shakeT = 0.4f; shakeAmp = 8;
        snd.sfx("s_hit");
        ann.urgent(who + ". صحتك " + Math.max(0, playerHp));
        if (playerHp <= 20 && playerHp > 0) snd.sfx("s_heartbeat");
        // Defeat stops all loops and reports the result; the player's place is the living bots
        // plus one.
        if (playerHp <= 0) {
            playerHp = 0; over = true; won = false; phase = PH_OVER;
            stopAllLoops();
            snd.dlg("dlg_defeat_1");
            int place = aliveBots() + 1;
            // Example: 3 bots left gives place 4, and 2 kills give (12 - 4) x 300 + 2 x 400 = 3200
            // coins and 3200 / 20 = 160 keys; the floor is 100 coins.
            int reward = Math.max(100, (12 - place) * 300 + kills * 400);
            ev.onMatchEnd(false, place, kills, reward, reward / 20);
        }
    }

    /**
     * Shared by player kills, zone deaths and off-screen kills; every path leaves a bag and a
     * blast and can end the match in a win.
     */
    private void killBot(Bot b, boolean byPlayer) {
        b.dead = true; b.engaged = false;
        Bag bg = new Bag(); bg.x = b.x; bg.y = b.y;
        // The bag weapon comes from the pool of the bot's current tier, so bots upgraded over time
        // drop better guns.
        int[] pool = TIER_WEAPONS[Math.min(b.tier, 3)];
        bg.weaponId = pool[rng.nextInt(pool.length)]; bg.ammo = 30 + rng.nextInt(40);
        bags.add(bg);
        if (byPlayer) {
            kills++; snd.sfx("s_explode");
            // Every third player kill plays one of three kill lines at random.
            if (kills % 3 == 0) snd.dlg("dlg_kill_" + (1 + rng.nextInt(3)));
            ann.urgent("قتلت " + b.name + "! باقي " + aliveBots() + " مقاتل. حقيبته على الأرض");
            float d = distTo(bg.x, bg.y);
            if (d < 200) ann.say("حقيبة " + b.name + " " + relTo(bg.x, bg.y) + " على " + (int) d + " متر");
        }
        boomAt(b.x, b.y, 30);
        // The !over guard keeps a death after defeat from also counting as a win.
        if (aliveBots() == 0 && !over) winMatch();
    }
    /**
     * Uses the same world-to-screen mapping as tracerTo.
     */
    private void boomAt(float wx, float wy, float size) {
        float a = 0.1f + (wx / 800f) * 0.8f, b = 0.9f - (wy / 800f) * 0.8f;
        booms.add(new float[]{a, b, 4f, 1f, size});
    }
    /**
     * Victory pays 8000 plus 600 per kill, with keys at one fifteenth: 3 kills give 9800 coins and
     * 653 keys.
     */
    private void winMatch() {
        over = true; won = true; phase = PH_OVER;
        stopAllLoops();
        int reward = kills * 600 + 8000;
        snd.dlg("dlg_victory_1");
        medalCheck();
        ev.onMatchEnd(true, 1, kills, reward, reward / 15);
    }
    private void medalCheck() { }
    /**
     * Silences every engine and ambient loop the round may have started, whichever vehicle was in
     * use.
     */
    private void stopAllLoops() {
        snd.loop("e_jet", false); snd.loop("e_wind", false);
        snd.loop("e_car", false); snd.loop("e_moto", false); snd.loop("e_diesel", false);
    }

    // ===== التحكم من الواجهة =====
    private boolean blocked() {
        // Speaks the reason and returns true, so callers can simply return.
        if (over) { ann.urgent("المعركة خلصت. استنى النتيجة"); return true; }
        if (paused) { ann.urgent("اللعبة واقفة. دوس استكمال الأول"); return true; }
        return false;
    }

    // القفز من الطيارة
    public void pressJump() {
        if (blocked()) return;
        // The jumped flag keeps the jump from firing twice, including the automatic one from
        // tickPlane.
        if (phase == PH_PLANE && !jumped) {
            jumped = true; chutePlayed = false;
            // The landing point starts directly under the plane; drift only shifts x from here.
            phase = PH_DESCENT; px = planeX; py = planeY;
            snd.loop("e_jet", false); snd.loop("e_wind", true); snd.sfx("s_whoosh");
            ann.urgent("قفزت! البرشوت اتفتح. الارتفاع 1000 متر. دوس انحراف يمين أو شمال عشان تظبط مكان النزول");
        } else ann.urgent("القفز متاح وأنت في الطيارة بس");
    }
    /**
     * Each press shifts the landing point 30 units along x: -1 toward lower x, +1 toward higher x.
     */
    public void pressDrift(int dir) { // dir -1 شمال(يسار) +1 يمين
        if (blocked()) return;
        if (phase != PH_DESCENT) { ann.urgent("الانحراف متاح وأنت نازل بالبرشوت بس"); return; }
        // The fifth and later presses are refused and the position stays unchanged.
        if (driftUsed >= 4) { ann.say("مش قادر تحرف أكتر"); return; }
        driftUsed++; driftX += dir * 30; px += dir * 30;
        snd.sfx("s_drift");
        ann.say("حرفت " + (dir < 0 ? "شمال" : "يمين") + ". هتنزل " + landingDesc());
    }
    private String landingDesc() {
        Building b = nearestBuilding(false);
        if (b == null) return "في منطقة فاضية";
        return "قريب من " + b.name + " (" + (int) distTo(b.x, b.y) + " متر " + dirTo(b.x, b.y) + ")";
    }

    /**
     * Grounds the player facing north and starts the 40-second grace before any bot can engage.
     */
    private void land() {
        phase = PH_GROUND; snd.loop("e_wind", false); snd.sfx("s_land");
        shakeT = 0.5f; shakeAmp = 10;
        facing = 0;   // وجه الشمال عند الهبوط
        // Measured in match time, which does not advance while paused.
        graceUntil = time + 40; // مهلة أمان من البوتات بعد الهبوط
        Building b = nearestBuilding(false);
        ann.urgent("نزلت بسلام على " + map.name + ". المنطقة هادية دلوقتي، معاك حوالي 40 ثانية قبل ما الأعداء يبدأوا يتحركوا عليك. "
                + (b != null ? "أقرب مبنى: " + b.name + " في اتجاه " + DIR_NAMES[bearingIdx(b.x - px, b.y - py)] + " على " + (int) distTo(b.x, b.y) + " متر. " : "")
                + "دوس امشي للتحرك، أو روح ل عشان تمشي تلقائي لهدف. لوت بسرعة قبل ما الدائرة تضيق");
    }

    // اللف وإعلان الأعداء المشتبكين
    public void pressTurn(int delta) {
        if (blocked()) return;
        if (phase < PH_GROUND) { ann.urgent("اللف مش متاح دلوقتي"); return; }
        // Wraps both ways: facing 0 with delta -1 gives (-1 mod 8 + 8) mod 8 = 7, northwest.
        facing = ((facing + delta) % 8 + 8) % 8;
        snd.sfx("s_cock");
        StringBuilder r = new StringBuilder();
        r.append("وشك دلوقتي ").append(DIR_NAMES[facing]);
        for (Bot b : bots) if (!b.dead && b.engaged) r.append(". ").append(b.name).append(" ").append(relTo(b.x, b.y));
        ann.say(r.toString());
    }

    /**
     * Toggles walking, so the same input starts and stops the walk.
     */
    public void pressWalk() {
        if (blocked()) return;
        if (phase != PH_GROUND || inside || driving) { ann.urgent("المشي مش متاح دلوقتي"); return; }
        // Starting a plain walk also cancels any auto-go target.
        walking = !walking;
        if (walking) {
            goKind = GO_NONE; walkAnnT = 0;
            ann.say("ماشي ناحية " + DIR_NAMES[facing] + ". دوس قف للوقوف");
        } else ann.say("وقفت");
    }
    /**
     * Running only changes speed and step sounds in tickWalk; it does not start walking.
     */
    public void pressRun() {
        if (blocked()) return;
        if (phase != PH_GROUND || inside) { ann.urgent("الجري مش متاح دلوقتي"); return; }
        running = !running;
        ann.say(running ? "وضع الجري شغال - أسرع بس صوتك أعلى" : "رجعت للمشي العادي");
    }

    // المشي الآلي
    public void pressGoBuilding() {
        if (blocked()) return;
        if (phase != PH_GROUND || inside || driving) { ann.urgent("مش متاح دلوقتي"); return; }
        // Prefers the nearest unlooted building and falls back to the nearest of any state.
        Building b = nearestBuilding(true);
        if (b == null) b = nearestBuilding(false);
        if (b == null) { ann.say("مفيش مباني"); return; }
        int idx = map.buildings.indexOf(b);
        startGo(GO_BUILDING, idx, "أقرب مبنى: " + b.name + (b.looted ? " (متلوت)" : ""), b.x, b.y);
    }
    public void pressGoZone() {
        if (blocked()) return;
        if (phase != PH_GROUND || inside || driving) { ann.urgent("مش متاح دلوقتي"); return; }
        startGo(GO_ZONE, -1, "مركز الأمان", zx, zy);
    }
    /**
     * Picks the nearest vehicle spot, wherever it was last parked.
     */
    public void pressGoVehicle() {
        if (blocked()) return;
        if (phase != PH_GROUND || inside || driving) { ann.urgent("مش متاح دلوقتي"); return; }
        int idx = -1; float bd = Float.MAX_VALUE;
        for (int i = 0; i < map.vehicles.size(); i++) {
            VehSpot sp = map.vehicles.get(i);
            float d = distTo(sp.x, sp.y); if (d < bd) { bd = d; idx = i; }
        }
        if (idx < 0) { ann.say("مفيش مركبات على الخريطة"); return; }
        VehSpot sp = map.vehicles.get(idx);
        startGo(GO_VEHICLE, idx, "أقرب مركبة: " + Model.VEHICLES.get(sp.vehId).name, sp.x, sp.y);
    }
    /**
     * Skips taken bags, so it only leads to bags that still hold something.
     */
    public void pressGoBag() {
        if (blocked()) return;
        if (phase != PH_GROUND || inside || driving) { ann.urgent("مش متاح دلوقتي"); return; }
        int idx = -1; float bd = Float.MAX_VALUE;
        for (int i = 0; i < bags.size(); i++) {
            Bag bg = bags.get(i); if (bg.taken) continue;
            float d = distTo(bg.x, bg.y); if (d < bd) { bd = d; idx = i; }
        }
        if (idx < 0) { ann.say("مفيش حقائب مقتولين قريبة"); return; }
        startGo(GO_BAG, idx, "حقيبة مقتول", bags.get(idx).x, bags.get(idx).y);
    }
    /**
     * Sets the auto-go state that tickWalk follows and points the player at the target at once.
     */
    private void startGo(int kindTo, int idx, String label, float tx, float ty) {
        goKind = kindTo; goIdx = idx; walking = true; walkAnnT = 1.5f;
        facing = bearingIdx(tx - px, ty - py);
        ann.say("ماشي تلقائي: " + label + "، على " + (int) distTo(tx, ty) + " متر " + DIR_NAMES[facing]
                + ". دوس امشي/قف للوقوف");
    }

    // الدخول للمبنى وتفتيشه
    public void pressEnter() {
        if (blocked()) return;
        if (phase != PH_GROUND || inside || driving) { ann.urgent("مش متاح دلوقتي"); return; }
        Building b = nearestBuilding(false);
        // The player must be within 15 units of the nearest building; arriveAtTarget stops at 12,
        // so auto-go always ends close enough.
        if (b == null || distTo(b.x, b.y) > 15) { ann.say("مفيش مبنى قريب منك"); return; }
        // Entering stops walking and resets the loot cursor to the first item.
        inside = true; insideIdx = map.buildings.indexOf(b); lootIdx = 0; walking = false;
        snd.sfx("s_door");
        // Shops announce prices and balance instead of listing loot, though their coin pile can
        // still be taken with pressTake.
        if (b.kind == BL_SHOP) {
            ann.say("دخلت " + b.name + ". تقدر تشتري قنابل (300) وإسعافات (500) ودرع (2000) بأزرار الشراء. معاك "
                    + money.balance() + " جنيه حربي");
            return;
        }
        if (b.looted || b.loot.isEmpty()) ann.say("دخلت " + b.name + ". المكان متلوت، مفيش حاجة");
        else ann.say("دخلت " + b.name + ". فيه " + b.loot.size() + " حاجة. أول حاجة: " + b.loot.get(0).describe()
                + ". دوس خد أو التالي");
    }

    /**
     * Advances the cursor and stops at the last item without wrapping.
     */
    public void pressNextLoot() {
        if (blocked()) return;
        if (!inside) { ann.urgent("لازم تكون جوه مبنى عشان تشوف اللقطات"); return; }
        Building b = map.buildings.get(insideIdx);
        if (b.loot.isEmpty()) { ann.say(b.kind == BL_SHOP ? "أنت في المتجر. استخدم أزرار الشراء" : "المكان متلوت"); return; }
        if (lootIdx + 1 < b.loot.size()) {
            lootIdx++;
            snd.sfx("s_walkie");
            ann.say("الحاجة " + (lootIdx + 1) + " من " + b.loot.size() + ": " + b.loot.get(lootIdx).describe());
        } else ann.say("خلصت اللقطة هنا. دوس خروج");
    }
    /**
     * Takes the item under the cursor, then keeps the cursor in range for the shorter list.
     */
    public void pressTake() {
        if (blocked()) return;
        if (!inside) { ann.urgent("لازم تكون جوه مبنى عشان تاخد حاجة"); return; }
        Building b = map.buildings.get(insideIdx);
        if (b.loot.isEmpty()) { ann.say(b.kind == BL_SHOP ? "مفيش لقطة هنا، بس الشراء شغال" : "مفيش حاجة هنا"); return; }
        Loot l = b.loot.remove(lootIdx);
        // Example: three items with the cursor on the last (2); after removal size is 2, so the
        // cursor moves back to 1.
        if (lootIdx >= b.loot.size()) lootIdx = Math.max(0, b.loot.size() - 1);
        snd.sfx("s_case");
        takeLoot(l);
        if (b.loot.isEmpty()) { b.looted = true; ann.say("خدت " + l.describe() + ". المكان اتلوت بالكامل. دوس خروج"); }
        else ann.say("خدت " + l.describe() + ". اللي بعده: " + b.loot.get(lootIdx).describe());
    }

    /**
     * Applies one loot item to the player's inventory.
     */
    private void takeLoot(Loot l) {
        switch (l.kind) {
            case Loot.WEAPON: pickupWeapon(l.weaponId); break;
            case Loot.AMMO:
                // Ammo is halved per filled slot with integer division: 45 rounds give 22 to each
                // filled slot, and nothing goes to an empty slot.
                for (int s = 0; s < 2; s++) if (slots[s] >= 0) reserveAmmo[s] += l.amount / 2;
                snd.sfx("s_load"); break;
            case Loot.GRENADE: grenades += l.amount; snd.sfx("s_pickup"); break;
            case Loot.MEDKIT: medkits += l.amount; snd.sfx("s_pickup"); break;
            case Loot.ARMOR: armor += l.amount; snd.sfx("s_armor"); break;
            case Loot.COINS: money.spend(-l.amount); snd.sfx("s_coins2"); break;
        }
    }

    /**
     * Fills the first empty slot, or replaces the current weapon when both are full, and switches
     * to the new weapon.
     */
    private void pickupWeapon(int wid) {
        Model.Weapon w = Model.WEAPONS.get(wid);
        int slot = slots[0] < 0 ? 0 : slots[1] < 0 ? 1 : curSlot; // فاضي أو فوق الحالي
        if (slots[slot] >= 0) ann.say("رميت " + Model.WEAPONS.get(slots[slot]).name);
        // A picked-up weapon comes with a full magazine and two more magazines in reserve,
        // replacing whatever the slot held.
        slots[slot] = wid; magAmmo[slot] = w.mag; reserveAmmo[slot] = w.mag * 2;
        curSlot = slot;
        snd.sfx("s_cock");
        ann.say("سلاحك دلوقتي: " + w.name + "، " + Model.CLS_NAMES[w.cls] + ". مخزن " + w.mag + " طلقة");
    }

    /**
     * insideIdx is read before being reset, so the exit message can name the building.
     */
    public void pressExit() {
        if (blocked()) return;
        if (!inside) { ann.urgent("أنت مش جوه مبنى"); return; }
        inside = false; Building b = map.buildings.get(insideIdx); insideIdx = -1;
        snd.sfx("s_door2");
        ann.say("خرجت من " + b.name);
    }

    // الشراء من متجر الإمدادات (بأزرار الشراء وأنت جوه المتجر)
    public void pressBuy(int item) {
        if (blocked()) return;
        if (!inside) { ann.urgent("الشراء من جوه متجر الإمدادات بس"); return; }
        Building b = map.buildings.get(insideIdx);
        if (b.kind != BL_SHOP) { ann.say("الشراء بس من متجر الإمدادات"); return; }
        // Item 0 costs 300, item 1 costs 500, and any other value is the 2000 armor.
        int price = item == 0 ? 300 : item == 1 ? 500 : 2000;
        String what = item == 0 ? "قنبلة يدوية" : item == 1 ? "حقيبة إسعاف" : "درع 50 نقطة";
        // spend returning false is treated as not enough money and nothing is given.
        if (!money.spend(price)) {
            snd.dlg("dlg_shop_poor");
            ann.urgent("فلوسك مش كفاية. معاك " + money.balance()); return;
        }
        if (item == 0) { grenades += 1; snd.sfx("s_pickup"); }
        else if (item == 1) { medkits += 1; snd.sfx("s_pickup"); }
        else { armor += 50; snd.sfx("s_armor"); }
        snd.dlg("dlg_shop_buy");
        snd.sfx("s_coins");
        ann.say("اشتريت " + what + ". باقي معاك " + money.balance() + " جنيه حربي");
    }
    /**
     * Opens the nearest untaken bag within 15 units: its weapon, its ammo split across filled
     * slots, and one grenade.
     */
    public void pressTakeBag() {
        if (blocked()) return;
        if (phase != PH_GROUND || inside) { ann.urgent("مش متاح دلوقتي"); return; }
        Bag nearest = null; float bd = Float.MAX_VALUE;
        for (Bag bg : bags) { if (bg.taken) continue; float d = distTo(bg.x, bg.y); if (d < bd) { bd = d; nearest = bg; } }
        if (nearest == null || bd > 15) { ann.say("مفيش حقيبة قريبة منك"); return; }
        nearest.taken = true; snd.sfx("s_case");
        pickupWeapon(nearest.weaponId);
        int a = nearest.ammo;
        // Ammo is split after pickupWeapon, so the new weapon's slot also gets its half.
        for (int s = 0; s < 2; s++) if (slots[s] >= 0) reserveAmmo[s] += a / 2;
        grenades += 1;
        ann.say("فتحت الحقيبة: لقيت " + Model.WEAPONS.get(nearest.weaponId).name + " وذخيرة وقنبلة");
    }

    // العربية
    public void pressBoard() {
        if (blocked()) return;
        if (phase != PH_GROUND || inside || driving) { ann.urgent("مش متاح دلوقتي"); return; }
        int idx = -1; float bd = Float.MAX_VALUE;
        for (int i = 0; i < map.vehicles.size(); i++) {
            VehSpot sp = map.vehicles.get(i); float d = distTo(sp.x, sp.y); if (d < bd) { bd = d; idx = i; }
        }
        // Boarding needs a vehicle spot within 15 units.
        if (idx < 0 || bd > 15) { ann.say("مفيش مركبة قريبة منك"); return; }
        // Switching to PH_DRIVE blocks walking, firing and building actions until
        // pressLeaveVehicle restores PH_GROUND.
        driving = true; driveSpot = idx; phase = PH_DRIVE; driveSpeed = 0;
        VehSpot sp = map.vehicles.get(idx); Model.Vehicle v = Model.VEHICLES.get(sp.vehId);
        walking = false; goKind = GO_NONE;
        snd.sfx("s_cardoor"); snd.loop(v.engineSnd, true);
        ann.urgent("ركبت " + v.name + ". سرعة أعلى وأسفل للتحكم، ولّف بالاتجاهات. دوس نزول عشان تنزل. خد بالك: مش هتقدر تضرب وانت سايق");
    }
    public void pressLeaveVehicle() {
        if (blocked()) return;
        if (!driving) { ann.urgent("أنت مش سايق مركبة"); return; }
        VehSpot sp = map.vehicles.get(driveSpot); Model.Vehicle v = Model.VEHICLES.get(sp.vehId);
        driving = false; driveSpeed = 0; phase = PH_GROUND;
        // The engine loop is stopped by the vehicle's own sound key, the same one pressBoard
        // started.
        snd.loop(v.engineSnd, false);           // يسكت الموتر فوراً
        snd.sfx("s_cardoor");
        ann.say("نزلت من " + v.name);
    }
    public void pressDriveSpeed(int delta) {
        if (blocked()) return;
        if (!driving) { ann.urgent("أنت مش سايق مركبة"); return; }
        // Gear is clamped to 0..4, which keeps the label index below valid.
        driveSpeed = Math.max(0, Math.min(4, driveSpeed + delta));
        snd.sfx("s_gear");
        String[] lab = {"وقوف", "بطيء", "وسط", "سريع", "أقصى سرعة"};
        ann.say("السرعة: " + lab[(int) driveSpeed]);
    }

    // إطلاق النار
    private static float triggerGap(Model.Weapon w) {
        // Seconds between shots per weapon class; any other class waits 0.4.
        switch (w.cls) { case Model.CLS_PISTOL: return 0.3f;
            case Model.CLS_SMG: return 0.16f; case Model.CLS_ASSAULT: return 0.18f;
            case Model.CLS_SNIPER: return 1.0f; case Model.CLS_SHOTGUN: return 0.8f;
            case Model.CLS_LMG: return 0.14f; case Model.CLS_LAUNCHER: return 1.5f; default: return 0.4f; }
    }
    /**
     * Order of checks: game state, phase, reload, trigger gap, weapon present, then ammo.
     */
    public void pressFire() {
        if (over) {
            ann.urgent("المعركة خلصت. استنى النتيجة");
            return;
        }
        if (paused) {
            ann.urgent("اللعبة واقفة. دوس استكمال الأول");
            return;
        }
        if (phase != PH_GROUND || inside || driving) {
            ann.urgent("الرماية مش متاحة دلوقتي");
            return;
        }
        if (reloading) {
            ann.urgent("لسه بتلقم...");
            return;
        }
        // Presses during the trigger gap are dropped without a message.
        if (fireCd > 0) return;
        if (slots[curSlot] < 0) {
            snd.sfx("s_empty");
            ann.urgent("معاكش سلاح! لوت سلاح من مبنى الأول");
            return;
        }
        Model.Weapon w = Model.WEAPONS.get(slots[curSlot]);
        // The gap is set before the ammo check, so dry clicks are rate-limited too.
        fireCd = triggerGap(w);
        if (magAmmo[curSlot] <= 0) {
            snd.sfx("s_empty");
            ann.urgent("المخزن فاضي! دوس تلقيم");
            return;
        }
        magAmmo[curSlot]--;
        muzzleT = 0.12f; muzzleFacing = facing;
        snd.sfx(w.snd);
        shakeT = Math.max(shakeT, 0.08f); shakeAmp = Math.max(shakeAmp, w.explosive ? 10 : 3);
        // The shot resolves at the moment of firing; there is no travel time.
        resolveShot(w);
        if (magAmmo[curSlot] == 0 && reserveAmmo[curSlot] > 0) ann.say("المخزن خلص. دوس تلقيم");
    }

    /**
     * Targets the nearest living bot within 160 units in the forward cone, then rolls accuracy and
     * damage.
     */
    private void resolveShot(Model.Weapon w) {
        // اختار أقرب بوت قدامك في مدى 160 متر
        Bot best = null; float bd = Float.MAX_VALUE; int bestRel = 8;
        for (Bot b : bots) {
            if (b.dead) continue;
            float d = distTo(b.x, b.y);
            if (d > 160) continue;
            int rel = relIdx(b.x, b.y);
            // Relative 3, 4 and 5 are behind or beside the player, leaving 0..2 and 6..7 as the
            // five-sector forward cone.
            if (rel > 2 && rel < 6) continue;          // بره المخروط الأمامي
            if (d < bd) { bd = d; best = b; bestRel = rel; }
        }
        if (best == null) {
            // مفيش هدف: الطلقة في الهوا
            tracerTo(px + dirDx(facing) * 30, py + dirDy(facing) * 30, true);
            return;
        }
        tracerTo(best.x, best.y, true);
        // دقة حسب المسافة وزاوية الهدف
        float rangeAcc = bd < 25 ? w.nearMul : bd < 70 ? w.midMul : w.farMul;
        // Relative 0 keeps full accuracy, 1 and 7 halve it, and 2 and 6 quarter it.
        float facingMul = bestRel == 0 ? 1.0f       // قدامك مباشرة: الدقة كاملة
                : bestRel <= 1 || bestRel >= 7 ? 0.5f   // قطري: نص الدقة
                : 0.25f;                            // على الجنب: ربع الدقة
        // Example: base 0.8, mid range 0.9, diagonal 0.5 gives 0.36; the cap keeps even perfect
        // shots at 97 percent.
        float acc = Math.min(0.97f, w.acc * rangeAcc * facingMul);
        if (rng.nextFloat() > acc) {
            if (annCd <= 0) { ann.say("الطلقة راحت. " + best.name + " " + relTo(best.x, best.y) + " على " + (int) bd + " متر"); annCd = 1.5f; }
            return;
        }
        boolean head = rng.nextFloat() < 0.15f;
        // A head shot adds half the base damage with integer division: 25 becomes 37.
        int dmg = w.dmg + (head ? w.dmg / 2 : 0);
        snd.sfx("s_hitconf");
        best.hp -= dmg;
        if (best.hp <= 0) killBot(best, true);
        else if (annCd <= 0) { ann.say("أصبته" + (head ? " في الراس" : "")); annCd = 1.2f; }
    }

    /**
     * Starts a timed reload; ammo moves only when finishReload runs from tick.
     */
    public void pressReload() {
        if (over) {
            ann.urgent("المعركة خلصت. استنى النتيجة");
            return;
        }
        if (paused) {
            ann.urgent("اللعبة واقفة. دوس استكمال الأول");
            return;
        }
        if (reloading) {
            ann.urgent("لسه بتلقم...");
            return;
        }
        if (phase != PH_GROUND || inside || driving) {
            ann.urgent("التلقيم مش متاح دلوقتي");
            return;
        }
        if (slots[curSlot] < 0) {
            ann.urgent("معاكش سلاح! لوت سلاح من مبنى الأول");
            return;
        }
        Model.Weapon w = Model.WEAPONS.get(slots[curSlot]);
        if (magAmmo[curSlot] >= w.mag) {
            ann.urgent("المخزن مليان");
            return;
        }
        if (reserveAmmo[curSlot] <= 0) {
            ann.urgent("مفيش ذخيرة احتياطية! لوت رصاص من المباني");
            return;
        }
        // reloadMs is in milliseconds and tick counts seconds, hence the division.
        reloading = true; reloadT = w.reloadMs / 1000f;
        snd.sfx("s_load");
        ann.urgent("بتلقم...");
    }
    /**
     * Moves as much reserve as fits into the magazine for the current slot.
     */
    private void finishReload() {
        if (slots[curSlot] < 0) return;
        Model.Weapon w = Model.WEAPONS.get(slots[curSlot]);
        // Example: magazine 30, 12 loaded, 10 in reserve: need 18, take 10, leaving 22 loaded and
        // 0 in reserve.
        int need = w.mag - magAmmo[curSlot], take = Math.min(need, reserveAmmo[curSlot]);
        magAmmo[curSlot] += take; reserveAmmo[curSlot] -= take;
        snd.sfx("s_cock");
        ann.urgent("التلقيم خلص. " + magAmmo[curSlot] + " طلقة في المخزن");
    }

    /**
     * Switching cancels a reload in progress, and no ammo moves for the cancelled reload.
     */
    public void pressSwitchWeapon() {
        if (blocked()) return;
        if (phase != PH_GROUND) { ann.urgent("تبديل السلاح مش متاح دلوقتي"); return; }
        int other = 1 - curSlot;
        if (slots[other] < 0) { ann.say("معاك سلاح واحد بس"); return; }
        curSlot = other; reloading = false;
        Model.Weapon w = Model.WEAPONS.get(slots[curSlot]);
        snd.sfx("s_cock");
        ann.say("سلاحك دلوقتي: " + w.name);
    }

    /**
     * Hits every living bot within 45 units in the forward cone for 120 each; bots start at 100
     * and the code only lowers hp, so every bot hit dies.
     */
    public void pressGrenade() {
        if (blocked()) return;
        if (phase != PH_GROUND || inside || driving) { ann.urgent("القنبلة مش متاحة دلوقتي"); return; }
        if (grenades <= 0) { ann.say("مفيش قنابل. اشتري من متجر الإمدادات أو لوت من المباني"); return; }
        grenades--;
        snd.sfx("s_whoosh");
        // ترمي قدامك بمسافة قصيرة
        int hits = 0;
        for (Bot b : bots) {
            if (b.dead) continue;
            float d = distTo(b.x, b.y);
            int rel = relIdx(b.x, b.y);
            if (d < 45 && (rel <= 2 || rel >= 6)) {
                b.hp -= 120; hits++;
                if (b.hp <= 0) killBot(b, true);
            }
        }
        snd.sfx("s_explode");
        shakeT = 0.6f; shakeAmp = 12;
        ann.say(hits > 0 ? "القنبلة ضربت " + hits + " عدو" : "القنبلة مضربتش حد");
    }

    /**
     * Heals 45 up to the cap; drive is allowed since it is numbered above ground.
     */
    public void pressMedkit() {
        if (blocked()) return;
        if (phase < PH_GROUND) { ann.urgent("الإسعاف مش متاح دلوقتي"); return; }
        if (medkits <= 0) { ann.say("مفيش إسعافات. لوت من صيدلية أو اشتري من المتجر"); return; }
        if (playerHp >= HP_MAX) { ann.say("صحتك كاملة"); return; }
        medkits--; playerHp = Math.min(HP_MAX, playerHp + 45);
        snd.sfx("s_medkit");
        ann.say("استخدمت إسعاف. صحتك " + playerHp);
    }

    /**
     * Full spoken status: health, armor, weapon ammo, items, money, kills, bots left, facing,
     * zone, then each engaged enemy.
     */
    public String statusText() {
        StringBuilder sb = new StringBuilder();
        sb.append("صحتك ").append(playerHp).append(" من 100. درع ").append(armor);
        if (slots[curSlot] >= 0) {
            Model.Weapon w = Model.WEAPONS.get(slots[curSlot]);
            sb.append(". سلاحك ").append(w.name).append(": ").append(magAmmo[curSlot]).append(" في المخزن، ")
              .append(reserveAmmo[curSlot]).append(" احتياطي");
        } else sb.append(". معاكش سلاح");
        sb.append(". قنابل ").append(grenades).append(". إسعافات ").append(medkits)
          .append(". فلوس ").append(money.balance()).append(". قتلت ").append(kills)
          .append(". باقي ").append(aliveBots()).append(" مقاتل ضدك. وشك ").append(DIR_NAMES[facing])
          .append(". مركز الأمان ").append(relTo(zx, zy)).append(" على ").append((int) distTo(zx, zy))
          .append(" متر، نطاقه ").append((int) radius).append(" متر");
        for (Bot b : bots) if (!b.dead && b.engaged) sb.append(". عدو: ").append(b.name).append(" ").append(relTo(b.x, b.y)).append(" ").append((int) distTo(b.x, b.y)).append(" متر");
        return sb.toString();
    }

    // ===== الواجهات =====
    public interface SoundSink { void sfx(String k); void loop(String k, boolean on); void dlg(String tag); long dlgDurationMs(String tag); void stopDlg(); }
    /**
     * At the call sites, say carries routine narration and urgent carries warnings, hits and
     * refused actions.
     */
    public interface Announcer { void say(String t); void urgent(String t); }
    /**
     * The spend result is read as success; pressBuy gives nothing when it is false.
     */
    public interface MoneyPort { int balance(); boolean spend(int amount); }       // مصدر فلوس واحد
    /**
     * coins and keys are the reward values computed in hurtPlayer or winMatch.
     */
    public interface Events { void onMatchEnd(boolean won, int rank, int kills, int coins, int keys); }
}
