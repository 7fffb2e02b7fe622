package com.pelmetia.vk2.videomerge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Common ground of the home screen and the wizards: the folders every screen works with, and the
 * dialogs they show by numeric id (0 about, 34 input file info, 100 form error, and one help
 * dialog for each tool).
 */
public class Base extends Activity {

	protected static String TAG = Prefs.TAG;

	/** Root of the external storage, ending with "/". */
	protected String sdcardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

	/** Set here, before any subclass field initializer runs, since some of them read it. */
	protected String demoVideoFolder = sdcardRootPath + Prefs.DEMO_VIDEO_FOLDER_NAME + "/";

	protected String defaultOutFolder = sdcardRootPath + Prefs.OUT_FOLDER_NAME + "/";

	protected String inputFolder = null;

	/** The app's own files folder, ending with "/"; ffmpeg writes its log vk.log there. */
	protected String workFolder = null;

	protected String vkLogPath = null;

	private String fileErrorMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getFilesDir needs the activity's context, which is only attached by onCreate, so this
		// cannot be a field initializer like the folders above.
		workFolder = getFilesDir().getAbsolutePath() + "/";
		// Stays null until onCreate has run, so readLog is only usable from then on.
		vkLogPath = workFolder + "vk.log";
	}

	/** The message dialog 100 shows; set it before removeDialog(100) and showDialog(100). */
	public void setFileErrorMessage(String message) {
		fileErrorMessage = message;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.help_dialog_dismiss, null);
		// Activity caches the dialog it gets here per id, so a later showDialog with the same id
		// shows the old text unless removeDialog runs first.
		switch (id) {
		case 0:
			return builder.setTitle(getString(R.string.app_name) + " " + Prefs.getVersionName(this))
					.setMessage(R.string.about_text).create();
		case 34:
			// The log is read when the dialog is built, not each time it is shown.
			return builder.setTitle(R.string.file_info_title).setMessage(readLog()).create();
		case 100:
			return builder.setTitle(R.string.dialog_error_title).setMessage(fileErrorMessage).create();
		case 11:
			return help(builder, R.string.help_crop_dialog_title, R.string.help_crop);
		case 13:
			return help(builder, R.string.help_seg_dialog_title, R.string.help_segment);
		case 15:
			return help(builder, R.string.help_res_dialog_title, R.string.help_res);
		case 17:
			return help(builder, R.string.help_extract_sound_dialog_title, R.string.help_extract_sound);
		case 19:
			return help(builder, R.string.help_extract_pic_dialog_title, R.string.help_extract_pic);
		case 21:
			return help(builder, R.string.help_trans_audio_dialog_title, R.string.help_trans_audio);
		case 23:
			return help(builder, R.string.help_reencode_audio_dialog_title, R.string.help_reencode_audio);
		case 25:
			return help(builder, R.string.help_compress_dialog_title, R.string.help_compress);
		case 27:
			return help(builder, R.string.help_qrotate_dialog_title, R.string.help_qrotate);
		case 29:
			return help(builder, R.string.help_sound_replace_title, R.string.help_sound_replace);
		case 31:
			return help(builder, R.string.help_audio_seg_dialog_title, R.string.help_audio_segment);
		case 50:
			return help(builder, R.string.help_effects_title, R.string.help_effects);
		case 52:
			return help(builder, R.string.help_video_speed_title, R.string.help_video_speed);
		case 54:
			return help(builder, R.string.help_video_merge_title, R.string.help_video_merge);
		case 56:
			return help(builder, R.string.help_effects2_title, R.string.help_effects2);
		case 58:
			return help(builder, R.string.help_cut_out_dialog_title, R.string.help_cut_out);
		case 60:
			return help(builder, R.string.help_rotate_section_dialog_title, R.string.help_rotate_section);
		case 62:
			return help(builder, R.string.help_video_merge_simple_title, R.string.help_video_merge_simple);
		default:
			// Ids not listed here get the default Activity behaviour.
			return super.onCreateDialog(id);
		}
	}

	private Dialog help(AlertDialog.Builder builder, int titleId, int textId) {
		return builder.setTitle(titleId).setMessage(textId).create();
	}

	/** The last ffmpeg output, which for an "ffmpeg -i" run describes the input file. */
	protected String readLog() {
		try {
			// Any read failure, including a missing log, falls back to the default text below.
			return new String(Files.readAllBytes(Paths.get(vkLogPath)));
		} catch (IOException e) {
			Log.w(Prefs.TAG, "no log to show: " + vkLogPath);
			return getString(R.string.file_info_default_text);
		}
	}
}
