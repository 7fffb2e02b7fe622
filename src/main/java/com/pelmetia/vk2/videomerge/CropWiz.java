/*
 * Collects a source video, a crop rectangle, an output size, a frame rate, an audio mode and a
 * bitrate, and turns them into one ffmpeg command line that the base wizard runs. Spinner
 * listeners store each choice in a field, and buildCommand reads those fields together with the
 * text in the edits when Convert is pressed. The crop edits are restored from shared preferences
 * in onCreate and written back in onPause through UIStateHelper. Play and Share register the
 * output file with MediaStore and fall back to a file URI. Menu items open help, file info, logs,
 * preferences or the main screen.
 */
package com.pelmetia.vk2.videomerge;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetia.vk2.videomerge.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;

/**
 * Screen for one crop job; the underscore fields and selectedRate hold the latest spinner choices
 * until buildCommand consumes them.
 */
public class CropWiz extends BaseWizard {

	/**
	 * Size label from the size spinner: "Original", "Manual", or a size passed to -s and
	 * calcAspectFromRes; null until the spinner reports a selection.
	 */
	private String _resolution = null;
	/**
	 * Value for -aspect; calcAspectFromRes leaves it unchanged when it cannot split its input on
	 * "x".
	 */
	private String _aspect = null;
	/**
	 * Frame rate text, appended verbatim after -r.
	 */
	private String selectedRate = null;
	/**
	 * Bitrate label; its prefix (DEFAULT, LOW, HIGH or MANUAL) picks the -b argument.
	 */
	private String _bitrate = null;
	/**
	 * Digits typed for a MANUAL bitrate; buildCommand stores them here before parsing, and writes
	 * them as "<n>k" only after they parse as a long of at least 5.
	 */
	private String _bitrateManual = null;
	/**
	 * Audio label; "Re-encode", "Re-encode mp3" and "No Audio" each map to their own flags, and
	 * any other label copies the audio stream.
	 */
	private String _audioEnc = null;
	/**
	 * Inner class so the selection lands directly in the activity's _audioEnc field.
	 */
	public class AudioEncSpinListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			_audioEnc = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	}

	public class BitrateSpinListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			_bitrate = parent.getItemAtPosition(pos).toString();
			EditText eT = (EditText) findViewById(R.id.bitrate_manual_edit_res);
			TextView tv = (TextView) findViewById(R.id.bitrate_manual_view_res);
			Log.d("ffmpeg4android", "_bitrate: " + _bitrate);
			// The manual bitrate edit and its label are visible only for a MANUAL label, matching
			// the only branch of buildCommand that reads that edit.
			if (_bitrate.startsWith("MANUAL")){
				eT.setVisibility(View.VISIBLE);
				tv.setVisibility(View.VISIBLE);
			}
			else{
				eT.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	}

	public class RateSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			selectedRate = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "selectedRate: " + selectedRate);
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	}

	// Here the resolution
	public class SizeSelectedListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			_resolution = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "_resolution: " + _resolution);
			// "Manual" shows the row holding the width and height edits that buildCommand
			// validates; every other choice hides it.
			if (_resolution.equals("Manual")){
				findViewById(R.id.res_manual_row).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.res_manual_row).setVisibility(View.GONE);
			}
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	/**
	 * Derives the -aspect value from a "WxH" string by comparing the width/height ratio against
	 * narrow ranges. For example, 1280x720 gives 1.777… which is "16:9", 720x1280 gives 0.5625
	 * which is "9:16", 480x640 gives 0.75 which is "3:4", and 640x480 gives 1.333… which is "4:3".
	 * Any other ratio is written as the raw float; 1000x500 gives "2.0". A null input, or one
	 * without an "x", leaves _aspect as it was, which is null on the first call. Integer.parseInt
	 * throws NumberFormatException on non-numeric parts.
	 */
	private void calcAspectFromRes(String resolution) {

		if (resolution != null) {
			String[] strs = resolution.split("x");
			if (strs != null && strs.length > 1) {
				int x = Integer.parseInt(strs[0]);
				int y = Integer.parseInt(strs[1]);

				// The cast happens before the division; with plain int division, 1280/720 would
				// give 1 and match no band.
				float f = (float) x / y;
				Log.d("ffmpeg4android", "aspect float: " + f);

				// Bands are used instead of equality because the float ratio is not exact, for
				// example 1280/720 gives about 1.7777778.
				if (f > 1.77 && f < 1.78)
					_aspect = "16:9";
				else if (f > 0.55 && f < 0.57)
					_aspect = "9:16";
				else if (f > 0.74 && f < 0.76)
					_aspect = "3:4";
				else if (f > 1.33 && f < 1.34)
					_aspect = "4:3";
				else {
					Log.i("ffmpeg4android", "Aspect unknown, using calculated");
					_aspect = String.valueOf(f);
				}
				Log.d("ffmpeg4android", "aspect : " + _aspect);

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Prefs gets its context before anything below reads the output folder from it.
		super.onCreate(savedInstanceState);
		_prefs = new Prefs();
		_prefs.setContext(this);

		// Check if currently a transcoding process is running
		if (Prefs.transcodingIsRunning) {
			// While a job is already running, the screen shows a message and closes, so a second
			// command cannot be started from it.
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this,
					getString(R.string.trascoding_running_message),
					Toast.LENGTH_LONG).show();
			finish();
		} else {

			setContentView(R.layout.crop_wiz);
			// Must follow setContentView, because loadState looks up the crop edits in the
			// inflated layout.
			UIStateHelper.loadState(this);

			TextView outView = (TextView) findViewById(R.id.output_folder_view_crop);
			outView.setText(_prefs.getOutFolder());
			TextView wView = (TextView) findViewById(R.id.working_folder_view_crop);
			wView.setText(demoVideoFolder);
			// The input folder starts at demoVideoFolder, and the default input path joins it with
			// the file name from the string resource.
			inputFolder = demoVideoFolder;
			inputFilePath = inputFolder
					+ getResources().getString(R.string.input_file_name_edit);

			// Build the select button
			selectButton = (Button) findViewById(R.id.select_button_crop);
			selectButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Log.d("ffmpeg4android", "==============================Select button is clicked");

					boolean isAndroidPicker = Prefs
							.isAndroidSelector(CropWiz.this);
					Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);

					if (isAndroidPicker) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						Uri uri = Uri.fromFile(new File("/sdcard"));
						intent.setDataAndType(uri, "video/*");
						startActivityForResult(intent, PICK_REQUEST_CODE);
					} else {

						Intent target = new Intent(CropWiz.this,
								FileChooserActivity.class);

						String pickPath = Prefs.getLastPickPath(CropWiz.this);
						// Without a saved last pick path, browsing starts in the current input
						// folder.
						if (pickPath == null)
							pickPath = inputFolder;

						Log.d("ffmpeg4android", "pickPath: " + pickPath);

						target.putExtra("rootpath",
								(Parcelable) new LocalFile(pickPath));

						// Case-insensitive pattern accepting only names that end in one of the
						// listed video extensions.
						target.putExtra("regex_filename_filter",
								"(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");

						startActivityForResult(target, 0);
					}
				}
			});

			// Build the select output folder button
			Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
			// The folder chooser is limited to directories and starts at sdcardRootPath; it uses
			// request code 0 like the file chooser, and differs from it by setting the static
			// Prefs.isFolderSelection flag before launch.
			selectButtonOutputFolder.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					Log.d("ffmpeg4android","==============================Select output folder button is clicked");

					Intent target = new Intent(CropWiz.this, FileChooserActivity.class);

					String pickPath = sdcardRootPath;

					Log.d("ffmpeg4android", "pickPath: " + pickPath);
					target.putExtra("rootpath",
							(Parcelable) new LocalFile(pickPath));

					target.putExtra(
							FileChooserActivity._FilterMode,
							IFileProvider.FilterMode.DirectoriesOnly);
					Prefs.isFolderSelection = true;
					startActivityForResult(target, 0);
				}
			});

			convertButton = (Button) findViewById(R.id.convert_button_crop);

			convertButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					// A "-1" result means a check failed and its dialog is showing, so the button
					// stays enabled for a retry; otherwise it is disabled while transcoding
					// starts.
					commandStr = buildCommand();
					if (commandStr.equals("-1")) {
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
					} else {
						convertButton.setEnabled(false);
						runTranscodingBase();
					}
				}
			});

			playButton = (Button) findViewById(R.id.play_button_crop);
			playButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					Log.d("ffmpeg4android", "Play button is clicked");

					// Built from the output folder and the outputFile name that buildCommand last
					// stored.
					String outputFileURL = _prefs.getOutFolder() + outputFile;

					// Registers a MediaStore row with the title, the add time in seconds, the MIME
					// type and the path, so the viewer can get a content URI.
					ContentValues content = new ContentValues(4);
					content.put(Video.VideoColumns.TITLE, outputFile);
					content.put(Video.VideoColumns.DATE_ADDED,
							System.currentTimeMillis() / 1000);
					content.put(Video.Media.MIME_TYPE, "video/mp4");
					content.put(MediaStore.Video.Media.DATA, outputFileURL);
					ContentResolver resolver = getContentResolver();
					Uri uri = resolver.insert(Video.Media.EXTERNAL_CONTENT_URI,
							content);
					Log.d("ffmpeg4android", "content uri: " + uri);
					// in Android 4.3 getting null on this code, need to
					// investigate.
					if (uri == null){
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						
						// When the insert returns null, the content URI of an existing row for the
						// same path is looked up instead.
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (cUri != null){
							uri = Uri.parse(cUri);
							Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
						}
						
					}

					Intent intent = new Intent(Intent.ACTION_VIEW);
					boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
					if (uri == null ||  isKitkatOrAbove){
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
						uri = Uri.parse("file://" + outputFileURL);
						Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);
					}
				
					intent.setDataAndType(uri, "video/mp4");
					startActivity(intent);

				}
			});

			playButton.setEnabled(false);

			shareButton = (Button) findViewById(R.id.share_button_crop);
			shareButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					Log.d("ffmpeg4android", "Share button is clicked");

					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);

					ContentValues content = new ContentValues(4);
					content.put(Video.VideoColumns.TITLE, outputFile);
					content.put(Video.VideoColumns.DATE_ADDED,
							System.currentTimeMillis() / 1000);
					content.put(Video.Media.MIME_TYPE, "video/mp4");
					content.put(MediaStore.Video.Media.DATA, outputFileURL);
					ContentResolver resolver = getContentResolver();
					Uri uri = resolver.insert(Video.Media.EXTERNAL_CONTENT_URI,
							content);
					Log.d("ffmpeg4android", "content uri: " + uri);
					// in Android 4.3 getting null on this code, need to
					// investigate.
					if (uri == null){
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (cUri != null){
							uri = Uri.parse(cUri);
							Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
						}
						
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					// As a last resort, the path is passed as a file uri.
					if (uri == null){
						Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
						uri = Uri.parse("file://" + outputFileURL);
					}					
					intent.setType("video/*");
					intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

					startActivity(Intent.createChooser(intent, "Share using"));

				}
			});

			shareButton.setEnabled(false);

			// Each spinner is filled from a string array and given a listener; Android reports the
			// initial selection once the spinner is laid out, so the fields receive first values
			// without user action.
			audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
			ArrayAdapter<CharSequence> aeAdapter = ArrayAdapter
					.createFromResource(this, R.array.audio_encoding_spinner,
							android.R.layout.simple_spinner_item);
			aeAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			audioEncSpinner.setAdapter(aeAdapter);

			AudioEncSpinListener aeL = new AudioEncSpinListener();
			audioEncSpinner.setOnItemSelectedListener(aeL);

			// The size spinner uses the array that includes the Manual entry that
			// SizeSelectedListener checks for.
			Spinner sSpinner = (Spinner) findViewById(R.id.size_spinner);
			ArrayAdapter<CharSequence> sAdapter = ArrayAdapter
					.createFromResource(this, R.array.size_array_with_manual,
							android.R.layout.simple_spinner_item);
			sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sSpinner.setAdapter(sAdapter);
			SizeSelectedListener szL = new SizeSelectedListener();
			sSpinner.setOnItemSelectedListener(szL);

			Spinner rateSpinner = (Spinner) findViewById(R.id.rate_spinner);
			ArrayAdapter<CharSequence> raAdapter = ArrayAdapter
					.createFromResource(this, R.array.rate_array,
							android.R.layout.simple_spinner_item);
			raAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			rateSpinner.setAdapter(raAdapter);
			RateSelectedListener raL = new RateSelectedListener();
			rateSpinner.setOnItemSelectedListener(raL);

			bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_res);
			ArrayAdapter<CharSequence> bRadapter = ArrayAdapter
					.createFromResource(this, R.array.bitrate_array,
							android.R.layout.simple_spinner_item);
			bRadapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bitrateSpinner.setAdapter(bRadapter);
			BitrateSpinListener bRL = new BitrateSpinListener();
			bitrateSpinner.setOnItemSelectedListener(bRL);

			// Shows inputFolder again in the working folder view, which holds the same value set
			// above.
			if (inputFolder != null) {
				TextView fView = (TextView) findViewById(R.id.working_folder_view_crop);
				fView.setText(inputFolder);
			}

		}

	}

	/**
	 * Appends parts in a fixed order: input, -strict experimental, optional -s and -aspect, -r,
	 * audio flags, -b, -vcodec mpeg4, the crop filter, and the output path. The checks run along
	 * the way, and the first failure stores a message, reopens dialog 100 and returns "-1" instead
	 * of a command.
	 */
	protected String buildCommand() {
		StringBuffer command = new StringBuffer();
		// Force override with -y.
		command.append("ffmpeg -y -i ");
		TextView t = (TextView) findViewById(R.id.working_folder_view_crop);
		// The folder comes from the view, not the field, so a folder picked since onCreate is
		// used; the field is updated to match.
		inputFolder = t.getText().toString();
		command.append(inputFolder);

		EditText e = (EditText) findViewById(R.id.input_file_name_edit_crop);
		command.append(e.getText().toString());
		command.append(" -strict experimental");

		// A local variable that shadows the inputFilePath field; the field is not changed here.
		String inputFilePath = inputFolder + e.getText().toString();
		long retSize = FileUtils
				.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);

		// A size below 100 counts as a missing or unusable input; Prefs.inputFileSize is set only
		// after this check passes.
		if (retSize < 100) {
			String msg = getString(R.string.input_file_not_found_message);
			msg = String.format(msg, inputFilePath);
			setFileErrorMessage(msg);
			// Removing the dialog first makes showDialog build it again with the new message
			// instead of reusing the cached one.
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		Prefs.inputFileSize = retSize;

		boolean isVideoExt = FileUtils.isValidVideoExtension(inputFilePath);

		if (isVideoExt == false) {
			String msg = getString(R.string.file_video_ext_error_message);
			msg = String.format(msg, inputFilePath);
			setFileErrorMessage(msg);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}

		if (FileUtils.isFileContainSpaces(inputFilePath)) {
			String msg = getString(R.string.input_file_contains_spaces_message);
			msg = String.format(msg, inputFilePath);
			setFileErrorMessage(msg);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}

		// A manual bitrate must parse as a long of at least 5: "abc", "" and "3" are refused,
		// while "800" later becomes "-b 800k".
		if (_bitrate.startsWith("MANUAL")) {
			EditText maniEdit = (EditText) findViewById(R.id.bitrate_manual_edit_res);
			_bitrateManual = maniEdit.getText().toString();
			Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);

			boolean isNum = true;

			try {
				long b = Long.parseLong(_bitrateManual);
				if (b < 5) {// min bitrate is 5
					isNum = false;
				}
			} catch (NumberFormatException ex) {
				isNum = false;
			}

			if (isNum == false) {
				String msg = getString(R.string.bitrate_invalid_message);
				msg = String.format(msg, _bitrateManual);
				setFileErrorMessage(msg);
				removeDialog(100);
				showDialog(100);
				return "-1";
				
			}
		}

		// "Original" adds neither -s nor -aspect, so ffmpeg keeps the source size.
		if (!_resolution.equals("Original")) {
			if (_resolution.equals("Manual")){
				Log.i("ffmpeg4android", "manual resolution");
				EditText mEditX = (EditText) findViewById(R.id.res_x_manual_edit);
				String _resX = mEditX.getText().toString().trim();
				EditText mEditY = (EditText) findViewById(R.id.res_y_manual_edit);
				String _resY = mEditY.getText().toString().trim();
				// A manual size must be two positive numbers, else calcAspectFromRes would throw
				// on them, leave _aspect unset or give an infinite aspect.
				String res = _resX + "x" + _resY;
				// Each side needs 1 to 5 digits with no leading zero: "640x480" passes, while
				// "0x480", "640x" and "123456x1" fail.
				if (!res.matches("[1-9]\\d{0,4}x[1-9]\\d{0,4}")) {
					setFileErrorMessage("Invalid resolution: " + res);
					removeDialog(100);
					showDialog(100);
					return "-1";
				}
				command.append(" -s " + res);
				calcAspectFromRes(res);
				
			} else {
				command.append(" -s " + _resolution);
				calcAspectFromRes(_resolution);
			}
			// Uses the aspect just derived, for example 640x480 gives "-aspect 4:3".
			command.append(" -aspect " + _aspect);
		} else {
			Log.d("ffmpeg4android", "Original resolution selected");
		}

		command.append(" -r " + selectedRate);

		// Example: "Re-encode mp3" adds "-acodec libmp3lame -ab 64k -ac 2 -ar 22050", and an
		// unmatched label falls to "-acodec copy".
		if (_audioEnc.equals("Re-encode")) {
			command.append(" -ab 48000 -ac 2 -ar 22050");
		} else if (_audioEnc.equals("Re-encode mp3")) {
			command.append(" -acodec libmp3lame -ab 64k -ac 2 -ar 22050");
		} else if (_audioEnc.equals("No Audio")) {
			command.append(" -an");
		} else {
			command.append(" -acodec copy");
		}

		// Preset rates come from Prefs constants in kbit/s; a label matching none of the four
		// prefixes adds no -b at all.
		if (_bitrate.startsWith("DEFAULT")) {
			command.append(" -b " + Prefs.BITRATE_DEFAULT + "k");
		} else if (_bitrate.startsWith("LOW")) {
			command.append(" -b " + Prefs.BITRATE_LOW + "k");
		} else if (_bitrate.startsWith("HIGH")) {
			command.append(" -b " + Prefs.BITRATE_HIGH + "k");
		} else if (_bitrate.startsWith("MANUAL")) {
			command.append(" -b " + _bitrateManual + "k");
		}

		command.append(" -vcodec mpeg4");

		
		EditText cropWidth = (EditText) findViewById(R.id.crop_width_edit);
		String wid =cropWidth.getText().toString();

		EditText cropHeight = (EditText) findViewById(R.id.crop_height_edit);
		String hei =cropHeight.getText().toString();
		
		EditText topX = (EditText) findViewById(R.id.top_left_x_edit);
		String x =topX.getText().toString();
		
		EditText topY = (EditText) findViewById(R.id.top_left_y_edit);
		String y =topY.getText().toString();
		
		// The four edits are inserted as typed, with no check, in ffmpeg crop order
		// width:height:x:y, where x and y are the top-left offset; 320, 240, 10 and 20 give "-vf
		// crop=320:240:10:20".
		command.append(" -vf crop="+wid+":"+hei+":"+x+":"+y);
		
				
		// outputFile is stored here, before the output checks, so Play and Share use this name
		// even if a later check fails.
		command.append(" " + _prefs.getOutFolder());
		EditText e2 = (EditText) findViewById(R.id.output_file_name_edit_crop);
		outputFile = e2.getText().toString();
		command.append(outputFile);

		String outputFilePath = _prefs.getOutFolder() + outputFile;
		// Needed because -y would otherwise let ffmpeg overwrite the input; the paths are compared
		// as plain strings.
		if (inputFilePath.equals(outputFilePath)) {
			String msg = getString(R.string.output_file_input_file_are_the_same);
			setFileErrorMessage(msg);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		isVideoExt = FileUtils.isValidVideoExtension(outputFilePath);

		if (isVideoExt == false) {
			String msg = getString(R.string.file_video_ext_error_message);
			msg = String.format(msg, outputFilePath);
			setFileErrorMessage(msg);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}

		// check if output file contains spaces
		if (FileUtils.isFileContainSpaces(outputFilePath)) {
			String msg = getString(R.string.output_file_contains_spaces_message);
			msg = String.format(msg, outputFilePath);
			setFileErrorMessage(msg);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}

		String commandStr = command.toString();
		Log.d("ffmpeg4android", "commandStr:" + commandStr);

		return commandStr;
	}

	/**
	 * The output folder view is updated whenever outputFolder is not null, even if the input
	 * arguments are null. With both inputs present, the output name becomes the text before the
	 * first dot plus ".mp4", so "clip.v2.avi" gives "clip.mp4" and ".hidden" gives ".mp4".
	 */
	@Override
	public void setInputFolderAndInputFile(String inputFolder,
			String inputFileName, String outputFolder) {

		if (outputFolder != null) {
			TextView t = (TextView) findViewById(R.id.output_folder_view_crop);
			t.setText(outputFolder);
		}

		if (inputFolder == null || inputFileName == null)
			return;
		TextView wView = (TextView) findViewById(R.id.working_folder_view_crop);
		wView.setText(inputFolder);

		EditText inEdit = (EditText) findViewById(R.id.input_file_name_edit_crop);
		inEdit.setText(inputFileName);

		EditText outEdit = (EditText) findViewById(R.id.output_file_name_edit_crop);
		String str = inEdit.getText().toString();
		String fileNameNoExt = str.split("\\.")[0];
		outEdit.setText(fileNameNoExt + "." + "mp4");

	}

	/**
	 * Adds five items, each in its own group and order, with ids 12, 33, 35, 36 and 5 that
	 * onMenuItemSelected switches on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 12, 0, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(1, 33, 1, R.string.menu_input_file_info)
				.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(2, 35, 2, R.string.show_logs).setIcon(
				android.R.drawable.ic_menu_view);
		menu.add(3, 36, 3, R.string.menu_prefs).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(4, 5, 4, R.string.menu_menu).setIcon(
				android.R.drawable.ic_menu_view);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		Intent i = null;
		// Id 12 opens dialog 11, 5 opens the main screen, 33 shows input file info, 35 opens the
		// logs, 36 opens preferences; every item returns true.
		switch (item.getItemId()) {
		case 12:
			showDialog(11);
			break;
		case 5:
			Log.d("ffmpeg4android", "main wizards selected.");
			startAct(MainAct.class);
			break;
		case 33:
			Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
			TextView t = (TextView) findViewById(R.id.working_folder_view_crop);
			inputFolder = t.getText().toString();

			EditText e = (EditText) findViewById(R.id.input_file_name_edit_crop);
			inputFilePath = inputFolder + e.getText().toString();
			// File info runs "ffmpeg -i <path>" as an INVOKE_TYPE_INFO job through the simple run
			// path, using the folder and name currently on screen.
			invokeType = INVOKE_TYPE_INFO;
			commandStr = "ffmpeg -i " + inputFilePath;
			runTranscodingBaseSimple();
			break;
		case 35:
			Log.d("ffmpeg4android", "show logs selected.");
			startAct(ShowFileAct.class);
			break;
		case 36:
			i = new Intent(this, Prefs.class);
			startActivity(i);
			break;
		default:
			break;
		}

		return true;
	}

	public void invokePreviewService(String inputFilePath) {
		// Only logs; this screen runs no preview.
		Log.i("ffmpeg4android", "invokePreviewService not implemented");
	}

	protected void invokeService() {
		// Only logs; commands from this screen start through runTranscodingBase instead.
		Log.i("ffmpeg4android", "empty invoke");
	}

    @Override	   
    protected void onDestroy() {	
    	super.onDestroy();
    }
    
	@Override
	protected void onPause() {
		Log.d("ffmpeg4android", "onPause()");
		super.onPause();
		// The crop edits are saved every time the screen leaves the foreground, and onCreate
		// restores them.
		UIStateHelper.saveState(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	private Spinner audioEncSpinner;
	private Spinner bitrateSpinner;
	private Spinner resSpinner;
	
	private static class UIStateHelper {
		/**
		 * Created lazily by the first saveString and reused; the commit in saveState writes all
		 * pending puts together.
		 */
		private static Editor editor = null;
		/**
		 * Class name of the first Activity passed in, giving keys such as
		 * "com.pelmetia.vk2.videomerge.CropWiz_crop_width_edit".
		 */
		private static String baseName = null;

		public static void saveState(Activity act) {

			Log.d("ffmpeg4android", "UIStateHelper saveState...");
			EditText editT;
			String str;
			
			editT = (EditText) act.findViewById(R.id.top_left_y_edit);
			str = editT.getText().toString();
			saveString("top_left_y_edit", str, act);

			
			editT = (EditText) act.findViewById(R.id.top_left_x_edit);
			str = editT.getText().toString();
			saveString("top_left_x_edit", str, act);

			
			editT = (EditText) act.findViewById(R.id.crop_height_edit);
			str = editT.getText().toString();
			saveString("crop_height_edit", str, act);

			
			editT = (EditText) act.findViewById(R.id.crop_width_edit);
			str = editT.getText().toString();
			saveString("crop_width_edit", str, act);

			
			if (editor != null){
				editor.commit();
			} else{
				Log.e("ffmpeg4android", "saveState failed, editor is null, can't commit");
			}

		}

		public static void loadState(Activity act) {

			Log.d("ffmpeg4android", "UIStateHelper loadState...");
			EditText editT;
			String str;

			str = getString("top_left_y_edit", act);
			// Null means the value was never saved, so the edit keeps its layout default.
			if (str != null) {
				editT = (EditText) act.findViewById(R.id.top_left_y_edit);
				editT.setText(str);
			}

			str = getString("top_left_x_edit", act);
			if (str != null) {
				editT = (EditText) act.findViewById(R.id.top_left_x_edit);
				editT.setText(str);
			}

			str = getString("crop_height_edit", act);
			if (str != null) {
				editT = (EditText) act.findViewById(R.id.crop_height_edit);
				editT.setText(str);
			}

			str = getString("crop_width_edit", act);
			if (str != null) {
				editT = (EditText) act.findViewById(R.id.crop_width_edit);
				editT.setText(str);
			}

		}

		private static SharedPreferences getSharedPreferences(Context ctx) {
			// One fixed file name for all keys; the baseName prefix on each key keeps the entries
			// of different activities apart.
			return ctx.getSharedPreferences("baseName_state",
					Context.MODE_PRIVATE);
		}

		private static void saveString(String name, String value, Context ctx) {
			if (baseName == null) { 
				baseName = ctx.getClass().getName();
			}

			if (editor == null)
				editor = getSharedPreferences(ctx).edit();
			// Only staged in the shared editor; nothing is stored until saveState commits.
			editor.putString(baseName + "_" + name, value);
		}

		@SuppressWarnings("unused")
		private void saveInt(String name, int value, Context ctx) {
			String baseName = ctx.getClass().getName();
			SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
			editor.putInt(baseName + "_" + name, value);
		}

		private static String getString(String name, Context ctx) {
			if (baseName == null) {
				baseName = ctx.getClass().getName();
			}

			// Returns null when the key is absent, which loadState treats as nothing to restore.
			return getSharedPreferences(ctx).getString(
					baseName + "_" + name, null);
		}

		@SuppressWarnings("unused")
		private int getInt(String name, Context ctx) {
			if (baseName == null) {
				baseName = ctx.getClass().getName();
			}

			return getSharedPreferences(ctx).getInt(
					baseName + "_" + name, -1);
		}

	}

}
