/*
 * Rec records, in order, every sound and line that any engine plays or says. Loops are logged with
 * an " on" or " off" suffix. Each dialogue clip is reported as lasting one second, which fixes the
 * timing of warnings in the tests.
 */
package com.eltenex.alamia.core;

import java.util.ArrayList;
import java.util.List;

/** Records what an engine plays and says; every dialogue clip lasts one second. */
public class Rec implements BattleEngine.SoundSink, VehicleEngine.SoundSink, TrainingEngine.SoundSink,
    DropEngine.SoundSink, BattleEngine.Announcer, VehicleEngine.Announcer, TrainingEngine.Announcer,
    DropEngine.Announcer {
  public final List<String> sounds = new ArrayList<>();
  public final List<String> said = new ArrayList<>();

  public void dlg(String key) { sounds.add(key); }
  public void sfx(String key) { sounds.add(key); }
  public void loop(String key, boolean on) { sounds.add(key + (on ? " on" : " off")); }
  public void stopDlg() { }
  /**
   * In VehicleEngineTest this makes a warning close 9 s after its clip starts: 1 s of clip plus 8
   * s to react.
   */
  public long dlgDurationMs(String key) { return 1000; }
  public void say(String s) { said.add(s); }
  public void urgent(String s) { said.add(s); }

  String last() { return said.isEmpty() ? "" : said.get(said.size() - 1); }

  /**
   * Searches the whole history, so a line that later announcements have followed is still found.
   */
  boolean saidStarting(String prefix) {
    for (String s : said) if (s.startsWith(prefix)) return true;
    return false;
  }
}
