/*
 * Builds an activity where the user picks an input video, marks a section by start and end time,
 * and chooses a rotation or flip, a bitrate and an audio mode, then turns those choices into an
 * ffmpeg argument array. The spinner listeners store the chosen labels, or the matching filter
 * text, in the fields below; buildCommand reads them with the on-screen file names and times,
 * checks them, and returns null after showing dialog 100 if any check fails. The video is split
 * into three pieces with the middle one rotated, and the pieces are joined again. onResume copies
 * section times and the file path from the extras of the intent this activity was started with.
 * Play and Share put the output file into the media store and hand its uri to other apps.
 */
package com.pelmetia.vk2.videomerge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore.Video;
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

import com.pelmetia.vk2.videomerge.utils.DateUtils;
import com.pelmetia.vk2.videomerge.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * The activity state comes from two places: the spinner fields here, and the working folder, file
 * name and time views, which are read again on each convert.
 */
public class RotateSectionWiz extends BaseWizard {
	
	private Spinner videoRotationSpinner;
	private Spinner bitrateSpinner;
	private Spinner audioEncSpinner;
	
	/**
	 * None of the shown methods read or write this field.
	 */
	private String compressType = null;
	/**
	 * Read only by calcAspectFromRes, and no shown method assigns it, so it stays null here unless
	 * BaseWizard sets it.
	 */
	private String _resolution = null;
	private String _fps = null;
	private String _aspect = null;
	private String _bitrate = null;
	/**
	 * After a selection this holds ffmpeg filter text such as "vflip" or "null", not the spinner
	 * label, because VideoRotationSpinListener replaces the label.
	 */
	private String _videoRotation = null;
	/**
	 * Filled from the manual bitrate box only when the bitrate label is "MANUAL"; it is used as a
	 * number of kilobits with "k" appended.
	 */
	private String _bitrateManual = null;
	private String _videoSpeedManual = null;
	/**
	 * Holds the raw audio spinner label; buildCommand compares it with "Re-encode" and "No Audio",
	 * and any other label keeps the original audio.
	 */
	private String _audioEnc = null;

	/**
	 * Maps a "WxH" resolution to an aspect label by checking width over height against narrow
	 * ranges; for example 1920x1080 gives 1.777…, which falls in (1.77, 1.78) and yields "16:9".
	 * Any ratio outside the ranges falls back to "16:9", and a string without an "x" leaves
	 * _aspect unchanged.
	 */
	private void calcAspectFromRes() {
		if (_resolution != null) {
			String [] strs = _resolution.split("x");
			
			if (strs != null && strs.length > 1) {
				int x = Integer.parseInt(strs[0]);
				int y = Integer.parseInt(strs[1]);
				// Casting to float first keeps the fraction; integer division of 1920 by 1080
				// would give 1 and match no range.
				float f = (float) x / y;
				Log.d("ffmpeg4android", "aspect float: " + f);
				
				if ((f > 1.77) && (f < 1.78)) {
					_aspect = "16:9";
				} else if ((f > 0.55) && (f < 0.57)) {
					_aspect = "9:16";
				} else if ((f > 0.74) && (f < 0.76)) {
					_aspect = "3:4";
				} else if ((f > 1.33) && (f < 1.34)) {
					_aspect = "4:3";
				} else if ((f > 1.54) && (f < 1.56)) {
					_aspect = "14:9";
				} else if ((f > 0.63) && (f < 0.65)) {
					_aspect = "9:14";
				} else {
					Log.w("ffmpeg4android", "Aspect unknown, setting default");
					_aspect = "16:9";
				}
			
				Log.d("ffmpeg4android", "aspect : " + _aspect);
			}
		}

	}
	
