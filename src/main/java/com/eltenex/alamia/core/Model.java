/*
 * Builds the game's fixed catalog of weapons, enemy types, vehicles, missions, ranks, medals,
 * training drills and strikes, and exposes it as public static arrays and lists. The lists are
 * declared above the static block, so they already exist when class initialization runs it and
 * fills them. Every record's id equals its position in its list, because each entry is appended in
 * id order. Integer constants such as CLS_*, VEH_* and STRIKE_* index parallel name, price and
 * rank arrays. rankForXp is the only computed lookup and maps experience points onto RANK_XP
 * thresholds.
 */
package com.eltenex.alamia.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Static definitions for the whole game: weapons, vehicles, enemy types,
 * missions, ranks and medals.
 */
public final class Model {

    /* ======================== Weapon classes ======================== */
    public static final int CLS_PISTOL = 0;
    /**
     * These values run 0 to 7 and serve both as Weapon.cls values and as indexes into CLS_NAMES,
     * so each constant must match its position there.
     */
    public static final int CLS_SMG = 1;
    public static final int CLS_ASSAULT = 2;
    public static final int CLS_SNIPER = 3;
    public static final int CLS_SHOTGUN = 4;
    public static final int CLS_LMG = 5;
    public static final int CLS_LAUNCHER = 6;
    public static final int CLS_SPECIAL = 7;

    /**
     * Holds eight labels in the same order as the CLS_* constants, so CLS_NAMES[w.cls] gives a
     * weapon's class label; a new class needs both a constant and a label at the matching index.
     */
    public static final String[] CLS_NAMES = {
            "مسدس", "رشاش خفيف", "بندقية هجومية", "بندقية قنص",
            "شوزن", "رشاش ثقيل", "قاذف صواريخ", "سلاح خاص"
    };

    /**
     * Holds one weapon's stats as final fields set once by the package-private constructor, so
     * entries can only be created inside this package and do not change after the static block
     * builds them.
     */
    public static final class Weapon {
        public final int id;
        public final String name;
        public final int cls;
        public final int dmg;          // damage per bullet
        public final float acc;        // accuracy 0..1
        /**
         * In the table, every entry with burstShots 1 has burstGapMs 0, and multi-shot entries use
         * gaps from 60 ms (minigun) up to 400 ms (SPAS-12).
         */
        public final int burstShots;   // bullets per shot (1 = single)
        public final int burstGapMs;   // for burst
        public final int mag;          // magazine size
        public final int reloadMs;
        /**
         * The three multipliers cover the near, mid and far range bands. Pistols and shotguns
         * weight near highest (shotguns 1.8 near against 0.15 far), snipers reverse that (0.7
         * near, up to 1.7 far), and the launchers use 1.0 in all three bands.
         */
        public final float nearMul;    // damage multiplier close
        public final float midMul;
        public final float farMul;
        /**
         * Only weapon id 0 has price 0. unlockRank values index RANKS, and ids 0 and 1 need rank
         * 0.
         */
        public final int price;
        public final int ammoPrice;
        public final int unlockRank;
        public final String snd;       // sound resource name (no ext)
        /**
         * True only for ids 43 to 47: the four launchers and the M79. The M134 minigun (id 48) is
         * false.
         */
        public final boolean explosive;

        /**
         * Arguments are positional, with many adjacent ints and floats, so swapping two of the
         * same type still compiles. For example, mag and reload are both int, and exchanging them
         * yields a 1400-round magazine with a 7 ms reload.
         */
        Weapon(int id, String name, int cls, int dmg, float acc, int b, int gap,
               int mag, int reload, float near, float mid, float far,
               int price, int ammoPrice, int rank, String snd, boolean explosive) {
            this.id = id; this.name = name; this.cls = cls; this.dmg = dmg; this.acc = acc;
            this.burstShots = b; this.burstGapMs = gap; this.mag = mag; this.reloadMs = reload;
            this.nearMul = near; this.midMul = mid; this.farMul = far;
            this.price = price; this.ammoPrice = ammoPrice; this.unlockRank = rank;
            this.snd = snd; this.explosive = explosive;
        }
    }

    /**
     * After the static block this holds 50 entries with ids 0 to 49, each at the index equal to
     * its id.
     */
    public static final List<Weapon> WEAPONS = new ArrayList<>();

    /* ======================== Enemy types ======================== */
    public static final class EnemyType {
        /**
         * id equals the enemy's index in ENEMIES, and Mission.enemyPool refers to enemies by this
         * id.
         */
        public final int id;
        public final String name;
        public final int hp;
        public final int dmg;
        public final float acc;
        public final float speed;     // movement speed
        public final float fireGap;   // time between shots
        public final float size;
        public final int reward;
        public final int xp;
        /**
         * In the table, vehicle is true for ids 14 to 17 and flying for ids 11 to 13 and 17, so
         * the attack helicopter (17) is both. heavyOnly is true for id 10 and ids 14 to 17, which
         * is every vehicle enemy plus the heavy-armor soldier.
         */
        public final boolean vehicle;        // vehicle-type enemy
        public final boolean flying;         // aerial target
        public final boolean heavyOnly;

