/*
 * Runs an Android screen that removes a time span from a video. The user picks an input file, sets
 * start and end times (which can also arrive as intent extras read in onResume), and chooses
 * bitrate and audio handling. On convert, buildCommand reads the UI fields and the spinner labels
 * stored in _bitrate and _audioEnc. It builds an ffmpeg filter_complex graph that keeps the parts
 * before the start and after the end and concatenates them, validates the input and output paths,
 * and returns null after showing dialog 100 for any bad value. A non-null array goes to
 * commandStringArr and the inherited runTranscodingBase; play and share register the output in
 * MediaStore and fall back to a file URI when needed.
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

import com.pelmetia.vk2.videomerge.utils.DateUtils;
import com.pelmetia.vk2.videomerge.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Cut-out wizard activity: removes the part between a start and an end time from a video.
 *
 */
public class CutOutWiz extends BaseWizard {
	private static boolean _isTimeSel = false;
    private Spinner videoSpeedSpinner;
	private Spinner audioEncSpinner;
	private Spinner bitrateSpinner;
	private String compressType = null;
	/**
	 * Expected as WIDTHxHEIGHT, for example 1280x720; read by calcAspectFromRes.
	 */
	private String _resolution = null;
	private String _fps = null;
	/**
	 * Set by calcAspectFromRes to one of six ratio strings, or to 16:9 when the ratio matches none
	 * of them.
	 */
	private String _aspect = null;
	/**
	 * Spinner label chosen in BitrateSpinListener; buildCommand calls equals and startsWith on it,
	 * so a selection must have been delivered before convert is pressed.
	 */
	private String _bitrate = null;
	private String _videoSpeed = null;
	/**
	 * Raw text of the manual bitrate field, copied in buildCommand and, when valid, emitted after
	 * -b with a k suffix.
	 */
	private String _bitrateManual = null;
	private String _videoSpeedManual = null;
	
	/**
	 * Spinner label set by AudioEncSpinListener; buildCommand compares it exactly with No Audio
	 * and Re-encode, and any other label keeps the source audio.
	 */
	private String _audioEnc = null;     


	/**
	 * Calculates the aspect string from the _resolution field (WIDTHxHEIGHT).
	 */
	private void calcAspectFromRes() {

		// Worked values: 1280x720 gives 1.777..., which falls in (1.77, 1.78) and maps to 16:9;
		// 640x480 gives 1.333... and maps to 4:3; 720x1280 gives 0.5625 and maps to 9:16.
		if (_resolution != null) {
			String[] strs = _resolution.split("x");
			// A string without an x, such as 1280, splits into one element and leaves _aspect
			// unchanged.
			if (strs != null && strs.length > 1) {
				// Non-numeric parts make Integer.parseInt throw NumberFormatException, which this
				// method does not catch.
				int x = Integer.parseInt(strs[0]);
				int y = Integer.parseInt(strs[1]);
				// The cast makes the division fractional; with a height of 0 the float result is
				// infinity or NaN, which matches no band and reaches the 16:9 default.
				float ratio = (float) x / y;
				
				Log.d("ffmpeg4android", "aspect float: " + ratio);
				
				// Each band is an open interval around the decimal ratio, so a value lying exactly
				// on an edge, such as 1.78, matches none of them.
				if (ratio > 1.77 && ratio < 1.78) {
					_aspect = "16:9";
				} else if (ratio > 0.55 && ratio < 0.57) {
					_aspect = "9:16";
				} else if (ratio > 0.74 && ratio < 0.76) {
					_aspect = "3:4";
				} else if (ratio > 1.33 && ratio < 1.34) {
					_aspect = "4:3";
				} else if (ratio > 1.54 && ratio < 1.56) {
					_aspect = "14:9";
				} else if (ratio > 0.63 && ratio < 0.65) {
					_aspect = "9:14";
				} else {
					Log.w("ffmpeg4android", "Aspect unknown, setting default");
					_aspect = "16:9";
				}
				Log.d("ffmpeg4android", "aspect : " + _aspect);
			} 
		}
	}
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	_prefs = new Prefs();
    	_prefs.setContext(this);
    	// The static transcodingIsRunning flag is shared across activities; when it is set, this
    	// screen shows a toast and closes without inflating its layout.
    	if (Prefs.transcodingIsRunning) {
    		Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			// finish() does not return from onCreate, so it is the else branch that keeps the
			// views from being set up.
			finish();
    	}
    	else {        
	        setContentView(R.layout.cut_out_wiz);
	        // Both time buttons run callPrevAct, which opens the preview activity with the path
	        // currently typed in the UI.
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
	      
	        // output folder field
	    	TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_comps);
	    	// Play, share and buildCommand all build the output path from this same getOutFolder
	    	// value.
	    	outputFolderView.setText(_prefs.getOutFolder());
	    		