	/**
	 * Refuses to open while a transcode runs, checked through the static Prefs flag; otherwise it
	 * wires every button and spinner of the layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_prefs = new Prefs(); 
		_prefs.setContext(this);
		
		// finish() followed by return stops any layout from being inflated, so none of the view
		// lookups below run for a rejected start.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			finish();
			return;
		} else {
		
		setContentView(R.layout.rotate_section_wiz);
		
		Button curvSelectButtonStartTime = (Button) findViewById(R.id.curves_select_button_start_time);
		curvSelectButtonStartTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	callPrevAct();
            }	
		});
		
		Button curvSelectButtonDurationTime = (Button) findViewById(R.id.curves_select_button_duration_time);
		curvSelectButtonDurationTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	callPrevAct();
            }	
		});
		
		TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_comps);
		outputFolderView.setText(_prefs.getOutFolder());
		
		TextView t = (TextView)findViewById(R.id.working_folder_view_reen);
		t.setText(demoVideoFolder);
		// Makes sure inputFolder is non-null before it is concatenated into inputFilePath below.
		if (inputFolder == null) {	
			inputFolder = demoVideoFolder;
			Log.d("ffmpeg4android", "Setting input folder from default");
		} else {
			Log.d("ffmpeg4android", "OnCreate Setting inputFolder: " + inputFolder);
		}

		// This default path joins the folder with a fixed resource string; buildCommand later
		// rebuilds the path from the folder view and the file-name box.
		inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
			
		selectButton = (Button) findViewById(R.id.select_button_reen);
		selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	    			// 1. Select a folder
					// Create a new Intent for choose folder interaction
            		Log.d("ffmpeg4android","==============================Select button is clicked");
            		
        			// Prefs chooses between the system picker (ACTION_PICK under
        			// PICK_REQUEST_CODE) and the bundled file chooser (request code 0).
        			boolean isAndroidPicker = Prefs.isAndroidSelector(RotateSectionWiz.this);
        			
        			Log.d("ffmpeg4android","isAndroidPicker: " + isAndroidPicker);
        				
        			if (isAndroidPicker) {
        				Intent intent = new Intent();
        				
        				intent.setAction(Intent.ACTION_PICK);
        				
        				Uri startDir = Uri.fromFile(new File("/sdcard"));
						intent.setDataAndType(startDir, "video/*");
        	  		
        				startActivityForResult(intent, PICK_REQUEST_CODE);
        			} else {
        				//Create a new Intent for use with the file chooser
            			Intent intent = new Intent(RotateSectionWiz.this, FileChooserActivity.class);
 
            			//Get the path of the previous chosen file
            			String pickPath = Prefs.getLastPickPath(RotateSectionWiz.this);
            			//If this is the first time or you're using "Android Choose", it will return null.
            			if(pickPath==null) pickPath = inputFolder;

            			Log.d("ffmpeg4android","pickPath: " + pickPath);
            			// The chooser opens at the last picked path, or at the working folder on
            			// first use.
            			intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
            			// The regex is case-insensitive and dot-all ((?si)) and accepts names that
            			// end in one of the listed video extensions, so "CLIP.MP4" matches as well
            			// as "clip.mp4".
            			intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
            			// Start the FileChooserActivity with a code to know when you're back
            			startActivityForResult(intent, 0);
        			}

            }
		});
			
		Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
		selectButtonOutputFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// 1. Select a folder
					// Create a new Intent for choose folder interaction
            		Log.d("ffmpeg4android","Select output folder button is clicked");
            		// The output folder chooser always starts at sdcardRootPath, not at the last
            		// pick.
            		Intent intent = new Intent(RotateSectionWiz.this, FileChooserActivity.class);
 
            		// Set the initial directory to be the sdcard
            		String pickPath = sdcardRootPath;
            		Log.d("ffmpeg4android","pickPath: " + pickPath);
            		intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
         	    	// Only show directories
         	    	intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
         	    	// Both this folder chooser and the input file chooser use request code 0; the
         	    	// only difference set here is this static flag.
         	    	Prefs.isFolderSelection = true;
            		// Start the FileChooserActivity with a code to know when you're back
            		startActivityForResult(intent, 0);
			}

		});
	    	
		convertButton = (Button) findViewById(R.id.convert_button_reen);
		convertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// buildCommand shows its own error dialog before it returns null, so this handler
            	// only switches the button state; disabling it on success stops a second run from
            	// starting while one is in progress.
            	commandStringArr = buildCommand();
            	if (commandStringArr == null){
            		Log.i("ffmpeg4android", "Not invoking, command illigal");
            		convertButton.setEnabled(true);
            	} else {
            		convertButton.setEnabled(false);
            		runTranscodingBase();
            	}
            }
		 });
			
		playButton = (Button) findViewById(R.id.play_button_reen);
		playButton.setOnClickListener(new View.OnClickListener() {
       		 public void onClick(View v) {
        		String outputFileURL = _prefs.getOutFolder()+outputFile;
        		
        		Log.d("ffmpeg4android","Play button is clicked, playing: " + outputFileURL);
				
				// The row gives the output a title, the add time in seconds (milliseconds divided
				// by 1000), an mp4 mime type and its file path.
				ContentValues content = new ContentValues( 4 );
                content.put( Video.VideoColumns.TITLE, outputFile);
                content.put(Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                content.put(Video.Media.MIME_TYPE, "video/mp4");
                content.put( Video.Media.DATA, outputFileURL);
                ContentResolver resolver = getContentResolver();
                Uri uri;
                // When the insert returns a row, its content uri is what the player is given.
                uri = resolver.insert( Video.Media.EXTERNAL_CONTENT_URI, content );
                Log.d("ffmpeg4android", "content uri: " + uri);
                
                if (uri == null) {
    	    		// The insert can return null (seen since android 4.3),
    				// so look up the existing content uri of the file instead.
                	
    				Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
    				
    				// The file path is looked up among the existing media rows; if it is not
    				// found, uri stays null.
    				String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
    				if (cUri != null) {
    					uri = Uri.parse(cUri);
    					Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
    				}
    	    	}
                
        		Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Prefs.isAndroidVersionKitkatOrAbove() || uri == null)  {
                	// fall back to a plain file uri
                	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + Prefs.isAndroidVersionKitkatOrAbove());
                	uri = Uri.parse("file://" + outputFileURL);
                	Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);

                }
                
        		intent.setDataAndType(uri, "video/mp4");
        		startActivity(intent);
       		 }	
    		});
			
		// Play and share start disabled; BaseWizard enables them once a run leaves an output.
		playButton.setEnabled(false);
		
		shareButton = (Button) findViewById(R.id.share_button_comp);
		shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d("ffmpeg4android","Share button is clicked");
				// The same output path as Play: the output folder from Prefs joined with the file
				// name that buildCommand last read.
				String outputFileURL = _prefs.getOutFolder()+outputFile;
				
				Log.d("ffmpeg4android","outputFileURL: " + outputFileURL);
								
				// Insert it into the database
                ContentValues content = new ContentValues( 4 );
                content.put( Video.VideoColumns.TITLE, outputFile);
                content.put(Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                content.put(Video.Media.MIME_TYPE, "video/mp4");
                content.put( Video.Media.DATA, outputFileURL);
                ContentResolver resolver = getContentResolver();
                Uri uri;
                // The same insert-and-look-up steps as Play, but here the content uri is kept on
                // every Android version.
                uri = resolver.insert( Video.Media.EXTERNAL_CONTENT_URI, content );
                Log.d("ffmpeg4android", "content uri: " + uri);
                
                if (uri == null) {
    	    		// The insert can return null (seen since android 4.3),
    				// so look up the existing content uri of the file instead.
                	
    				Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
    				
    				String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
    				if (cUri != null) {
    					uri = Uri.parse(cUri);
    					Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
    				}
    	    	}
                
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                
                // If both lookups failed, the path is shared as a file uri.
                if (uri == null) {
                	Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
                	uri = Uri.parse("file://" + outputFileURL);
                }
                
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, "Share using"));

            }
		 });
		
		shareButton.setEnabled(false);
				
		audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
		
		// The labels in each of the three spinner arrays must match the strings the listeners and
		// buildCommand compare against, or selections fall to the default branches.
		ArrayAdapter<CharSequence> aeAdapter = ArrayAdapter.createFromResource(
				this, R.array.audio_encoding_spinner_video_speed, android.R.layout.simple_spinner_item);
		
		aeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		audioEncSpinner.setAdapter(aeAdapter);
		audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
		
		videoRotationSpinner = (Spinner) findViewById(R.id.video_rotation_spinner_comp);
		
		// Labels from this array are turned into filter text by VideoRotationSpinListener.
		ArrayAdapter<CharSequence> rotationAdapter = ArrayAdapter.createFromResource(
				this, R.array.rot_array_section, android.R.layout.simple_spinner_item);
		
		rotationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		videoRotationSpinner.setAdapter(rotationAdapter);
		videoRotationSpinner.setOnItemSelectedListener(new VideoRotationSpinListener());
		
		bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_comp);
		
		// BitrateSpinListener uses this array's labels and shows the manual box only for labels
		// that start with "MANUAL".
		ArrayAdapter<CharSequence> bitRateAdapter = ArrayAdapter.createFromResource(
				this, R.array.bitrate_array, android.R.layout.simple_spinner_item);

		
		bitRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		bitrateSpinner.setAdapter(bitRateAdapter);
		bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());   
        
        // inputFolder is never null here because of the default set above, so the working folder
        // view ends up showing it.
        if (inputFolder != null) {
        	t = (TextView)findViewById(R.id.working_folder_view_reen);
        	t.setText(inputFolder);
        } 
	  }
		
	}
	
	/**
	 * Checks the manual fields, then adds to the list in order: the input, the filter graph, the
	 * bitrate, the audio flags, the codec and the output, with file checks in between. A typical
	 * result is: ffmpeg -y -i <in> -strict experimental -filter_complex <graph> -map [outv] -map
	 * [outa] -b 800k -vcodec mpeg4 <out>. Any failed check sets the message, rebuilds dialog 100
	 * and returns null, and the half-built list is dropped.
	 */
	private String[] buildCommand() {
		
		// The manual bitrate must parse as a long of at least 5: "800" passes, while "4", "" and
		// "8k" all fail.
		if (_bitrate.equals("MANUAL")) {
			EditText bitrateEdit = (EditText) findViewById(R.id.bitrate_manual_edit);
			_bitrateManual = bitrateEdit.getText().toString();
			Log.d("ffmpeg4android","====== _bitrateManual: " + _bitrateManual);
			boolean validBitrate = true;
			
			try {
				long bitRate = Long.parseLong(_bitrateManual);
				if (bitRate >= 5) {
					validBitrate = true;
				} else {
					validBitrate = false;
				}
			} catch (NumberFormatException e) {
				validBitrate = false;
			}
			
			if (!validBitrate) {
				String message = getString(R.string.bitrate_invalid_message);
				String formatedMessage = String.format(message, _bitrateManual);
				
				setFileErrorMessage(formatedMessage);

				// removeDialog before showDialog forces the dialog to be rebuilt, so it shows the
				// message just set and not one kept from an earlier error.
				removeDialog(100);
				showDialog(100);

				return null;
			}
		}
		
		// The manual speed must parse as a float strictly between 0 and 5: "0.5" passes, while
		// "0", "5" and "abc" fail.
		if (_videoRotation.equals("MANUAL")) {
			EditText videoSpeedEdit = (EditText) findViewById(R.id.video_speed_manual_edit);
			_videoSpeedManual = videoSpeedEdit.getText().toString();
			Log.d("ffmpeg4android","====== _videoSpeedManual: " + _videoSpeedManual);

			boolean validVideoSpeed = false;

			try {
				float speed = Float.parseFloat(_videoSpeedManual);
				if ((speed < 5) && (speed > 0)) {
					validVideoSpeed = true;
				} 
			} catch (NumberFormatException e) {}

			if (!validVideoSpeed) {
				String message = getString(R.string.video_speed_invalid_message);
				String formatedMessage = String.format(message, _videoSpeedManual);

				setFileErrorMessage(formatedMessage);

				removeDialog(100);
				showDialog(100);

				return null;
			}
		}
		
		// -y lets ffmpeg overwrite an existing output file without asking.
		ArrayList command = new ArrayList();
		command.add("ffmpeg");
command.add("-y");


command.add("-i");
		
		// The folder is read again from the view, so a folder picked since onCreate is the one
		// used.
		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
		inputFolder = workingFolderView.getText().toString();
		
		EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_reen);
		// The input path is the folder text joined with the file name with no separator added, so
		// the folder text must end with a separator.
		command.add(inputFolder+inputFileName.getText().toString());
command.add("-strict");
command.add("experimental");
				
