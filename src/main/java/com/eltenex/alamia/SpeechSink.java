/*
 * Hands each dispatched utterance to the view layer. Urgent utterances also replace the strip
 * text, while any earlier strip text stays in place across non-urgent writes until clearStrip or
 * the next urgent write. When an observer is supplied, each write is then reported to it with a
 * snapshot of strip and root view state and whether accessibility is enabled.
 */
package com.eltenex.alamia;

import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.eltenex.alamia.core.SpeechDispatch;

/**
 * Speech sink: urgent utterances are shown on the strip, and every
 * utterance is announced through the root view's accessibility events.
 */
public final class SpeechSink implements
        SpeechDispatch.Sink {

    /** Observes every write, together with a description of the view state. */
    public interface Observer {
        void onWrite(String text, boolean urgent, String context);
    }

    private final View root;   // announceForAccessibility
    private final TextView strip;
    private final Observer observer;

    public SpeechSink(View root,
            TextView strip) {
        // Delegates with a null observer, so write skips building the state snapshot.
        this(root, strip, null);
    }

    public SpeechSink(View root,
            TextView strip, Observer observer) {
        this.root = root;
        this.strip = strip;
        this.observer = observer;
    }

    public void clearStrip() {
        strip.setText("");
    }

    void setStrip(String text) {
        // A null text clears the strip instead of passing null to setText.
        strip.setText(text == null ? "" : text);
    }

    @Override
    public void write(String utterance, boolean urgent) {
        if (urgent) {
            // The strip is updated before the announcement, so the snapshot taken afterwards
            // reflects the new text.
            setStrip(utterance);
        }
        root.announceForAccessibility(utterance);
        if (observer != null) {
            // amEnabled reads false both when the service lookup returns null and when
            // accessibility is off.
            AccessibilityManager am =
                    (AccessibilityManager)
                    root.getContext().getSystemService(
                    android.content.Context.ACCESSIBILITY_SERVICE);
            observer.onWrite(utterance, urgent,
                    "strip.shown=" + strip.isShown()
                    + " strip.vis=" + strip.getVisibility()
                    + " strip.liveRegion="
                        + strip.getAccessibilityLiveRegion()
                    + " strip.attached=" + strip.isAttachedToWindow()
                    + " strip.geom=" + strip.getWidth() + "x"
                        + strip.getHeight()
                    + " strip.a11yFocused="
                        + strip.isAccessibilityFocused()
                    + " root.shown=" + root.isShown()
                    + " root.important="
                        + root.getImportantForAccessibility()
                    + " amEnabled="
                    + (am != null && am.isEnabled()));
        }
    }
}
