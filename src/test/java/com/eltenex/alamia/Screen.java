/*
 * Screen builds the activity once and records every MediaPlayer made, then serves the tests as
 * hands and eyes: press and back click and drain the main looper, idleFor moves looper time
 * without real waiting, and the read methods walk only the views currently shown. announced()
 * keeps a cursor, lastSeen, into the speech ring, so each call returns only what came after the
 * previous one. clips() turns recorded players back into raw resource names.
 */
package com.eltenex.alamia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives MainActivity under Robolectric as a user does: presses the shown button whose label
 * starts with a text, presses Back, lets time pass, and reads back the screen and what was
 * announced (from the app's own trace ring).
 */
public class Screen {
  final ActivityController<MainActivity> controller;
  final MainActivity app;
  /** Every media player the app made, in order: dialogue clips and engine loops. */
  final List<MediaPlayer> players = new ArrayList<>();
  private String lastSeen;

  Screen() {
    // The host plays each raw clip as two seconds of sound.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    // Registered before setup so that players made during start-up, such as the intro's, are
    // recorded too.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = controller.get();
    // Drains start-up work, so the menu is on screen when the constructor returns.
    idle();
  }

  void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs the main looper's clock forward, without real time passing. */
  void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /** Lets real time pass while the main looper runs, as the game loop measures System.nanoTime. */
  void waitSeconds(double s) throws InterruptedException {
    long end = System.nanoTime() + (long) (s * 1e9);
    while (System.nanoTime() < end) {
      // Sleeping 33 ms and moving looper time 33 ms keeps real time, which the game loop reads,
      // and looper time in step.
      Thread.sleep(33);
      idleFor(33);
    }
  }

  private void collect(View v, List<TextView> out) {
    // A hidden view hides its whole subtree; a Button is a TextView, so buttons are collected here
    // as well.
    if (!v.isShown()) return;
    if (v instanceof TextView) out.add((TextView) v);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }
  }

  private List<TextView> shownViews() {
    List<TextView> all = new ArrayList<>();
    collect(app.root, all);
    return all;
  }

  private List<String> shown(boolean buttons) {
    List<String> out = new ArrayList<>();
    for (TextView t : shownViews()) {
      // Empty labels are left out of both lists.
      if ((t instanceof Button) == buttons && t.length() > 0) out.add(t.getText().toString());
    }
    return out;
  }

  List<String> buttons() { return shown(true); }

  List<String> texts() { return shown(false); }

  /** The nth (from 0) shown button whose label starts with the prefix. */
  Button button(String prefix, int nth) {
    for (TextView t : shownViews()) {
      // nth counts down on each match, so nth 1 returns the second matching button.
      if (t instanceof Button && t.getText().toString().startsWith(prefix) && nth-- == 0) return (Button) t;
    }
    throw new AssertionError("no shown button starts with \"" + prefix + "\": " + buttons());
  }

  Button button(String prefix) { return button(prefix, 0); }

  void press(String prefix) {
    button(prefix).performClick();
    idle();
  }

  /** The names of the clips played so far, from the given player on. */
  List<String> clips(int from) {
    List<String> out = new ArrayList<>();
    for (MediaPlayer p : players.subList(from, players.size())) {
      out.add(app.getResources().getResourceEntryName(shadowOf(p).getSourceResId()));
    }
    return out;
  }

  void back() {
    app.onBackPressed();
    idle();
  }

  /** Texts written to the speech sink since the last call. */
  List<String> announced() {
    List<String> out = new ArrayList<>();
    String[] lines = app.speechRing.dump().split("\n");
    int from = 0;
    // Searches from the end for the last line seen; if it has left the ring, from stays 0 and
    // every line held is read again.
    for (int i = lines.length - 1; i >= 0 && lastSeen != null; i--) {
      if (unnumbered(lines[i]).equals(lastSeen)) { from = i + 1; break; }
    }
    for (int i = from; i < lines.length; i++) {
      String l = lines[i];
      int at = l.indexOf("SINK-WRITE");
      if (at < 0) continue;
      // The spoken text lies between the first " | " after SINK-WRITE and the last " | " of the
      // line, so "SINK-WRITE | x | y" gives x.
      int a = l.indexOf(" | ", at) + 3;
      out.add(l.substring(a, l.lastIndexOf(" | ")));
    }
    if (lines.length > 0) lastSeen = unnumbered(lines[lines.length - 1]);
    return out;
  }

  /** A trace line without the number the dump gives it, which shifts as the ring drops lines. */
  private static String unnumbered(String line) { return line.substring(line.indexOf(". ") + 2); }

  /** Writes the whole window as a PNG. */
  void png(File f) throws IOException {
    View v = app.getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (FileOutputStream o = new FileOutputStream(f)) {
      b.compress(Bitmap.CompressFormat.PNG, 100, o);
    }
  }
}