		// These defaults stay in place only when parsing fails, giving a section from second 1 to
		// second 2.
		long startTime = 1;
		long endTime = 2; 
		
		
		EditText startTimeEdit = (EditText) findViewById(R.id.curves_start_time_edit);
		EditText endTimeEdit = (EditText) findViewById(R.id.curves_end_time_edit);
		
		String start = startTimeEdit.getText().toString().trim();
		String end = endTimeEdit.getText().toString().trim(); 
		
		try {
			startTime = DateUtils.getTimeInSecs(start);
			 
			// A start of 0 is moved to 1, so the first trim piece never has zero length.
			if (startTime == 0) {
				Log.w("ffmpeg4android", "start time is 0, fixing to 1 to avoid crash");
				startTime = 1;
			}
			endTime = DateUtils.getTimeInSecs(end);
			
			// Equal times would make an empty middle piece; for example 5 and 5 become 5 and 6. An
			// end before the start is not adjusted.
			if (startTime == endTime) {
				Log.w("ffmpeg4android", "start time = end time, fixing by adding 1 to endtime");
				endTime++;
			}
		} catch (ParseException e) {
			String error = "failed to get start/end from: " + start + " " + end + " using default";
			Log.e("ffmpeg4android", error);
		}
		
		// The choice of graph must match the audio flags added below: with "No Audio" only the
		// video stream is mapped and -an is added.
		boolean isNoAudio = (_audioEnc.equals("No Audio"));

