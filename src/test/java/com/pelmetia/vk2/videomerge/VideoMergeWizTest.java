/*
 * Checks the two merge screens: clips are written into the demo folder's merge/ folder, picked
 * together in the multi-selection chooser, merged, and the output is probed for duration, size,
 * streams and which clip comes first. The dark clip's low first-frame luma shows the merge kept
 * pick order. Form errors are read from the error dialog or from a toast.
 */
package com.pelmetia.vk2.videomerge;

import static com.pelmetia.vk2.videomerge.WizardTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** VideoMergeWiz and VideoMergeSimpleWiz: videos picked together in the chooser, merged by the concat filter. */
@RunWith(RobolectricTestRunner.class)
public class VideoMergeWizTest {

	/** A dark clip of the given size with a tone, 15 fps like makeVideo's. */
	private static String makeDark(String path, String size, int seconds) throws Exception {
		// Black frames at 15 fps with a 220 Hz tone, H.264 in yuv420p with AAC sound; -shortest
		// keeps both streams at the given length.
		exec("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=black:size=" + size + ":rate=15:duration=" + seconds,
				"-f", "lavfi", "-i", "sine=frequency=220:duration=" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p",
				"-c:a", "aac", "-shortest", path);
		return path;
	}

	/** Mean luma of the first frame. */
	private static double firstFrameLuma(String path) throws Exception {
		// ffprobe reads the file through the movie source with signalstats and reports only YAVG
		// of the first frame; a black clip gives a low value.
		return Double.parseDouble(exec("ffprobe", "-v", "error", "-f", "lavfi", "-i", "movie=" + path + ",signalstats",
				"-show_entries", "frame_tags=lavfi.signalstats.YAVG", "-of", "csv=p=0", "-read_intervals", "%+#1"));
	}

	/** Picks the given rows of the demo folder's "merge/" folder together in the chooser. */
	private static void pick(Activity wiz, String... names) {
		// The chooser must be started in multi-selection mode.
		wiz.findViewById(R.id.select_button_reen).performClick();
		Intent started = shadowOf(wiz).getNextStartedActivity();
		assertTrue(started.getBooleanExtra("multi_selection", false));
		// The first row is the merge/ folder and the names follow in the order given, which is the
		// order the merge must keep.
		String[] rows = new String[names.length + 1];
		rows[0] = "merge/";
		System.arraycopy(names, 0, rows, 1, names.length);
		shadowOf(wiz).receiveResult(started, Activity.RESULT_OK, choose(started, rows));
		assertEquals(demoFolder() + "merge/", text(wiz, R.id.working_folder_view_reen));
	}

	/**
	 * Runs a merge and returns the output path, built from the out folder and the output name
	 * field.
	 */
	private static String convert(BaseWizard wiz) throws Exception {
		// a rerun waits for the last run's progress poller, which clears the command array
		new java.io.File(wiz.getFilesDir(), "vk.log").delete();
		wiz.findViewById(R.id.convert_button_reen).performClick();
		// Waiting only for the button would miss the poller; the null command array shows the
		// previous run has fully finished.
		runUntil(() -> wiz.findViewById(R.id.convert_button_reen).isEnabled() && wiz.commandStringArr == null, 120);
		return outFolder() + text(wiz, R.id.output_file_name_edit_reen);
	}

	@Test
	public void mergesPickedVideosInPickOrderScaledToSize() throws Exception {
		VideoMergeWiz wiz = open(R.id.startVideoMergeWiz, VideoMergeWiz.class);
		// A 2 s clip and a dark 1 s clip of a smaller size, picked dark first.
		makeVideo(demoFolder() + "merge/a.mp4", 2);
		makeDark(demoFolder() + "merge/b.mp4", "160x120", 1);
		pick(wiz, "b.mp4", "a.mp4");
		select(wiz, R.id.res_spinner_comp, "320x240");
		String out = convert(wiz);
		assertTrue(wiz.findViewById(R.id.play_button_reen).isEnabled());
		// The two clips merge to 1 s plus 2 s, so 3 s.
		assertEquals(3.0, duration(out), 0.35);
		// The smaller dark clip is scaled to the chosen 320x240 as well.
		assertEquals("320\n240", probe(out, "stream=width,height", "-select_streams", "v"));
		assertEquals("video\naudio", probe(out, "stream=codec_type"));
		// The dark clip was picked first, so the output must open on a dark frame.
		assertTrue(firstFrameLuma(out) < 30);
	}

