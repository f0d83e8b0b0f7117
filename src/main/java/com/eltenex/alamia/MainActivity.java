/*
 * Runs the whole game inside one activity. A vertical root holds a status text region, an optional
 * resume button and a content frame, and each show method replaces the frame's children. Menu
 * pages build a column of labels and large buttons and hand it to show. Game screens create an
 * engine, build a GameView with a control column, set inGame and start the shared tick loop.
 * Money, progress, owned items, stats and settings are read from Db by key when a screen is built,
 * so pages reflect stored values. currentScreen, inGame and the engine fields form the shared
 * state that Back, pause, resume and the delayed watchers consult.
 */
package com.eltenex.alamia;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eltenex.alamia.android.AndroidGfx;
import com.eltenex.alamia.android.Db;
import com.eltenex.alamia.android.Sfx;
import com.eltenex.alamia.core.BattleEngine;
import com.eltenex.alamia.core.DropEngine;
import com.eltenex.alamia.core.Model;
import com.eltenex.alamia.core.Renderer;
import com.eltenex.alamia.core.RetreatConfirm;
import com.eltenex.alamia.core.SpeechDispatch;
import com.eltenex.alamia.core.TrainingEngine;
import com.eltenex.alamia.core.VehicleEngine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android shell around the core engines: an urgent speech region plus a content frame that is
 * rebuilt on every screen transition, Back routed per screen, activity re-entry offering resume
 * only for an already paused game, and delayed result callbacks checked against a speech token
 * so a stale timer does not speak on a newer screen. Every rebuild drops keyboard focus, so
 * rebuilds after a button press end with a refocus of the control the user just pressed.
 */
public class MainActivity extends Activity {

  /**
   * currentScreen holds one of these values. onBackPressed switches on it, and activeGamePaused,
   * showReentryResume and restoreActiveLoops compare against it. SCREEN_PAGE covers every plain
   * menu page, so all of those pages share one Back behavior.
   */
  static final int SCREEN_MENU = 0, SCREEN_PAGE = 1, SCREEN_BATTLE = 2, SCREEN_VEHICLE = 3,
      SCREEN_TRAINING = 4, SCREEN_DROP = 5, SCREEN_END = 6, SCREEN_DROP_END = 7;

  // ===== state =====
  Db db;
  /**
   * Created in onCreate. Its two volume fields are fractions from 0 to 1, derived from the stored
   * percentages.
   */
  Sfx sfx;
  /**
   * Main-thread handler that carries the tick loop, the end watchers, the intro chain, refocus and
   * delayed result speech. onDestroy clears all of its callbacks at once.
   */
  Handler uiHandler = new Handler();
  /**
   * Set in onDestroy so that playIntro and onBackPressed stop acting once teardown has begun.
   */
  boolean destroyed;
  /**
   * True only while the first-run intro chain is active. playIntro checks it before each step, so
   * Back on the menu can cut the chain short.
   */
  boolean introPlaying;
  /**
   * Index of the next intro dialogue. It is reset to 0 when the chain finishes or is stopped from
   * the menu.
   */
  int introStep = 0;
  int currentScreen = SCREEN_MENU;
  /**
   * True while a game screen is shown. The tick loop reposts itself, and the watchers keep
   * polling, only while it stays true. show and the end panels clear it, which is how they stop
   * both.
   */
  boolean inGame;

  // root holds the urgent region and the content frame; the frame is rebuilt on every transition.
  LinearLayout root;
  /**
   * Given weight 1 so it fills the height left below the status region and any resume button.
   */
  FrameLayout contentFrame;
  /**
   * Replaced by each game screen. Its mode decides which engine the tick loop advances and which
   * renderer draws.
   */
  GameView gameView;
  /**
   * Created with its live region set to none and its text capped at two lines. It is handed to the
   * speech sink together with root.
   */
  TextView urgentRegion;

  // speech ring + dispatch
  SpeechSink speechSink;
  /**
   * Shared by the sink, the dispatcher and every button click, each of which records its label
   * here. The settings page can dump its contents.
   */
  SpeechRing speechRing;
  SpeechDispatch speech;
  /**
   * Inserted into root only while a game screen is paused and not over; it is null otherwise.
   */
  Button reentryResume;

  // engines
  BattleEngine battle;
  /**
   * Engine fields stay referenced after their screen closes. The tick loop and GameView pick an
   * engine by gameView.mode together with a null check.
   */
  VehicleEngine vehicle;
  TrainingEngine training;
  DropEngine drop;

  // callable rebound per screen
  Runnable tickRunnable;
  /**
   * showBattle sets this to its retreat button action and showDropScreen sets it to
   * retreatRunnable. Back on those two screens runs whichever was assigned last.
   */
  Runnable retreatAction;
  /**
   * Only showBattle, showVehicleScreen and startTraining assign it. Back on SCREEN_END runs it, or
   * falls back to the menu while it is still null.
   */
  Runnable resultParent;
  /** Double-press confirm for leaving a running game; disarmed on screen transitions. */
  final RetreatConfirm retreatGate = new RetreatConfirm();

  // button palette
  static final int C_RED = 0xFF8C221C, C_GREEN = 0xFF2E5A28, C_BLUE = 0xFF243C6E,
      C_GRAY = 0xFF3C3E44, C_GOLD = 0xFF8C641E;

  // ===== announce =====

  /** Speaks text through the speech dispatcher; urgent marks an interrupting announcement. */
  void announce(String text, boolean urgent) { speech.announce(text, urgent); }

  /** Clears the content frame and the resume button; bumping the speech generation invalidates
   *  pending speech callbacks. */
  void resetRoot() {
    // The resume button is a child of root rather than of the content frame, so it has to be
    // removed separately here.
    clearReentryResume();
    speech.bumpGen();
    contentFrame.removeAllViews();
    if (speechSink != null) speechSink.clearStrip();
  }

  /**
   * Adds the status region to root at full width and natural height. onCreate calls this before it
   * adds the content frame, so the region sits on top.
   */
  void attachUrgentRegion() {
    root.addView(urgentRegion, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Builds everything once, in order. Settings load from Db before any view exists, so volumes and
   * renderer flags apply from the first sound and frame. Then come root, the status region, the
   * speech chain and the content frame, and the menu is shown last.
   */
  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    db = new Db(this);
    sfx = new Sfx(this);
    // Volumes are stored as percentages from 0 to 100, defaulting to 100. For example, a stored 70
    // becomes a volume of 0.7.
    sfx.sfxVol = db.getInt("sfx_vol", 100) / 100f;
    sfx.dlgVol = db.getInt("dlg_vol", 100) / 100f;
    // The renderer flags are static, so they apply on every screen. Each stored value is 1 for on
    // and 0, the default, for off.
    Renderer.reducedFlash = db.getInt("reduced_flash", 0) == 1;
    Renderer.reducedMotion = db.getInt("reduced_motion", 0) == 1;

    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.BLACK);
    setContentView(root);

    urgentRegion = new TextView(this);
    urgentRegion.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
    urgentRegion.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    urgentRegion.setTextSize(14);
    urgentRegion.setTextColor(Color.WHITE);
    urgentRegion.setBackgroundColor(0xCC101418);
    urgentRegion.setGravity(Gravity.CENTER);
    urgentRegion.setPadding(dp(8), dp(4), dp(8), dp(4));
    urgentRegion.setMaxLines(2);
    urgentRegion.setEllipsize(TextUtils.TruncateAt.END);
    attachUrgentRegion();

    // The dispatcher gets the uptime clock for timing and runOnUiThread so that announcements
    // reach views on the main thread. The ring is shared with the sink and with button clicks.
    speechRing = new SpeechRing();
    speechSink = new SpeechSink(root, urgentRegion, speechRing);
    speech = new SpeechDispatch(speechSink, SystemClock::uptimeMillis,
        this::runOnUiThread, speechRing);

    contentFrame = new FrameLayout(this);
    // A height of 0 with weight 1 makes the frame take all the height the status region leaves.
    root.addView(contentFrame, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // Sounds are preloaded before showMenu, which may start the first intro dialogue right away.
    sfx.preload();
    showMenu();
  }

  // ===== UI building blocks: large buttons, big text, every control a real Button =====
  Button mkBtn(String label, int bg, Runnable act) {
    // Every control is a full-width Button at least 54 dp tall, with 6 dp side margins and 4 dp
    // vertical margins.
    Button b = new Button(this);
    b.setText(label);
    // The content description is set only here, at creation. Later setText calls, such as those
    // the settings toggles make, leave it unchanged.
    b.setContentDescription(label);
    b.setTextSize(19);
    b.setTextColor(Color.WHITE);
    b.setBackgroundColor(bg);
    b.setMinHeight(dp(54));
    b.setAllCaps(false);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(dp(6), dp(4), dp(6), dp(4));
    b.setLayoutParams(lp);
    // Each click logs the label to the speech ring, plays the radio click and then runs the
    // action. The label logged is always the original text, even after setText changes what is
    // shown.
    b.setOnClickListener(v -> { if (speechRing != null) speechRing.onClick(label); sfx.sfx("s_walkie"); act.run(); });
    return b;
  }
  /**
   * Converts density-independent pixels to pixels by the display density, truncating the result.
   * For example, 54 dp at density 2.75 gives 148 px.
   */
  int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

  /**
   * Builds a centered, padded label in the given size and color. refocus only accepts Buttons, so
   * these labels are never focus targets.
   */
  TextView mkText(String s, float size, int color) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(size);
    t.setTextColor(color);
    t.setGravity(Gravity.CENTER);
    t.setPadding(dp(8), dp(8), dp(8), dp(8));
    return t;
  }