		if (isNoAudio) {
			buildComplexFilterNoAudio(command, startTime, endTime);
		} else {
			buildComplexFilter(command, startTime, endTime);
		}
		
		
		// The file checks run on the same folder and name text that went into the -i argument.
		String inputFilePath = inputFolder+ inputFileName.getText().toString();
		
        long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
        
		// Files that report a size under 100 bytes are rejected as missing or empty.
		if (size < 100) {
			
			String message = getString(R.string.input_file_not_found_message);
			String formatedMessage = String.format(message, inputFilePath);

			setFileErrorMessage(formatedMessage);

			removeDialog(100);
			showDialog(100);
			
			return null;
		}
		 
		// The checked size is stored in a static Prefs field, where it stays after this activity
		// is gone.
		Prefs.inputFileSize = size;

		if (!FileUtils.isValidVideoExtension(inputFilePath)) {
			String message = getString(R.string.file_video_ext_error_message);
			String formatedMessage = String.format(message, inputFilePath);
			
			setFileErrorMessage(formatedMessage);
			
			removeDialog(100);
			showDialog(100);
			
			return null;
		}

		if (FileUtils.isFileContainSpaces(inputFilePath)) {
			String message = getString(R.string.input_file_contains_spaces_message);
			String formatedMessage = String.format(message, inputFilePath);
			
			setFileErrorMessage(formatedMessage);
			
			removeDialog(100);
			showDialog(100);
			
			return null;
		}

	
		// Prefix matching lets labels such as "DEFAULT ..." or "HIGH ..." carry extra text; a
		// label that matches none of the prefixes gets the default bitrate.
		if (_bitrate.startsWith("DEFAULT")) {
			command.add("-b");
			command.add(Prefs.BITRATE_DEFAULT + "k");
		} else if (_bitrate.startsWith("LOW")) {
			command.add("-b");
			command.add(Prefs.BITRATE_LOW + "k");
		} else if (_bitrate.startsWith("HIGH")) {
			command.add("-b");
			command.add(Prefs.BITRATE_HIGH + "k");
		} else if (_bitrate.startsWith("MANUAL")) {
			command.add("-b");
			// A manual value of "800" becomes "800k".
			command.add(_bitrateManual + "k");
		} else {
			Log.w("ffmpeg4android", "can't find bitrate...using default");
			// default values
			command.add("-b");
			command.add(Prefs.BITRATE_DEFAULT + "k");
		}
		
