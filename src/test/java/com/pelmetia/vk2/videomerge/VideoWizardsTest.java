/*
 * Runs the resolution, compress, crop and quick-rotate screens the way a user would and checks
 * both the ffmpeg command string the wizard built and the file it wrote. Form errors are read from
 * the error dialog, quick rotate's picks from toasts and the copied file. Statics survive from one
 * test to the next in the sandbox, so the crop and quick-rotate tests reset them through
 * reflection before opening the screen.
 */
package com.pelmetia.vk2.videomerge;

import static com.pelmetia.vk2.videomerge.WizardTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Resolution, Compress, Crop and Quick rotate, each run through its screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class VideoWizardsTest {

	/**
	 * Returns once the convert button is enabled again, with no check for an error dialog.
	 */
	private static void convert(Activity act, int convertId) throws Exception {
		act.findViewById(convertId).performClick();
		runUntil(() -> act.findViewById(convertId).isEnabled(), 120);
	}

	private static String videoStream(String path) throws Exception {
		// One line such as "mpeg4 320 240 25/1": codec, width, height and frame rate.
		return probe(path, "stream=codec_name,width,height,r_frame_rate", "-select_streams", "v:0").replace('\n', ' ');
	}

	private static String rotation(String path) throws Exception {
		// The rotation recorded in the video stream's side data, which quick rotate sets without
		// re-encoding.
		return probe(path, "stream_side_data=rotation", "-select_streams", "v:0");
	}

	@Test
	public void resolutionResizesRotatesAndSetsTheRate() throws Exception {
		ResolutionWiz wiz = open(R.id.startResWiz, ResolutionWiz.class);
		select(wiz, R.id.size_spinner, "320x240");
		select(wiz, R.id.rot_spinner, "90 CW");
		select(wiz, R.id.rate_spinner, "25");
		convert(wiz, R.id.convert_button);
		// 90 CW maps to transpose=1; the size, 4:3 aspect, rate, sound copy, default bitrate and
		// mpeg4 encoder follow in this order.
		assertTrue(wiz.commandStr, wiz.commandStr.contains(" -vf transpose=1 -s 320x240 -aspect 4:3 -r 25 -acodec copy -b 2097k -vcodec mpeg4 "));
		assertEquals("mpeg4 320 240 25/1", videoStream(outFolder() + "out.mp4"));
	}

	@Test
	public void resolutionRemovesSoundTakesManualSizeAndBitrate() throws Exception {
		ResolutionWiz wiz = open(R.id.startResWiz, ResolutionWiz.class);
		select(wiz, R.id.remove_sound_spinner, "Yes");
		select(wiz, R.id.rot_spinner, "180 Vertical Flip");
		select(wiz, R.id.size_spinner, "Manual");
		assertTrue(wiz.findViewById(R.id.res_manual_row).isShown());
		// An empty width and a zero height are both refused; the message joins the raw text, so ""
		// and "150" give "Invalid resolution: x150".
		String[][] sizes = { { "", "150" }, { "200", "0" } };
		for (String[] size : sizes) {
			setText(wiz, R.id.res_x_manual_edit, size[0]);
			setText(wiz, R.id.res_y_manual_edit, size[1]);
			wiz.findViewById(R.id.convert_button).performClick();
			assertEquals("Invalid resolution: " + size[0] + "x" + size[1], errorMessage());
		}
		setText(wiz, R.id.res_x_manual_edit, "200");
		setText(wiz, R.id.res_y_manual_edit, "150");
		select(wiz, R.id.bitrate_spinner_res, "MANUAL");
		assertTrue(wiz.findViewById(R.id.bitrate_manual_edit_res).isShown());
		setText(wiz, R.id.bitrate_manual_edit_res, "abc");
		wiz.findViewById(R.id.convert_button).performClick();
		// A bitrate that is not a number is refused and the button stays enabled.
		assertEquals("Invalid bitrate: abc", errorMessage());
		assertTrue(wiz.findViewById(R.id.convert_button).isEnabled());
		ShadowDialog.getLatestDialog().dismiss();

		setText(wiz, R.id.bitrate_manual_edit_res, "300");
		convert(wiz, R.id.convert_button);
		// Removing the sound gives -an, and the 180 vertical flip maps to vflip.
		assertTrue(wiz.commandStr, wiz.commandStr.contains(" -an -vf vflip -s 200x150 -aspect 4:3 "));
		assertTrue(wiz.commandStr.contains(" -b 300k "));
		String out = outFolder() + "out.mp4";
		assertEquals("video", probe(out, "stream=codec_type"));
		assertEquals("mpeg4 200 150 30/1", videoStream(out));
		double kbits = Double.parseDouble(probe(out, "stream=bit_rate")) / 1000;
		// A loose window around the requested 300 kbit/s.
		assertTrue("bitrate " + kbits, kbits > 150 && kbits < 450);
	}

	@Test
	public void formErrorsOfCompressAndCrop() throws Exception {
		CompressWiz compress = open(R.id.startCompressWiz, CompressWiz.class);
		select(compress, R.id.bitrate_spinner_comp, "MANUAL");
		setText(compress, R.id.bitrate_manual_edit, "4");
		compress.findViewById(R.id.convert_button_reen).performClick();
		// The same check turns down "4" here, with a fixed message.
		assertEquals("Invalid bitrate: 4", errorMessage());
		select(compress, R.id.bitrate_spinner_comp, "LOW");
		setText(compress, R.id.output_file_name_edit_reen, "small.txt");
		compress.findViewById(R.id.convert_button_reen).performClick();
		// The output name must end in a video type.
		assertEquals("Not a video file: " + outFolder() + "small.txt", errorMessage());
		assertTrue(compress.findViewById(R.id.convert_button_reen).isEnabled());

		CropWiz crop = open(R.id.startCropWiz, CropWiz.class);
		setText(crop, R.id.input_file_name_edit_crop, "missing.mp4");
		crop.findViewById(R.id.convert_button_crop).performClick();
		assertEquals("Input file not found: " + demoFolder() + "missing.mp4", errorMessage());
		setText(crop, R.id.input_file_name_edit_crop, "in.mp4");
		setText(crop, R.id.output_file_name_edit_crop, "my crop.mp4");
		crop.findViewById(R.id.convert_button_crop).performClick();
		// An output path with a space is refused, not quoted.
		assertEquals("The output path contains spaces: " + outFolder() + "my crop.mp4", errorMessage());
		select(crop, R.id.size_spinner, "Manual");
		setText(crop, R.id.res_x_manual_edit, "");
		setText(crop, R.id.res_y_manual_edit, "120");
		crop.findViewById(R.id.convert_button_crop).performClick();
		// The crop wizard shares the manual size check; the empty width leaves "x120".
		assertEquals("Invalid resolution: x120", errorMessage());
		assertTrue(crop.findViewById(R.id.convert_button_crop).isEnabled());
	}

	@Test
	public void compressMakesASmallerFileAndSaysSo() throws Exception {
		CompressWiz wiz = open(R.id.startCompressWiz, CompressWiz.class);
		String input = demoFolder() + "big.mp4";
		// A 640x480 input at high quality, so the 160x120 low-bitrate output is surely smaller.
		exec("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=640x480:rate=25:duration=4", "-f",
				"lavfi", "-i", "sine=duration=4", "-c:v", "mpeg4", "-q:v", "2", "-c:a", "aac", input);
		setText(wiz, R.id.input_file_name_edit_reen, "big.mp4");
		setText(wiz, R.id.output_file_name_edit_reen, "small.mp4");
		select(wiz, R.id.bitrate_spinner_comp, "LOW");
		select(wiz, R.id.res_spinner_comp, "160x120");
		convert(wiz, R.id.convert_button_reen);
		assertTrue(wiz.commandStr, wiz.commandStr.contains(" -s 160x120 -aspect 4:3 "));
		assertTrue(wiz.commandStr.contains(" -b 150k "));
		long in = new File(input).length();
		long out = new File(outFolder() + "small.mp4").length();
		assertTrue(in + " > " + out, out > 0 && out < in);
		// Sizes in the toast are bytes divided by 1000000 as floats, so 2500000 bytes read "2.5M".
		assertEquals("Compressed from: " + in / 1000000f + "M to : " + out / 1000000f + "M",
				ShadowToast.getTextOfLatestToast());
		assertEquals("mpeg4 160 120 30/1", videoStream(outFolder() + "small.mp4"));
	}

	@Test
	public void cropCutsTheRectangleAndKeepsItsFields() throws Exception {
		// Clears the static editor so fields saved by an earlier test do not fill this screen.
		resetStatic("CropWiz$UIStateHelper", "editor", null);
		CropWiz wiz = open(R.id.startCropWiz, CropWiz.class);
		setText(wiz, R.id.crop_width_edit, "160");
		setText(wiz, R.id.crop_height_edit, "120");
		setText(wiz, R.id.top_left_x_edit, "0");
		setText(wiz, R.id.top_left_y_edit, "0");
		convert(wiz, R.id.convert_button_crop);
		// The crop filter is width:height:x:y and comes last before the output path.
		assertTrue(wiz.commandStr, wiz.commandStr.endsWith(" -vf crop=160:120:0:0 " + outFolder() + "out.mp4"));
		assertEquals("mpeg4 160 120 30/1", videoStream(outFolder() + "out.mp4"));

		setText(wiz, R.id.crop_width_edit, "100");
		setText(wiz, R.id.crop_height_edit, "60");
		setText(wiz, R.id.top_left_x_edit, "8");
		setText(wiz, R.id.top_left_y_edit, "4");
		// Pausing stores the typed fields; a new screen must show them again.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(wiz);
		CropWiz again = open(R.id.startCropWiz, CropWiz.class);
		assertEquals("100 60 8 4", text(again, R.id.crop_width_edit) + " " + text(again, R.id.crop_height_edit) + " "
				+ text(again, R.id.top_left_x_edit) + " " + text(again, R.id.top_left_y_edit));
	}

	/** Static state as a new process has it; the sandbox keeps statics from one test to the next. */
	private static void resetStatic(String className, String name, Object value) throws Exception {
		// Nested classes are named with "$", as in "CropWiz$UIStateHelper"; the field is static,
		// so the target object is null.
		Field field = Class.forName(VideoWizardsTest.class.getPackage().getName() + "." + className).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static QuickRotateWiz openQuickRotate() throws Exception {
		// Both statics carry the last rotation into a new screen, so they are cleared first.
		resetStatic("QuickRotateWiz", "outputFilePath", null);
		resetStatic("QuickRotateWiz", "isQrotAfterTranscoding", false);
		return open(R.id.startQrotWiz, QuickRotateWiz.class);
	}

	@Test
	public void quickRotateMarksAPickedCopyAsRotated() throws Exception {
		QuickRotateWiz wiz = openQuickRotate();
		String picked = makeVideo(demoFolder() + "walk.mp4", 2);
		byte[] before = Files.readAllBytes(new File(picked).toPath());
		// Picking makes a copy named with the _rotated suffix in the same folder; the original is
		// never written.
		pickWithSystemPicker(wiz, R.id.select_button, picked);
		String copy = demoFolder() + "walk_rotated.mp4";
		assertEquals("walk_rotated.mp4", text(wiz, R.id.output_file_name_edit));
		// The copy is written in the background; its size matching the original marks it done.
		runUntil(() -> new File(copy).length() == before.length, 30);

		select(wiz, R.id.rot_spinner, "90");
		convert(wiz, R.id.convert_button_reen);
		runUntil(() -> wiz.findViewById(R.id.play_button_reen).isEnabled(), 60);
		// 90 is stored as -90 in the side data.
		assertEquals("-90", rotation(copy));
		assertEquals(2.0, duration(copy), 0.1);
		// The picked file must be byte for byte as it was.
		assertArrayEquals(before, Files.readAllBytes(new File(picked).toPath()));
	}

	@Test
	public void quickRotateRefusesAFileItCannotMark() throws Exception {
		QuickRotateWiz wiz = openQuickRotate();
		// Sixteen bytes holding only a file-type box and no movie data, so there is nothing to
		// mark.
		byte[] onlyFileType = { 0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0 };
		Files.write(new File(demoFolder() + "bare.mp4").toPath(), onlyFileType);
		PreferenceManager.getDefaultSharedPreferences(wiz).edit().putBoolean("IsAndroidSelector", false).commit();
		wiz.findViewById(R.id.select_button).performClick();
		Intent started = shadowOf(wiz).getNextStartedActivity();
		shadowOf(wiz).receiveResult(started, Activity.RESULT_OK, choose(started, "bare.mp4"));
		// Runs the work posted by the pick so the toast is shown before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please try frame by frame rotation, or select other video,", ShadowToast.getTextOfLatestToast());
		assertEquals("in.mp4", text(wiz, R.id.input_file_name_edit));
		// The refused pick leaves the input field on in.mp4 and writes no copy.
		assertTrue(!new File(demoFolder() + "bare_rotated.mp4").exists());

		// a system picker answer whose MediaStore row is gone is refused with a message
		PreferenceManager.getDefaultSharedPreferences(wiz).edit().putBoolean("IsAndroidSelector", true).commit();
		wiz.findViewById(R.id.select_button).performClick();
		started = shadowOf(wiz).getNextStartedActivity();
		// A MediaStore URI whose row does not exist in the test's content store.
		Intent gone = new Intent().setData(android.net.Uri.parse("content://media/external/video/media/99"));
		shadowOf(wiz).receiveResult(started, Activity.RESULT_OK, gone);
		assertEquals("Failed to locate file, make sure The file exists locally", ShadowToast.getTextOfLatestToast());
		assertEquals("in.mp4", text(wiz, R.id.input_file_name_edit));
	}

	@Test
	public void quickRotateWithoutAPickRotatesTheDemo() throws Exception {
		QuickRotateWiz wiz = openQuickRotate();
		select(wiz, R.id.rot_spinner, "180");
		wiz.findViewById(R.id.convert_button_reen).performClick();
		runUntil(() -> wiz.findViewById(R.id.play_button_reen).isEnabled(), 60);
		// Without a pick the demo file is marked in place; the sign is dropped so either sign of
		// 180 passes.
		assertEquals("180", rotation(demoFolder() + "in.mp4").replace("-", ""));
	}

	@Test
	public void helpAndInputFileInfoMenus() throws Exception {
		// Each row holds the start button, the wizard class, the help menu item id and the help
		// string it must show.
		Object[][] screens = { { R.id.startResWiz, ResolutionWiz.class, 16, R.string.help_res },
				{ R.id.startCompressWiz, CompressWiz.class, 26, R.string.help_compress },
				{ R.id.startCropWiz, CropWiz.class, 12, R.string.help_crop },
				{ R.id.startQrotWiz, QuickRotateWiz.class, 28, R.string.help_qrotate } };
		for (Object[] screen : screens) {
			Activity wiz = open((Integer) screen[0], (Class<? extends Activity>) screen[1]);
			shadowOf(wiz).clickMenuItem((Integer) screen[2]);
			assertEquals(wiz.getString((Integer) screen[3]), errorMessage());
			if (wiz instanceof BaseWizard) {
				// On BaseWizard screens, item 33 shows the input's info once the progress dialog
				// has gone.
				shadowOf(wiz).clickMenuItem(33);
				runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 60);
				String info = errorMessage();
				// The demo input lasts 4 s.
				assertTrue(info, info.contains("Duration: 00:00:04.00"));
			}
		}
	}
}