        EnemyType(int id, String name, int hp, int dmg, float acc, float speed,
                  float fireGap, float size, int reward, int xp,
                  boolean vehicle, boolean flying, boolean heavyOnly) {
            this.id = id; this.name = name; this.hp = hp; this.dmg = dmg; this.acc = acc;
            this.speed = speed; this.fireGap = fireGap; this.size = size;
            this.reward = reward; this.xp = xp;
            this.vehicle = vehicle; this.flying = flying; this.heavyOnly = heavyOnly;
        }
    }

    /**
     * Filled with 20 entries, ids 0 to 19, in index order.
     */
    public static final List<EnemyType> ENEMIES = new ArrayList<>();

    /* ======================== Vehicles ======================== */
    public static final int VEH_CAR = 0;
    /**
     * These values appear as Vehicle.kind and as Mission.vehicleMission. In a mission, -1 means
     * the mission uses no vehicle.
     */
    public static final int VEH_MOTO = 1;
    public static final int VEH_JET = 2;

    /**
     * The table groups vehicles by kind: ids 0 to 4 are VEH_CAR, 5 to 7 are VEH_MOTO, and 8 to 11
     * are VEH_JET. Id 11 is a helicopter entered with the jet kind but its own engine sound name.
     */
    public static final class Vehicle {
        public final int id;
        public final String name;
        public final int kind;
        public final int armor;
        public final float speed;
        public final float handling;
        public final int gunDmg;
        public final int price;
        public final int unlockRank;
        public final String engineSnd;

        Vehicle(int id, String name, int kind, int armor, float speed, float handling,
                int gunDmg, int price, int rank, String engineSnd) {
            this.id = id; this.name = name; this.kind = kind; this.armor = armor;
            this.speed = speed; this.handling = handling; this.gunDmg = gunDmg;
            this.price = price; this.unlockRank = rank; this.engineSnd = engineSnd;
        }
    }

    /**
     * Filled with 12 entries, ids 0 to 11, in index order.
     */
    public static final List<Vehicle> VEHICLES = new ArrayList<>();

    /* ======================== Missions ======================== */
    public static final String[] FRONTS = {
            "صحراء الرمال الحمراء", "ميناء الصقر", "مدينة الأبراج",
            "جبال العاصفة", "مدينة الثلج", "غابة الصدى",
            "جزيرة البركان", "معقل الفولاذ"
    };

    /**
     * Mission entries are not listed one by one. The nested loop in the static block builds all 24
     * from the pools, mnames and dlgs tables plus formulas on front and slot.
     */
    public static final class Mission {
        public final int id;
        public final int front;
        /**
         * The loop sets index to 0, 1 or 2, and boss is true exactly when index is 2.
         */
        public final int index;        // within front 0..2
        public final String name;
        public final String briefDlg; // briefing dialogue id
        public final int waves;
        public final int killTarget;
        public final int baseReward;
        /**
         * The loop passes a row of the pools table here and stores it as given.
         */
        public final int[] enemyPool;  // enemy type ids used
        public final boolean boss;
        /**
         * Stays -1 for every mission except three: front 1 slot 2 uses VEH_CAR, front 5 slot 2
         * uses VEH_MOTO, and front 7 slot 1 uses VEH_JET.
         */
        public final int vehicleMission; // -1, or vehicle kind used in the mission

        Mission(int id, int front, int index, String name, String dlg, int waves,
                int killTarget, int reward, int[] pool, boolean boss, int vehMission) {
            this.id = id; this.front = front; this.index = index; this.name = name;
            this.briefDlg = dlg; this.waves = waves; this.killTarget = killTarget;
            this.baseReward = reward; this.enemyPool = pool; this.boss = boss;
            this.vehicleMission = vehMission;
        }
    }

    /**
     * Ends with 24 entries whose id equals front*3+index; for example, front 2 slot 1 is id 7 at
     * MISSIONS index 7.
     */
    public static final List<Mission> MISSIONS = new ArrayList<>();

    /* ======================== Ranks ======================== */
    public static final String[] RANKS = {
            "جندي", "جندي أول", "عريف", "رقيب", "رقيب أول", "مساعد",
            "مساعد أول", "ملازم", "ملازم أول", "نقيب", "رائد",
            "مقدم", "عقيد", "عميد", "لواء", "فريق", "فريق أول",
            "مشير", "مشير أول", "قائد التحالف"
    };
    /**
     * Runs parallel to RANKS, with 20 strictly ascending thresholds; entry i is the minimum XP for
     * RANKS[i]. The first threshold is 0, so a player with 0 XP holds rank 0.
     */
    public static final int[] RANK_XP = {
            0, 100, 300, 600, 1000, 1600, 2400, 3400, 4600, 6000,
            7800, 10000, 13000, 17000, 22000, 28000, 36000, 46000, 60000, 80000
    };