		// Re-encoding sets fixed audio values: bitrate 48000, 2 channels and a 22050 Hz sample
		// rate.
		if (_audioEnc.equals("Re-encode")) {
			//-ab Integer Select output audio bitrate 
			//-ac Integer Set number of audio channels 
			//-ar Integer  Select audio rate 
			command.add("-ab");
			command.add("48000");
			command.add("-ac");
			command.add("2");
			command.add("-ar");
			command.add("22050");
		} else if (_audioEnc.equals("No Audio")) {
			//-an (output) Disable audio
			command.add("-an");
		} else {
			Log.i("ffmpeg4android", "keep original audio: no audio flags");
		}
		
		
		// The video is always encoded with the mpeg4 codec, whatever the input codec is.
		command.add("-vcodec");
		command.add("mpeg4");
		
		EditText outputFileName = (EditText) findViewById(R.id.output_file_name_edit_reen);
		
		// outputFile is a field, so Play and Share later use the name from the last convert
		// attempt, even one that failed below.
		outputFile = outputFileName.getText().toString();
		
		// The output path is added before it is checked; if a check fails, the whole list is
		// dropped.
		command.add(_prefs.getOutFolder()+ outputFile);
		
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		
		// The paths are compared as strings, so two different spellings of the same file are not
		// caught here.
		if (inputFilePath.equals(outputFilePath)) {
			String message = getString(R.string.output_file_input_file_are_the_same);
			setFileErrorMessage(message);
			
			removeDialog(100);
			showDialog(100);
			
			return null;
		}
			
