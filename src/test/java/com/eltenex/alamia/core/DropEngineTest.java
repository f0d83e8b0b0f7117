/*
 * These tests drive DropEngine through a match: the plane flight, the parachute descent, and the
 * ground phase with buildings, a shop, vehicles, bots and a shrinking zone. Each engine gets the
 * fixed seed 7, so maps, loot and bot names repeat from run to run, and the exact end totals
 * checked below depend on that. Purchases go through a MoneyPort backed by the balance field. The
 * end listener writes won, place, kills, coins and keys into ends. Most tests start with land(),
 * then place the player and bots by hand with standAt and hold.
 */
package com.eltenex.alamia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DropEngineTest {
  final Rec rec = new Rec();
  final List<String> ends = new ArrayList<>();
  /**
   * The balance starts at 1000 and is read and changed only through the port. The shop test
   * expects it to fall to 200.
   */
  int balance = 1000;
  DropEngine d = engine();

  /**
   * Every call makes a new engine that shares this test's Rec, balance and ends list. A second
   * engine built in the same test therefore logs its result at the next index.
   */
  DropEngine engine() {
    return new DropEngine(rec, rec, new DropEngine.MoneyPort() {
      public int balance() { return balance; }
      public boolean spend(int amount) {
        // A spend larger than the balance is refused and leaves the balance unchanged.
        if (amount > balance) return false;
        balance -= amount;
        return true;
      }
    }, (won, place, kills, coins, keys) -> ends.add(won + " " + place + " " + kills + " " + coins + " " + keys), 7L);
  }

  /**
   * Starts match 0 at level 1, jumps at once, and ticks in 0.1 s steps until the engine reports
   * the ground phase.
   */
  void land() {
    d.startMatch(0, 1);
    d.pressJump();
    while (d.phase != DropEngine.PH_GROUND) d.tick(0.1f);
  }

  DropEngine.Building building(int kind) {
    // Returns the first building of the given kind. An AssertionError is thrown if the map has
    // none, so the test fails right there.
    for (DropEngine.Building b : d.map.buildings) if (b.kind == kind) return b;
    throw new AssertionError();
  }

  /**
   * Moves the player instantly, without walking.
   */
  void standAt(float x, float y) { d.px = x; d.py = y; }

  /** Puts a bot at a spot and keeps it there. */
  DropEngine.Bot hold(DropEngine.Bot b, float x, float y) {
    // Setting the target equal to the position, together with a long thinkIn, keeps the bot still
    // for the test.
    b.x = b.tx = x;
    b.y = b.ty = y;
    b.thinkIn = 1000;
    return b;
  }

  @Test
  public void planeJumpDriftAndLanding() {
    d.startMatch(0, 1);
    assertTrue(rec.sounds.contains("e_jet on"));
    for (int i = 0; i < 10; i++) d.tick(0.5f);
    // After 5 s of flight the plane is at y 100, and the player jumps from there.
    assertEquals(100f, d.planeY, 0.01f);
    d.pressDrift(1);
    assertEquals("الانحراف متاح وأنت نازل بالبرشوت بس", rec.last());
    d.pressJump();
    assertEquals(DropEngine.PH_DESCENT, d.phase);
    assertEquals(100f, d.py, 0.01f);
    // Five drift presses reach the limit, which is 120 east of the plane.
    for (int i = 0; i < 5; i++) d.pressDrift(1);
    assertEquals("مش قادر تحرف أكتر", rec.last());
    assertEquals(d.planeX + 120, d.px, 0.01f);
    float jumpedAt = d.time;
    while (d.phase == DropEngine.PH_DESCENT) d.tick(0.1f);
    // The descent takes about 12 s, and the drift offset is kept all the way down.
    assertEquals(12f, d.time - jumpedAt, 0.15f);
    assertEquals(d.planeX + 120, d.px, 0.01f);
    assertTrue(rec.sounds.containsAll(List.of("e_wind off", "s_land")));
    d.pressJump();
    assertEquals("القفز متاح وأنت في الطيارة بس", rec.last());
    // without a jump the plane drops the player at the northern edge
    d = engine();
    d.startMatch(1, 1);
    // Without a jump, 56 half-second ticks (28 s) end with a forced drop into the descent.
    for (int i = 0; i < 56; i++) d.tick(0.5f);
    assertEquals(DropEngine.PH_DESCENT, d.phase);
  }

  @Test
  public void walkingToABuildingAndTakingItsLoot() {
    land();
    DropEngine.Building depot = building(DropEngine.BL_DEPOT);
    // Standing 40 units east of the depot is too far to enter, but pressGoBuilding walks the
    // player there.
    standAt(depot.x + 40, depot.y);
    d.pressEnter();
    assertEquals("مفيش مبنى قريب منك", rec.last());
    d.pressGoBuilding();
    while (d.walking) d.tick(0.1f);
    assertEquals("وصلت " + depot.name + ". دوس دخول عشان تفتشه", rec.last());
    d.pressEnter();
    assertTrue(d.inside);
    // The loot is copied first because taking items empties depot.loot.
    List<DropEngine.Loot> items = new ArrayList<>(depot.loot);
    while (!depot.loot.isEmpty()) d.pressTake();
    assertTrue(depot.looted);
    // a depot holds two weapons, then rounds split over both slots, then maybe grenades
    DropEngine.Loot second = items.get(1), rounds = items.get(2);
    assertEquals(items.get(0).weaponId, d.slots[0]);
    assertEquals(second.weaponId, d.slots[1]);
    // The second weapon's reserve is two of its magazines plus half of the rounds item.
    assertEquals(Model.WEAPONS.get(second.weaponId).mag * 2 + rounds.amount / 2, d.reserveAmmo[1]);
    // Grenades are present only when the depot had a fourth item.
    assertEquals(items.size() > 3 ? items.get(3).amount : 0, d.grenades);
    d.pressExit();
    assertFalse(d.inside);
  }

  @Test
  public void supplyShopSpendsThroughTheMoneyPort() {
    land();
    DropEngine.Building shop = building(DropEngine.BL_SHOP);
    standAt(shop.x, shop.y);
    d.pressBuy(0);
    assertEquals("الشراء من جوه متجر الإمدادات بس", rec.last());
    d.pressEnter();
    d.pressBuy(0);
    d.pressBuy(1);
    assertEquals(1, d.grenades);
    assertEquals(1, d.medkits);
    // A grenade and a medkit together cost 800, which brings the balance from 1000 to 200.
    assertEquals(200, balance);
    d.pressBuy(2);
    assertEquals("فلوسك مش كفاية. معاك 200", rec.last());
    assertEquals(0, d.armor);
    int coins = shop.loot.get(0).amount;
    d.pressTake();
    // Taking the shop's first loot item raises the balance the port reports by that item's amount.
    assertEquals(200 + coins, balance);
  }

  @Test
  public void drivingMovesTheVehicleWithThePlayer() {
    land();
    DropEngine.VehSpot spot = d.map.vehicles.get(0);
    standAt(spot.x, spot.y);
    d.pressBoard();
    assertEquals(DropEngine.PH_DRIVE, d.phase);
    assertTrue(rec.sounds.contains("e_car on"));
    d.pressFire();
    assertEquals("الرماية مش متاحة دلوقتي", rec.last());
    // Two right turns followed by gear 2 send the jeep east.
    d.pressTurn(1);
    d.pressTurn(1);
    d.pressDriveSpeed(2);
    float x = d.px, y = d.py;
    d.tick(1f);
    // east at gear 2: 2 x 4 x the jeep's 0.7 per second
    assertEquals(x + 5.6f, d.px, 0.01f);
    assertEquals(y, d.py, 0.01f);
    // The vehicle spot moves along with the driver.
    assertEquals(d.px, spot.x, 0f);
    d.pressLeaveVehicle();
    assertEquals(DropEngine.PH_GROUND, d.phase);
    assertTrue(rec.sounds.contains("e_car off"));
  }

  @Test
  public void shotsAndGrenadesKillBotsInFrontAndLeaveBags() {
    land();
    // a corner no bot reaches in the first seconds
    standAt(790, 10);
    // With facing 0, the bot at the larger y is in front of the player and the one at y 0 is
    // behind.
    d.facing = 0;
    DropEngine.Bot front = hold(d.bots.get(0), 790, 30), behind = hold(d.bots.get(1), 790, 0);
    d.slots[0] = 0;
    // As in the battle test, the shots are capped, the magazine is refilled, and 0.35 s ticks let
    // the trigger gap pass.
    for (int i = 0; i < 40 && !front.dead; i++) {
      d.magAmmo[0] = 7;
      d.pressFire();
      d.tick(0.35f);
    }
    assertTrue(front.dead);
    assertEquals(100f, behind.hp, 0f);
    assertEquals(1, d.kills);
    DropEngine.Bag bag = d.bags.get(0);
    d.pressTakeBag();
    assertEquals("مفيش حقيبة قريبة منك", rec.last());
    // Standing 5 units from the bag is close enough to take it.
    standAt(bag.x, bag.y - 5);
    d.pressTakeBag();
    assertTrue(bag.taken);
    // The bag's weapon goes into slot 1, and the bag also gives one grenade.
    assertEquals(bag.weaponId, d.slots[1]);
    assertEquals(1, d.grenades);
    standAt(790, 10);
    // A third bot is placed 30 units in front. The grenade kills it but spares the bot behind.
    front = hold(d.bots.get(2), 790, 40);
    d.pressGrenade();
    assertTrue(front.dead);
    assertFalse(behind.dead);
    assertEquals(2, d.kills);
  }

  @Test
  public void closeBotsEngageAfterTheGraceAndFireAfterEightSeconds() {
    land();
    standAt(790, 10);
    while (d.time < 60) d.tick(0.5f);
    DropEngine.Bot bot = null;
    for (DropEngine.Bot b : d.bots) if (!b.dead && bot == null) bot = b;
    bot.x = 790; bot.y = 30;
    d.tick(0.1f);
    assertTrue(bot.engaged);
    assertTrue(rec.saidStarting("عدو! " + bot.name + " قدامك"));
    int shots = count("w_enemy");
    // 79 more ticks bring the time to 8.0 s after engagement, and the bot has not yet fired. The
    // next 22 ticks, reaching 10.2 s, bring exactly one shot.
    for (int i = 0; i < 79; i++) d.tick(0.1f);
    assertEquals(shots, count("w_enemy"));
    for (int i = 0; i < 22; i++) d.tick(0.1f);
    assertEquals(shots + 1, count("w_enemy"));
  }

  int count(String sound) {
    int n = 0;
    for (String s : rec.sounds) if (s.equals(sound)) n++;
    return n;
  }

  @Test
  public void zoneShrinksOnTimeAndHurtsWhoIsOutside() {
    land();
    while (d.zonePhase == 0) d.tick(0.5f);
    assertEquals(550f, d.radius, 0f);
    assertTrue(rec.saidStarting("تحذير: الدائرة هتضيق بعد 20 ثانية!"));
    assertTrue(rec.sounds.contains("s_siren"));
    // The zone centre is moved to (700, 700), which puts both the player at (5, 5) and the bot at
    // (790, 10) beyond the 550 radius.
    d.zx = 700; d.zy = 700;
    standAt(5, 5);
    DropEngine.Bot bot = d.bots.get(0);
    bot.x = 790; bot.y = 10;
    int hp = d.playerHp;
    d.tick(1f);
    d.tick(1f);
    // phase 1 hurts 4 a second, also when the second comes in small ticks
    assertEquals(hp - 8, d.playerHp);
    assertEquals(92f, bot.hp, 0f);
    for (int i = 0; i < 30; i++) d.tick(1 / 30f);
    // Thirty ticks of 1/30 s add up to one second, so the bot loses 4 more, going from 92 to 88.
    assertEquals(88f, bot.hp, 0.01f);
    // after the last shrink the zone still hurts, at 25 a second
    d.zonePhase = 5;
    // The phase 5 timer runs out inside the next 0.2 s tick, which leaves the final radius of 30.
    d.zoneT = 0.1f;
    d.tick(0.2f);
    assertEquals(30f, d.radius, 0f);
    hp = d.playerHp;
    d.tick(1f);
    d.tick(1f);
    // Two seconds at 25 per second come to 50.
    assertEquals(hp - 50, d.playerHp);
  }

  @Test
  public void lastBotDownWinsAndDeathPlacesBehindTheLiving() {
    land();
    standAt(400, 400);
    d.facing = 0;
    d.grenades = 1;
    // All bots are stacked 20 units in front of the player, so one grenade kills every one of
    // them.
    for (DropEngine.Bot b : d.bots) { b.x = 400; b.y = 420; }
    d.pressGrenade();
    assertTrue(d.over && d.won);
    assertEquals(DropEngine.PH_OVER, d.phase);
    // A win gives place 1 with 11 kills.
    assertEquals("true 1 11 14600 973", ends.get(0));
    d = engine();
    land();
    // Dying at once, with all 11 bots alive, gives place 12 and no kills.
    d.hurtPlayer(500, "x");
    assertFalse(d.won);
    assertEquals("false 12 0 100 5", ends.get(1));
    d.pressWalk();
    assertEquals("المعركة خلصت. استنى النتيجة", rec.last());
  }
}
