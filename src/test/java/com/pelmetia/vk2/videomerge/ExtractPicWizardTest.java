/*
 * Drives the picture-extraction wizard under Robolectric and checks the files ffmpeg writes to the
 * output folder. openPic opens the wizard and fills fps and span. convert clicks the button and
 * waits for it to be enabled again. pictures lists what was written, and most tests chain these as
 * convert(openPic(...)). Intents the wizard starts are read back from its Robolectric shadow.
 */
package com.pelmetia.vk2.videomerge;

import static com.pelmetia.vk2.videomerge.WizardTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Extract pictures: numbered pictures from a marked second, and the snapshot player. */
@RunWith(RobolectricTestRunner.class)
public class ExtractPicWizardTest {

	/** Opens the wizard and types fps and span into the advanced fields. */
	private static ExtractPicWizard openPic(String fps, String span) {
		ExtractPicWizard wiz = open(R.id.startPicExWiz, ExtractPicWizard.class);
		wiz.findViewById(R.id.toggleAdvacedButton1).performClick();
		// The fps field is typed into only after the toggle has shown it; this check fails early
		// if the click did not open the advanced panel.
		assertEquals(View.VISIBLE, wiz.findViewById(R.id.fps_edit).getVisibility());
		setText(wiz, R.id.fps_edit, fps);
		setText(wiz, R.id.time_span_edit, span);
		return wiz;
	}

	private static ExtractPicWizard convert(ExtractPicWizard wiz) throws Exception {
		wiz.findViewById(R.id.convert_button_pic).performClick();
		// The convert button turning enabled again is the signal the test takes as the end of the
		// job; runUntil gets that condition with a limit of 120.
		runUntil(() -> wiz.findViewById(R.id.convert_button_pic).isEnabled(), 120);
		return wiz;
	}

	private static String[] pictures() {
		// Any name starting with "pic" counts, a stray "pic.mp4" included. File.list returns names
		// in no set order, so they are sorted before being compared with an ordered array.
		String[] names = new File(outFolder()).list((dir, name) -> name.startsWith("pic"));
		java.util.Arrays.sort(names);
		return names;
	}

