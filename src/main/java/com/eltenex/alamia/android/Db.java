/*
 * Keeps the game's saved data in a local SQLite file: catalogue tables for weapons, enemies,
 * vehicles, missions, ranks and medals, a text key/value profile and a table of numeric counters.
 * onCreate builds every table once and seeds it from the static Model arrays, together with the
 * starting profile values. The public methods are small synchronous queries and updates. Each one
 * catches every error and then either does nothing or returns the default the caller passed, or 0,
 * false or an empty result, so database failures never reach game code.
 */
package com.eltenex.alamia.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eltenex.alamia.core.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves all callers; SQLiteOpenHelper opens the database lazily on the first
 * getReadableDatabase or getWritableDatabase call.
 */
public class Db extends SQLiteOpenHelper {

    /**
     * Schema version 1; SQLiteOpenHelper calls onCreate only when this file does not exist yet.
     */
    public Db(Context c) { super(c, "ww3.db", null, 1); }

    /**
     * Catalogue rows take their ids from the Model entries, so ids passed to the lookup methods
     * below must match those entries.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE weapons(id INTEGER PRIMARY KEY, name TEXT, cls INTEGER, "
                + "dmg INTEGER, acc REAL, mag INTEGER, price INTEGER, owned INTEGER DEFAULT 0, "
                + "level INTEGER DEFAULT 1, kills INTEGER DEFAULT 0, shots INTEGER DEFAULT 0, hits INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE enemies(id INTEGER PRIMARY KEY, name TEXT, hp INTEGER, "
                + "dmg INTEGER, reward INTEGER, killed INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE vehicles(id INTEGER PRIMARY KEY, name TEXT, kind INTEGER, "
                + "armor INTEGER, price INTEGER, owned INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE missions(id INTEGER PRIMARY KEY, front INTEGER, idx INTEGER, "
                + "name TEXT, done INTEGER DEFAULT 0, best INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE ranks(id INTEGER PRIMARY KEY, name TEXT, xp INTEGER)");
        db.execSQL("CREATE TABLE medals(id INTEGER PRIMARY KEY, name TEXT, dsc TEXT, got INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE profile(k TEXT PRIMARY KEY, v TEXT)");
        db.execSQL("CREATE TABLE stats(k TEXT PRIMARY KEY, v INTEGER DEFAULT 0)");
        // seed static rows
        for (Model.Weapon w : Model.WEAPONS) {
            ContentValues v = new ContentValues();
            v.put("id", w.id); v.put("name", w.name); v.put("cls", w.cls); v.put("dmg", w.dmg);
            v.put("acc", w.acc); v.put("mag", w.mag); v.put("price", w.price);
            // A weapon priced at 0 starts owned, so at least one weapon is usable from the start.
            v.put("owned", w.price == 0 ? 1 : 0);
            db.insert("weapons", null, v);
        }
        for (Model.EnemyType e : Model.ENEMIES) {
            ContentValues v = new ContentValues(); v.put("id", e.id); v.put("name", e.name);
            v.put("hp", e.hp); v.put("dmg", e.dmg); v.put("reward", e.reward); db.insert("enemies", null, v);
        }
        for (Model.Vehicle ve : Model.VEHICLES) {
            ContentValues v = new ContentValues(); v.put("id", ve.id); v.put("name", ve.name);
            v.put("kind", ve.kind); v.put("armor", ve.armor); v.put("price", ve.price);
            db.insert("vehicles", null, v);
        }
        for (Model.Mission m : Model.MISSIONS) {
            ContentValues v = new ContentValues(); v.put("id", m.id); v.put("front", m.front); v.put("idx", m.index);
            v.put("name", m.name); db.insert("missions", null, v);
        }
        // Rank ids are array indexes, and RANK_XP is read at the same index, so it needs at least
        // as many entries as RANKS.
        for (int i = 0; i < Model.RANKS.length; i++) {
            ContentValues v = new ContentValues(); v.put("id", i); v.put("name", Model.RANKS[i]);
            v.put("xp", Model.RANK_XP[i]); db.insert("ranks", null, v);
        }
        for (Model.Medal mm : Model.MEDALS) {
            ContentValues v = new ContentValues(); v.put("id", mm.id); v.put("name", mm.name);
            v.put("dsc", mm.desc); db.insert("medals", null, v);
        }
        // Profile values are stored as text; numeric keys are read back through getInt.
        setProfile(db, "money", "500");
        setProfile(db, "xp", "0");
        setProfile(db, "weapon", "0");
        setProfile(db, "grenades", "3");
        setProfile(db, "medkits", "2");
        setProfile(db, "armor", "0");
        // strikes / training progression
        setProfile(db, "strike_air", "1");
        setProfile(db, "strike_missile", "0");
        setProfile(db, "strike_nuke", "0");
        setProfile(db, "train_stars", "000000000000000000000000000000");
        setProfile(db, "missions_done", "");
        setProfile(db, "difficulty", "1");
        setProfile(db, "reduced_flash", "0");
        setProfile(db, "reduced_motion", "0");
        setProfile(db, "sfx_vol", "100");
        setProfile(db, "dlg_vol", "100");
        setProfile(db, "seen_intro", "0");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) {}

    /**
     * CONFLICT_REPLACE makes this an upsert: writing an existing key replaces its value instead of
     * failing on the primary key.
     */
    private void setProfile(SQLiteDatabase db, String k, String v) {
        ContentValues c = new ContentValues(); c.put("k", k); c.put("v", v);
        db.insertWithOnConflict("profile", null, c, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Returns def when the key is absent or the query throws.
     */
    public String getProfile(String k, String def) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM profile WHERE k=?", new String[]{k})) {
            if (c.moveToFirst()) return c.getString(0);
        } catch (Throwable ignored) {}
        return def;
    }
    /**
     * Any value that does not parse gives def; for example missions_done is seeded as an empty
     * string, so getInt("missions_done", 7) returns 7.
     */
    public int getInt(String k, int def) { try { return Integer.parseInt(getProfile(k, String.valueOf(def))); } catch (Throwable t) { return def; } }

