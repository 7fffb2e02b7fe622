/*
 * Drives the Cut out, Rotate section and Video speed wizards under Robolectric through their real
 * forms, runs each job and checks the output with ffmpeg run on the host. form opens a wizard on a
 * freshly made 6 s clip and fills its times, speed adds the interval box and speed choice, and
 * convert clicks Convert, waits for the job and returns the output path. Lengths are read per
 * stream, and pictures are judged by filtered, which shrinks frames to 16x12 grey and asks whether
 * the output is nearer the input with or without a given ffmpeg filter. Several tests rerun one
 * wizard with new field values.
 */
package com.pelmetia.vk2.videomerge;

import static com.pelmetia.vk2.videomerge.WizardTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Cut out, Rotate section and Video speed on a 6 s clip with sound, and the time-marking player. */
@RunWith(RobolectricTestRunner.class)
public class CuttingWizTest {

	/**
	 * Opens the wizard from the given home-screen button, writes the 6 s clip as six.mp4 in the
	 * demo folder, and types it as input along with the start and end times; nothing is run yet.
	 */
	private static <T extends Activity> T form(int startButton, Class<T> wizard, String start, String end) throws Exception {
		T wiz = open(startButton, wizard);
		makeVideo(demoFolder() + "six.mp4", 6);
		setText(wiz, R.id.input_file_name_edit_reen, "six.mp4");
		setText(wiz, R.id.curves_start_time_edit, start);
		setText(wiz, R.id.curves_end_time_edit, end);
		return wiz;
	}

	/**
	 * performClick toggles the box, so it is clicked only when its state differs from the wanted
	 * one; the speed is then chosen by its spinner label.
	 */
	private static VideoSpeedWiz speed(String speed, boolean interval, String start, String end) throws Exception {
		VideoSpeedWiz wiz = form(R.id.startVideoSpeedWiz, VideoSpeedWiz.class, start, end);
		CheckBox box = (CheckBox) wiz.findViewById(R.id.curv_time_sel_checkbox);
		if (box.isChecked() != interval) {
			box.performClick();
		}
		select(wiz, R.id.video_speed_spinner_comp, speed);
		return wiz;
	}

	/** Runs the job and returns the output's path. */
	private static String convert(BaseWizard wiz) throws Exception {
		// BaseWizard's progress poller clears the command once it reads a finished log; a rerun
		// waits for the last poller to end and leaves it no old log to read.
		new java.io.File(wiz.getFilesDir(), "vk.log").delete();
		// The wait needs both Convert enabled again and commandStringArr cleared, so it covers the
		// poller's end as well as the job's. The log is the assertion message, so a failed run
		// shows ffmpeg's output.
		wiz.findViewById(R.id.convert_button_reen).performClick();
		runUntil(() -> wiz.findViewById(R.id.convert_button_reen).isEnabled() && wiz.commandStringArr == null, 120);
		assertTrue(log(wiz), log(wiz).contains("ffmpeg exit code: 0"));
		// The output path is the out folder plus whatever the output name field holds.
		return outFolder() + text(wiz, R.id.output_file_name_edit_reen);
	}

	private static double streamLength(String path, String stream) throws Exception {
		// Reads one stream's own duration, "v" or "a", so picture and sound lengths can be checked
		// apart, as the speed tests need when atempo's range holds the sound back.
		return Double.parseDouble(probe(path, "stream=duration", "-select_streams", stream));
	}

