/*
 * Covers the main screen's controls. These are the four sliders and the way WPM and Farnsworth
 * hold each other in step, the controls button that hides the sliders, and the text area's touch
 * handling. It also covers what happens when the activity is paused mid-send. Tone changes are
 * checked on the audio itself through AudioWrites, by comparing the first dash written before and
 * after.
 */
package com.elberio.elberio_morse;

import static com.elberio.elberio_morse.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Rule
    public final AudioWrites writes = new AudioWrites();

    /**
     * The first write of Q is its first dash. The array itself is kept, so it stays usable after
     * the shared list is cleared.
     */
    private byte[] firstDash(MainActivity activity) {
        return writes.playQ(activity).get(0);
    }

    @Test
    public void slidersSetTheirRangesAndPullEachOther() {
        MainActivity activity = start();
        byte[] at800 = firstDash(activity);
        // Tone shows 500 plus 20 per step: progress 0 gives 500, 10 gives 700 and 20 gives 900.
        slide(activity, R.id.toneSlider, 0);
        assertEquals("500", text(activity, R.id.toneValue));
        byte[] at500 = firstDash(activity);
        // The dash length does not change with tone, so equal lengths with different bytes show
        // the waveform itself was rebuilt.
        assertEquals(at800.length, at500.length);
        assertFalse("the tone is rebuilt", Arrays.equals(at800, at500));
        slide(activity, R.id.toneSlider, 20);
        assertEquals("900", text(activity, R.id.toneValue));

        // The char slider shows progress plus one, two digits wide: 39 gives 40 and 0 gives 01.
        slide(activity, R.id.charSlider, 39);
        assertEquals("40", text(activity, R.id.charValue));
        slide(activity, R.id.charSlider, 0);
        assertEquals("01", text(activity, R.id.charValue));

        assertFalse("WPM is for Listen mode", activity.findViewById(R.id.wpmSlider).isEnabled());
        click(activity, R.id.fileButton);
        assertTrue(activity.findViewById(R.id.wpmSlider).isEnabled());
        // WPM shows progress plus three: 0 gives 03 and 37 gives 40.
        slide(activity, R.id.wpmSlider, 0);
        assertEquals("03", text(activity, R.id.wpmValue));
        slide(activity, R.id.wpmSlider, 37);
        assertEquals("40", text(activity, R.id.wpmValue));
        // WPM 40 pulls Farnsworth up to 40. Farnsworth shows progress plus 12, so 40 is progress
        // 28.
        assertEquals("Farnsworth follows WPM up", "40", text(activity, R.id.farnsValue));
        assertEquals(28, ((SeekBar) activity.findViewById(R.id.farnsSlider)).getProgress());
        slide(activity, R.id.farnsSlider, 0);
        // Taking Farnsworth down to 12 pulls WPM down with it, to progress 9, which shows 12.
        assertEquals("12", text(activity, R.id.farnsValue));
        assertEquals("WPM follows Farnsworth down", "12", text(activity, R.id.wpmValue));
        assertEquals(9, ((SeekBar) activity.findViewById(R.id.wpmSlider)).getProgress());
    }

    @Test
    public void controlsButtonHidesAndShowsTheSliders() {
        MainActivity activity = start();
        int[] controls = {R.id.tone, R.id.toneValue, R.id.toneSlider, R.id.wpm, R.id.wpmValue, R.id.wpmSlider,
                R.id.farns, R.id.farnsValue, R.id.farnsSlider, R.id.chars, R.id.charValue, R.id.charSlider};
        click(activity, R.id.controlsButton);
        for (int id : controls) assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        click(activity, R.id.controlsButton);
        for (int id : controls) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void textAreaTapCyclesSizeLongPressClearsDragScrolls() {
        MainActivity activity = start();
        TextView display = activity.findViewById(R.id.timerValue);
        float[] sizes = new float[5];
        sizes[0] = display.getTextSize();
        // Each down and up at the same y is a tap. Four taps step the size through 16, 20, 30, 40
        // and back to 16 sp.
        for (int tap = 1; tap < 5; tap++) {
            touch(display, MotionEvent.ACTION_DOWN, 20);
            touch(display, MotionEvent.ACTION_UP, 20);
            sizes[tap] = display.getTextSize();
        }
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        assertArrayEquals(new float[] {16 * sp, 20 * sp, 30 * sp, 40 * sp, 16 * sp}, sizes, 0.01f);

        // Fourteen lines make the text taller than the area, so a drag has room to scroll.
        display.setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14");
        idle(20);
        // Moving from y 60 to 0 is a drag rather than a tap, so it scrolls and leaves the size
        // alone.
        touch(display, MotionEvent.ACTION_DOWN, 60);
        touch(display, MotionEvent.ACTION_MOVE, 30);
        touch(display, MotionEvent.ACTION_MOVE, 0);
        touch(display, MotionEvent.ACTION_UP, 0);
        assertTrue(display.getScrollY() > 0);
        assertEquals("a drag keeps the size", 16 * sp, display.getTextSize(), 0.01f);

        // performLongClick returns true when the long press was handled, and that long press
        // clears the text.
        assertTrue(display.performLongClick());
        assertEquals("", display.getText().toString());
    }

    @Test
    public void leavingWhileSendingStopsItAndComingBackEnablesPlay() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        click(activity, R.id.startButton);
        // Pausing the activity during a send stops it: the background goes back to black, and
        // twenty seconds pass with no writes.
        controller.pause();
        assertEquals(Color.BLACK, background(activity));
        idle(20000);
        assertTrue("nothing is sent", writes.data.isEmpty());
        // After resume the buttons are in their stopped state: Play and the file button are
        // enabled, Pause and Stop are disabled.
        controller.resume();
        assertTrue(activity.findViewById(R.id.startButton).isEnabled());
        assertFalse(activity.findViewById(R.id.pauseButton).isEnabled());
        assertFalse(activity.findViewById(R.id.stopButton).isEnabled());
        assertTrue(activity.findViewById(R.id.fileButton).isEnabled());
    }
}