    /**
     * Write failures are dropped silently, so the caller has no way to tell that a setting was
     * lost.
     */
    public void set(String k, String v) { try { setProfile(getWritableDatabase(), k, v); } catch (Throwable ignored) {} }
    public void setInt(String k, int v) { set(k, String.valueOf(v)); }

    // ---- stats (additive counters) ----
    public long statGet(String k) {
        // An unknown counter reads as 0 rather than failing.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM stats WHERE k=?", new String[]{k})) {
            if (c.moveToFirst()) return c.getLong(0);
        } catch (Throwable ignored) {}
        return 0;
    }
    /**
     * The first statement creates a zero row when the key is new, and the second adds d to it, so
     * statAdd("kills", 3) on a fresh key leaves 3 and a second call leaves 6.
     */
    public void statAdd(String k, long d) {
        try {
            getWritableDatabase().execSQL("INSERT OR IGNORE INTO stats(k,v) VALUES(?,0)", new Object[]{k});
            getWritableDatabase().execSQL("UPDATE stats SET v=v+? WHERE k=?", new Object[]{d, k});
        } catch (Throwable ignored) {}
    }

    // ---- weapons ----
    public boolean weaponOwned(int id) { try (Cursor c = getReadableDatabase().rawQuery("SELECT owned FROM weapons WHERE id=?", new String[]{String.valueOf(id)})) { return c.moveToFirst() && c.getInt(0) == 1; } catch (Throwable t) { return false; } }
    /**
     * Only flips ownership; price and money are left to the caller.
     */
    public void buyWeapon(int id) { try { getWritableDatabase().execSQL("UPDATE weapons SET owned=1 WHERE id=?", new Object[]{id}); } catch (Throwable ignored) {} }
    public int ownedWeaponCount() { try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM weapons WHERE owned=1", null)) { return c.moveToFirst() ? c.getInt(0) : 0; } catch (Throwable t) { return 0; } }
    public List<Integer> ownedWeapons() {
        List<Integer> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM weapons WHERE owned=1 ORDER BY id", null)) {
            while (c.moveToNext()) out.add(c.getInt(0));
        } catch (Throwable ignored) {}
        // If no weapon is owned or the query failed, the list still holds weapon 0, so callers
        // always get at least one id.
        if (out.isEmpty()) out.add(0);
        return out;
    }
    public void weaponStat(int id, String col, long d) {
        try {
            // column names cannot be bound as parameters, so only plain identifiers are accepted
            if (!col.matches("[A-Za-z_]+")) return;
            // col must also name an existing weapons column; an unknown name makes the SQL fail,
            // and that error is swallowed. For example, weaponStat(2, "shots", 1) adds one to
            // weapon 2's shots.
            getWritableDatabase().execSQL("UPDATE weapons SET " + col + "=" + col + "+? WHERE id=?", new Object[]{d, id});
        } catch (Throwable ignored) {}
    }

    // ---- vehicles ----
    public boolean vehicleOwned(int id) { try (Cursor c = getReadableDatabase().rawQuery("SELECT owned FROM vehicles WHERE id=?", new String[]{String.valueOf(id)})) { return c.moveToFirst() && c.getInt(0) == 1; } catch (Throwable t) { return false; } }
    public void buyVehicle(int id) { try { getWritableDatabase().execSQL("UPDATE vehicles SET owned=1 WHERE id=?", new Object[]{id}); } catch (Throwable ignored) {} }
    public int ownedVehicleCount() { try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM vehicles WHERE owned=1", null)) { return c.moveToFirst() ? c.getInt(0) : 0; } catch (Throwable t) { return 0; } }
    public List<Integer> ownedVehiclesByKind(int kind) {
        List<Integer> out = new ArrayList<>();
        // Ordered by armour, heaviest first, so index 0 is the strongest owned vehicle of that
        // kind; unlike ownedWeapons, the list can be empty.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM vehicles WHERE owned=1 AND kind=? ORDER BY armor DESC", new String[]{String.valueOf(kind)})) {
            while (c.moveToNext()) out.add(c.getInt(0));
        } catch (Throwable ignored) {}
        return out;
    }

    // ---- medals ----
    public void medalGive(int id) { try { getWritableDatabase().execSQL("UPDATE medals SET got=1 WHERE id=?", new Object[]{id}); } catch (Throwable ignored) {} }
    public boolean medalHas(int id) { try (Cursor c = getReadableDatabase().rawQuery("SELECT got FROM medals WHERE id=?", new String[]{String.valueOf(id)})) { return c.moveToFirst() && c.getInt(0) == 1; } catch (Throwable t) { return false; } }
    public int medalCount() { try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM medals WHERE got=1", null)) { return c.moveToFirst() ? c.getInt(0) : 0; } catch (Throwable t) { return 0; } }

    // ---- enemy / mission progress ----
    public void enemyKilled(int id) { try { getWritableDatabase().execSQL("UPDATE enemies SET killed=killed+1 WHERE id=?", new Object[]{id}); } catch (Throwable ignored) {} }
    /**
     * best keeps the highest star count ever reached: with best 2, finishing again with 1 star
     * leaves 2, and finishing with 3 raises it to 3.
     */
    public void missionDone(int id, int stars) { try { getWritableDatabase().execSQL("UPDATE missions SET done=1, best=MAX(best,?) WHERE id=?", new Object[]{stars, id}); } catch (Throwable ignored) {} }
    public boolean missionIsDone(int id) { try (Cursor c = getReadableDatabase().rawQuery("SELECT done FROM missions WHERE id=?", new String[]{String.valueOf(id)})) { return c.moveToFirst() && c.getInt(0) == 1; } catch (Throwable t) { return false; } }
    public int missionsDoneCount() { try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM missions WHERE done=1", null)) { return c.moveToFirst() ? c.getInt(0) : 0; } catch (Throwable t) { return 0; } }

    /** Weapon rows with ownership and usage counters as JSON. */
    public JSONArray weaponsTable() {
        // If a row fails partway, the catch returns the rows already added, so the array may be
        // shorter than the table.
        JSONArray out = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT w.id, w.name, w.owned, w.kills, w.shots, w.hits FROM weapons w ORDER BY w.id", null)) {
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                o.put("id", c.getInt(0)); o.put("name", c.getString(1)); o.put("owned", c.getInt(2));
                o.put("kills", c.getInt(3)); o.put("shots", c.getInt(4)); o.put("hits", c.getInt(5));
                out.put(o);
            }
        } catch (Throwable ignored) {}
        return out;
    }
}
