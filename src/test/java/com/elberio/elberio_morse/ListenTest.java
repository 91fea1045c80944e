/*
 * Tests Listen mode, entered with the file button. Entering it swaps the button's icon, doubles
 * the text area's height, hides the key grid and the weight graph, and enables the WPM slider.
 * Each test sets 40 WPM so the long idles send a lot of text. It then checks what the text area
 * shows against the chosen text: a built-in file, random groups from the characters in use, or a
 * generated QSO.
 */
package com.elberio.elberio_morse;

import static com.elberio.elberio_morse.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListenTest {

    /**
     * Reads which drawable resource the file button's image was made from, so the two mode icons
     * can be told apart.
     */
    private static int icon(MainActivity activity) {
        return shadowOf(((ImageButton) activity.findViewById(R.id.fileButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchSendsTheTextAndSwitchesBack() throws Exception {
        MainActivity activity = start();
        // The Learn mode height is kept so the test can check that Listen mode doubles it and that
        // Learn mode restores it.
        int height = activity.findViewById(R.id.timerValue).getLayoutParams().height;
        click(activity, R.id.fileButton);
        assertEquals(R.drawable.ic_social_school, icon(activity));
        assertTrue(text(activity, R.id.timerValue).startsWith("Listen Mode:"));
        assertEquals(height * 2, activity.findViewById(R.id.timerValue).getLayoutParams().height);
        assertEquals(View.GONE, activity.findViewById(R.id.grid).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.graph).getVisibility());
        assertTrue(activity.findViewById(R.id.wpmSlider).isEnabled());

        // Progress 37 is 40 WPM, the top of the slider's range.
        slide(activity, R.id.wpmSlider, 37);
        click(activity, R.id.startButton);
        idle(150000);
        assertSent(activity, asset(activity, "texts/P9"));
        TextView display = activity.findViewById(R.id.timerValue);
        // Any pre-draw listener runs only when this pass is dispatched, so it is dispatched before
        // the scroll position is read.
        display.getViewTreeObserver().dispatchOnPreDraw();  // as before a frame; the host draws none
        // shown is the visible text height inside the padding. The text must be taller than that,
        // and scrolled so that its bottom is in view.
        int shown = display.getHeight() - display.getTotalPaddingTop() - display.getTotalPaddingBottom();
        assertTrue("the text is taller than the area", display.getLayout().getHeight() > shown);
        assertTrue("the last line is in view", display.getScrollY() + shown >= display.getLayout().getHeight());
        click(activity, R.id.stopButton);

        click(activity, R.id.fileButton);
        assertEquals(R.drawable.ic_av_hearing, icon(activity));
        assertTrue(text(activity, R.id.timerValue).startsWith("Learn Mode:"));
        assertEquals(height, activity.findViewById(R.id.timerValue).getLayoutParams().height);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.graph).getVisibility());
        // Going back to Learn mode redraws the weight graph, so its first bar is red again.
        assertEquals("the weight bars are back", Color.RED, bar(activity, 0));
        assertFalse(activity.findViewById(R.id.wpmSlider).isEnabled());
    }

    @Test
    public void generatedGroupsUseOnlyTheCharactersInUse() {
        MainActivity activity = start();
        click(activity, R.id.fileButton);
        select(activity, menu(activity), R.id.fileP6);
        assertTrue(activity.findViewById(R.id.charSlider).isEnabled());
        // Char slider progress 2 puts three characters in use: Q, 7 and Z in the default order.
        // The groups may contain only those, spaces, colons and newlines, and each of the three
        // must appear.
        slide(activity, R.id.charSlider, 2);
        slide(activity, R.id.wpmSlider, 37);
        click(activity, R.id.startButton);
        idle(60000);
        String shown = text(activity, R.id.timerValue);
        assertTrue(shown, shown.matches("[Q7Z :\n]+") && shown.contains("Q") && shown.contains("7") && shown.contains("Z"));
    }

    @Test
    public void generatedQsoIsFramedAsAnEntry() {
        MainActivity activity = start();
        click(activity, R.id.fileButton);
        slide(activity, R.id.wpmSlider, 37);
        Menu menu = menu(activity);
        select(activity, menu, R.id.fileP7);
        assertTrue(menu.findItem(R.id.fileP7).isChecked());
        click(activity, R.id.startButton);
        idle(300000);
        // An entry reads as a contact: two call signs, greeting, name, report, place and closing.
        // The \1 and \2 back-references require the same two call signs at the end as at the
        // start.
        Pattern qso = Pattern.compile(": (\\w+) de (\\w+) - g[mae] om - hr name \\w+ - rst [1-5][1-9][1-9] - es qth .+ - hw \\w+\\? \\1 de \\2 k");
        String[] lines = text(activity, R.id.timerValue).split("\n");
        int whole = 0;
        // The last shown line is skipped because it may still be in the middle of sending. At
        // least one whole line before it must match.
        for (int line = 0; line < lines.length - 1; line++)
            if (qso.matcher(lines[line]).matches()) whole++;
        assertTrue(text(activity, R.id.timerValue), whole >= 1);
    }
}
