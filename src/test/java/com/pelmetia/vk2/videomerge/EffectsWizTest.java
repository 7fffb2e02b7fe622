/*
 * Drives the curve-based Effects wizard and the RGB-slider Effects 2 wizard under Robolectric,
 * runs their jobs and judges each output by comparing frames decoded with ffmpeg on the host.
 * frame shrinks a frame to 16x12 rgb24, diff gives the mean absolute difference and shift gives
 * the mean change of one channel, so effects are checked as colour changes and not as exact
 * pixels. convert clicks Convert and waits for the button to come back. markOneToTwo takes a
 * wizard through the video player and returns the new wizard instance the player starts, which
 * later steps must use. ramp builds a synthetic grey gradient for the slider tests.
 */
package com.pelmetia.vk2.videomerge;

import static com.pelmetia.vk2.videomerge.WizardTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Effects (curves) and Effects 2 (RGB sliders): outputs read back by the colours of a frame. */
@RunWith(RobolectricTestRunner.class)
public class EffectsWizTest {

	/** The frame at the given second, scaled down to 16x12 rgb24 pixels. */
	private static byte[] frame(String path, double second) throws Exception {
		// A 16x12 rgb24 frame is 16*12*3 = 576 bytes; the area filter averages each block, which
		// smooths small decoding differences before comparing.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "" + second, "-i", path, "-frames:v", "1", "-vf",
				"scale=16:12:flags=area", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
		// The output is read before waitFor so ffmpeg cannot block on a full pipe; a nonzero exit
		// fails the test.
		byte[] b = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		assertEquals(576, b.length);
		return b;
	}