	    	// field:working folder 
	    	TextView workingFolder = (TextView) findViewById(R.id.working_folder_view_reen);
	    	// Shows the demo folder at first; the block at the end of onCreate replaces it with
	    	// inputFolder when that is non-null.
	    	workingFolder.setText(demoVideoFolder);	
	    	
	        // input folder, falls back to the demo folder
	        if (inputFolder == null)
	        {
	        	inputFolder = demoVideoFolder;
	        	Log.d("ffmpeg4android", "Setting input folder from default");
	        } else {
	        	Log.d("ffmpeg4android", "OnCreate Setting input folder: " + inputFolder);
	        	
	        }
	        // The default input path is the folder plus a file name taken from a string resource;
	        // callPrevAct and onResume later overwrite inputFilePath.
	        inputFilePath = inputFolder + this.getResources().getString(R.string.input_file_name_edit);
	        
	        selectButton = (Button) findViewById(R.id.select_button_reen);
	        selectButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Log.d("ffmpeg4android", "==============================Select button is clicked");
	                // check if the user want's to use the Android picker or the
	                // FileChooser one
	                boolean isAndroidPicker = Prefs.isAndroidSelector(CutOutWiz.this);
	                Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
	                // The platform picker starts at /sdcard with a video MIME filter and uses
	                // PICK_REQUEST_CODE, while the library chooser uses request code 0.
	                if (isAndroidPicker) {
	                	Intent intent = new Intent();
	        			intent.setAction(Intent.ACTION_PICK);
	        			Uri startDir = Uri.fromFile(new File("/sdcard"));
	        			intent.setDataAndType(startDir, "video/*");
	        			startActivityForResult(intent, PICK_REQUEST_CODE);
	                } else {
	                    Intent intent = new Intent(CutOutWiz.this, FileChooserActivity.class);
	                    // The library chooser starts at the last picked path saved in Prefs, or at
	                    // inputFolder when none is stored.
	                    String pickPath = Prefs.getLastPickPath(CutOutWiz.this);
	                    if (pickPath == null) {
	                        pickPath = inputFolder;
	                    }
	                    Log.d("ffmpeg4android", "pickPath: " + pickPath);
	                    intent.putExtra("rootpath",
	                            (Parcelable) new LocalFile(pickPath));
	                    // (?si) makes the match case-insensitive and lets . span line breaks, so a
	                    // name like CLIP.MP4 passes; the name must end in one of the listed
	                    // extensions.
	                    intent.putExtra("regex_filename_filter",
	                            "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
	                    startActivityForResult(intent, 0);
	                }
	            }
	        });
	        
	        Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
	        selectButtonOutputFolder.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Log.d("ffmpeg4android", "Select output folder button is clicked");
	                Intent intent = new Intent(CutOutWiz.this, FileChooserActivity.class);
	                // The folder chooser always starts at sdcardRootPath and lists directories
	                // only.
	                String pickPath = sdcardRootPath;
	                Log.d("ffmpeg4android", "pickPath: " + pickPath);
	                intent.putExtra("rootpath",
	                        (Parcelable) new LocalFile(pickPath));
	                intent.putExtra(FileChooserActivity._FilterMode,
	                        IFileProvider.FilterMode.DirectoriesOnly);
	                // This static flag is set only on this path before launching, while the file
	                // chooser above uses the same request code 0.
	                Prefs.isFolderSelection = true;
	                startActivityForResult(intent, 0);
	            }
	        });
	
	
	        // filed:convert_button
	        convertButton = (Button) findViewById(R.id.convert_button_reen);
	        convertButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// buildCommand returns null after showing its own error dialog, so the button
	            	// stays enabled for another try; otherwise it is disabled while
	            	// runTranscodingBase runs.
	            	commandStringArr = buildCommand();
	            	if (commandStringArr == null) {
	            		Log.i("ffmpeg4android", "Not invoking, command illigal");
	            		convertButton.setEnabled(true);
	            	}
	            	else {
	            		convertButton.setEnabled(false);
	            		runTranscodingBase();
	            	}
	            }
	        });
	        
	        // filed:play_button
	        playButton = (Button) findViewById(R.id.play_button_reen);
	        playButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // outputFile is set by buildCommand on each convert; no separator is inserted,
	                // so the folder string must carry its own trailing one for the path to be
	                // valid.
	                String outputFileURL = _prefs.getOutFolder() + outputFile;
	                Log.d("ffmpeg4android", "Play button is clicked, playing: " + outputFileURL);
	                
	                // Registers the output as a new MediaStore video row so a player can open it
	                // through a content URI.
	                ContentValues content = new ContentValues(4);
	                content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
	                content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
	                content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	                content.put(MediaStore.Video.VideoColumns.DATA, outputFileURL);
	                ContentResolver resolver = getContentResolver();
	                Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
	                Log.d("ffmpeg4android", "content uri: " + uri);
	                // When insert returns null, FileUtils is asked for a content URI already known
	                // for that path.
	                if (uri == null) {
	                    // 4.3
	                	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
	                	String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
	                	if (cUri != null) {
	                		uri = Uri.parse(cUri);
	                		Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
	                	}
	                }
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	                boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
	                // On KitKat and above, and whenever both attempts gave null, a file URI
	                // replaces any content URI.
	                if (uri == null || isKitkatOrAbove) {
	                    Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
	                    uri = Uri.parse("file://" + outputFileURL);
	                    Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);
	                }
	                intent.setDataAndType(uri, "video/mp4");
	                startActivity(intent);
	            }
	        });
	        
	        // Play and share start disabled; nothing in onCreate enables them.
	        playButton.setEnabled(false);
	        
	        // field:share_button
	        shareButton = (Button) findViewById(R.id.share_button_comp);
	        shareButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Log.d("ffmpeg4android", "Share button is clicked");
	                String outputFileURL = _prefs.getOutFolder() + outputFile;
	                Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
	                ContentValues content = new ContentValues(4);
	                content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
	                content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
	                content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	                content.put(MediaStore.Video.Media.DATA, outputFileURL);
	                ContentResolver resolver = getContentResolver();
	                Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);	                
	                Log.d("ffmpeg4android", "content uri: " + uri);
	                if (uri == null) {
	                	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
	                	String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
	                	if (cUri != null) {
	                		uri = Uri.parse(cUri);
	                		Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
	                	}
	                }

	                Intent intent = new Intent(Intent.ACTION_SEND);
	                // Unlike play, share keeps a content URI on every Android version and uses the
	                // file URI only when both lookups returned null.
	                if (uri == null) {
	                    // 4.3
	                	Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
	                	// Last fallback passes the path, as a file uri, as the stream.
	                	uri = Uri.parse("file://" + outputFileURL);
	                }
	                intent.setType("video/*");
	                intent.putExtra(Intent.EXTRA_STREAM, uri);
	                startActivity(Intent.createChooser(intent, "Share using"));
	            }
	        });
	        
	        shareButton.setEnabled(false);
	        
	        // audio encoding select:
	        audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
	        
	        // Entries come from a string array resource; the listener copies the chosen label into
	        // _audioEnc.
	        ArrayAdapter<CharSequence> aeAdapter = ArrayAdapter.createFromResource(
	                this, R.array.audio_encoding_spinner_video_speed, android.R.layout.simple_spinner_item);
	        aeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        audioEncSpinner.setAdapter(aeAdapter);
	        audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
	        
	        // bitrate select:
	        bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_comp);
	        
	        // Bitrate labels come from bitrate_array; BitrateSpinListener stores the chosen one in
	        // _bitrate and toggles the manual field.
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	                this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        bitrateSpinner.setAdapter(adapter);
	        bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
	        
	        // Replaces the demo folder shown earlier with inputFolder.
	        if (inputFolder != null) {
	        	TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
	        	workingFolderView.setText(inputFolder);
	        
	        }
    	}
    	
    }
	
	/**
	 * not in use.
	 */
    public void invokeService() {
		Log.i("ffmpeg4android", "invokeService empty called");
    }
	
    /**
     * Builds the ffmpeg argument array from the screen's fields, or returns null after showing
     * dialog 100 for the first invalid value; the manual bitrate is checked first, the input file
     * after the filter graph is added, and the output path last.
     */
    private String[] buildCommand() {

		// A manual bitrate must parse as a long of at least 5: 500 passes and later becomes 500k,
		// while 3 or abc fail and stop the build.
		if (_bitrate.equals("MANUAL")) {
			EditText bitrateEdit = (EditText) findViewById(R.id.bitrate_manual_edit);
			_bitrateManual = bitrateEdit.getText().toString();
			Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);
			boolean validBitrate = true;
			try {
				if (Long.parseLong(_bitrateManual)<5) {
					validBitrate = false;
				}
			} catch (NumberFormatException e) {
				validBitrate = false;
			}
			
			if (validBitrate == false) {

				String message = getString(R.string.bitrate_invalid_message);
				String formatedMessage = String.format(message, _bitrateManual);
				
				setFileErrorMessage(formatedMessage);
				// Removing dialog 100 before showing it discards Android's cached instance, so the
				// dialog is created again instead of being reused.
				removeDialog(100);
				showDialog(100);
				return null;
			}
		}
    	
        // Order matters to ffmpeg: -y first, then -i with the input, then filter and encoding
        // options, and the output path last so every option before it applies to that output.
        ArrayList commandList = new ArrayList<String>();

        commandList.add("ffmpeg");
        commandList.add("-y"); // overwirte output files

        // add input file string
        commandList.add("-i"); //input file param
        TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
        // Refreshes the shared inputFolder field from the working folder view, which
        // setInputFolderAndInputFile fills.
        inputFolder = workingFolderView.getText().toString();
        EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_reen);

        commandList.add(inputFolder + inputFileName.getText().toString());
        
        commandList.add("-strict");
        commandList.add("experimental");
        // Fallbacks for a failed parse: a ParseException on the start leaves 1 and 2, while one on
        // the end alone keeps the parsed start with an end of 2.
        long startTime = 1;
		long endTime = 2;
		
		// reading times from text edit
		EditText startTimeEdit = (EditText) findViewById(R.id.curves_start_time_edit);
		EditText endTimeEdit = (EditText) findViewById(R.id.curves_end_time_edit);
		
		String start = startTimeEdit.getText().toString().trim();
		String end = endTimeEdit.getText().toString().trim();
		try {
			startTime = DateUtils.getTimeInSecs(start);
			// A start of 0 becomes 1, and equal times push the end one second later, so times
			// parsing to 5 and 5 give a start of 5 and an end of 6.
			if (startTime == 0) {
				Log.w("ffmpeg4android", "start time is 0, fixing to 1 to avoid crash");
				startTime = 1;
			}
			endTime = DateUtils.getTimeInSecs(end);
			if (startTime == endTime) {
				Log.w("ffmpeg4android", "start time = end time, fixing by adding 1 to endtime");
				endTime = endTime + 1; 
			}
		} catch (ParseException e) {
			String error = "failed to get start/end from: " + start + " " + end + " using default";
			Log.e("ffmpeg4android", error);
		}
		
		// The graph is chosen before the input file is validated; with No Audio it has no audio
		// branches and so does not rely on the input having an audio stream.
		boolean isNoAudio = _audioEnc.equals("No Audio"); 
		if (isNoAudio) {
			buildComplexFilterNoAudio(commandList, startTime, endTime);
		} else {
			Log.d("ffmpeg4android", "buildComplexFilter");
			buildComplexFilter(commandList, startTime, endTime);
		}
		

		// A local that shadows the inherited inputFilePath field, which stays unchanged here.
		String inputFilePath = inputFolder + inputFileName.getText().toString();
		// Validate input properties - file must exist and be a video.
		
        long inputFileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
        // Sizes below 100 bytes are reported with the input-not-found message; only an accepted
        // size is stored in the static Prefs.inputFileSize.
        if (inputFileSize < 100) { // 100 bytes
        	String message = getString(R.string.input_file_not_found_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
        }
        Prefs.inputFileSize = inputFileSize;
     	
		if (FileUtils.isValidVideoExtension(inputFilePath) == false) {
			String message = getString(R.string.file_video_ext_error_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// Paths containing spaces are rejected, for the input here and for the output below.
		if (FileUtils.isFileContainSpaces(inputFilePath) == true) {
			String message = getString(R.string.input_file_contains_spaces_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		
		// video bitrate 
		if (_bitrate.startsWith("DEFAULT")) {
			commandList.add("-b");
			commandList.add(Prefs.BITRATE_DEFAULT + "k");
			
		} else if (_bitrate.startsWith("LOW")) {
			commandList.add("-b");
			commandList.add(Prefs.BITRATE_LOW + "k");
			
		} else if (_bitrate.startsWith("HIGH")) {
			commandList.add("-b");
			commandList.add(Prefs.BITRATE_HIGH + "k");
			
		} else if (_bitrate.startsWith("MANUAL")) {
			commandList.add("-b");
			commandList.add(_bitrateManual+"k");
		} else {
			Log.w("ffmpeg4android", "can't find bitrate...using default");
			commandList.add("-b");
			commandList.add(Prefs.BITRATE_DEFAULT + "k");
		}
		
		// audio: re-encode, drop or keep as is
		if (_audioEnc.equals("Re-encode")) {
			commandList.add("-ab");
			commandList.add("48000");
			commandList.add("-ac");
			commandList.add("2");
			commandList.add("-ar");
			commandList.add("22050");
			
		} else if (_audioEnc.equals("No Audio")) {
		  commandList.add("-an"); // no audio
		} else {
			Log.i("ffmpeg4android", "keep original audio: no audio flags");
		}

		// Video is encoded with the mpeg4 codec whichever bitrate was chosen.
		commandList.add("-vcodec");
		commandList.add("mpeg4");

        // add output file name
        EditText outputFileName = (EditText) findViewById(R.id.output_file_name_edit_reen);
        
        // outputFile is stored in the field before the output checks, so play and share use the
        // last typed name even when the build is then rejected.
        outputFile = outputFileName.getText().toString();
       	commandList.add( _prefs.getOutFolder() + outputFile);

        String outputFilePath = _prefs.getOutFolder() + outputFile;
        // Validate output properties - "AND NOT OVERWRITING INPUT FILE !!!"
		if (inputFilePath.equals(outputFilePath) == true) {
			String message = getString(R.string.output_file_input_file_are_the_same);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		// The output must pass FileUtils.isValidMp4Extension, in line with the video/mp4 type used
		// by play and share.
		if (FileUtils.isValidMp4Extension(outputFilePath) == false) {
			String message = getString(R.string.file_video_mp4_error_message);
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}
		
		if (FileUtils.isFileContainSpaces(outputFilePath) == true) {
			String message = getString(R.string.output_file_contains_spaces_message);
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return null;
		}


        // The raw list is copied into a String array sized to its entry count.
        return (String[]) commandList.toArray(new String[commandList.size()]);

    }
    
    
    /*
     * Keeps video and audio before startTime and after endTime and concatenates both parts.
     */
    private void buildComplexFilter(ArrayList commandList, long startTime, long endTime) {
    	// With a start of 10 and an end of 25: trim=0:10 keeps the first 10 s, trim=start=25 keeps
    	// everything from 25 s on, setpts and asetpts reset the second part's timestamps so concat
    	// can append it, and the 15 s in between are dropped.
    	commandList.add("-filter_complex");
    	String complex = 
    			"[0:v]trim=0:"+startTime+"[v1];" + 
    			"[0:a]atrim=0:"+startTime+"[a1];" +
    			"[0:v]trim=start="+endTime+",setpts=PTS-STARTPTS[v3];" +
    			"[0:a]atrim=start="+endTime+",asetpts=PTS-STARTPTS[a3];" +
    			"[v1][v3]concat=n=2:v=1:a=0[outv];" +
    			"[a1][a3]concat=n=2:v=0:a=1[outa]";
    	commandList.add(complex);
    	
    	// Mapping the labelled outputs means only the concatenated streams are written, not the
    	// original streams of input 0.
    	commandList.add("-map");
    	commandList.add("[outv]");
    	
    	commandList.add("-map");
    	commandList.add("[outa]"); 
    }
    
    /*
     * Same as buildComplexFilter, video only.
     */
    private void buildComplexFilterNoAudio(ArrayList commandList, long startTime, long endTime) {
    	// Same video graph as buildComplexFilter; only [outv] is mapped, and buildCommand also
    	// adds -an for this case.
    	commandList.add("-filter_complex");
    	String complex = 
    			"[0:v]trim=0:"+startTime+"[v1];" + 
    			"[0:v]trim=start="+endTime+",setpts=PTS-STARTPTS[v3];" +
    			"[v1][v3]concat=n=2:v=1:a=0[outv]";
    	commandList.add(complex);
    	
    	commandList.add("-map");
    	commandList.add("[outv]");
    	
    }
    
	@Override
	public void setInputFolderAndInputFile(String workingFolder, String inputFileName, String outputFolder) {
		// A null argument leaves the matching field as it is, which lets onResume pass null for
		// the output folder.
		if (outputFolder != null) {
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_comps);
			outputFolderView.setText(outputFolder);
		}
		if (workingFolder != null) {
			TextView wfv = (TextView) findViewById(R.id.working_folder_view_reen); 
			wfv.setText(workingFolder);
		}
		if (inputFileName != null) {
			EditText inputFileNameET = (EditText) findViewById(R.id.input_file_name_edit_reen);
			inputFileNameET.setText(inputFileName);

		}
		
		// The output name is rebuilt from the input name field even when inputFileName was null:
		// the text before the first dot plus .mp4, so clip.v2.mov gives clip.mp4 and an empty name
		// gives .mp4.
		EditText outputFileName = (EditText) findViewById(R.id.output_file_name_edit_reen);
		EditText inputFileNameEditText = (EditText) findViewById(R.id.input_file_name_edit_reen);
		String outputFileNameNoExt = inputFileNameEditText.getText().toString().split("\\.")[0];
		Log.d("ffmpeg4android", "setting output file name: " + outputFileNameNoExt);
		outputFileName.setText(outputFileNameNoExt + "." + "mp4");
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Adds five items with ids 26, 33, 35, 36 and 5, each handled in onMenuItemSelected; the
		// third argument sets their display order.
		menu.add(0, 26, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(2, 35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_view);
		menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(8, 5, 8, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
		return true;
	}


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	super.onMenuItemSelected(featureId, item);
    	Intent intent;
        switch (item.getItemId()) {
        case 4:
        	showDialog(0);
        	break;
        case 26:
        	// Help opens the managed dialog with id 58.
        	showDialog(58);
        	break;
        case 5:
        {
			Log.d("ffmpeg4android", "main wizards selected.");
			startAct(MainAct.class);
			break;
        }
	        case 36:
	        {
	        	intent = new Intent(this, Prefs.class);
        		startActivity(intent);
	            break;
	        }

        case 35:
        {
			Log.d("ffmpeg4android", "show logs selected.");
			startAct(ShowFileAct.class);
			break;
        }

        
        // Flips the static interfaceSimple flag and starts a new instance of this activity without
        // finishing the current one.
        case 38:
        {
			Log.d("ffmpeg4android", "MENU_TOGGLE_ADVANCED_SIMPLE");
			if (Prefs.interfaceSimple) {
				Prefs.interfaceSimple = false;
			}
			else {
				Prefs.interfaceSimple = true;
			}
			startAct(CutOutWiz.class); // just reload this:
			break;
        }
        case 39:
        {
            String url = "https://help.example/wizard-tips.html";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
			break;
        }
        // Reads the current path from the UI and runs ffmpeg with only -i, passed as a single
        // command string with INVOKE_TYPE_INFO instead of the array that convert uses.
        case 33:
        {
			Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
			
	        TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
	        inputFolder = workingFolderView.getText().toString();
	        EditText iFileName = (EditText) findViewById(R.id.input_file_name_edit_reen);
	        inputFilePath = inputFolder + iFileName.getText().toString();
	        
	        invokeType = INVOKE_TYPE_INFO;
	    	commandStr = "ffmpeg -i " + inputFilePath;
	    	runTranscodingBaseSimple();
			
			break;
        }
        } // switch
        
        // Returns true for every id, including ids that have no case.
        return true;
    }
    

	@Override
	public void startAct(Class act) {
		Intent intent = new Intent(this, act);
		Log.d("ffmpeg4android", "Starting act:" + act);
		startActivity(intent);
	}

	
	/**
	 * Reads the working folder and input file name fields into inputFolder and inputFilePath.
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
		// Trims both values, unlike buildCommand, and overwrites the shared inputFilePath and
		// inputFolder fields.
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
		String workingFolder = workingFolderView.getText().toString().trim();
		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
		String inputFileName = inputFileNameEdit.getText().toString().trim();
		
		inputFilePath = workingFolder + inputFileName;
		inputFolder = workingFolder;
	}

	private void callPrevAct() {
		// Passes the UI path and folder to the preview tagged with callerAct cut_out; onResume
		// reads the folder and path back under the same extra keys.
		getInputFilePathAndWorkingFolderFromUI();
		
		Log.d("ffmpeg4android", "starting preview.");
		Intent i = new Intent(this, VideoplayerActivity.class);
        i.putExtra("inputFilePath", inputFilePath);
        i.putExtra("inputFolder", inputFolder);
        i.putExtra("callerAct", "cut_out");
        startActivity(i);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
    	Log.d("ffmpeg4android", "main onResume()");
    	// Defaults used only when one of the two time extras is missing and the other is present.
    	String startTimeStr = "00:00:00";
    	String endTimeStr = "00:00:01";
    	// Extras are applied only when startTimeStr or endTimeStr is present; a launch carrying
    	// neither leaves the times and paths as they are.
    	if (getIntent() != null &&  getIntent().getExtras() != null) {
    		if (getIntent().getExtras().getString("startTimeStr") == null &&
    				getIntent().getExtras().getString("endTimeStr") == null ) {
    			Log.i("ffmpeg4android", "both times are null, probably internal picker");
    		}
    		else {

    			if (getIntent().getExtras().getString("startTimeStr") != null ) {
    				startTimeStr = getIntent().getExtras().getString("startTimeStr");
    			}
    			else {
    				Log.w("ffmpeg4android", "startTimeStr is null, using default");
    			}

    			if (getIntent().getExtras().getString("endTimeStr") != null ) {
    				endTimeStr = getIntent().getExtras().getString("endTimeStr");
    			}
    			else {
    				Log.w("ffmpeg4android", "endTimeStr is null, using default");
    			}

    			Log.d("ffmpeg4android", "startTimeStr: " + startTimeStr + " endTimeStr: " + endTimeStr);
    			EditText startTimeEdit = (EditText) findViewById(R.id.curves_start_time_edit);
    			startTimeEdit.setText(startTimeStr);
    			EditText endTimeEdit = (EditText) findViewById(R.id.curves_end_time_edit);
    			endTimeEdit.setText(endTimeStr);
    			if (getIntent().getExtras().getString("inputFolder") != null) {
    				inputFolder = getIntent().getExtras().getString("inputFolder");
    			}
    			else {
    				Log.w("ffmpeg4android", "inputFolder is null after preview");
    			}


    			if (getIntent().getExtras().getString("inputFilePath") != null) {
    				inputFilePath = getIntent().getExtras().getString("inputFilePath");
    			}
    			else {
    				Log.w("ffmpeg4android", "intputFilePath is null after preview");
    			}

    			// inputFilePath is whichever value survived: the extra if present, otherwise the
    			// field's previous value.
    			final String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
    			Log.d("ffmpeg4android", "getting folders from intent: " + "inputFolder: " + inputFolder +
    					" inputFileName: " + inputFileName);
    			setInputFolderAndInputFile(inputFolder, inputFileName, null);	
    			// The extras are applied once, so a later resume keeps what the user picks or types.
    			setIntent(new Intent());
    		}
    	}

	}

        
    public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {

    	  public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
    		// buildCommand compares this text with fixed strings, so the labels in the array
    		// resource must match them exactly.
    		_audioEnc = parent.getItemAtPosition(pos).toString();
    		 Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);
    	  }

    	  public void onNothingSelected(AdapterView parent) {
    	  }
    }
    
    public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {

  	  public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
  		// Each selection shows or hides the manual bitrate field and its label together, then
  		// recomputes _aspect, which does nothing while _resolution is null.
  		_bitrate = parent.getItemAtPosition(pos).toString();
  		EditText bitrateEdit = (EditText) findViewById(R.id.bitrate_manual_edit);
		TextView bitrateView = (TextView) findViewById(R.id.bitrate_manual_view);
  		 Log.d("ffmpeg4android", "_bitrate: " + _bitrate);

		if (_bitrate.startsWith("MANUAL")) {
			bitrateEdit.setVisibility(View.VISIBLE);
			bitrateView.setVisibility(View.VISIBLE);
		}
		else {
			bitrateEdit.setVisibility(View.GONE);
			bitrateView.setVisibility(View.GONE);
		}
		calcAspectFromRes();
		
  	  }

  	  public void onNothingSelected(AdapterView parent) {
  	  }
    }
    
    public class VideoSpeedSpinListener implements AdapterView.OnItemSelectedListener {

    	  public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
    		// Same pattern for video speed: the manual edit field is visible only for labels
    		// starting with MANUAL.
    		_videoSpeed = parent.getItemAtPosition(pos).toString();
    		EditText videoSpeedEdit = (EditText) findViewById(R.id.video_speed_manual_edit);
    		
    		if (_videoSpeed.startsWith("MANUAL")) {
    			videoSpeedEdit.setVisibility(View.VISIBLE);
    			Log.d("ffmpeg4android", "_videoSpeedManual: " + _videoSpeedManual);
    		}
    		else {
    			videoSpeedEdit.setVisibility(View.GONE);
    		}
    		 Log.d("ffmpeg4android", "_videoSpeed: " + _videoSpeed);
    	  }

    	  public void onNothingSelected(AdapterView parent) {
    	  }
    }


}
