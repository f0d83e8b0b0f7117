/*
 * These tests wire SpeechDispatch to a writer that records text, a clock fixed at 0, an executor
 * that only queues work into hops, and a Trace that logs each drop with its reason. Nothing is
 * written until hop() runs the queued work, so a test can change the generation or the active
 * state between announce and emit.
 */
package com.eltenex.alamia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SpeechDispatchTest {
  final List<String> written = new ArrayList<>(), dropped = new ArrayList<>();
  final List<Runnable> hops = new ArrayList<>();
  final SpeechDispatch speech = new SpeechDispatch((text, urgent) -> written.add(text), () -> 0L, hops::add,
      new SpeechDispatch.Trace() {
        public void onEntry(int id, String text, boolean urgent, String state) { }
        public void onEmit(int id, String text, boolean urgent, String state) { }
        public void onDrop(int id, String text, boolean urgent, String reason, String state) { dropped.add(text + " " + reason); }
      });

  void hop() {
    // The list is copied and cleared before running, so work queued during a run waits for the
    // next hop.
    List<Runnable> now = new ArrayList<>(hops);
    hops.clear();
    now.forEach(Runnable::run);
  }

  @Test
  public void speechFromAnOlderGenerationIsDroppedOnTheHop() {
    // "old" is queued under the generation that bumpGen then replaces. On the hop it is dropped as
    // stale, while "new" is written.
    speech.announce("old", true);
    int gen = speech.generation();
    speech.bumpGen();
    speech.announce("new", false);
    hop();
    assertEquals(List.of("new"), written);
    assertEquals(List.of("old stale-generation"), dropped);
    assertFalse(speech.stillValid(gen));
  }

  @Test
  public void resultTokensSurviveANewScreenButNotLeavingTheApp() {
    // A result token survives bumpGen. Only deactivating and then activating again invalidates it,
    // after which a new token is valid.
    int token = speech.resultToken();
    speech.bumpGen();
    assertTrue(speech.resultValid(token));
    speech.deactivate();
    speech.announce("away", true);
    // An announce while inactive is dropped at entry and never queues a hop.
    assertTrue(hops.isEmpty());
    assertEquals(List.of("away inactive-at-entry"), dropped);
    speech.activate();
    assertFalse(speech.resultValid(token));
    assertTrue(speech.resultValid(speech.resultToken()));
  }
}