	/** Mean absolute difference of the frames of two videos at a second (0 to 255). */
	private static double diff(String a, String b, double second) throws Exception {
		byte[] x = frame(a, second), y = frame(b, second);
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			// Masking with 255 reads the signed bytes as 0 to 255.
			sum += Math.abs((x[i] & 255) - (y[i] & 255));
		}
		return sum / x.length;
	}

	/** How much one channel (0 r, 1 g, 2 b) of b is above a's, on average. */
	private static double shift(String a, String b, double second, int channel) throws Exception {
		byte[] x = frame(a, second), y = frame(b, second);
		double sum = 0;
		// rgb24 stores r, g, b for each pixel, so starting at the channel and stepping by 3 visits
		// that channel in all 192 pixels; the sum is signed, so a rise in some pixels can offset a
		// fall in others.
		for (int i = channel; i < x.length; i += 3) {
			sum += (y[i] & 255) - (x[i] & 255);
		}
		return sum / (x.length / 3);
	}

	private static String convert(Activity wiz) throws Exception {
		wiz.findViewById(R.id.convert_button_reen).performClick();
		// Waits only for Convert to be enabled again; an enabled play button is taken as success,
		// and the log is the failure message.
		runUntil(() -> wiz.findViewById(R.id.convert_button_reen).isEnabled(), 120);
		assertTrue(log(wiz), wiz.findViewById(R.id.play_button_reen).isEnabled());
		return outFolder() + text(wiz, R.id.output_file_name_edit_reen);
	}

	private static void curve(Activity wiz, int position) {
		((Spinner) wiz.findViewById(R.id.curves_spinner_comp)).setSelection(position);
		// The selection listener runs through the main looper, so idling it applies the curve
		// before the next step.
		shadowOf(wiz.getMainLooper()).idle();
	}

	private static void check(Activity wiz, int id, boolean on) {
		// Clicking toggles the box, so it is clicked only when its state differs from the wanted
		// one.
		if (((CheckBox) wiz.findViewById(id)).isChecked() != on) {
			wiz.findViewById(id).performClick();
		}
	}

	private static void slide(Activity wiz, int id, int progress) {
		SeekBar bar = (SeekBar) wiz.findViewById(id);
		bar.setProgress(progress);
		// setProgress alone does not call onStopTrackingTouch, so the wizard's listener is called
		// directly, as when a finger lifts off the bar.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	/**
	 * Marks 1 s to 3 s through the two buttons and the player, then types 2 s as the end, which a
	 * pause and resume keep; returns the wizard the player starts.
	 */
	private static <T extends Activity> T markOneToTwo(T wiz, String caller) {
		// Ticking the box shows the time fields that the two select buttons fill.
		check(wiz, R.id.curv_time_sel_checkbox, true);
		assertEquals(View.VISIBLE, wiz.findViewById(R.id.curves_times_layout).getVisibility());
		Intent started = null;
		// Both buttons open the player tagged with the caller's name; the intent from the second
		// one is used to build the player.
		for (int button : new int[] { R.id.curves_select_button_start_time, R.id.curves_select_button_duration_time }) {
			wiz.findViewById(button).performClick();
			started = shadowOf(wiz).getNextStartedActivity();
			assertEquals(VideoplayerActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(caller, started.getStringExtra("callerAct"));
		}
		VideoplayerActivity player = Robolectric.buildActivity(VideoplayerActivity.class, started).setup().get();
		setText(player, R.id.startEdit, "00:00:01.000");
		setText(player, R.id.endEdit, "00:00:03.000");
		player.findViewById(R.id.doneButton).performClick();
		// Done starts the wizard's class again; a new instance is built from that intent, and this
		// instance, not wiz, is the one later steps must use.
		Intent back = shadowOf(player).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		ActivityController<T> controller = (ActivityController<T>) Robolectric.buildActivity(wiz.getClass(), back).setup();
		T again = controller.get();
		assertEquals("00:00:01.000", text(again, R.id.curves_start_time_edit));
		assertEquals("00:00:03.000", text(again, R.id.curves_end_time_edit));
		setText(again, R.id.curves_end_time_edit, "00:00:02.000");
		controller.pause().resume();
		assertEquals("00:00:02.000", text(again, R.id.curves_end_time_edit));
		return again;
	}

	@Test
	public void presetChangesTheColours() throws Exception {
		EffectsWiz wiz = open(R.id.startEffectsWiz, EffectsWiz.class);
		curve(wiz, 9); // Vintage
		String out = convert(wiz);
		// A mean difference over 10 levels shows the colours changed; the video encoder is mpeg4.
		assertTrue(diff(demoFolder() + "in.mp4", out, 1.5) > 10);
		assertEquals("mpeg4", probe(out, "stream=codec_name", "-select_streams", "v"));
	}

	@Test
	public void bundledCurveFileIsCopiedAndUsed() throws Exception {
		EffectsWiz wiz = open(R.id.startEffectsWiz, EffectsWiz.class);
		File sepia = new File(demoFolder() + "sepia.acv");
		// Deletes the bundled curve so the fresh wizard below has to put it back in the demo
		// folder.
		assertTrue(sepia.delete());
		wiz = Robolectric.buildActivity(EffectsWiz.class).setup().get();
		assertTrue(sepia.length() > 0);
		curve(wiz, 16); // Sepia
		String out = convert(wiz);
		// Sepia lifts red by over 10 levels and drops blue by over 30 on average.
		assertTrue(shift(demoFolder() + "in.mp4", out, 1.5, 0) > 10);
		assertTrue(shift(demoFolder() + "in.mp4", out, 1.5, 2) < -30);
	}

	@Test
	public void manualCurveFileIsPickedAndUsed() throws Exception {
		EffectsWiz wiz = open(R.id.startEffectsWiz, EffectsWiz.class);
		// acvFilePath is static and outlives a test, so it is cleared to make the missing-file
		// error appear.
		EffectsWiz.acvFilePath = null;
		wiz.findViewById(R.id.manual_file_sel_curv).performClick();
		// Manual mode hides the preset spinner; converting before a file is picked shows the
		// manual-curves error.
		assertEquals(View.GONE, wiz.findViewById(R.id.curves_spinner_comp).getVisibility());
		wiz.findViewById(R.id.convert_button_reen).performClick();
		assertEquals(wiz.getString(R.string.manual_curves_invalid_message), errorMessage());

		wiz.findViewById(R.id.select_button_curv).performClick();
		Intent started = shadowOf(wiz).getNextStartedActivity();
		// The picker starts in the demo folder; receiveResult hands back color_negative.acv as if
		// it were chosen there, and the input name stays in.mp4.
		assertEquals(new File(demoFolder()), started.getParcelableExtra("rootpath"));
		shadowOf(wiz).receiveResult(started, Activity.RESULT_OK, choose(started, "color_negative.acv"));
		assertEquals("in.mp4", text(wiz, R.id.input_file_name_edit_reen));
		// The picked curve must change the frame by over 100 levels on average.
		assertTrue(diff(demoFolder() + "in.mp4", convert(wiz), 1.5) > 100);
	}

	@Test
	public void timeRangeLimitsTheEffect() throws Exception {
		EffectsWiz wiz = markOneToTwo(open(R.id.startEffectsWiz, EffectsWiz.class), "effects");
		// The folder view still shows the demo folder after the player round trip.
		assertEquals(demoFolder(), text(wiz, R.id.working_folder_view_reen));
		curve(wiz, 7); // Negative
		String in = demoFolder() + "in.mp4", out = convert(wiz);
		check(wiz, R.id.curv_time_sel_checkbox, false);
		// With the range 1 to 2 s, frames at 0.5 and 2.5 s must match the input within 5 levels,
		// and the frame at 1.5 s must differ by over 100.
		assertTrue(diff(in, out, 0.5) < 5);
		assertTrue(diff(in, out, 1.5) > 100);
		assertTrue(diff(in, out, 2.5) < 5);
	}

	@Test
	public void previewRunsTwoSecondsAndOpensThePlayer() throws Exception {
		EffectsWiz wiz = open(R.id.startEffectsWiz, EffectsWiz.class);
		curve(wiz, 7);
		wiz.findViewById(R.id.preview_button_reen).performClick();
		// Preview writes out.mp4 of about 2 s and opens it with an ACTION_VIEW intent typed
		// video/mp4.
		runUntil(() -> shadowOf(wiz).peekNextStartedActivity() != null, 120);
		Intent play = shadowOf(wiz).getNextStartedActivity();
		String out = outFolder() + "out.mp4";
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.parse("file://" + out), play.getData());
		assertEquals("video/mp4", play.getType());
		assertEquals(2.0, duration(out), 0.2);
	}

	@Test
	public void curveSpinnerRowsShowTitleDescriptionAndIcon() throws Exception {
		EffectsWiz wiz = open(R.id.startEffectsWiz, EffectsWiz.class);
		Spinner spinner = (Spinner) wiz.findViewById(R.id.curves_spinner_comp);
		SpinnerAdapter adapter = spinner.getAdapter();
		// There are 17 presets; each row shows the title from SpinnerCurevesCustomAdapter.strings,
		// a non-empty description and an icon.
		assertEquals(17, adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getDropDownView(i, null, spinner);
			assertEquals(SpinnerCurevesCustomAdapter.strings[i], ((TextView) row.findViewById(R.id.company)).getText());
			assertTrue(((TextView) row.findViewById(R.id.sub)).getText().length() > 0);
			assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
		}
		View sepia = adapter.getView(16, null, spinner);
		assertEquals("Sepia filter", ((TextView) sepia.findViewById(R.id.sub)).getText());
		// Drawables are compared by constant state, since each getDrawable call returns a new
		// object that shares one state.
		assertEquals(wiz.getDrawable(R.drawable.c_sepia).getConstantState(),
				((ImageView) sepia.findViewById(R.id.image)).getDrawable().getConstantState());
	}

	@Test
	public void formErrors() throws Exception {
		EffectsWiz wiz = open(R.id.startEffectsWiz, EffectsWiz.class);
		((Spinner) wiz.findViewById(R.id.bitrate_spinner_comp)).setSelection(3); // MANUAL
		// Idling lets the selection listener show the manual bitrate field.
		shadowOf(wiz.getMainLooper()).idle();
		assertEquals(View.VISIBLE, wiz.findViewById(R.id.bitrate_manual_edit).getVisibility());
		setText(wiz, R.id.bitrate_manual_edit, "4");
		wiz.findViewById(R.id.convert_button_reen).performClick();
		assertEquals(String.format(wiz.getString(R.string.bitrate_invalid_message), "4"), errorMessage());

		// 500 gets past the bitrate check, so the .avi name is the error shown now.
		setText(wiz, R.id.bitrate_manual_edit, "500");
		setText(wiz, R.id.output_file_name_edit_reen, "out.avi");
		wiz.findViewById(R.id.convert_button_reen).performClick();
		assertEquals(String.format(wiz.getString(R.string.file_video_mp4_error_message), outFolder() + "out.avi"),
				errorMessage());
		assertTrue(wiz.findViewById(R.id.convert_button_reen).isEnabled());
	}

	/** A grey ramp, dark on the left and bright on the right. */
	private static String ramp(String path, int seconds) throws Exception {
		// Creates the folder first, because ffmpeg does not create missing parent folders for its
		// output.
		new File(path).getParentFile().mkdirs();
		// geq sets luma to X*255/W, 0 at the left edge rising to about 253 at the right, with cb
		// and cr at 128 for no colour.
		exec("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "nullsrc=s=160x120:d=" + seconds
				+ ",geq=lum='X*255/W':cb=128:cr=128", "-pix_fmt", "yuv420p", path);
		return path;
	}

	@Test
	public void rgbSlidersColourTheOutput() throws Exception {
		EffectsWiz2 wiz = open(R.id.startEffectsWiz2, EffectsWiz2.class);
		String in = ramp(demoFolder() + "ramp.mp4", 2);
		setText(wiz, R.id.input_file_name_edit_reen, "ramp.mp4");
		slide(wiz, R.id.seekBar_red, 90);
		slide(wiz, R.id.seekBar_blue, 10);
		// The shown value is the progress minus 50: 90 gives 40 and 10 gives -40.
		assertEquals("40", text(wiz, R.id.seekBar_red_val));
		assertEquals("-40", text(wiz, R.id.seekBar_blue_val));
		String out = convert(wiz);
		// Red rises and blue falls by over 30 on average, while green stays within 10.
		assertTrue(shift(in, out, 1, 0) > 30);
		assertTrue(Math.abs(shift(in, out, 1, 1)) < 10);
		assertTrue(shift(in, out, 1, 2) < -30);
		// the curves keep their ends, so the dark side stays darker than the bright side
		byte[] y = frame(out, 1);
		// Bytes 0 to 2 are the top-left pixel, the dark end, and bytes 45 to 47 are pixel 15, the
		// top-right, the bright end; their channel sums must differ by over 400 out of 765.
		int dark = (y[0] & 255) + (y[1] & 255) + (y[2] & 255), bright = (y[45] & 255) + (y[46] & 255) + (y[47] & 255);
		assertTrue(dark + " " + bright, bright - dark > 400);
	}

	@Test
	public void rgbTimeRangeKeepsTheFolderThroughThePlayer() throws Exception {
		EffectsWiz2 first = open(R.id.startEffectsWiz2, EffectsWiz2.class);
		// A 3 s ramp in a subfolder of the demo folder tests a working folder other than the
		// default.
		String clips = demoFolder() + "clips/", in = ramp(clips + "walk.mp4", 3);
		setText(first, R.id.working_folder_view_reen, clips);
		setText(first, R.id.input_file_name_edit_reen, "walk.mp4");
		EffectsWiz2 wiz = markOneToTwo(first, "effects2");
		// The player round trip keeps the typed folder and input name.
		assertEquals(clips, text(wiz, R.id.working_folder_view_reen));
		assertEquals("walk.mp4", text(wiz, R.id.input_file_name_edit_reen));
		slide(wiz, R.id.seekBar_red, 100);
		String out = convert(wiz);
		// The output goes to the out folder under the input's name, not next to the input.
		assertEquals(outFolder() + "walk.mp4", out);
		// Progress 100 shows as 50; only 1 to 2 s is reddened, and outside that range frames match
		// within 5 levels.
		assertTrue(diff(in, out, 0.5) < 5);
		assertTrue(shift(in, out, 1.5, 0) > 30);
		assertTrue(diff(in, out, 2.5) < 5);

		// The preview run rewrites the same output file.
		wiz.findViewById(R.id.preview_button_reen).performClick();
		runUntil(() -> shadowOf(wiz).peekNextStartedActivity() != null, 120);
		check(wiz, R.id.curv_time_sel_checkbox, false);
		assertEquals(Uri.parse("file://" + out), shadowOf(wiz).getNextStartedActivity().getData());
		// The preview output is 2 s long.
		assertEquals(2.0, duration(out), 0.2);
		assertTrue(shift(in, out, 0.5, 0) > 30); // the preview starts at the marked second
	}
}