		if (!FileUtils.isValidMp4Extension(outputFilePath)) {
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
        
		// The raw ArrayList is copied into a String array of exactly its size.
		return (String[]) command.toArray(new String[command.size()]);
	}
	
	
	// start and end times in seconds units
	private void buildComplexFilter(ArrayList command, long startTime, long endTime) {
		
		// Cuts the video and audio into three pieces at startTime and endTime (in seconds),
		// applies the rotation filter text to the middle video piece, and joins the pieces back
		// into [outv] and [outa].
		command.add("-filter_complex");
		
		// For start 10 and end 20 this gives trim=0:10, trim=10:20 and trim=start=20, and likewise
		// for audio. setpts/asetpts=PTS-STARTPTS restart each later piece's timestamps at zero
		// before concat. The middle audio piece is labelled [rotatea] and is not filtered, so the
		// audio plays on unchanged.
		String complex="[0:v]trim=0:" + startTime + "[v1];" +
		"[0:a]atrim=0:" + startTime + "[a1];" + 
		"[0:v]trim=" + startTime + ":" + endTime + ",setpts=PTS-STARTPTS[v2];" +
		"[0:a]atrim=" + startTime + ":" + endTime + ",asetpts=PTS-STARTPTS[rotatea];" +
		"[0:v]trim=start=" + endTime + ",setpts=PTS-STARTPTS[v3];" +
		"[0:a]atrim=start=" + endTime + ",asetpts=PTS-STARTPTS[a3];" +
		"[v2]" + this._videoRotation + "[rotatev];" +
		"[v1][rotatev][v3]concat=n=3:v=1:a=0[outv];" +
		"[a1][rotatea][a3]concat=n=3:v=0:a=1[outa]";

			
		// The graph is one argument, so its semicolons and brackets reach ffmpeg as they are,
		// without being split.
		command.add(complex);
		// Mapping the two concat outputs makes them the only streams written to the output.
		command.add("-map");
		command.add("[outv]");
		command.add("-map");
		command.add("[outa]");
	}
	
	/**
	 * The video-only form of the graph: the same three trims and the same middle filter, with only
	 * [outv] mapped. Audio is dropped by the -an flag buildCommand adds.
	 */
	private void buildComplexFilterNoAudio(ArrayList command, long startTime, long endTime) {
		command.add("-filter_complex");
		
		// Unlike the audio graph, the first piece here also resets its timestamps with setpts.
		String complex="[0:v]trim=0:" + startTime + ",setpts=PTS-STARTPTS[v1];" +
		"[0:v]trim=" + startTime + ":" + endTime + ",setpts=PTS-STARTPTS[v2];" + 
		"[0:v]trim=start=" + endTime + ",setpts=PTS-STARTPTS[v3];" +
		"[v2]" + this._videoRotation + "[slowv];" +
		"[v1][slowv][v3]concat=n=3:v=1:a=0[outv]";
	
		command.add(complex);
		command.add("-map");
		command.add("[outv]");
	}
	