    /**
     * Checks every threshold without stopping early and keeps the last index whose threshold xp
     * meets. Because the table ascends, that index is the highest rank reached. For example, 650
     * XP passes 0, 100, 300 and 600 but fails 1000, giving 3. Any value of 80000 or more gives 19.
     * A negative xp fails even the 0 threshold, so r keeps its starting 0.
     */
    public static int rankForXp(int xp) {
        int r = 0;
        for (int i = 0; i < RANK_XP.length; i++) if (xp >= RANK_XP[i]) r = i;
        return r;
    }

    /* ======================== Medals ======================== */
    public static final class Medal {
        /**
         * Stores only an id, name and description, with no unlock condition. id equals the medal's
         * index in MEDALS.
         */
        public final int id;
        public final String name;
        public final String desc;
        Medal(int id, String name, String desc) { this.id = id; this.name = name; this.desc = desc; }
    }
    /**
     * Filled with 30 entries, ids 0 to 29.
     */
    public static final List<Medal> MEDALS = new ArrayList<>();

    /* ======================== Training ======================== */
    public static final String[] TRAIN_NAMES = {
            "تدريب الرماية", "تدريب التلقيم", "تدريب القنابل",
            "تدريب رد الفعل", "تدريب التمييز", "تدريب التحمل"
    };
    /**
     * Runs parallel to TRAIN_NAMES with six entries, so the same index gives a drill's label and
     * its dialogue id.
     */
    public static final String[] TRAIN_DLG = {
            "dlg_train_range", "dlg_train_reload", "dlg_train_grenade",
            "dlg_train_reaction", "dlg_train_ident", "dlg_train_endur"
    };

    /* ======================== Air strikes ======================== */
    public static final int STRIKE_AIR = 0;
    /**
     * STRIKE_* values 0 to 2 index three parallel arrays: STRIKE_NAMES, STRIKE_PRICE and
     * STRIKE_UNLOCK_RANK. For example, STRIKE_MISSILE reads price 15000 and needs rank 5.
     */
    public static final int STRIKE_MISSILE = 1;
    public static final int STRIKE_NUKE = 2;
    public static final String[] STRIKE_NAMES = {
            "ضربة جوية", "هجوم صاروخي", "الضربة النووية"
    };
    public static final int[] STRIKE_PRICE = {5000, 15000, 100000};
    /**
     * These values index RANKS, so all three strikes unlock within the 20-rank range.
     */
    public static final int[] STRIKE_UNLOCK_RANK = {2, 5, 9};

