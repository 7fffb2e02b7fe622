package com.pelmetia.vk2.videomerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Opens wizards as the home screen does, runs the main looper while jobs run, and reads media. */
public class WizardTestSupport {

	public static String demoFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/vk2/";
	}

	public static String outFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/vk2_out/";
	}

	/**
	 * Starts MainAct, clicks the start button and builds the wizard it opens, with the host's
	 * MediaStore standing in.
	 */
	public static <T extends Activity> T open(int startButtonId, Class<T> wizard) {
		// Registered before MainAct starts, so the wizard's MediaStore queries and inserts reach
		// LegacyMediaStore.
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		MainAct main = Robolectric.setupActivity(MainAct.class);
		main.findViewById(startButtonId).performClick();
		// The wizard is built from the intent MainAct actually sent, so it gets the same extras as
		// in the app.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(wizard, intent).setup().get();
	}

	/** The chooser's answer to a started intent, after the given taps on its rows. */
	public static Intent choose(Intent started, String... rows) {
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, started).setup().get();
		for (String row : rows) {
			// Rows match by their shown text: ".." for the parent, folder names end in "/", file
			// names are bare.
			ListView list = (ListView) chooser.findViewById(android.R.id.list);
			int position = 0;
			// A row that is not listed runs past the adapter's end and throws instead of failing
			// an assertion.
			while (!list.getAdapter().getItem(position).equals(row)) {
				position++;
			}
			list.performItemClick(null, position, position);
		}
		// A tap on a file in single selection has already finished the chooser; folder mode and
		// multi selection need OK.
		if (!chooser.isFinishing()) {
			chooser.findViewById(android.R.id.button1).performClick();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		return shadowOf(chooser).getResultIntent();
	}

	/** Presses the select button and answers the system picker with the MediaStore row of path. */
	public static void pickWithSystemPicker(Activity wiz, int selectButtonId, String path) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, path);
		// The returned row URI is what the picker answers with, so the wizard reads path back from
		// DATA.
		Uri uri = wiz.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		wiz.findViewById(selectButtonId).performClick();
		Intent started = shadowOf(wiz).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, started.getAction());
		// The result goes straight to the wizard; no picker activity runs.
		shadowOf(wiz).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	public static void runUntil(Callable<Boolean> condition, int seconds) throws Exception {
		// 1000L keeps the product a long, so large second counts cannot overflow an int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// Idling first runs posted work, such as task results, before each check, so the
			// condition is tested at least once even with zero seconds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The pause lets background threads move on before the looper is idled again.
			Thread.sleep(50);
		}
	}

	/** Selects the spinner's item with the given text and lets its listener run. */
	public static void select(Activity act, int spinnerId, String item) {
		Spinner spinner = (Spinner) act.findViewById(spinnerId);
		int position = 0;
		while (!spinner.getItemAtPosition(position).toString().equals(item)) {
			position++;
		}
		spinner.setSelection(position);
		// The selection listener is posted rather than called directly; idling 100 ms runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The message of the dialog showing now, which is then dismissed. */
	public static String errorMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	public static void setText(Activity act, int id, String text) {
		((TextView) act.findViewById(id)).setText(text);
	}

	public static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** Runs a program (ffmpeg, ffprobe) and returns its output; it must succeed. */
	public static String exec(String... command) throws IOException, InterruptedException {
		// Merging stderr puts ffmpeg's error text into the failure message, and reading all output
		// before waitFor keeps a full pipe from blocking the process.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(Arrays.toString(command) + "\n" + output, process.waitFor() == 0);
		return output.trim();
	}

	/** A test video of the given seconds, 320x240 with a key frame each second and a tone. */
	public static String makeVideo(String path, int seconds) throws Exception {
		new File(path).getParentFile().mkdirs();
		// At 15 frames a second, -g 15 gives one key frame per second; for example, 4 seconds
		// gives 60 frames and 4 key frames.
		exec("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=" + seconds,
				"-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:v", "libx264", "-g", "15", "-pix_fmt",
				"yuv420p", "-c:a", "aac", "-shortest", path);
		return path;
	}

	/** ffprobe's value for one entry, e.g. "format=duration" or "stream=codec_type". */
	public static String probe(String path, String entry, String... streamSelect) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffprobe", "-v", "error"));
		cmd.addAll(Arrays.asList(streamSelect));
		// nw=1:nk=1 drops section wrappers and key names, so only the value is printed, e.g.
		// "4.000000" for format=duration.
		cmd.addAll(Arrays.asList("-show_entries", entry, "-of", "default=nw=1:nk=1", path));
		return exec(cmd.toArray(new String[0]));
	}

	public static double duration(String path) throws Exception {
		return Double.parseDouble(probe(path, "format=duration"));
	}

	public static String log(Activity act) throws IOException {
		return new String(Files.readAllBytes(new File(act.getFilesDir(), "vk.log").toPath()));
	}
}