	@Test
	public void noAudioAndOriginalSize() throws Exception {
		VideoMergeWiz wiz = open(R.id.startVideoMergeWiz, VideoMergeWiz.class);
		makeVideo(demoFolder() + "merge/a.mp4", 1);
		makeVideo(demoFolder() + "merge/b.mp4", 1);
		pick(wiz, "a.mp4", "b.mp4");
		select(wiz, R.id.res_spinner_comp, "Original");
		select(wiz, R.id.audio_encoding_spinner, "No Audio");
		String out = convert(wiz);
		// Two 1 s clips give 2 s with no audio stream.
		assertEquals(2.0, duration(out), 0.35);
		assertEquals("video", probe(out, "stream=codec_type"));
		// "Original" keeps the clips' own size.
		assertEquals("320\n240", probe(out, "stream=width,height"));
	}

	@Test
	public void formErrorsAndMismatchedSizes() throws Exception {
		VideoMergeWiz wiz = open(R.id.startVideoMergeWiz, VideoMergeWiz.class);
		wiz.findViewById(R.id.convert_button_reen).performClick();
		// With nothing picked, the click shows the no-files error and the button stays enabled.
		assertEquals(wiz.getString(R.string.no_files_selected), errorMessage());
		assertTrue(wiz.findViewById(R.id.convert_button_reen).isEnabled());

		select(wiz, R.id.bitrate_spinner_comp, "MANUAL");
		assertTrue(wiz.findViewById(R.id.bitrate_manual_edit).isShown());
		// A manual bitrate of "4" is refused with the string formatted around the entered text.
		setText(wiz, R.id.bitrate_manual_edit, "4");
		wiz.findViewById(R.id.convert_button_reen).performClick();
		assertEquals(String.format(wiz.getString(R.string.bitrate_invalid_message), "4"), errorMessage());
		select(wiz, R.id.bitrate_spinner_comp, "LOW");

		makeVideo(demoFolder() + "merge/a.mp4", 1);
		makeDark(demoFolder() + "merge/b.mp4", "160x120", 1);
		// The clips differ in size, 320x240 and 160x120, and "Original" does not scale them, so
		// the merge must fail.
		pick(wiz, "a.mp4", "b.mp4");
		select(wiz, R.id.res_spinner_comp, "Original");
		setText(wiz, R.id.output_file_name_edit_reen, "mixed.mp4");
		convert(wiz);
		assertFalse(wiz.findViewById(R.id.play_button_reen).isEnabled());
		// The failure leaves play disabled and says why in a toast.
		assertEquals("Make sure all merged videos are in the same resolution", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void simpleMergesTwoVideos() throws Exception {
		VideoMergeSimpleWiz wiz = open(R.id.startVideoMergeSimpleWiz, VideoMergeSimpleWiz.class);
		makeVideo(demoFolder() + "merge/a.mp4", 2);
		// The simple merge is given clips of the same size.
		makeDark(demoFolder() + "merge/b.mp4", "320x240", 1);
		pick(wiz, "b.mp4", "a.mp4");
		String out = convert(wiz);
		assertTrue(wiz.findViewById(R.id.play_button_reen).isEnabled());
		assertEquals(3.0, duration(out), 0.35);
		assertEquals("video\naudio", probe(out, "stream=codec_type"));
		assertTrue(firstFrameLuma(out) < 30);
	}

	@Test
	public void simpleReEncodeAndNoAudio() throws Exception {
		VideoMergeSimpleWiz wiz = open(R.id.startVideoMergeSimpleWiz, VideoMergeSimpleWiz.class);
		wiz.findViewById(R.id.convert_button_reen).performClick();
		assertEquals(wiz.getString(R.string.no_files_selected), errorMessage());

		makeVideo(demoFolder() + "merge/a.mp4", 1);
		makeVideo(demoFolder() + "merge/b.mp4", 1);
		pick(wiz, "a.mp4", "b.mp4");
		select(wiz, R.id.audio_encoding_spinner, "Re-encode");
		String out = convert(wiz);
		assertEquals(2.0, duration(out), 0.35);
		// Re-encoded audio is expected at 22050 Hz in stereo.
		assertEquals("22050\n2", probe(out, "stream=sample_rate,channels", "-select_streams", "a"));

		select(wiz, R.id.audio_encoding_spinner, "No Audio");
		select(wiz, R.id.bitrate_spinner_comp, "MANUAL");
		setText(wiz, R.id.bitrate_manual_edit, "1000");
		setText(wiz, R.id.output_file_name_edit_reen, "silent.mp4");
		out = convert(wiz);
		assertEquals(2.0, duration(out), 0.35);
		assertEquals("video", probe(out, "stream=codec_type"));
		// The manual bitrate must show up in the run's log.
		assertTrue(log(wiz).contains(" bitrate=1000 ")); // the encoder's rate control
	}
}
