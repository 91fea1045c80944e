/*
 * Exercises the menu items that change how Learn mode sends: the Koch order switch, and the timing
 * variations with their percentage dialog. Results are read from what the app does, either the
 * first letter it shows or the sizes of Q's audio writes. Each test uses one real inflated menu
 * from Ui, so checked states carry across selections.
 */
package com.elberio.elberio_morse;

import static com.elberio.elberio_morse.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Rule
    public final AudioWrites writes = new AudioWrites();

    /** Plays, lets the first character time out, and returns the letter the text area shows. */
    private static String firstCharacter(MainActivity activity) {
        click(activity, R.id.startButton);
        // 10200 ms lets the first character go unanswered, so the text area shows it. Stop leaves
        // the buttons ready for the next Play.
        idle(10200);
        String shown = text(activity, R.id.timerValue);
        click(activity, R.id.stopButton);
        return shown;
    }

    @Test
    public void kochSwitchesTheCharacterOrder() {
        MainActivity activity = start();
        Menu menu = menu(activity);
        select(activity, menu, R.id.koch);
        assertTrue(menu.findItem(R.id.koch).isChecked());
        assertEquals("K", firstCharacter(activity));
        // A second select toggles Koch off, and the default order again starts with Q.
        select(activity, menu, R.id.koch);
        assertFalse(menu.findItem(R.id.koch).isChecked());
        assertEquals("Q", firstCharacter(activity));
    }

    /** Sizes of Q's four element writes (dash, dash, dot, dash) once Play has sent it. */
    private List<Integer> elementsOfQ(MainActivity activity) {
        List<Integer> sizes = new ArrayList<>();
        // Only the first four writes are taken, one per element of Q. The sizes are copied out,
        // because the next playQ clears the shared list.
        for (byte[] element : writes.playQ(activity).subList(0, 4)) sizes.add(element.length);
        return sizes;
    }

    @Test
    public void variationsMakeElementLengthsRagged() {
        MainActivity activity = start();
        // Without variations a dash write is exactly twice a dot write: 5440 is 2 × 2720.
        List<Integer> even = List.of(5440, 5440, 2720, 5440);
        assertEquals(even, elementsOfQ(activity));

        Menu menu = menu(activity);
        select(activity, menu, R.id.variationLevel);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the NumberPicker as its first child. The picker opens at the
        // current percent, which start() resets to 10.
        NumberPicker picker = (NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(10, picker.getValue());
        picker.setValue(20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs whatever the button posted, before the static percent is read.
        idle(0);
        assertEquals(20, MainActivity.variationPercent);

        select(activity, menu, R.id.variations);
        assertTrue(menu.findItem(R.id.variations).isChecked());
        // At 20 percent the element lengths differ from the even ones. Switching variations off
        // gives back exactly 5440, 5440, 2720, 5440.
        assertNotEquals(even, elementsOfQ(activity));
        select(activity, menu, R.id.variations);
        assertFalse(menu.findItem(R.id.variations).isChecked());
        assertEquals(even, elementsOfQ(activity));
    }
}
