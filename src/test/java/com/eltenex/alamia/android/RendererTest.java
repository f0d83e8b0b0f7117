/*
 * Draws each Renderer scene through AndroidGfx onto a 200 by 300 bitmap and checks its pixels. The
 * engines are built with the same Rec q as their first two arguments and started directly, without
 * the activity.
 */
package com.eltenex.alamia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.eltenex.alamia.core.BattleEngine;
import com.eltenex.alamia.core.DropEngine;
import com.eltenex.alamia.core.Gfx;
import com.eltenex.alamia.core.Model;
import com.eltenex.alamia.core.Rec;
import com.eltenex.alamia.core.Renderer;
import com.eltenex.alamia.core.TrainingEngine;
import com.eltenex.alamia.core.VehicleEngine;

/** Renderer's scenes drawn through AndroidGfx onto a real bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RendererTest {
  static final int W = 200, H = 300;

  final Rec q = new Rec();

  Bitmap draw(Consumer<Gfx> scene) {
    Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    // AndroidGfx gets the canvas together with its size, W by H.
    scene.accept(new AndroidGfx(new Canvas(b), W, H));
    return b;
  }

  @After
  public void plain() { Renderer.reducedFlash = false; }

  @Test
  public void battleIsDrawnAndReducedFlashKeepsTheNukeOffTheWholeScreen() {
    BattleEngine battle = new BattleEngine(q, q, null);
    battle.startMission(Model.MISSIONS.get(0), 0, 28, 3, 2, 0, new int[3], 1);
    int sand = Color.rgb(214, 178, 110);
    // The bottom-right corner shows sand on mission 0; a nukeFlashT of 3 covers it, while
    // reducedFlash keeps the flash off that corner.
    assertEquals(sand, draw(g -> Renderer.battle(g, battle)).getPixel(W - 3, H - 3));
    battle.nukeFlashT = 3;
    assertNotEquals(sand, draw(g -> Renderer.battle(g, battle)).getPixel(W - 3, H - 3));
    Renderer.reducedFlash = true;
    assertEquals(sand, draw(g -> Renderer.battle(g, battle)).getPixel(W - 3, H - 3));
  }

  /** How many colours a grid of sample points shows. */
  int colours(Bitmap b) {
    Set<Integer> seen = new HashSet<>();
    // Samples every 5th pixel on both axes: 40 by 60, 2400 points.
    for (int y = 0; y < H; y += 5) for (int x = 0; x < W; x += 5) seen.add(b.getPixel(x, y));
    return seen.size();
  }

  @Test
  public void everyOtherSceneIsDrawn() {
    VehicleEngine vehicle = new VehicleEngine(q, q, null);
    vehicle.start(Model.VEHICLES.get(8), 1, true);
    TrainingEngine training = new TrainingEngine(q, q, null);
    training.start(TrainingEngine.RANGE, 0);
    DropEngine drop = new DropEngine(q, q, null, null, 1L);
    drop.startMatch(0, 1);
    // At least 10 distinct colours shows a scene drew more than a flat fill.
    assertTrue(colours(draw(g -> Renderer.vehicle(g, vehicle))) >= 10);
    assertTrue(colours(draw(g -> Renderer.training(g, training))) >= 10);
    assertTrue(colours(draw(g -> Renderer.drop(g, drop))) >= 10);
    assertTrue(colours(draw(g -> Renderer.menuBackdrop(g, "عنوان", "سطر"))) >= 10);
  }
}
