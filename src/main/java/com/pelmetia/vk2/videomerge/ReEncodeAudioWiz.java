/*
 * Wizard screen that builds and runs an ffmpeg command to re-encode the audio of a video file,
 * keeping or re-encoding the video as the chosen audio type dictates. onCreate wires the views:
 * input and output-folder choosers, a convert button, play and share buttons, and an audio-type
 * spinner. The spinner listener stores audioType and rewrites the suggested output name through
 * setInputFolderAndInputFile. The convert button calls buildCommand, which returns the sentinel
 * "-1" on any validation failure and otherwise hands commandStr to runTranscodingBase. Inherited
 * fields inputFolder, inputFilePath, outputFile and commandStr are shared across these handlers,
 * and buildCommand relies on audioType having been set by the spinner first.
 */
package com.pelmetia.vk2.videomerge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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

public class ReEncodeAudioWiz extends BaseWizard {
	/**
	 * Text of the selected spinner item, compared against "MP3", "AAC", "WMA" and "OGG"; it stays
	 * null until AudioTypeSelectedListener runs.
	 */
	private String audioType = null;

	/**
	 * Joins the folder and file-name views with no separator, so the folder text must end with a
	 * slash, e.g. "/sdcard/v/" + "a.mp4" gives "/sdcard/v/a.mp4"; both parts are trimmed.
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
		inputFolder = workingFolderView.getText().toString().trim();
		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
		String inputFileName = inputFileNameEdit.getText().toString().trim();
		inputFilePath = inputFolder + inputFileName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);//need to be first
		
		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// While Prefs reports a transcoding in progress, the activity shows a toast and finishes
		// without inflating its layout or wiring any listener.
		if (_prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_message),Toast.LENGTH_LONG).show();
			finish();
		} else {
			setContentView(R.layout.reencode_audio_wiz);

			// output folder view
		    TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_reen);
		    outputFolderView.setText(_prefs.getOutFolder());
			
			// working folder view
			TextView t = (TextView) findViewById(R.id.working_folder_view_reen);
			t.setText(demoVideoFolder);

			// input file name edit - re-encoding
			inputFolder = demoVideoFolder;
			// Default input path: the demo folder plus the default file name resource, used until
			// the user picks or edits a file.
			inputFilePath = inputFolder+getResources().getString(R.string.input_file_name_edit);

			// set input button listener
			selectButton = (Button) findViewById(R.id.select_button_reen);
			selectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The system picker returns with PICK_REQUEST_CODE, while the library chooser
					// returns with request code 0 and starts at the last picked path, falling back
					// to inputFolder.
					boolean isAndroidPicker = Prefs.isAndroidSelector(ReEncodeAudioWiz.this);
					Log.d("ffmpeg4android","isAndroidPicker: " + isAndroidPicker);
					if (isAndroidPicker) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						Uri startDir = Uri.fromFile(new File("/sdcard"));
						intent.setDataAndType(startDir, "video/*");
						startActivityForResult(intent, PICK_REQUEST_CODE);
					} else {
						Intent intent = new Intent(ReEncodeAudioWiz.this, FileChooserActivity.class);
						String pickPath = Prefs.getLastPickPath(ReEncodeAudioWiz.this);
						if (pickPath == null) pickPath = inputFolder;
						Log.d("ffmpeg4android","pickPath: " + pickPath);
						intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
						// Case-insensitive filter that lists only names ending in one of these
						// video extensions.
						intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
						startActivityForResult(intent, 0);
					}
				}
			});
			
			
			// set output folder  button listener
			Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
			selectButtonOutputFolder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android", "==============================Select output folder button is clicked");

					Intent intent = new Intent(ReEncodeAudioWiz.this, FileChooserActivity.class);
					String pickPath = sdcardRootPath;
					Log.d("ffmpeg4android","pickPath: " + pickPath);
					intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
					intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
					// The folder chooser also uses request code 0, so this static flag is what
					// marks the result as a folder rather than a file; only this launch sets it.
					Prefs.isFolderSelection = true;
					startActivityForResult(intent, 0);

				}
			});
			
			
			// set transcoding button listener
			convertButton = (Button) findViewById(R.id.convert_button_reen);
			convertButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						// A "-1" result means validation failed and a dialog is already shown, so
						// the button stays usable; otherwise it is disabled while transcoding
						// runs.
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

			// set play button listener
			playButton = (Button) findViewById(R.id.play_button_reen);
			playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android", "Play button is clicked");
					
					// outputFile is whatever the last buildCommand call stored, joined to the
					// output folder without a separator.
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
					content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
							System.currentTimeMillis() / 1000);
					content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					content.put(MediaStore.Video.Media.DATA, outputFileURL);
					ContentResolver resolver = getContentResolver();
					// Each press inserts a new MediaStore row for the output; if insert returns
					// null, FileUtils looks up an existing content URI for the same path.
					Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
					Log.d("ffmpeg4android","content uri: " +uri);
					if (uri == null) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						//hack for 4.3 buggy content resolver
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (cUri != null) {
							uri = Uri.parse(cUri);
							Log.d("ffmpeg4android", "content uri(after fix 1): " +uri);
						}
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
					if (uri == null || isKitkatOrAbove == true) {
						//hack for 4.3 buggy content resolver
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2" + 
								", is isKitkatOrAbove: " + isKitkatOrAbove);
						uri = Uri.parse("file://"+outputFileURL);
						Log.d("ffmpeg4android", "content uri(after fix 2): " +uri);
					}
					intent.setDataAndType(uri, "video/mp4");
					ReEncodeAudioWiz.this.startActivity(intent);
				}
			});
			// Play and share start disabled; nothing in this class enables them again.
			playButton.setEnabled(false);

			// set share button listener
			shareButton = (Button) findViewById(R.id.share_button_reen);
			shareButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android", "Share button is clicked");

					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "outputFileURL: " +outputFileURL);
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
					content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
							System.currentTimeMillis() / 1000);
					content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					content.put(MediaStore.Video.Media.DATA, outputFileURL);
					ContentResolver resolver = getContentResolver();
					Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
					Log.d("ffmpeg4android", "content uri: " +uri);
					if (uri == null) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						//hack for 4.3 buggy content resolver
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (cUri != null) {
							uri = Uri.parse(cUri);
							Log.d("ffmpeg4android", "content uri(after fix 1): " +uri);
						}
					}
					     
					Intent intent = new Intent(Intent.ACTION_SEND);
					
					if (uri == null) {
						//hack for 4.3 buggy content resolver
						Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
						uri = Uri.parse("file://" + outputFileURL);
					}
			        intent.setType("video/*");
			        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			        ReEncodeAudioWiz.this.startActivity(Intent.createChooser(intent, "Share using"));
				}
			});
			shareButton.setEnabled(false);

			// set Audio type spinner
			Spinner audioTypeSpinner = (Spinner) findViewById(R.id.audio_type_spinner_reen);
			// Create an ArrayAdapter using the string array and a default
			// spinner layout
			ArrayAdapter<CharSequence> sAdapter = ArrayAdapter
					.createFromResource(this, R.array.audio_type_reencode_array,
							android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			audioTypeSpinner.setAdapter(sAdapter);
			// Android reports the initial selection after layout, which is what first sets
			// audioType and the suggested output name.
			audioTypeSpinner.setOnItemSelectedListener(new AudioTypeSelectedListener());
			
			// Set input folder view
			if (inputFolder != null) {
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
				workingFolderView.setText(inputFolder);
			}
		}
	}

	/**
	 * Appends the input path, then validates in order: input size, input extension, spaces in
	 * input, output equal to input, output extension, spaces in output. Each failure shows dialog
	 * 100 with a formatted message and returns "-1". Spaces are refused because the command is one
	 * space-separated string, so a space would split a path into two arguments. For WMA with input
	 * "/sdcard/v/a.mp4" and output "/sdcard/o/a.asf" the result is "ffmpeg -y -i /sdcard/v/a.mp4
	 * -strict experimental -vcodec copy -acodec wmav1 -ab 128k -ac 2 -b 1200000 -ar 22050
	 * /sdcard/o/a.asf".
	 */
	protected String buildCommand() {
		StringBuffer command = new StringBuffer();
		command.append("ffmpeg -y -i ");
		
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
		inputFolder = workingFolderView.getText().toString();
		command.append(inputFolder);
		
		EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_reen);
		command.append(inputFileName.getText().toString());
		command.append(" -strict experimental"); 
		
