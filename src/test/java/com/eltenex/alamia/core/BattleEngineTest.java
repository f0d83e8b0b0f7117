/*
 * These tests drive BattleEngine directly through its press methods, tick and tickBurst, then
 * check its public fields and what was recorded. Before each test a fresh mission starts. Tests
 * add hand-built enemies straight into the engine's enemy list instead of waiting for spawns. One
 * Rec serves as both the sound sink and the announcer, so spoken lines can be checked with last()
 * and saidStarting(). Time moves only when a test calls tick or tickBurst, so the order of presses
 * and ticks decides whether the trigger, reload and cover gaps have passed.
 */
package com.eltenex.alamia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class BattleEngineTest {
  final Rec rec = new Rec();
  /**
   * Only kills, deaths, victory, defeat, shots and strikes are logged here. Wave starts and player
   * hits are ignored, so the size of this list counts just those events.
   */
  final List<String> events = new ArrayList<>();
  final BattleEngine b = new BattleEngine(rec, rec, new BattleEngine.Events() {
    public void onWaveStart(int wave, int total) { }
    public void onKill(Model.EnemyType t, boolean headshot) { events.add("kill " + t.id); }
    public void onPlayerHit(int dmg) { }
    public void onPlayerDeath() { events.add("death"); }
    public void onVictory(int money, int xp) { events.add("victory " + money + " " + xp); }
    public void onDefeat() { events.add("defeat"); }
    public void onShotFired(boolean hit) { events.add(hit ? "hit" : "miss"); }
    public void onStrikeUsed(int id) { events.add("strike " + id); }
  });

  @Before
  public void start() {
    // Mission 0 at difficulty 1 with the Colt (7 rounds), 28 in reserve, 3 grenades, 2 medkits.
    b.startMission(Model.MISSIONS.get(0), 0, 28, 3, 2, 0, new int[]{1, 1, 1}, 1);
  }

  /**
   * Builds an enemy of the given Model type at full hp and adds it directly to b.enemies. fireIn
   * is set to 99 so the enemy stays silent through the short ticks of a test.
   */
  BattleEngine.Enemy enemy(int type, int sector, float dist) {
    BattleEngine.Enemy e = new BattleEngine.Enemy();
    e.type = Model.ENEMIES.get(type);
    e.hp = e.type.hp;
    e.sector = sector;
    e.dist = dist;
    e.fireIn = 99;
    b.enemies.add(e);
    return e;
  }

  /** Fires at the aimed sector, letting the trigger gap pass, until the enemy's hp changes. */
  void fireUntilHit(BattleEngine.Enemy e) {
    int hp = e.hp;
    // The 40-try cap keeps a run of misses from looping forever. Refilling an empty magazine to 7
    // keeps a dry gun from ending the loop early.
    for (int i = 0; i < 40 && e.hp == hp; i++) {
      if (b.magAmmo == 0) { b.magAmmo = 7; }
      b.pressFire();
      b.tick(0.3f);
    }
  }

  @Test
  public void shotsHitTheNearestEnemyInTheAimedSectorAndKill() {
    BattleEngine.Enemy near = enemy(0, 0, 20), far = enemy(0, 0, 50), other = enemy(0, 1, 10);
    while (!near.dead) fireUntilHit(near);
    // The farther enemy in sector 0 and the one in sector 1 keep their full 40 hp, so shots reach
    // only the nearest enemy in the aimed sector.
    assertEquals(40, far.hp);
    assertEquals(40, other.hp);
    assertEquals(1, b.kills);
    assertTrue(events.contains("kill 0"));
    assertEquals(100, b.moneyEarned);
    // a kill adds half a magazine (at least 3) to the reserve
    assertEquals(31, b.reserveAmmo);
    // Either line may come, depending on whether the killing shot was a headshot.
    assertTrue(rec.saidStarting("جندي مشاة مات") || rec.saidStarting("في الراس!"));
  }

  @Test
  public void heavyEnemiesTakeAThirdOfBulletDamage() {
    BattleEngine.Enemy heavy = enemy(10, 0, 20);
    fireUntilHit(heavy);
    // The test relies on enemy type 10 starting at 220 hp.
    int taken = 220 - heavy.hp;
    // 26 or a 39 headshot, divided by three
    assertTrue("took " + taken, taken == 8 || taken == 13);
  }

  @Test
  public void burstFiresItsRestAfterTheGapAndTheTriggerWaits() {
    b.weaponId = 1; // Glock: two shots 130 ms apart
    b.magAmmo = 17;
    b.pressFire();
    // The first round of the burst leaves at the press itself.
    assertEquals(16, b.magAmmo);
    b.tickBurst(0.1f);
    // After 0.1 s the 130 ms burst gap has not passed, so the second round is still held.
    assertEquals(16, b.magAmmo);
    b.tickBurst(0.05f);
    // After 0.15 s in all, the second round has fired.
    assertEquals(15, b.magAmmo);
    b.tickBurst(1f);
    b.pressFire(); // still inside the trigger gap
    assertEquals(15, b.magAmmo);
    // Half a second lets the trigger gap end before the next press.
    b.tick(0.5f);
    b.magAmmo = 1; // a burst stops when the magazine runs dry
    b.pressFire();
    b.tickBurst(1f);
    assertEquals(0, b.magAmmo);
    // Three shot events: the two rounds of the first burst and the single round of the last burst.
    // The press made inside the gap added nothing.
    assertEquals(3, events.size());
  }

  @Test
  public void reloadTakesTheWeaponsTimeAndOnlyWhatTheReserveHolds() {
    b.magAmmo = 3;
    b.reserveAmmo = 2;
    b.pressReload();
    b.pressFire();
    assertEquals("لسه بتلقم...", rec.last());
    // At 1.3 s the reload is still running, and by 1.5 s it has finished. The Colt's reload time
    // therefore lies between the two, and the magazine takes the whole reserve: 3 + 2 = 5.
    b.tick(1.3f);
    assertTrue(b.reloading);
    b.tick(0.2f);
    assertEquals(5, b.magAmmo);
    assertEquals(0, b.reserveAmmo);
    b.magAmmo = 7;
    b.pressReload();
    assertEquals("المخزن مليان", rec.last());
    b.magAmmo = 0;
    b.pressReload();
    assertEquals("مفيش ذخيرة احتياطية!", rec.last());
    // with no ammo at all, a magazine is picked up from the ground after 4 s
    b.tick(2f);
    // These two ticks together reach the 4 s mark with the magazine and the reserve both empty.
    b.tick(2f);
    assertEquals(7, b.reserveAmmo);
  }

  @Test
  public void grenadeHitsEveryEnemyInTheAimedSectorOnly() {
    BattleEngine.Enemy soldier = enemy(0, 0, 50), tank = enemy(15, 0, 110), other = enemy(0, 1, 30);
    b.pressGrenade();
    assertTrue(soldier.dead);
    // The grenade harms the tank but does not kill it. The enemy in sector 1 is untouched, and one
    // grenade is used, so 3 becomes 2.
    assertEquals(780, tank.hp);
    assertEquals(40, other.hp);
    assertEquals(2, b.grenades);
    // The count of 2 covers the soldier and the tank.
    assertTrue(rec.saidStarting("القنبلة ضربت 2"));
    b.grenades = 0;
    b.pressGrenade();
    assertEquals("مفيش قنابل", rec.last());
  }

  /** Counts how often the sniper, made to fire on every tick, hits the player in 400 shots. */
  int hitsOf(BattleEngine.Enemy sniper) {
    // fresh is cleared, and every enemy shot is counted as a drop in armor. The armor is large
    // enough that the player never dies during 400 shots.
    sniper.fresh = false;
    b.armor = 1_000_000;
    b.waveBreak = 1000;
    int hits = 0;
    for (int i = 0; i < 400; i++) {
      // fireIn is reset before each tick so the sniper fires on every one.
      sniper.fireIn = 0;
      int armor = b.armor;
      b.tick(0.01f);
      // A hit shows up only as lost armor, because armor absorbs damage before hp does.
      if (b.armor < armor) hits++;
    }
    return hits;
  }

  @Test
  public void coverQuartersEnemyAccuracyAndHasACooldown() {
    BattleEngine.Enemy sniper = enemy(4, 0, 60);
    int open = hitsOf(sniper);
    b.pressCover();
    assertTrue(b.covering);
    b.pressCover();
    assertEquals("الغطاء مش جاهز لسه", rec.last());
    // A long cover time keeps the player in cover through the whole second count.
    b.coverT = 1000;
    int covered = hitsOf(sniper);
    // 0.75 x 0.78 = 0.585 in the open, a quarter of that in cover
    assertTrue("open " + open, open > 180);
    assertTrue("covered " + covered, covered < 100);
    // Cover set to end in 0.1 s runs out within a 0.2 s tick.
    b.coverT = 0.1f;
    b.tick(0.2f);
    assertFalse(b.covering);
  }

  @Test
  public void strikesHitTheirTargetsAndAreSpent() {
    BattleEngine.Enemy soldier = enemy(0, 0, 50), drone = enemy(11, 1, 60), tank = enemy(15, 1, 110);
    b.pressStrike(0);
    assertTrue(soldier.dead);
    assertFalse(drone.dead); // air strikes spare flying enemies
    // Strike 0 takes the tank's hp to 600. Strike 1 then brings it to 100, and strike 2 kills it
    // and sets nukeDone.
    assertEquals(600, tank.hp);
    b.pressStrike(0);
    // With strike 0 already spent, a second use is refused.
    assertEquals("الضربة دي مش متاحة", rec.last());
    b.pressStrike(1);
    assertTrue(drone.dead);
    assertEquals(100, tank.hp);
    b.pressStrike(2);
    assertTrue(tank.dead);
    assertTrue(b.nukeDone);
    assertEquals(0, b.strikesLeft[0] + b.strikesLeft[1] + b.strikesLeft[2]);
    assertTrue(events.containsAll(List.of("strike 0", "strike 1", "strike 2")));
    assertEquals(3, b.kills);
  }

  @Test
  public void armorAbsorbsFirstAndDeathEndsTheBattleOnce() {
    b.armor = 50;
    b.hurtPlayer(30, "x");
    // 50 armor fully absorbs 30 damage, so hp stays 100 and tookHit stays false.
    assertEquals(100, b.playerHp);
    assertFalse(b.tookHit);
    b.hurtPlayer(30, "x");
    assertEquals(0, b.armor);
    // The next 30 damage uses up the last 20 armor and takes 10 from hp, leaving 90.
    assertEquals(90, b.playerHp);
    assertTrue(b.tookHit);
    b.hurtPlayer(200, "x");
    // Damage after death must not repeat the events: the list holds exactly one death and one
    // defeat.
    b.hurtPlayer(10, "x");
    assertTrue(b.over);
    assertFalse(b.victory);
    assertEquals(List.of("death", "defeat"), events);
    b.pressFire();
    assertEquals("المعركة خلصت. استنى النتيجة", rec.last());
  }

  @Test
  public void victoryNeedsTheKillTargetOnTheLastWave() {
    b.waveBreak = 0;
    b.kills = 8;
    b.wave = 2;
    b.tick(0.01f);
    // Wave 2 is not the last wave, so reaching 8 kills does not end the battle.
    assertFalse(b.over);
    // the last wave cleared short of the target brings reinforcements
    b.wave = 3;
    b.kills = 6;
    b.tick(0.01f);
    // With 6 kills of the 8 needed, 2 reinforcements are queued.
    assertEquals(2, b.toSpawnThisWave);
    b.toSpawnThisWave = 0;
    b.kills = 8;
    b.moneyEarned = 250;
    b.xpEarned = 25;
    b.tick(0.01f);
    assertTrue(b.over && b.victory);
    // The victory callback reports 1050 money and 105 xp for the 250 and 25 earned in battle.
    assertEquals("victory 1050 105", events.get(events.size() - 1));
  }

  @Test
  public void aNewMissionOnTheSameEngineStartsClean() {
    b.pressCover();
    b.magAmmo = 3;
    b.pressReload();
    b.streak = 4;
    b.toSpawnThisWave = 5;
    b.artilleryActive = true;
    b.artilleryT = 1;
    b.hurtPlayer(500, "x");
    // A second mission is started on the same engine, with cover, reload, streak, spawns and
    // artillery all left active.
    start();
    assertFalse(b.covering || b.reloading);
    assertEquals(0, b.streak);
    // The tick runs past the 1 s artillery timer set above, so any artillery left over would show
    // up as lost hp.
    b.tick(1.5f);
    assertEquals(100, b.playerHp);
    assertTrue(b.enemies.isEmpty());
  }

  @Test
  public void reinforcementsAfterTheBossAreOrdinaryEnemies() {
    Model.Mission boss = Model.MISSIONS.get(2);
    // Mission 2 is started with no strikes, no grenades and no medkits.
    b.startMission(boss, 0, 28, 0, 0, 1_000_000, new int[]{0, 0, 0}, 1);
    b.wave = boss.waves;
    b.waveBreak = 0;
    b.toSpawnThisWave = 1;
    b.spawnIn = 0;
    b.tick(0.01f);
    // The single enemy spawned on the last wave is type 18.
    assertEquals(18, b.enemies.get(0).type.id);
    b.enemies.clear();
    // The kill count is set four short of the target, and 30 s of ticks let the reinforcements
    // spawn.
    b.kills = boss.killTarget - 4;
    for (int i = 0; i < 300; i++) b.tick(0.1f);
    assertEquals(4, b.enemies.size());
    // None of the four reinforcements is type 18.
    for (BattleEngine.Enemy e : b.enemies) assertTrue(e.type.id != 18);
  }
}
