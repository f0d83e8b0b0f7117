/*
 * Checks Db on the application context: values seeded for a new game, counters, owned weapons and
 * vehicles, medals and missions, and that they are still there when a second Db is opened after
 * close(). Each test builds its own Db in the field initializer.
 */
package com.eltenex.alamia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.eltenex.alamia.core.Model;

@RunWith(RobolectricTestRunner.class)
public class DbTest {
  final Db db = new Db(RuntimeEnvironment.getApplication());

  @Test
  public void profileIsSeededAndReadsBackAsTextOrNumbers() {
    assertEquals(500, db.getInt("money", 0));
    // train_stars is seeded as 30 zeros, one digit per slot.
    assertEquals("000000000000000000000000000000", db.getProfile("train_stars", ""));
    assertEquals(7, db.getInt("missing", 7));
    assertEquals(7, db.getInt("missions_done", 7)); // not a number
    db.setInt("money", 1234);
    db.set("name", "x");
    assertEquals(1234, db.getInt("money", 0));
    assertEquals("x", db.getProfile("name", ""));
  }

  @Test
  public void statsAddUpFromZero() {
    assertEquals(0, db.statGet("kills"));
    db.statAdd("kills", 5);
    db.statAdd("kills", 2);
    assertEquals(7, db.statGet("kills"));
  }

  @Test
  public void weaponsStartWithTheFreeOneAndCountTheirUse() throws Exception {
    assertEquals(List.of(0), db.ownedWeapons());
    db.buyWeapon(15);
    db.buyWeapon(1);
    // ownedWeapons comes back in ascending id order, not in buying order.
    assertEquals(List.of(0, 1, 15), db.ownedWeapons());
    assertTrue(db.weaponOwned(15));
    assertEquals(3, db.ownedWeaponCount());
    db.weaponStat(15, "shots", 4);
    db.weaponStat(15, "hits", 3);
    db.weaponStat(15, "hits=0, shots", 9); // not a column name: nothing changes
    JSONObject ak = db.weaponsTable().getJSONObject(15);
    assertEquals(Model.WEAPONS.get(15).name, ak.getString("name"));
    assertEquals(4, ak.getInt("shots"));
    assertEquals(3, ak.getInt("hits"));
  }

  @Test
  public void vehiclesOfAKindComeHeaviestFirst() {
    assertTrue(db.ownedVehiclesByKind(0).isEmpty());
    db.buyVehicle(0);
    db.buyVehicle(1);
    db.buyVehicle(5);
    // Vehicles 0 and 1 are of kind 0 and come back with 1 first; vehicle 5 is of another kind and
    // is left out.
    assertEquals(List.of(1, 0), db.ownedVehiclesByKind(0));
    assertTrue(db.vehicleOwned(5));
    assertFalse(db.vehicleOwned(2));
    assertEquals(3, db.ownedVehicleCount());
  }

  @Test
  public void medalsAndMissionsKeepTheirBestAcrossARestart() {
    db.medalGive(4);
    db.missionDone(0, 900);
    // A lower score for the same mission keeps the best of 900.
    db.missionDone(0, 300);
    // Closing and opening a new Db shows the rows live in the database, not in the object.
    db.close();
    Db again = new Db(RuntimeEnvironment.getApplication());
    assertTrue(again.medalHas(4));
    assertFalse(again.medalHas(5));
    assertEquals(1, again.medalCount());
    assertTrue(again.missionIsDone(0));
    assertFalse(again.missionIsDone(1));
    assertEquals(1, again.missionsDoneCount());
    // Reads missions.best with raw SQL to see the stored value.
    try (android.database.Cursor c = again.getReadableDatabase().rawQuery("SELECT best FROM missions WHERE id=0", null)) {
      c.moveToFirst();
      assertEquals(900, c.getInt(0));
    }
  }
}