		String inputFilePath = inputFolder+inputFileName.getText().toString();
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		String commandStr;
		// Sizes under 100 bytes are treated the same as a missing file, so a tiny or empty input
		// is rejected here.
		if (size < 100L) {
			
			String message = getString(R.string.input_file_not_found_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			commandStr = "-1";
		} else {
			// Stores the validated input size in the static Prefs field for use once transcoding
			// starts.
			Prefs.inputFileSize = size;
			if (FileUtils.isValidVideoExtension(inputFilePath) == false) {
				
				String message = getString(R.string.file_video_ext_error_message);
				String formatedMessage = String.format(message, inputFilePath);
				setFileErrorMessage(formatedMessage);
				removeDialog(100);
				showDialog(100);
				commandStr = "-1";
			} else if (FileUtils.isFileContainSpaces(inputFilePath) == true) {
				String message = getString(R.string.input_file_contains_spaces_message);
				String formatedMessage = String.format(message, inputFilePath);
				setFileErrorMessage(formatedMessage);
				removeDialog(100);
				showDialog(100);
				commandStr = "-1";
			} else {
		
				// Video is copied by default; the MP3 and AAC branches add a second -vcodec, and
				// any audio type other than the three handled adds no audio options at all.
				command.append(" -vcodec copy");
			
				if (audioType.equals("MP3")) {
					Log.d("ffmpeg4android","Re-encoding MP3");
					command.append(" -acodec libmp3lame");
					command.append(" -ab 64k");
					command.append(" -ac 2");
					command.append(" -b 1200000");
					command.append(" -ar 22050");
					command.append(" -vcodec mpeg4");
				} else if (audioType.equals("AAC")) {
					Log.d("ffmpeg4android","Re-encoding AAC");
					// This branch sets bitrate, channels and sample rate but no -acodec, leaving
					// the audio codec to ffmpeg's default for the output.
					command.append(" -ab 48000");
					command.append(" -ac 2");
					command.append(" -b 2097152");
					command.append(" -ar 22050");
					command.append(" -vcodec mpeg4");
					
				} else if (audioType.equals("WMA")) {
					Log.d("ffmpeg4android","Re-encoding WMA");
					command.append(" -acodec wmav1");
					command.append(" -ab 128k"); // Kilo bits per sec of audio transcoding.
					command.append(" -ac 2"); // channels in audio
					command.append(" -b 1200000"); // video bit-rate
					command.append(" -ar 22050"); // samples per second
				}
				// Output folder and file name are joined with no separator, as with the input
				// path.
				command.append(" "+_prefs.getOutFolder());
				EditText outputFileName = (EditText) findViewById(R.id.output_file_name_edit_reen);
				
				outputFile = outputFileName.getText().toString();
				command.append(outputFile);
				
				// check if output file is the same as input file
				String outputFilePath = _prefs.getOutFolder() + outputFile;
				// Plain string equality, so two different spellings of the same file path are not
				// caught here.
				if (inputFilePath.equals(outputFilePath)) {
					
					String message = getString(R.string.output_file_input_file_are_the_same);
					setFileErrorMessage(message);
					removeDialog(100);
					showDialog(100);
					commandStr = "-1";
	
				} else {

					if (FileUtils.isValidVideoExtension(outputFilePath) == false) {
						
						String message = getString(R.string.file_video_ext_error_message);
						String formatedMessage = String.format(message, outputFilePath);
						setFileErrorMessage(formatedMessage);
						removeDialog(100);
						showDialog(100);
						commandStr = "-1";
					} else if (FileUtils.isFileContainSpaces(outputFilePath) == true) {
						String message = getString(R.string.output_file_contains_spaces_message);
						String formatedMessage = String.format(message, outputFilePath);
						setFileErrorMessage(formatedMessage);
						removeDialog(100);
						showDialog(100);
						commandStr = "-1";
					} else {
						commandStr = command.toString();
						Log.d("ffmpeg4android","commandStr:" + commandStr);
					}
				}
			}
		}
		return commandStr;
	}

