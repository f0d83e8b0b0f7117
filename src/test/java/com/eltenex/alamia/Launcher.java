/*
 * main joins the command-line inputs with newlines into the alamia.inputs property, runs run()
 * under JUnitCore so that Robolectric hosts the activity, and exits with 0 on success or 1 after
 * printing each failure's trace; run() splits the property back into the same inputs.
 */
package com.eltenex.alamia;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test: Robolectric is the host. It sets up MainActivity, then carries
 * out the inputs given on the command line in order: "back" presses Back, "wait=N" lets N seconds
 * pass, any other text presses the shown button whose label starts with it. After each input it
 * prints the screen's texts, its buttons and what was announced; at the end it writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Launcher {

  public static void main(String[] args) {
    // Inputs are joined with newlines, so a single input cannot itself contain one.
    System.setProperty("alamia.inputs", String.join("\n", args));
    Result r = JUnitCore.runClasses(Launcher.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  /**
   * s.announced() consumes what it returns, so each step prints only what was said since the
   * previous print.
   */
  static void print(Screen s, String step) {
    System.out.println("== " + step);
    System.out.println("texts: " + String.join(" / ", s.texts()));
    System.out.println("buttons: " + String.join(" / ", s.buttons()));
    System.out.println("announced: " + String.join(" / ", s.announced()));
  }

  @Test
  public void run() throws Exception {
    Screen s = new Screen();
    print(s, "start");
    for (String in : System.getProperty("alamia.inputs", "").split("\n")) {
      // Empty inputs, including the single one an empty property yields, are skipped.
      if (in.isEmpty()) continue;
      if (in.equals("back")) s.back();
      else if (in.startsWith("wait=")) s.waitSeconds(Double.parseDouble(in.substring(5)));
      else s.press(in);
      print(s, in);
    }
    File png = new File("target/screen.png");
    s.png(png);
    System.out.println("screen: " + png.getAbsolutePath());
  }
}
