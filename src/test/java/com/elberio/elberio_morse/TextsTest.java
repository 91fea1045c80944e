/*
 * Checks the built-in texts and morse.txt. The first test loads each stored text from the menu in
 * Listen mode at 40 WPM. It checks the asset's own format and that what is sent comes from that
 * asset. The second test checks that choosing morse.txt creates it only once, that the menu keeps
 * a single text checked, and that the choice is restored at the next start.
 */
package com.elberio.elberio_morse;

import static com.elberio.elberio_morse.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class TextsTest {

    @Test
    public void eachTextLoadsFromTheMenuAndIsSent() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.fileButton);
        slide(activity, R.id.wpmSlider, 37);
        Menu menu = menu(activity);
        // P0, P6 and P7 are left out here; morse.txt and the generated texts have their own tests.
        int[] items = {R.id.fileP1, R.id.fileP2, R.id.fileP3, R.id.fileP4, R.id.fileP5, R.id.fileP8, R.id.fileP9};
        String[] assets = {"P1", "P2", "P3", "P4", "P5", "P8", "P9"};
        for (int i = 0; i < items.length; i++) {
            String asset = "texts/" + assets[i];
            String file = asset(activity, asset);
            // Every text has at least two lines. Each line starts with a colon and holds only
            // letters, digits, spaces and a few punctuation marks.
            assertTrue(asset, file.matches("(:[A-Za-z0-9 .,?/;:'-]*\n){2,}"));
            select(activity, menu, items[i]);
            assertTrue(menu.findItem(items[i]).isChecked());
            click(activity, R.id.startButton);
            // Five seconds of sending is enough for assertSent to find a line longer than the
            // colon.
            idle(5000);
            click(activity, R.id.stopButton);
            assertSent(activity, file);
        }
    }

    @Test
    public void morseTxtIsCreatedAndTheChoiceIsCheckedAtNextStart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue("P9 at first start", menu(activity).findItem(R.id.fileP9).isChecked());
        Menu menu = menu(activity);
        select(activity, menu, R.id.fileP0);
        assertEquals("morse.txt created.", ShadowToast.getTextOfLatestToast());
        assertTrue(text(activity, R.id.timerValue).startsWith(": This text file was created"));
        try (FileInputStream in = activity.openFileInput("morse.txt")) {
            assertTrue(new String(in.readAllBytes()).endsWith(": via cut and paste.\n"));
        }
        // Checking P7 unchecks P0, so only one text is checked at a time.
        select(activity, menu, R.id.fileP7);
        assertTrue(menu.findItem(R.id.fileP7).isChecked());
        assertFalse(menu.findItem(R.id.fileP0).isChecked());
        select(activity, menu, R.id.fileP0);
        assertEquals("morse.txt exists.", ShadowToast.getTextOfLatestToast());
        // Stopping the activity saves the settings, so the new activity starts with morse.txt
        // checked.
        controller.pause().stop().destroy();

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(menu(next).findItem(R.id.fileP0).isChecked());
    }
}
