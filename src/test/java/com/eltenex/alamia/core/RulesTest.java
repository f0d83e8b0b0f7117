/*
 * Tests RetreatConfirm, a two-press gate driven by millisecond times, and Model.rankForXp.
 */
package com.eltenex.alamia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The retreat confirmation window and the rank table. */
public class RulesTest {

  @Test
  public void retreatConfirmsOnlyWithinFourSecondsOfTheFirstPress() {
    RetreatConfirm gate = new RetreatConfirm();
    // The first press only arms the gate. A press 3999 ms later confirms.
    assertFalse(gate.press(1000));
    assertTrue(gate.press(4999));
    assertFalse(gate.press(5000)); // the confirming press consumed the arm
    assertFalse(gate.press(9000)); // exactly 4000 ms later re-arms
    // 9001 is 1 ms after the arm made at 9000, so it confirms.
    assertTrue(gate.press(9001));
    assertFalse(gate.press(10000));
    // A time earlier than the last press does not confirm; it only re-arms the gate.
    assertFalse(gate.press(9500)); // a clock that went back re-arms
    gate.disarm();
    // After disarm, a press 100 ms later arms again instead of confirming.
    assertFalse(gate.press(9600));
  }

  @Test
  public void rankIsTheLastThresholdReached() {
    // Negative xp still gives rank 0.
    assertEquals(0, Model.rankForXp(-5));
    assertEquals(0, Model.rankForXp(99));
    assertEquals(1, Model.rankForXp(100));
    assertEquals(3, Model.rankForXp(650));
    assertEquals(19, Model.rankForXp(80000));
    // Integer.MAX_VALUE stays at the top rank of 19.
    assertEquals(19, Model.rankForXp(Integer.MAX_VALUE));
  }
}
