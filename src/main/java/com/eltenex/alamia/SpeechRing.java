package com.eltenex.alamia;

import android.os.SystemClock;

import com.eltenex.alamia.core.SpeechDispatch;

import java.util.ArrayDeque;

/**
 * Bounded ring of speech policy entries, sink writes and UI clicks,
 * kept for a diagnostic dump.
 */
public final class SpeechRing implements
        SpeechDispatch.Trace,
        SpeechSink.Observer {

    /**
     * Oldest lines are dropped once the ring holds this many, so adding to a full ring keeps its
     * size at 200.
     */
    private static final int CAP = 200;

    /** The ring is also bounded by the total number of characters held. */
    private static final int CHAR_CAP = 24 * 1024;

    private final ArrayDeque<String> lines =
            new ArrayDeque<>();
    /**
     * Sum of String.length() over the held lines, counted in UTF-16 chars rather than bytes.
     */
    private int totalChars = 0;

    private synchronized void add(String line) {
        // Evicts the oldest lines until the new one fits both limits. The emptiness check lets a
        // single line longer than CHAR_CAP still be stored alone, so totalChars can exceed the
        // cap.
        while (!lines.isEmpty() && (lines.size() >= CAP
                || totalChars + line.length() > CHAR_CAP)) {
            totalChars -= lines.pollFirst().length();
        }
        lines.addLast(line);
        totalChars += line.length();
    }

    public synchronized void onClick(String item) {
        add("+" + SystemClock.uptimeMillis()
                + "ms UI CLICK | " + item);
    }

    @Override
    public void onEntry(int seq, String kind, boolean mustAnnounce,
            String key) {
        add("+" + SystemClock.uptimeMillis() + "ms "
                + (mustAnnounce ? "URG" : "chat") + " #" + seq
                + " POLICY-ENTRY | " + kind + " | " + key);
    }

    @Override
    public void onDrop(int seq, String kind, boolean mustAnnounce,
            String key, String why) {
        add("+" + SystemClock.uptimeMillis() + "ms "
                + (mustAnnounce ? "URG" : "chat") + " #" + seq
                + " POLICY-DROP | " + kind + " | " + key
                + " | " + why);
    }

    @Override
    public void onEmit(int seq, String kind, boolean mustAnnounce,
            String text) {
        add("+" + SystemClock.uptimeMillis() + "ms "
                + (mustAnnounce ? "URG" : "chat") + " #" + seq
                + " POLICY-EMIT | " + kind + " | " + text);
    }

    @Override
    public void onWrite(String text, boolean urgent,
            String context) {
        add("+" + SystemClock.uptimeMillis() + "ms "
                + (urgent ? "URG " : "chat ") + "SINK-WRITE"
                + "+EVENT-ATTEMPT(target=root) | " + text
                + " | " + context);
    }

    /**
     * Lists lines oldest first, numbered from 1, and trim drops the final newline.
     */
    public synchronized String dump() {
        if (lines.isEmpty()) return "(فاضي - لسه مفيش كلام اتبعت)";
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String l : lines) {
            sb.append(++i).append(". ").append(l).append('\n');
        }
        return sb.toString().trim();
    }
}
