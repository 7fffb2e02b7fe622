/*
 * Runs SegmentWiz end to end under Robolectric as the example of the run path all wizards share.
 * That path covers form checks, an ffmpeg job behind a progress dialog with a cancel button, a
 * notification with Play and Share, and the choosers that fill folder and file fields. openSegment
 * opens the wizard and types the times, convert clicks and waits for the button to be enabled
 * again, and assertErrorDialog checks a rejected form. Clip lengths are measured with duration
 * against a 0.35 tolerance. Shares are checked by resolving their content uri back to a file path
 * through the DATA column.
 */
package com.pelmetia.vk2.videomerge;

import static com.pelmetia.vk2.videomerge.WizardTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

/** The run path every wizard shares, the choosers and the results, through SegmentWiz. */
@RunWith(RobolectricTestRunner.class)
public class SegmentWizTest {

	private static SegmentWiz convert(SegmentWiz wiz) throws Exception {
		wiz.findViewById(R.id.convert_button_seg).performClick();
		runUntil(() -> wiz.findViewById(R.id.convert_button_seg).isEnabled(), 90);
		return wiz;
	}

	private static SegmentWiz openSegment(String start, String end) {
		SegmentWiz wiz = open(R.id.startSegmentWiz, SegmentWiz.class);
		setText(wiz, R.id.start_time_edit, start);
		setText(wiz, R.id.end_time_edit, end);
		return wiz;
	}

	/**
	 * A null progressBar shows the rejected click never got as far as showing a progress dialog.
	 */
	private static void assertErrorDialog(SegmentWiz wiz, String message) {
		assertEquals(message, errorMessage());
		assertNull(wiz.progressBar);
	}

	@Test
	public void cutsASegment() throws Exception {
		// 00:00:01 to 00:00:02 must give a 1.0 s clip, within 0.35.
		SegmentWiz wiz = convert(openSegment("00:00:01", "00:00:02"));
		assertFalse(wiz.progressBar.isShowing());
		assertTrue(wiz.findViewById(R.id.play_button_seg).isEnabled());
		assertTrue(wiz.findViewById(R.id.share_button_seg).isEnabled());
		assertEquals(1.0, duration(outFolder() + text(wiz, R.id.output_file_name_edit_seg)), 0.35);
		NotificationManager nm = (NotificationManager) wiz.getSystemService(Context.NOTIFICATION_SERVICE);
		// Action titles are read only once both a notification and its actions array are present.
		runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty()
				&& shadowOf(nm).getAllNotifications().get(0).actions != null, 10);
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Play", done.actions[0].title.toString());
		assertEquals("Share", done.actions[1].title.toString());

		// a second run's Share sends the second output
		setText(wiz, R.id.output_file_name_edit_seg, "second.mp4");
		convert(wiz);
		// The second run's notification is told apart by reference from done, so the first run's
		// notification is not read again.
		runUntil(() -> shadowOf(nm).getAllNotifications().get(0) != done
				&& shadowOf(nm).getAllNotifications().get(0).actions != null, 10);
		// The Share action's pending intent carries an EXTRA_STREAM uri. Its DATA column must name
		// second.mp4, showing that Share follows the latest output and not the first.
		Intent share = shadowOf(shadowOf(nm).getAllNotifications().get(0).actions[1].actionIntent).getSavedIntent();
		Cursor row = wiz.getContentResolver().query(share.getParcelableExtra(Intent.EXTRA_STREAM),
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(outFolder() + "second.mp4", row.getString(0));
	}

	@Test
	public void fastSeekGivesTheSameLength() throws Exception {
		SegmentWiz wiz = openSegment("00:00:01", "00:00:03");
		((CheckBox) wiz.findViewById(R.id.fast_checkbox)).setChecked(true);
		convert(wiz);
		// -ss placed before -i marks the input seek; 00:00:01 to 00:00:03 must still give 2.0 s.
		assertTrue(wiz.commandStr.startsWith("ffmpeg -ss 00:00:01 -y -i"));
		assertEquals(2.0, duration(outFolder() + text(wiz, R.id.output_file_name_edit_seg)), 0.35);
	}

