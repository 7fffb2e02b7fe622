/*
 * Checks the home activity as Robolectric starts it: its 18 tool buttons, their help dialogs, the
 * options menu and the work done on first start. The five arrays line up by index, so START_IDS[i]
 * must open WIZARDS[i], and HELP_IDS[i] must show HELP_TITLES[i] with HELP_TEXTS[i]. Adding a tool
 * means adding an entry at the same position in all five. Each test builds its own MainAct and
 * reads started intents and dialogs from the shadows.
 */
package com.pelmetia.vk2.videomerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The home screen as the app starts it: its tools, help dialogs, menu and first start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActTest {

	static final int[] START_IDS = { R.id.startResWiz, R.id.startRotateSectionWiz, R.id.startSegmentWiz,
			R.id.startAudioSegmentWiz, R.id.startCropWiz, R.id.startSoundExWiz, R.id.startPicExWiz,
			R.id.startAudioTransWiz, R.id.startReencodeAudionWiz, R.id.startCompressWiz, R.id.startQrotWiz,
			R.id.startSoundReplaceWiz, R.id.startEffectsWiz, R.id.startEffectsWiz2, R.id.startVideoSpeedWiz,
			R.id.startVideoMergeWiz, R.id.startVideoMergeSimpleWiz, R.id.startCutOutWiz };
	/**
	 * Each class is compared by name with the component of the started intent, so a renamed or
	 * moved wizard must change here too.
	 */
	static final Class<?>[] WIZARDS = { ResolutionWiz.class, RotateSectionWiz.class, SegmentWiz.class,
			AudioSegmentWiz.class, CropWiz.class, ExtractSoundWiz.class, ExtractPicWizard.class, TransAudioWiz.class,
			ReEncodeAudioWiz.class, CompressWiz.class, QuickRotateWiz.class, SoundReplaceWiz.class, EffectsWiz.class,
			EffectsWiz2.class, VideoSpeedWiz.class, VideoMergeWiz.class, VideoMergeSimpleWiz.class, CutOutWiz.class };
	/**
	 * The help arrays follow the order of START_IDS. For example, index 6 is the picture
	 * extractor, so startPicExWizHelp pairs with help_extract_pic_dialog_title and
	 * help_extract_pic.
	 */
	static final int[] HELP_IDS = { R.id.startResWizHelp, R.id.startRotateSectionWizHelp, R.id.startSegmentHelp,
			R.id.startAudioSegmentHelp, R.id.startCropWizHelp, R.id.startSoundExWizHelp, R.id.startPicExWizHelp,
			R.id.startAudioTransWizHelp, R.id.startReencodeAudionWizHelp, R.id.startCompressWizHelp,
			R.id.startQrotWizHelp, R.id.startSoundReplaceHelp, R.id.startEffectsWizHelp, R.id.startEffectsWizHelp2,
			R.id.startVideoSpeedWizHelp, R.id.startVideoMergeWizHelp, R.id.startVideoMergeSimpleWizHelp,
			R.id.startCutOutWizHelp };
	static final int[] HELP_TITLES = { R.string.help_res_dialog_title, R.string.help_rotate_section_dialog_title,
			R.string.help_seg_dialog_title, R.string.help_audio_seg_dialog_title, R.string.help_crop_dialog_title,
			R.string.help_extract_sound_dialog_title, R.string.help_extract_pic_dialog_title,
			R.string.help_trans_audio_dialog_title, R.string.help_reencode_audio_dialog_title,
			R.string.help_compress_dialog_title, R.string.help_qrotate_dialog_title, R.string.help_sound_replace_title,
			R.string.help_effects_title, R.string.help_effects2_title, R.string.help_video_speed_title,
			R.string.help_video_merge_title, R.string.help_video_merge_simple_title, R.string.help_cut_out_dialog_title };
	static final int[] HELP_TEXTS = { R.string.help_res, R.string.help_rotate_section, R.string.help_segment,
			R.string.help_audio_segment, R.string.help_crop, R.string.help_extract_sound, R.string.help_extract_pic,
			R.string.help_trans_audio, R.string.help_reencode_audio, R.string.help_compress, R.string.help_qrotate,
			R.string.help_sound_replace, R.string.help_effects, R.string.help_effects2, R.string.help_video_speed,
			R.string.help_video_merge, R.string.help_video_merge_simple, R.string.help_cut_out };

	/**
	 * The start command: opens the home screen, saves what it shows to target/home.png and checks
	 * its 18 tools.
	 */
	@Test
	public void start() throws Exception {
		MainAct main = Robolectric.setupActivity(MainAct.class);
		View root = main.getWindow().getDecorView();
		List<String> tools = new ArrayList<String>();
		for (int id : START_IDS) {
			Button button = (Button) main.findViewById(id);
			// isShown needs the button and every ancestor to be visible, so a tool hidden by the
			// layout fails here.
			assertTrue(button.isShown());
			tools.add(button.getText().toString());
		}
		// A HashSet drops repeated labels, so two buttons with the same text leave fewer than 18.
		assertEquals(18, new java.util.HashSet<String>(tools).size());
		// The NATIVE graphics mode set on the class is what lets root.draw paint real pixels into
		// this ARGB_8888 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; the target folder must already exist, or
		// the stream constructor throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/home.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Home screen: " + tools + " (picture: target/home.png)");
	}

	@Test
	public void eachStartButtonOpensItsWizard() {
		MainAct main = Robolectric.setupActivity(MainAct.class);
		for (int i = 0; i < START_IDS.length; i++) {
			main.findViewById(START_IDS[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent from its own click.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(WIZARDS[i].getName(), started.getComponent().getClassName());
			// asSubclass throws ClassCastException for a class that is not an Activity; the wizard
			// is then set up from the very intent the home screen sent.
			Activity wizard = Robolectric.buildActivity(WIZARDS[i].asSubclass(Activity.class), started).setup().get();
			// A content view with at least one child shows that the wizard's layout was set; the
			// simple name labels a failure.
			assertTrue(WIZARDS[i].getSimpleName(), ((ViewGroup) wizard.findViewById(android.R.id.content)).getChildCount() > 0);
		}
	}

	@Test
	public void eachHelpButtonShowsItsHelp() {
		MainAct main = Robolectric.setupActivity(MainAct.class);
		for (int i = 0; i < HELP_IDS.length; i++) {
			main.findViewById(HELP_IDS[i]).performClick();
			// The dialog is read right after the click and dismissed at the end of the pass, so
			// each pass checks the dialog its own button showed.
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(main.getString(HELP_TITLES[i]), shadowOf(dialog).getTitle().toString());
			assertEquals(main.getString(HELP_TEXTS[i]), shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
		}
	}

	@Test
	public void menuShowsLogsSettingsTipsAndAbout() throws Exception {
		MainAct main = Robolectric.setupActivity(MainAct.class);
		// The log file is written before item 35 is clicked, since the viewer that item starts is
		// expected to show exactly this text.
		Files.write(new File(main.getFilesDir(), "vk.log").toPath(), "Duration: 00:00:04.00".getBytes());

		shadowOf(main).clickMenuItem(35);
		Intent logs = shadowOf(main).getNextStartedActivity();
		ShowFileAct show = Robolectric.buildActivity(ShowFileAct.class, logs).setup().get();
		// The viewer's content is a group, and the log text sits in the TextView that is that
		// group's first child.
		View logView = ((ViewGroup) show.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Duration: 00:00:04.00", ((TextView) ((ViewGroup) logView).getChildAt(0)).getText().toString());

		shadowOf(main).clickMenuItem(36);
		Prefs prefs = Robolectric.buildActivity(Prefs.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// On a fresh install IsAndroidSelector reads as checked, which makes the system picker the
		// default.
		CheckBoxPreference picker = (CheckBoxPreference) prefs.findPreference("IsAndroidSelector");
		assertTrue(picker.isChecked());

		shadowOf(main).clickMenuItem(39);
		Intent tips = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tips.getAction());
		assertEquals("http", tips.getData().getScheme());

		// Item 4 shows a dialog instead of starting an activity, and its message is the about
		// text.
		shadowOf(main).clickMenuItem(4);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(main.getString(R.string.about_text), shadowOf(about).getMessage().toString());
	}

	@Test
	public void firstStartCopiesDemosAndChecksTheLicence() {
		// Creating the activity is all it takes; the copying and the licence check run as part of
		// that first start.
		Robolectric.setupActivity(MainAct.class);
		String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
		for (String name : new String[] { "in.mp4", "in.mp3", "color_negative.acv", "matrix.acv",
				"darken_midtones_1.acv", "darken_midtones_2.acv", "lighten_midtones_1.acv", "lighten_midtones_2.acv",
				"sepia.acv" }) {
			// Each demo file must exist with nonzero length under vk2 on external storage, and the
			// name labels any failure.
			assertTrue(name, new File(ext + "/vk2/" + name).length() > 0);
		}
		assertTrue(new File(ext + "/vk2_out").isDirectory());
		boolean refused = false;
		// Every entry for the tag is scanned with |=, so the -1 result is found wherever it sits
		// among the other log lines.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Prefs.TAG)) {
			refused |= item.msg.equals("License check RC: -1");
		}
		assertTrue(refused);
	}
}