  /**
   * Starts every page and end panel with a dark vertical column. Its first child is the title in
   * large gold text, carrying a matching content description.
   */
  LinearLayout screenCol(String title) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setBackgroundColor(Color.rgb(18, 20, 24));
    TextView tit = mkText(title, 24, Color.rgb(255, 220, 140));
    tit.setContentDescription(title);
    col.addView(tit);
    return col;
  }

  /** After a content rebuild focus is dropped; re-select the shown button whose label starts
   *  with the given text 300 ms later, outside the layout/click pass. */
  void refocus(String label) {
    if (label == null) return;
    uiHandler.postDelayed(() -> {
      ArrayList<View> out = new ArrayList<>();
      // findViewsWithText matches by case-insensitive containment across the whole root. The
      // startsWith check below narrows the result to a button whose text begins with the label.
      // For example, refocus with a weapon name finds that weapon's shop button, because its label
      // starts with the name.
      root.findViewsWithText(out, label, View.FIND_VIEWS_WITH_TEXT);
      View best = null;
      // The first shown match in tree order wins. Views that are not shown, such as those in a
      // removed frame, are skipped.
      for (View v : out) {
        if (v instanceof Button && v.isShown()
            && ((Button) v).getText().toString().startsWith(label)) { best = v; break; }
      }
      if (best != null) {
        // Input focus, accessibility focus and a focused event are all sent, so both keyboard
        // navigation and the screen reader land on the button.
        best.requestFocus();
        best.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        best.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
      }
    }, 300L);
  }

  /** Non-game pages: a scroll view in the content frame, keep-screen-on cleared. */
  void show(LinearLayout content) {
    // Clearing keep-screen-on here lets the display sleep again on every non-game page.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    ScrollView sv = new ScrollView(this);
    sv.addView(content);
    resetRoot();
    contentFrame.addView(sv);
    // Clearing inGame ends the tick loop's reposting and stops any end watcher still polling.
    inGame = false;
  }

  // ===== main menu =====
  void showMenu() {
    currentScreen = SCREEN_MENU;
    LinearLayout c = screenCol("الحرب العالمية الثالثة");
    c.addView(mkText("لعبة حرب خيالية بالكامل - قصة وأماكن من الخيال، لا تمت للواقع بصلة", 14, Color.rgb(170, 175, 180)));
    // Money and rank are read fresh each time the menu is built, so returning here shows current
    // values.
    int money = db.getInt("money", 0);
    int rank = Model.rankForXp(db.getInt("xp", 0));
    c.addView(mkText("رتبتك: " + Model.RANKS[rank] + "  |  فلوسك: " + money + " جنيه حربي", 17, Color.rgb(200, 220, 200)));
    c.addView(mkBtn("الحملة", C_RED, this::showCampaign));
    c.addView(mkBtn("معركة البقاء (نزول بالطيارة)", C_RED, this::showDropMaps));
    c.addView(mkBtn("أكاديمية التدريب", C_GREEN, this::showTrainingList));
    c.addView(mkBtn("المخزن (أسلحة وإمدادات)", C_BLUE, this::showShop));
    c.addView(mkBtn("الجراج (مركبات)", C_BLUE, this::showGarage));
    c.addView(mkBtn("الأوسمة والرتب", C_GOLD, this::showMedals));
    c.addView(mkBtn("الإحصائيات", C_GRAY, this::showStats));
    c.addView(mkBtn("الإعدادات", C_GRAY, this::showSettings));
    c.addView(mkBtn("حول اللعبة", C_GRAY, this::showAbout));
    show(c);
    // The seen flag is written before the intro starts. The intro therefore plays on the first
    // menu visit only, even if Back interrupts it.
    if (db.getInt("seen_intro", 0) == 0) {
      db.setInt("seen_intro", 1);
      introPlaying = true;
      playIntro();
    }
  }

  /**
   * Kept as a single instance so onBackPressed can remove exactly this callback from the handler.
   */
  final Runnable introRunnable = this::playIntro;

  /** Plays the three intro dialogues in sequence; Back on the menu stops it. */
  void playIntro() {
    // Each step re-checks both flags, so a step that is already posted does nothing after Back or
    // destroy.
    if (destroyed || !introPlaying) return;
    String[] keys = {"dlg_intro1", "dlg_intro2", "dlg_intro3"};
    // After the third dialogue the chain resets its own step and flag.
    if (introStep >= keys.length) {
      introStep = 0;
      introPlaying = false;
      return;
    }
    String k = keys[introStep++];
    sfx.dlg(k);
    // The next step is scheduled for the clip's length plus 350 ms. For example, a 4200 ms clip
    // schedules the next step 4550 ms later.
    uiHandler.postDelayed(introRunnable, sfx.dlgDurationMs(k) + 350L);
  }

  // ===== campaign mission map =====
  void showCampaign() {
    currentScreen = SCREEN_PAGE;
    LinearLayout c = screenCol("الحملة - جبهات الحرب");
    List<Model.Mission> mis = Model.MISSIONS;
    // The page lists eight fronts of three missions each. Mission index f * 3 + i walks MISSIONS
    // front by front; for example, front index 2, mission 1 reads index 7.
    for (int f = 0; f < 8; f++) {
      c.addView(mkText("الجبهة " + (f + 1) + ": " + Model.FRONTS[f], 20, Color.rgb(255, 200, 120)));
      for (int i = 0; i < 3; i++) {
        Model.Mission m = mis.get(f * 3 + i);
        boolean done = db.missionIsDone(m.id);
        // A mission is playable when it is id 0 or when the mission with the previous id is done.
        // For example, id 4 opens once id 3 is done, even though that crosses a front boundary.
        boolean avail = m.id == 0 || db.missionIsDone(m.id - 1);
        String label = (done ? "✓ " : "") + m.name + (m.vehicleMission >= 0 ? " (مهمة قيادة)" : "")
            + " - الهدف " + m.killTarget + " عدو";
        // The color checks done first, then availability: green for done, red for playable, gray
        // for locked.
        int bg = done ? C_GREEN : (avail ? C_RED : C_GRAY);
        c.addView(mkBtn(label, bg, () -> {
          // Locked missions are still real buttons that a screen reader can reach. Pressing one
          // only speaks the reason it is locked.
          if (!avail) { announce("المهمة دي مقفولة. كمل اللي قبلها الأول", true); return; }
          startMission(m);
        }));
      }
    }
    c.addView(mkBtn("رجوع", C_GRAY, this::showMenu));
    show(c);
  }

  // ===== mission start: battle shell or vehicle drill =====
  void startMission(Model.Mission m) {
    // A nonnegative vehicleMission is a vehicle kind, 0, 1 or 2 as named in the message below.
    // Such missions never build a battle engine.
    if (m.vehicleMission >= 0) {
      List<Integer> owned = db.ownedVehiclesByKind(m.vehicleMission);
      if (owned.isEmpty()) {
        announce("المهمة دي محتاجة مركبة من نوع "
            + (m.vehicleMission == 0 ? "عربية" : m.vehicleMission == 1 ? "موتوسيكل" : "طيارة")
            + ". اشتري واحدة من الجراج الأول", true);
        sfx.dlg("dlg_shop_poor");
        return;
      }
      // The first owned vehicle of the required kind is used; the player is not offered a choice.
      startVehicleMission(Model.VEHICLES.get(owned.get(0)), m);
      return;
    }
    sfx.dlg(m.briefDlg);
    // Engine events write stats to Db as they happen. Kills and shots therefore stay counted even
    // when the mission is later abandoned.
    battle = new BattleEngine(sfx, BATTLE_ANN, new BattleEngine.Events() {
      public void onVictory(int money, int xp) { missionWin(m, money, xp); }
      public void onDefeat() { missionLose(m); }
      public void onKill(Model.EnemyType type, boolean headshot) {
        db.statAdd("kills", 1);
        db.enemyKilled(type.id);
        // battle.weaponId is read at each event, so kills and shots are credited to whichever
        // weapon is current after switchWeapon.
        db.weaponStat(battle.weaponId, "kills", 1);
        if (headshot) db.statAdd("headshots", 1);
        // Enemy kinds are split by two flags. A vehicle that does not fly counts as a tank, a
        // flying vehicle as a helicopter, and a flying non-vehicle as a drone. With neither flag
        // set, a kill adds only to the general totals.
        if (type.vehicle && !type.flying) db.statAdd("tanks", 1);
        if (type.flying && type.vehicle) db.statAdd("helis", 1);
        if (type.flying && !type.vehicle) db.statAdd("drones", 1);
      }
      public void onShotFired(boolean hit) {
        db.statAdd("shots", 1); db.weaponStat(battle.weaponId, "shots", 1);
        if (hit) { db.statAdd("hits", 1); db.weaponStat(battle.weaponId, "hits", 1); }
      }
      public void onPlayerHit(int dmg) {}
      public void onPlayerDeath() {}
      // Each strike used decrements its stored count, and a nuke also tries to award medal 16.
      public void onStrikeUsed(int kind) { db.statAdd("strikes", 1); consumeStrike(kind);
        if (kind == Model.STRIKE_NUKE) giveMedal(16); }
      public void onWaveStart(int n, int total) {}
    });
    // The equipped weapon id from Db, defaulting to 0, indexes WEAPONS directly.
    Model.Weapon wep = Model.WEAPONS.get(db.getInt("weapon", 0));
    battle.playerHpMax = 100;
    int[] strikes = {db.getInt("strike_air", 0), db.getInt("strike_missile", 0), db.getInt("strike_nuke", 0)};
    // The third argument is four magazines' worth of rounds; for example, a 30-round magazine
    // gives 120. Strike counts are passed in air, missile, nuke order, and difficulty defaults to
    // 1.
    battle.startMission(m, wep.id, wep.mag * 4, db.getInt("grenades", 0), db.getInt("medkits", 0),
        db.getInt("armor", 0), strikes, db.getInt("difficulty", 1));
    // battle screen takeover
    showBattle(m);
  }

  /**
   * Routes engine speech to the dispatcher: say makes a non-urgent announcement and urgent makes
   * an interrupting one.
   */
  final BattleEngine.Announcer BATTLE_ANN = new BattleEngine.Announcer() {
    public void say(String text) { announce(text, false); }
    public void urgent(String text) { announce(text, true); }
  };

  /**
   * Any kind other than air or missile falls through to the nuke key. The count is floored at
   * zero, so an extra call cannot drive it negative.
   */
  void consumeStrike(int kind) {
    String k;
    if (kind == Model.STRIKE_AIR) k = "strike_air";
    else if (kind == Model.STRIKE_MISSILE) k = "strike_missile";
    else k = "strike_nuke";
    db.setInt(k, Math.max(0, db.getInt(k, 0) - 1));
  }

  void missionWin(Model.Mission m, int money, int xp) {
    // The rank before the reward is captured so a promotion can be detected after the xp is added.
    int oldRank = Model.rankForXp(db.getInt("xp", 0));
    db.setInt("money", db.getInt("money", 0) + money);
    db.setInt("xp", db.getInt("xp", 0) + xp);
    // The score falls back to 0 when no battle engine exists.
    db.missionDone(m.id, battle != null ? battle.score : 0);
    db.statAdd("missions", 1);
    // The supplies left at the end overwrite the stored counts, so whatever the mission used is
    // consumed.
    db.setInt("grenades", battle.grenades);
    db.setInt("medkits", battle.medkits);
    db.setInt("armor", battle.armor);
    int newRank = Model.rankForXp(db.getInt("xp", 0));
    // The promotion speech waits 4.5 s and is dropped if the result token no longer validates, for
    // example after the player has moved to another screen.
    if (newRank > oldRank) {
      int tok = speech.resultToken();
      uiHandler.postDelayed(() -> {
        if (!speech.resultValid(tok)) return;
        // Even ranks use the first rank-up clip and odd ranks use the second.
        sfx.dlg(newRank % 2 == 0 ? "dlg_rankup_1" : "dlg_rankup_2");
        announce("ترقية! رتبتك الجديدة: " + Model.RANKS[newRank], true);
      }, 4500L);
    }
    if (battle != null) {
      // These medals read the finished engine: health that dipped below 10, no hits taken, or a
      // kill streak of 20.
      if (battle.minHp < 10) giveMedal(8);
      if (!battle.tookHit) giveMedal(22);
      if (battle.maxStreak >= 20) giveMedal(23);
    }
    checkMedals();
    // front-complete news dialogue, and the finale after the last mission
    int lastInFront = m.front * 3 + 2;
    boolean justFinishedFront = db.missionIsDone(lastInFront) && m.front < 7 && m.id == lastInFront;
    if (justFinishedFront) {
      uiHandler.postDelayed(() -> sfx.dlg("dlg_news_" + (m.front + 1)), 6000L);
    }
    // Mission 23 is the last of the 24, so winning it also queues the finale dialogue after 6 s.
    if (m.id == 23) {
      uiHandler.postDelayed(() -> sfx.dlg("dlg_final_victory"), 6000L);
    }
  }

  /**
   * A loss still saves the supplies the engine has left and counts a death, but grants no money,
   * xp or completion.
   */
  void missionLose(Model.Mission m) {
    db.setInt("grenades", battle.grenades);
    db.setInt("medkits", battle.medkits);
    db.setInt("armor", battle.armor);
    db.statAdd("deaths", 1);
  }

  // ===== medals =====
  void checkMedals() {
    // Recomputes every threshold medal from Db totals on each call. giveMedal returns early for
    // medals already held, so repeated calls award each medal only once.
    long kills = db.statGet("kills");
    if (kills >= 1) giveMedal(0);
    if (kills >= 100) giveMedal(1);
    if (kills >= 500) giveMedal(2);
    if (kills >= 1000) giveMedal(3);
    if (db.statGet("missions") >= 1) giveMedal(4);
    if (db.statGet("headshots") >= 50) giveMedal(7);
    if (db.ownedWeaponCount() >= 10) giveMedal(10);
    // Owning every entry in WEAPONS earns medal 11. The vehicle checks below follow the same
    // pattern against VEHICLES.
    if (db.ownedWeaponCount() >= Model.WEAPONS.size()) giveMedal(11);
    if (db.ownedVehicleCount() >= 1) giveMedal(12);
    if (db.ownedVehicleCount() >= Model.VEHICLES.size()) giveMedal(13);
    if (db.getInt("money", 0) >= 1000000) giveMedal(14);
    if (db.statGet("strikes") >= 10) giveMedal(15);
    if (db.statGet("tanks") >= 10) giveMedal(19);
    if (db.statGet("helis") >= 10) giveMedal(20);
    if (db.statGet("drones") >= 100) giveMedal(21);
    if (db.statGet("missions") >= 10) giveMedal(24);
    if (db.statGet("missions") >= 20) giveMedal(25);
    if (db.missionsDoneCount() >= 24) giveMedal(26);
    int rk = Model.rankForXp(db.getInt("xp", 0));
    if (rk >= 12) giveMedal(27);
    if (rk >= 17) giveMedal(28);
    if (rk >= 19) giveMedal(29);
    // Medal 5 is awarded when all three missions of any single front are done.
    for (int f = 0; f < 8; f++) {
      if (db.missionIsDone(f * 3) && db.missionIsDone(f * 3 + 1) && db.missionIsDone(f * 3 + 2)) giveMedal(5);
    }
    if (db.missionsDoneCount() >= 24) giveMedal(6);
    // training medals: at least one star on all 30 levels (17), three stars on all (18)
    String stars = db.getProfile("train_stars", "");
    // The star string holds one digit per training level at index course * 5 + level. A string
    // shorter than 30 skips both training medals.
    if (stars.length() >= 30) {
      boolean all1 = true, all3 = true;
      for (int i = 0; i < 30; i++) {
        // A '0' at any of the 30 positions blocks medal 17, and any digit other than '3' blocks
        // medal 18.
        if (stars.charAt(i) == '0') all1 = false;
        if (stars.charAt(i) != '3') all3 = false;
      }
      if (all1) giveMedal(17);
      if (all3) giveMedal(18);
    }
  }

  /**
   * Checks before giving, then plays the medal clip and announces the medal name, so each medal is
   * spoken only on its first award.
   */
  void giveMedal(int id) {
    if (db.medalHas(id)) return;
    db.medalGive(id);
    sfx.dlg("dlg_medal");
    announce("وسام جديد: " + Model.MEDALS.get(id).name, true);
  }

  // ===== battle screen =====
  /** resultParent is where this screen's end panel returns on Back. */
  void showBattle(Model.Mission m) {
    currentScreen = SCREEN_BATTLE;
    resultParent = this::showCampaign;
    // The frame is cleared and the retreat confirm disarmed before the new screen is built, so a
    // half-finished confirm from an earlier screen cannot carry over.
    resetRoot();
    retreatGate.disarm();
    // Keep-screen-on stays set for the whole battle until show clears it on the next page.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    // mode keeps its default of 0, which the tick loop and the renderer read as battle.
    gameView = new GameView();
    gameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    gameView.setContentDescription("ساحة المعركة. " + m.name);
    col.addView(gameView);
    // controls in a fixed-height scroll view
    ScrollView scv = new ScrollView(this);
    LinearLayout ctl = new LinearLayout(this);
    ctl.setOrientation(LinearLayout.VERTICAL);
    // Fire is the first full-width control, so it comes first in the control list.
    ctl.addView(mkBtn("إطلاق النار", C_RED, () -> battle.pressFire()));
    LinearLayout r0 = new LinearLayout(this);
    r0.addView(wrap(mkBtn("التصويب", C_BLUE, () -> battle.toggleAim())));
    ctl.addView(r0);
    LinearLayout r1 = new LinearLayout(this);
    r1.addView(wrap(mkBtn("تلقيم", C_GREEN, () -> battle.pressReload())));
    r1.addView(wrap(mkBtn("تغيير السلاح", C_GREEN, this::switchWeapon)));
    ctl.addView(r1);
    LinearLayout r2 = new LinearLayout(this);
    r2.addView(wrap(mkBtn("قنبلة يدوية", C_GOLD, () -> battle.pressGrenade())));
    r2.addView(wrap(mkBtn("اختباء (غطاء)", C_GOLD, () -> battle.pressCover())));
    ctl.addView(r2);
    LinearLayout r3 = new LinearLayout(this);
    r3.addView(wrap(mkBtn("ضربة جوية", C_RED, () -> battle.pressStrike(Model.STRIKE_AIR))));
    r3.addView(wrap(mkBtn("هجوم صاروخي", C_RED, () -> battle.pressStrike(Model.STRIKE_MISSILE))));
    ctl.addView(r3);
    // The nuke button is added only if the engine allows it when the screen is built. The flag is
    // read once, at that moment.
    if (battle.nukeAvailable) {
      ctl.addView(mkBtn("الضربة النووية", C_RED, () -> battle.pressStrike(Model.STRIKE_NUKE)));
    }
    LinearLayout r4 = new LinearLayout(this);
    r4.addView(wrap(mkBtn("إسعاف", C_GREEN, () -> battle.pressMedkit())));
    r4.addView(wrap(mkBtn("الحالة", C_GRAY, () -> announce(battle.statusText(), true))));
    ctl.addView(r4);
    // Unpausing removes the resume button and restarts engine sound loops. This toggle does not
    // stop or start the tick loop itself.
    ctl.addView(mkBtn("إيقاف مؤقت / استكمال", C_GRAY, () -> {
      battle.paused = !battle.paused;
      if (!battle.paused) { clearReentryResume(); restoreActiveLoops(); }
      retreatGate.disarm();
      announce(battle.paused ? "اللعبة واقفة" : "اللعبة شغالة", true);
    }));
    // Stored in retreatAction so Back on this screen runs the same two-press confirm. The first
    // press only warns; a second press within the gate's window pauses the battle and returns to
    // the campaign.
    ctl.addView(mkBtn("انسحاب من المعركة", C_GRAY, retreatAction = () -> {
      if (retreatGate.press(SystemClock.uptimeMillis())) {
        battle.paused = true;
        // Dialogue is stopped before the campaign page is built, so the briefing does not keep
        // playing over it.
        sfx.stopDlg();
        showCampaign();
        announce("انسحبت من المعركة", true);
      } else {
        announce("متأكد إنك عايز تنسحب؟ هتخسر تقدم المهمة. دوس انسحاب تاني خلال 4 ثواني للتأكيد", true);
      }
    }));
    scv.addView(ctl);
    // The controls get a fixed 230 dp scroll area, and the game view's weight of 1 gives it the
    // rest of the height.
    scv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(230)));
    col.addView(scv);
    contentFrame.addView(col);
    // inGame must be true before startLoop and the watcher run, because both only repost while it
    // holds. showReentryResume adds its button only if the battle is already paused and not over.
    inGame = true;
    startLoop();
    watchBattleEnd();
    showReentryResume();
  }

  /**
   * Gives a view zero width and weight 1, so the buttons placed in one horizontal row share its
   * width equally.
   */
  View wrap(View v) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    v.setLayoutParams(lp);
    return v;
  }

  void switchWeapon() {
    if (battle == null) return;
    List<Integer> owned = db.ownedWeapons();
    // Cycles to the next owned weapon and wraps around. When the current weapon is not in the
    // list, indexOf gives -1 and the first owned weapon is picked. For example, with owned [0, 4,
    // 9] and current 9, the index becomes 0 and weapon 0 is chosen.
    int idx = owned.indexOf(battle.weaponId);
    idx = (idx + 1) % owned.size();
    int nw = owned.get(idx);
    Model.Weapon wep = Model.WEAPONS.get(nw);
    battle.weaponId = nw;
    // The magazine is refilled and the reserve is raised to at least two magazines. For example,
    // switching to a 30-round weapon with 40 in reserve leaves 60.
    battle.magAmmo = wep.mag;
    battle.reserveAmmo = Math.max(battle.reserveAmmo, wep.mag * 2);
    // The engine's reloading flag is cleared for the new weapon.
    battle.reloading = false;
    sfx.sfx("s_cock");
    announce("سلاحك دلوقتي: " + wep.name + "، " + Model.CLS_NAMES[wep.cls], true);
  }

  /** Shared loop across battle/vehicle/training/drop, about 30 ticks a second with dt capped
   *  at 0.1 s. */
  void startLoop() {
    // Any loop already posted is removed first, so calling this twice does not double the tick
    // rate.
    stopLoop();
    // The last tick time lives in a one-element array so the anonymous runnable can update it.
    final long[] last = {System.nanoTime()};
    tickRunnable = new Runnable() {
      public void run() {
        long now = System.nanoTime();
        // Elapsed time is capped, so after a stall of, for example, 0.5 s the engine advances only
        // 0.1 s.
        float dt = Math.min(0.1f, (now - last[0]) / 1e9f);
        last[0] = now;
        // Only the engine matching gameView.mode ticks, even while engines from earlier screens
        // are still referenced.
        if (battle != null && gameView != null && gameView.mode == 0) {
          battle.tick(dt);
          battle.tickBurst(dt);
        } else if (vehicle != null && gameView != null && gameView.mode == 1) {
          vehicle.tick(dt);
        } else if (training != null && gameView != null && gameView.mode == 2) {
          training.tick(dt);
        } else if (drop != null && gameView != null && gameView.mode == 3) {
          drop.tick(dt);
        }
        // A redraw is requested on every tick, whatever the mode.
        if (gameView != null) gameView.invalidate();
        // Stopping rests on inGame alone: the tick after it turns false still runs once and then
        // does not repost.
        if (inGame) uiHandler.postDelayed(this, 33);
      }
    };
    uiHandler.post(tickRunnable);
  }

  /**
   * Removes only pending posts of the current runnable. A tick that is already running still
   * finishes, and it reposts if inGame is still true.
   */
  void stopLoop() { if (tickRunnable != null) uiHandler.removeCallbacks(tickRunnable); }

  // ===== vehicle drill =====
  void startVehicleMission(Model.Vehicle v, Model.Mission m) {
    sfx.dlg(m.briefDlg);
    vehicle = new VehicleEngine(sfx, new VehicleEngine.Announcer() {
      public void say(String t) { announce(t, false); }
      public void urgent(String t) { announce(t, true); }
    }, new VehicleEngine.Events() {
      // Only a successful run grants money, xp and completion, and it records a score of 0. A
      // failed run counts a death.
      public void onFinish(boolean ok, int money, int xp) {
        if (ok) {
          int oldRank = Model.rankForXp(db.getInt("xp", 0));
          db.setInt("money", db.getInt("money", 0) + money);
          db.setInt("xp", db.getInt("xp", 0) + xp);
          db.missionDone(m.id, 0);
          db.statAdd("missions", 1);
          // A promotion here plays the first rank-up clip after 4 s, without announcing the new
          // rank's name and without a token check.
          if (Model.rankForXp(db.getInt("xp", 0)) > oldRank)
            uiHandler.postDelayed(() -> sfx.dlg("dlg_rankup_1"), 4000L);
          checkMedals();
        } else {
          db.statAdd("deaths", 1);
        }
      }
      public void onCrash() {}
    });
    // The third argument is true only for jets.
    vehicle.start(v, db.getInt("difficulty", 1), v.kind == Model.VEH_JET);
    showVehicleScreen(v, m);
  }

  void showVehicleScreen(Model.Vehicle v, Model.Mission m) {
    currentScreen = SCREEN_VEHICLE;
    resultParent = this::showCampaign;
    retreatGate.disarm();
    resetRoot();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    gameView = new GameView();
    // Mode 1 makes the tick loop advance the vehicle engine and makes the view draw it.
    gameView.mode = 1;
    gameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    gameView.setContentDescription("مهمة قيادة: " + v.name);
    col.addView(gameView);
    ScrollView scv = new ScrollView(this);
    LinearLayout ctl = new LinearLayout(this);
    ctl.setOrientation(LinearLayout.VERTICAL);
    // Jets steer by altitude and ground vehicles by lane. The same two buttons carry both
    // behaviors, and isAir chooses their labels and actions when they are built: -1 for the first
    // button, +1 for the second.
    boolean isAir = v.kind == Model.VEH_JET;
    LinearLayout r0 = new LinearLayout(this);
    r0.addView(wrap(mkBtn(isAir ? "انخفاض" : "مسار شمال", C_BLUE, () -> { if (isAir) vehicle.pressAltitude(-1); else vehicle.pressLane(-1); })));
    r0.addView(wrap(mkBtn(isAir ? "ارتفاع" : "مسار يمين", C_BLUE, () -> { if (isAir) vehicle.pressAltitude(1); else vehicle.pressLane(1); })));
    ctl.addView(r0);
    LinearLayout r1 = new LinearLayout(this);
    r1.addView(wrap(mkBtn("سرعة أعلى", C_GREEN, () -> vehicle.pressSpeed(1))));
    r1.addView(wrap(mkBtn("سرعة أقل", C_GREEN, () -> vehicle.pressSpeed(-1))));
    ctl.addView(r1);
    // Jets get both gun and bomb buttons, while ground vehicles get only the mounted gun.
    if (isAir) {
      ctl.addView(mkBtn("إطلاق النار (أهداف جوية)", C_RED, () -> vehicle.pressFire()));
      ctl.addView(mkBtn("إسقاط قنبلة (قصف)", C_RED, () -> vehicle.pressBomb()));
    } else {
      ctl.addView(mkBtn("إطلاق النار (السلاح المركب)", C_RED, () -> vehicle.pressFire()));
    }
    LinearLayout r2 = new LinearLayout(this);
    r2.addView(wrap(mkBtn("الحالة", C_GRAY, () -> announce(vehicle.statusText(), true))));
    // Pausing toggles the engine flag only. Unpausing also removes the resume button and restarts
    // the engine sound.
    r2.addView(wrap(mkBtn("إيقاف مؤقت", C_GRAY, () -> {
      vehicle.paused = !vehicle.paused;
      retreatGate.disarm();
      if (!vehicle.paused) { clearReentryResume(); restoreActiveLoops(); }
      announce(vehicle.paused ? "واقف" : "شغال", true);
    })));
    ctl.addView(r2);
    scv.addView(ctl);
    // This screen uses 210 dp for controls, against 230 dp on the battle and drop screens.
    scv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(210)));
    col.addView(scv);
    contentFrame.addView(col);
    inGame = true;
    startLoop();
    // No retreatAction is set here. Back on this screen runs its own confirm inside onBackPressed.
    watchVehicleEnd();
    showReentryResume();
  }

  /**
   * Polls every 3 s while inGame holds and opens the end panel once the engine reports over.
   * Leaving the screen clears inGame, which ends the chain.
   */
  void watchVehicleEnd() {
    uiHandler.postDelayed(() -> {
      if (vehicle != null && vehicle.over && inGame) showEndPanel(vehicle.won, "مهمة القيادة");
      else if (inGame) watchVehicleEnd();
    }, 3000L);
  }

  /**
   * The same polling pattern every 4 s for the battle, passing victory as the win flag.
   */
  void watchBattleEnd() {
    uiHandler.postDelayed(() -> {
      if (battle != null && battle.over && inGame) showEndPanel(battle.victory, "المعركة");
      else if (inGame) watchBattleEnd();
    }, 4000L);
  }

  // ===== training academy: 6 courses × 5 levels =====
  void showTrainingList() {
    currentScreen = SCREEN_PAGE;
    LinearLayout c = screenCol("أكاديمية التدريب");
    sfx.dlg("dlg_train_welcome");
    // The default is 30 zeros, one star digit for each level.
    String stars = db.getProfile("train_stars", "000000000000000000000000000000");
    for (int course = 0; course < 6; course++) {
      c.addView(mkText(Model.TRAIN_NAMES[course], 20, Color.rgb(255, 200, 120)));
      for (int lvl = 0; lvl < 5; lvl++) {
        int idx = course * 5 + lvl;
        // A position past the end of the string counts as zero stars. For example, index 12 is
        // course 2, level 2.
        int s = idx < stars.length() ? (stars.charAt(idx) - '0') : 0;
        // The loop counters are copied into finals so the lambda can capture them.
        final int cF = course, lF = lvl;
        String label = "مستوى " + (lvl + 1) + (s == 3 ? " ★★★" : s == 2 ? " ★★" : s == 1 ? " ★" : "");
        c.addView(mkBtn(label, C_GREEN, () -> startTraining(cF, lF)));
      }
    }
    c.addView(mkBtn("رجوع", C_GRAY, this::showMenu));
    show(c);
  }

  void startTraining(int course, int level) {
    currentScreen = SCREEN_TRAINING;
    resultParent = this::showTrainingList;
    training = new TrainingEngine(sfx, new TrainingEngine.Announcer() {
      public void say(String t) { announce(t, false); }
      public void urgent(String t) { announce(t, true); }
    }, (stars, score, reward) -> {
      String t = db.getProfile("train_stars", "000000000000000000000000000000");
      // A stored string shorter than 30 is replaced with 30 zeros before the update.
      StringBuilder sb = new StringBuilder(t.length() >= 30 ? t : "000000000000000000000000000000");
      int idx = course * 5 + level;
      if (stars > sb.charAt(idx) - '0') sb.setCharAt(idx, (char) ('0' + stars));
      db.set("train_stars", sb.toString());
      db.setInt("money", db.getInt("money", 0) + reward);
      db.statAdd("trainings", 1);
      // Course 5 at level 4, the last level of the last course, also earns medal 9.
      if (course == 5 && level >= 4) giveMedal(9);
      checkMedals();
    });
    // The training engine starts here before its screen is built. Battle engines start in
    // startMission before showBattle.
    training.start(course, level);
    resetRoot();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    gameView = new GameView();
    gameView.mode = 2;
    gameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    gameView.setContentDescription(Model.TRAIN_NAMES[course]);
    col.addView(gameView);
    LinearLayout ctl = new LinearLayout(this);
    ctl.setOrientation(LinearLayout.VERTICAL);
    // For course 2 the main button throws a grenade instead of firing. Course 1 adds a reload
    // drill button below it.
    ctl.addView(mkBtn(course == 2 ? "ارمي قنبلة" : "إطلاق النار", C_RED, () -> {
      if (course == 2) training.pressGrenade(); else training.pressFire();
    }));
    if (course == 1) ctl.addView(mkBtn("تلقيم", C_GREEN, () -> training.pressReloadDrill()));
    LinearLayout r1 = new LinearLayout(this);
    r1.addView(wrap(mkBtn("التصويب", C_BLUE, () -> training.toggleAim())));
    ctl.addView(r1);
    LinearLayout r2 = new LinearLayout(this);
    r2.addView(wrap(mkBtn("الحالة", C_GRAY, () -> announce(training.statusText(), true))));
    // Finish returns straight to the course list with no end panel.
    r2.addView(wrap(mkBtn("إنهاء", C_GRAY, this::showTrainingList)));
    ctl.addView(r2);
    col.addView(ctl);
    contentFrame.addView(col);
    // Training has no retreat confirm and no resume button. onPause stops this loop and onResume
    // restarts it.
    inGame = true;
    startLoop();
    watchTrainingEnd();
  }

  /**
   * Polls every 3 s, and a score above zero counts as a win on the end panel.
   */
  void watchTrainingEnd() {
    uiHandler.postDelayed(() -> {
      if (training != null && training.over && inGame) showEndPanel(training.score > 0, Model.TRAIN_NAMES[training.course]);
      else if (inGame) watchTrainingEnd();
    }, 3000L);
  }

  /**
   * Clears inGame and stops the loop before building the page, so no further tick runs against it.
   * Its two buttons go to fixed pages, while Back goes to resultParent instead.
   */
  void showEndPanel(boolean win, String what) {
    currentScreen = SCREEN_END;
    inGame = false;
    stopLoop();
    LinearLayout c = screenCol(win ? "نصر!" : "انتهت " + what);
    c.addView(mkText(win ? "كسبت! المكافآت اتضافت لحسابك." : "حاول تاني يا بطل.", 20, win ? Color.rgb(140, 230, 140) : Color.rgb(230, 140, 140)));
    c.addView(mkBtn("العودة للقايمة الرئيسية", C_BLUE, this::showMenu));
    c.addView(mkBtn("العودة للحملة", C_RED, this::showCampaign));
    show(c);
    if (win) sfx.sfx("s_applause");
  }

  // ===== parachute drop (battle royale) =====
  void showDropMaps() {
    currentScreen = SCREEN_PAGE;
    LinearLayout c = screenCol("معركة البقاء");
    c.addView(mkText("انزل بالبرشوت على خريطة تختارها، لوت أسلحة من البيوت، اشتري قنابل من المتجر، سوق عربية، وعِش لآخر واحد من 12 مقاتل", 15, Color.rgb(180, 185, 190)));
    // A stored best of 0 means no match has been played yet.
    c.addView(mkText("انتصارات البقاء: " + db.statGet("br_wins") + "  |  أفضل مركز: "
        + (db.getInt("br_best", 0) == 0 ? "لسه" : db.getInt("br_best", 0) + ""), 16, Color.rgb(255, 220, 140)));
    // The maps are rebuilt on each visit, and each button passes its list index to startDrop.
    List<DropEngine.GameMap> maps = DropEngine.buildMaps();
    for (int i = 0; i < maps.size(); i++) {
      DropEngine.GameMap mp = maps.get(i);
      c.addView(mkText(mp.name + ": " + mp.desc, 15, Color.rgb(200, 210, 220)));
      final int idx = i;
      c.addView(mkBtn("انزل على " + mp.name, C_RED, () -> startDrop(idx)));
    }
    c.addView(mkBtn("رجوع", C_GRAY, this::showMenu));
    show(c);
  }

  /**
   * Signature of the drop state the current controls were built for: phase, inside, driving, and,
   * inside a building, that building's kind. dropWatcher rebuilds the screen whenever the
   * signature changes.
   */
  String dropUiSig = "";
  /**
   * The wallet handed to the drop engine, backed by the stored money. spend refuses amounts above
   * the balance, and a negative amount adds its absolute value; for example, spend(-200) on 1000
   * stores 1200.
   */
  final DropEngine.MoneyPort dropMoney = new DropEngine.MoneyPort() {
    public int balance() { return db.getInt("money", 0); }
    public boolean spend(int amount) {
      int m = db.getInt("money", 0);
      if (amount < 0) { db.setInt("money", m - amount); return true; }
      if (m < amount) return false;
      db.setInt("money", m - amount);
      return true;
    }
  };

  void startDrop(int mapIdx) {
    drop = new DropEngine(sfx, new DropEngine.Announcer() {
      public void say(String t) { announce(t, false); }
      public void urgent(String t) { announce(t, true); }
    }, dropMoney, (won, place, kills, money, xp) -> {
      int oldRank = Model.rankForXp(db.getInt("xp", 0));
      db.setInt("money", db.getInt("money", 0) + money);
      db.setInt("xp", db.getInt("xp", 0) + xp);
      db.statAdd("br_matches", 1);
      db.statAdd("br_kills", kills);
      db.statAdd("kills", kills);
      if (won) db.statAdd("br_wins", 1);
      if (place < db.getInt("br_best", 99)) db.setInt("br_best", place);
      int newRank = Model.rankForXp(db.getInt("xp", 0));
      if (newRank > oldRank) {
        // Uses the same delayed, token-checked promotion speech as missionWin.
        int tok = speech.resultToken();
        uiHandler.postDelayed(() -> {
          if (!speech.resultValid(tok)) return;
          sfx.dlg(newRank % 2 == 0 ? "dlg_rankup_1" : "dlg_rankup_2");
          announce("ترقية! رتبتك الجديدة: " + Model.RANKS[newRank], true);
        }, 4500L);
      }
      checkMedals();
    }, System.currentTimeMillis());
    sfx.stopDlg();
    drop.startMatch(mapIdx, db.getInt("difficulty", 1));
    showDropScreen();
    // The watcher starts after the screen is built, so its first comparison uses the signature
    // that the screen stored.
    dropWatcher();
  }

  void dropWatcher() {
    uiHandler.postDelayed(() -> {
      // A null drop ends polling for good.
      if (drop == null) return;
      if (drop.over && inGame) { showDropEnd(); return; }
      // Checked every 400 ms. For example, entering a building flips the inside part of the
      // signature and appends the building kind, so the building controls replace the field
      // controls.
      String sig = drop.phase + "|" + drop.inside + "|" + drop.driving +
          (drop.inside && drop.insideIdx >= 0 ? "|" + drop.map.buildings.get(drop.insideIdx).kind : "");
      if (inGame && !sig.equals(dropUiSig)) showDropScreen();
      if (inGame) dropWatcher();
    }, 400L);
  }

  /**
   * The shared drop retreat, run by the button and by Back through retreatAction. The confirmed
   * path marks the match paused and over and silences every engine loop the drop can start.
   * showDropMaps then clears inGame, so dropWatcher stops without opening the end panel.
   */
  final Runnable retreatRunnable = new Runnable() {
    public void run() {
      if (retreatGate.press(SystemClock.uptimeMillis())) {
        drop.paused = true;
        drop.over = true;
        sfx.stopDlg();
        sfx.loop("e_jet", false);
        sfx.loop("e_wind", false);
        sfx.loop("e_car", false);
        sfx.loop("e_moto", false);
        sfx.loop("e_diesel", false);
        showDropMaps();
        announce("انسحبت من المعركة", true);
      } else {
        announce("متأكد إنك عايز تنسحب؟ دوس انسحاب تاني خلال 4 ثواني للتأكيد", true);
      }
    }
  };

  void showDropScreen() {
    currentScreen = SCREEN_DROP;
    // Reassigned on each rebuild, so Back on SCREEN_DROP always has an action to run.
    retreatAction = retreatRunnable;
    resetRoot();
    retreatGate.disarm();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Must be built exactly as in dropWatcher, or every poll would see a mismatch and rebuild the
    // screen.
    dropUiSig = drop.phase + "|" + drop.inside + "|" + drop.driving +
        (drop.inside && drop.insideIdx >= 0 ? "|" + drop.map.buildings.get(drop.insideIdx).kind : "");
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    gameView = new GameView();
    gameView.mode = 3;
    gameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    gameView.setContentDescription("معركة البقاء - " + drop.map.name);
    col.addView(gameView);
    ScrollView scv = new ScrollView(this);
    LinearLayout ctl = new LinearLayout(this);
    ctl.setOrientation(LinearLayout.VERTICAL);
    // Label prefix of the control that should take focus after this rebuild, chosen in each
    // branch.
    String refocus;
    // Branch order decides the controls: plane first, then descent, then driving, then inside a
    // building, then on foot.
    if (drop.phase == DropEngine.PH_PLANE) {
      // on the plane
      ctl.addView(mkBtn("اقفز!", C_RED, () -> drop.pressJump()));
      // The plane's position picks one of three areas by planeY, with cuts at 267 and 533. For
      // example, 400 falls in the middle band.
      ctl.addView(mkBtn("الحالة", C_GRAY, () -> announce("الطيارة بتطير. " + (drop.planeY < 267.0f ? "تحتك المنطقة الجنوبية" : drop.planeY < 533.0f ? "تحتك المنطقة الوسطى" : "تحتك المنطقة الشمالية"), true)));
      refocus = "اقفز";
    } else if (drop.phase == DropEngine.PH_DESCENT) {
      // parachuting
      LinearLayout r = new LinearLayout(this);
      r.addView(wrap(mkBtn("انحراف شمال", C_BLUE, () -> drop.pressDrift(-1))));
      r.addView(wrap(mkBtn("انحراف يمين", C_BLUE, () -> drop.pressDrift(1))));
      ctl.addView(r);
      refocus = "انحراف يمين";
    } else if (drop.driving) {
      LinearLayout g = new LinearLayout(this);
      g.addView(wrap(mkBtn("سرعة أعلى", C_GREEN, () -> drop.pressDriveSpeed(1))));
      g.addView(wrap(mkBtn("سرعة أقل", C_GREEN, () -> drop.pressDriveSpeed(-1))));
      ctl.addView(g);
      LinearLayout t2 = new LinearLayout(this);
      t2.addView(wrap(mkBtn("لف شمال", C_BLUE, () -> drop.pressTurn(-1))));
      t2.addView(wrap(mkBtn("لف يمين", C_BLUE, () -> drop.pressTurn(1))));
      ctl.addView(t2);
      ctl.addView(mkBtn("نزول من المركبة", C_GOLD, () -> drop.pressLeaveVehicle()));
      ctl.addView(mkBtn("الحالة", C_GRAY, () -> announce(drop.statusText(), true)));
      refocus = "سرعة أعلى";
    } else if (drop.inside) {
      DropEngine.Building b = drop.map.buildings.get(drop.insideIdx);
      // Shop buildings add three purchase buttons that pass indexes 0, 1 and 2 to the engine. The
      // loot buttons appear only while the building still holds loot.
      if (b.kind == DropEngine.BL_SHOP) {
        ctl.addView(mkBtn("شراء قنبلة يدوية (300 جنيه)", C_GOLD, () -> drop.pressBuy(0)));
        ctl.addView(mkBtn("شراء حقيبة إسعاف (500 جنيه)", C_GOLD, () -> drop.pressBuy(1)));
        ctl.addView(mkBtn("شراء درع 50 نقطة (2000 جنيه)", C_GOLD, () -> drop.pressBuy(2)));
      }
      if (!b.loot.isEmpty()) {
        LinearLayout l = new LinearLayout(this);
        l.addView(wrap(mkBtn("خد", C_GREEN, () -> drop.pressTake())));
        l.addView(wrap(mkBtn("التالي", C_BLUE, () -> drop.pressNextLoot())));
        ctl.addView(l);
      }
      ctl.addView(mkBtn("خروج", C_GRAY, () -> drop.pressExit()));
      // In a building that is not a shop and has no loot left, the focus label matches no button,
      // so no control receives focus.
      refocus = b.kind == DropEngine.BL_SHOP ? "شراء قنبلة" : "خد";
    } else {
      ctl.addView(mkBtn("إطلاق النار", C_RED, () -> drop.pressFire()));
      LinearLayout t = new LinearLayout(this);
      t.addView(wrap(mkBtn("لف شمال", C_BLUE, () -> drop.pressTurn(-1))));
      t.addView(wrap(mkBtn("لف يمين", C_BLUE, () -> drop.pressTurn(1))));
      ctl.addView(t);
      LinearLayout w2 = new LinearLayout(this);
      w2.addView(wrap(mkBtn("امشي / قف", C_GREEN, () -> drop.pressWalk())));
      w2.addView(wrap(mkBtn("اجري / امشي", C_GREEN, () -> drop.pressRun())));
      ctl.addView(w2);
      LinearLayout gr = new LinearLayout(this);
      gr.addView(wrap(mkBtn("روح لأقرب مبنى", C_BLUE, () -> drop.pressGoBuilding())));
      gr.addView(wrap(mkBtn("روح للأمان", C_BLUE, () -> drop.pressGoZone())));
      ctl.addView(gr);
      LinearLayout gv = new LinearLayout(this);
      gv.addView(wrap(mkBtn("روح لأقرب مركبة", C_BLUE, () -> drop.pressGoVehicle())));
      gv.addView(wrap(mkBtn("روح لأقرب حقيبة", C_BLUE, () -> drop.pressGoBag())));
      ctl.addView(gv);
      LinearLayout im = new LinearLayout(this);
      im.addView(wrap(mkBtn("دخول مبنى", C_GOLD, () -> drop.pressEnter())));
      im.addView(wrap(mkBtn("ركوب مركبة", C_GOLD, () -> drop.pressBoard())));
      ctl.addView(im);
      ctl.addView(mkBtn("خد حقيبة مقتول", C_GOLD, () -> drop.pressTakeBag()));
      LinearLayout r2 = new LinearLayout(this);
      r2.addView(wrap(mkBtn("تلقيم", C_GREEN, () -> drop.pressReload())));
      r2.addView(wrap(mkBtn("تبديل السلاح", C_GREEN, () -> drop.pressSwitchWeapon())));
      ctl.addView(r2);
      LinearLayout r3 = new LinearLayout(this);
      r3.addView(wrap(mkBtn("قنبلة يدوية", C_GOLD, () -> drop.pressGrenade())));
      r3.addView(wrap(mkBtn("إسعاف", C_GREEN, () -> drop.pressMedkit())));
      ctl.addView(r3);
      LinearLayout r4 = new LinearLayout(this);
      r4.addView(wrap(mkBtn("الحالة", C_GRAY, () -> announce(drop.statusText(), true))));
      r4.addView(wrap(mkBtn("إيقاف مؤقت / استكمال", C_GRAY, () -> {
        drop.paused = !drop.paused;
        if (!drop.paused) { clearReentryResume(); restoreActiveLoops(); }
        retreatGate.disarm();
        announce(drop.paused ? "اللعبة واقفة" : "اللعبة شغالة", true);
      })));
      ctl.addView(r4);
      // Uses the retreatAction assigned at the top of this method, which is retreatRunnable.
      ctl.addView(mkBtn("انسحاب من المعركة", C_GRAY, retreatAction));
      refocus = "إطلاق النار";
    }
    scv.addView(ctl);
    scv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(230)));
    col.addView(scv);
    contentFrame.addView(col);
    // Each rebuild restarts the loop and refocuses, and the resume button comes back only if the
    // match is paused and not over.
    inGame = true;
    startLoop();
    refocus(refocus);
    showReentryResume();
  }

  void showDropEnd() {
    currentScreen = SCREEN_DROP_END;
    inGame = false;
    stopLoop();
    boolean won = drop.won;
    // Place is 1 for a win, otherwise one more than the bots still alive. For example, 3 bots
    // alive gives place 4 of 12.
    int place = won ? 1 : 1 + drop.aliveBots();
    LinearLayout c = screenCol(won ? "فوز البقاء!" : "انتهت المعركة");
    c.addView(mkText(won ? "أنت آخر واحد واقف من 12 مقاتل! بطل " + drop.map.name
        : "مركزك: " + place + " من 12. قتلت " + drop.kills + " مقاتل",
        20, won ? Color.rgb(140, 230, 140) : Color.rgb(230, 140, 140)));
    c.addView(mkText("المكافآت اتضافت لحسابك. انتصارات البقاء: " + db.statGet("br_wins"),
        16, Color.rgb(200, 220, 200)));
    // The map index is copied so replay starts the same map even after drop is replaced by a new
    // engine.
    final int map = drop.mapIdx;
    c.addView(mkBtn("العب تاني على " + drop.map.name, C_RED, () -> startDrop(map)));
    c.addView(mkBtn("الخرايط", C_BLUE, this::showDropMaps));
    c.addView(mkBtn("العودة للقايمة الرئيسية", C_GRAY, this::showMenu));
    show(c);
    if (won) sfx.sfx("s_applause");
  }

  // ===== shop =====
  void showShop() {
    currentScreen = SCREEN_PAGE;
    sfx.dlg("dlg_shop_welcome");
    LinearLayout c = screenCol("المخزن");
    // Money and rank are read once for the whole page. Every purchase rebuilds the page, which
    // refreshes them.
    int money = db.getInt("money", 0), rk = Model.rankForXp(db.getInt("xp", 0));
    c.addView(mkText("فلوسك: " + money + " جنيه حربي", 18, Color.rgb(200, 230, 200)));
    // supplies
    c.addView(mkText("الإمدادات", 20, Color.rgb(255, 200, 120)));
    c.addView(mkBtn("قنبلة يدوية (300) - عندك " + db.getInt("grenades", 0), C_GOLD,
        () -> buySupply("grenades", 300, "قنبلة يدوية")));
    c.addView(mkBtn("حقيبة إسعاف (500) - عندك " + db.getInt("medkits", 0), C_GOLD,
        () -> buySupply("medkits", 500, "حقيبة إسعاف")));
    c.addView(mkBtn("درع 50 نقطة (2000) - عندك " + db.getInt("armor", 0), C_GOLD,
        this::buyArmor));
    String[] strikeN = {"ضربة جوية", "هجوم صاروخي", "ضربة نووية"};
    // Strike kinds 0, 1 and 2 map to the air, missile and nuke keys. Price and unlock rank come
    // from the Model arrays at the same index.
    for (int i = 0; i < 3; i++) {
      String key = (i == 0) ? "strike_air" : (i == 1) ? "strike_missile" : "strike_nuke";
      final int kind = i;
      int price = Model.STRIKE_PRICE[kind];
      boolean unlocked = rk >= Model.STRIKE_UNLOCK_RANK[kind];
      // A locked strike still shows its stored count, and pressing it lets buyStrike speak the
      // rank it needs.
      c.addView(mkBtn(strikeN[kind] + " (" + price + ")"
          + (unlocked ? "" : kind == 1 ? " - مقفول" : " - مقفولة")
          + " - عندك " + db.getInt(key, 0), C_RED, () -> buyStrike(kind, rk)));
    }
    // weapons by class
    for (int cls = 0; cls < 8; cls++) {
      c.addView(mkText(Model.CLS_NAMES[cls], 20, Color.rgb(255, 200, 120)));
      for (Model.Weapon w : Model.WEAPONS) {
        if (w.cls != cls) continue;
        boolean owned = db.weaponOwned(w.id);
        boolean locked = w.unlockRank > rk;
        // Equipped is tested first, so the equipped weapon shows green even though it is also
        // owned.
        boolean equipped = db.getInt("weapon", 0) == w.id;
        String label = w.name + " - ضرر " + w.dmg + " مخزن " + w.mag
            + (equipped ? " (سلاحك الحالي)" : owned ? " (تملكه - دوس للتجهيز)"
            : locked ? " (مقفول حتى رتبة " + Model.RANKS[w.unlockRank] + ")" : " (" + w.price + " جنيه)");
        int bg = equipped ? C_GREEN : owned ? C_BLUE : locked ? C_GRAY : C_RED;
        c.addView(mkBtn(label, bg, () -> {
          // Tapping an owned weapon equips it and rebuilds the shop. refocus then finds that
          // weapon's button again, because its label starts with the weapon name.
          if (owned) { db.setInt("weapon", w.id); announce("سلاحك الحالي: " + w.name, true); showShop(); refocus(w.name); return; }
          if (locked) { announce("السلاح ده مقفول حتى رتبة " + Model.RANKS[w.unlockRank], true); return; }
          buyWeapon(w);
        }));
      }
    }
    c.addView(mkBtn("رجوع", C_GRAY, this::showMenu));
    show(c);
  }

  /** Buys one unit of a plain supply item. */
  void buySupply(String key, int price, String name) {
    // Runs the price check, deduction, increment, sounds, rebuild and refocus in that order. For
    // example, buying a grenade at 300 with 1000 money leaves 700 and one more grenade.
    int m = db.getInt("money", 0);
    if (m < price) { sfx.dlg("dlg_shop_poor"); announce("فلوسك مش كفاية", true); return; }
    db.setInt("money", m - price);
    db.setInt(key, db.getInt(key, 0) + 1);
    sfx.dlg("dlg_shop_buy");
    sfx.sfx("s_coins");
    showShop();
    refocus(name);
  }

  /** Buys 50 armor points for 2000. */
  void buyArmor() {
    // Buying armor adds 50 points per purchase at 2000 each. For example, 5000 money and 50 armor
    // become 3000 and 100.
    int m = db.getInt("money", 0);
    if (m < 2000) { sfx.dlg("dlg_shop_poor"); announce("فلوسك مش كفاية", true); return; }
    db.setInt("money", m - 2000);
    db.setInt("armor", db.getInt("armor", 0) + 50);
    sfx.dlg("dlg_shop_buy");
    sfx.sfx("s_coins");
    showShop();
    // The prefix matches the start of the armor button's label in the rebuilt shop.
    refocus("درع 50");
  }

  /** Buys one support strike of the given kind once the rank unlocks it. */
  void buyStrike(int kind, int rk) {
    // The rank checked is the one read when the shop page was built, passed in through the button.
    if (rk < Model.STRIKE_UNLOCK_RANK[kind]) {
      announce("مقفول لحد رتبة " + Model.RANKS[Model.STRIKE_UNLOCK_RANK[kind]], true);
      return;
    }
    int m = db.getInt("money", 0);
    if (m < Model.STRIKE_PRICE[kind]) { sfx.dlg("dlg_shop_poor"); announce("فلوسك مش كفاية", true); return; }
    db.setInt("money", m - Model.STRIKE_PRICE[kind]);
    // Uses the same key mapping as consumeStrike, so bought and used strikes share a count.
    String key = (kind == Model.STRIKE_AIR) ? "strike_air" : (kind == Model.STRIKE_MISSILE) ? "strike_missile" : "strike_nuke";
    db.setInt(key, db.getInt(key, 0) + 1);
    sfx.dlg("dlg_strike_ready");
    sfx.sfx("s_coins");
    showShop();
    // These names are the prefixes of the strike button labels, so refocus finds the same button
    // after the rebuild.
    String[] n = {"ضربة جوية", "هجوم صاروخي", "ضربة نووية"};
    refocus(n[kind]);
  }

  /**
   * Deducts the price, records ownership and equips the weapon at once. It then checks medals,
   * since the weapon count medals may now apply.
   */
  void buyWeapon(Model.Weapon w) {
    int m = db.getInt("money", 0);
    if (m < w.price) { sfx.dlg("dlg_shop_poor"); announce("فلوسك مش كفاية", true); return; }
    db.setInt("money", m - w.price);
    db.buyWeapon(w.id);
    db.setInt("weapon", w.id);
    sfx.dlg("dlg_shop_buy");
    sfx.sfx("s_coins");
    checkMedals();
    showShop();
    refocus(w.name);
  }

  // ===== garage =====
  void showGarage() {
    currentScreen = SCREEN_PAGE;
    LinearLayout c = screenCol("الجراج - المركبات الحربية");
    int rk = Model.rankForXp(db.getInt("xp", 0));
    c.addView(mkText("المركبات بتفتح مهام قيادة خاصة في الحملة", 15, Color.rgb(180, 185, 190)));
    String[] catNames = {"عربيات", "موتوسيكلات", "طيارات"};
    // Vehicle kinds 0 to 2 are used directly as category indexes here.
    for (int cat = 0; cat < 3; cat++) {
      c.addView(mkText(catNames[cat], 20, Color.rgb(255, 200, 120)));
      for (Model.Vehicle v : Model.VEHICLES) {
        if (v.kind != cat) continue;
        boolean owned = db.vehicleOwned(v.id), locked = v.unlockRank > rk;
        // Speed is shown as a percentage of the stored fraction, truncated; for example, 0.85
        // displays as 85%.
        String label = v.name + " - درع " + v.armor + " سرعة " + (int) (v.speed * 100) + "%"
            + (owned ? " (تملكها)" : locked ? " (مقفولة حتى رتبة " + Model.RANKS[v.unlockRank] + ")"
            : " (" + v.price + " جنيه)");
        int bg = owned ? C_GREEN : locked ? C_GRAY : C_BLUE;
        // The purchase is handled inline here, with the same price check, medal check, rebuild and
        // refocus as the shop helpers.
        c.addView(mkBtn(label, bg, () -> {
          if (owned) { announce(v.name + " في جراجك", true); return; }
          if (locked) { announce("مقفولة لحد رتبة " + Model.RANKS[v.unlockRank], true); return; }
          int m = db.getInt("money", 0);
          if (m < v.price) { sfx.dlg("dlg_shop_poor"); announce("فلوسك مش كفاية", true); return; }
          db.setInt("money", m - v.price);
          db.buyVehicle(v.id);
          sfx.dlg("dlg_shop_buy");
          sfx.sfx("s_coins");
          checkMedals();
          showGarage();
          refocus(v.name);
        }));
      }
    }
    c.addView(mkBtn("رجوع", C_GRAY, this::showMenu));
    show(c);
  }

  // ===== medals =====
  void showMedals() {
    currentScreen = SCREEN_PAGE;
    LinearLayout c = screenCol("الأوسمة والرتب العسكرية");
    int xp = db.getInt("xp", 0), rank = Model.rankForXp(xp);
    c.addView(mkText("رتبتك الحالية: " + Model.RANKS[rank] + " (" + xp + " نقطة خبرة)", 19, Color.rgb(255, 220, 140)));
    // Ranks below the current one get a check mark, the current one gets a pointer, and every rank
    // up to the current one is colored green.
    for (int i = 0; i < Model.RANKS.length; i++) {
      String mark = i == rank ? "▶ " : "";
      String got = i < rank ? " ✓" : "";
      c.addView(mkText(mark + Model.RANKS[i] + " - " + Model.RANK_XP[i] + " خبرة" + got, 15,
          i <= rank ? Color.rgb(150, 220, 150) : Color.rgb(120, 125, 130)));
    }
    // Shows medals held against the total MEDALS count, followed by each medal with its
    // description.
    c.addView(mkText("الأوسمة (" + db.medalCount() + " من " + Model.MEDALS.size() + ")", 20, Color.rgb(255, 200, 120)));
    for (Model.Medal m : Model.MEDALS) {
      boolean got = db.medalHas(m.id);
      c.addView(mkText((got ? "🏅 " : "🔒 ") + m.name + " - " + m.desc, 15,
          got ? Color.rgb(255, 215, 130) : Color.rgb(120, 125, 130)));
    }
    c.addView(mkBtn("رجوع", C_GRAY, this::showMenu));
    show(c);
  }

  // ===== stats =====
  void showStats() {
    currentScreen = SCREEN_PAGE;
    LinearLayout c = screenCol("إحصائيات الحرب");
    long kills = db.statGet("kills"), shots = db.statGet("shots"), hits = db.statGet("hits");
    // Accuracy uses float math to one decimal place; for example, 37 hits from 120 shots shows
    // 30.8%. With no shots, a placeholder is shown. String.format uses the device locale, so its
    // digits and decimal separator follow that locale.
    String acc = shots > 0 ? String.format("%.1f", hits * 100f / shots) + "%" : "لسه";
    String[] lines = {
        "قتلى: " + kills,
        "إصابات بالرأس: " + db.statGet("headshots"),
        "طلقات أطلقتها: " + shots,
        "دقة التصويب: " + acc,
        "دبابات دمرتها: " + db.statGet("tanks"),
        "هليكوبتر أسقطتها: " + db.statGet("helis"),
        "درونات دمرتها: " + db.statGet("drones"),
        "مهام كملتها: " + db.statGet("missions"),
        "تدريبات: " + db.statGet("trainings"),
        "ضربات مساندة: " + db.statGet("strikes"),
        "مرات سقوطك: " + db.statGet("deaths"),
        "معارك البقاء اللي لعبتها: " + db.statGet("br_matches"),
        "انتصارات البقاء: " + db.statGet("br_wins"),
        "قتلى معركة البقاء: " + db.statGet("br_kills"),
        "أفضل مركز في البقاء: " + (db.getInt("br_best", 0) == 0 ? "لسه" : db.getInt("br_best", 0) + ""),
    };
    for (String s : lines) c.addView(mkText(s, 17, Color.rgb(210, 215, 220)));
    c.addView(mkText("إحصائيات كل سلاح", 20, Color.rgb(255, 200, 120)));
    // An error while reading the weapons table silently ends the per-weapon list and keeps any
    // lines already added.
    try {
      JSONArray wt = db.weaponsTable();
      for (int i = 0; i < wt.length(); i++) {
        JSONObject o = wt.getJSONObject(i);
        // Weapons that were never fired are left out.
        if (o.getInt("shots") == 0) continue;
        // Weapon accuracy is rounded to a whole percent.
        String wacc = o.getInt("shots") > 0 ? String.format("%.0f", o.getInt("hits") * 100f / o.getInt("shots")) + "%" : "0%";
        c.addView(mkText(o.getString("name") + ": " + o.getInt("kills") + " قتيل، دقة " + wacc, 14, Color.rgb(180, 190, 200)));
      }
    } catch (Throwable e) {}
    c.addView(mkBtn("رجوع", C_GRAY, this::showMenu));
    show(c);
  }

  // ===== settings: difficulty, two volumes, two reductions, screen reader diagnostic =====
  void showSettings() {
    currentScreen = SCREEN_PAGE;
    LinearLayout c = screenCol("الإعدادات");
    String[] diffNames = {"مجند (سهل)", "محارب (عادي)", "نخبة (صعب)", "أسطورة (صعب جداً)"};
    // Difficulty is an index from 0 to 3 into diffNames, defaulting to 1.
    int diff = db.getInt("difficulty", 1);
    TextView dv = mkText("مستوى الصعوبة: " + diffNames[diff], 18, Color.rgb(255, 220, 140));
    c.addView(dv);
    LinearLayout dr = new LinearLayout(this);
    dr.addView(wrap(mkBtn("أسهل", C_BLUE, () -> {
      // Clamped to 0 and 3. The label and the speech re-read the stored value after it is written.
      db.setInt("difficulty", Math.max(0, db.getInt("difficulty", 1) - 1));
      dv.setText("مستوى الصعوبة: " + diffNames[db.getInt("difficulty", 1)]);
      announce("الصعوبة: " + diffNames[db.getInt("difficulty", 1)], true);
    })));
    dr.addView(wrap(mkBtn("أصعب", C_BLUE, () -> {
      db.setInt("difficulty", Math.min(3, db.getInt("difficulty", 1) + 1));
      dv.setText("مستوى الصعوبة: " + diffNames[db.getInt("difficulty", 1)]);
      announce("الصعوبة: " + diffNames[db.getInt("difficulty", 1)], true);
    })));
    c.addView(dr);
    // effects and dialogue volumes, each applied to the sound player at once
    TextView vv = mkText("صوت المؤثرات: " + db.getInt("sfx_vol", 100) + "%", 17, Color.rgb(210, 215, 220));
    c.addView(vv);
    LinearLayout vr = new LinearLayout(this);
    vr.addView(wrap(mkBtn("أقل", C_GRAY, () -> {
      // Moves in steps of 10, clamped to 0 to 100, and applies the result to the player as a
      // fraction. For example, 100 lowered to 90 gives 0.9.
      db.setInt("sfx_vol", Math.max(0, db.getInt("sfx_vol", 100) - 10));
      sfx.sfxVol = db.getInt("sfx_vol", 100) / 100f;
      vv.setText("صوت المؤثرات: " + db.getInt("sfx_vol", 100) + "%");
      announce("صوت المؤثرات " + db.getInt("sfx_vol", 100) + "%", true);
    })));
    vr.addView(wrap(mkBtn("أعلى", C_GRAY, () -> {
      db.setInt("sfx_vol", Math.min(100, db.getInt("sfx_vol", 100) + 10));
      sfx.sfxVol = db.getInt("sfx_vol", 100) / 100f;
      vv.setText("صوت المؤثرات: " + db.getInt("sfx_vol", 100) + "%");
      announce("صوت المؤثرات " + db.getInt("sfx_vol", 100) + "%", true);
    })));
    c.addView(vr);
    TextView dvv = mkText("صوت الحوارات: " + db.getInt("dlg_vol", 100) + "%", 17, Color.rgb(210, 215, 220));
    c.addView(dvv);
    LinearLayout dvr = new LinearLayout(this);
    dvr.addView(wrap(mkBtn("أقل", C_GRAY, () -> {
      // The dialogue volume follows the same 10-step, 0 to 100 rule and feeds dlgVol.
      db.setInt("dlg_vol", Math.max(0, db.getInt("dlg_vol", 100) - 10));
      sfx.dlgVol = db.getInt("dlg_vol", 100) / 100f;
      dvv.setText("صوت الحوارات: " + db.getInt("dlg_vol", 100) + "%");
      announce("صوت الحوارات " + db.getInt("dlg_vol", 100) + "%", true);
    })));
    dvr.addView(wrap(mkBtn("أعلى", C_GRAY, () -> {
      db.setInt("dlg_vol", Math.min(100, db.getInt("dlg_vol", 100) + 10));
      sfx.dlgVol = db.getInt("dlg_vol", 100) / 100f;
      dvv.setText("صوت الحوارات: " + db.getInt("dlg_vol", 100) + "%");
      announce("صوت الحوارات " + db.getInt("dlg_vol", 100) + "%", true);
    })));
    c.addView(dvr);
    // the two reduction toggles, persisted in their own keys and applied to the renderer at once
    Button fb = mkBtn("تقليل الوميض (للعيون الحساسة): "
        + (db.getInt("reduced_flash", 0) == 1 ? "شغال" : "مطفي"),
        db.getInt("reduced_flash", 0) == 1 ? C_GREEN : C_GRAY, () -> {});
    // Replaces the listener that mkBtn installed, so this toggle runs alone and skips the ring log
    // and click sound.
    fb.setOnClickListener(v -> {
      // Subtracting from 1 flips the stored value between 0 and 1.
      db.setInt("reduced_flash", 1 - db.getInt("reduced_flash", 0));
      Renderer.reducedFlash = db.getInt("reduced_flash", 0) == 1;
      fb.setText("تقليل الوميض (للعيون الحساسة): " + (Renderer.reducedFlash ? "شغال" : "مطفي"));
      fb.setBackgroundColor(Renderer.reducedFlash ? C_GREEN : C_GRAY);
      announce("تقليل الوميض " + (Renderer.reducedFlash ? "شغال" : "مطفي"), true);
    });
    c.addView(fb);
    Button mb = mkBtn("تقليل الحركة والاهتزاز: "
        + (db.getInt("reduced_motion", 0) == 1 ? "شغال" : "مطفي"),
        db.getInt("reduced_motion", 0) == 1 ? C_GREEN : C_GRAY, () -> {});
    mb.setOnClickListener(v -> {
      db.setInt("reduced_motion", 1 - db.getInt("reduced_motion", 0));
      Renderer.reducedMotion = db.getInt("reduced_motion", 0) == 1;
      mb.setText("تقليل الحركة والاهتزاز: " + (Renderer.reducedMotion ? "شغال" : "مطفي"));
      mb.setBackgroundColor(Renderer.reducedMotion ? C_GREEN : C_GRAY);
      announce("تقليل الحركة " + (Renderer.reducedMotion ? "شغال" : "مطفي"), true);
    });
    c.addView(mb);
    // screen reader diagnostic: three announcement paths, each logging its press time below
    c.addView(mkText("اختبار قارئ الشاشة", 18, Color.rgb(255, 220, 140)));
    // Shows the last test run, and its content description is kept in step so a screen reader
    // reads the same text.
    TextView res = mkText("لسه مفيش اختبار اتعمل", 16, Color.WHITE);
    res.setContentDescription("نتيجة آخر اختبار: لسه مفيش اختبار اتعمل");
    c.addView(res);
    c.addView(mkBtn("الطريقة 1: المسار العادي للعبة (إعلان + شريط)", C_BLUE, () -> {
      announce("اختبار رقم واحد: المسار العادي", true);
      String line = "اتدغس زرار الطريقة 1 (المسار العادي: إعلان + شريط) الساعة " + nowClock();
      res.setText(line);
      res.setContentDescription(line);
    }));
    c.addView(mkBtn("الطريقة 2: المسار العادي بعد مهلة", C_BLUE, () -> {
      // Method 2 takes the speech generation before its 500 ms delay and drops the announcement if
      // the generation is no longer valid, for example after leaving this page.
      int tok = speech.generation();
      urgentRegion.postDelayed(() -> {
        if (!speech.stillValid(tok)) return;
        announce("اختبار رقم اتنين: المسار العادي بعد مهلة", true);
      }, 500L);
      String line = "اتدغس زرار الطريقة 2 (المسار العادي بعد مهلة) الساعة " + nowClock();
      res.setText(line);
      res.setContentDescription(line);
    }));
    c.addView(mkBtn("الطريقة 3: إعلان نظام مباشر (من غير سياسة اللعبة)", C_BLUE, () -> {
      // Method 3 bypasses the dispatcher and asks the platform to speak through root directly.
      root.announceForAccessibility("اختبار رقم تلاتة: إعلان نظام مباشر");
      String line = "اتدغس زرار الطريقة 3 (إعلان نظام مباشر) الساعة " + nowClock();
      res.setText(line);
      res.setContentDescription(line);
    }));
    if (speechRing != null) {
      c.addView(mkBtn("سجل التتبع (debug)", C_GRAY, () -> {
        // The dump is shown in full, while the description gives only its length.
        String dump = speechRing.dump();
        res.setText(dump);
        res.setContentDescription("سجل التتبع اتحدث، " + dump.length() + " حرف");
      }));
    }
    c.addView(mkBtn("رجوع", C_GRAY, this::showMenu));
    show(c);
  }

  /**
   * The fixed US locale gives ASCII digits in a 24-hour hours:minutes:seconds form.
   */
  String nowClock() {
    return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
  }

  // ===== about =====
  void showAbout() {
    currentScreen = SCREEN_PAGE;
    LinearLayout c = screenCol("حول اللعبة");
    String t = "الحرب العالمية الثالثة\n\n"
        + "تنبيه: اللعبة دي قصة خيالية بالكامل في عالم خيالي. الفولاذ والتحالف الحر وكل الأماكن والأحداث من الخيال، ومش ليها أي علاقة بدول أو أحداث حقيقية.\n\n"
        + "القصة: سنة 2031، جيش الفولاذ أعلن الحرب على العالم. إنت بطل التحالف الحر اللي هيحرر الجبهات الثمانية واحدة واحدة، من صحراء الرمال الحمراء لحد معقل الفولاذ نفسه.\n\n"
        + "إزاي تلعب المعارك:\n"
        + "- الأعداء والأهداف بيظهروا في جهتين بس: شمال أو يمين. كل واحد ليه 8 ثواني على الأقل قبل ما يضربك أو يختفي.\n"
        + "- فيه زرار واحد اسمه التصويب: كل ضغطة بتقلب التصويب من شمال ليمين أو من يمين لشمال، والتصويب مبيتحركش لوحده أبداً ولا بلمس الشاشة. بعد الضغط اللعبة بتقولك الجهة وعدد الأعداء فيها، وبعدين دوس إطلاق النار.\n"
        + "- لقم سلاحك لما المخزن يفرغ، واستخدم القنابل والغطاء والإسعافات في وقتهم.\n"
        + "- الدبابات والمدرعات محتاجة قنابل أو قاذف صواريخ، الرصاص العادي مش بيأثر فيها.\n"
        + "- الضربات المساندة (جوية وصاروخية ونووية) بتتشتري من المخزن وتتستخدم جوه المعركة.\n\n"
        + "مهام القيادة: بعض المهام هتسوق فيها عربية أو موتوسيكل أو تقود طيارة مقاتلة. اسمع التحذيرات كويس: نافذة التنفيذ بتبدأ بعد ما التحذير الصوتي يخلص تماماً.\n\n"
        + "أكاديمية التدريب: 6 دورات × 5 مستويات: رماية، تلقيم، قنابل، رد فعل، تمييز أهداف، وتحمل.\n\n"
        + "معركة البقاء: زي ألعاب الباتل رويال بالظبط بس بالصوت: بتركب طيارة وتختار أنهي خريطة من 4 خرايط خيالية (جزيرة الضباب، وادي النسور، قرية النخيل، حي المصانع) وتقفز بالبرشوت في الوقت اللي يعجبك. بعد النزول عندك 40 ثانية هدوء تلوت فيهم: ادخل البيوت والمخازن والصيدليات وخد أسلحة ورصاص ودروع وإسعافات. فيه متجر إمدادات تشتري منه قنابل وإسعافات ودروع بفلوس الحرب بتاعتك. فيه عربيات وموتوسيكلات تركبها وتسوقها. الدائرة بتضيق كل شوية - اسمع التحذير وابقى جوه الأمان. ضدك 11 مقاتل بيقاتلوك وبيقتلوا بعض، واللي يعيش لآخر واحد يكسب. الحركة بالبوصلة: لّف شمال أو يمين، امشي، اجري، أو استخدم أزرار روح ل عشان تمشي تلقائي لأقرب مبنى أو للأمان أو لمركبة أو لحقيبة مقتول. أي عدو عليك بينتحذر بصوت عالي ومعاك 8 ثواني على الأقل قبل أول طلقة تضربك. كل مقاتل تقتله بيسيب حقيبة أسلحة مكانه.\n\n"
        + "المخزن: أكتر من 50 سلاح حقيقي بإحصائيات مختلفة، قنابل، إسعافات، دروع، وضربات مساندة. الجراج فيه 12 مركبة حربية.\n\n"
        + "الأصوات: كل مؤثرات اللعبة تسجيلات حقيقية مرخصة (CC0/CC-BY) - تفاصيل التراخيص في ملف LICENSES مع المصدر. الحوارات مسجلة بأصوات Gemini متنوعة.\n\n"
        + "معركة البقاء أوفلاين دلوقتي. اللعب أونلاين ضد ناس حقيقيين جاي في تحديث جاي بإذن الله.\n\n"
        + "تطوير سامي نبيل\n";
    TextView body = mkText(t, 16, Color.rgb(215, 218, 222));
    // Right gravity aligns the long body text for right-to-left reading, while the title stays
    // centered.
    body.setGravity(Gravity.RIGHT);
    c.addView(body);
    c.addView(mkBtn("رجوع", C_GRAY, this::showMenu));
    show(c);
  }

  // ===== Back policy: menu stops the intro, pages return to the menu, running battles and drops
  // go through the retreat confirm, a vehicle mission needs a double press, training returns to
  // the course list, end panels return to their parent screen.
  @Override
  public void onBackPressed() {
    // Back is ignored once onDestroy has run.
    if (destroyed) return;
    switch (currentScreen) {
      case SCREEN_MENU: {
        retreatGate.disarm();
        // Stopping the intro clears both intro fields, removes the posted step, and then stops the
        // clip that is playing.
        introPlaying = false;
        introStep = 0;
        uiHandler.removeCallbacks(introRunnable);
        sfx.stopDlg();
        announce("أنت في القائمة الرئيسية", true);
        break;
      }
      case SCREEN_PAGE: {
        retreatGate.disarm();
        sfx.stopDlg();
        showMenu();
        announce("القائمة الرئيسية", true);
        break;
      }
      case SCREEN_BATTLE: {
        // Back in battle runs the retreat button's action, including its confirm.
        if (retreatAction != null) retreatAction.run();
        break;
      }
      case SCREEN_VEHICLE: {
        // Vehicle Back confirms through the same gate. On confirm it pauses the engine, stops the
        // loop and engine sounds, and returns to the campaign without calling the finish callback.
        if (retreatGate.press(SystemClock.uptimeMillis())) {
          if (vehicle != null) vehicle.paused = true;
          stopLoop();
          sfx.stopDlg();
          sfx.loop("e_car", false);
          sfx.loop("e_moto", false);
          sfx.loop("e_jet", false);
          sfx.loop("e_diesel", false);
          showCampaign();
          announce("رجعت لاختيار المهمات من غير تسجيل نتيجة أو مكافأة للمهمة اللي سبتها", true);
        } else {
          announce("ترجع لاختيار المهمات؟ هتسيب المهمة من غير فوز أو خسارة أو مكافأة. دوس رجوع تاني خلال 4 ثواني للتأكيد", true);
        }
        break;
      }
      case SCREEN_TRAINING: {
        retreatGate.disarm();
        stopLoop();
        sfx.stopDlg();
        showTrainingList();
        announce("أكاديمية التدريب", true);
        break;
      }
      case SCREEN_DROP: {
        if (retreatAction != null) retreatAction.run();
        break;
      }
      case SCREEN_END: {
        retreatGate.disarm();
        sfx.stopDlg();
        // Leaves the end panel for its parent screen, or for the menu when no parent was set.
        if (resultParent != null) resultParent.run(); else showMenu();
        announce("رجعت للقائمة السابقة", true);
        break;
      }
      case SCREEN_DROP_END: {
        retreatGate.disarm();
        sfx.stopDlg();
        // The drop end panel always returns to the map list.
        showDropMaps();
        announce("خرايط معركة البقاء", true);
        break;
      }
      // Reached only for a screen value not listed above, and it just disarms the gate and speaks.
      default: {
        retreatGate.disarm();
        announce("أنت داخل اللعبة", true);
      }
    }
  }

  /**
   * True only on a battle, vehicle or drop screen whose engine exists, is paused and is not over.
   * Training and pages always give false.
   */
  boolean activeGamePaused() {
    if (!inGame) return false;
    if (currentScreen == SCREEN_BATTLE)
      return battle != null && battle.paused && !battle.over;
    if (currentScreen == SCREEN_VEHICLE)
      return vehicle != null && vehicle.paused && !vehicle.over;
    if (currentScreen == SCREEN_DROP)
      return drop != null && drop.paused && !drop.over;
    return false;
  }

  /**
   * Removes the button from root when one is shown and then nulls the field.
   */
  void clearReentryResume() {
    if (reentryResume != null && root != null) root.removeView(reentryResume);
    reentryResume = null;
  }

  void showReentryResume() {
    clearReentryResume();
    if (!activeGamePaused()) return;
    // The screen is captured so a press arriving after a screen change only removes the button.
    int screen = currentScreen;
    reentryResume = mkBtn("استكمال اللعب", C_GREEN, () -> {
      if (currentScreen != screen || !inGame) { clearReentryResume(); return; }
      // Only the engine matching the captured screen is unpaused, and only if it is not over.
      if (screen == SCREEN_BATTLE && battle != null && !battle.over) battle.paused = false;
      else if (screen == SCREEN_VEHICLE && vehicle != null && !vehicle.over) vehicle.paused = false;
      else if (screen == SCREEN_DROP && drop != null && !drop.over) drop.paused = false;
      clearReentryResume();
      retreatGate.disarm();
      restoreActiveLoops();
      announce("استكملت اللعب", true);
    });
    // Index 1 places it just below the status region and above the content frame. It lives outside
    // the frame, which is why resetRoot removes it explicitly.
    root.addView(reentryResume, 1);
    refocus("استكمال اللعب");
  }

  /**
   * Restarts the engine sound loop for a running, unpaused game. That is the vehicle's kind sound
   * on a vehicle mission, and on a drop the jet on the plane, wind in descent, or the boarded
   * vehicle's engine sound while driving. Battle and training start no loop here.
   */
  void restoreActiveLoops() {
    if (!inGame) return;
    if (currentScreen == SCREEN_VEHICLE && vehicle != null && !vehicle.over && !vehicle.paused
        && vehicle.vehicle != null) {
      String eng = vehicle.vehicle.kind == Model.VEH_JET ? "e_jet"
          : vehicle.vehicle.kind == Model.VEH_MOTO ? "e_moto" : "e_car";
      sfx.loop(eng, true);
    }
    if (currentScreen == SCREEN_DROP && drop != null && !drop.over && !drop.paused) {
      if (drop.phase == DropEngine.PH_PLANE) sfx.loop("e_jet", true);
      else if (drop.phase == DropEngine.PH_DESCENT) sfx.loop("e_wind", true);
      else if (drop.driving && drop.driveSpot >= 0)
        sfx.loop(Model.VEHICLES.get(drop.map.vehicles.get(drop.driveSpot).vehId).engineSnd, true);
    }
  }

  /**
   * The dispatcher is reactivated before any announcement, then the resume button is offered and
   * sound loops are restored. Training's tick loop is restarted because onPause stopped it.
   */
  @Override
  protected void onResume() {
    super.onResume();
    speech.activate();
    showReentryResume();
    if (inGame) announce(activeGamePaused()
        ? "رجعت للعبة. اللعبة متوقفة مؤقتا. اضغط زر استكمال اللعب"
        : "رجعت للعبة", true);
    restoreActiveLoops();
    if (inGame && currentScreen == SCREEN_TRAINING) startLoop();
  }

  /**
   * Every engine that exists is paused, including ones left from earlier screens, and every engine
   * sound loop this class starts is silenced. Play resumes only through the resume button or the
   * screen's pause toggle.
   */
  @Override
  protected void onPause() {
    super.onPause();
    speech.deactivate();
    retreatGate.disarm();
    if (battle != null) battle.paused = true;
    if (vehicle != null) vehicle.paused = true;
    if (drop != null) drop.paused = true;
    // Training has no pause of its own, so its tick loop stops here and onResume starts it again.
    if (currentScreen == SCREEN_TRAINING) stopLoop();
    if (sfx != null) {
      sfx.loop("e_car", false);
      sfx.loop("e_moto", false);
      sfx.loop("e_jet", false);
      sfx.loop("e_wind", false);
      sfx.loop("e_diesel", false);
    }
  }

  /**
   * Marks destroyed first, so playIntro and Back stop acting. It then drops every handler post at
   * once, stops speech and the loop, and releases the sound player last.
   */
  @Override
  protected void onDestroy() {
    destroyed = true;
    introPlaying = false;
    uiHandler.removeCallbacksAndMessages(null);
    speech.deactivate();
    stopLoop();
    if (sfx != null) sfx.release();
    super.onDestroy();
  }

  // ===== the one game canvas; mode picks the renderer =====
  class GameView extends View {
    int mode = 0; // 0 battle, 1 vehicle, 2 training, 3 drop
    /**
     * Touch-down position and time, used to tell a tap from a drag.
     */
    float downX, downY;
    long downT;

    GameView() { super(MainActivity.this); }

    @Override
    protected void onDraw(Canvas cv) {
      super.onDraw(cv);
      // A new drawing wrapper is made each frame around the canvas and the current size. With no
      // matching engine the menu backdrop is drawn instead.
      AndroidGfx g = new AndroidGfx(cv, getWidth(), getHeight());
      // Render errors are caught and dropped, leaving that frame as far as it was drawn.
      try {
        if (mode == 0 && battle != null) Renderer.battle(g, battle);
        else if (mode == 1 && vehicle != null) Renderer.vehicle(g, vehicle);
        else if (mode == 2 && training != null) Renderer.training(g, training);
        else if (mode == 3 && drop != null) Renderer.drop(g, drop);
        else Renderer.menuBackdrop(g, "الحرب العالمية الثالثة", "لعبة خيالية");
      } catch (Throwable t) {}
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
      // Down is consumed so the view goes on to receive the matching up.
      if (e.getAction() == MotionEvent.ACTION_DOWN) { downX = e.getX(); downY = e.getY(); downT = System.currentTimeMillis(); return true; }
      if (e.getAction() == MotionEvent.ACTION_UP) {
        float dx = Math.abs(e.getX() - downX), dy = Math.abs(e.getY() - downY);
        // A tap moves less than 40 px on each axis and lasts under 400 ms. In vehicle mode, for
        // example, on a 1080 px wide view, a tap at x 700 gives target lane 1, reached by single
        // presses.
        if (dx < 40 && dy < 40 && System.currentTimeMillis() - downT < 400) {
          if (mode == 0 && battle != null) { battle.pressFire(); }
          else if (mode == 2 && training != null) { training.pressFire(); }
          else if (mode == 3 && drop != null) {
            // On the plane a tap jumps, and on the ground outside a building it fires. Taps do
            // nothing in descent or inside buildings.
            if (drop.phase == DropEngine.PH_PLANE) drop.pressJump();
            else if (drop.phase == DropEngine.PH_GROUND && !drop.inside) drop.pressFire();
          }
          else if (mode == 1 && vehicle != null) {
            // vehicle lane taps: left third / middle / right third jump toward that lane via presses
            int tgt = Math.max(0, Math.min(2, (int) (e.getX() / (getWidth() / 3f))));
            while (vehicle.lane < tgt) vehicle.pressLane(1);
            while (vehicle.lane > tgt) vehicle.pressLane(-1);
          }
        }
      }
      // Every touch is reported as consumed.
      return true;
    }
  }
}
