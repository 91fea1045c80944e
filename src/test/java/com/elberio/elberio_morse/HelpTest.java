/*
 * Opens the help screen from the main menu and checks that each of its seven buttons loads the
 * page whose heading it names, with Home going back to the start guide. It then taps the help text
 * once and checks the size the text lands on.
 */
package com.elberio.elberio_morse;

import static com.elberio.elberio_morse.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void eachButtonShowsItsPageAndATapResizesTheText() {
        MainActivity main = start();
        select(main, menu(main), R.id.help);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Help.class.getName(), intent.getComponent().getClassName());
        Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
        assertTrue(text(help, R.id.helpText).startsWith("Quick Start Guide"));

        // buttons and pages are parallel arrays: after buttons[i] is clicked, the help text must
        // begin with pages[i].
        int[] buttons = {R.id.StartPlaybackButton, R.id.PausePlaybackButton, R.id.StopPlaybackButton,
                R.id.ControlsButton, R.id.LearnButton, R.id.ListenButton, R.id.HomeButton};
        String[] pages = {"Play button", "Pause button", "Stop button", "Controls button", "Learn mode",
                "Listen mode", "Quick Start Guide"};
        for (int i = 0; i < buttons.length; i++) {
            click(help, buttons[i]);
            assertTrue(pages[i], text(help, R.id.helpText).startsWith(pages[i]));
        }

        TextView helpText = help.findViewById(R.id.helpText);
        touch(helpText, MotionEvent.ACTION_DOWN, 50);
        touch(helpText, MotionEvent.ACTION_UP, 50);
        // A down and an up at the same place is a tap, which must leave the text at 20 sp.
        // getTextSize reports pixels, so the expected value is 20 times scaledDensity; at a
        // density of 2 that is 40 pixels.
        assertEquals(20 * help.getResources().getDisplayMetrics().scaledDensity, helpText.getTextSize(), 0.01f);
    }
}
