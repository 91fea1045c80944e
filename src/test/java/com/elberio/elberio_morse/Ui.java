/*
 * Helpers shared by the tests, each doing what a user would do. Where it matters, they then run
 * the looper clock so the app's posted work and its audio thread catch up. Clicks idle at once;
 * sliders, menu selections and touches do not, so tests call idle when they need those effects.
 * The audio rule must be a test's public field annotated as a rule, so that its listener is added
 * before the test and removed after it.
 */
package com.elberio.elberio_morse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Drives the app the way a user does: buttons, sliders, keys, a real inflated menu, the clock. */
final class Ui {
    private Ui() {}

    /** A test rule that keeps each byte array the app writes to the AudioTrack, and whether the main thread wrote. */
    static final class AudioWrites extends ExternalResource {
        /**
         * Synchronized because the writes arrive from a thread other than the one running the
         * test.
         */
        final List<byte[]> data = Collections.synchronizedList(new ArrayList<>());
        /**
         * ORed in on every write, so a single write on the main thread keeps it true for the rest
         * of the test. It is volatile because it is set from the writing thread.
         */
        volatile boolean onMainThread;
        private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
            data.add(bytes);
        };

        @Override
        protected void before() {
            ShadowAudioTrack.addAudioDataListener(listener);
        }

        @Override
        protected void after() {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }

        /** Plays long enough for the first character, Q, then stops; returns what was written. */
        List<byte[]> playQ(Activity activity) {
            // Clearing first means the list holds only this play. It is the live list, not a copy,
            // so the next playQ empties it.
            data.clear();
            click(activity, R.id.startButton);
            // As in LearnTest, 2100 ms is long enough for Q to be sent.
            idle(2100);
            click(activity, R.id.stopButton);
            return data;
        }
    }

    /** A fresh process: the static settings back at their defaults, then the launcher's start. */
    static MainActivity start() {
        // These static fields outlive the activity, so without this reset a test that changed them
        // would pass its values on to later builds.
        MainActivity.variations = false;
        MainActivity.variationPercent = 10;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Moves the clock, then lets the app's other threads (the audio writes) finish what they were given. */
    static void idle(long ms) {
        // The main looper is advanced first so timed messages fire. Each other looper whose thread
        // is still alive then runs what it was handed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idle(0) runs what the click posted, without moving the clock.
        idle(0);
    }

    static void slide(Activity activity, int id, int progress) {
        ((SeekBar) activity.findViewById(id)).setProgress(progress);
    }

    static Menu menu(Activity activity) {
        // A new menu is built on every call, so its items and checked states come only from what
        // onCreateOptionsMenu sets.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static void select(Activity activity, Menu menu, int id) {
        // The item goes straight to onOptionsItemSelected, with no idle afterwards.
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    static String asset(Activity activity, String name) throws IOException {
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * x is always 50. A down and an up at the same y make a tap; moves to other y values make a
     * drag.
     */
    static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, y, 0));
    }

    /** Each line the text area shows is the start of an entry of the file, and one is more than ':'. */
    static void assertSent(Activity activity, String file) {
        String shown = text(activity, R.id.timerValue);
        boolean sent = false;
        // A line passes if the file starts with it or it follows some newline in the file. So a
        // line still being sent only has to match the start of an entry.
        for (String line : shown.split("\n")) {
            assertTrue(shown, file.startsWith(line) || file.contains("\n" + line));
            // An empty text area, or one holding only ':' lines, fails here, since no line is
            // longer than one character.
            sent |= line.length() > 1;
        }
        assertTrue(shown, sent);
    }

    static int background(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.layout).getBackground()).getColor();
    }

    private static int position(char c) {
        // The index in the joined MainActivity.CHARS serves as the grid position. This holds when
        // each entry is one character; a character that is absent gives -1.
        return String.join("", MainActivity.CHARS).indexOf(c);
    }

    /** Presses the grid key that shows the character, once the grid has laid out its keys. */
    static void key(Activity activity, char c) {
        GridView grid = activity.findViewById(R.id.grid);
        // The position doubles as the item id.
        grid.performItemClick(grid.getChildAt(position(c)), position(c), position(c));
    }

    static int keyColour(Activity activity, char c) {
        // idle(20) lets the grid redraw its key colours before they are read.
        idle(20);
        GridView grid = activity.findViewById(R.id.grid);
        return ((ColorDrawable) grid.getChildAt(position(c)).getBackground()).getColor();
    }

    /** Colour of the weight bar of charSet entry index, read from the graph's pixels. */
    static int bar(Activity activity, int index) {
        ImageView graph = activity.findViewById(R.id.graph);
        // The pixel read is at x = 29 × (index + 1) + 4 and y = 190, so bar 0 is read at x 33 and
        // bar 1 at x 62.
        return ((BitmapDrawable) graph.getDrawable()).getBitmap().getPixel(29 * (index + 1) + 4, 190);
    }
}
