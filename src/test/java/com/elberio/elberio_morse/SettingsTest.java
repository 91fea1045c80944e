/*
 * Checks the settings file named teach, one line of space-separated fields. MainActivity writes it
 * when it stops and reads it when it starts. The first test changes sliders, the controls, the
 * mode, the text and the order, stops the activity and compares the file's line. It then starts a
 * new activity to see each choice restored. The second test writes short or broken lines by hand
 * and checks which ones are accepted.
 */
package com.elberio.elberio_morse;

import static com.elberio.elberio_morse.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsAreSavedOnStopAndRestoredAtNextStart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Farnsworth progress 8 is 20, char progress 4 is 05 and tone progress 10 is 700. These
        // are the first, third and fourth fields, with WPM's default 05 second. The sixth field,
        // 4, is the chosen text.
        slide(activity, R.id.farnsSlider, 8);
        slide(activity, R.id.charSlider, 4);
        slide(activity, R.id.toneSlider, 10);
        click(activity, R.id.controlsButton);
        click(activity, R.id.fileButton);
        select(activity, menu(activity), R.id.fileP4);
        select(activity, menu(activity), R.id.koch);
        controller.pause().stop();
        try (FileInputStream in = activity.openFileInput("teach")) {
            assertEquals("20 05 05 700 1 4 0 1 0 10", new String(in.readAllBytes()));
        }
        controller.destroy();
        // Clearing the toasts means the check below sees only those of the next start.
        ShadowToast.reset();

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A complete file loads without the missing-file toast.
        assertFalse(ShadowToast.showedToast("Settings file not found!"));
        assertEquals("20", text(next, R.id.farnsValue));
        assertEquals("05", text(next, R.id.charValue));
        assertEquals("700", text(next, R.id.toneValue));
        assertTrue(text(next, R.id.timerValue).startsWith("Listen Mode:"));
        assertEquals(View.GONE, next.findViewById(R.id.toneSlider).getVisibility());
        assertTrue(menu(next).findItem(R.id.fileP4).isChecked());
        assertTrue(menu(next).findItem(R.id.koch).isChecked());
    }

    /**
     * Writes the given line as the settings file before a fresh start. Toasts are cleared after
     * writing, so the latest toast is the start's own.
     */
    private static MainActivity startWith(String settings) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("teach", Context.MODE_PRIVATE)) {
            out.write(settings.getBytes());
        }
        ShadowToast.reset();
        return start();
    }

    @Test
    public void shortOrBrokenSettingsLeaveTheToast() throws Exception {
        // Two fields are too few, so the toast shows, but the fields already read are kept:
        // Farnsworth 20 and WPM 10. Chars stays at its default of 01.
        MainActivity activity = startWith("20 10");
        assertEquals("Settings file not found!", ShadowToast.getTextOfLatestToast());
        assertEquals("fields before the end are kept", "20", text(activity, R.id.farnsValue));
        assertEquals("10", text(activity, R.id.wpmValue));
        assertEquals("01", text(activity, R.id.charValue));

        // A WPM field of 00 is refused with the same toast.
        activity = startWith("14 00 01 800 0 9 1 0 0 10");
        assertEquals("a zero speed is refused", "Settings file not found!", ShadowToast.getTextOfLatestToast());

        // Eight fields are enough to load without the toast. The sixth field, 2, checks the second
        // text.
        activity = startWith("14 05 03 600 0 2 1 1");
        assertFalse("a text of 20 characters is enough", ShadowToast.showedToast("Settings file not found!"));
        assertEquals("03", text(activity, R.id.charValue));
        assertTrue(menu(activity).findItem(R.id.fileP2).isChecked());
    }
}
