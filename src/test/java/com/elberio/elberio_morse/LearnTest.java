/*
 * Drives Learn mode at the default settings and reads its state off the screen: the text area, the
 * layout's background colour, the weight bars drawn into the graph bitmap and the colours of the
 * grid keys. AudioWrites records each buffer handed to the AudioTrack, so the tests can see when
 * sound goes out and which thread wrote it. Native graphics mode is used so the graph's pixels are
 * actually drawn and can be read back.
 */
package com.elberio.elberio_morse;

import static com.elberio.elberio_morse.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Learn mode at the defaults: one character, Q first (Cunningham), Farnsworth 14. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LearnTest {
    @Rule
    public final AudioWrites writes = new AudioWrites();

    @Test
    public void playScoresTapsPausesAndStops() {
        MainActivity activity = start();
        click(activity, R.id.startButton);
        assertEquals(Color.parseColor("#115511"), background(activity));
        assertFalse(activity.findViewById(R.id.startButton).isEnabled());
        // 2100 ms is enough for Play to send the first character.
        idle(2100);
        assertFalse("Q is sent to the AudioTrack", writes.data.isEmpty());
        // A right answer shows the letter, and the first bar turns from red to yellow.
        key(activity, 'Q');
        idle(3000);
        assertEquals("Q", text(activity, R.id.timerValue));
        assertEquals(Color.YELLOW, bar(activity, 0));

        click(activity, R.id.pauseButton);
        assertEquals(Color.parseColor("#111155"), background(activity));
        // sent is the number of writes at the moment of pausing; it must not grow while paused.
        int sent = writes.data.size();
        idle(20000);
        assertEquals("nothing is sent while paused", sent, writes.data.size());
        click(activity, R.id.pauseButton);
        assertEquals(Color.parseColor("#115511"), background(activity));
        idle(3000);
        // The pause lasted longer than the 8000 ms answer wait used in the timeout test. Yet the
        // letter and the yellow bar are unchanged, so paused time does not count as a missed
        // answer.
        assertEquals("the pause is no missed answer", "Q", text(activity, R.id.timerValue));
        assertEquals(Color.YELLOW, bar(activity, 0));
        idle(5000);
        assertTrue(writes.data.size() > sent);
        // onMainThread becomes true if any write ran on the main looper's thread; it must stay
        // false for the whole test.
        assertFalse("no write holds up the screen", writes.onMainThread);

        click(activity, R.id.stopButton);
        assertEquals(Color.BLACK, background(activity));
        assertTrue(text(activity, R.id.timerValue).startsWith("Your current mastery rating is "));
        assertTrue(activity.findViewById(R.id.startButton).isEnabled());
    }

    @Test
    public void rightAnswerLowersWeightAndWrongOneRaisesIt() {
        MainActivity activity = start();
        click(activity, R.id.startButton);
        idle(2100);
        // Before any answer the first bar is red. A right Q makes it yellow and a wrong E makes it
        // red again, with no idle in between, so the bar is redrawn as the key is handled.
        assertEquals(Color.RED, bar(activity, 0));
        key(activity, 'Q');
        assertEquals(Color.YELLOW, bar(activity, 0));
        key(activity, 'E');
        assertEquals(Color.RED, bar(activity, 0));
    }

    @Test
    public void timeoutShowsTheLetterAndHighlightsItsKey() {
        MainActivity activity = start();
        click(activity, R.id.startButton);
        // The wait runs past the answer time with no key pressed. The letter is then shown and
        // only its key takes the highlight colour, while 7 keeps the plain key colour.
        idle(2000 + 8000 + 200);
        assertEquals("Q", text(activity, R.id.timerValue));
        assertEquals(Color.parseColor("#FF4081"), keyColour(activity, 'Q'));
        assertEquals(Color.parseColor("#333333"), keyColour(activity, '7'));
    }

    @Test
    public void newCharacterIsAddedOnceTheSetIsMastered() {
        MainActivity activity = start();
        click(activity, R.id.startButton);
        idle(2100);
        // Three right answers in a row master the one-character set: the count goes to 02 and the
        // first bar turns green.
        for (int answer = 0; answer < 3; answer++) {
            key(activity, 'Q');
            idle(3000);
        }
        assertEquals("02", text(activity, R.id.charValue));
        assertEquals(Color.GREEN, bar(activity, 0));
        // The next 8100 ms let the new character go unanswered, so it is shown and its key is
        // highlighted. In the default order, 7 follows Q.
        idle(8100);
        assertEquals("the second Cunningham character follows", "7", text(activity, R.id.timerValue));
        assertEquals(Color.parseColor("#FF4081"), keyColour(activity, '7'));
    }

    @Test
    public void stopShowsMasteryRatingAndLetters() {
        MainActivity activity = start();
        // Progress 19 on the char slider selects twenty characters, since progress 0 shows 01.
        slide(activity, R.id.charSlider, 19);
        click(activity, R.id.startButton);
        // While playing, no letter stands under the first bar; Stop is what draws the letters.
        assertEquals(0, labelPixels(activity));
        click(activity, R.id.stopButton);
        // Twenty characters, each at weight 0.2, are half of the 40.
        assertTrue(text(activity, R.id.timerValue).startsWith("Your current mastery rating is 50."));
        assertTrue("the first bar is labelled", labelPixels(activity) > 0);
    }

    /** Dark pixels where the first bar's letter stands when its weight is 0.2. */
    private static int labelPixels(MainActivity activity) {
        Bitmap graph = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.graph)).getDrawable()).getBitmap();
        int count = 0;
        for (int x = 20; x < 28; x++)
            for (int y = 135; y < 160; y++)
                if (Color.red(graph.getPixel(x, y)) < 100) count++;
        return count;
    }
}