	private static int[] frame(String path, double second, String filter) throws Exception {
		// Decodes one frame at the given second with the caller's filters first, then scales it to
		// 16x12 grey, giving 192 one-byte pixels. A non-empty filter must end with a comma to join
		// the chain. ffmpeg must be on the host's path.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "" + second, "-i", path, "-frames:v", "1",
				"-vf", filter + "scale=16:12,format=gray", "-f", "rawvideo", "-").start();
		byte[] bytes = ffmpeg.getInputStream().readAllBytes();
		int[] gray = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Java bytes are signed, so masking with 0xff gives the 0 to 255 grey level.
			gray[i] = bytes[i] & 0xff;
		}
		return gray;
	}

	private static int distance(int[] a, int[] b) {
		// Sum of per-pixel absolute differences, 0 for identical frames.
		int sum = 0;
		for (int i = 0; i < a.length; i++) {
			sum += Math.abs(a[i] - b[i]);
		}
		return sum;
	}

	/** Whether the output's picture at that second is the input's with the filter applied. */
	private static boolean filtered(String output, double second, String filter) throws Exception {
		// The output frame is taken as is; only the input frames get the filter.
		int[] out = frame(output, second, "");
		String input = demoFolder() + "six.mp4";
		// Comparing two distances instead of a fixed threshold lets re-encoding noise pass, as
		// long as the filtered input fits the output better than the plain one.
		return distance(out, frame(input, second, filter + ",")) < distance(out, frame(input, second, ""));
	}

	@Test
	public void cutOutRemovesTheMarkedSpan() throws Exception {
		// 6 s minus the 2 s span from 2 to 4 leaves 4 s in each stream, within 0.2 s.
		String out = convert(form(R.id.startCutOutWiz, CutOutWiz.class, "00:00:02", "00:00:04"));
		assertEquals(4.0, streamLength(out, "v"), 0.2);
		assertEquals(4.0, streamLength(out, "a"), 0.2);
		// At 3 s the output must show what trim=start=2 skips ahead to, the input's picture two
		// seconds later, past the removed span.
		assertTrue(filtered(out, 3, "trim=start=2"));
	}

	@Test
	public void cutOutWithoutSoundAndItsTimeFixes() throws Exception {
		CutOutWiz wiz = form(R.id.startCutOutWiz, CutOutWiz.class, "00:00:02", "00:00:04");
		// With No Audio the output holds a single stream, so duration and codec_type describe the
		// video alone.
		select(wiz, R.id.audio_encoding_spinner, "No Audio");
		String out = convert(wiz);
		assertEquals(4.0, duration(out), 0.2);
		assertEquals("video", probe(out, "stream=codec_type"));

		// a start of 0 keeps the first second; equal times cut one second
		setText(wiz, R.id.curves_start_time_edit, "00:00:00");
		setText(wiz, R.id.curves_end_time_edit, "00:00:03");
		assertEquals(4.0, duration(convert(wiz)), 0.2);
		setText(wiz, R.id.curves_start_time_edit, "00:00:02");
		setText(wiz, R.id.curves_end_time_edit, "00:00:02");
		assertEquals(5.0, duration(convert(wiz)), 0.2);
	}

	@Test
	public void rotateSectionTurnsOnlyTheMiddle() throws Exception {
		RotateSectionWiz wiz = form(R.id.startRotateSectionWiz, RotateSectionWiz.class, "00:00:02", "00:00:04");
		// The label "90 CW" is checked against transpose=1, which turns the picture 90 degrees
		// clockwise; the scale to 16x12 after it makes the turned frame comparable.
		select(wiz, R.id.video_rotation_spinner_comp, "90 CW (Stretch)");
		String out = convert(wiz);
		// Only the picture between 2 and 4 s changes, so both streams keep the full 6 s.
		assertEquals(6.0, streamLength(out, "v"), 0.2);
		assertEquals(6.0, streamLength(out, "a"), 0.2);
		// Seconds 1 and 5 lie outside the span and must stay unturned; second 3 lies inside it and
		// must be turned.
		assertFalse(filtered(out, 1, "transpose=1"));
		assertTrue(filtered(out, 3, "transpose=1"));
		assertFalse(filtered(out, 5, "transpose=1"));
	}

	@Test
	public void rotateSectionWithoutSound() throws Exception {
		RotateSectionWiz wiz = form(R.id.startRotateSectionWiz, RotateSectionWiz.class, "00:00:02", "00:00:04");
		select(wiz, R.id.video_rotation_spinner_comp, "180 Vertical Flip");
		select(wiz, R.id.audio_encoding_spinner, "No Audio");
		String out = convert(wiz);
		assertEquals(6.0, duration(out), 0.2);
		assertEquals("video", probe(out, "stream=codec_type"));
		// vflip mirrors top to bottom, the change the "180 Vertical Flip" label names.
		assertTrue(filtered(out, 3, "vflip"));
		assertFalse(filtered(out, 5, "vflip"));
	}

	@Test
	public void videoSpeedDoublesTheWholeClip() throws Exception {
		// With the interval box off the times have no effect and the whole 6 s plays at 2.0,
		// giving 3 s per stream.
		String out = convert(speed("2.0", false, "00:00:00", "00:00:01"));
		assertEquals(3.0, streamLength(out, "v"), 0.2);
		assertEquals(3.0, streamLength(out, "a"), 0.2);
	}

	@Test
	public void videoSpeedDoublesAnInterval() throws Exception {
		// Only 2 to 4 s speeds up: those 2 s become 1 s, so 6 - 2 + 1 = 5 s.
		String out = convert(speed("2.0", true, "00:00:02", "00:00:04"));
		assertEquals(5.0, streamLength(out, "v"), 0.2);
		assertEquals(5.0, streamLength(out, "a"), 0.2);
	}

	@Test
	public void manualAndClampedSpeeds() throws Exception {
		VideoSpeedWiz wiz = speed("MANUAL", false, "00:00:00", "00:00:01");
		// Choosing MANUAL reveals the typed-speed field.
		assertEquals(View.VISIBLE, wiz.findViewById(R.id.video_speed_manual_edit).getVisibility());
		// atempo takes 0.5 to 2.0, so typed speeds past it play the sound at its nearest end
		setText(wiz, R.id.video_speed_manual_edit, "3");
		String out = convert(wiz);
		// 6 s at 3 gives 2 s of picture; the sound, held at 2.0, gives 6 / 2 = 3 s.
		assertEquals(2.0, streamLength(out, "v"), 0.2);
		assertEquals(3.0, streamLength(out, "a"), 0.2);
		setText(wiz, R.id.video_speed_manual_edit, "0.3");
		out = convert(wiz);
		// At 0.3 the picture takes 6 / 0.3 = 20 s while the sound, held at 0.5, takes 6 / 0.5 = 12
		// s.
		assertEquals(20.0, streamLength(out, "v"), 0.3);
		assertEquals(12.0, streamLength(out, "a"), 0.3);

		// atempo stops at 2.0: at 4.0 the sound runs twice as long as the picture
		select(wiz, R.id.video_speed_spinner_comp, "4.0");
		out = convert(wiz);
		assertEquals(1.5, streamLength(out, "v"), 0.2);
		assertEquals(3.0, streamLength(out, "a"), 0.2);

		// at 0.25 the sound plays at 0.5, atempo's lowest, so it is half the picture's length
		select(wiz, R.id.video_speed_spinner_comp, "0.25");
		out = convert(wiz);
		assertEquals(24.0, streamLength(out, "v"), 0.3);
		assertEquals(12.0, streamLength(out, "a"), 0.3);

		// 0.25 on an interval takes four times its length of sound, and the clip keeps its length
		wiz = speed("0.25", true, "00:00:01", "00:00:02");
		out = convert(wiz);
		assertEquals(6.0, streamLength(out, "v"), 0.2);
		assertEquals(6.0, streamLength(out, "a"), 0.2);

		// an interval run with sound keeps MANUAL, so the next typed value is read and checked
		select(wiz, R.id.video_speed_spinner_comp, "MANUAL");
		setText(wiz, R.id.curves_start_time_edit, "00:00:02");
		setText(wiz, R.id.curves_end_time_edit, "00:00:04");
		setText(wiz, R.id.video_speed_manual_edit, "3");
		// The 2 s span at 3 becomes about 0.67 s, so 6 - 2 + 0.67 = 4.67 s.
		assertEquals(4.67, streamLength(convert(wiz), "v"), 0.2);
		setText(wiz, R.id.video_speed_manual_edit, "1.25");
		// The 2 s span at 1.25 becomes 1.6 s, so 5.6 s in all.
		assertEquals(5.6, streamLength(convert(wiz), "v"), 0.2);
		setText(wiz, R.id.video_speed_manual_edit, "9");
		// 9 is refused with the typed value placed in the message, while 3 and 1.25 above ran.
		assertError(wiz, String.format(wiz.getString(R.string.video_speed_invalid_message), "9"));

		select(wiz, R.id.audio_encoding_spinner, "No Audio");
		select(wiz, R.id.video_speed_spinner_comp, "2.0");
		setText(wiz, R.id.curves_start_time_edit, "00:00:02");
		setText(wiz, R.id.curves_end_time_edit, "00:00:04");
		out = convert(wiz);
		// 2.0 on the 2 to 4 span without sound still gives 5 s, in a file holding only video.
		assertEquals(5.0, duration(out), 0.2);
		assertEquals("video", probe(out, "stream=codec_type"));
	}

	@Test
	public void formErrors() throws Exception {
		VideoSpeedWiz wiz = speed("MANUAL", false, "00:00:00", "00:00:01");
		setText(wiz, R.id.video_speed_manual_edit, "5");
		// 5 is refused as a typed speed.
		assertError(wiz, String.format(wiz.getString(R.string.video_speed_invalid_message), "5"));

		// Setting the speed back to 2.0 removes the speed error, leaving the bitrate as the only
		// bad field.
		select(wiz, R.id.video_speed_spinner_comp, "2.0");
		select(wiz, R.id.bitrate_spinner_comp, "MANUAL");
		setText(wiz, R.id.bitrate_manual_edit, "4");
		assertError(wiz, String.format(wiz.getString(R.string.bitrate_invalid_message), "4"));

		CutOutWiz cut = form(R.id.startCutOutWiz, CutOutWiz.class, "00:00:02", "00:00:04");
		setText(cut, R.id.output_file_name_edit_reen, "six.avi");
		// Output names must end in .mp4; the message quotes the full output path, out folder
		// included.
		assertError(cut, String.format(cut.getString(R.string.file_video_mp4_error_message), outFolder() + "six.avi"));
	}

	private static void assertError(Activity wiz, String message) {
		// A rejected form shows the error dialog and leaves Convert enabled, since no job was
		// started.
		wiz.findViewById(R.id.convert_button_reen).performClick();
		assertEquals(message, errorMessage());
		assertTrue(wiz.findViewById(R.id.convert_button_reen).isEnabled());
	}

	@Test
	public void videoSpeedPreviewOpensTheOutput() throws Exception {
		VideoSpeedWiz wiz = speed("2.0", false, "00:00:00", "00:00:01");
		setText(wiz, R.id.output_file_name_edit_reen, "preview.mp4");
		// Preview runs the job and then opens the output with an ACTION_VIEW intent on its file
		// uri; the 3 s length shows the whole clip was sped up.
		wiz.findViewById(R.id.preview_button_reen).performClick();
		runUntil(() -> shadowOf(wiz).peekNextStartedActivity() != null, 120);
		Intent view = shadowOf(wiz).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("file://" + outFolder() + "preview.mp4"), view.getData());
		assertEquals(3.0, duration(outFolder() + "preview.mp4"), 0.2);
	}

	@Test
	public void markTimesInThePlayer() throws Exception {
		// Each of the three wizards must hand the clip to the player and take the marked times
		// back.
		for (Class<? extends Activity> wizard : java.util.Arrays.asList(CutOutWiz.class, RotateSectionWiz.class, VideoSpeedWiz.class)) {
			// VideoSpeedWiz goes through speed so that its interval box is ticked.
			Activity wiz = wizard == CutOutWiz.class ? form(R.id.startCutOutWiz, CutOutWiz.class, "00:00:00", "00:00:01")
					: wizard == RotateSectionWiz.class ? form(R.id.startRotateSectionWiz, RotateSectionWiz.class, "00:00:00", "00:00:01")
					: speed("2.0", true, "00:00:00", "00:00:01");
			Intent started = null;
			// Both buttons start the player on the same input file; only the last started intent
			// is kept to build it.
			for (int button : new int[] { R.id.curves_select_button_start_time, R.id.curves_select_button_duration_time }) {
				wiz.findViewById(button).performClick();
				started = shadowOf(wiz).getNextStartedActivity();
				assertEquals(VideoplayerActivity.class.getName(), started.getComponent().getClassName());
				assertEquals(demoFolder() + "six.mp4", started.getStringExtra("inputFilePath"));
			}
			VideoplayerActivity player = Robolectric.buildActivity(VideoplayerActivity.class, started).setup().get();
			setText(player, R.id.startEdit, "00:00:02.000");
			setText(player, R.id.endEdit, "00:00:04.500");
			// Done starts the calling wizard's class again, and the new wizard fills its fields
			// from that intent, with the output name equal to the input name.
			player.findViewById(R.id.doneButton).performClick();
			Intent back = shadowOf(player).getNextStartedActivity();
			assertEquals(wizard.getName(), back.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(wizard, back).setup();
			Activity again = controller.get();
			assertEquals("00:00:02.000", text(again, R.id.curves_start_time_edit));
			assertEquals("00:00:04.500", text(again, R.id.curves_end_time_edit));
			assertEquals("six.mp4", text(again, R.id.input_file_name_edit_reen));
			assertEquals("six.mp4", text(again, R.id.output_file_name_edit_reen));
			// the marks are taken once: a time typed afterwards outlives a pause and resume
			setText(again, R.id.curves_start_time_edit, "00:00:03");
			controller.pause().resume();
			assertEquals("00:00:03", text(again, R.id.curves_start_time_edit));
		}
	}
}
