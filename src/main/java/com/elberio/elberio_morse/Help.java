/*
 * Shows help pages for the main screen: seven image buttons each replace the scrolling help text
 * with a topic page, and taps on that text cycle its font size. onCreate loads the layout, fills
 * the text with the quick start guide, makes the activity the click listener for every button, and
 * attaches a touch listener to the text. onClick chooses the page by comparing the clicked view
 * with the stored button fields. The touch listener shares the touch fields across down, move and
 * up events to tell a still tap from a drag.
 */
package com.elberio.elberio_morse;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

//-------------------------------------------------------------------------------------------------------------------------------------
public class Help extends Activity implements View.OnClickListener
//-------------------------------------------------------------------------------------------------------------------------------------
{
    /**
     * Kept so onClick can identify the clicked button by reference; each is assigned in onCreate
     * from the activity_help layout before any listener is registered.
     */
    ImageButton startButton;
    ImageButton stopButton;
    ImageButton pauseButton;
    ImageButton homeButton;
    ImageButton controlsButton;
    ImageButton learnButton;
    ImageButton listenButton;

    RelativeLayout layout;
    /**
     * Shows whichever page was chosen last; it scrolls through ScrollingMovementMethod and is also
     * the target of the tap-to-resize listener.
     */
    private TextView helpText;

    /**
     * Position of the latest ACTION_DOWN in whole pixels, relative to helpText; ACTION_MOVE
     * measures drift from this point.
     */
    public int touchX;
    public int touchY;

    public int textSizes[] = // text sizes cycled through by a tap
    {
        16,20,30,40
    };

    /**
     * Index into textSizes. Starting at 0 does not apply 16 at startup, so the first tap moves to
     * 20, then 30, then 40, and the fourth tap wraps back to 16.
     */
    public int sizeIndex = 0;
    /**
     * True from ACTION_DOWN until the finger drifts past touchSlop or lifts; only a touch that is
     * still true at ACTION_UP counts as a tap.
     */
    public boolean touching = false;
    /**
     * The test is a square box around the down point, not a circle: for a down at (100,200), any
     * point with x from 90 to 110 and y from 190 to 210 keeps the tap alive.
     */
    public int touchSlop = 10; // pixels a touch may move and still count as a tap
    /**
     * Times in milliseconds from the MotionEvent uptime clock, stored at press and at lift.
     */
    public long downTime = 0;
    public long upTime = 0;
    public long holdDelay = 1000;
    /**
     * When true, the next ACTION_UP skips the resize; every ACTION_UP sets it back to false, so it
     * affects at most one touch.
     */
    public boolean ignoreTap = false;
    public int tapCount = 0;

    //-------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v)
    //-------------------------------------------------------------------------------------------------------------------------------------
    {
        // Each branch matches by identity against a stored button and writes a fixed page into
        // helpText. Every branch except the home button's also shows a toast naming the pressed
        // button. The page replaces the previous text instead of adding to it.
        if (v == startButton)
        {
            Toast.makeText(Help.this, "Play pressed", Toast.LENGTH_SHORT).show();
            helpText.setText("Play button\n\n" +
                    "The Play button initiates sending in either Listen or Learn mode.\n\n"+
                    "To identify the app is in play mode, the background colour changes to green.\n\n"+

                    "Once pressed it is disabled until Stop is pressed.");

        }
        else if (v == pauseButton)
        {
            Toast.makeText(Help.this, "Pause pressed", Toast.LENGTH_SHORT).show();
            helpText.setText("Pause button\n\n" +
                    "The Pause/Un-pause button temporarily halts sending in either Listen or Learn mode.\n\n"+
                    "To identify the app is in pause mode, the background colour changes to blue.\n\n"+

                    "The Pause button is only active once the Play button has ben pressed.");

        }
        else if (v == stopButton)
        {
            Toast.makeText(Help.this, "Stop pressed", Toast.LENGTH_SHORT).show();
            helpText.setText("Stop button\n\n" +
                    "The Stop button halts sending in either Listen or Learn mode.\n\n"+
                    "The Stop button is only active if the Play or Pause button has been pressed.\n\n"+

                    "To identify the app is in stop mode, the background colour changes to black.\n\n"+

                    "In the case of Learn mode, it also trigger the display of how well you are getting on.\n" +
                    "Use this as a target to beat at your next session.");
        }
        else if (v == controlsButton)
        {
            Toast.makeText(Help.this, "Controls pressed", Toast.LENGTH_SHORT).show();
            helpText.setText("Controls button\n\n" +
                    "Sometimes due to either physical screen size or Android OS display issues, the full keypad is not visible, making it harder to use in Learn mode.\n\n"+
                    "The Controls button lets you hide the slider controls, and unhide them when pressed again.\n\n");
        }
        else if (v == learnButton)
        {
            Toast.makeText(Help.this, "Learn pressed", Toast.LENGTH_SHORT).show();
            // This is the longest page; at the larger font sizes it runs far past the view and
            // relies on drag scrolling plus the scroll reset at the end of onClick.
            helpText.setText("Learn mode\n\n" +
                    "If you are learning morse from scratch, then it is advised that the default setting for 'Characters in use' should be used i.e. 1.  You can also adjust the frequency of tone and the Farnsworth speed at this point, but you can get a feel for what's best for you as you go along, and they can be changed 'on the fly'.\n\n" +
                    "Note: In Learn mode the WPM slider control is disabled, as it has no effect.\n\n" +
                    "Once you're ready, press Start button, and the first character in the learning sequence will be sent after a short pause. \n" +
                    "If you think you recognize the character sent, press the corresponding character button. \n" +
                    "If you're right it will appear on the screen and after a short pause, another character will be sent. \n\n" +

                    "If you don't recognize the character, which is most likely to be the case if your just starting to learn morse code, do not worry, the app will after a reasonable delay (initially 8 seconds), display the character, highlight the correct key, and resend it. \n" +
                    "In response you should press the corresponding key, and the app will repeat the character before moving on.\n\n" +

                    "Once you have responded to each new character successfully, the app will introduce the next character in the learn sequence. " +
                    "Initially sending it twice, and then randomly other characters that you have successfully recognized so far, slowly building up the number of characters in use (which will be reflected by the Chars slider) when you have all the ones already in use 'mastered'.\n\n" +

                    "Learn mode has the following states:\n" +
                    "Active - Learn mode is ready to go once the Play button is pressed\n" +
                    "Running - Play pressed, characters are being sent, and responses processed\n" +
                    "Paused - Pause pressed, sending is interrupted, and can be continued by pressing Pause again\n" +
                    "Stopped - Stop pressed, sending ceases, Learn progress is displayed, plus letters used on Histogram\n\n" +

                    "You will find that the Play, Pause and Stop buttons are enabled/disabled in line with the above states e.g. Play is disabled in running and paused states. \n\n" +

                    "So that your progress can be noted and used as the new starting point the next time you open the app, the current Characters in use is saved (along with Farnsworth, WPM, Tone, and mode) whenever the app is closed.  You can of course set the slider manually to any value between 1 and 40, and then press Start button.\n\n" +

                    "Histogram\n" +
                    "This is a graphic representation of the progress being attained through the learn sequence i.e. how you are doing.\n" +
                    "Each vertical bar represents a character (A-Z, 0-9, plus some punctuation characters), and will be updated as the app is running through the learn sequence.\n" +
                    "Basically a full bar means  a character is not yet learned, and a low bar means you have successfully responded to it when it has been sent.\n" +
                    "When Start is pressed, the app check the Chars setting and updates the histogram accordingly, so if you set Chars to say 10, then the first 10 bars will be dropped, and update according to your future responses.\n" +
                    "If you respond correctly to the character sent, then its corresponding bar will be reduced (if not already at min).\n" +
                    "If however you respond incorrectly, then the bar will be raised (if not already at max) and the character will be resent.\n\n" +

                    "Note: Histogram is only displayed in Learn Mode.\n\n" +

                    "Although the default character introduction sequence is Cunningham, should you want to use the Koch sequence, it can be selected via the menu.");
        }
        else if (v == listenButton)
        {
            Toast.makeText(Help.this, "Listen pressed", Toast.LENGTH_SHORT).show();
            helpText.setText("Listen mode\n\n" +
                    "This mode is design to practice listening to morse, which can be sent at the desired Farnsworth, WPM and Tone.\n" +
                    "It is suggested that you have paper and pencil at the ready, and try to write down what is being sent without looking at the display.\n\n" +
                    "Note: In Listen mode the Characters in use slider control is disabled, as it has no effect.\n\n" +

                    "Which file is to be used can be selected from the menu, with most being fixed, but morse.txt can be edited as it is stored on the devices 'external storage' (see later section on how to edit morse.txt) \n" +
                    "There is also a 'on the fly' QSO generator option, which creates random like QSOs.\n\n" +

                    "Once you have Farnsworth, WPM and Tone set how you want them (you can change them whilst mode is in running state, but it is likely to effect the sound briefly) press Play.\n" +
                    "A random entry from the current file will be selected and sent a character at a time.\n" +
                    "Pause can be used to suspend or continue sending if desired, and Stop will of course do just that i.e. stop sending.\n" +
                    "Once the current entry has been completely sent, and another entry will be randomly selected and then sent. This will continue until Stop is pressed. \n\n" +
                    "Note: The app tracks the last entry sent when selecting the next one, to avoid resending the same entry twice in a row.\n\n" +

                    "Menu\n" +
                    "If menu is selected (via either a physical key or soft option), then a list of the available sample text files is presented, with the currently active one 'checked'. Any file can be selected, but only one file can be active at any one time. Check mark will match users selection (and a 'Toast' notification will indicate successful load of selected file)\n\n"+

                    "These files contain textual entries of varying subject mater:\n" +
                    " Morse.txt - This text file is user editable, and resides on the devices 'external storage' (See note 1 below)\n"+
                    " P1 - Mixed subjects, mostly sport. Includes numbers, but no punctuation\n"+
                    " P2 - Mixed subjects, mostly sport. Includes numbers, but no punctuation\n"+
                    " P3 - Mixed subjects, mostly sport. Includes numbers, but no punctuation\n"+
                    " Fortunes - Mixed fortune cookie sayings. Includes punctuation, but no numbers\n"+
                    " Confucius - Confucius quotes. Includes punctuation, but no numbers\n"+
                    " Gen RND - Instead of reading from file, random words will be generated and sent (See note 2 below)\n"+
                    " Gen QSOs - Instead of reading from file, random QSOs will be generated and sent (See note 3 below)\n"+
                    " Lyrics - Top 100 music quotes. Includes punctuation\n" +
                    " ZL QSOs - Sample QSOs. Callsigns are currently NZ related (although imaginary)\n\n" +

                    "Note 1: The app will check for the file morse.txt on the external storage, and if it doesn't find it (which it won't the very first time you open the app.), then it will attempt to create the file and write a few explanatory lines to it. This text will be displayed on screen so that you can note it's location for later editing (with your favorite text editor or the inbuilt edit mode). \n\n" +
                    "Note 2: Selecting Gen RND from the menu will make the app switch from using the predefined files, to generating random groups of characters (min 5 groups, max 19 groups), of varying group length (min 1 character, max 9 characters), using only the 'Learn sequence' Characters in current use. Also note, the Characters in use slider is enabled whilst GenRND is selected.\n\n" +
                    "Note 3: Selecting Gen QSOs from the menu will make the app switch from using the predefined files, to generating random QSOs in the format:\n" +

                    "[callsign-1] de [callsign-2] - [greeting] - hr name [name] - rst [xxx] - es qth [location] - rig hr is [rig] - [power] - [antenna] - [weather] - [employment] - [comments] - hw [name]? [callsign-1] de [callsign-2] k\n" +
                    "(callsigns will start with 1 or 2 leters, followed by a single numeric, and ended with 2 or 3 letters)\n\n" +

                    "Editing morse.txt\n" +
                    "The app action bar includes an 'Edit icon', which when pressed, switches the screen to edit mode, and the current contents of the file morse.txt is displayed ready for editing.\n" +
                    "You can change, delete, or add text to create your own sample text which will be used in File mode when morse.txt is selected from the menu.\n" +
                    "The screen should open with the Android system soft keyboard active, but touching the screen inside the text field will activate it.\n" +
                    "Once you have completed your editing, press 'Save' to keep your changes, and then press the Action bar back icon ('<') to return to the main app. Note: If you don't want to change the current text or discard any changes you have made, then just select the back icon without pressing 'Save'. ");

        }
        else if (v == homeButton)
        {
            // Restores the same quick start guide that onCreate shows first, so the two literals
            // must be changed together to keep the home page identical to the opening page.
            helpText.setText("Quick Start Guide - Learn Morse v7.0\n\n" +
                    "Saved Settings\n"+
                    "Upon initial opening of the app, there won't be any saved settings to discover, so the following defaults are used:\n"+
                    "   Fansworth speed - 14\n"+
                    "   Words Per Minute - 05\n"+
                    "   Characters in use - 1\n"+
                    "   Frequency of tone - 800\n"+
                    "   Mode - Learn\n"+
                    "   Samples file  - P9 (ZL based QSOs)\n"+
                    "   Character introduction sequence  - Cunningham\n"+
                    "   Variations  - Off (simulate hand sent)\n"+
                    "   Variation level  - 10 (% variation in digit length)\n\n"+
                    "Note: These defaults will be overwritten when the app is exited i.e. your current setting will take over after first use.\n\n"+

                    "The app has two possible modes of operation:\n"+
                    "   Learn mode - Used to learn morse code, and should be used by novices to learn the various characters\n"+
                    "   Listen mode - Used to listen to random passages from inbuilt and editable files, or generators\n\n"+

                    "The currently active mode is controlled by the Learn/Listen button (top right of screen), with it's label reflecting the mode it would switch to if pressed. \n\n"+

                    "Whenever the mode is switched, explanatory text will be displayed advising what the current mode now is, and what to do next i.e. adjust controls as appropriate and then to press Play.\n\n"+

                    "To aid readability, within the encoded text area:\n\n"+

                    "    'single touch' cycles one step through a built-in set of four character sizes. At startup the smallest is used, with successive touches increasing the size, until it recycles back to the smallest size.\n\n"+

                    "    'long touch' clears the screen of all encoded text\n\n"+

                    "    'touch & drag' allows scrolling through the text if larger than the area. Note: If in listen mode and a new character is encoded, the text area will always 'jump' to the bottom of the text encoded so far to display the new character.");
        }
        else
        {
            // A click from any other view leaves both the text and the scroll position unchanged.
            return;
        }

        // Resets the scroll offset so each newly chosen page opens at its first line, not wherever
        // the previous page was left.
        helpText.scrollTo(0,0);
    }//onClick


    @Override
    //-------------------------------------------------------------------------------------------------------------------------------------
    protected void onCreate(Bundle savedInstanceState)
    //-------------------------------------------------------------------------------------------------------------------------------------
    {
        super.onCreate(savedInstanceState);
        // The layout must supply every id looked up below; a missing one leaves a null field, and
        // the following setMovementMethod or setOnClickListener call throws.
        setContentView(R.layout.activity_help);

        layout = findViewById(R.id.layout);

        // helpText is the one view that both onClick and the touch listener write to, so it is
        // found before either listener is attached.
        helpText = findViewById(R.id.helpText);
        // Lets the TextView scroll by dragging inside its own bounds; the touch listener returns
        // false so those drags still reach it.
        helpText.setMovementMethod(new ScrollingMovementMethod());

        helpText.setText(
                "Quick Start Guide - Learn Morse v7.0\n\n" +
                        "Saved Settings\n"+
                        "Upon initial opening of the app, there won't be any saved settings to discover, so the following defaults are used:\n"+
                        "   Fansworth speed - 14\n"+
                        "   Words Per Minute - 05\n"+
                        "   Characters in use - 1\n"+
                        "   Frequency of tone - 800\n"+
                        "   Mode - Learn\n"+
                        "   Samples file  - P9 (ZL based QSOs)\n"+
                        "   Character introduction sequence  - Cunningham\n"+
                        "   Variations  - Off (simulate hand sent)\n"+
                        "   Variation level  - 10 (% variation in digit length)\n\n"+
                        "Note: These defaults will be overwritten when the app is exited i.e. your current setting will take over after first use.\n\n"+

                        "The app has two possible modes of operation:\n"+
                        "   Learn mode - Used to learn morse code, and should be used by novices to learn the various characters\n"+
                        "   Listen mode - Used to listen to random passages from inbuilt and editable files, or generators\n\n"+

                        "The currently active mode is controlled by the Learn/Listen button (top right of screen), with it's label reflecting the mode it would switch to if pressed. \n\n"+

                        "Whenever the mode is switched, explanatory text will be displayed advising what the current mode now is, and what to do next i.e. adjust controls as appropriate and then to press Play.\n\n"+

                        "To aid readability, within the encoded text area:\n\n"+

                        "    'single touch' cycles one step through a built-in set of four character sizes. At startup the smallest is used, with successive touches increasing the size, until it recycles back to the smallest size.\n\n"+

                        "    'long touch' clears the screen of all encoded text\n\n"+

                        "    'touch & drag' allows scrolling through the text if larger than the area. Note: If in listen mode and a new character is encoded, the text area will always 'jump' to the bottom of the text encoded so far to display the new character.");


        // These seven ids from activity_help are the only views whose clicks produce a help page.
        startButton = findViewById(R.id.StartPlaybackButton);
        pauseButton = findViewById(R.id.PausePlaybackButton);
        stopButton = findViewById(R.id.StopPlaybackButton);
        homeButton = findViewById(R.id.HomeButton);
        controlsButton = findViewById(R.id.ControlsButton);
        learnButton = findViewById(R.id.LearnButton);
        listenButton = findViewById(R.id.ListenButton);

        // Registration comes after every button field is assigned, so onClick never compares
        // against an unset field.
        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        controlsButton.setOnClickListener(this);
        learnButton.setOnClickListener(this);
        listenButton.setOnClickListener(this);

        helpText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // getAction is used unmasked. Second-finger events carry a pointer index in their
                // high bits, so they, like ACTION_CANCEL, match no case and leave the fields as
                // they were.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Every press starts as a tap candidate and records where and when it
                        // began.
                        touching = true;
                        touchX = (int) event.getX();
                        touchY = (int) event.getY();
                        downTime = event.getDownTime();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Once touching is false it stays false for the rest of this touch, so a
                        // drag that comes back to its start still does not count as a tap.
                        if(touching)
                        {
                            int x = (int) event.getX();
                            int y = (int) event.getY();

                            // Example with touchSlop 10 and a press at (100,200): a move to
                            // (108,195) stays inside and needs no action, while a move to
                            // (111,200) exceeds x plus 10 and cancels the tap.
                            if (
                                    x <= touchX + touchSlop && x >= touchX - touchSlop &&
                                            y <= touchY + touchSlop && y >= touchY - touchSlop
                                    )
                            { }
                            else
                                touching = false;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // While ignoreTap is set, the resize and the upTime record are both
                        // skipped for this lift.
                        if (!ignoreTap)
                        {
                            // The tap test below depends only on position, not on how long the
                            // press lasted, so a slow still press also changes the size.
                            upTime = event.getEventTime();

                            if (touching)
                            {
                                // Pre-increment, then wrap. From index 3 (40sp) the next tap gives
                                // 4, which equals the array length 4, so the index returns to 0
                                // (16sp). Only on this wrap is the text also scrolled back to the
                                // top; the other steps keep the current scroll.
                                if (++sizeIndex >= textSizes.length)
                                {
                                    sizeIndex = 0;
                                    helpText.scrollTo(0, 0);
                                }

                                // COMPLEX_UNIT_SP makes the size follow the user's font-scale
                                // setting as well as screen density.
                                helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes[sizeIndex]);
                            }
                        }

                        // Both flags are reset on every lift, whether or not a tap was counted, so
                        // the next ACTION_DOWN starts with no leftover state.
                        ignoreTap = false;
                        touching = false;
                        break;
                }

                return false;//true if done everything needed for this action, or false if the action is needs to pass to next level (if any)
            }

        });
    }//onCreate
}//Help
