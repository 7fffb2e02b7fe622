/*
 * Drives each sound screen through Robolectric the way a user would: open a wizard, set its
 * spinners and fields, click convert, wait for the button to come back, then check the written
 * file with the probe and duration helpers. Refusals are read from the error dialog that a click
 * leaves behind. The player tests supply a shadow media player and visualizer data, draw the
 * visualizer into a bitmap, move its seek bars and follow the intent back into the segment wizard.
 * The segment and replace wizards hand work to each other through intents carrying inputFolder and
 * inputFilePath.
 */
package com.pelmetia.vk2.videomerge;

import static com.pelmetia.vk2.videomerge.WizardTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The sound wizards: extract, convert, re-encode, cut, replace, and the sound player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SoundWizTest.HostVisualizer.class)
public class SoundWizTest {

	/** The host's audio effects: Robolectric's Visualizer leaves the capture size range out. */
	@Implements(Visualizer.class)
	public static class HostVisualizer extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			// Fixed minimum and maximum capture sizes, so any code that reads the range gets
			// usable bounds under the shadow.
			return new int[] { 128, 1024 };
		}
	}

	/**
	 * Clicks convert and waits until the same button is enabled again, which these tests treat as
	 * the end of the run; then fails if an error dialog is still showing.
	 */
	private static <T extends Activity> T convert(T wiz, int button) throws Exception {
		wiz.findViewById(button).performClick();
		runUntil(() -> wiz.findViewById(button).isEnabled(), 120);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The assertion message is the text of the showing dialog, so a failed run reports the
		// wizard's own error; no dialog, or a dismissed one, passes.
		assertTrue(dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getMessage().toString(), dialog == null || !dialog.isShowing());
		return wiz;
	}

	/** Picks a file of the demo folder with the internal chooser. */
	private static void pick(Activity wiz, int button, String name) {
		// With this preference false the click starts the in-app chooser rather than the system
		// picker, so the started intent can be answered by the choose helper.
		PreferenceManager.getDefaultSharedPreferences(wiz).edit().putBoolean("IsAndroidSelector", false).commit();
		wiz.findViewById(button).performClick();
		Intent started = shadowOf(wiz).getNextStartedActivity();
		shadowOf(wiz).receiveResult(started, Activity.RESULT_OK, choose(started, name));
	}

	/** The message of the error dialog a click shows. */
	private static String refusal(Activity wiz, int button) {
		// The click has to show a dialog; errorMessage then reads its text.
		wiz.findViewById(button).performClick();
		return errorMessage();
	}

	/** codec, channels and sample rate of the first audio stream. */
	private static String audio(String path) throws Exception {
		// Newlines from the probe output become spaces, so one stream reads like "mp3 44100 1":
		// codec, then sample rate, then channel count.
		return probe(path, "stream=codec_name,channels,sample_rate", "-select_streams", "a:0").replace('\n', ' ');
	}

	private static String video(String path) throws Exception {
		// Empty when the file has no video stream.
		return probe(path, "stream=codec_name", "-select_streams", "v:0");
	}

	@Test
	public void extractsTheSoundOfAVideo() throws Exception {
		ExtractSoundWiz wiz = convert(open(R.id.startSoundExWiz, ExtractSoundWiz.class), R.id.convert_button_sound);
		String out = outFolder() + "in.mp3";
		assertEquals("mp3 44100 1", audio(out));
		// An empty result means the extracted file has no video stream.
		assertEquals("", video(out));
		assertEquals("64000", probe(out, "stream=bit_rate"));
		assertEquals(4.0, duration(out), 0.2);
		assertTrue(wiz.findViewById(R.id.play_button_sound).isEnabled());
	}

	@Test
	public void extractSoundTypesAndQualities() throws Exception {
		ExtractSoundWiz wiz = open(R.id.startSoundExWiz, ExtractSoundWiz.class);
		// Each row holds the type, the quality, the expected codec, rate and channels, and the
		// expected bit rate; a null bit rate is not checked.
		String[][] cases = { { "MP3", "High", "mp3 44100 2", "256000" }, { "OGG", "Medium", "vorbis 44100 2", null },
				{ "WMA", "High", "wmav2 44100 2", null }, { "WAV", "Low", "pcm_s16le 44100 1", null } };
		for (String[] c : cases) {
			select(wiz, R.id.audio_type_spinner, c[0]);
			select(wiz, R.id.audio_quality_spinner, c[1]);
			String out = outFolder() + text(wiz, R.id.output_file_name_edit_sound);
			// Choosing a type rewrites the output field, so no name is typed here; "WAV" gives
			// "in.wav".
			assertEquals(outFolder() + "in." + c[0].toLowerCase(), out); // the type names the output
			convert(wiz, R.id.convert_button_sound);
			assertEquals(c[0], c[2], audio(out));
			if (c[3] != null) {
				assertEquals(c[3], probe(out, "stream=bit_rate"));
			}
		}
		// The file name comes before the spinners in the refusal checks: an .mp4 output is refused
		// as not audio.
		setText(wiz, R.id.output_file_name_edit_sound, "out.mp4");
		assertEquals("Not an audio file: " + outFolder() + "out.mp4", refusal(wiz, R.id.convert_button_sound));
		// The output is still out.mp4 here, yet the message names the input, so the input's type
		// is checked before the output's.
		setText(wiz, R.id.input_file_name_edit_sound, "in.mp3");
		assertEquals("Not a video file: " + demoFolder() + "in.mp3", refusal(wiz, R.id.convert_button_sound));
	}

	@Test
	public void convertsAudioAndRefusesVideo() throws Exception {
		TransAudioWiz wiz = open(R.id.startAudioTransWiz, TransAudioWiz.class);
		// The arrays run in parallel: row i is converted with qualities[i], so only the Low WMA
		// case expects mono.
		String[][] cases = { { "OGG", "vorbis 44100 2" }, { "WMA", "wmav2 44100 1" }, { "WAV", "pcm_s16le 44100 2" } };
		String[] qualities = { "Medium", "Low", "High" };
		for (int i = 0; i < cases.length; i++) {
			select(wiz, R.id.audio_type_spinner_tra, cases[i][0]);
			select(wiz, R.id.audio_quality_spinner, qualities[i]);
			convert(wiz, R.id.convert_button_tra);
			String out = outFolder() + "in." + cases[i][0].toLowerCase();
			assertEquals(cases[i][1], audio(out));
			assertEquals(4.0, duration(out), 0.2);
		}
		wiz.findViewById(R.id.share_button_tra).performClick();
		// The share click starts a chooser; the real share intent sits inside it as EXTRA_INTENT.
		Intent share = shadowOf(wiz).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String stream = share.getParcelableExtra(Intent.EXTRA_STREAM).toString();
		// The shared stream is a MediaStore audio URI, not a file path.
		assertTrue(stream, stream.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
		setText(wiz, R.id.input_file_name_edit_tra, "in.mp4");
		assertEquals("Not an audio file: " + demoFolder() + "in.mp4", refusal(wiz, R.id.convert_button_tra));
	}

	@Test
	public void reencodesTheSoundOfAVideo() throws Exception {
		ReEncodeAudioWiz wiz = convert(open(R.id.startReencodeAudionWiz, ReEncodeAudioWiz.class), R.id.convert_button_reen);
		// The output name keeps the input's name and container.
		assertEquals("in.mp4", text(wiz, R.id.output_file_name_edit_reen));
		assertEquals("mp3 22050 2", audio(outFolder() + "in.mp4"));
		assertEquals("mpeg4", video(outFolder() + "in.mp4"));

		select(wiz, R.id.audio_type_spinner_reen, "WMA");
		// Choosing WMA switches the container extension to .asf.
		assertEquals("in.asf", text(wiz, R.id.output_file_name_edit_reen));
		convert(wiz, R.id.convert_button_reen);
		assertEquals("wmav1 22050 2", audio(outFolder() + "in.asf"));
		assertEquals("h264", video(outFolder() + "in.asf"));
		setText(wiz, R.id.input_file_name_edit_reen, "in.mp3");
		assertEquals("Not a video file: " + demoFolder() + "in.mp3", refusal(wiz, R.id.convert_button_reen));
	}

	@Test
	public void cutsASoundSegment() throws Exception {
		AudioSegmentWiz wiz = open(R.id.startAudioSegmentWiz, AudioSegmentWiz.class);
		setText(wiz, R.id.start_time_edit, "00:00:01");
		setText(wiz, R.id.end_time_edit, "00:00:03");
		convert(wiz, R.id.convert_button_seg);
		assertEquals("mp3 44100 1", audio(outFolder() + "out.mp3"));
		assertEquals(2.0, duration(outFolder() + "out.mp3"), 0.15);
		assertTrue(wiz.findViewById(R.id.share_button_seg).isEnabled());
	}

	@Test
	public void soundSegmentReencodingFallbackAndRefusals() throws Exception {
		AudioSegmentWiz wiz = open(R.id.startAudioSegmentWiz, AudioSegmentWiz.class);
		((CheckBox) wiz.findViewById(R.id.re_encode_audio_checkbox)).setChecked(true);
		setText(wiz, R.id.start_time_edit, "00:00:02");
		// "later" does not parse as a time; the assertions below expect a one-second cut from the
		// 2 s start.
		setText(wiz, R.id.end_time_edit, "later");
		convert(wiz, R.id.convert_button_seg);
		// an end that does not parse cuts one second
		assertEquals("mp3 22050 2", audio(outFolder() + "out.mp3"));
		assertEquals(1.0, duration(outFolder() + "out.mp3"), 0.15);

		// The output's type is checked before the input's, since the mp4 input is only set
		// afterwards.
		setText(wiz, R.id.output_file_name_edit_seg, "out.mp4");
		assertEquals("Not an audio file: " + outFolder() + "out.mp4", refusal(wiz, R.id.convert_button_seg));
		setText(wiz, R.id.input_file_name_edit_seg, "in.mp4");
		assertEquals("Not an audio file: " + demoFolder() + "in.mp4", refusal(wiz, R.id.convert_button_seg));
	}

	@Test
	public void marksTimesInTheSoundPlayer() throws Exception {
		AudioSegmentWiz wiz = open(R.id.startAudioSegmentWiz, AudioSegmentWiz.class);
		String sound = demoFolder() + "in.mp3";
		Intent started = null;
		// Both preview buttons must open the player on the same sound; the intent kept after the
		// loop is the one from prev_button2.
		for (int button : new int[] { R.id.prev_button1, R.id.prev_button2 }) {
			wiz.findViewById(button).performClick();
			started = shadowOf(wiz).getNextStartedActivity();
			assertEquals(SoundplayerActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(sound, started.getStringExtra("inputFilePath"));
		}
		// the host's player: a 4 s sound that reports itself prepared
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		SoundplayerActivity player = Robolectric.buildActivity(SoundplayerActivity.class, started).setup().get();
		// Read by field name, so renaming mMediaPlayer or mVisualizer in the player breaks this
		// test.
		MediaPlayer mp = ReflectionHelpers.getField(player, "mMediaPlayer");
		// Fires the player's prepared listener by hand, since the shadow player does not prepare
		// on its own here.
		shadowOf(mp).invokePreparedListener();
		// Children are reached by position: 1 is the visualizer view, 3 and 5 are the seek bars, 7
		// is the button that returns the marks, so reordering the layout breaks these lookups.
		ViewGroup layout = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);

		VisualizerView view = (VisualizerView) layout.getChildAt(1);
		Visualizer visualizer = ReflectionHelpers.getField(player, "mVisualizer");
		ShadowVisualizer shadowVisualizer = Shadow.extract(visualizer);
		boolean[] loud = { true };
		shadowVisualizer.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getWaveForm(byte[] bytes) {
				for (int i = 0; i < bytes.length; i++) {
					// When loud, samples alternate between the two extremes, so the drawn wave
					// should reach the top and bottom rows.
					bytes[i] = (byte) (!loud[0] ? 128 : i % 2 == 0 ? 0 : 255); // 128 is silence
				}
				return Visualizer.SUCCESS;
			}
		});
		// A 200 by 100 transparent bitmap with the view laid out to the same size, so rows map
		// directly to pixels.
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		view.layout(0, 0, 200, 100);
		shadowVisualizer.triggerDataCapture();
		view.draw(new Canvas(bitmap));
		// A loud capture must ink both the first five rows and the last five.
		assertTrue(inked(bitmap, 0, 5) && inked(bitmap, 95, 100));
		loud[0] = false;
		shadowVisualizer.triggerDataCapture();
		// Clears the loud drawing so only the silent capture is checked.
		bitmap.eraseColor(0);
		view.draw(new Canvas(bitmap));
		// Silence must stay on the middle rows, 45 to 55, and leave the outer rows empty.
		assertTrue(!inked(bitmap, 0, 30) && inked(bitmap, 45, 55) && !inked(bitmap, 70, 100));

		// Each pair is a child index and a progress; on the 4 s sound the test expects 25 and 75
		// to come back as 1 s and 3 s.
		int[][] marks = { { 3, 25 }, { 5, 75 } };
		for (int[] mark : marks) {
			SeekBar bar = (SeekBar) layout.getChildAt(mark[0]);
			bar.setProgress(mark[1]);
			// The listener is driven at stop-tracking, the point where a user lets go of the bar.
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		}
		layout.getChildAt(7).performClick();
		assertTrue(player.isFinishing()); // its player is released
		Intent back = shadowOf(player).getNextStartedActivity();
		// The returned intent is fed into a fresh segment wizard, which must fill the times and
		// input from it.
		AudioSegmentWiz again = Robolectric.buildActivity(AudioSegmentWiz.class, back).setup().get();
		assertEquals("00:00:01.000", text(again, R.id.start_time_edit).trim()); // the field keeps a space
		assertEquals("00:00:03.000", text(again, R.id.end_time_edit).trim());
		assertEquals("in.mp3", text(again, R.id.input_file_name_edit_seg));
		convert(again, R.id.convert_button_seg);
		// The cut from 1 s to 3 s lasts 2 s and is named after the input.
		assertEquals(2.0, duration(outFolder() + "in.mp3"), 0.15);
	}

	@Test
	public void soundPlayerReleasesItsPlayerAndLeavesASoundItCannotPlay() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		Intent intent = new Intent().putExtra("inputFilePath", demoFolder() + "in.mp3");
		ActivityController<SoundplayerActivity> rotated = Robolectric.buildActivity(SoundplayerActivity.class, intent).setup();
		MediaPlayer mp = ReflectionHelpers.getField(rotated.get(), "mMediaPlayer");
		// Pause, stop and destroy without finish must still leave the shadow player in its END
		// state.
		rotated.pause().stop().destroy(); // destroyed without finishing, as on a rotation
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());

		// A null MediaInfo leaves the shadow with no media for the source, so the player must
		// finish and show a toast.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null); // the host can't open it
		SoundplayerActivity player = Robolectric.buildActivity(SoundplayerActivity.class, intent).setup().get();
		assertTrue(player.isFinishing());
		assertEquals("Can't play " + demoFolder() + "in.mp3", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * True when any pixel in rows fromRow up to but not including toRow is non-zero; a fresh or
	 * erased bitmap is all zero.
	 */
	private static boolean inked(Bitmap bitmap, int fromRow, int toRow) {
		for (int y = fromRow; y < toRow; y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void replacesTheSoundOfAVideo() throws Exception {
		// The defaults write out.mp4, keeping the video as h264 and putting in the mono mp3 sound.
		SoundReplaceWiz wiz = convert(open(R.id.startSoundReplaceWiz, SoundReplaceWiz.class), R.id.convert_button_sr);
		assertEquals("h264", video(outFolder() + "out.mp4"));
		assertEquals("mp3 44100 1", audio(outFolder() + "out.mp4"));
		assertTrue(wiz.findViewById(R.id.play_button_sr).isEnabled());
	}

	@Test
	public void replacesWithAPickedSoundReencodedOrRefusesAMissingOne() throws Exception {
		SoundReplaceWiz wiz = open(R.id.startSoundReplaceWiz, SoundReplaceWiz.class);
		// A 2 s generated tone, shorter than the 4 s video.
		exec("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=2", demoFolder() + "tone.ogg");
		pick(wiz, R.id.select_sound_button_sr, "tone.ogg");
		assertEquals("tone.ogg", text(wiz, R.id.input_sound_file_name_edit_sr));
		assertEquals("in.mp4", text(wiz, R.id.input_file_name_edit_sr));
		((CheckBox) wiz.findViewById(R.id.reencode_checkbox_sr)).setChecked(true);
		// With re-encoding on, the expected video is mpeg4 and the sound AAC at 22050 Hz stereo,
		// and the 2 s tone sets the output length.
		convert(wiz, R.id.convert_button_sr);
		assertEquals("mpeg4", video(outFolder() + "in.mp4"));
		assertEquals("aac 22050 2", audio(outFolder() + "in.mp4"));
		assertEquals(2.0, duration(outFolder() + "in.mp4"), 0.2);

		// The field still names the deleted file, so convert must check that it exists.
		new File(demoFolder() + "tone.ogg").delete();
		assertEquals("Input file not found: " + demoFolder() + "tone.ogg", refusal(wiz, R.id.convert_button_sr));
		setText(wiz, R.id.input_sound_file_name_edit_sr, "gone.mp3");
		assertEquals("Input file not found: " + demoFolder() + "gone.mp3", refusal(wiz, R.id.convert_button_sr));
		PreferenceManager.getDefaultSharedPreferences(wiz).edit().putBoolean("IsAndroidSelector", true).commit();
		// A video picked as the sound passes the existence check but is refused by type.
		pickWithSystemPicker(wiz, R.id.select_sound_button_sr, demoFolder() + "in.mp4");
		assertEquals("Not an audio file: " + demoFolder() + "in.mp4", refusal(wiz, R.id.convert_button_sr));
	}

	@Test
	public void cutsTheSoundFirstAndReplacesWithTheCut() throws Exception {
		SoundReplaceWiz wiz = open(R.id.startSoundReplaceWiz, SoundReplaceWiz.class);
		// The menu item with id 37 must open the segment wizard.
		shadowOf(wiz).clickMenuItem(37);
		Intent menuStarted = shadowOf(wiz).getNextStartedActivity();
		assertEquals(AudioSegmentWiz.class.getName(), menuStarted.getComponent().getClassName());
		// a 2 s sound outside the demo folder: the 1..3 s cut keeps 1 s of it, in.mp3 would give 2 s
		String mine = new File(demoFolder()).getParent() + "/mine/";
		new File(mine).mkdirs();
		exec("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=2", mine + "steps.mp3");
		PreferenceManager.getDefaultSharedPreferences(wiz).edit().putBoolean("IsAndroidSelector", true).commit();
		pickWithSystemPicker(wiz, R.id.select_sound_button_sr, mine + "steps.mp3");
		// The cut button hands the picked sound's folder and full path to the segment wizard.
		wiz.findViewById(R.id.audio_cut_button_sr).performClick();
		Intent started = shadowOf(wiz).getNextStartedActivity();
		assertEquals(mine, started.getStringExtra("inputFolder"));
		assertEquals(mine + "steps.mp3", started.getStringExtra("inputFilePath"));

		AudioSegmentWiz cut = Robolectric.buildActivity(AudioSegmentWiz.class, started).setup().get();
		// The back button only shows when the segment wizard was opened from the replace wizard.
		assertEquals(View.VISIBLE, cut.findViewById(R.id.back_to_sound_replace_button).getVisibility());
		assertEquals(mine, text(cut, R.id.working_folder_view_seg));
		assertEquals("steps.mp3", text(cut, R.id.input_file_name_edit_seg));
		cut.findViewById(R.id.prev_button1).performClick();
		// The player is started with the same folder and path, so marks made there return to this
		// folder.
		Intent player = shadowOf(cut).getNextStartedActivity();
		assertEquals(mine + "steps.mp3", player.getStringExtra("inputFilePath"));
		assertEquals(mine, player.getStringExtra("inputFolder"));
		setText(cut, R.id.start_time_edit, "00:00:01");
		setText(cut, R.id.end_time_edit, "00:00:03");
		convert(cut, R.id.convert_button_seg);
		// Only the first second of the 2 s sound falls inside the 1 s to 3 s cut.
		assertEquals(1.0, duration(outFolder() + "steps.mp3"), 0.2);
		cut.findViewById(R.id.back_to_sound_replace_button).performClick();
		Intent back = shadowOf(cut).getNextStartedActivity();
		assertEquals(SoundReplaceWiz.class.getName(), back.getComponent().getClassName());

		SoundReplaceWiz again = Robolectric.buildActivity(SoundReplaceWiz.class, back).setup().get();
		// Back in the replace wizard, the cut is offered as soundCutOutput.mp3 in the demo folder,
		// while the video field stays on in.mp4.
		assertEquals("soundCutOutput.mp3", text(again, R.id.input_sound_file_name_edit_sr));
		assertEquals("in.mp4", text(again, R.id.input_file_name_edit_sr));
		File copy = new File(demoFolder() + "soundCutOutput.mp3");
		// The copy is written in the background; the wait ends when its size matches the cut.
		runUntil(() -> copy.length() == new File(outFolder() + "steps.mp3").length(), 10);
		convert(again, R.id.convert_button_sr);
		assertEquals("mp3 44100 1", audio(outFolder() + "out.mp4"));
		// The 1 s sound decides the output length.
		assertEquals(1.0, duration(outFolder() + "out.mp4"), 0.3);
	}
}