	// begin general funcs used by base ////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void setInputFolderAndInputFile(String workingFolder, String inputFileName, String outputFolder) {
		// Each view is updated only when its argument is non-null, so onResume can pass null for
		// the output folder and keep the current one.
		if (outputFolder != null) {
			TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_comps);
			outputFolderView.setText(outputFolder);
		}
		if (workingFolder != null) {
			TextView t = (TextView)findViewById(R.id.working_folder_view_reen);
			t.setText(workingFolder);
		}
		if (inputFileName != null) {
			EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
			inputFileNameEdit.setText(inputFileName);
		}
		
		EditText outputFileNameEdit = (EditText) findViewById(R.id.output_file_name_edit_reen);
		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
		
		// The output name is the text before the first dot plus ".mp4": "clip.v2.avi" gives
		// "clip.mp4", and an empty name or ".avi" gives ".mp4".
		String[] fileName = inputFileNameEdit.getText().toString().split("\\.");
		String outputFileNameNoExt = fileName[0];

		Log.d("ffmpeg4android","setting output file name: " + outputFileNameNoExt);
		
		outputFileNameEdit.setText(outputFileNameNoExt+"."+"mp4");
	}
	
	/**
	 * Adds five items under ids 61, 33, 35, 36 and 5; the ids must match the cases in
	 * onMenuItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// create menu
		menu.add(0, 61, 0, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(2, 35, 2, R.string.show_logs).setIcon(
				android.R.drawable.ic_menu_view);
		menu.add(3, 36, 3, R.string.menu_prefs).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(8, 5, 8, R.string.menu_menu).setIcon(
				android.R.drawable.ic_menu_view);
		return true;
	}
	
	/**
	 * Dispatches on the item id and always returns true, even for ids that match no case.
	 */
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case 4:
			showDialog(0);
			break;
		case 61:
			showDialog(60);
			break;
		case 5:
			Log.d("ffmpeg4android","main wizards selected.");
			startAct(MainAct.class);
			break;
		// The file info run reads the folder and name from the screen in the same way as
		// buildCommand, and the result is marked as an info run rather than a transcode.
		case 33:
			Log.d("ffmpeg4android","MENU_SHOW_FILE_INFO selected.");
			TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
			inputFolder = workingFolderView.getText().toString();
			
			EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_reen);
			inputFilePath = inputFolder + inputFileName.getText().toString();
					
			invokeType = INVOKE_TYPE_INFO;
			// The file info command is a single string without an output file; it goes through the
			// simple runner, not the array used for converts.
			commandStr = "ffmpeg -i " + inputFilePath;
			runTranscodingBaseSimple();
			break;
		case 35:
			Log.d("ffmpeg4android","show logs selected.");
			startAct(ShowFileAct.class);
			break;
		case 36:

			startActivity(new Intent(this, Prefs.class));
			break;
		// Switches the static simple/advanced flag and starts this wizard again so the layout is
		// built anew.
		case 38:
			Log.d("ffmpeg4android","MENU_TOGGLE_ADVANCED_SIMPLE");
			if (Prefs.interfaceSimple) {
				Prefs.interfaceSimple = false;
			} else {
				Prefs.interfaceSimple = true;
			}
			startAct(RotateSectionWiz.class);
			break;
		case 39:
			String url = "http://videokit-blog.example/2012/09/videokit-wizard-and-apps-tips-and-tricks.html";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			break;
		
		default:
			break;
		}

		return true;
	}
	
	/**
	 * Starts the given activity without finishing this one, so Back returns here.
	 */
	@Override
	public void startAct(Class act) {
		Intent myIntent = new Intent(this, act);
		Log.d("ffmpeg4android","Starting act:" + act);
		startActivity(myIntent);
	}
		
	/**
	 * Unlike buildCommand, this trims spaces from both the folder and the file name before joining
	 * them.
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
		TextView t = (TextView)findViewById(R.id.working_folder_view_reen);
		inputFolder = t.getText().toString().trim();
		
		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
		String inputFileName = inputFileNameEdit.getText().toString().trim();
		inputFilePath = inputFolder+inputFileName;
	}
	
	/**
	 * Opens the preview player for the current input; the callerAct extra tells the player which
	 * wizard opened it.
	 */
	private void callPrevAct() {
		getInputFilePathAndWorkingFolderFromUI();
		
		Log.d("ffmpeg4android","starting preview.");
		Intent intent = new Intent(RotateSectionWiz.this, VideoplayerActivity.class);
		intent.putExtra("inputFilePath", inputFilePath);
		intent.putExtra("inputFolder", inputFolder);
        intent.putExtra("callerAct", "rotate_section");
		startActivity(intent);
	}
	
	// Reads the section times and the input file back from the preview intent
	@Override
	protected void onResume() {
		// Reads the extras only when the activity was started with startTimeStr or endTimeStr;
		// starts without either time keep what the screen already shows.
		super.onResume();
		Log.d("ffmpeg4android","main onResume()");
		
		// If only one time is supplied, the other falls back to these values, giving a section
		// from 0 to 1 second.
		String startTimeStr = "00:00:00";
		String endTimeStr = "00:00:01";

		if (getIntent() != null && getIntent().getExtras() != null) {
			
			if (getIntent().getExtras().getString("startTimeStr") == null &&
				getIntent().getExtras().getString("endTimeStr") == null) {
				Log.i("ffmpeg4android", "both times are null, probably internal picker");
			} else {
			
				if (getIntent().getExtras().getString("startTimeStr") != null) {
					startTimeStr = getIntent().getExtras().getString("startTimeStr");
				} else {
					Log.w("ffmpeg4android", "startTimeStr is null, using default");
				}

				if (getIntent().getExtras().getString("endTimeStr") != null) {
					endTimeStr = getIntent().getExtras().getString("endTimeStr");
				} else {
					Log.w("ffmpeg4android", "endTimeStr is null, using default");
				}

				Log.d("ffmpeg4android","startTimeStr: " + startTimeStr + " endTimeStr: " + endTimeStr);

				EditText curvesStartTimeEdit = (EditText) findViewById(R.id.curves_start_time_edit);
				curvesStartTimeEdit.setText(startTimeStr);

				EditText curvesEndTimeEdit = (EditText) findViewById(R.id.curves_end_time_edit);
				curvesEndTimeEdit.setText(endTimeStr);

				// input file folder
				if (getIntent().getExtras().getString("inputFolder") != null) {
					// If an extra is missing, the value from before is kept and only a warning is
					// logged.
					inputFolder = getIntent().getExtras().getString("inputFolder");
				} else {
					Log.w("ffmpeg4android", "workingFolder is null after preview");
				}

				if (getIntent().getExtras().getString("inputFilePath") != null) {
					inputFilePath = getIntent().getExtras().getString("inputFilePath");
				} else {
					Log.w("ffmpeg4android", "intputFilePath is null after preview");
				}

				// input file name only
				String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
				Log.d("ffmpeg4android", "getting folders from intent: inputFolder: " + inputFolder + " inputFileName: " + inputFileName);

				// The file name is split from the path and passed with the folder; null keeps the
				// output folder view as it is, while the output file name is still reset from the
				// input name.
				this.setInputFolderAndInputFile(inputFolder, inputFileName, null);
				// The extras are applied once, so a later resume keeps what the user picks or types.
				setIntent(new Intent());
			}
		}	
	}
	
	// end general funcs used by base ////////////////////////////////////////////////////////////////////////////////////////////////////

	///////////////////////////// SPINNERS
	public class VideoRotationSpinListener implements AdapterView.OnItemSelectedListener {
	    
		/**
		 * The stored value is placed between "[v2]" and the output label in the filter graph, so
		 * it must be valid ffmpeg filter text; "null" passes the frames through.
		 */
		public void onItemSelected(AdapterView<?> parent, View view,  int pos, long id) {
	        _videoRotation = parent.getItemAtPosition(pos).toString();
	        
	        Log.d("ffmpeg4android","selectedRot: " + _videoRotation);
	        
	        // Each spinner label is mapped to the filter text placed in the middle piece.
	        // Transpose values 0 to 3 choose the direction and flip. scale=ih:iw swaps the
	        // dimensions first, and setsar=1:1 keeps square pixels. No rotation is ffmpeg's
	        // pass-through filter null.
	        if (_videoRotation.equals("0")) {
	        	_videoRotation = "null";
	        } else if (_videoRotation.equals("No Rotation")) {
	        	_videoRotation = "null";
	        } else if (_videoRotation.equals("90 CCW Vertical Flip")){
	        	_videoRotation = "scale=ih:iw,transpose=0,setsar=1:1";
	        } else if (_videoRotation.equals("90 CW (Stretch)")){
	        	_videoRotation = "scale=ih:iw,transpose=1,setsar=1:1";
	        } else if (_videoRotation.equals("90 CCW (Stretch)")){
	        	_videoRotation = "scale=ih:iw,transpose=2,setsar=1:1";
	        } else if (_videoRotation.equals("90 CW Vertical Flip")){
	        	_videoRotation = "scale=ih:iw,transpose=3,setsar=1:1";
	        } else if (_videoRotation.equals("180 Vertical Flip")){
	        	_videoRotation = "vflip";
	        } else if (_videoRotation.equals("180 Horizontal Flip")){
	        	_videoRotation = "hflip";
	        } else {
	        	Log.d("ffmpeg4android","selectedRot not allowed, setting to default (no rotation) ");
	        	_videoRotation = "null";
	        }
	        
	        Log.d("ffmpeg4android","selectedRot updated: " + _videoRotation);
	    }
	    
		public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {
	    
		public void onItemSelected(AdapterView<?> parent, View view,  int pos, long id) {
	        // The label is kept as it is and only compared in buildCommand, so a change to the
	        // spinner array text changes which audio branch is taken.
	        _audioEnc = parent.getItemAtPosition(pos).toString();
	        Log.d("ffmpeg4android","_audioEnc: " + _audioEnc);
	    }
	    
		public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {
	    
		/**
		 * Shows the manual bitrate box and its label only for labels that start with "MANUAL" and
		 * hides them otherwise, so hidden text is not read unless the label is exactly "MANUAL".
		 */
		public void onItemSelected(AdapterView<?> parent, View view,  int pos, long id) {
	        _bitrate = parent.getItemAtPosition(pos).toString();
	        
	        EditText bitrateEdit = (EditText) findViewById(R.id.bitrate_manual_edit);
	        TextView bitrateView = (TextView) findViewById(R.id.bitrate_manual_view);
	 
	        Log.d("ffmpeg4android","_bitrate: " + _bitrate);
	        
	        if (_bitrate.startsWith("MANUAL")) {
	        	bitrateEdit.setVisibility(View.VISIBLE);
	        	bitrateView.setVisibility(View.VISIBLE);
	        } else {
	        	bitrateEdit.setVisibility(View.GONE);
	        	bitrateView.setVisibility(View.GONE);
	        }
	 
	        // The aspect is worked out again on each bitrate change; with _resolution null this
	        // does nothing.
	        calcAspectFromRes();
	        
	    }
	    
		public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	
}
