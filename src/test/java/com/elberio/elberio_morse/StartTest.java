/*
 * Starts MainActivity with no settings file and checks the defaults. These are the missing-file
 * toast, Learn mode, Farnsworth 14, WPM 05, one character and tone 800. It also checks a forty-key
 * grid with every key laid out, and a visible graph backed by a bitmap.
 */
package com.elberio.elberio_morse;

import static com.elberio.elberio_morse.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsDefaults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Settings file not found!", ShadowToast.getTextOfLatestToast());
        assertTrue(text(activity, R.id.timerValue).startsWith("Learn Mode:"));
        assertEquals("14", text(activity, R.id.farnsValue));
        assertEquals("05", text(activity, R.id.wpmValue));
        assertEquals("01", text(activity, R.id.charValue));
        assertEquals("800", text(activity, R.id.toneValue));
        GridView grid = activity.findViewById(R.id.grid);
        assertEquals(40, grid.getAdapter().getCount());
        // The child count shows a view was laid out for every key. Ui.key and Ui.keyColour rely on
        // this when they take a key by its position.
        assertEquals("all 40 keys are laid out", 40, grid.getChildCount());
        ImageView graph = activity.findViewById(R.id.graph);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertTrue(graph.getDrawable() instanceof BitmapDrawable);
    }
}
