/*
 * Builds and launches an ffmpeg command that joins several selected video files into one MPEG-4
 * output, using a wizard screen built on BaseWizard. onCreate wires up buttons and four option
 * spinners, whose listeners copy the chosen entries into the underscore fields. The convert button
 * calls buildCommand, which reads those fields and the folder and file-name views, validates them,
 * and returns the argument array or null after showing error dialog 100. A non-null array is
 * stored in commandStringArr and handed to runTranscodingBase. When the service finishes,
 * handleServiceFinished checks that the output file exists.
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
import java.util.ArrayList;
import java.util.Collections;

public class VideoMergeWiz extends BaseWizard {
	
	
	// options
	private String _bitrate = null;
	/**
	 * Chosen spinner texts; they stay null until each spinner's listener has run, and buildCommand
	 * calls equals and startsWith on them, so it relies on every listener having fired at least
	 * once.
	 */
	private String _bitrateManual = null;
	private String _audioEnc = null;
	private String _resolution = null;
	private String _fps = null;
	/**
	 * Count of selected inputs, set by buildCommand and passed to runTranscodingBase; it stays 1
	 * until a command has been built.
	 */
	private int _numOfVids = 1;
	// spinners
	private Spinner resSpinner;
	/**
	 * Kept as fields so the listeners below can fill the matching option strings when a selection
	 * is made.
	 */
	private Spinner fpsSpinner;
	private Spinner audioEncSpinner;
	private Spinner bitrateSpinner;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The wizard reads and writes shared settings through this Prefs instance and through
		// Prefs statics.
		super.onCreate(savedInstanceState);
		
		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// While the static running flag is set, the screen shows a toast and closes without
		// inflating its layout, so none of the views below exist in that case.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			finish();
		} else {
		
			setContentView(R.layout.video_merge_wiz);
					
			// output folder
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_comps);
			// The folder string is joined directly to the output name elsewhere (getOutFolder() +
			// outputFile) with no separator added, so it must already end in one for the output
			// path to be right.
			outputFolderView.setText(_prefs.getOutFolder());
			
			// working folder
			TextView t = (TextView)findViewById(R.id.working_folder_view_reen);
			t.setText(demoVideoFolder);
			// Falls back to the demo folder when no input folder was set, so buildCommand and the
			// menu have a folder to start from.
			if (inputFolder == null) {
				inputFolder = demoVideoFolder;
				Log.d("ffmpeg4android", "Setting inputFolder from default");
				
			} else {
				Log.d("ffmpeg4android", "OnCreate Setting inputFolder: " + inputFolder);
			}


			// select button
			selectButton = (Button) findViewById(R.id.select_button_reen);
			selectButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Log.d("ffmpeg4android", "============================== Select button is clicked");
					 
					  // Opens the chooser in multi-selection mode, limited by a case-insensitive
					  // regex to common video extensions.
					  final Intent chooserIntent = new Intent(VideoMergeWiz.this, FileChooserActivity.class);
					  // The last picked path takes priority; the current input folder is used only
					  // when none is stored.
					  String pickPath = Prefs.getLastPickPath(VideoMergeWiz.this);
					  if (pickPath == null)
						  pickPath = inputFolder;
					  Log.d("ffmpeg4android", "pickPath: " + pickPath);
					  chooserIntent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
					
					  // filter
					  String regex = "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$";
					  chooserIntent.putExtra("regex_filename_filter", regex);
					  chooserIntent.putExtra("multi_selection", true);//Multiple selection
					
					
					  // This chooser and the output-folder chooser both use request code 0, so the
					  // result handler cannot tell them apart by code alone.
					  startActivityForResult(chooserIntent, 0);
				}
			});
			
			
			Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);			
			selectButtonOutputFolder.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Log.d("ffmpeg4android", "Select output folder button is clicked");
					 
					  final Intent chooserIntent = new Intent(VideoMergeWiz.this, FileChooserActivity.class);
					  // The folder chooser always starts at the storage root and shows directories
					  // only.
					  String pickPath = sdcardRootPath;
					  Log.d("ffmpeg4android", "pickPath: " + pickPath);
					  chooserIntent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
					  chooserIntent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
					  
					  // This static flag is the only thing set differently from the file chooser,
					  // marking the coming result as a folder pick.
					  Prefs.isFolderSelection = true;
					  
					  startActivityForResult(chooserIntent, 0);
				}
			});
			
			
			

			// convert button
			convertButton = (Button) findViewById(R.id.convert_button_reen);
			convertButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// A null array means validation failed and a dialog was shown, so the button
					// stays enabled for another try.
					commandStringArr = buildCommand();
					if (commandStringArr == null) {
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
					} else { 
						// Disabled while the job runs; the number of inputs goes along with the
						// command.
						convertButton.setEnabled(false);
						runTranscodingBase(_numOfVids);
					}
					
				}
			});
			
			
			// play button
			playButton = (Button) findViewById(R.id.play_button_reen);
			playButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Plays the last output name built by buildCommand, so this only makes sense
					// after a successful convert.
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "Play button is clicked, playing: " + outputFileURL);
					// Create a Content URI
					ContentValues values = new ContentValues(4);
					values.put(MediaStore.Video.Media.TITLE, outputFile);
					values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
					values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					values.put(MediaStore.Video.Media.DATA, outputFileURL);
					ContentResolver cr = getContentResolver();
					// Registers the output with the media store to get a content URI; insert can
					// return null, for example if the file is already registered.
					Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
					Log.d("ffmpeg4android", "content uri: " + uri);
					if (uri == null) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						// Second try: look up an existing media-store entry for the same path.
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (cUri != null) {
							uri = Uri.parse(cUri);
							Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
						}
					}
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// fall back to a file:// uri when no content uri exists, and always on KitKat and above
					boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
					if (uri == null || isKitkatOrAbove) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
						uri = Uri.parse("file://" + outputFileURL);
						Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);
					}
					intent.setDataAndType(uri, "video/mp4");
					startActivity(intent);
				}
			});
			// Stays off until a result exists; the code that enables it lies outside this class.
			playButton.setEnabled(false);
			
			
			// share button
			shareButton = (Button) findViewById(R.id.share_button_comp);
			shareButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Log.d("ffmpeg4android", "Share button is clicked");
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
					// Create a Content URI
					ContentValues values = new ContentValues(4);
					values.put(MediaStore.Video.Media.TITLE, outputFile);
					values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
					values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					values.put(MediaStore.Video.Media.DATA, outputFileURL);
					ContentResolver cr = getContentResolver();
					Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
					Log.d("ffmpeg4android", "content uri: " + uri);
					if (uri == null) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (cUri != null) {
							uri = Uri.parse(cUri);
							Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
						}
					}
					
					
					
					// Unlike play, share keeps the content URI on every Android version and falls
					// back to a file URI only when both lookups failed.
					Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
					if (uri == null) {
						Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
						uri = Uri.parse("file://" + outputFileURL);
						
					}
					intent.setType("video/*"); 
					intent.putExtra(Intent.EXTRA_STREAM, uri); 
					startActivity(Intent.createChooser(intent, "Share using")); 					
				}
			});
			// Disabled until an output exists, like the play button.
			shareButton.setEnabled(false);
			
			// size spinner
			resSpinner = (Spinner) findViewById(R.id.res_spinner_comp);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.size_array,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			resSpinner.setAdapter(adapter);
			// Starts on the entry at index 10 of the size array instead of the first one.
			resSpinner.setSelection(10); 
			resSpinner.setOnItemSelectedListener(new ResSpinListener());
	
			// fps spinner
			fpsSpinner = (Spinner) findViewById(R.id.fps_spinner_comp);
			ArrayAdapter<CharSequence> fpsAadapter = ArrayAdapter
					.createFromResource(this, R.array.rate_array,
							android.R.layout.simple_spinner_item);
			fpsAadapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fpsSpinner.setAdapter(fpsAadapter);
			fpsSpinner.setOnItemSelectedListener(new FPSSelectedListener());
	
			// audio encoding spinner
			audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
			ArrayAdapter<CharSequence> AEadapter = ArrayAdapter
					.createFromResource(this,
							R.array.audio_encoding_spinner_merge,
							android.R.layout.simple_spinner_item);
			AEadapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			audioEncSpinner.setAdapter(AEadapter);
			audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
			
			// bitrate spinner
			bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_comp);
			ArrayAdapter<CharSequence> bitrateADapter = ArrayAdapter
					.createFromResource(this, R.array.bitrate_array,
							android.R.layout.simple_spinner_item);
			bitrateADapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bitrateSpinner.setAdapter(bitrateADapter);
			bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
			
			
			// Shows the effective input folder, replacing the demo folder text set earlier when
			// inputFolder came from elsewhere.
			if (inputFolder != null) {
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
				workingFolderView.setText(inputFolder);
			}
		}
	}

	
	/**
	 * Builds the ffmpeg argument array in the order ffmpeg -y, the -i inputs, -strict
	 * experimental, -filter_complex, audio flags, size and rate, -vcodec mpeg4, -b, then the
	 * output path. Any failed check sets the error text, recreates dialog 100 and returns null,
	 * discarding the partial list.
	 */
	private String[] buildCommand() {
		String[] cmdArr = null;
		// The literal "Original" means no scaling: no scale filters and no -s or -r options.
		boolean isOriginalRes = _resolution.equals("Original"); 


		
		
		// checking bitrate
		if (_bitrate.startsWith("MANUAL")) {
			// A manual bitrate must parse as a whole number of at least 5; for example "4" or
			// "abc" is rejected, while "500" later becomes "-b 500k".
			boolean goodBitrate = true;
			EditText bitrateEdit = (EditText) findViewById(R.id.bitrate_manual_edit);
			_bitrateManual = bitrateEdit.getText().toString();
			Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);
			try {
				Long br = Long.parseLong(_bitrateManual);
				if (br < 5) {
					goodBitrate = false;
				}
			} catch (NumberFormatException ne) {
				goodBitrate = false;
			}
			if (goodBitrate == false) {
				String message = getString(R.string.bitrate_invalid_message);
				String formatedMessage = String.format(message, _bitrateManual);
				setFileErrorMessage(formatedMessage);
				// making sure the dialog box is released.
				removeDialog(100);
				// removeDialog before showDialog forces the dialog to be rebuilt so it shows the
				// new error text instead of a cached one.
				showDialog(100);
				return null;
			}
		}
		
		
		// Raw ArrayList of strings, converted to a String array at the end.
		ArrayList commandStringVector = new ArrayList();
		commandStringVector.add("ffmpeg");
		commandStringVector.add("-y");
		
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
		// The folder shown on screen overrides the stored inputFolder before the selected files
		// are read.
		inputFolder = workingFolderView.getText().toString();
		
		ArrayList<String> files2Merge = getSelectedFilesPathsArr();
		// A null or empty selection stops the build here, so the loops below always have at least
		// one file.
		if (files2Merge != null && files2Merge.size() != 0) {
			_numOfVids = files2Merge.size();
		} else {
			String message = getString(R.string.no_files_selected);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// input file/s
		for (int i=0; i<files2Merge.size(); i++) {
			// Input order sets the stream indexes used by the filter: the i-th file becomes [i:v]
			// and [i:a].
			commandStringVector.add("-i");
			commandStringVector.add(files2Merge.get(i));
		}
		
		commandStringVector.add("-strict");
		commandStringVector.add("experimental");

		/*
		 * -filter_complex
		 * [0:v]scale=320x240,setsar=1:1[v0];[1:v]scale=320x240,setsar=1:1[v1]
		 * ;[v0][0:a][v1][1:a] concat=n=2:v=1:a=1
		 */
		commandStringVector.add("-filter_complex");
		// Example for two files at 320x240 with audio:
		// "[0:v]scale=320x240,setsar=1:1[v0];[1:v]scale=320x240,setsar=1:1[v1];[v0][0:a][v1][1:a]
		// concat=n=2:v=1:a=1". At original size it becomes "[0:v][0:a][1:v][1:a]
		// concat=n=2:v=1:a=1".
		String complexString = "";
		String scaleStr = "";
		if (!isOriginalRes) {
			// Each video is scaled to the chosen size with a 1:1 sample aspect, because concat
			// needs matching frame sizes and aspects across segments.
			scaleStr = "scale=" + _resolution + ",setsar=1:1";
		}
		// Both no-audio choices drop the audio pads from the filter, so concat runs with a=0 and
		// takes video streams only.
		boolean isNoAudio = (_audioEnc.equals("No Audio") || _audioEnc.equals("No Audio Partial"));
		String concatHelperStr = "";
		if (!isNoAudio) {
			// With audio, each scaled video label is paired with its own file's audio stream in
			// concat input order, which requires each input to have an audio stream.
			for (int i=0; i<files2Merge.size(); i++) {
				if (!isOriginalRes) {
					complexString += "[" + i + ":v]" +scaleStr+ "[v" +i +"];";
					concatHelperStr+= "[v"+i+"]" + "[" +i + ":a]";
				} else {
					complexString += "[" + i + ":v]" + "[" +i + ":a]";
				}
			}
			
			if (!isOriginalRes) {
				// The concat segment count is the number of selected files, and it must match the
				// pairs listed before it.
				complexString += concatHelperStr + " concat=n=" +files2Merge.size() + ":v=1:a=1";
			} else {
				complexString += " concat=n=" +files2Merge.size() + ":v=1:a=1";
			}
		} else { // no audio
			// Without audio at original size, for two files: "[0:v][1:v] concat=n=2:v=1:a=0".
			for (int i=0; i<files2Merge.size(); i++) {
				if (!isOriginalRes) {
					complexString += "[" + i + ":v]" +scaleStr+ "[v" +i +"];";
					concatHelperStr+= "[v"+i+"]";
				} else {
					complexString += "[" + i + ":v]";
				}
			}
			if (!isOriginalRes) {
				complexString += concatHelperStr + " concat=n=" +files2Merge.size() + ":v=1:a=0";
			} else {
				complexString += " concat=n=" +files2Merge.size() + ":v=1:a=0";
			}
			
		}
		
		// The whole graph goes in as one argument, because the array is passed as separate
		// arguments rather than through a shell.
		commandStringVector.add(complexString);
		
		
		
		
		
		// The input count is stored in Prefs before the remaining checks, so it is updated even if
		// a later check fails.
		_prefs.setNumberOfInputFiles(getApplicationContext(), files2Merge.size());
		
		
		// ============================================================= INPUT ==========================================
		if (files2Merge.size() == 0) {
				String message = "No files to merge," + 
					"\nPlease add video files to the merge folder";
				String formatedMessage = String.format(message, inputFilePath);
				setFileErrorMessage(formatedMessage);
				removeDialog(100);
				showDialog(100);
				return null;
		}
		
		// Only the first selected file is checked for existence, extension and size, and only it
		// is compared with the output path.
		String inputFilePath = files2Merge.get(0).toString();
		
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		// A size under 100 bytes is treated the same as a missing file.
		if (size < 100) {
			String message = getString(R.string.input_file_not_found_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		} else {
			// The first input's size is kept in a Prefs static field.
			Prefs.inputFileSize = size;
		}
		
		// checking if video file
		if (!FileUtils.isValidVideoExtension(inputFilePath)) {
			// The extension is checked on the first file only; the chooser regex already limits
			// what can be picked.
			String message = getString(R.string.file_video_ext_error_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}

		
		

		// Re-encode sets fixed audio values: 48000 bit rate, 2 channels, 22050 Hz sample rate.
		if (_audioEnc.equals("Re-encode")) {
			commandStringVector.add("-ab");
			commandStringVector.add("48000");
			
			commandStringVector.add("-ac");
			commandStringVector.add("2");

			commandStringVector.add("-ar");
			commandStringVector.add("22050");

		} else if (_audioEnc.equals("No Audio")) {
			// "No Audio" adds -an; "No Audio Partial" adds no audio flag and relies only on the
			// a=0 filter.
			commandStringVector.add("-an");
		} else {
			Log.i("ffmpeg4android", "No audio partial: no audio flags");
		}
		
		
		// The frame rate is applied only together with a size change; at original size the fps
		// spinner has no effect.
		if (!isOriginalRes) {
			commandStringVector.add("-s");
			commandStringVector.add(_resolution);
			
			commandStringVector.add("-r");
			commandStringVector.add(_fps);
		} else {
			Log.d("ffmpeg4android", "using original resolution");
		}

		

		
		
		
		// The video codec is fixed to mpeg4 whatever options are chosen.
		commandStringVector.add("-vcodec");
		commandStringVector.add("mpeg4");
	

		
		
		
		
		// The bitrate entries are matched by prefix, so spinner text may carry more after DEFAULT,
		// LOW, HIGH or MANUAL; anything else falls back to the default value.
		if (_bitrate.startsWith("DEFAULT")) {
			commandStringVector.add("-b");
			commandStringVector.add(Prefs.BITRATE_DEFAULT + "k");
		} else if (_bitrate.startsWith("LOW")) {
			commandStringVector.add("-b");
			commandStringVector.add(Prefs.BITRATE_LOW + "k");
		} else if (_bitrate.startsWith("HIGH")) {
			commandStringVector.add("-b");
			commandStringVector.add(Prefs.BITRATE_HIGH + "k");
		} else if (_bitrate.startsWith("MANUAL")) {
			commandStringVector.add("-b");
			commandStringVector.add(_bitrateManual + "k");
		} else {
			Log.w("ffmpeg4android", "can't find bitrate...using default");
			commandStringVector.add("-b");
			commandStringVector.add(Prefs.BITRATE_DEFAULT + "k");
		}
		
		
		
		
		

		
										
		EditText outputFileName = (EditText) findViewById(R.id.output_file_name_edit_reen);
		// The output name is taken as typed, and the full path is added to the list before it is
		// validated.
		outputFile = outputFileName.getText().toString();
		commandStringVector.add(_prefs.getOutFolder() + outputFile);
		
		// checking output
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		// This rejects writing over the first input; other inputs are not compared.
		if (inputFilePath.equals(outputFilePath)) {
			String message = getString(R.string.output_file_input_file_are_the_same);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		// The output must have an mp4 extension.
		if (!FileUtils.isValidMp4Extension(outputFilePath)) {
			String message = getString(R.string.file_video_mp4_error_message);
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// Paths with spaces are rejected even though each argument is passed as its own array
		// element.
		if (FileUtils.isFileContainSpaces(outputFilePath)) {
			String message = getString(R.string.output_file_contains_spaces_message);
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// Reached only when every check passed; the caller keeps this array in commandStringArr.
		cmdArr = (String[]) commandStringVector
				.toArray(new String[commandStringVector.size()]);
		
		return cmdArr;
	}

	/**
	 * Updates the output and working folder labels for each non-null argument; buildCommand later
	 * reads the working folder back from its label.
	 */
	@Override
	public void setInputFolderAndInputFile(String workingFolder,
			String inputFileName, String outputFolder) {
		
		if (outputFolder != null) {
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_comps);
			outputFolderView.setText(outputFolder);
		}
		
		if (workingFolder != null) {
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
			workingFolderView.setText(workingFolder);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added in order groups with the integer ids that onMenuItemSelected switches
		// on: 26 help, 33 input info, 35 logs, 36 preferences, 5 main menu.
		super.onCreateOptionsMenu(menu);
		// Group-id, Item-id, Order, title
		menu.add(0, 26, 0, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(1, 33, 1, R.string.menu_input_file_info)
				.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(2, 35, 2, R.string.show_logs).setIcon(
				android.R.drawable.ic_menu_view);
		menu.add(3, 36, 3, R.string.menu_prefs).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(8, 5, 8, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
		super.onMenuItemSelected(featureId, item);
		// Ids 38, 4 and 39 are handled here but none of them is added by onCreateOptionsMenu.
		switch (item.getItemId()) {
		case 38:
			Log.d("ffmpeg4android","MENU_TOGGLE_ADVANCED_SIMPLE");
			if (Prefs.interfaceSimple == true) {
				Prefs.interfaceSimple = false;

			} else {
				Prefs.interfaceSimple = true;
			}
			startAct(VideoMergeWiz.class);
			break;
		case 33:
			Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
			// Like buildCommand, this refreshes inputFolder from the label and then reads the
			// selection.
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
			inputFolder = workingFolderView.getText().toString();
			ArrayList<String> files2Merge = getSelectedFilesPathsArr();
			// With nothing selected, inputFilePath keeps its earlier value, so the info command
			// may name a stale or null path.
			if (files2Merge != null && files2Merge.size() > 0) {
				inputFilePath = files2Merge.get(0);
			}
			invokeType = INVOKE_TYPE_INFO;
			// The info run passes a single command string, not an argument array, and sets
			// invokeType to INVOKE_TYPE_INFO first.
			commandStr = "ffmpeg -i "+ inputFilePath;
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

		case 5:
			Log.d("ffmpeg4android", "main wizards selected.");
			 startAct(MainAct.class);
			break;
		case 4:
			showDialog(0);
			break;
		case 26:
			showDialog(54);
			break;
		case 39:
			String url = "http://videotips.example/wizard-and-apps-tips.html";
		    Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(url));
		    startActivity(i);			
		    break;
		}
		return true;
	}

	@Override
	public void startAct(Class act) {
		Intent intent = new Intent(this, act);
		Log.d("ffmpeg4android", "Starting act:" + act);
		startActivity(intent);
	}
	
	
	
	/**
	 * Joins the trimmed folder label and file-name field into inputFilePath with no separator, so
	 * the folder text must end in one.
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
		
		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen); 
		inputFolder = workingFolderView.getText().toString().trim();
		
		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
		String inputFileName = inputFileNameEdit.getText().toString().trim();
		
		inputFilePath = (inputFolder + inputFileName);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	///////////////////////////// listeners /////////////////
	public class ResSpinListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Stores the selected entry's text, for example a size string used in both the scale
			// filter and the -s option.
			_resolution = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "selectedRes: " + _resolution);
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	public class FPSSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			_fps = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "selectedFPS: " + _fps);
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// The bitrate text is stored first so buildCommand can match its prefix later.
			_bitrate = parent.getItemAtPosition(pos).toString();
			
			// checking if we need to select a manual bitrate entry
			EditText bitrateEdit = (EditText) findViewById(R.id.bitrate_manual_edit);
			TextView bitrateView = (TextView) findViewById(R.id.bitrate_manual_view);
			Log.d("ffmpeg4android", "_bitrate: " + _bitrate);
			// The manual entry field and its label are shown only for a MANUAL choice, since
			// buildCommand reads that field only then.
			if (_bitrate.startsWith("MANUAL")) {
				bitrateEdit.setVisibility(View.VISIBLE);
				bitrateView.setVisibility(View.VISIBLE);
			} else {
				bitrateEdit.setVisibility(View.GONE);
				bitrateView.setVisibility(View.GONE);
			}
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			_audioEnc = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);
			
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}
	
	/**
	 * Returns the full paths of the video files in the given folder, sorted case-insensitively
	 */
	private ArrayList<String> prepareFileList(String workingFolderPath)
	{
		// Returns the entries of the folder that have a valid video extension, each as folder plus
		// name, so the folder path must end with a separator.
		ArrayList<String> filesArrRes = new ArrayList<String>();
		
		final File workingFolder = new File(workingFolderPath); 
		// list() returns null if the path is not a readable directory; the loop below dereferences
		// it directly.
		String files[] = workingFolder.list();
		
		for (int i=0; i<files.length; i++) {
			if (FileUtils.isValidVideoExtension(files[i])) {
				filesArrRes.add(workingFolderPath + files[i]);
			}
		}
		
		// Sorting without regard to case fixes the order, which would later become the concat
		// order, for example "a.mp4" before "B.mp4".
		Collections.sort(filesArrRes, String.CASE_INSENSITIVE_ORDER );
		
		for (int j=0; j<filesArrRes.size(); j++) {
			Log.i("ffmpeg4android", "filesArrRes["+j +"]" + filesArrRes.get(j));
		}
		
		
		return filesArrRes;
	}
	
	@Override
	public void handleServiceFinished() {
		Log.i("ffmpeg4android", "VideoMergeWiz handleServiceFinished()");
		// The base class finishes first; then success is judged only by the output file existing
		// and not being empty.
		super.handleServiceFinished();
		
		// A missing or empty output is reported with a hint about matching resolutions, the usual
		// cause when inputs are concatenated at their original size.
		boolean transcodingOK= FileUtils.checkIfFileExistAndNotEmpty(_prefs.getOutFolder() + outputFile);
		if (!transcodingOK) {
			Toast.makeText(this,  "Make sure all merged videos are in the same resolution", Toast.LENGTH_LONG).show();
		}
	}
	
}
