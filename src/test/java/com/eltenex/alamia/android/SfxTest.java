/*
 * Tests Sfx under Robolectric's media shadows: every MediaPlayer Sfx makes is recorded, each clip
 * reports 2000 ms, and clip ids are looked up by name among the raw resources. It checks that
 * unknown names play nothing, how a dialogue's duration is found, and that effects wait for their
 * sample to decode and then play at the effects volume scaled per sample.
 */
package com.eltenex.alamia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SfxTest {
  final Context ctx = RuntimeEnvironment.getApplication();
  final Sfx sfx = new Sfx(ctx);
  final List<MediaPlayer> players = new ArrayList<>();

  @Before
  public void host() {
    // DLG_MS is static on Sfx, so it is emptied before each test.
    Sfx.DLG_MS.clear();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
  }

  /**
   * getIdentifier returns 0 for a name with no raw resource.
   */
  int raw(String name) { return ctx.getResources().getIdentifier(name, "raw", ctx.getPackageName()); }

  @Test
  public void unknownNamesPlayNothing() {
    // None of these names has a clip, so no player is made; only the known dialogue clip creates
    // one, with its own resource id.
    sfx.sfx("s_none");
    sfx.loop("e_none", true);
    sfx.dlg("dlg_none");
    assertTrue(players.isEmpty());
    sfx.dlg("dlg_intro1");
    assertEquals(raw("dlg_intro1"), shadowOf(players.get(0)).getSourceResId());
  }

  @Test
  public void dialogueLengthComesFromTheClipElseThreeSeconds() {
    assertEquals(3000, sfx.dlgDurationMs("dlg_none"));
    assertEquals(3000, sfx.dlgDurationMs("dlg_intro1")); // a clip with no duration
    Uri clip = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + raw("dlg_intro2"));
    // Registers 5200 ms for dlg_intro2's resource URI, which dlgDurationMs then returns instead of
    // the 3000 fallback.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, clip),
        MediaMetadataRetriever.METADATA_KEY_DURATION, "5200");
    assertEquals(5200, sfx.dlgDurationMs("dlg_intro2"));
  }

  @Test
  public void effectsPlayOnceDecodedAtTheEffectsVolume() throws Exception {
    // The pool field is read by reflection to reach its shadow.
    Field f = Sfx.class.getDeclaredField("pool");
    f.setAccessible(true);
    ShadowSoundPool pool = shadowOf((SoundPool) f.get(sfx));
    sfx.sfxVol = 0.5f;
    sfx.sfx("s_coins");
    sfx.sfx("s_hitconf");
    // Neither sample plays before its load is reported.
    assertFalse(pool.wasResourcePlayed(raw("s_coins")));
    pool.notifyResourceLoaded(raw("s_coins"), true);
    pool.notifyResourceLoaded(raw("s_hitconf"), true);
    // a sample not yet decoded is tried again 150 ms later
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    assertEquals(0.5f, pool.getResourcePlaybacks(raw("s_coins")).get(0).leftVolume, 0f);
    // s_hitconf plays below the effects volume: 0.425 / 0.5 = 0.85 of it.
    assertEquals(0.425f, pool.getResourcePlaybacks(raw("s_hitconf")).get(0).leftVolume, 0.0001f);
  }
}