	@Test
	public void extractsNumberedPicturesAndPlaysTheFirst() throws Exception {
		// Fps 5 over a span of 1 gives 5 × 1 = 5 pictures, numbered 001 to 005, taken from the
		// default marked time of 00:00:01.
		ExtractPicWizard wiz = convert(openPic("5", "1"));
		assertEquals("00:00:01", text(wiz, R.id.pic_time_select_edit));
		assertArrayEquals(new String[] { "pic001.jpg", "pic002.jpg", "pic003.jpg", "pic004.jpg", "pic005.jpg" }, pictures());
		// probe reads the codec of the first picture, and a JPEG still reports as mjpeg.
		assertEquals("mjpeg", probe(outFolder() + "pic001.jpg", "stream=codec_name"));
		assertTrue(wiz.findViewById(R.id.play_button_pic).isEnabled());

		wiz.findViewById(R.id.play_button_pic).performClick();
		Intent play = shadowOf(wiz).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.parse("file://" + outFolder() + "pic001.jpg"), play.getData());
		assertEquals("image/*", play.getType());
	}

	@Test
	public void fastSeekGivesTheSamePictures() throws Exception {
		// The first run keeps the default name so that its pic001.jpg can be compared byte for
		// byte with the fast run's first picture.
		ExtractPicWizard slow = convert(openPic("5", "1"));
		byte[] first = Files.readAllBytes(new File(outFolder() + "pic001.jpg").toPath());
		ExtractPicWizard fast = openPic("5", "1");
		((CheckBox) fast.findViewById(R.id.fast_checkbox)).setChecked(true);
		setText(fast, R.id.output_file_name_edit_pic, "fast.seek.jpg"); // numbered before the last dot
		convert(fast);
		// With fast seek, -ss comes before -i, so ffmpeg seeks in the input; the plain run's
		// command starts straight with -y -i.
		assertTrue(fast.commandStr.startsWith("ffmpeg -ss 00:00:01 -y -i"));
		assertTrue(new File(outFolder() + "fast.seek005.jpg").exists());
		// 005 present and 006 absent bound the count to exactly 5, the same as for fps 5 and span
		// 1.
		assertFalse(new File(outFolder() + "fast.seek006.jpg").exists());
		assertArrayEquals(first, Files.readAllBytes(new File(outFolder() + "fast.seek001.jpg").toPath()));
		assertTrue(slow.commandStr.startsWith("ffmpeg -y -i"));
	}

	@Test
	public void fpsAndSpanOutOfRangeAndNonPictureOutput() throws Exception {
		// Each row is fps, span and the expected dialog text. 0 and 31 on both fields show the
		// range is 1 to 30 inclusive, and an empty or non-numeric entry gets the same range
		// message.
		String[][] cases = { { "31", "1", "FPS value should be between 1 and 30" },
				{ "0", "1", "FPS value should be between 1 and 30" },
				{ "5", "0", "Time span value should be between 1 and 30" },
				{ "5", "31", "Time span value should be between 1 and 30" },
				{ "", "1", "FPS value should be between 1 and 30" },
				{ "5", "x", "Time span value should be between 1 and 30" } };
		ExtractPicWizard wiz = openPic("5", "1");
		for (String[] c : cases) {
			setText(wiz, R.id.fps_edit, c[0]);
			setText(wiz, R.id.time_span_edit, c[1]);
			wiz.findViewById(R.id.convert_button_pic).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(c[2], shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
		}
		// After the loop the fields still hold "5" and "x". Setting span to 30, the upper bound,
		// leaves the .mp4 name as the only error, so the dialog must carry the picture-extension
		// message.
		setText(wiz, R.id.time_span_edit, "30");
		setText(wiz, R.id.output_file_name_edit_pic, "pic.mp4");
		wiz.findViewById(R.id.convert_button_pic).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(String.format(wiz.getString(R.string.file_pic_ext_error_message), outFolder() + "pic.mp4"),
				shadowOf(dialog).getMessage().toString());
		assertTrue(wiz.findViewById(R.id.convert_button_pic).isEnabled());
		// The rejected run writes nothing, not even pic.mp4, which the "pic" filter would have
		// counted.
		assertEquals(0, pictures().length);
	}

	@Test
	public void snapsPlayerMarksTheTime() throws Exception {
		ExtractPicWizard wiz = open(R.id.startPicExWiz, ExtractPicWizard.class);
		String clips = demoFolder() + "clips/";
		makeVideo(clips + "walk.mp4", 3);
		setText(wiz, R.id.working_folder_view_pic, clips);
		setText(wiz, R.id.input_file_name_edit_pic, "walk.mp4");
		wiz.findViewById(R.id.prev_button1).performClick();
		Intent started = shadowOf(wiz).getNextStartedActivity();
		assertEquals(VideoplayerActivitySnaps.class.getName(), started.getComponent().getClassName());
		assertEquals(clips + "walk.mp4", started.getStringExtra("inputFilePath"));

		VideoplayerActivitySnaps player = Robolectric.buildActivity(VideoplayerActivitySnaps.class, started).setup().get();
		// The player's field carries a "selected time:" prefix; the wizard rebuilt from the
		// player's result shows only 00:00:02.000.
		setText(player, R.id.startEdit, "selected time:00:00:02.000");
		player.findViewById(R.id.doneButton).performClick();
		ExtractPicWizard again = Robolectric
				.buildActivity(ExtractPicWizard.class, shadowOf(player).getNextStartedActivity()).setup().get();
		assertEquals("00:00:02.000", text(again, R.id.pic_time_select_edit));
		assertEquals(clips, text(again, R.id.working_folder_view_pic));
		assertEquals("walk.mp4", text(again, R.id.input_file_name_edit_pic));
		convert(again);
		assertTrue(new File(outFolder() + "pic001.jpg").exists());
		assertFalse(new File(outFolder() + "pic002.jpg").exists()); // 1 picture a second by default
	}
}
