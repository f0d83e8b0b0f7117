/*
 * These tests run TrainingEngine drills through start, the press methods and tick. The finish
 * callback stores rank, score and reward in result, so result stays null until a drill ends.
 * shootUpTo fires at most one shot per call, so each tick is answered by at most one shot, and a
 * drill's hits can be held to a chosen number.
 */
package com.eltenex.alamia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingEngineTest {
  final Rec rec = new Rec();
  int[] result;
  final TrainingEngine t = new TrainingEngine(rec, rec, (rank, score, reward) -> result = new int[]{rank, score, reward});

  /** Aims at and shoots the oldest live target, while fewer than wanted hits are made. */
  void shootUpTo(int wanted) {
    // tList is walked in order, so the first live target found is the oldest.
    for (TrainingEngine.Target x : t.tList) {
      if (x.dead || t.hits >= wanted) continue;
      if (x.sector != t.aimSector) t.toggleAim();
      t.pressFire();
      return;
    }
  }

  @Test
  public void starsAndRewardFollowTheHitRatio() {
    // 12 targets at level 0: 12 and 11 hits give 3 stars, 9 give 2, 6 give 1, 5 give none
    int[][] cases = {{12, 3}, {11, 3}, {9, 2}, {6, 1}, {5, 0}};
    for (int[] c : cases) {
      result = null;
      t.start(TrainingEngine.RANGE, 0);
      while (!t.over) {
        shootUpTo(c[0]);
        t.tick(0.1f);
      }
      assertEquals(c[0], t.hits);
      assertEquals(12 - c[0], t.misses);
      assertEquals(c[1], result[0]);
      // The reward is 200 per star plus the score divided by 20.
      assertEquals(200 * c[1] + t.score / 20, result[2]);
    }
    // The last case earns no star and ends with the fail clip.
    assertEquals("dlg_train_fail", rec.sounds.get(rec.sounds.size() - 1));
  }

  /** Ticks the reaction drill in quarter seconds until its cue, then aims at the target. */
  void untilCue() {
    while (!t.reactionCue) t.tick(0.25f);
    if (t.tList.get(0).sector != t.aimSector) t.toggleAim();
  }

  @Test
  public void reactionPointsFallWithTheDelayToTen() {
    t.start(TrainingEngine.REACTION, 0);
    untilCue();
    t.pressFire(); // a quarter second after the cue
    // A shot a quarter second after the cue scores 175.
    assertEquals(175, t.score);
    untilCue();
    for (int i = 0; i < 8; i++) t.tick(0.25f);
    // About 2 s after the cue the shot adds only 10, so the total reaches 185.
    t.pressFire();
    assertEquals(185, t.score);
    // a target left unshot expires after 99 s and the next cue still comes
    untilCue();
    // 420 quarter-second ticks come to 105 s, which is more than the 99 s life, so the unshot
    // target counts as one miss and the next cue still comes.
    for (int i = 0; i < 420; i++) t.tick(0.25f);
    assertEquals(1, t.misses);
    assertTrue(t.reactionCue);
    assertEquals(1, t.tList.size());
  }

  @Test
  public void reloadDrillNeedsAReloadBeforeEachShot() {
    t.start(TrainingEngine.RELOAD, 0);
    // The weapon starts loaded, so reloading first is refused.
    t.pressReloadDrill();
    assertEquals("السلاح متلقم أصلا. اضرب هدف الأول", rec.last());
    t.pressFire();
    t.pressFire();
    assertEquals("السلاح فاضي! دوس زرار التلقيم الأول", rec.last());
    // After these two shots, two misses are counted and the weapon is empty.
    assertEquals(2, t.misses);
    t.pressReloadDrill();
    assertTrue(t.loaded);
    // The reload loads the weapon and lifts the score to 25.
    assertEquals(25, t.score);
  }

  TrainingEngine.Target target(boolean civilian) {
    // Places a target in the current aim sector at distance 40 with a ttl of 8.
    TrainingEngine.Target x = new TrainingEngine.Target();
    x.sector = t.aimSector;
    x.civilian = civilian;
    x.dist = 40;
    x.ttl = 8;
    t.tList.add(x);
    return x;
  }

  @Test
  public void civiliansCostThreeMissesAndGrenadesSpareThem() {
    t.start(TrainingEngine.IDENT, 0);
    target(true);
    t.pressFire();
    // Shooting one civilian counts three misses.
    assertEquals(3, t.misses);
    t.pressGrenade();
    assertEquals("القنابل في تدريب القنابل بس", rec.last());
    t.start(TrainingEngine.GRENADE, 0);
    TrainingEngine.Target civilian = target(true);
    target(false);
    target(false);
    t.pressGrenade();
    assertFalse(civilian.dead);
    assertEquals(2, t.hits);
    // The grenade kills the two soldiers but not the civilian, scoring 80 each for 160.
    assertEquals(160, t.score);
  }

  @Test
  public void enduranceEndsAtItsKillGoal() {
    t.start(TrainingEngine.ENDUR, 0);
    while (!t.over) {
      shootUpTo(Integer.MAX_VALUE);
      t.tick(0.1f);
    }
    // ten kills at level 0, half of the twenty that score full
    assertEquals(10, t.enduranceKills);
    assertEquals(1, result[0]);
  }
}
