/*
 * Runs the app's jobs end to end through Screen. Each test starts MainActivity on a fresh saved
 * game, presses buttons by label prefix and moves the looper clock forward, then checks what is
 * shown, what was announced, which clips played and what Db stored. The battle, vehicle, drop and
 * training engines are ticked directly in bounded loops while the on-screen controls are pressed,
 * so a match finishes in a fixed number of steps instead of in real time. restart() replaces both
 * s and db, so a test must read engines and views again after it.
 */
package com.eltenex.alamia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.eltenex.alamia.android.Db;
import com.eltenex.alamia.core.BattleEngine;
import com.eltenex.alamia.core.DropEngine;
import com.eltenex.alamia.core.Model;
import com.eltenex.alamia.core.Renderer;
import com.eltenex.alamia.core.TrainingEngine;
import com.eltenex.alamia.core.VehicleEngine;

/** One test for each job in the shared JOBS.md, run from MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
  /**
   * The current run of the app; restart() replaces it with a new Screen over the same stored data.
   */
  Screen s;
  Db db;

  @Before
  public void start() {
    s = new Screen();
    // db is read from the new activity on every start, so it follows a restart instead of pointing
    // at the old run's store.
    db = s.app.db;
  }

  void assertAnnounced(String text) {
    // s.announced() consumes what it returns, which is why tests call it bare before a press: that
    // clears older speech so only the press's own lines are searched.
    List<String> said = s.announced();
    assertTrue(text + " not in " + said, said.contains(text));
  }

  /** Stops this run of the app and starts it again on the same saved game. */
  void restart() {
    // The full pause, stop, destroy order is what leaving the app produces; start() then builds a
    // new activity that reads whatever the old run saved.
    s.controller.pause().stop().destroy();
    start();
  }

  @Test
  public void startShowsTheMenuAndPlaysTheIntroOnce() {
    // A fresh game shows 500 money and a menu of 9 buttons.
    assertTrue(s.texts().contains("رتبتك: جندي  |  فلوسك: 500 جنيه حربي"));
    assertEquals(9, s.buttons().size());
    // Three intro lines at 3350 ms each; by then all three clips must have been created in order
    // and introPlaying cleared.
    s.idleFor(3 * 3350);
    assertEquals(List.of("dlg_intro1", "dlg_intro2", "dlg_intro3"), s.clips(0));
    assertFalse(s.app.introPlaying);
    // After a restart the intro does not replay: one line's worth of time creates no clip at all.
    restart();
    s.idleFor(3350);
    assertTrue(s.clips(0).isEmpty());
  }

  /**
   * Reads the solid background the campaign map gives a mission button; it throws
   * ClassCastException if that background is not a ColorDrawable.
   */
  int colorOf(String button) { return ((ColorDrawable) s.button(button).getBackground()).getColor(); }

  @Test
  public void campaignMapOpensMissionsInOrder() {
    s.press("الحملة");
    // The map shows 25 buttons; the first mission is red, the next playable one, and the second is
    // gray, locked.
    assertEquals(25, s.buttons().size());
    assertEquals(MainActivity.C_RED, colorOf("الثغرة الأولى"));
    assertEquals(MainActivity.C_GRAY, colorOf("خط الدفاع"));
    s.announced();
    // A locked mission only announces why, and the page stays where it is.
    s.press("خط الدفاع");
    assertAnnounced("المهمة دي مقفولة. كمل اللي قبلها الأول");
    assertEquals(MainActivity.SCREEN_PAGE, s.app.currentScreen);
    // Mission 0 is marked done straight in Db; the map is built again only by leaving and
    // reopening it, and then the finished mission's label gains a ✓ prefix and turns green while
    // the second turns red.
    db.missionDone(0, 0);
    s.press("رجوع");
    s.press("الحملة");
    assertEquals(MainActivity.C_GREEN, colorOf("✓ الثغرة الأولى"));
    assertEquals(MainActivity.C_RED, colorOf("خط الدفاع"));
  }

  /** Aims at living enemies and fires, reloads and heals through the battle buttons. */
  void fight(BattleEngine b) {
    // Capped at 20000 steps of 0.1 s, 2000 s of game time, so a battle that never ends fails the
    // victory assertion instead of hanging the test.
    for (int i = 0; i < 20000 && !b.over; i++) {
      b.tick(0.1f);
      b.tickBurst(0.1f);
      // At most one aim press per step, for the first living enemy outside aimSector; the break
      // stops the scan there.
      for (BattleEngine.Enemy e : b.enemies) {
        if (!e.dead && e.sector != b.aimSector) { s.press("التصويب"); break; }
      }
      // Heals below 60 HP while medkits last. With an empty magazine during a reload the else
      // branch presses fire, so a running reload is never pressed again.
      if (b.playerHp < 60 && b.medkits > 0) s.press("إسعاف");
      if (b.magAmmo == 0 && !b.reloading) s.press("تلقيم");
      else s.press("إطلاق النار");
    }
  }

  @Test
  public void battleWonStoresItsRewardsAndOpensTheNextMission() {
    s.press("الإعدادات");
    s.press("أسهل"); // a recruit's battle, so that the win does not hang on luck
    s.press("رجوع");
    s.press("الحملة");
    s.press("الثغرة الأولى");
    BattleEngine b = s.app.battle;
    // Every battle control must be on screen, while the nuke button stays hidden on a fresh game.
    assertTrue(s.buttons().containsAll(List.of("إطلاق النار", "التصويب", "تلقيم", "تغيير السلاح",
        "قنبلة يدوية", "اختباء (غطاء)", "ضربة جوية", "هجوم صاروخي", "إسعاف", "الحالة",
        "إيقاف مؤقت / استكمال", "انسحاب من المعركة")));
    assertFalse(s.buttons().contains("الضربة النووية"));
    s.announced();
    // The status button speaks exactly b.statusText().
    s.press("الحالة");
    assertAnnounced(b.statusText());
    // Two presses toggle b.paused on and then off again, so the fight runs unpaused.
    s.press("إيقاف مؤقت");
    assertTrue(b.paused);
    s.press("إيقاف مؤقت");
    s.press("ضربة جوية"); // the one owned air strike
    // Using the strike writes 0 to strike_air at once, before the battle ends.
    assertEquals(0, db.getInt("strike_air", 9));
    s.press("تغيير السلاح");
    assertAnnounced("سلاحك دلوقتي: كولت 1911، مسدس");
    fight(b);
    assertTrue(b.victory);
    s.idleFor(4000);
    assertTrue(s.texts().contains("نصر!"));
    // Rewards add to the starting 500: with moneyEarned 350, money is 500 + 350 + 800 = 1650. XP
    // likewise gets a fixed 80 on top of xpEarned.
    assertEquals(500 + b.moneyEarned + 800, db.getInt("money", 0));
    assertEquals(b.xpEarned + 80, db.getInt("xp", 0));
    assertTrue(db.missionIsDone(0));
    assertEquals(1, db.statGet("missions"));
    // The stored kills, strikes and the grenades and medkits left at the end all match what the
    // battle counted.
    assertEquals(b.kills, db.statGet("kills"));
    assertEquals(1, db.statGet("strikes"));
    // Stored hits must not exceed stored shots.
    assertTrue(db.statGet("shots") >= db.statGet("hits"));
    assertEquals(b.grenades, db.getInt("grenades", 0));
    assertEquals(b.medkits, db.getInt("medkits", 0));
    assertTrue(db.medalHas(0) && db.medalHas(4));
    // The rank-up line comes after a further second on the victory screen, naming the rank
    // Model.rankForXp gives for the stored XP.
    s.idleFor(1000);
    assertTrue(s.announced().contains("ترقية! رتبتك الجديدة: " + Model.RANKS[Model.rankForXp(db.getInt("xp", 0))]));
    // Back from the result lands on the map, where the second mission is now red.
    s.back();
    assertEquals(MainActivity.C_RED, colorOf("خط الدفاع"));
  }

  @Test
  public void battleLostStoresTheDeathAndSuppliesAndRetreatNeedsTwoPresses() {
    s.press("الحملة");
    s.press("الثغرة الأولى");
    // One grenade is thrown, then 500 damage kills the player. Stored grenades go from the
    // starting 3 to 2, because supplies are written back even on a loss.
    s.press("قنبلة يدوية");
    s.app.battle.hurtPlayer(500, "x");
    s.idleFor(4000);
    assertTrue(s.texts().contains("انتهت المعركة"));
    assertEquals(1, db.statGet("deaths"));
    assertEquals(2, db.getInt("grenades", 0));
    s.press("العودة للحملة");
    s.press("الثغرة الأولى");
    s.press("قنبلة يدوية");
    s.announced();
    // The first retreat press only asks to confirm; the second, within the window the message
    // names, leaves for the campaign page.
    s.press("انسحاب");
    assertAnnounced("متأكد إنك عايز تنسحب؟ هتخسر تقدم المهمة. دوس انسحاب تاني خلال 4 ثواني للتأكيد");
    s.press("انسحاب");
    assertAnnounced("انسحبت من المعركة");
    assertTrue(s.texts().contains("الحملة - جبهات الحرب"));
    assertEquals(2, db.getInt("grenades", 0)); // a retreat writes nothing back
    // Deaths stay at 1: a retreat does not count a death.
    assertEquals(1, db.statGet("deaths"));
  }

  @Test
  public void vehicleMissionNeedsAVehicleAndRewardsTheFinish() {
    // Marks mission 4 done so that mission 5 is open.
    db.missionDone(4, 0);
    s.press("الحملة");
    s.announced();
    s.press("قافلة الإمداد");
    // Without an owned vehicle of the needed kind the press only announces; after buying vehicle 0
    // the same press starts the mission.
    assertAnnounced("المهمة دي محتاجة مركبة من نوع عربية. اشتري واحدة من الجراج الأول");
    db.buyVehicle(0);
    s.press("قافلة الإمداد");
    VehicleEngine v = s.app.vehicle;
    assertTrue(s.buttons().containsAll(List.of("مسار شمال", "مسار يمين", "سرعة أعلى", "سرعة أقل",
        "إطلاق النار (السلاح المركب)", "الحالة", "إيقاف مؤقت")));
    // a tap on the right third of the canvas moves to the right lane
    tap(s.app.gameView.getWidth() * 0.9f, 10);
    assertEquals(2, v.lane);
    // Five speed-up presses before the drive starts.
    for (int i = 0; i < 5; i++) s.press("سرعة أعلى");
    // heard is the player count before each step, so clips(heard) gives only clips started during
    // that step. Each cue gets its answer: a left turn drives to lane 0, a right turn to lane 2,
    // an obstacle gets a slow-down then speed-up, and a chase is fired at until chaseActive
    // clears.
    int heard = s.players.size();
    for (int i = 0; i < 20000 && !v.over; i++) {
      v.tick(0.1f);
      for (String clip : s.clips(heard)) {
        if (clip.equals("dlg_veh_turn_l")) while (v.lane > 0) s.press("مسار شمال");
        if (clip.equals("dlg_veh_turn_r")) while (v.lane < 2) s.press("مسار يمين");
        if (clip.equals("dlg_veh_obstacle")) { s.press("سرعة أقل"); s.press("سرعة أعلى"); }
        if (clip.equals("dlg_veh_chase")) while (v.chaseActive) s.press("إطلاق النار");
      }
      heard = s.players.size();
    }
    assertTrue(v.won);
    s.idleFor(3000);
    assertTrue(s.texts().contains("نصر!"));
    // Money is 500 + 1000 + 60 per hit, so 3 hits give 1680; XP is a flat 120.
    assertEquals(500 + 1000 + 60 * v.hits, db.getInt("money", 0));
    assertEquals(120, db.getInt("xp", 0));
    assertTrue(db.missionIsDone(5));
    s.press("العودة للحملة");
    // A finished mission, now labelled with ✓, can still be pressed; two Back presses then return
    // to the campaign page.
    s.press("✓ قافلة الإمداد");
    s.back();
    s.back();
    assertTrue(s.texts().contains("الحملة - جبهات الحرب"));
    // A won vehicle run counts one mission and no death.
    assertEquals(0, db.statGet("deaths"));
    assertEquals(1, db.statGet("missions"));
  }

  void tap(float x, float y) {
    // A down and, 50 ms later in event time, an up at the same point make a tap; x and y are
    // relative to the game view.
    long t = SystemClock.uptimeMillis();
    s.app.gameView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    s.app.gameView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** Stands the drop's player at a spot, presses a button there and lets the controls follow. */
  void pressAt(DropEngine d, float x, float y, String button) {
    // Puts the drop's player at the spot directly instead of walking there.
    d.px = x;
    d.py = y;
    s.press(button);
    s.idleFor(400);
  }

  @Test
  public void survivalDropRunsAMatchAndStoresItsResult() {
    s.press("معركة البقاء");
    // A fresh profile shows no survival wins and no best place yet.
    assertTrue(s.texts().contains("انتصارات البقاء: 0  |  أفضل مركز: لسه"));
    s.press("انزل على جزيرة الضباب");
    DropEngine d = s.app.drop;
    s.announced();
    s.press("الحالة");
    assertAnnounced("الطيارة بتطير. تحتك المنطقة الجنوبية");
    while (d.planeY < 400) d.tick(0.1f);
    // The plane is first ticked until planeY reaches 400; then this tap makes the jump.
    tap(10, 10); // a tap on the plane jumps
    s.idleFor(400);
    s.press("انحراف يمين");
    while (d.phase == DropEngine.PH_DESCENT) d.tick(0.1f);
    s.idleFor(400);
    // After steering, the descent is ticked to its end, and the walk to the nearest building is
    // ticked until walking clears.
    s.press("روح لأقرب مبنى");
    while (d.walking) d.tick(0.1f);
    s.press("دخول مبنى");
    s.idleFor(400);
    s.press("خد");
    s.press("خروج");
    s.idleFor(400);
    // into the island's supply shop, to buy a grenade with the stored money
    DropEngine.Building shop = d.map.buildings.get(4);
    // Building 4 of the island is the supply shop used for the purchase below.
    pressAt(d, shop.x, shop.y, "دخول مبنى");
    int money = db.getInt("money", 0);
    int grenades = d.grenades;
    s.press("شراء قنبلة يدوية");
    // The grenade costs 300 of the stored money and is added to the match's own grenade count
    // d.grenades.
    assertEquals(money - 300, db.getInt("money", 0));
    assertEquals(grenades + 1, d.grenades);
    s.press("خروج");
    s.idleFor(400);
    DropEngine.VehSpot spot = d.map.vehicles.get(0);
    // Boards vehicle spot 0, speeds up once and gets off again before the pause and status checks.
    pressAt(d, spot.x, spot.y, "ركوب مركبة");
    s.press("سرعة أعلى");
    s.press("نزول من المركبة");
    s.idleFor(400);
    s.press("إيقاف مؤقت");
    assertTrue(d.paused);
    s.press("إيقاف مؤقت");
    s.announced();
    s.press("الحالة");
    assertAnnounced(d.statusText());
    money = db.getInt("money", 0);
    // Killing the player ends the match. place counts the player after every bot still alive: with
    // 4 bots alive it is 5 and pays max(100, (12 - 5) * 300) = 2100, while last place, 12, gets
    // the floor of 100.
    d.hurtPlayer(500, "x");
    s.idleFor(400);
    int place = d.aliveBots() + 1;
    assertTrue(s.texts().contains("مركزك: " + place + " من 12. قتلت 0 مقاتل"));
    assertEquals(1, db.statGet("br_matches"));
    // br_best holds this first match's place.
    assertEquals(place, db.getInt("br_best", 0));
    assertEquals(money + Math.max(100, (12 - place) * 300), db.getInt("money", 0));
    // Play again starts a new match at the plane phase; after a jump, two Back presses reach the
    // survival page.
    s.press("العب تاني");
    assertEquals(DropEngine.PH_PLANE, s.app.drop.phase);
    s.press("اقفز");
    s.idleFor(400);
    s.back(); // the parachute screen has no retreat button; Back stands for it
    s.back();
    assertTrue(s.texts().contains("معركة البقاء"));
  }

  @Test
  public void trainingDrillStoresStarsThatOnlyRise() {
    s.press("أكاديمية التدريب");
    // The academy shows 31 buttons; the first is level 1, whose label later shows its stars.
    assertEquals(31, s.buttons().size());
    s.press("مستوى 1");
    TrainingEngine t = s.app.training;
    // Each step fires at the first living target, aiming first if it sits outside aimSector; one
    // target per step.
    while (!t.over) {
      t.tick(0.1f);
      for (TrainingEngine.Target x : t.tList) {
        if (x.dead) continue;
        if (x.sector != t.aimSector) s.press("التصويب");
        s.press("إطلاق النار");
        break;
      }
    }
    s.idleFor(3000);
    assertTrue(s.texts().contains("نصر!"));
    // train_stars keeps one digit per level, so its first character is level 1's stars.
    assertEquals('3', db.getProfile("train_stars", "").charAt(0));
    // Money is 500 + 600 + score / 20 with integer division: a score of 1990 adds 99.
    assertEquals(500 + 600 + t.score / 20, db.getInt("money", 0));
    s.back();
    assertEquals("مستوى 1 ★★★", s.buttons().get(0));
    // A second run with no presses still ends, since ticking alone reaches over, but the stored 3
    // stars stay, and the trainings counter still rises to 2.
    s.press("مستوى 1");
    t = s.app.training;
    while (!t.over) t.tick(0.1f);
    assertEquals('3', db.getProfile("train_stars", "").charAt(0));
    assertEquals(2, db.statGet("trainings"));
  }

  @Test
  public void shopSellsSuppliesAndWeaponsWithinMoneyAndRank() {
    s.press("المخزن");
    // The grenade costs 300 of the starting 500, leaving 200, and the owned count goes from 3 to 4
    // as the label shows.
    s.press("قنبلة يدوية");
    assertEquals(200, db.getInt("money", 0));
    assertEquals("قنبلة يدوية (300) - عندك 4", s.buttons().get(0));
    s.announced();
    // With 200 left the medkit is refused and medkits stay at 2.
    s.press("حقيبة إسعاف");
    assertAnnounced("فلوسك مش كفاية");
    assertEquals(2, db.getInt("medkits", 0));
    // Items above the current rank are refused with the rank they need, for supplies and weapons
    // alike.
    s.press("ضربة جوية");
    assertAnnounced("مقفول لحد رتبة عريف");
    s.press("بيريتا 92");
    assertAnnounced("السلاح ده مقفول حتى رتبة جندي أول");
    // With 2000 money and the shop reopened, the Glock costs 1500, leaving 500, becomes weapon 1
    // and is labelled as the current weapon; pressing the owned Colt switches back to weapon 0.
    db.setInt("money", 2000);
    s.press("رجوع");
    s.press("المخزن");
    s.press("جلوك 17");
    assertEquals(500, db.getInt("money", 0));
    assertEquals(1, db.getInt("weapon", 0));
    assertTrue(s.button("جلوك 17").getText().toString().endsWith("(سلاحك الحالي)"));
    s.press("كولت 1911");
    assertAnnounced("سلاحك الحالي: كولت 1911");
    assertEquals(0, db.getInt("weapon", 1));
  }

  @Test
  public void garageSellsVehiclesByPriceAndRank() {
    s.press("الجراج");
    s.press("جيب عسكري");
    assertAnnounced("مقفولة لحد رتبة رقيب");
    // 600 XP reaches the needed rank. With 9000 money the jeep costs 8000, leaving 1000, and a new
    // medal is announced.
    db.setInt("xp", 600);
    db.setInt("money", 9000);
    s.press("رجوع");
    s.press("الجراج");
    s.press("جيب عسكري");
    assertEquals(1000, db.getInt("money", 0));
    assertTrue(db.vehicleOwned(0));
    assertAnnounced("وسام جديد: أول عجلات");
    // Pressing a vehicle already owned only announces that it is in the garage; money stays 1000.
    s.press("جيب عسكري");
    assertAnnounced("جيب عسكري في جراجك");
    assertEquals(1000, db.getInt("money", 0));
  }

  @Test
  public void medalsPageShowsRanksAndMedalsHeld() {
    // Medal 0 and 150 XP, past the 100 of the second rank. The page marks passed ranks with ✓, the
    // current one with ▶, held medals with 🏅 and the rest with 🔒, out of 30.
    db.medalGive(0);
    db.setInt("xp", 150);
    s.press("الأوسمة والرتب");
    assertTrue(s.texts().containsAll(List.of("رتبتك الحالية: جندي أول (150 نقطة خبرة)", "جندي - 0 خبرة ✓",
        "▶ جندي أول - 100 خبرة", "الأوسمة (1 من 30)", "🏅 أول دم - أول عدو تقتله في الحرب",
        "🔒 أول نصر - أول مهمة تكملها")));
  }

  @Test
  public void statsPageShowsCountersAccuracyAndWeaponsFired() {
    // Accuracy is hits over shots to one decimal: 37 / 120 = 30.83% shows as 30.8%, and the Colt's
    // 4 / 10 shows as 40%.
    db.statAdd("shots", 120);
    db.statAdd("hits", 37);
    db.weaponStat(0, "shots", 10);
    db.weaponStat(0, "hits", 4);
    db.weaponStat(0, "kills", 2);
    s.press("الإحصائيات");
    List<String> texts = s.texts();
    assertTrue(texts.containsAll(List.of("طلقات أطلقتها: 120", "دقة التصويب: 30.8%",
        "أفضل مركز في البقاء: لسه", "كولت 1911: 2 قتيل، دقة 40%")));
    // Only weapon 0 has recorded use, and exactly one weapon line may appear.
    assertEquals(1, texts.stream().filter(t -> t.contains(" قتيل، دقة ")).count());
  }

  @Test
  public void settingsApplyAtOnceAndTheScreenReaderTestsReport() {
    s.press("الإعدادات");
    // This press sets difficulty 2 and rewrites the label at once.
    s.press("أصعب");
    assertTrue(s.texts().contains("مستوى الصعوبة: نخبة (صعب)"));
    assertEquals(2, db.getInt("difficulty", 0));
    // One press lowers the effects volume from 1.0 to 0.9.
    s.press("أقل");
    assertEquals(0.9f, s.app.sfx.sfxVol, 0f);
    s.button("أعلى", 1).performClick(); // dialogue volume stays at its top
    // Lowering the second pair takes dialogue to 0.9, stored as 90 in dlg_vol.
    s.button("أقل", 1).performClick();
    assertEquals(0.9f, s.app.sfx.dlgVol, 0f);
    assertEquals(90, db.getInt("dlg_vol", 0));
    s.press("تقليل الوميض");
    assertTrue(Renderer.reducedFlash);
    // Button 6 now shows the reduced-flash toggle as on.
    assertEquals("تقليل الوميض (للعيون الحساسة): شغال", s.buttons().get(6));
    s.press("تقليل الحركة");
    assertTrue(Renderer.reducedMotion);
    s.announced();
    // Test 1 speaks at once, test 2 after a delay that 500 ms covers, and test 3 writes a timed
    // line to the page.
    s.press("الطريقة 1");
    assertAnnounced("اختبار رقم واحد: المسار العادي");
    s.press("الطريقة 2");
    s.idleFor(500);
    assertAnnounced("اختبار رقم اتنين: المسار العادي بعد مهلة");
    s.press("الطريقة 3");
    assertTrue(s.texts().get(s.texts().size() - 1).startsWith("اتدغس زرار الطريقة 3 (إعلان نظام مباشر) الساعة "));
    s.press("سجل التتبع");
    // The trace dump is numbered and tags each stage a line passes: the click, policy entry and
    // emit, and the sink write.
    String dump = s.texts().get(s.texts().size() - 1);
    assertTrue(dump.startsWith("1. +"));
    assertTrue(dump.contains("UI CLICK | الطريقة 1"));
    assertTrue(dump.contains("POLICY-ENTRY | اختبار رقم اتنين"));
    assertTrue(dump.contains("POLICY-EMIT | اختبار رقم اتنين"));
    assertTrue(dump.contains("SINK-WRITE+EVENT-ATTEMPT(target=root) | اختبار رقم اتنين"));
    restart();
    // Both reduced flags are still on after a restart.
    assertTrue(Renderer.reducedFlash && Renderer.reducedMotion);
  }

  @Test
  public void aboutPageTellsTheStoryAndTheControls() {
    s.press("حول اللعبة");
    String body = s.texts().get(s.texts().size() - 1);
    assertTrue(body.startsWith("الحرب العالمية الثالثة\n\nتنبيه"));
    assertTrue(body.contains("معركة البقاء:"));
    assertTrue(s.buttons().contains("رجوع"));
  }

  @Test
  public void backFollowsEachScreenAndLeavingTheAppPausesTheGame() {
    // Back during the intro stops it and lands on the menu; even after 4 s only the first intro
    // clip was ever created.
    s.back();
    assertFalse(s.app.introPlaying);
    assertAnnounced("أنت في القائمة الرئيسية");
    s.idleFor(4000);
    assertEquals(List.of("dlg_intro1"), s.clips(0));
    s.press("المخزن");
    s.back();
    assertAnnounced("القائمة الرئيسية");
    assertEquals(MainActivity.SCREEN_MENU, s.app.currentScreen);
    s.press("الحملة");
    s.press("الثغرة الأولى");
    // Leaving the app pauses the battle; coming back announces the pause and puts the resume
    // button at the root's child 1.
    s.controller.pause();
    assertTrue(s.app.battle.paused);
    s.controller.resume();
    s.idle();
    assertAnnounced("رجعت للعبة. اللعبة متوقفة مؤقتا. اضغط زر استكمال اللعب");
    assertEquals("استكمال اللعب", ((android.widget.Button) s.app.root.getChildAt(1)).getText().toString());
    // Resume unpauses the battle and removes its button.
    s.press("استكمال اللعب");
    assertFalse(s.app.battle.paused);
    assertFalse(s.buttons().contains("استكمال اللعب"));
    // Two Back presses retreat, the same confirmation the retreat button needs.
    s.back();
    s.back();
    assertAnnounced("انسحبت من المعركة");
    s.back();
    s.press("أكاديمية التدريب");
    s.press("مستوى 1");
    // Back from a drill returns to the academy page.
    s.back();
    assertAnnounced("أكاديمية التدريب");
    s.press("مستوى 1");
    TrainingEngine t = s.app.training;
    // After destroy nothing ticks the drill: a second of looper time leaves t.time unchanged.
    s.controller.pause().stop().destroy();
    float time = t.time;
    s.idleFor(1000);
    assertEquals(time, t.time, 0f);
    assertTrue(s.app.destroyed);
  }

  @Test
  public void gameCanvasDrawsTheBattleAndATapFires() {
    s.press("الحملة");
    s.press("الثغرة الأولى");
    MainActivity.GameView view = s.app.gameView;
    Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(frame));
    // the first front's sand below the horizon, right of the aim cone
    assertEquals(Color.rgb(214, 178, 110), frame.getPixel(view.getWidth() - 3, view.getHeight() - 3));
    int ammo = s.app.battle.magAmmo;
    // A tap in the middle of the canvas fires one round.
    tap(view.getWidth() / 2f, view.getHeight() / 2f);
    assertEquals(ammo - 1, s.app.battle.magAmmo);
  }

  @Test
  public void soundsPlayByNameAtTheStoredVolumeAndDialogueDucksTheLoops() {
    s.press("الإعدادات");
    // Five presses from 1.0 leave the effects volume at 0.5.
    for (int i = 0; i < 5; i++) s.press("أقل");
    s.press("رجوع");
    s.press("معركة البقاء");
    s.press("انزل على");
    // The last player made is the jet loop, looping at 0.4 with effects at 0.5.
    int n = s.players.size();
    assertEquals(List.of("e_jet"), s.clips(n - 1));
    android.media.MediaPlayer jet = s.players.get(n - 1);
    assertTrue(jet.isLooping());
    assertEquals(0.4f, shadowOf(jet).getLeftVolume(), 0.001f);
    s.idleFor(3350); // the intro's second line plays over the plane
    assertEquals(List.of("dlg_intro2"), s.clips(n));
    // While the line plays the loop is ducked to 0.1; 2100 ms later, past the 2000 ms clip, it is
    // back at 0.4.
    assertEquals(0.1f, shadowOf(jet).getLeftVolume(), 0.001f);
    s.idleFor(2100);
    assertEquals(0.4f, shadowOf(jet).getLeftVolume(), 0.001f);
    restart();
    // The stored 0.5 is read back on restart.
    assertEquals(0.5f, s.app.sfx.sfxVol, 0f);
  }

  @Test
  public void speechReachesTheSinkAndStaleSpeechIsDropped() {
    s.press("المخزن");
    s.back();
    // The screen name goes both to urgentRegion's text and to the speech sink.
    assertEquals("القائمة الرئيسية", s.app.urgentRegion.getText().toString());
    assertAnnounced("القائمة الرئيسية");
    s.press("الإعدادات");
    s.press("الطريقة 2");
    s.back(); // a new screen before the delayed test speaks
    // After 1000 ms, past the delayed test's wait, only the menu line was spoken: the delayed line
    // was dropped.
    s.idleFor(1000);
    assertEquals(List.of("القائمة الرئيسية"), s.announced());
    s.controller.pause();
    // While paused an announcement is dropped at entry and logged as such in the ring instead of
    // reaching the sink.
    s.app.announce("غايب", true);
    assertTrue(s.announced().isEmpty());
    assertTrue(s.app.speechRing.dump().contains("POLICY-DROP | غايب | inactive-at-entry"));
  }

  @Test
  public void savedGameSurvivesARestart() {
    // A grenade bought (500 to 200 money, 3 to 4 grenades) and mission 0 marked done must all
    // survive a restart, with the free weapon 0 still owned.
    s.press("المخزن");
    s.press("قنبلة يدوية");
    db.missionDone(0, 0);
    restart();
    assertTrue(s.texts().contains("رتبتك: جندي  |  فلوسك: 200 جنيه حربي"));
    assertEquals(4, db.getInt("grenades", 0));
    assertTrue(db.missionIsDone(0));
    assertTrue(db.weaponOwned(0));
  }
}
