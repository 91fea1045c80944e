/*
 * Runs a Morse trainer screen. It turns a sine table into 16-bit PCM dot, dash and silence
 * buffers, then sends characters by their element patterns from a 100 ms handler loop. In Learn
 * Mode, timeouts and grid taps move per-character weights, and the weights decide which character
 * comes next and when the active set grows. In Listen Mode, a cursor walks a text and jumps to a
 * random entry at each separator. Settings are read from fixed columns of a private file in
 * onCreate and written back in the same columns in onStop. Any change of speed or tone must
 * rebuild the buffers before the next character is queued.
 */
package com.elberio.elberio_morse;

import app.cells.CellAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * Morse trainer screen. Learn Mode plays one character at a time from the first charCount entries
 * of charSet and scores taps on the grid through per-character weights. Listen Mode sends entries
 * from an asset, a private file or a generated text. All timing runs on the main thread through
 * handler and tick; only the audio writes run on audioThread.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {
	private double ratio = 2.5;	//  Length of tone table in multiples of sample rate
	private int sampleRate = 8000;
	/**
	 * 8000 * 2.5 gives a 20000-sample sine table; buildSamples fills it with the current tone.
	 */
	private double tableLength = sampleRate * ratio;
	/**
	 * Dot and dash buffers read this table from index 0, so every element starts at phase zero.
	 */
	private double[] sineTable = new double[(int) tableLength];
	/**
	 * The tone slider maps progress p to toneBase + 20 * p Hz; toneBase is the value at progress
	 * 0.
	 */
	private int toneHz = 800, toneBase = 500;
	private int farnsSpeed = 14;
	private int wpm = 5;
	private int msPerSecond = 1000;
	/**
	 * unitBase is 60000 / 50 = 1200 ms; dividing it by a speed gives one unit in ms at that speed.
	 */
	private int wpmMin = 3, unitBase = msPerSecond * 60 / 50;
	/**
	 * At the defaults, dotUnit = 1200 / 14 = 85 ms and charUnit = 1200 / 5 = 240 ms, both by
	 * integer division.
	 */
	private int farnsMin = 12, dotUnit = unitBase / farnsSpeed, charUnit = unitBase / wpm;
	private int charDiff = charUnit - dotUnit;
	/**
	 * At the defaults, charDiff = 155 and spacing = 155 * 31 / 19 = 252; recomputeTiming
	 * recalculates these and adds spacing to charUnit before deriving the gaps.
	 */
	private int spacing = charDiff * 31 / 19;
	private int elementGap = dotUnit, charGap = charUnit * 3, wordGap = charUnit * 7;
	private int dotOn = dotUnit, dashOn = dotUnit * 3;
	/**
	 * charCount is how many characters from the front of charSet are in play; the char slider sets
	 * it to progress + charMin, so 1 to 40.
	 */
	private int maxChars = 40, charCount = 1, charMin = 1;
	private String text = "";
	private boolean listenMode = false;
	/**
	 * textPos is the next index of text to send, and lastTextPos is the entry start last chosen,
	 * so onTick can avoid picking the same entry twice in a row; waitMs is the sound length in ms
	 * queued for the current character.
	 */
	private int textLength = 0, textPos = 0, lastTextPos = 0, currentChar = 0, waitMs = 0;
	private String message = "Learn Mode:\nSet Chars, Tone and Farnsworth as required.\nPress Play when ready.";
	private String[] morseTable = new String[256];
	/**
	 * baseChars and kochChars list the same characters in two orders; charSet refers to one of
	 * them, and Learn Mode only drills its first charCount characters.
	 */
	private String charSet = "Q7ZG098O1JPWLRAM6BXDYCKN23FU45VHSITE.,?/'", baseChars = charSet, kochChars = "KMRSUAPTLOWI.NJEF0Y,VG5/Q9ZH38B?427C1D6X'";
	private boolean kochEnabled = false;
	private int charIndex = 0;
	final Random random = new Random();
	private boolean running = false;
	/**
	 * The stream buffer is 20000 / 8 = 2500 bytes: 1250 16-bit samples, about 156 ms. write() in
	 * stream mode blocks until the data fits, so playElement hands its writes to audioThread, which
	 * makes them in order while the screen goes on.
	 */
	private AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, (int)(tableLength / 8), AudioTrack.MODE_STREAM);
	private HandlerThread audioThread = new HandlerThread("audio");
	private Handler audioHandler;
	/**
	 * Each buffer holds 80000 bytes, that is 40000 16-bit samples or 5 s at 8000 Hz.
	 */
	private byte[] silence = new byte[(int)(tableLength * 4)];
	private byte[] dotBuffer = new byte[(int)(tableLength * 4)];
	private byte[] dashBuffer = new byte[(int)(tableLength * 4)];
	/**
	 * dotSamples and dashSamples include the element gap that follows the tone; the two gap counts
	 * are lengths of silence only.
	 */
	private int dotSamples = 0, dashSamples = 0, charGapSamples = 0, wordGapSamples = 0;
	private int element;	//  Last Morse element played
	private boolean controlsVisible = true;
	private boolean created = false;
	private int frameDelay = 240 * 2;
	private long startTime = 0;
	private Handler handler = new Handler();
	long elapsedMs = 0;
	/**
	 * One weight per charSet index. It starts at 1, drops by weightDown for each first correct
	 * answer and rises by weightDown for each miss or timeout. It drives the bar graph, the choice
	 * of the next character, and the decision to add one.
	 */
	private float[] weights = new float[maxChars+1];
	/**
	 * weightLow is the floor for lowering, weightGreen is the limit for the green bar and for
	 * adding characters, and weightTarget is the average needed to add one.
	 */
	private float weightDown = 0.2f, weightMax = 1, weightLow = 0.39f, weightTarget = 0.5f, weightGreen = 0.60f, avgWeight = 0f, maxWeight = 0f;
	private boolean showLabels = false;
	/**
	 * speedFactor is the answer window in seconds; gapWaitMs is the ms, counted from the start of
	 * the current character, that onTick waits before sending again.
	 */
	private float speedFactor = 8, gapWaitMs = speedFactor;
	private float gapMultiplier = 2;
	/**
	 * Number of further sends of the current character before onTick picks a new one.
	 */
	private int pendingRepeat = 2;
	private boolean newChar = false;
	private int mastery = 0;
	private int fullScale = 26214;	//  About 80% of full scale
	RelativeLayout layout;
	private TextView display, toneValueView, toneLabel, wpmValueView, wpmLabel, farnsValueView, farnsLabel, charValueView, charsLabel;
	private SeekBar toneSlider, wpmSlider, farnsSlider, charSlider;
	private ImageButton playButton, stopButton, modeButton, controlsButton, pauseButton;
	private GridView grid;
	private ImageView graph;
	private float rampSamples = (float)(dotUnit * sampleRate / msPerSecond / 10);	//  Number of samples for the ramping to reach full scale.
	/**
	 * At the default 85 ms dot, rampSamples = 85 * 8000 / 1000 / 10 = 68 and rampStep = 26214 /
	 * 68, about 385.5, per sample.
	 */
	private float rampStep = fullScale / rampSamples;
	private String settingsFile = "teach";
	private String textAsset = "texts/P9";
	private String fileName = "morse.txt";
	private String settingsText;
	private int fileIndex = 9;
	private boolean hintPending = false;
	private int permissionRequest = 1;
	private boolean wideRange = false;
	private int prevCharIndex = 0, maxWeightIndex = 0;
	/**
	 * Grid position to highlight; -1 means no cell is highlighted.
	 */
	public static int selectedIndex = -1;
	private int repeatLimit = 10;
	private int repeatCount = 0;
	public int touchX, touchY;
	/**
	 * A short tap on the text area steps through these sizes in sp, wrapping after 40.
	 */
	public int[] textSizes = {16, 20, 30, 40};
	public int textSizeIndex = 0;
	public boolean touching = false;
	public int touchSlop = 10;
	public long downTime = 0;
	public long upTime = 0;
	public long longPressMs = 1000;
	public boolean longPressed = false;
	public int tapCount = 0;

	/**
	 * Grid cell texts in display order; a click position is an index into this array, and
	 * indexOfChar maps back from a character.
	 */
	public static final String[] CHARS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
			"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P",
			"A", "S", "D", "F", "G", "H", "J", "K", "L", "?",
			"/", "Z", "X", "C", "V", "B", "N", "M", ",", "."};
	public static boolean variations = false;
	public static int variationPercent = 10;	//  Percentage of Morse timings jitter, so slightly ragged timing
	/**
	 * Returns duration moved up or down at random by at most variationPercent percent, taken in
	 * whole hundredths.
	 */
	int jitter(int duration) {
		// Example: 1360 samples at 10 percent gives (1360 / 100) * 10 = 130, so the result falls
		// in 1230..1490; durations under 100 get variation 0 and come back unchanged.
		int variation = (duration / 100) * variationPercent;
		int offset = random.nextInt(variation+1);
		if (random.nextInt(2) == 0) offset = duration - offset;
		else offset = duration + offset;
		return offset;
	}

	//  Computes the average and the maximum weight over the active characters.
	@SuppressLint("NewApi")
	public void computeWeights() {
		// Both sums restart at zero, so the results cover only the current first charCount
		// weights.
		avgWeight = 0f;
		maxWeight = 0f;
		for (int xChar=0; xChar < charCount; xChar++) {
			avgWeight += weights[xChar];
			// The test is strict, so ties keep the lowest index, and if no weight is above 0
			// maxWeightIndex keeps its earlier value.
			if (weights[xChar] > maxWeight) {
				maxWeight = weights[xChar];
				maxWeightIndex = xChar;
			}
		}
		// charCount must be at least 1 here; the sliders and the settings path keep it at 1 or
		// more.
		avgWeight /= charCount;
	}

	//  Shows or hides the settings controls.
	public void setSettingsVisibility() {
		int visible = View.GONE;
		if (controlsVisible) visible = View.VISIBLE;
		farnsSlider.setVisibility(visible);
		farnsValueView.setVisibility(visible);
		farnsLabel.setVisibility(visible);
		wpmSlider.setVisibility(visible);
		wpmValueView.setVisibility(visible);
		wpmLabel.setVisibility(visible);
		charSlider.setVisibility(visible);
		charValueView.setVisibility(visible);
		charsLabel.setVisibility(visible);
		toneSlider.setVisibility(visible);
		toneValueView.setVisibility(visible);
		toneLabel.setVisibility(visible);
	}

	//  Builds a random callsign: one or two letters, a digit, then two or three letters.
	public String randomCallSign() {
		String callSign = "";
		switch (random.nextInt(2)) {
			case 0:
				// 65 is 'A', so random.nextInt(26) + 65 gives an uppercase letter from A to Z; a
				// result looks like "G4ABC" or "KA7XY".
				callSign = callSign + (char)(random.nextInt(26) + 65);
				break;
			case 1:
				callSign = callSign + (char)(random.nextInt(26) + 65) + (char)(random.nextInt(26) + 65);
				break;
		}
		callSign += random.nextInt(10);
		switch (random.nextInt(2)) {
			case 0:
				callSign += (char)(random.nextInt(26) + 65);
				callSign += (char)(random.nextInt(26) + 65);
				break;
			case 1:
				callSign += (char)(random.nextInt(26) + 65);
				callSign += (char)(random.nextInt(26) + 65);
				callSign += (char)(random.nextInt(26) + 65);
				break;
		}
		return callSign;
	}

	/**
	 * Builds one Listen Mode entry of a simulated exchange. It starts with ": " and ends with
	 * "\n:", so nextTextPos and onTick find entry separators just as in the text files.
	 */
	public String randomContest() {
		String[] name = {"Andy",
				"Bert",
				"Brian",
				"Charlie",
				"Doug",
				"Eric",
				"Francis",
				"Gary",
				"George",
				"Harry",
				"Ivan",
				"John",
				"Keith",
				"Lenny",
				"Michael",
				"Nathan",
				"Nigel",
				"Oliver",
				"Phoebe",
				"Ron",
				"Ruby",
				"Sophia",
				"Trevor",
				"Una",
				"Violet",
				"William",
				"Xavier",
				"Yvonne",
				"Zara"
		};
		String[] qth = {"Amsterdam",
				"Atlanta",
				"Baghdad",
				"Berlin",
				"Brussels",
				"Cairo",
				"Canberra",
				"Dakar",
				"Dublin",
				"Edinburgh",
				"Freetown",
				"Georgetown",
				"Gibraltar",
				"Havana",
				"Helsinki",
				"Islamabad",
				"Jakarta",
				"Jerusalem",
				"Kathmandu",
				"Kingston",
				"Luxembourg",
				"London",
				"Manila",
				"Moscow",
				"Nicosia",
				"Nairobi",
				"Oslo",
				"Ottawa",
				"Paris",
				"Prague",
				"Quito",
				"Riyadh",
				"Rome",
				"Sarajevo",
				"Skopje",
				"Taipei",
				"Tokyo",
				"Ulaanbaatar",
				"Vienna",
				"Vilnius",
				"Washington",
				"Wellington",
				"Yerevan",
				"Zagreb"
		};
		String[] rig = {"Homebrew",
				"Icom 701",
				"Kenwood TS510",
				"Yaesu FT767",
				"Elecraft K2",
				"Alinco DXSR8T",
				"Ten-Tec Argonaut"
		};
		String[] pwr = {"runs 5 w, qrp",
				"qrp 1 watt only",
				"running 20w",
				"running 40 watt",
				"runs abt 50 watt",
				"abt 80w out",
				"running 100 w",
				"running 110 w",
				"running 150 w"
		};
		String[] ant = {"dipole",
				"random wire",
				"inv vee",
				"3 el yagi",
				"3 el tribander",
				"quad",
				"mutli band vert",
				"mobile whip",
				"magnetic loop in loft",
				"half size g5rv",
				"g5rv"
		};
		String[] wx = {"wx hr today cloudy es temp 20 degrees",
				"raining here",
				"sunshine hr with no wind",
				"wx is lousy es cold",
				"wx fb",
				"have had snow",
				"expecting rain hr",
				"no rain fer weeks",
				"wind blowing hard hr",
				"hr sunny es temp 22 deg"
		};
		String[] job = {"hr am school teacher",
				"am self employed electronics contracter",
				"work at council",
				"hr lawyer",
				"hr government clerk",
				"work from home, as accountant",
				"hr declared redundant, no job",
				"am university technician",
				"job is hangliding instructor",
				"hr policeman",
				"hr retired and loving it"
		};
		String[] qrm = {"20m still dead",
				"qsb on ur sig",
				"qrm on ur sigs, but copy ok",
				"qrn bad hr, lightning flashing",
				"qrm now rising",
				"some qrm, but copy 100 percent",
				"band vy quiet hr",
				"band in gud shape, qrn low hr",
				"band poor hr, noise s7",
				"band fb this morning",
				"bands improving after solar flare",
				"bad pwr line noise hr"
		};
		// The same myCall and theirCall are used at the start and at the end, so the exchange
		// opens and closes with one pair of callsigns.
		String contest = "";
		String myCall = randomCallSign();
		contest = ": " + myCall + " de ";
		String theirCall = randomCallSign();
		contest += theirCall + " - ";
		switch (random.nextInt(3)) {
			case 0:
				contest += "gm om - hr name ";
				break;
			case 1:
				contest += "ga om - hr name ";
				break;
			case 2:
				contest += "ge om - hr name ";
				break;
		}
		contest += name[random.nextInt(name.length)];
		contest += " - rst ";
		contest += random.nextInt(5) + 1;	//  First digit must be 1-5
		contest += random.nextInt(9) + 1;	//  Second digit must be 1-9
		contest += random.nextInt(9) + 1;	//	Third digit must be 1-9.
		contest += " - es qth ";
		contest += qth[random.nextInt(qth.length)];
		contest += " - rig hr is ";
		contest += rig[random.nextInt(rig.length)];
		contest += " - ";
		contest += pwr[random.nextInt(pwr.length)];
		contest += " - ";
		contest += ant[random.nextInt(ant.length)];
		contest += " - ";
		contest += wx[random.nextInt(wx.length)];
		contest += " - ";
		contest += job[random.nextInt(job.length)];
		contest += " - ";
		contest += qrm[random.nextInt(qrm.length)];
		contest += " - hw ";
		contest += name[random.nextInt(name.length)];
		contest += "? ";
		// The trailing "\n:" gives onTick a separator at the end, where nextTextPos then builds a
		// fresh exchange.
		contest += myCall + " de " + theirCall + " k\n:";
		return contest;
	}
	/**
	 * Builds a Listen Mode entry of 5 to 19 space-separated groups from the active characters. The
	 * entry is framed by ":" and "\n:" so separators work as in text files.
	 */
	public String randomGroups() {
		int totalGroups = random.nextInt(15) + 5;
		String groups = ":";
		int xGroup, xLetter, numLetters, idx;
		for (xGroup=0; xGroup < totalGroups; xGroup++) {
			// Each group is 1 to 9 characters long.
			numLetters = random.nextInt(9) + 1;
			groups += " ";
			for (xLetter=0; xLetter < numLetters; xLetter++) {
				// Only the first charCount characters of charSet are used, which is why the char
				// slider stays enabled for this text.
				idx = random.nextInt(charCount);
				groups += charSet.charAt(idx);
			}
		}
		groups += "\n:";
		return groups;
	}

	//  This constructs the dot, dash and gap buffers which are later used for building the Morse signals.
	@SuppressLint("NewApi")
	void buildSamples() {
		int xSample = 0;
		// sampleRate / toneHz is integer division, so one cycle is a whole number of samples: 10
		// at 800 Hz, 11 at 700 Hz.
		for (xSample = 0; xSample < tableLength; xSample++) {	//  Create sine wave
			sineTable[xSample] = Math.sin(2 * Math.PI * xSample / (sampleRate / toneHz));
		}
		// At an 85 ms dot this is 8000 * 85 / 1000 = 680 samples of tone.
		dotSamples = sampleRate * dotOn / msPerSecond;
		xSample = 0;
		float rampValue = rampStep;
		int tablePos = 0;
		int bufferPos = 0;
		int sample = 0;
		for (xSample = 0; xSample < dotSamples; xSample++) {	//  Populate dot buffer.
			// The (short) cast clips to 16 bits, and the two stores write it low byte first, as
			// little-endian PCM 16-bit expects.
			sample = (short)(sineTable[tablePos++] * rampValue);
			dotBuffer[bufferPos++] = (byte)(sample & 0x00FF);
			dotBuffer[bufferPos++] = (byte)((sample & 0xFF00) >>> 8);
			// The amplitude climbs by rampStep over the first rampSamples samples, then falls over
			// the last rampSamples, so the tone has no hard edges at either end.
			if (xSample < rampSamples) rampValue += rampStep;	//  This provides a ramping up at the start of the tone
			else if (xSample > (dotSamples - rampSamples)) rampValue -= rampStep;	//  And ramping down at the end
		}
		// The element gap is stored in the same buffer after the tone, so one write plays a dot
		// and the silence after it.
		int gap = sampleRate * elementGap / msPerSecond;
		for (xSample = 0; xSample < gap; xSample++) {	//  Put silence after dot
			dotBuffer[bufferPos++] = 0;
			dotBuffer[bufferPos++] = 0;
		}
		// Example at 85 ms: 680 tone + 680 gap = 1360 samples, so playElement writes 2720 bytes.
		dotSamples += gap;
		// A dash is three dot units of tone; at 85 ms that is 2040 samples, plus the 680-sample
		// gap.
		dashSamples = sampleRate * dashOn / msPerSecond;
		xSample = 0;
		rampValue = rampStep;
		tablePos = 0;
		bufferPos = 0;
		sample = 0;
		for (xSample = 0; xSample < dashSamples; xSample++) {	//  Populate dash buffer.
			sample = (short)(sineTable[tablePos++] * rampValue);
			dashBuffer[bufferPos++] = (byte)(sample & 0x00FF);
			dashBuffer[bufferPos++] = (byte)((sample & 0xFF00) >>> 8);
			if (xSample < rampSamples) rampValue += rampStep;
			else if (xSample > (dashSamples - rampSamples)) rampValue -= rampStep;
		}
		gap = sampleRate * elementGap / msPerSecond;
		for (xSample = 0; xSample < gap; xSample++) {	//  Put silence after dash
			dashBuffer[bufferPos++] = 0;
			dashBuffer[bufferPos++] = 0;
		}
		dashSamples += gap;
		// Only a count is stored here; playElement plays this many samples from the silence
		// buffer, whose bytes are zero.
		charGapSamples = sampleRate * (charGap - elementGap) / msPerSecond;
		gap = sampleRate * (wordGap - charGap) / msPerSecond;
		wordGapSamples = gap;
		// bufferPos carries on from the end of the dash data, so this loop writes zeros into
		// silence from that offset; the array already starts as zeros.
		for (xSample = 0; xSample < gap; xSample++) {	//  Silence for word gap
			silence[bufferPos++] = 0;
			silence[bufferPos++] = 0;
		}
	}

	//  The drawing on the canvas provides a visual "weight" for each character.
	public void drawGraph() {
		// A new 1200 x 200 bitmap is made and drawn on each call, so the graph always shows the
		// current weights.
		graph = findViewById(R.id.graph);
		int width = 1200, height = 200;
		Bitmap bitMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitMap);
		graph.setImageBitmap(bitMap);
		width = canvas.getWidth();
		height = canvas.getHeight();
		graph.setMinimumWidth(width);
		Paint pen = new Paint();
		canvas.drawColor(Color.LTGRAY);
		pen.setColor(Color.BLACK);
		pen.setStrokeWidth(5);
		pen.setStyle(Paint.Style.STROKE);
		canvas.drawRect(0, 0, width-1, height-1, pen);
		if (!listenMode) {
			pen.setStrokeWidth(1);
			// The width is cut into 41 steps, about 29 px, one bar per character; the dashed line
			// at height / 5 marks weight 1.
			int xStart = width / 41;
			int yStart = height / 5;
			int xStep = xStart;
			int xChar, barY, barHeight = yStart*4;
			pen.setPathEffect(new DashPathEffect(new float[] {2, 4}, 0));
			canvas.drawLine(0, yStart, width-1, yStart, pen);
			for (xChar=0; xChar<maxChars; xChar++) {
				pen.setColor(Color.BLACK);
				pen.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));
				canvas.drawLine(xStart, 0, xStart, height - 1, pen);
				// barY maps weight 1 to yStart (40 px) and weight 0 to the bottom (200 px); for
				// example, a weight of 0.5 gives 160 - 80 + 40 = 120.
				barY = (int) (barHeight - barHeight * weights[xChar]) + yStart;
				pen.setStyle(Paint.Style.FILL);
				pen.setColor(Color.RED);
				// Red at weightMax or above, yellow below it, and green below weightGreen (0.6).
				if (weights[xChar] < weightMax) pen.setColor(Color.YELLOW);
				if (weights[xChar] < weightGreen) pen.setColor(Color.GREEN);
				canvas.drawRect(xStart - 8, barY, xStart + 8, height - 3, pen);
				pen.setStyle(Paint.Style.STROKE);
				pen.setColor(Color.BLACK);
				pen.setPathEffect(new DashPathEffect(new float[]{1000, 1}, 0));
				canvas.drawRect(xStart - 8, barY, xStart + 8, height - 3, pen);
				if (showLabels) {
					if ((xChar < charCount) && (weights[xChar] < weightMax)) {
						pen.setTextSize(30);
						pen.setStyle(Paint.Style.FILL);
						// This drawText overload draws charSet from xChar to xChar + 1, which is
						// just that bar's character.
						canvas.drawText(charSet, xChar, xChar + 1, xStart - 10, barY - 8, pen);
					}
				}
				xStart += xStep;
			}
			graph.setVisibility(View.VISIBLE);
		} else graph.setVisibility(View.GONE);
	}

	//  Creates letter-sound patterns.
	void buildMorseTable() {
		// Patterns are strings of element codes indexed by character value: 1 is a dot, 3 is a
		// dash and 2 is a word gap.
		int xChar;
		for (xChar=0; xChar<morseTable.length; xChar++) {
			// playElement treats "0" as an unknown element, so such characters only produce the
			// character gap.
			morseTable[xChar] = "0";	//  Characters without a pattern map to "0"
		}
		morseTable['0'] = "33333";	//  Numerals
		morseTable['1'] = "13333";
		morseTable['2'] = "11333";
		morseTable['3'] = "11133";
		morseTable['4'] = "11113";
		morseTable['5'] = "11111";
		morseTable['6'] = "31111";
		morseTable['7'] = "33111";
		morseTable['8'] = "33311";
		morseTable['9'] = "33331";
		morseTable['A'] = "13";	//  Uppercase
		morseTable['B'] = "3111";
		morseTable['C'] = "3131";
		morseTable['D'] = "311";
		morseTable['E'] = "1";
		morseTable['F'] = "1131";
		morseTable['G'] = "331";
		morseTable['H'] = "1111";
		morseTable['I'] = "11";
		morseTable['J'] = "1333";
		morseTable['K'] = "313";
		morseTable['L'] = "1311";
		morseTable['M'] = "33";
		morseTable['N'] = "31";
		morseTable['O'] = "333";
		morseTable['P'] = "1331";
		morseTable['Q'] = "3313";
		morseTable['R'] = "131";
		morseTable['S'] = "111";
		morseTable['T'] = "3";
		morseTable['U'] = "113";
		morseTable['V'] = "1113";
		morseTable['W'] = "133";
		morseTable['X'] = "3113";
		morseTable['Y'] = "3133";
		morseTable['Z'] = "3311";
		morseTable['a'] = "13";	//  Lowercase
		morseTable['b'] = "3111";
		morseTable['c'] = "3131";
		morseTable['d'] = "311";
		morseTable['e'] = "1";
		morseTable['f'] = "1131";
		morseTable['g'] = "331";
		morseTable['h'] = "1111";
		morseTable['i'] = "11";
		morseTable['j'] = "1333";
		morseTable['k'] = "313";
		morseTable['l'] = "1311";
		morseTable['m'] = "33";
		morseTable['n'] = "31";
		morseTable['o'] = "333";
		morseTable['p'] = "1331";
		morseTable['q'] = "3313";
		morseTable['r'] = "131";
		morseTable['s'] = "111";
		morseTable['t'] = "3";
		morseTable['u'] = "113";
		morseTable['v'] = "1113";
		morseTable['w'] = "133";
		morseTable['x'] = "3113";
		morseTable['y'] = "3133";
		morseTable['z'] = "3311";
		morseTable['.'] = "131313";
		morseTable[','] = "331133";
		morseTable['?'] = "113311";
		morseTable['/'] = "31131";
		morseTable[';'] = "13131";
		morseTable[':'] = "31313";
		morseTable['\''] = "133331";
		morseTable['-'] = "311113";
		morseTable[' '] = "2";  //  " " character processed differently from the other letters
	}

	/**
	 * Reads settings in the column layout written by onStop, such as "14 05 01 800 0 9 1 0 0 10".
	 * Each digit is its char code minus 48 ('0').
	 */
	@SuppressLint("NewApi")
	void loadSettings() {
		try {
			int settingsInput = 0;
			FileInputStream fis = openFileInput(settingsFile);
			settingsText = "";
			while ((settingsInput = fis.read()) != -1) {
				settingsText = settingsText + Character.toString((char) settingsInput);
			}
			fis.close();
			// Columns 0-1 hold farnsSpeed, 3-4 wpm, 6-7 charCount, 9-11 toneHz, 13 listen flag, 15
			// fileIndex, 17 controls, 19 Koch, 21 variations and 23-24 percent.
			farnsSpeed = (settingsText.charAt(0)-48) * 10  + settingsText.charAt(1)-48;
			wpm = (settingsText.charAt(3)-48) * 10 + settingsText.charAt(4)-48;
			// This rebuild runs while toneHz still has its earlier value, so onCreate calls
			// buildSamples again after loading.
			recomputeTiming();
			charCount = (settingsText.charAt(6)-48) * 10 + settingsText.charAt(7)-48;
			// The tone must take exactly three digits; the slider range 500..900 keeps it there.
			toneHz = (settingsText.charAt(9)-48) * 100 + (settingsText.charAt(10)-48) * 10 + settingsText.charAt(11)-48;
			if (settingsText.charAt(13)-48 == 1) listenMode = true;
			fileIndex = settingsText.charAt(15)-48;
			// For 0, 6 and 7 textAsset keeps its value, since loadText reads the private file or
			// generates text for these instead.
			switch (fileIndex) {
				case 1:
					textAsset = "texts/P1";
					break;
				case 2:
					textAsset = "texts/P2";
					break;
				case 3:
					textAsset = "texts/P3";
					break;
				case 4:
					textAsset = "texts/P4";
					break;
				case 5:
					textAsset = "texts/P5";
					break;
				case 6:	//  Group of random characters
					textAsset = "texts/P6";
					break;
				case 7:	//  Simulated contest
					textAsset = "texts/P7";
					break;
				case 8:
					textAsset = "texts/P8";
					break;
				case 9:
					textAsset = "texts/P9";
					break;
			}
			if (settingsText.charAt(17)-48 == 1) controlsVisible = true;
			else controlsVisible = false;
			if (settingsText.charAt(19)-48 == 1) {
				kochEnabled = true;
				charSet = kochChars;
			} else {
				kochEnabled = false;
				charSet = baseChars;
			}
			// A shorter 20-character form has no variation columns, so those fields keep their
			// current values.
			if (settingsText.length() > 20) {
				Log.d("cw_trainer", "Settings: [" + settingsText + "]");
				if (settingsText.charAt(21)-48 == 1) variations = true;
				else variations = false;
				variationPercent = (settingsText.charAt(23)-48) * 10 + settingsText.charAt(24)-48;
			}
		} catch(Exception e) {
			// The fields read before the failure keep their new values, and the rest keep their
			// defaults.
			Toast.makeText(getBaseContext(), "Settings file not found!", Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The audio thread and its handler must exist before queueWrite can post any write.
		audioThread.start();
		audioHandler = new Handler(audioThread.getLooper());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Settings come first because bindViews sets slider positions and labels from the loaded
		// values, and loadText needs fileIndex.
		loadSettings();
		bindViews();
		loadText();
		// Rebuilds the buffers now that toneHz has been loaded.
		buildSamples();
		buildMorseTable();
		int xChar;
		if (listenMode) {
			if (fileIndex != 6) charSlider.setEnabled(false);	//  Let char control work while in Listen Mode, to control size of random groups
			wpmSlider.setEnabled(true);
			grid.setVisibility(View.GONE);
			ViewGroup.LayoutParams params = display.getLayoutParams();
			// Listen Mode doubles the text area, and modeButton halves it when switching back, so
			// the two must stay paired.
			params.height *= 2;
			display.setLayoutParams(params);
			modeButton.setImageResource(R.drawable.ic_social_school);
			playButton.setEnabled(true);
			pauseButton.setEnabled(false);
			stopButton.setEnabled(false);
			message = "Listen Mode:\nA random text will be sent.\nSet Farnsworth, WPM and Tone as required.\nPress Play when ready.";
			display.setText(message);
			// Chooses a starting entry so Play can begin sending straight away.
			textPos = nextTextPos();
			lastTextPos = textPos;
		} else wpmSlider.setEnabled(false);
		created = true;
		controlsButton.setVisibility(View.VISIBLE);
		if (created) setSettingsVisibility();
		// The weights start at 1 here, so every bar starts at full height.
		for (xChar=0; xChar<maxChars; xChar++) weights[xChar] = 1;
		drawGraph();
		// A long press clears the text area and sets longPressed, so the following ACTION_UP does
		// not also change the text size.
		display.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				message = "";
				display.setText(message);
				longPressed = true;
				return true;
			}
		});
		display.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						touching = true;
						touchX = (int) event.getX();
						touchY = (int) event.getY();
						downTime = event.getDownTime();
						break;
					case MotionEvent.ACTION_MOVE:
						if (!touching) break;
						int newX = (int) event.getX();	//  A move beyond the slop cancels the tap.
						int newY = (int) event.getY();
						if ((newX > touchX+touchSlop || newX < touchX-touchSlop) || (newY > touchY+touchSlop || newY < touchY-touchSlop)) touching = false;
						break;
					case MotionEvent.ACTION_UP:
						if (!longPressed) {
							upTime = event.getEventTime();
							if (touching) {
								// A tap that stays within touchSlop and is not a long press
								// advances textSizeIndex, wrapping to 0 after the last size.
								if (++textSizeIndex >= textSizes.length) textSizeIndex = 0;
								display.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes[textSizeIndex]);
							}
						}
						longPressed = false;
						touching = false;
						break;
				}
				// Returning false leaves the event unconsumed, so the long-click and scrolling
				// handling still receive it.
				return false;
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		menu.getItem(fileIndex+1).setChecked(true);
		if (kochEnabled) menu.findItem(R.id.koch).setChecked(true);
		MenuItem menuItem = menu.findItem(R.id.variations);
		if (variations) menuItem.setChecked(true);
		else menuItem.setChecked(false);
		return true;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		char keyChar;
		// Taps only count while a session is running.
		if (!running) return;
		selectedIndex = position;
		((ArrayAdapter)grid.getAdapter()).notifyDataSetChanged();
		keyChar = CHARS[position].charAt(0);
		elapsedMs = SystemClock.uptimeMillis() - startTime;
		// A correct answer means the tapped key matches the character last chosen in charSet.
		if (keyChar == charSet.charAt(charIndex)) {
			message = CHARS[position];
			hintPending = true;
			// With the 0.39 floor, a weight of 1 goes to 0.8, 0.6, 0.4 and then about 0.2, and
			// stops there.
			if (!newChar && weights[charIndex] > weightLow) weights[charIndex] -= weightDown;	//  Once per character
			newChar = true;
			// Only answers taking 3 to 8 s move the window, with whole seconds: for a window of 8
			// and a 5 s answer, (24 + 5) / 4 = 7.25.
			if (elapsedMs > 3000 && elapsedMs < 8000) speedFactor = (speedFactor * 3 + (elapsedMs / msPerSecond)) / 4;
			// The next character can be sent once 2 s (1.5 s after a mode switch) have passed
			// since this one started, so a late answer lets it go on the next tick.
			gapWaitMs = gapMultiplier * msPerSecond;
		} else {
			// A wrong tap raises the weight and sets one more send of the same character.
			if (weights[charIndex] < weightMax) weights[charIndex] += weightDown;
			pendingRepeat = 1;
		}
		drawGraph();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_edit) {
			Intent i = new Intent(MainActivity.this, EditMorse.class);
			startActivity(i);
			return true;
		}
		// Switching sets changes which character each weight index stands for, because weights are
		// kept by position.
		if (id == R.id.koch) {
			if (kochEnabled) {
				kochEnabled = false;
				item.setChecked(false);
				charSet = baseChars;
			} else {
				kochEnabled = true;
				item.setChecked(true);
				charSet = kochChars;
			}
			drawGraph();
			return true;
		}
		if (id == R.id.help) {
			Intent i = new Intent(MainActivity.this, Help.class);
			startActivity(i);
			return true;
		}
		if (id == R.id.variations) {
			if (variations) {
				variations = false;
				item.setChecked(false);
			} else {
				variations = true;
				item.setChecked(true);
			}
			return true;
		}
		if (id == R.id.variationLevel) {
			showVariationDialog();
			return true;
		}
		// Every other item selects a text source; in Listen Mode the char slider is disabled, and
		// only the random groups case enables it again.
		if (listenMode) charSlider.setEnabled(false);
		item.setChecked(true);
		switch (id) {
			case R.id.fileP0:
				textAsset = "";
				fileIndex = 0;
				boolean reading = true;
				try {
					FileInputStream fis = openFileInput(fileName);
					Toast.makeText(getBaseContext(), "morse.txt exists.", Toast.LENGTH_SHORT).show();
					// readStream reads the whole file, and trim() removes the whitespace around it.
					// The appended "\n" makes the text end in a separator.
					text = readStream(fis);
					fis.close();
					text = text.trim();
					text += "\n";
					textLength = text.length();
					reading = false;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The file was missing or unreadable, so a default file is written and then read
				// back the same way.
				if (reading) {
					try {
						FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE);
						String message = ": This text file was created by CW Trainer\n: as a default text file for app to find.\n";
						message += ": Please note that each entry of desired text needs to start with a colon,\n";
						message += ": or needs to end each entry with a new line/carriage return.\n";
						message += ": And that there must be at least two entries.\n";
						message += ": It should be possible to replace the contents of this file with text from another,\n";
						message += ": via cut and paste.\n";
						try { fos.write(message.getBytes()); }
						finally { fos.close(); }
						Toast.makeText(getBaseContext(), "morse.txt created.", Toast.LENGTH_SHORT).show();
						display.setText(message);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						FileInputStream fis = openFileInput(fileName);
						text = readStream(fis);
						fis.close();
						text = text.trim();
						text += "\n";
						textLength = text.length();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The new text gets a new starting entry and becomes the repeat reference.
				textPos = nextTextPos();
				lastTextPos = textPos;
				return true;
			case R.id.fileP1:
				textAsset = "texts/P1";
				fileIndex = 1;
				break;
			case R.id.fileP2:
				textAsset = "texts/P2";
				fileIndex = 2;
				break;
			case R.id.fileP3:
				textAsset = "texts/P3";
				fileIndex = 3;
				break;
			case R.id.fileP4:
				textAsset = "texts/P4";
				fileIndex = 4;
				break;
			case R.id.fileP5:
				textAsset = "texts/P5";
				fileIndex = 5;
				break;
			case R.id.fileP6:
				textAsset = "";
				fileIndex = 6;
				// Generated texts start at index 0, where the leading ':' is a separator.
				text = randomGroups();
				textPos = 0;
				textLength = text.length();
				lastTextPos = textPos;
				charSlider.setEnabled(true);
				return true;
			case R.id.fileP7:	//  Simulated contest
				textAsset = "";
				fileIndex = 7;
				text = randomContest();
				textPos = 0;
				textLength = text.length();
				lastTextPos = textPos;
				return true;
			case R.id.fileP8:
				textAsset = "texts/P8";
				fileIndex = 8;
				break;
			case R.id.fileP9:
				textAsset = "texts/P9";
				fileIndex = 9;
				break;
			default: return super.onOptionsItemSelected(item);
		}
		// The asset cases fall through to here to load the chosen asset and pick an entry.
		loadText();
		textPos = nextTextPos();
		lastTextPos = textPos;
		return true;
	}
	/**
	 * Ticking and the sound stop while hidden; running false lets onResume enable Play again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (running) {
			// Stopping the tick and clearing queued writes halts the sound; running false lets
			// onResume enable Play again.
			handler.removeCallbacks(tick);
			running = false;
			audioHandler.removeCallbacksAndMessages(null);
			audioTrack.pause();
			layout.setBackgroundColor(Color.parseColor("#000000"));
			// Refreshes avgWeight and maxWeight from the weights the session reached.
			computeWeights();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the looper drops writes still queued, before the track is released.
		audioThread.quit();
		audioTrack.release();
	}
	@Override
	public void  onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == permissionRequest) {
			if (grantResults.length > 0) {
				int granted = grantResults[0];
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Buttons are only reset when no session runs, because a running session disables Play and
		// Mode.
		if (!running) {
			playButton.setEnabled(true);
			pauseButton.setEnabled(false);
			stopButton.setEnabled(false);
			modeButton.setEnabled(true);
		}
		selectedIndex = -1;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Writes the settings in the columns loadSettings reads; each field must keep its width
		// for the fixed offsets to line up.
		if (!wideRange) {
			// farnsSpeed and wpm are zero-padded to two digits, so 5 wpm becomes "05" at columns
			// 3-4.
			settingsText = String.format("%02d", farnsSpeed) + " ";
			settingsText += String.format("%02d", wpm) + " ";
			settingsText += String.format("%02d", charCount) + " ";
			settingsText += String.format("%02d", toneHz);
			if (listenMode) settingsText += " 1 ";
			else settingsText += " 0 ";
			settingsText += fileIndex;
			if (controlsVisible) settingsText += " 1";
			else settingsText += " 0";
			if (kochEnabled) settingsText += " 1";
			else settingsText += " 0";
			if (variations) settingsText += " 1";
			else settingsText += " 0";
			// variationPercent is padded to two digits at columns 23-24; the dialog limits it to
			// 1..25.
			settingsText += " " + String.format("%02d", variationPercent);
			try {
				FileOutputStream fos = openFileOutput(settingsFile, Context.MODE_PRIVATE);
				try { fos.write(settingsText.getBytes()); }
				finally { fos.close(); }
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "Failed to save settings!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Loads the text for fileIndex: 0 reads or creates the private file, 6 and 7 load nothing,
	 * because nextTextPos generates that text, and all others read textAsset.
	 */
	void loadText() {
		// The same steps as the fileP0 menu case: read, trim and add "\n", or create the default
		// file and read it back.
		if (fileIndex == 0) {
			boolean reading = true;
			try {
				FileInputStream fis = openFileInput(fileName);
				Toast.makeText(getBaseContext(), "morse.txt exists.", Toast.LENGTH_SHORT).show();
				text = readStream(fis);
				fis.close();
				text = text.trim();
				text += "\n";
				textLength = text.length();
				reading = false;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (reading) {
				try {
					FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE);
					String message = ": This text file was created by CW Trainer\n: as a default text file for app to find.\n";
					message += ": Please note that each entry of desired text needs to start with a colon,\n";
					message += ": or needs to end each entry with a new line/carriage return.\n";
					message += ": And that there must be at least two entries.\n";
					message += ": It should be possible to replace the contents of this file with text from another,\n";
					message += ": via cut and paste.\n";
					try { fos.write(message.getBytes()); }
					finally { fos.close(); }
					Toast.makeText(getBaseContext(), "morse.txt created.", Toast.LENGTH_SHORT).show();
					display.setText(message);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					FileInputStream fis = openFileInput(fileName);
					text = readStream(fis);
					fis.close();
					text = text.trim();
					text += "\n";
					textLength = text.length();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			textPos = nextTextPos();
			lastTextPos = textPos;
		} else if (fileIndex != 6 && fileIndex != 7) {
			AssetManager am = getAssets();
			InputStream is = null;
			try {
				is = am.open(textAsset);
				text = readStream(is);
				textLength = text.length();
			} catch (IOException e) {
				display.setText("Couldn't load file");
			} finally {
				try {
					if (is != null) is.close();
				} catch (IOException e) {
					display.setText("Couldn't close file");
				}
			}
		}
	}
	public String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[32768];
		// Reads in 32 KB blocks until read returns -1 at end of stream.
		for (int n; (n = is.read(buffer)) > 0;) bo.write(buffer, 0, n);
		// The bytes are decoded as UTF-8 in one step, so multi-byte characters that span a block
		// edge stay whole.
		return new String(bo.toByteArray(), "UTF8");
	}

	//  Called every 100ms while playing. The next character is sent once the time of the previous one (waitMs) and the gap after it (gapWaitMs) have elapsed.
	void onTick() {	//  Called by handler.
		if (!running) return;
		int xChar = 0;
		elapsedMs = SystemClock.uptimeMillis() - startTime;
		// Both the sound time of the last character and the gap after it must have passed since
		// startTime.
		if ((waitMs - elapsedMs > 0) || (gapWaitMs - elapsedMs > 0)) return;
		if (listenMode) {	//  At an entry separator, start a new line and jump to another random entry.
			if (text.charAt(textPos) == ':' || text.charAt(textPos) == '\n'  || text.charAt(textPos) == '\r') {
				display.append("\n");	//  Start a new line.
				// For generated texts nextTextPos returns 0 and sets lastTextPos to 1, so this
				// loop ends after one pass. For file texts it redraws until it lands on a
				// different separator; a text of one character has no other, so it keeps that one.
				do textPos = nextTextPos();
				while (textPos == lastTextPos && textLength > 1);
				lastTextPos = textPos;
			}
			// The character at textPos is sent next, even when it is a separator: ':' has a
			// pattern, while '\n' and '\r' map to "0" and give only a character gap.
			xChar = text.charAt(textPos);
		} else {	//  Learn Mode
			// Reaching here with no correct answer counts as a timeout: the weight rises, the
			// character is shown as a hint, and the same character repeats.
			if (!newChar && weights[charIndex] < weightMax) weights[charIndex] += weightDown;
			if (!newChar) {
				pendingRepeat = 2;
				message = charSet.charAt(charIndex) + "";
				hintPending = true;
				repeatCount = 0;
				// The window moves halfway back toward 8 s; for example, 7.25 becomes 7.625.
				speedFactor = (speedFactor + 8) / 2;
				drawGraph();
				// Highlights the grid cell of the missed character.
				selectedIndex = indexOfChar(charSet.charAt(charIndex));
				((ArrayAdapter)grid.getAdapter()).notifyDataSetChanged();
			}
			if (pendingRepeat <= 0) {	//  Repeats give the user a couple of tries at the same character.
				computeWeights();
				// Example: two characters at weight 0.2 give avg 0.2 < 0.5 and max 0.2 < 0.6, so a
				// third character is added.
				if ((avgWeight < weightTarget) && (maxWeight < weightGreen) && (charCount < maxChars)) {
					// The new character takes index charCount, the old count, so it is the next
					// one in charSet and is sent first.
					charIndex = ++charCount - 1;
					// setProgress calls the slider listener, which sets charCount to the same
					// value.
					charSlider.setProgress(charCount - 1);
					pendingRepeat = 1;
					message = "";
					display.setText(message);
					repeatCount = 0;
				} else if (charCount > 1) {
					// The loop redraws until the index differs from the last one; charCount > 1
					// makes sure another index exists.
					prevCharIndex = charIndex;
					while (charIndex == prevCharIndex) charIndex = random.nextInt(charCount);
					// repeatCount counts picks that skip the heaviest character while it is above
					// weightLow; the 11th such pick is replaced by the heaviest one.
					if (charIndex != maxWeightIndex && maxWeight > weightLow) {
						if (++repeatCount > repeatLimit) {
							charIndex = maxWeightIndex;
							repeatCount = 0;
						}
					} else repeatCount = 0;
				} else charIndex = random.nextInt(charCount);
			}
			else {
				// A repeat: the same character is sent again, and the highlight of a correctly
				// answered cell is cleared.
				--pendingRepeat;
				if (indexOfChar(charSet.charAt(charIndex)) == selectedIndex && newChar) {
					selectedIndex = -1;
					((ArrayAdapter)grid.getAdapter()).notifyDataSetChanged();
				}
			}
			// The next tick counts a timeout unless a correct tap sets newChar again.
			newChar = false;
			xChar = charSet.charAt(charIndex);
		}
		this.currentChar = xChar;
		// waitMs and gapWaitMs are measured from this moment.
		startTime = SystemClock.uptimeMillis();
		playElement(xChar);
		if (listenMode) {
			// Listen Mode sends back to back; only waitMs decides when the next character goes.
			gapWaitMs = 0;
			message = text.charAt(textPos++) + "";
			hintPending = true;
			// The cursor wraps to 0 at the end of the text.
			if (textPos >= textLength) textPos = 0;
		} else gapWaitMs = speedFactor * msPerSecond;
	}

	//  Returns numeric index for item in the grid, matching character.
	int indexOfChar(char charValue) {
		// A character not in CHARS gives 0, the position of "1".
		int xIndex = 0;
		// Returns the last match; the entries in CHARS are distinct, so there is at most one.
		for (int i = 0; i < CHARS.length; i++) {
			if (CHARS[i].charAt(0) == charValue) xIndex = i;
		}
		return xIndex;
	}

	//  Returns the position of a random entry separator in the text for Listen Mode.
	//  For random groups or a simulated contest, a new text is built and 0 is returned.
	public int nextTextPos() {
		int xPos = 0;
		if (fileIndex != 6 && fileIndex != 7) {
			// Picks a random index and walks back to the nearest ':', '\n' or '\r'.
			xPos = random.nextInt(textLength);
			while (text.charAt(xPos) != ':' && text.charAt(xPos) != '\n'  && text.charAt(xPos) != '\r') {
				// With no separator at or before xPos, including a start at 0, the result is 0.
				if (--xPos <= 0) return 0;
			}
		} else {
			if  (fileIndex == 6) text = randomGroups();
			else text = randomContest();
			textLength = text.length();
			// lastTextPos = 1 differs from the returned 0, so the repeat loop in onTick ends at
			// once.
			lastTextPos = 1;
		}
		return xPos;
	}

	//  Recomputes the durations used for making the dot, dash and gap samples, then rebuilds the samples.
	void recomputeTiming() {
		// Example: farns 14, wpm 5 gives dotUnit 85, charUnit 240 + 252 = 492, charGap 1476 and
		// wordGap 3444 ms; the speed sliders keep wpm at or below farnsSpeed, so charDiff is never
		// negative.
		dotUnit = unitBase / farnsSpeed;
		elementGap = dotUnit;
		dotOn = dotUnit;
		dashOn = 3 * dotUnit;
		charUnit = unitBase / wpm;
		charDiff = charUnit - dotUnit;
		spacing = charDiff * 31 / 19;
		charUnit += spacing;
		charGap = charUnit * 3;
		wordGap = charUnit * 7;
		rampSamples = (float)(dotUnit * sampleRate / msPerSecond / 10);	//  Number of samples for the ramping to reach full scale.
		rampStep = fullScale / rampSamples;
		buildSamples();
	}

	//  Makes the samples into sound or silence.
	void playElement(int xChar) {
		int nElements = 0, xElement = 0;
		waitMs = 0;
		if (xChar >= morseTable.length) xChar = 0;	//  Past the table there is no pattern either
		nElements = morseTable[xChar].length();
		for (xElement = 0; xElement < nElements; xElement++) {
			// Each pattern character is parsed as one element code; element keeps the last one for
			// the test after the loop.
			element = Integer.parseInt(morseTable[xChar].substring(xElement, xElement+1));
			switch (element) {
				case 1:
					// At an 85 ms dot, a dot adds 170 ms and a dash 255 + 85 = 340 ms to waitMs.
					waitMs += (dotOn + elementGap);
					if (!variations) queueWrite(dotBuffer, dotSamples * 2);
					else queueWrite(dotBuffer, jitter(dotSamples) * 2);
					break;
				case 2:	//  This character corresponds to the " " in the Morse table entry.
					break;
				case 3:
					waitMs += (dashOn + elementGap);
					if (!variations) queueWrite(dashBuffer, dashSamples * 2);
					else queueWrite(dashBuffer, jitter(dashSamples) * 2);
					break;
				// The "0" of an unknown character gets here and resets waitMs, so only the
				// character gap is timed.
				default: waitMs = 0;
			}
		}
		if (element == 2) {	//  This means that a word-only gap is required to be played.
			waitMs += (wordGap - charGap);
			queueWrite(silence, wordGapSamples * 2);
		} else {
			// The last element already ended with an element gap, so this adds charGap -
			// elementGap: for 'A' at the defaults, 170 + 340 + 1391 = 1901 ms in all.
			waitMs += (charGap - elementGap);
			queueWrite(silence, charGapSamples * 2);
		}
	}

	//  Hands one write to the audio thread, as a copy, since buildSamples may refill the buffers meanwhile.
	void queueWrite(byte[] buffer, int bytes) {
		// The copy is taken now, so a later buildSamples from a slider change cannot alter sound
		// already queued.
		final byte[] data = Arrays.copyOf(buffer, bytes);
		audioHandler.post(new Runnable() {
			public void run() {
				// Writes run on audioThread one after another, in the order they were posted.
				audioTrack.write(data, 0, data.length);
			}
		});
	}

	//  Runs every 100ms while playing: shows pending text, then sends the next character when due.
	private Runnable tick = new Runnable() {
		public void run() {
			// The text set by the previous onTick appears here, one tick, 100 ms, later.
			if (hintPending) {
				display.append(message);
				hintPending = false;
			}
			onTick();
			// The tick posts itself again; removeCallbacks(tick) in pause, stop and onPause ends
			// the loop.
			handler.postDelayed(this, 100);
		}
	};

	//  Locates all displayed objects and sets their properties.
	public void bindViews() {
		layout = findViewById(R.id.layout);
		display = findViewById(R.id.timerValue);
		display.setMovementMethod(new ScrollingMovementMethod());
		display.setText(message);
		toneValueView = findViewById(R.id.toneValue);
		toneLabel = findViewById(R.id.tone);
		wpmValueView = findViewById(R.id.wpmValue);
		wpmLabel = findViewById(R.id.wpm);
		farnsValueView = findViewById(R.id.farnsValue);
		farnsLabel = findViewById(R.id.farns);
		charValueView = findViewById(R.id.charValue);
		charsLabel = findViewById(R.id.chars);
		charValueView.setText(String.format("%02d", charCount));
		toneSlider = findViewById(R.id.toneSlider);
		toneSlider.setMax(20);	//  In steps of 20 Hz from 500 Hz to 900 Hz
		// Example: 800 Hz gives 40 - 25 = 15.
		toneSlider.setProgress((toneHz / 20) - (toneBase / 20));
		toneValueView.setText(String.format("%02d", toneHz));
		toneSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				toneHz = (progress * 20) + toneBase;
				toneValueView.setText(String.format("%02d", toneHz));
				// Rebuilds the buffers at once, so the next queued character uses the new tone.
				buildSamples();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		charSlider = findViewById(R.id.charSlider);
		charSlider.setMax(39);	//  Allows for 40 characters
		charSlider.setProgress(charCount-1);
		charValueView.setText(String.format("%02d", charCount));
		charSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				charCount = progress + charMin;
				charValueView.setText(String.format("%02d", charCount));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		wpmSlider = findViewById(R.id.wpmSlider);
		int rangeMax;
		// wpmMin 3 plus 37 gives 3..40 wpm, and farnsMin 12 plus 28 gives 12..40.
		if (wideRange) rangeMax = 97;
		else rangeMax = 37;
		wpmSlider.setMax(rangeMax);	//  Allows for 40 wpm
		// Progress is set before the listener is attached, so setup does not run recomputeTiming.
		wpmSlider.setProgress(wpm-wpmMin);
		wpmValueView.setText(String.format("%02d", wpm));
		wpmSlider.setEnabled(false);
		wpmSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				wpm = progress + wpmMin;
				// Keeps wpm at or below farnsSpeed; setting farnsSlider here calls its listener,
				// which rebuilds the timing as well.
				if (wpm > farnsSpeed) {
					farnsSpeed = wpm;
					farnsSlider.setProgress(farnsSpeed - farnsMin);
					farnsValueView.setText(String.format("%d", farnsSpeed));
				}
				recomputeTiming();
				wpmValueView.setText(String.format("%02d", wpm));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		farnsSlider = findViewById(R.id.farnsSlider);
		if (wideRange) rangeMax = 88;
		else rangeMax = 28;
		farnsSlider.setMax(rangeMax);	//  Allows for up to 40 wpm
		farnsSlider.setProgress(farnsSpeed-farnsMin);
		farnsValueView.setText(String.format("%d", farnsSpeed));
		farnsSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				farnsSpeed = progress + farnsMin;
				if (farnsSpeed < wpm) {
					wpm = farnsSpeed;
					wpmSlider.setProgress(wpm - wpmMin);
					wpmValueView.setText(String.format("%02d", wpm));
				}
				recomputeTiming();
				farnsValueView.setText(String.format("%d", farnsSpeed));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		playButton = findViewById(R.id.startButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				int xChar;
				// Background colors show the state: green while running, blue while paused, black
				// when stopped.
				layout.setBackgroundColor(Color.parseColor("#115511"));
				running = true;
				audioTrack.play();
				if (listenMode) {
					textPos = nextTextPos();
					lastTextPos = textPos;
				}
				playButton.setEnabled(false);
				pauseButton.setEnabled(true);
				stopButton.setEnabled(true);
				if (!listenMode) charSlider.setEnabled(false);
				modeButton.setEnabled(false);
				// With more than one character, all active weights start low at 0.2; with one, the
				// weight stays at 1 from the last reset.
				if (charCount > 1) for (xChar=0; xChar<charCount; xChar++) weights[xChar] = weightDown;
				showLabels = false;
				computeWeights();
				drawGraph();
				message = "";
				display.setText(message);
				// The session starts on the newest character in the set.
				charIndex = charCount - 1;
				// newChar true keeps the first tick from counting a timeout.
				newChar = true;
				startTime = SystemClock.uptimeMillis();
				// The first character is sent about 2 s after Play.
				gapWaitMs = gapMultiplier * msPerSecond;
				selectedIndex = -1;
				((ArrayAdapter)grid.getAdapter()).notifyDataSetChanged();
				handler.postDelayed(tick, 0);
			}
		});
		pauseButton = findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				selectedIndex = -1;	//  Clears the highlight on the grid
				((ArrayAdapter) grid.getAdapter()).notifyDataSetChanged();
				if (running) {
					handler.removeCallbacks(tick);
					running = false;
					audioTrack.pause();
					elapsedMs = SystemClock.uptimeMillis() - startTime;	//  Kept while paused, so the pause does not count
					layout.setBackgroundColor(Color.parseColor("#111155"));
					computeWeights();
				} else {
					running = true;
					// Shifting startTime back by the saved elapsedMs lets onTick's waits go on as
					// if there had been no pause.
					startTime = SystemClock.uptimeMillis() - elapsedMs;
					audioTrack.play();
					layout.setBackgroundColor(Color.parseColor("#115511"));
					handler.postDelayed(tick, 0);
				}
			}
		});
		stopButton = findViewById(R.id.stopButton);
		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				int xChar;
				handler.removeCallbacks(tick);
				layout.setBackgroundColor(Color.parseColor("#000000"));
				running = false;
				// Drops writes not yet started, so the sound stops soon.
				audioHandler.removeCallbacksAndMessages(null);
				audioTrack.pause();
				playButton.setEnabled(true);
				pauseButton.setEnabled(false);
				stopButton.setEnabled(false);
				if (!listenMode) charSlider.setEnabled(true);
				modeButton.setEnabled(true);
				selectedIndex = -1;	//  Clears the highlight on the grid
				((ArrayAdapter)grid.getAdapter()).notifyDataSetChanged();
				if (!listenMode) {
					showLabels = true;
					drawGraph();
					// Uses avgWeight as last computed. Example: avg 0.2 with 40 characters gives
					// 100, avg 0.2 with 10 gives 25, and avg 1 gives 0.
					mastery = (int) Math.round(((100 + ((0.2 - avgWeight) * 125)) * charCount) / maxChars);
					message = "Your current mastery rating is " + mastery + ".\nWhen this is 100, you will have mastered all of the characters.\n";
					display.setText(message);
				}
				// Weights go back to 1 after the graph is drawn, so the graph keeps showing the
				// session's results.
				for (xChar=0; xChar<maxChars; xChar++) weights[xChar] = 1;
			}
		});
		controlsButton = findViewById(R.id.controlsButton);
		controlsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// setSettingsVisibility is only called once created is set, after bindViews has
				// found every control.
				controlsVisible = !controlsVisible;
				if (created) setSettingsVisibility();
			}
		});
		modeButton = findViewById(R.id.fileButton);
		modeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				int xChar = 0;
				if (!listenMode) {
					listenMode = true;
					if (fileIndex != 6) charSlider.setEnabled(false);	//  Let char control work while in Listen Mode, to control size of random groups
					wpmSlider.setEnabled(true);
					grid.setVisibility(View.GONE);
					graph.setVisibility(View.GONE);
					ViewGroup.LayoutParams params = display.getLayoutParams();
					// Doubles the text area; the Learn Mode branch halves it again.
					params.height *= 2;
					display.setLayoutParams(params);
					modeButton.setImageResource(R.drawable.ic_social_school);
					message = "Listen Mode:\nA random text will be sent.\nSet Farnsworth, WPM and Tone as required.\nPress Play when ready.";
					display.setText(message);
					textPos = nextTextPos();
					lastTextPos = textPos;
					// Listen Mode resets the Learn Mode weights to 1.
					for (xChar = 0; xChar < maxChars; xChar++) weights[xChar] = 1;
					drawGraph();
				} else {
					listenMode = false;
					message = "Learn Mode:\nSet Chars, Tone and Farnsworth as required.\nPress Play when ready.";
					display.setText(message);
					charSlider.setEnabled(true);
					wpmSlider.setEnabled(false);
					grid.setVisibility(View.VISIBLE);
					graph.setVisibility(View.VISIBLE);
					drawGraph();	//  Listen Mode left a blank graph; redraw the weight bars
					ViewGroup.LayoutParams params = display.getLayoutParams();
					params.height /= 2;
					display.setLayoutParams(params);
					modeButton.setImageResource(R.drawable.ic_av_hearing);
				}
				// After the first mode switch, the wait after a correct answer is 1.5 s instead of
				// 2 s.
				gapMultiplier = 1.5f;
			}
		});
		grid = findViewById(R.id.grid);
		// The adapter shows CHARS in grid order; this activity handles the clicks.
		CellAdapter adapter = new CellAdapter(this, R.layout.cell, CHARS);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
	}
	final Context context = this;
	public void showVariationDialog() {

		RelativeLayout pickerLayout = new RelativeLayout(context);
		final NumberPicker picker = new NumberPicker(context);
		// The picker allows 1 to 25 percent of jitter.
		picker.setMaxValue(25);
		picker.setMinValue(1);
		picker.setValue(variationPercent);
		picker.setFocusableInTouchMode(true);
		RelativeLayout.LayoutParams pickerLayoutParams = new RelativeLayout.LayoutParams(50, 50);
		RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pickerLayout.setLayoutParams(pickerLayoutParams);
		pickerLayout.addView(picker, pickerParams);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Variation max percentage");
		builder.setView(pickerLayout);
		builder.setCancelable(true)
				.setPositiveButton("Done", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.d("cw_trainer", "Variation percentage: " + picker.getValue());
						// The value only changes when Done is pressed; cancelling keeps the old
						// percentage.
						variationPercent = picker.getValue();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