    static {
        /* ---------- Weapons ---------- */
        // pistols
        WEAPONS.add(new Weapon(0, "كولت 1911", CLS_PISTOL, 26, 0.82f, 1, 0, 7, 1400, 1.2f, 1.0f, 0.6f, 0, 200, 0, "w_1911", false));
        // Each add appends at the position equal to its id, so the rows must stay in id order.
        // Reading the constructor order, this row gives 24 damage, 0.84 accuracy, a 2-shot burst
        // 130 ms apart, a 17-round magazine, 1300 ms reload, price 1500, ammo price 220 and unlock
        // rank 0.
        WEAPONS.add(new Weapon(1, "جلوك 17", CLS_PISTOL, 24, 0.84f, 2, 130, 17, 1300, 1.2f, 1.0f, 0.6f, 1500, 220, 0, "w_walther", false));
        WEAPONS.add(new Weapon(2, "بيريتا 92", CLS_PISTOL, 25, 0.83f, 2, 140, 15, 1350, 1.2f, 1.0f, 0.6f, 1800, 220, 1, "w_bersa", false));
        WEAPONS.add(new Weapon(3, "والتر PPQ", CLS_PISTOL, 27, 0.85f, 2, 130, 15, 1250, 1.2f, 1.0f, 0.65f, 2400, 240, 2, "w_walther", false));
        WEAPONS.add(new Weapon(4, "CZ 75", CLS_PISTOL, 26, 0.84f, 2, 135, 16, 1300, 1.2f, 1.0f, 0.6f, 3000, 240, 3, "w_1911", false));
        WEAPONS.add(new Weapon(5, "مسدس محوري S&W", CLS_PISTOL, 34, 0.80f, 1, 0, 6, 1800, 1.3f, 1.0f, 0.5f, 4200, 300, 4, "w_sw", false));
        WEAPONS.add(new Weapon(6, "روجر مارك 3", CLS_PISTOL, 22, 0.88f, 2, 120, 10, 1100, 1.15f, 1.0f, 0.7f, 5000, 260, 5, "w_ruger", false));
        WEAPONS.add(new Weapon(7, "ديزرت إيجل", CLS_PISTOL, 48, 0.78f, 1, 0, 7, 1900, 1.35f, 1.1f, 0.7f, 9000, 420, 7, "w_magnum", false));
        // SMG
        WEAPONS.add(new Weapon(8, "بيريتا M12", CLS_SMG, 20, 0.76f, 3, 95, 32, 1700, 1.3f, 0.9f, 0.4f, 6000, 350, 2, "w_beretta", false));
        WEAPONS.add(new Weapon(9, "MP5", CLS_SMG, 22, 0.78f, 3, 90, 30, 1600, 1.3f, 0.9f, 0.4f, 8000, 380, 3, "w_beretta", false));
        WEAPONS.add(new Weapon(10, "عوزي", CLS_SMG, 21, 0.75f, 4, 90, 32, 1500, 1.3f, 0.85f, 0.35f, 9500, 380, 4, "w_carl", false));
        WEAPONS.add(new Weapon(11, "كارل جوستاف M45", CLS_SMG, 24, 0.77f, 4, 100, 36, 1700, 1.3f, 0.9f, 0.4f, 11000, 400, 5, "w_carl", false));
        WEAPONS.add(new Weapon(12, "PPSh-41", CLS_SMG, 19, 0.72f, 5, 80, 71, 1500, 1.35f, 0.8f, 0.3f, 13000, 420, 6, "w_ppsh", false));
        WEAPONS.add(new Weapon(13, "تومسون M1928", CLS_SMG, 26, 0.74f, 4, 95, 30, 1800, 1.3f, 0.9f, 0.4f, 15000, 450, 7, "w_carl", false));
        WEAPONS.add(new Weapon(14, "P90", CLS_SMG, 23, 0.79f, 4, 85, 50, 1400, 1.3f, 0.95f, 0.45f, 18000, 480, 8, "w_beretta", false));
        // rifles
        WEAPONS.add(new Weapon(15, "كلاشنكوف AK-47", CLS_ASSAULT, 34, 0.74f, 3, 110, 30, 2100, 1.15f, 1.05f, 0.7f, 12000, 450, 3, "w_ak", false));
        WEAPONS.add(new Weapon(16, "M16", CLS_ASSAULT, 32, 0.79f, 3, 100, 30, 1900, 1.1f, 1.1f, 0.75f, 14000, 450, 4, "w_ar15", false));
        WEAPONS.add(new Weapon(17, "SKS", CLS_ASSAULT, 40, 0.78f, 1, 0, 10, 1900, 1.1f, 1.15f, 0.8f, 16000, 500, 5, "w_sks", false));
        WEAPONS.add(new Weapon(18, "M4", CLS_ASSAULT, 33, 0.80f, 3, 100, 30, 1800, 1.1f, 1.1f, 0.75f, 19000, 500, 6, "w_ar15", false));
        WEAPONS.add(new Weapon(19, "FN FAL", CLS_ASSAULT, 42, 0.76f, 2, 130, 20, 2100, 1.05f, 1.15f, 0.85f, 23000, 550, 7, "w_sks", false));
        WEAPONS.add(new Weapon(20, "جاليل", CLS_ASSAULT, 36, 0.77f, 3, 105, 35, 2000, 1.1f, 1.1f, 0.75f, 26000, 550, 8, "w_ak", false));
        WEAPONS.add(new Weapon(21, "G36", CLS_ASSAULT, 34, 0.81f, 3, 100, 30, 1700, 1.1f, 1.1f, 0.8f, 30000, 600, 9, "w_ar15", false));
        WEAPONS.add(new Weapon(22, "AUG", CLS_ASSAULT, 35, 0.82f, 3, 95, 30, 1700, 1.1f, 1.15f, 0.8f, 34000, 650, 10, "w_ar15", false));
        WEAPONS.add(new Weapon(23, "FAMAS", CLS_ASSAULT, 30, 0.78f, 4, 85, 25, 1600, 1.05f, 1.05f, 0.7f, 38000, 650, 11, "w_ar15", false));
        // sniper
        WEAPONS.add(new Weapon(24, "موزين ناجانت", CLS_SNIPER, 90, 0.90f, 1, 0, 5, 2800, 0.7f, 1.2f, 1.5f, 15000, 600, 4, "w_mosin", false));
        WEAPONS.add(new Weapon(25, "أريساكا", CLS_SNIPER, 85, 0.89f, 1, 0, 5, 2700, 0.7f, 1.2f, 1.45f, 17000, 600, 5, "w_arisaka", false));
        WEAPONS.add(new Weapon(26, "دراجونوف SVD", CLS_SNIPER, 75, 0.90f, 2, 300, 10, 2400, 0.75f, 1.2f, 1.5f, 28000, 700, 6, "w_savage", false));
        WEAPONS.add(new Weapon(27, "تيكا T3", CLS_SNIPER, 95, 0.92f, 1, 0, 5, 2600, 0.7f, 1.25f, 1.55f, 34000, 750, 8, "w_tikka", false));
        WEAPONS.add(new Weapon(28, "سافاج 300", CLS_SNIPER, 100, 0.91f, 1, 0, 5, 2700, 0.7f, 1.25f, 1.55f, 40000, 800, 9, "w_savage", false));
        WEAPONS.add(new Weapon(29, "M24", CLS_SNIPER, 105, 0.93f, 1, 0, 5, 2600, 0.7f, 1.25f, 1.6f, 48000, 850, 10, "w_mosin", false));
        WEAPONS.add(new Weapon(30, "باريت M82", CLS_SNIPER, 160, 0.88f, 1, 0, 5, 3200, 0.8f, 1.3f, 1.7f, 80000, 1200, 12, "w_mosin", false));
        // shotgun
        WEAPONS.add(new Weapon(31, "موسبرج 500", CLS_SHOTGUN, 70, 0.85f, 1, 0, 6, 2600, 1.8f, 0.7f, 0.15f, 9000, 400, 3, "w_mossberg", false));
        WEAPONS.add(new Weapon(32, "نوفا", CLS_SHOTGUN, 72, 0.85f, 1, 0, 6, 2500, 1.8f, 0.7f, 0.15f, 12000, 420, 4, "w_nova", false));
        WEAPONS.add(new Weapon(33, "موديل 12", CLS_SHOTGUN, 68, 0.86f, 1, 0, 6, 2400, 1.75f, 0.7f, 0.15f, 14000, 440, 5, "w_model12", false));
        WEAPONS.add(new Weapon(34, "وينشستر 1897", CLS_SHOTGUN, 75, 0.85f, 1, 0, 5, 2500, 1.8f, 0.7f, 0.15f, 17000, 460, 6, "w_winch", false));
        WEAPONS.add(new Weapon(35, "SPAS-12", CLS_SHOTGUN, 70, 0.84f, 2, 400, 8, 2300, 1.75f, 0.7f, 0.15f, 24000, 520, 8, "w_mossberg", false));
        WEAPONS.add(new Weapon(36, "سايجا-12", CLS_SHOTGUN, 66, 0.83f, 3, 350, 10, 2200, 1.7f, 0.7f, 0.15f, 32000, 580, 10, "w_nova", false));
        // LMG
        WEAPONS.add(new Weapon(37, "RPK", CLS_LMG, 30, 0.72f, 5, 90, 40, 3200, 1.05f, 1.0f, 0.6f, 26000, 600, 6, "w_akb", false));
        WEAPONS.add(new Weapon(38, "PKM", CLS_LMG, 34, 0.73f, 5, 90, 100, 4000, 1.05f, 1.05f, 0.65f, 36000, 700, 8, "w_akb", false));
        WEAPONS.add(new Weapon(39, "M249 ساو", CLS_LMG, 28, 0.74f, 6, 85, 100, 3800, 1.0f, 1.0f, 0.6f, 44000, 750, 9, "w_ar15b", false));
        WEAPONS.add(new Weapon(40, "M60", CLS_LMG, 36, 0.72f, 5, 95, 100, 4200, 1.05f, 1.05f, 0.65f, 52000, 800, 10, "w_akb", false));
        WEAPONS.add(new Weapon(41, "MG3", CLS_LMG, 32, 0.73f, 7, 75, 100, 4000, 1.0f, 1.0f, 0.6f, 64000, 900, 11, "w_ppshb", false));
        WEAPONS.add(new Weapon(42, "برن", CLS_LMG, 38, 0.75f, 4, 110, 30, 3000, 1.1f, 1.05f, 0.65f, 30000, 650, 7, "w_sksb", false));
        // launchers / special
        WEAPONS.add(new Weapon(43, "RPG-7", CLS_LAUNCHER, 400, 0.95f, 1, 0, 1, 4000, 1.0f, 1.0f, 1.0f, 50000, 3000, 5, "w_rpg", true));
        WEAPONS.add(new Weapon(44, "M72 LAW", CLS_LAUNCHER, 350, 0.93f, 1, 0, 1, 3500, 1.0f, 1.0f, 1.0f, 42000, 2600, 6, "w_rpg", true));
        WEAPONS.add(new Weapon(45, "كارل جوستاف RCL", CLS_LAUNCHER, 450, 0.95f, 1, 0, 1, 4200, 1.0f, 1.0f, 1.0f, 70000, 3600, 9, "w_rpg", true));
        WEAPONS.add(new Weapon(46, "FGM-148 جافلين", CLS_LAUNCHER, 600, 0.99f, 1, 0, 1, 5000, 1.0f, 1.0f, 1.0f, 120000, 5000, 12, "w_rpg", true));
        WEAPONS.add(new Weapon(47, "M79 قاذف قنابل", CLS_SPECIAL, 250, 0.90f, 1, 0, 1, 3000, 1.2f, 1.0f, 0.6f, 60000, 2200, 8, "w_m79", true));
        // Has the largest burst (10 shots, 60 ms apart) and the largest magazine (200), but it is
        // not explosive.
        WEAPONS.add(new Weapon(48, "ميني جن M134", CLS_SPECIAL, 26, 0.70f, 10, 60, 200, 6000, 1.0f, 0.95f, 0.5f, 150000, 1500, 13, "w_ppshb", false));
        WEAPONS.add(new Weapon(49, "مارلين 336", CLS_SPECIAL, 60, 0.86f, 1, 0, 8, 2200, 1.0f, 1.2f, 0.9f, 20000, 500, 5, "w_marlin", false));

        /* ---------- Enemies ---------- */
        ENEMIES.add(new EnemyType(0, "جندي مشاة", 40, 8, 0.35f, 2.2f, 3.5f, 1.0f, 100, 10, false, false, false));
        // Rows follow the constructor order: hp, dmg, acc, speed, fireGap, size, reward, xp, then
        // the vehicle, flying and heavyOnly flags. Ids run 0 to 19 in order.
        ENEMIES.add(new EnemyType(1, "جندي هجومي", 55, 11, 0.42f, 2.8f, 3.0f, 1.0f, 140, 14, false, false, false));
        ENEMIES.add(new EnemyType(2, "مقاتل سريع", 35, 9, 0.38f, 4.2f, 2.8f, 0.9f, 160, 15, false, false, false));
        ENEMIES.add(new EnemyType(3, "جندي مدرع", 110, 12, 0.40f, 1.6f, 3.4f, 1.1f, 220, 22, false, false, false));
        ENEMIES.add(new EnemyType(4, "قناص", 50, 22, 0.75f, 1.2f, 6.0f, 1.0f, 260, 26, false, false, false));
        ENEMIES.add(new EnemyType(5, "حامل قاذفة", 60, 30, 0.55f, 1.8f, 8.0f, 1.0f, 300, 30, false, false, false));
        ENEMIES.add(new EnemyType(6, "جندي بقنابل", 45, 18, 0.50f, 2.4f, 5.5f, 1.0f, 200, 20, false, false, false));
        ENEMIES.add(new EnemyType(7, "ضابط فولاذ", 90, 14, 0.50f, 2.0f, 3.2f, 1.0f, 280, 28, false, false, false));
        ENEMIES.add(new EnemyType(8, "جندي نخبة", 130, 16, 0.55f, 2.6f, 2.6f, 1.0f, 380, 38, false, false, false));
        ENEMIES.add(new EnemyType(9, "قناص نخبة", 80, 30, 0.85f, 1.4f, 5.5f, 1.0f, 450, 45, false, false, false));
        ENEMIES.add(new EnemyType(10, "جندي درع ثقيل", 220, 15, 0.45f, 1.1f, 3.0f, 1.2f, 500, 50, false, false, true));
        // This drone has 0 damage and 0.0 accuracy, unlike every other entry.
        ENEMIES.add(new EnemyType(11, "درون استطلاع", 25, 0, 0.0f, 5.0f, 99f, 0.8f, 120, 12, false, true, false));
        ENEMIES.add(new EnemyType(12, "درون هجومي", 45, 10, 0.45f, 4.5f, 3.0f, 0.85f, 240, 24, false, true, false));
        ENEMIES.add(new EnemyType(13, "درون قاصف", 60, 25, 0.55f, 3.5f, 6.0f, 0.9f, 350, 35, false, true, false));
        ENEMIES.add(new EnemyType(14, "مدرعة ناقلة جنود", 500, 18, 0.40f, 1.5f, 4.0f, 1.6f, 800, 80, true, false, true));
        ENEMIES.add(new EnemyType(15, "دبابة فولاذ", 900, 35, 0.55f, 1.0f, 7.0f, 2.0f, 1500, 150, true, false, true));
        ENEMIES.add(new EnemyType(16, "دبابة حربية ثقيلة", 1400, 45, 0.60f, 0.8f, 6.5f, 2.2f, 2400, 240, true, false, true));
        ENEMIES.add(new EnemyType(17, "هليكوبتر هجومية", 700, 25, 0.50f, 3.0f, 4.5f, 1.8f, 1800, 180, true, true, true));
        ENEMIES.add(new EnemyType(18, "زعيم مرتزقة", 600, 20, 0.60f, 2.2f, 2.4f, 1.2f, 3000, 300, false, false, false));
        // Has the largest hp in the table (2500) and the largest reward (10000) and xp (1000).
        ENEMIES.add(new EnemyType(19, "قائد الفولاذ", 2500, 28, 0.65f, 1.5f, 2.2f, 1.4f, 10000, 1000, false, false, false));

        /* ---------- Vehicles ---------- */
        VEHICLES.add(new Vehicle(0, "جيب عسكري", VEH_CAR, 120, 0.70f, 0.80f, 20, 8000, 3, "e_car"));
        // Rows follow the constructor order: kind, armor, speed, handling, gunDmg, price, unlock
        // rank, then engine sound name.
        VEHICLES.add(new Vehicle(1, "عربية مصفحة", VEH_CAR, 200, 0.55f, 0.60f, 25, 20000, 5, "e_diesel"));
        VEHICLES.add(new Vehicle(2, "هامر حربي", VEH_CAR, 160, 0.75f, 0.75f, 28, 30000, 7, "e_car"));
        VEHICLES.add(new Vehicle(3, "شاحنة إمداد مدرعة", VEH_CAR, 260, 0.45f, 0.50f, 30, 45000, 9, "e_diesel"));
        VEHICLES.add(new Vehicle(4, "عربية سباق مدرعة", VEH_CAR, 100, 0.95f, 0.90f, 22, 60000, 11, "e_cobra"));
        VEHICLES.add(new Vehicle(5, "موتوسيكل استطلاع", VEH_MOTO, 50, 0.90f, 1.00f, 15, 10000, 4, "e_moto"));
        VEHICLES.add(new Vehicle(6, "موتوسيكل هجومي", VEH_MOTO, 70, 1.00f, 1.00f, 20, 25000, 6, "e_moto"));
        VEHICLES.add(new Vehicle(7, "موتوسيكل حرب ثقيل", VEH_MOTO, 110, 0.85f, 0.85f, 24, 50000, 9, "e_moto"));
        VEHICLES.add(new Vehicle(8, "مقاتلة صقر", VEH_JET, 150, 0.80f, 0.80f, 40, 80000, 10, "e_jet"));
        VEHICLES.add(new Vehicle(9, "مقاتلة برق", VEH_JET, 130, 1.00f, 0.95f, 45, 120000, 12, "e_jet"));
        VEHICLES.add(new Vehicle(10, "قاذفة رعد", VEH_JET, 220, 0.65f, 0.60f, 60, 180000, 14, "e_jet"));
        VEHICLES.add(new Vehicle(11, "هليكوبتر أباتشي وهمية", VEH_JET, 180, 0.60f, 0.70f, 50, 150000, 13, "e_heli"));

        /* ---------- Missions (24) ---------- */
        int[][] pools = {
                {0, 1}, {0, 1, 2}, {0, 1, 2, 4}, {0, 1, 2, 6}, {1, 2, 3, 6}, {1, 2, 3, 4, 6},
                {1, 2, 3, 4, 5}, {2, 3, 4, 5, 7}, {2, 3, 4, 5, 6, 7}, {3, 4, 5, 7, 8},
                {3, 4, 5, 7, 8, 12}, {3, 4, 5, 7, 8, 11, 12}, {4, 5, 7, 8, 9}, {4, 5, 7, 8, 9, 13},
                {5, 7, 8, 9, 13, 14}, {5, 7, 8, 9, 10, 12}, {7, 8, 9, 10, 12, 13}, {8, 9, 10, 12, 13, 16},
                {8, 9, 10, 11, 13, 14}, {9, 10, 11, 13, 14, 16}, {9, 10, 11, 13, 14, 15, 16},
                {8, 9, 10, 11, 13, 14, 16}, {9, 10, 11, 13, 14, 15, 16, 17}, {8, 9, 10, 11, 13, 14, 15, 16, 18}
        };
        // Has eight rows in FRONTS order and three columns, one per mission slot. The loop reads
        // mnames[f][i].
        String[][] mnames = {
                {"الثغرة الأولى", "خط الدفاع", "حامي الرمال"},
                {"إنزال الميناء", "السيطرة على الرصيف", "قافلة الإمداد"},
                {"شوارع النار", "مطاردة القناصة", "قلب الأبراج"},
                {"صدى الجبال", "مدفعية القمم", "عاصفة الفولاذ"},
                {"البرودة والنار", "قطع الإمداد", "دبابات الثلج"},
                {"أشجار تتكلم", "كمين الغابة", "غارة الدراجات"},
                {"رمال وحمم", "آخر القواعد", "حصن الجزيرة"},
                {"الاقتحام الكبير", "أبواب المعقل", "عرش الفولاذ"}
        };
        // Has the same 8 by 3 shape as mnames. The vehicle-mission dialogue ids sit in exactly the
        // cells the loop marks with a vehicle kind: [1][2] car, [5][2] moto and [7][1] jet.
        String[][] dlgs = {
                {"dlg_brief1a", "dlg_brief1b", "dlg_brief1b"},
                {"dlg_brief2a", "dlg_brief2b", "dlg_vmission_car"},
                {"dlg_brief3a", "dlg_brief3b", "dlg_brief3b"},
                {"dlg_brief4a", "dlg_brief4b", "dlg_brief4b"},
                {"dlg_brief5a", "dlg_brief5b", "dlg_brief5b"},
                {"dlg_brief6a", "dlg_brief6b", "dlg_vmission_moto"},
                {"dlg_brief7a", "dlg_brief7b", "dlg_brief7b"},
                {"dlg_brief8a", "dlg_vmission_jet", "dlg_brief8b"}
        };
        // Increments once per mission in loop order, which makes each mission's id equal to f*3+i.
        int mid = 0;
        // The bounds 8 and 3 are hard-coded. They must match the 8 by 3 shape of mnames and dlgs
        // and the 24 rows of pools, or the loop throws ArrayIndexOutOfBoundsException.
        for (int f = 0; f < 8; f++) {
            for (int i = 0; i < 3; i++) {
                boolean boss = (i == 2);
                int vm = -1;
                // Front 1 slot 2 is both a boss mission and the car mission, because boss is set
                // from the slot alone.
                if (f == 1 && i == 2) vm = VEH_CAR;
                if (f == 5 && i == 2) vm = VEH_MOTO;
                if (f == 7 && i == 1) vm = VEH_JET;
                // Waves, kills and reward grow linearly with front and slot. At f=0, i=0 they are
                // 3 waves, 8 kills and reward 800. At f=7, i=2 they are 12 waves, 8+21+8=37 kills
                // and 800+5600+600=7000 reward.
                int waves = 3 + f + i;
                int kills = 8 + f * 3 + i * 4;
                // pools[f*3+i] picks the pool row in mission order; for example, f=3, i=1 takes
                // pools[10] = {3, 4, 5, 7, 8, 12}. Pool entries are ENEMIES ids, and the highest
                // used is 18.
                MISSIONS.add(new Mission(mid++, f, i, mnames[f][i], dlgs[f][i], waves, kills,
                        800 + f * 800 + i * 300, pools[f * 3 + i], boss, vm));
            }
        }

        /* ---------- Medals ---------- */
        String[][] medals = {
                {"أول دم", "أول عدو تقتله في الحرب"},
                {"محارب المائة", "100 قتيل"},
                {"سفاح الخمسمائة", "500 قتيل"},
                {"أسطورة الألف", "1000 قتيل"},
                {"أول نصر", "أول مهمة تكملها"},
                {"محرر الجبهة", "إنهاء كل مهام جبهة كاملة"},
                {"محرر العالم", "إنهاء الحملة كاملة"},
                {"صائد الرؤوس", "50 قتيل بالرأس"},
                {"النجاة المستحيلة", "تكسب معركة بصحة أقل من 10%"},
                {"الصامد", "أكمل المستوى الخامس من تدريب التحمل"},
                {"جامع الأسلحة", "تملك 10 أسلحة"},
                {"ترسانة كاملة", "تملك كل الأسلحة"},
                {"أول عجلات", "تشتري أول مركبة"},
                {"الجراج الكامل", "تملك كل المركبات"},
                {"مليونير الحرب", "تجمع مليون جنيه حربي"},
                {"صديق الطيران", "تطلب 10 ضربات جوية"},
                {"القرار النووي", "تستخدم الضربة النووية أول مرة"},
                {"خريج الأكاديمية", "تكمل كل التدريبات"},
                {"نجم الأكاديمية", "3 نجوم في كل مستوى تدريب"},
                {"قاتل الدبابات", "تدمر 10 دبابات"},
                {"صائد الطيارات", "تسقط 10 هليكوبتر"},
                {"مطارد الدرونات", "تدمر 100 درون"},
                {"القمصان البيض", "تكسب معركة بدون إصابة"},
                {"سلسلة النار", "20 قتيل متتالي بدون ما يصاب"},
                {"الثبات", "تكمل 10 مهام"},
                {"المحترف", "تكمل 20 مهمة"},
                {"كل المهام", "تكمل كل مهام الحملة"},
                {"رجل الترقيات", "توصل لرتبة عقيد"},
                {"المشير", "توصل لرتبة مشير"},
                {"قائد التحالف", "توصل لأعلى رتبة"}
        };
        // The loop takes the id from the row index, the name from column 0 and the description
        // from column 1, so reordering rows changes medal ids.
        for (int i = 0; i < medals.length; i++) {
            MEDALS.add(new Medal(i, medals[i][0], medals[i][1]));
        }
    }
}
