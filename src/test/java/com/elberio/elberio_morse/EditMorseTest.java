/*
 * Checks that the editor opened from the menu saves its text to morse.txt, and that Listen mode
 * then sends that text. One MainActivity chooses morse.txt and the edit item. The EditMorse screen
 * is then built from the very intent the main screen started. The same editor saves twice: once
 * with two entries and once empty, after which Play must show nothing.
 */
package com.elberio.elberio_morse;

import static com.elberio.elberio_morse.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class EditMorseTest {

    @Test
    public void saveWritesMorseTxtAndListenModeSendsIt() throws Exception {
        MainActivity activity = start();
        Menu menu = menu(activity);
        select(activity, menu, R.id.fileP0);
        select(activity, menu, R.id.action_edit);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditMorse.class.getName(), intent.getComponent().getClassName());

        // Building from the captured intent gives EditMorse whatever the main screen put in it.
        // The editor opens on the text created when morse.txt was chosen.
        EditMorse edit = Robolectric.buildActivity(EditMorse.class, intent).setup().get();
        EditText editor = edit.findViewById(R.id.editMorse);
        assertTrue(editor.getText().toString().startsWith(": This text file was created"));
        // The curly quotes make the byte-for-byte read-back check that what was typed is what was
        // stored.
        String saved = ": \u2018hello\u2019 world\n: \u2018second\u2019 line here\n";
        editor.setText(saved);
        edit.findViewById(R.id.editDone).performClick();
        assertEquals("morse.txt saved.", ShadowToast.getTextOfLatestToast());
        try (FileInputStream in = edit.openFileInput("morse.txt")) {
            assertEquals(saved, new String(in.readAllBytes()));
        }

        click(activity, R.id.fileButton);
        // Choosing morse.txt again after the save is what brings the saved text into Listen mode
        // for this Play.
        select(activity, menu, R.id.fileP0);
        click(activity, R.id.startButton);
        idle(20000);
        assertSent(activity, saved);
        click(activity, R.id.stopButton);

        // Saving an empty editor leaves morse.txt with nothing to send, so after Play the text
        // area holds nothing but whitespace.
        editor.setText("");
        edit.findViewById(R.id.editDone).performClick();
        select(activity, menu, R.id.fileP0);
        click(activity, R.id.startButton);
        idle(5000);
        assertEquals("an empty file sends nothing", "", text(activity, R.id.timerValue).trim());
    }
}
