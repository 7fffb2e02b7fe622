/*
 * Builds and runs an ffmpeg command that joins several chosen videos into one output file, and
 * plays or shares the result. onCreate wires the buttons and spinners, and the spinner listeners
 * store their choices in the underscore fields. The convert button calls buildCommand, which reads
 * those fields and the text views to assemble the argument array, then hands it to
 * runTranscodingBase together with the input count. Play and share register the output path in the
 * MediaStore to get a content Uri, falling back to a file Uri, and handleServiceFinished checks
 * that the output file exists once the service ends.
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

/**
 * Video Merge Wizard
 * 
 * Merges the selected video files into one output file
 * using the ffmpeg concat filter.
 * 
 * Audio can be kept as is, re-encoded or dropped.
 */
public class VideoMergeSimpleWiz extends BaseWizard 
{
	
	/** The output resolution Spinner */
	private Spinner resSpinner;
	
	/** The fps rate Spinner */
	private Spinner fpsSpinner;
	
	/** The audio encoding Spinner */
	private Spinner audioEncSpinner;
	
	/** The bitrate Spinner */
	private Spinner bitrateSpinner;
	
	/* Related params */
	private String _bitrate = null;
	/**
	 * Filled only when the bitrate choice starts with MANUAL, from the manual edit box, at the
	 * moment the command is built.
	 */
	private String _bitrateManual = null;
	private String _audioEnc = null;
	private String _resolution = null; //Holds the output resolution (selected by the user)
	private String _fps = null; //Holds the output fps rate (selected by the user)
	/**
	 * Set to the number of selected inputs by buildCommand and passed to runTranscodingBase, so it
	 * only reflects the last command that got past the empty-selection check.
	 */
	private int _numOfVids = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// A static flag shared across screens: while one transcode runs, this screen closes itself
		// at once instead of offering a second one.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			finish();
		} else {
			setContentView(R.layout.video_merge_simple_wiz);
			
			/* Set output folder  */
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_comps);
			outputFolderView.setText(_prefs.getOutFolder());
			
			/* Set input folder */
			TextView workingFolderTextView = (TextView) findViewById(R.id.working_folder_view_reen);
			// The working folder view starts at the demo folder; the block at the end of this
			// method overwrites it with inputFolder once that is known.
			workingFolderTextView.setText(demoVideoFolder);

			if (inputFolder == null) {
				inputFolder = demoVideoFolder;
				Log.d("ffmpeg4android", "Setting inputFolder from default");
			} else {
				Log.d("ffmpeg4android", "OnCreate Setting inputFolder: " + inputFolder);
			}


			/* Select input files button */
			selectButton = (Button) findViewById(R.id.select_button_reen);
				
			selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Log.d("ffmpeg4android", "============================== Select button is clicked");
					Intent intent = new Intent(VideoMergeSimpleWiz.this, group.pals.android.lib.ui.filechooser.FileChooserActivity.class);

					// Can user select multiple files:
					boolean multiSelection = true;

					// The chooser opens at the last remembered pick path when there is one,
					// otherwise at the current input folder.
					String pickPath = Prefs.getLastPickPath(VideoMergeSimpleWiz.this);
					if (pickPath == null) {
						pickPath = inputFolder; 
					}
					
					Log.d("ffmpeg4android", "pickPath: " + pickPath);
					// LocalFile is passed as a Parcelable extra, hence the cast, so the chooser
					// receives it as its root.
					intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));

					// Case-insensitive, dot-all regex matched against file names, so only these
					// video extensions show up in the chooser.
					intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
					intent.putExtra("multi_selection", multiSelection);

					startActivityForResult(intent, 0);
				}
			});	

			/* set select output folder*/
			Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
			selectButtonOutputFolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d("ffmpeg4android", "Select output folder button is clicked");
					Intent intent = new Intent(VideoMergeSimpleWiz.this, FileChooserActivity.class); 
					String pickPath = sdcardRootPath;
					Log.d("ffmpeg4android", "pickPath: " + pickPath);  
					intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
					// Directories-only mode lets the user pick a folder, not a file.
					intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);

					// Both chooser launches use request code 0; the static flag set here is the
					// only thing that marks this launch as a folder pick.
					Prefs.isFolderSelection = true;

					startActivityForResult(intent, 0);
				}
			});

			/* Convert button */
			convertButton = (Button) findViewById(R.id.convert_button_reen);
			
			convertButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {				
					// buildCommand returns null after showing its own error dialog, so the button
					// stays enabled for another try.
					commandStringArr = buildCommand();
					
					if (commandStringArr == null) {
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
					} else {
						convertButton.setEnabled(false);
						// The button is disabled before the run starts, so a second tap can't
						// queue another command while this one is in progress.
						runTranscodingBase(_numOfVids);
					}
				}
			});


			/* Play button */
			playButton = (Button) findViewById(R.id.play_button_reen);
				
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "Play button is clicked, playing: " + outputFileURL);

					/* Launch external player 2 */	
					// Register the output file in the media store
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Video.VideoColumns.TITLE, outputFile); 
					content.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000); 
					content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					content.put(MediaStore.Video.Media.DATA, outputFileURL);
					ContentResolver resolver = getContentResolver();
					// insert returns null when the MediaStore refuses the row, which leads into
					// the lookup by file path just below.
					Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
					Log.d("ffmpeg4android", "content uri: " + uri);

					// Attempt at bug fix for 4.3
					if (uri == null) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (cUri != null) {
							uri = Uri.parse(cUri);
							Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
						}
					}

					// SDCARD file
					Intent intent = new Intent(Intent.ACTION_VIEW);
					boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
					// On KitKat and above the file Uri is used even when the MediaStore gave a
					// content Uri.
					if ( uri == null || isKitkatOrAbove ) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
						uri = Uri.parse("file://" + outputFileURL);
						Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);
					}
					intent.setDataAndType(uri, "video/mp4");
					startActivity(intent);
				}
			});
			
			// Play and share start disabled, because outputFile has no value until a command has
			// been built.
			playButton.setEnabled(false);

			shareButton = (Button) findViewById(R.id.share_button_comp);
			
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Log.d("ffmpeg4android", "Share button is clicked");
					
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
					
					
					/* Register the output file in the media store */			    
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Video.VideoColumns.TITLE, outputFile); 
					content.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000); 
					content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					content.put(MediaStore.Video.Media.DATA, outputFileURL);
					ContentResolver resolver = getContentResolver();
					Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
					Log.d("ffmpeg4android", "content uri: " + uri);
					
					// Attempt at bug fix for 4.3
					if (uri == null) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (cUri != null) {
							uri = Uri.parse(cUri);
							Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
						}
					}

					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					// Unlike play, share keeps any content Uri it got and falls back to a file Uri
					// only when both the insert and the lookup failed.
					if (uri == null) {
						Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
						// The last fallback is the path, as a file uri, passed as the
						// stream.
						uri = Uri.parse("file://" + outputFileURL);
					}
					sharingIntent.setType("video/*");
					sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
					
					startActivity(Intent.createChooser(sharingIntent, "Share using"));
					
				}
			});
			
			shareButton.setEnabled(false);

			/* Spinners */
			resSpinner = (Spinner) findViewById(R.id.res_spinner_comp);
			ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource( this, R.array.size_array,
					android.R.layout.simple_spinner_item);
			sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			resSpinner.setAdapter(sAdapter);
			// Preselects entry 10 of the size array; the listener then sets _resolution from that
			// entry.
			resSpinner.setSelection(10);
			resSpinner.setOnItemSelectedListener(new ResSpinListener());
			
			fpsSpinner = (Spinner) findViewById(R.id.fps_spinner_comp);
			ArrayAdapter<CharSequence> fAdapter = ArrayAdapter.createFromResource(this, R.array.rate_array,
					android.R.layout.simple_spinner_item);
			fAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fpsSpinner.setAdapter(fAdapter);
			// The fps, audio and bitrate spinners set no selection, so their first entry is
			// chosen, and Android reports that initial selection to the listener, which fills the
			// matching field before the first build.
			fpsSpinner.setOnItemSelectedListener(new FPSSelectedListener());

			audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
			ArrayAdapter<CharSequence> aeAdapter = ArrayAdapter.createFromResource( this, R.array.audio_encoding_spinner_video_merge_simple,
					android.R.layout.simple_spinner_item);
			aeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			audioEncSpinner.setAdapter(aeAdapter);
			audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
			

			bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_comp);
			ArrayAdapter<CharSequence> bitRateAdapter = ArrayAdapter.createFromResource( this, R.array.bitrate_array,
					android.R.layout.simple_spinner_item);
			bitRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bitrateSpinner.setAdapter(bitRateAdapter);
			bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
			
			if (inputFolder != null) {
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
				workingFolderView.setText(inputFolder);
			}
		}
	}
	
	
	/** 
	 * The ffmpeg command is built according to the selected files
	 */
	private String[] buildCommand() {
		
		// Fixed to true, so the filter graph names each input's streams directly, and neither
		// -s/-r nor the scale filter is added.
		boolean isOriginalRes = true;
		
		ArrayList<String> command = new ArrayList<String>();
		
		command.add("ffmpeg"); 
		command.add("-y");
		
		
		/* Get working folder from UI */
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
		// Re-reads the working folder from the view so that a folder picked since onCreate is
		// used.
		inputFolder = workingFolderView.getText().toString();
		
		ArrayList<String> files2Merge = getSelectedFilesPathsArr();
		
		// Fails early with dialog 100 when nothing is selected; removeDialog before showDialog
		// makes the dialog rebuild with the new message.
		if (files2Merge == null || files2Merge.size() == 0) {
			String message = getString(R.string.no_files_selected);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return null;	
		}
		
		_numOfVids = files2Merge.size();
			
		/**
		 * file1:video, file1:audio, file2:video, file2:audio and so on:
		 * example: ffmpeg -i opening.mkv -i episode.mkv -i ending.mkv -filter_complex "[0:v][0:a][1:v][1:a][2:v][2:a]concat=n=3:v=1:a=1" output.mkv
		 */
		for (int i = 0; i < files2Merge.size(); i++) {
			// Input order sets stream indexes: the first file is input 0, the second input 1 and
			// so on, which the filter labels below refer to.
			command.add("-i");
			command.add(files2Merge.get(i));
		}
		
		command.add("-strict");
		command.add("experimental");
		command.add("-filter_complex");

		String complexString = "";
		
		String scaleStr = "";
		if (isOriginalRes == false) {
			scaleStr = "scale=" + _resolution + ",setsar=1:1";
		}
		
		// The spinner text is compared as is, so the audio array entries must read exactly No
		// Audio or Re-encode for those branches.
		boolean isNoAudio = _audioEnc.equals("No Audio"); 
		String concatHelperStr = "";
		// With audio kept and two files, complexString becomes "[0:v][0:a][1:v][1:a]
		// concat=n=2:v=1:a=1"; each input must then have an audio stream for the concat filter to
		// accept it.
		if ( isNoAudio == false ) {
			for (int i = 0; i < files2Merge.size(); i++) {
				if (isOriginalRes == false) {
					complexString += "[" + i + ":v]" + scaleStr + "[v" + i +"]" + ";" ;
					concatHelperStr += "[v" + i +"]"+ "[" + i + ":a]" ;
				} else {
					complexString += "[" + i + ":v]" + "[" + i + ":a]"; 					
				}
			}
			if (isOriginalRes == false) {
				complexString += concatHelperStr + " concat=n=" + files2Merge.size() + ":v=1:a=1";
			} else {
				complexString += " concat=n=" + files2Merge.size() + ":v=1:a=1";
			}
			
		} else {
			// Without audio, two files give "[0:v][1:v] concat=n=2:v=1:a=0", so only video streams
			// are joined.
			for (int i = 0; i < files2Merge.size(); i++) {
				if (isOriginalRes == false) {
					complexString += "[" + i + ":v]" + scaleStr + "[v" + i +"]" + ";" ;
					concatHelperStr += "[v" + i +"]";
				} else {
					complexString += "[" + i + ":v]"; 					
				}
			}
			
			if (isOriginalRes == false) {
				complexString += concatHelperStr + " concat=n=" + files2Merge.size() + ":v=1:a=0";
			} else {
				complexString += " concat=n=" + files2Merge.size() + ":v=1:a=0";
			}
		}
		
		// The filter graph is one argument in the array, so its spaces and brackets need no shell
		// quoting.
		command.add(complexString);
		
		// The input count is stored in Prefs before the later checks, so it is written even when a
		// later check rejects the command.
		Prefs.setNumberOfInputFiles(getApplicationContext(), files2Merge.size());
	
		
		if (files2Merge.size() == 0) {
			String message = "No files to merge,\nPlease add video files to the merge folder";
			String formatedMessage = String.format(message, this.inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		String inputFilePath = files2Merge.get(0).toString();
		
		
		// Only the first selected file is checked for size and extension; a size under 100 bytes
		// is treated as not found.
		long fileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		if (fileSize < 100L) {
			String message = getString(R.string.input_file_not_found_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		} else {
			Prefs.inputFileSize = fileSize;
		}
		
		if (FileUtils.isValidVideoExtension(inputFilePath) == false) {
			String message = getString(R.string.file_video_ext_error_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		/** Audio encoding */ 
		if (_audioEnc.equals("Re-encode")) {
			// Re-encoding fixes audio at 48000 bit/s, two channels and 22050 Hz, while No Audio
			// adds -an, matching the a=0 filter.
			command.add("-ab"); command.add("48000");
			command.add("-ac"); command.add("2");
			command.add("-ar"); command.add("22050");
		} else if (_audioEnc.equals("No Audio")) {
			command.add("-an");
		} else {
			Log.i("ffmpeg4android", "keep original: no audio flags");
		}
		
		/* Resolution, have to be the same*/
		if (isOriginalRes == false) {
			command.add("-s"); command.add(_resolution);
			command.add("-r"); command.add(_fps);
		} else {
			Log.d("ffmpeg4android", "using original resolution");
		}

		/* Bitrate, a manual one in kbit/s of at least 5 */
		if (_bitrate.startsWith("LOW")) {
			command.add("-b"); command.add(Prefs.BITRATE_LOW + "k");
		} else if (_bitrate.startsWith("HIGH")) {
			command.add("-b"); command.add(Prefs.BITRATE_HIGH + "k");
		} else if (_bitrate.startsWith("MANUAL")) {
			_bitrateManual = ((EditText) findViewById(R.id.bitrate_manual_edit)).getText().toString();
			// The up to nine digit pattern keeps parseLong from overflowing and rejects signs or
			// spaces; for example 4 is rejected and 800 becomes -b 800k.
			if (!_bitrateManual.matches("\\d{1,9}") || Long.parseLong(_bitrateManual) < 5) {
				setFileErrorMessage(String.format(getString(R.string.bitrate_invalid_message), _bitrateManual));
				removeDialog(100);
				showDialog(100);
				return null;
			}
			command.add("-b"); command.add(_bitrateManual + "k");
		} else {
			// Any bitrate entry not starting with LOW, HIGH or MANUAL falls back to the default
			// bitrate.
			command.add("-b"); command.add(Prefs.BITRATE_DEFAULT + "k");
		}

		/* Output file name*/
		EditText outputFileName = (EditText)findViewById(R.id.output_file_name_edit_reen);
		outputFile = outputFileName.getText().toString(); 
		// The output path is the last argument; it is added before the checks below, which can
		// still discard the whole command by returning null.
		command.add(_prefs.getOutFolder() + outputFile );
		
		
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		
		// Only the first input is compared with the output path, so ffmpeg never overwrites that
		// input while reading it.
		if (inputFilePath.equals(outputFilePath)) {
			String message = getString(R.string.output_file_input_file_are_the_same);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return null;
		} 
		

		// The output name must end in an mp4 extension and contain no spaces, or a dialog shows
		// and null is returned.
		if (FileUtils.isValidMp4Extension(outputFilePath) == false) {
			String message = getString(R.string.file_video_mp4_error_message);
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		if (FileUtils.isFileContainSpaces(outputFilePath)) {
			String message = getString(R.string.output_file_contains_spaces_message);
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// A full command with two inputs, audio kept and the default bitrate reads: ffmpeg -y -i a
		// -i b -strict experimental -filter_complex graph -b Nk out.
		return command.toArray(new String[command.size()]);
	}
	
	/* 
	 * Shows the selected working folder and output folder in the UI
	 */
	@Override
	public void setInputFolderAndInputFile(String workingFolder, String inputFileName, String outputFolder) {
		// Either folder may be null, which leaves that view as it is; the file name argument is
		// not used here.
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
		super.onCreateOptionsMenu(menu);
		
		//Help, file information, logs, preferences, main menu
		menu.add(0, 26, 0, R.string.menu_help)
			.setIcon(android.R.drawable.ic_menu_help);
		// Each item gets its own group and order, so the items appear in the order help, info,
		// logs, preferences, main menu.
		menu.add(1, 33, 1, R.string.menu_input_file_info)
			.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(2, 35, 2, R.string.show_logs)
		.setIcon(android.R.drawable.ic_menu_view);
		menu.add(3, 36, 3, R.string.menu_prefs)
			.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(8, 5, 8, R.string.menu_menu)
			.setIcon(android.R.drawable.ic_menu_view);
		return true; //true for display menu
	}

	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		Intent intent;
		// Item ids map to actions: 26 help dialog, 33 input file info, 35 logs, 36 preferences, 5
		// main menu.
		switch (item.getItemId()) {
			case 26: showDialog(62); break;	
			case 38: {
				Log.d("ffmpeg4android", "MENU_TOGGLE_ADVANCED_SIMPLE");
				if (Prefs.interfaceSimple == true) {
					Prefs.interfaceSimple = false;
				} else {
					Prefs.interfaceSimple = true;
				}
				startAct(VideoMergeSimpleWiz.class);
				break;
			}
			case 39:
                {
                    final String free_link="http://tips.example/wizard-tips.html";
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    i.setData(Uri.parse(free_link)); 
                    startActivity(i);                 
                    break;
                }
			case 5: {
				Log.d("ffmpeg4android", "main wizards selected.");
				startAct(MainAct.class);
				break;
			}
			case 36: {
				intent = new Intent(this, Prefs.class);
				startActivity(intent);
				break;
			}
	
			case 33: {
				Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");

				/* Get working folder from UI */
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
				inputFolder = workingFolderView.getText().toString();
				
				ArrayList<String> files2Merge = getSelectedFilesPathsArr();
				
				// With no selection, inputFilePath keeps whatever value it already had, and ffmpeg
				// -i still runs on it.
				if (files2Merge != null && files2Merge.size() > 0) {
					inputFilePath = files2Merge.get(0);					
				}
				
				// The info invoke type marks this run as a probe: ffmpeg -i with no output only
				// prints the stream details of the first selected file.
				invokeType = INVOKE_TYPE_INFO;
				commandStr = "ffmpeg -i " + inputFilePath;
				
				runTranscodingBaseSimple();
				break;
			}
			case 35: {
				Log.d("ffmpeg4android", "show logs selected.");
				startAct(ShowFileAct.class);
				break;
			}
			case 4:
				showDialog(0); 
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
	 * Get input file name from the UI 
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
		
	    /* working folder string */
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
		// The folder and file name are trimmed and joined with no separator, so the folder text
		// must already end in a path separator.
		inputFolder = workingFolderView.getText().toString().trim();
		EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
		String inputFileName = inputFileNameEdit.getText().toString().trim();
		inputFilePath = inputFolder + inputFileName;
	}
		
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private ArrayList<String> prepareFileList(String workingFolderPath) {
		
		String[] files;
		ArrayList<String> filesArrRes = new ArrayList<String>();
		// Only the names returned by list() are filtered, so entries with a video extension are
		// kept whether they are files or folders.
		File workingFolder = new File(workingFolderPath);
		
		// list all video files in the working folder
		files = workingFolder.list();
		
		for (int i = 0; i < files.length; i++) {
			if (FileUtils.isValidVideoExtension(files[i])) {
				filesArrRes.add(workingFolderPath + files[i]);
			}
		}
		// sorting the array list: case insensitive - naturally ordered ascending.
		Collections.sort(filesArrRes,String.CASE_INSENSITIVE_ORDER);
		// The list is sorted case-insensitively before logging, so ABC.mp4 comes before b.mp4.
		for (int i = 0; i < filesArrRes.size(); i++) {
			Log.i("ffmpeg4android", "filesArrRes[" + i +"]" + filesArrRes.get(i));
		}
		
		return filesArrRes;
		
	}
	
	
	@Override
	public void handleServiceFinished() {
		Log.i("ffmpeg4android", "VideoMergeWiz handleServiceFinished()");
		super.handleServiceFinished();

		/* Check if ffmpeg transcoding was succeeded */
		boolean transcodingOK = FileUtils.checkIfFileExistAndNotEmpty(_prefs.getOutFolder() + outputFile);
		
		// An output that is missing or empty after the service ends counts as a failed merge, and
		// the hint points at mismatched resolutions.
		if ( transcodingOK == false ) {
			Toast.makeText(this, "Make sure all merged videos are in the same resolution", Toast.LENGTH_LONG).show();
		}
	}
	

	
	public class FPSSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
									long id) {
			
			// Stores the chosen fps text; buildCommand reads it only when the original resolution
			// is not kept.
			_fps = parent.getItemAtPosition(position).toString();
			Log.d("ffmpeg4android","selectedFPS: " + _fps);
			
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}

	public class ResSpinListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
									long id) {
			
			// Stores the chosen size text, used as the scale and -s value when the original
			// resolution is not kept.
			_resolution = parent.getItemAtPosition(position).toString();
			Log.d("ffmpeg4android","selectedRes: " + _resolution);
			
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}
	
	public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
									long id) {
			
			// The stored text drives both the filter graph (a=1 or a=0) and the audio flags in
			// buildCommand.
			_audioEnc = parent.getItemAtPosition(position).toString();
			Log.d("ffmpeg4android","_audioEnc: " + _audioEnc);
			
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}
	
	public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
									long id) {
			
			_bitrate = parent.getItemAtPosition(position).toString();
			
			EditText bitrateEdit = (EditText)findViewById(R.id.bitrate_manual_edit);
			TextView bitrateView = (TextView)findViewById(R.id.bitrate_manual_view);
			Log.d("ffmpeg4android","_bitrate: " + _bitrate);
			// The manual bitrate edit box and its label are shown only for a MANUAL entry, and
			// buildCommand reads the box only in that case.
			if (_bitrate.startsWith("MANUAL")) {
				bitrateEdit.setVisibility(View.VISIBLE);
				bitrateView.setVisibility(View.VISIBLE);
			} else {
				bitrateEdit.setVisibility(View.GONE);
				bitrateView.setVisibility(View.GONE);
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}
}