	@Test
	public void playAndShareTheOutput() throws Exception {
		SegmentWiz wiz = convert(openSegment("00:00:00", "00:00:01"));
		String output = outFolder() + text(wiz, R.id.output_file_name_edit_seg);

		wiz.findViewById(R.id.play_button_seg).performClick();
		Intent play = shadowOf(wiz).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// Play opens the output as a file uri. Share, below, passes a content uri that must
		// resolve back to the same path.
		assertEquals(Uri.parse("file://" + output), play.getData());

		wiz.findViewById(R.id.share_button_seg).performClick();
		Intent chooser = shadowOf(wiz).getNextStartedActivity();
		// The send intent is wrapped in a chooser, and the real ACTION_SEND intent sits in
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		Cursor row = wiz.getContentResolver().query(stream, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(output, row.getString(0));
		row.close();
	}

	@Test
	public void cancelStopsALongJob() throws Exception {
		SegmentWiz wiz = openSegment("00:00:00", "00:30:00");
		String input = demoFolder() + "long.mov";
		// The 1800 s input, 32x32 at 1 frame a second with an 8 kHz sine, matches the 00:30:00 end
		// time, so the job is still running when cancel is pressed.
		exec("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=size=32x32:rate=1:duration=1800", "-f", "lavfi",
				"-i", "sine=sample_rate=8000:duration=1800", "-c:v", "mjpeg", "-c:a", "pcm_s16le", input);
		setText(wiz, R.id.input_file_name_edit_seg, "long.mov");
		((CheckBox) wiz.findViewById(R.id.re_encode_audio_checkbox)).setChecked(true);
		wiz.findViewById(R.id.convert_button_seg).performClick();
		// "time=" in vk.log shows that ffmpeg has begun reporting progress, so the cancel hits a
		// running job.
		runUntil(() -> new File(wiz.getFilesDir(), "vk.log").exists() && log(wiz).contains("time="), 30);
		// The progress dialog's negative button cancels. Afterwards the convert button comes back,
		// the stopped toast shows, and Play and Share stay disabled.
		wiz.progressBar.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runUntil(() -> wiz.findViewById(R.id.convert_button_seg).isEnabled(), 30);
		assertEquals(wiz.getString(R.string.notif_message_stopped), ShadowToast.getTextOfLatestToast());
		assertFalse(wiz.findViewById(R.id.play_button_seg).isEnabled());
		assertFalse(wiz.findViewById(R.id.share_button_seg).isEnabled());
		// The exit code is awaited on its own after the button comes back, and it must not be 0.
		runUntil(() -> log(wiz).contains("ffmpeg exit code: "), 30);
		assertFalse(log(wiz).contains("ffmpeg exit code: 0"));
	}

	@Test
	public void failuresAndFormErrors() throws Exception {
		SegmentWiz wiz = openSegment("00:00:00", "00:00:01");
		// 200 zero bytes are not a video, so the job starts and fails, giving the fail toast
		// rather than a form dialog.
		Files.write(new File(demoFolder() + "noise.mp4").toPath(), new byte[200]);
		setText(wiz, R.id.input_file_name_edit_seg, "noise.mp4");
		setText(wiz, R.id.output_file_name_edit_seg, "noise_out.mp4");
		convert(wiz);
		assertEquals(wiz.getString(R.string.notif_message_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(wiz.findViewById(R.id.play_button_seg).isEnabled());

		// A fresh wizard is opened here, and the three form errors below reuse it.
		wiz = openSegment("00:00:00", "00:00:01");
		setText(wiz, R.id.input_file_name_edit_seg, "missing.mp4");
		wiz.findViewById(R.id.convert_button_seg).performClick();
		// The not-found message carries the full path, made of the demo folder plus the name.
		assertErrorDialog(wiz, String.format(wiz.getString(R.string.input_file_not_found_message), demoFolder() + "missing.mp4"));

		Files.copy(new File(demoFolder() + "in.mp4").toPath(), new File(demoFolder() + "my clip.mp4").toPath());
		setText(wiz, R.id.input_file_name_edit_seg, "my clip.mp4");
		wiz.findViewById(R.id.convert_button_seg).performClick();
		// A name containing a space is rejected before any run, again with the full path in the
		// message.
		assertErrorDialog(wiz, String.format(wiz.getString(R.string.input_file_contains_spaces_message), demoFolder() + "my clip.mp4"));

		setText(wiz, R.id.input_file_name_edit_seg, "in.mp4");
		// With the working folder set to the output folder and both names set to in.mp4, input and
		// output resolve to the same path.
		setText(wiz, R.id.working_folder_view_seg, outFolder());
		Files.copy(new File(demoFolder() + "in.mp4").toPath(), new File(outFolder() + "in.mp4").toPath());
		setText(wiz, R.id.output_file_name_edit_seg, "in.mp4");
		wiz.findViewById(R.id.convert_button_seg).performClick();
		assertErrorDialog(wiz, wiz.getString(R.string.output_file_input_file_are_the_same));
	}

	@Test
	public void inputFileInfo() throws Exception {
		SegmentWiz wiz = open(R.id.startSegmentWiz, SegmentWiz.class);
		shadowOf(wiz).clickMenuItem(33);
		// Item 33 first shows a progress dialog; the info dialog is read once the latest dialog is
		// no longer a ProgressDialog.
		runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 30);
		String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		// These checks expect the demo input to be a 4 s clip with h264 video and aac audio.
		assertTrue(info, info.contains("Duration: 00:00:04.00"));
		assertTrue(info, info.contains("Video: h264") && info.contains("Audio: aac"));
	}

	@Test
	public void internalChooserPicksInputAndOutputFolder() throws Exception {
		SegmentWiz wiz = openSegment("00:00:00", "00:00:01");
		String clips = demoFolder() + "clips/";
		makeVideo(clips + "walk.mp4", 2);
		// With IsAndroidSelector off, the select button starts the internal chooser, whose intent
		// carries a rootpath extra.
		PreferenceManager.getDefaultSharedPreferences(wiz).edit().putBoolean("IsAndroidSelector", false).commit();

		wiz.findViewById(R.id.select_button_seg).performClick();
		Intent started = shadowOf(wiz).getNextStartedActivity();
		assertEquals(new File(demoFolder()), started.getParcelableExtra("rootpath"));
		// choose builds the chooser's answer from the started intent. The pick fills the folder,
		// the input name and, by default, the output name, and it is stored as the last pick path.
		shadowOf(wiz).receiveResult(started, Activity.RESULT_OK, choose(started, "clips/", "walk.mp4"));
		assertEquals(clips, text(wiz, R.id.working_folder_view_seg));
		assertEquals("walk.mp4", text(wiz, R.id.input_file_name_edit_seg));
		assertEquals("walk.mp4", text(wiz, R.id.output_file_name_edit_seg));
		assertEquals(clips, Prefs.getLastPickPath(wiz));

		String mine = demoFolder() + "mine/";
		new File(mine).mkdirs();
		wiz.findViewById(R.id.select_button_output_folder).performClick();
		started = shadowOf(wiz).getNextStartedActivity();
		// The output folder is answered by a separate chooser, and the converted clip must land in
		// mine instead of the default output folder.
		shadowOf(wiz).receiveResult(started, Activity.RESULT_OK, choose(started, "vk2/", "mine/"));
		assertEquals(mine, text(wiz, R.id.output_folder_view_seg));
		convert(wiz);
		assertEquals(1.0, duration(mine + "walk.mp4"), 0.35);

		wiz.findViewById(R.id.select_button_seg).performClick();
		// The next input chooser starts from the stored last pick path, clips, not from the demo
		// folder.
		assertEquals(new File(clips), shadowOf(wiz).getNextStartedActivity().getParcelableExtra("rootpath"));

		// Item 35 opens the log viewer, whose text must name the input picked through the chooser.
		shadowOf(wiz).clickMenuItem(35);
		ShowFileAct logs = Robolectric.buildActivity(ShowFileAct.class, shadowOf(wiz).getNextStartedActivity()).setup().get();
		android.view.ViewGroup scroll = (android.view.ViewGroup) ((android.view.ViewGroup) logs.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((android.widget.TextView) scroll.getChildAt(0)).getText().toString().contains(clips + "walk.mp4"));
	}

	@Test
	public void systemPickerAnswerIsResolvedAndCopiedWithoutSpaces() throws Exception {
		SegmentWiz wiz = openSegment("00:00:00", "00:00:01");
		wiz.findViewById(R.id.select_button_seg).performClick();
		// A media uri that resolves to no file gives this toast.
		shadowOf(wiz).receiveResult(shadowOf(wiz).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/404")));
		assertEquals("Failed to locate file, make sure The file exists locally", ShadowToast.getTextOfLatestToast());
		String picked = makeVideo(demoFolder() + "camera/my walk.mp4", 2);
		// The picked file lives in camera and has a space in its name. The wizard shows
		// my_walk.mp4 in the demo folder: a copy whose space became an underscore.
		pickWithSystemPicker(wiz, R.id.select_button_seg, picked);
		assertEquals(demoFolder(), text(wiz, R.id.working_folder_view_seg));
		assertEquals("my_walk.mp4", text(wiz, R.id.input_file_name_edit_seg));
		// The copy is waited on until its size matches the picked file, so the run does not start
		// on a partial file.
		runUntil(() -> new File(demoFolder() + "my_walk.mp4").length() == new File(picked).length(), 10);
		convert(wiz);
		assertEquals(1.0, duration(outFolder() + "my_walk.mp4"), 0.35);
	}

	@Test
	public void markTimesInThePlayer() throws Exception {
		SegmentWiz wiz = open(R.id.startSegmentWiz, SegmentWiz.class);
		Intent started = null;
		for (int button : new int[] { R.id.prev_button1, R.id.prev_button2 }) {
			wiz.findViewById(button).performClick();
			started = shadowOf(wiz).getNextStartedActivity();
			assertEquals(VideoplayerActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(demoFolder() + "in.mp4", started.getStringExtra("inputFilePath"));
		}
		// Both preview buttons start the same player on the demo input; the player is built from
		// the last intent.
		ActivityController<VideoplayerActivity> playing = Robolectric.buildActivity(VideoplayerActivity.class, started).setup();
		VideoplayerActivity player = playing.get();
		setText(player, R.id.startEdit, "00:00:01.000");
		setText(player, R.id.endEdit, "00:00:03.000");
		player.findViewById(R.id.doneButton).performClick();
		Intent back = shadowOf(player).getNextStartedActivity();
		// The done button starts SegmentWiz with the marks, and a new wizard built from that
		// intent shows them along with the input name.
		ActivityController<SegmentWiz> controller = Robolectric.buildActivity(SegmentWiz.class, back).setup();
		SegmentWiz again = controller.get();
		assertEquals("00:00:01.000", text(again, R.id.start_time_edit));
		assertEquals("00:00:03.000", text(again, R.id.end_time_edit));
		assertEquals("in.mp4", text(again, R.id.input_file_name_edit_seg));
		// the marks are taken once: a time typed afterwards outlives a pause and resume
		setText(again, R.id.start_time_edit, "00:00:02");
		controller.pause().resume();
		assertEquals("00:00:02", text(again, R.id.start_time_edit));

		// back in the player, a 4 s clip with the end mark at 1 s still stops there
		playing.pause().resume();
		VideoView view = (VideoView) player.findViewById(R.id.videoView);
		// No media is loaded, so the shadow sets a 4000 ms duration and onPrepared is called by
		// hand before the end seekbar is set.
		shadowOf(view).setDuration(4000);
		shadowOf(view).getOnPreparedListener().onPrepared(null);
		((SeekBar) player.findViewById(R.id.seekBarEnd)).setProgress(25);
		player.findViewById(R.id.playButton).performClick();
		Thread.sleep(300);
		view.seekTo(1500); // the playback passes the mark
		// The player must pause by itself once the position is past the end mark, read through the
		// shadow's video state.
		runUntil(() -> shadowOf(view).getCurrentVideoState() == ShadowVideoView.PAUSE, 5);
	}
}
