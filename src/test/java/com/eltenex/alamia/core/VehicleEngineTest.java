/*
 * These tests run VehicleEngine ground and jet runs. start() builds a new engine for each run,
 * sharing one Rec, with events logging each finish and crash. nextClip reads only the sounds
 * recorded since the last call and picks out warning clips. answeredRun answers each warning the
 * way a player should, and its count of answers is compared with the hits the engine credits.
 */
package com.eltenex.alamia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VehicleEngineTest {
  final Rec rec = new Rec();
  final List<String> events = new ArrayList<>();
  VehicleEngine v;
  /**
   * An index into rec.sounds. It is not reset by start(), because the Rec carries over and only
   * new sounds must be read.
   */
  int heard;

  VehicleEngine start(int vehicle, boolean jet) {
    events.clear();
    v = new VehicleEngine(rec, rec, new VehicleEngine.Events() {
      public void onFinish(boolean won, int money, int xp) { events.add("finish " + won + " " + money + " " + xp); }
      public void onCrash() { events.add("crash"); }
    });
    v.start(Model.VEHICLES.get(vehicle), 1, jet);
    return v;
  }

  /** The dialogue clip that started on the last tick, or null. */
  String nextClip() {
    String clip = null;
    for (; heard < rec.sounds.size(); heard++) {
      String s = rec.sounds.get(heard);
      // && binds tighter than ||, so this matches vehicle clips other than the win clip, and every
      // jet clip.
      if (s.startsWith("dlg_veh_") && !s.equals("dlg_veh_win") || s.startsWith("dlg_jet")) clip = s;
    }
    return clip;
  }

  /** Drives at full speed and answers every warning as the player should, until the finish. */
  int answeredRun() {
    // Five speed presses bring the vehicle to full speed.
    for (int i = 0; i < 5; i++) v.pressSpeed(1);
    int answered = 0;
    while (!v.over) {
      v.tick(0.1f);
      String clip = nextClip();
      if (clip == null) continue;
      answered++;
      switch (clip) {
        case "dlg_veh_turn_l": while (v.lane > 0) v.pressLane(-1); break;
        case "dlg_veh_turn_r": while (v.lane < 2) v.pressLane(1); break;
        case "dlg_veh_chase": while (v.chaseActive) v.pressFire(); break;
        // A bomb warning adds two to the count, matching the two hits the engine credits for it.
        case "dlg_jet_bomb": v.pressBomb(); answered++; break;
        case "dlg_jet_lock": v.pressFire(); break;
        case "dlg_jet_missile": v.pressAltitude(v.altitude == 2 ? -1 : 1); break;
        // Slowing and then speeding back up answers an obstacle.
        case "dlg_veh_obstacle": v.pressSpeed(-1); v.pressSpeed(1); break;
        default: break;
      }
    }
    return answered;
  }

  @Test
  public void groundRunAnsweredInTimeFinishesWithItsReward() {
    start(0, false);
    v.pressAltitude(1);
    assertEquals("الارتفاع بيتحكم فيه من الطيارة بس", rec.last());
    v.pressBomb();
    assertEquals("القصف من الطيارة بس", rec.last());
    v.paused = true;
    v.tick(1f);
    // While paused, a tick does not advance progress.
    assertEquals(0f, v.progress, 0f);
    v.pressLane(1);
    assertEquals("اللعبة واقفة. دوس استكمال الأول", rec.last());
    v.paused = false;
    int answered = answeredRun();
    assertTrue(v.won);
    assertEquals(0, v.misses);
    assertEquals(answered, v.hits);
    // The payout is 1000 plus 60 per answered warning, with 120 xp.
    assertEquals("finish true " + (1000 + 60 * answered) + " 120", events.get(0));
    assertTrue(rec.sounds.contains("e_car off"));
  }

  @Test
  public void jetDodgesMissilesBombsAndDowns() {
    start(8, true);
    int answered = answeredRun();
    assertTrue(v.won);
    assertEquals(0, v.misses);
    assertEquals(answered, v.hits);
    assertEquals("finish true " + (1000 + 60 * answered) + " 120", events.get(0));
  }

  @Test
  public void aSecondStartOnTheSameEngineBeginsClean() {
    start(8, true);
    v.pressLane(-1);
    v.pressAltitude(1);
    v.pressFire();
    v.hits = 3;
    v.misses = 1;
    v.chaseActive = true;
    // Restarting with the lane, altitude, hits, misses and chase all changed must reset the lane
    // and altitude to 1 and clear the rest.
    v.start(Model.VEHICLES.get(8), 1, true);
    assertEquals(0, v.hits + v.misses);
    assertFalse(v.chaseActive);
    assertEquals(1, v.lane);
    assertEquals(1, v.altitude);
    v.pressAltitude(1);
    // From the reset altitude of 1, one press upward reaches the top altitude.
    assertEquals("الارتفاع: مرتفع", rec.last());
  }

  @Test
  public void unansweredWarningsCloseAfterTheClipAndEightSecondsAndCostArmorUntilTheCrash() {
    boolean checked = false;
    // a run may hold no turn at all, so runs are repeated until one has shown a missed turn
    for (int run = 0; run < 20 && !checked; run++) {
      start(0, false);
      float turnAt = -1;
      while (!v.over) {
        // The hp and the number of spoken lines are saved before the tick, so the lines it adds
        // and the damage it deals can be checked.
        int hp = v.hp, said = rec.said.size();
        v.tick(0.1f);
        String clip = nextClip();
        if (turnAt < 0 && clip != null && clip.startsWith("dlg_veh_turn")) turnAt = v.time;
        for (String s : rec.said.subList(said, rec.said.size())) {
          if (!checked && turnAt >= 0 && s.startsWith("ما انعطفتش في الوقت!")) {
            // a one-second clip and eight seconds to react; a missed turn costs 14 x 1.4 armor
            assertEquals(9f, v.time - turnAt, 0.15f);
            // 14 × 1.4 = 19.6 armor is lost, counted as 19 and floored at 0.
            assertEquals("ما انعطفتش في الوقت! خبطت. درعك " + Math.max(0, hp - 19), s);
            checked = true;
          }
        }
      }
      assertFalse(v.won);
      assertTrue(v.hp <= 0);
      // Every unanswered run ends in exactly one crash followed by one failed finish.
      assertEquals(List.of("crash", "finish false 0 0"), events);
    }
    assertTrue(checked);
  }

  @Test
  public void aCrashInTheSameTickAsThePursuersShotIsReportedOnce() {
    boolean forced = false;
    for (int run = 0; run < 20 && !forced; run++) {
      start(0, false);
      while (!v.over && !forced) {
        v.tick(0.1f);
        String clip = nextClip();
        if (clip != null && !clip.equals("dlg_veh_chase")) {
          // the window runs out and, in the same long tick, the pursuer surely fires
          v.hp = 1;
          v.chaseActive = true;
          v.tick(9.5f);
          forced = true;
        }
      }
    }
    assertTrue(forced);
    // Although both the missed window and the pursuer's shot could end the run in that tick, the
    // crash and finish are reported once.
    assertEquals(List.of("crash", "finish false 0 0"), events);
  }
}