	/**
	 * Suggests an output name from the part of the input name before its first dot plus an
	 * extension chosen by audioType: "asf" for WMA, "mp4" otherwise. For example "clip.v2.mov"
	 * with WMA becomes "clip.asf". A null outputFolder leaves the output-folder view unchanged,
	 * and the input and output names are only updated when both workingFolder and inputFileName
	 * are given.
	 */
	@Override
	public void setInputFolderAndInputFile(String workingFolder,
			String inputFileName, String outputFolder) {

		// output folder
		if (outputFolder != null) {
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_reen);
			outputFolderView.setText(outputFolder);
		}

		// Input folder
		if (workingFolder != null && inputFileName != null) {
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
			workingFolderView.setText(workingFolder);
	
			// Input file
			EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
			inputFileNameEdit.setText(inputFileName);

			// Output file
			EditText outputFileNameEdit = (EditText) findViewById(R.id.output_file_name_edit_reen);
			
			// The name is read back from the edit just set, and split keeps only the text before
			// the first dot.
			String outputFileNameNoExt = inputFileNameEdit.getText().toString().split("\\.")[0];
			Log.d("ffmpeg4android","setting output file name: " + outputFileNameNoExt);
			
			if (audioType.equals("MP3")) {
				outputFileNameEdit.setText(outputFileNameNoExt+"."+  "mp4");
			} else if (audioType.equals("OGG")) {
				outputFileNameEdit.setText(outputFileNameNoExt+"."+ "mp4");
			} else if (audioType.equals("AAC")) {
				outputFileNameEdit.setText(outputFileNameNoExt+"."+ "mp4");
			} else if (audioType.equals("WMA")) {
				outputFileNameEdit.setText(outputFileNameNoExt+"."+ "asf");
			} else {
				outputFileNameEdit.setText(outputFileNameNoExt+"."+ "mp4");
			}
		}
	}

	/**
	 * Creates the menu items
	 * 
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 24, 33, 35, 36 and 5 are the ones onMenuItemSelected switches on.
		super.onCreateOptionsMenu(menu);
		menu.add(0, 24, 0, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_add);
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

	/**
	 * Provides functionality for the menu items
	 * 
	 * @return boolean
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		// Help shows dialog 23.
		case 24:
			Log.d("ffmpeg4android", "SEG_MENU_HELP selected.");
			this.showDialog(23);
			break;

		// Runs "ffmpeg -i" on the current input path in info mode through the simple runner,
		// without the validation buildCommand performs.
		case 33:
			Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
			inputFolder = workingFolderView.getText().toString();
			
			EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_reen);
			inputFilePath = inputFolder + inputFileName.getText().toString();
			invokeType = INVOKE_TYPE_INFO;
			commandStr = "ffmpeg -i " + inputFilePath;
			runTranscodingBaseSimple();
			break;

		case 35:
			Log.d("ffmpeg4android", "show logs selected.");
			startAct(ShowFileAct.class);
			break;

		case 36:
			Intent intent = new Intent(this, Prefs.class);
			startActivity(intent);
			break;

		// Returns to the main wizard list.
		case 5:
			Log.d("ffmpeg4android", "main wizards selected.");
			startAct(MainAct.class);
			break;
		}
		// Returns true for every item, including ids this switch does not handle.
		return true;
	}
	
	/**
	 * Has no effect beyond logging.
	 */
	public void invokePreviewService(String inputFilePath) {
		Log.i("ffmpeg4android","invokePreviewService not implemented");
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	
	// SPINNERES
	public class AudioTypeSelectedListener implements AdapterView.OnItemSelectedListener {

		/**
		 * Stores the chosen audio type, then reloads folder and file name from the views and
		 * refreshes the suggested output name to match the new type.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			audioType = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android","audioType: " + audioType);
			if (inputFilePath == null) {
				inputFolder = demoVideoFolder;
				inputFilePath = inputFolder+getResources().getString(R.string.input_file_name_edit);
			}
			// Overwrites inputFolder and inputFilePath with the current view contents before the
			// file name is extracted.
			getInputFilePathAndWorkingFolderFromUI();
			String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
			// Passing null as the output folder leaves the output-folder view as it is.
			setInputFolderAndInputFile(inputFolder, inputFileName, null);
		}

		/**
		 * Nothing is done when the selection clears; audioType keeps its last value.
		 */
		public void onNothingSelected(AdapterView parent) {
		}
	}

}
