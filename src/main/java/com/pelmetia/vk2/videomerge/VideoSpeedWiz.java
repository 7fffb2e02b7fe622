/*
 * Builds and runs an ffmpeg command that changes a video's playback speed, either for the whole
 * file or only between a chosen start and end time, with a chosen bitrate and audio mode. Three
 * spinner listeners store the selected strings in fields, and buildCommand reads those fields
 * together with the folder and file views to assemble the argument array. It checks the manual
 * values and the input and output paths, and returns null after showing dialog 100 on any failure.
 * Convert, preview and the file-info menu item hand their command to the base wizard's runners.
 * The interval times come back from the video player as intent extras that onResume writes into
 * the time fields, and the play and share buttons register the output in the media store before
 * launching a viewer or a share chooser.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
 * Activity that keeps the speed, bitrate and audio choices as the text of the spinner entries, so
 * words such as MANUAL, DEFAULT, LOW, HIGH, No Audio and Re-encode in that text are what
 * buildCommand matches on.
 */
public class VideoSpeedWiz extends BaseWizard {

	private String compressType = null;
	/**
	 * Expected as WIDTHxHEIGHT, for example 1280x720; calcAspectFromRes splits it on the letter x.
	 */
	private String _resolution = null;
	private String _fps = null;
	/**
	 * Set only by calcAspectFromRes, to a ratio string such as 16:9.
	 */
	private String _aspect = null;
	/**
	 * Spinner text for the bitrate; null until BitrateSpinListener first fires, and buildCommand
	 * calls equals on it directly.
	 */
	private String _bitrate = null;
	/**
	 * Spinner text for the speed: either a number used as the setpts divisor, or an entry starting
	 * with MANUAL, in which case the typed value in _videoSpeedManual is used instead.
	 */
	private String _videoSpeed = null;
	/**
	 * Typed bitrate in kilobits, read from the edit field by buildCommand and appended with a k
	 * suffix.
	 */
	private String _bitrateManual = null;
	private String _videoSpeedManual = null;
	/**
	 * Audio mode text; buildCommand compares it with No Audio and Re-encode, and any other text
	 * keeps the source audio.
	 */
	private String _audioEnc = null;
	private Spinner videoSpeedSpinner = null;
	private Spinner bitrateSpinner = null;
	private Spinner audioEncSpinner = null;

	/**
	 * Static, so the interval choice outlives a single activity instance in the same process;
	 * onCreate sets the checkbox and the time layout from it.
	 */
	private static boolean _isTimeSel = false;
	
	// Derives the aspect ratio from the resolution.
	private void calcAspectFromRes(){
			
		// Does nothing when no resolution is set or when the text has no x separator; a part that
		// is not an integer makes parseInt throw.
		if (_resolution != null){
			String strs[] = _resolution.split("x");
			if (strs != null && strs.length > 1){
				int x = Integer.parseInt(strs[0]);
				int y = Integer.parseInt(strs[1]);
				// Float division of width by height: 1280x720 gives about 1.7778, inside the 16:9
				// band, and 720x1280 gives 0.5625, inside the 9:16 band.
				float f = (float)x / y;
				Log.d("ffmpeg4android","aspect float: " + f);
				// Each band is a narrow open range around one ratio; for example 4:3 is 1.3333 and
				// must lie strictly between 1.33 and 1.34.
				if (f>1.77 && f<1.78)
					_aspect = "16:9";
				else if (f>0.55 && f<0.57)
					_aspect = "9:16";
				else if (f>0.74 && f<0.76)
					_aspect = "3:4";
				else if (f>1.33 && f<1.34)
					_aspect = "4:3";
				else if (f>1.54 && f<1.56)
					_aspect = "14:9";
				else if (f>0.63 && f<0.65)
					_aspect = "9:14";
				else{
					// Any other ratio, such as 1.6 from 1280x800, falls through to 16:9.
					Log.w("ffmpeg4android","Aspect unknown, setting default");
					_aspect  = "16:9";
				}
				Log.d("ffmpeg4android", "aspect : " + _aspect);
			}
				
		}
	}
	
	/**
	 * Sets up the controls only when no transcoding is running; otherwise it shows a message and
	 * finishes without inflating the layout, so none of the button or spinner fields are assigned.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_prefs = new Prefs();
		_prefs.setContext(this);
		  
		if (Prefs.transcodingIsRunning){
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			finish();
			
		} else {
		
			setContentView(R.layout.video_speed_wiz);
			
			// Wire up the Curves time selection
			if (true == _isTimeSel){
				// Restores the interval controls from the static flag before the click listener is
				// attached, so the checkbox and the layout agree with what buildCommand will read.
				findViewById(R.id.curves_times_layout).setVisibility(View.VISIBLE);
				((CheckBox)findViewById(R.id.curv_time_sel_checkbox)).setChecked(true);
			}else{
				findViewById(R.id.curves_times_layout).setVisibility(View.GONE);
				((CheckBox)findViewById(R.id.curv_time_sel_checkbox)).setChecked(false);
			}

			final CheckBox timeSelCheckBox = (CheckBox) findViewById(R.id.curv_time_sel_checkbox);
			timeSelCheckBox.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (timeSelCheckBox.isChecked()) {
						Log.i("ffmpeg4android", "==timeSelCheckBox checked==");

						findViewById(R.id.curves_times_layout).setVisibility(View.VISIBLE);
						// buildCommand reads this flag, not the checkbox, to choose between the
						// whole-file filter and the three-segment filters.
						_isTimeSel  = true;
					} else {
						Log.i("ffmpeg4android", "==timeSelCheckBox un checked==");

						findViewById(R.id.curves_times_layout).setVisibility(View.GONE);
						_isTimeSel  = false;
					}
				}
			});
			
			
			final Button curvSelectButtonStartTime = (Button) findViewById(R.id.curves_select_button_start_time);
			curvSelectButtonStartTime.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					// The start and duration buttons both open the same video player; the chosen
					// times are read back from the startTimeStr and endTimeStr extras in onResume.
					callPrevAct();
				}
			});
			
			
			final Button curvSelectButtonDurationTime = (Button) findViewById(R.id.curves_select_button_duration_time);
			curvSelectButtonDurationTime.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					callPrevAct();
				}
			});
			
			TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_comps);
			outputFolderView.setText(_prefs.getOutFolder());
			
			TextView workingFolder = (TextView) findViewById(R.id.working_folder_view_reen);
			workingFolder.setText(demoVideoFolder);
			
			// A null folder falls back to the demo folder, and the input path built next joins
			// that folder with the default file name from the string resource.
			if (inputFolder == null){
				inputFolder = demoVideoFolder;
				Log.d("ffmpeg4android","Setting working folder from default");
			} else {
				Log.d("ffmpeg4android","OnCreate Setting inputFolder: " + inputFolder);
			}
			
			inputFilePath = inputFolder + this.getResources().getString(R.string.input_file_name_edit);
			
			selectButton = (Button) findViewById(R.id.select_button_reen);
			selectButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android","==============================Select button is clicked");
					// The preference chooses between the system video picker, launched with
					// PICK_REQUEST_CODE, and the library file chooser, launched with request code
					// 0 and opened at the last picked folder or else the input folder.
					boolean isAndroidPicker = Prefs.isAndroidSelector(VideoSpeedWiz.this);
					Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
					if (isAndroidPicker){
						Intent intent = new Intent();
				        intent.setAction(Intent.ACTION_PICK);
				        Uri startDir = Uri.fromFile( new File("/sdcard") );
				        intent.setDataAndType( startDir, "video/*");
				        startActivityForResult(intent, PICK_REQUEST_CODE);
						      
					} else {
						Intent intent = new Intent(VideoSpeedWiz.this, FileChooserActivity.class);
					    String pickPath = Prefs.getLastPickPath(VideoSpeedWiz.this);
					    if (pickPath == null)
					    	pickPath = inputFolder;
					    Log.d("ffmpeg4android", "pickPath: " + pickPath);
					    
					    intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
					    // Case-insensitive, dot-all match on the file name's extension, so only
					    // common video container files are listed.
					    intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
					    startActivityForResult(intent, 0);
						
					}
					
				}
			});
			
			
			Button preview = (Button) findViewById(R.id.preview_button_reen);
			preview.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android","preview button is clicked");
					TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
					// Re-reads the folder and file name from the views so that a typed name is
					// used, then builds the same command as convert but runs it in preview mode
					// through runTranscodingBaseSimple.
					inputFolder = workingFolderView.getText().toString();
					EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_reen);
					inputFilePath = inputFolder + inputFileName.getText().toString();
					invokeType = INVOKE_TYPE_PREVIEW;
					commandStringArr = buildCommand();
					if (commandStringArr == null) {
						Log.i("ffmpeg4android","Not invoking, command illigal");
						convertButton.setEnabled(true);
					} else {
						runTranscodingBaseSimple();
					}
				}
			});
			
			Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
			selectButtonOutputFolder.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					 Log.d("ffmpeg4android","Select output folder button is clicked");
					
					
					Intent intent = new Intent(VideoSpeedWiz.this, FileChooserActivity.class);
					String pickPath = sdcardRootPath;
				    Log.d("ffmpeg4android", "pickPath: " + pickPath);
				    intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
				    // Limits the chooser to directories and opens it at the storage root; the
				    // static Prefs.isFolderSelection flag is set before launch, and the chooser
				    // uses the same request code 0 as the input file chooser.
				    intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
				    Prefs.isFolderSelection = true;
				    startActivityForResult(intent, 0);
				}
			});
			convertButton = (Button) findViewById(R.id.convert_button_reen);
			convertButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// buildCommand shows its own error dialog when it returns null, so in that
					// case the button is just left enabled.
					commandStringArr = buildCommand();
					if (commandStringArr == null) {
						Log.i("ffmpeg4android","Not invoking, command illigal");
						convertButton.setEnabled(true);
					} else {
						// Disabled before the run starts so another tap cannot launch a second
						// transcoding; in this listener it is re-enabled only on the null path.
						convertButton.setEnabled(false);
						runTranscodingBase();
					}
				}
			});
			
			
			playButton = (Button) findViewById(R.id.play_button_reen);
			playButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The output path is the current output folder plus the file name saved by the
					// last buildCommand call.
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android","Play button is clicked, playing: " + outputFileURL );
					ContentValues content = new ContentValues( 4 );
		            content.put( MediaStore.Video.VideoColumns.TITLE, outputFile);
		            content.put( MediaStore.Video.VideoColumns.DATE_ADDED,System.currentTimeMillis() / 1000 );
		            content.put( MediaStore.Video.Media.MIME_TYPE, "video/mp4" );
		            content.put( MediaStore.Video.VideoColumns.DATA, outputFileURL );
		            ContentResolver resolver = getContentResolver();
		            // Each tap inserts a new media store row for the output; when the insert
		            // returns null, the existing content uri for that path is looked up instead.
		            Uri uri = resolver.insert( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content );
		            Log.d("ffmpeg4android", "content uri: " + uri);
		            
		            if (uri == null){
		            	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");	
		            	String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
		            	if (cUri != null){
		            		uri = Uri.parse(cUri);
		            		Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
		            	}
		            }
		            
		            Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
		            // Fall back to a file uri when no content uri is available, or always on KitKat and above
		            boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
		            if (uri == null || isKitkatOrAbove){
		            	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
		            	uri = Uri.parse( "file://" + outputFileURL );
		            	Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);
		            }
		            
		            intent.setDataAndType(uri, "video/mp4");
		            startActivity(intent);
	           }
			});
			playButton.setEnabled(false);
			
			
			
			shareButton = (Button) findViewById(R.id.share_button_comp);
	        //Share button
	        shareButton.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {           
	                Log.d("ffmpeg4android","Share button is clicked");
	                String outputFileURL = _prefs.getOutFolder() + outputFile;
	     		    Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
	     		    
	     		    ContentValues content = new ContentValues( 4 );
		            content.put( MediaStore.Video.VideoColumns.TITLE, outputFile);
		            content.put( MediaStore.Video.VideoColumns.DATE_ADDED,System.currentTimeMillis() / 1000 );
		            content.put( MediaStore.Video.Media.MIME_TYPE, "video/mp4" );
		            content.put( MediaStore.Video.VideoColumns.DATA, outputFileURL );
		            ContentResolver resolver = getContentResolver();
		            Uri uri = resolver.insert( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content );
		            Log.d("ffmpeg4android", "content uri: " + uri);
		            if (uri == null){
		            	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");	
		            	String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
		            	if (cUri != null){
		            		uri = Uri.parse(cUri);
		            		Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
		            	}
		            }
		            
	                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	                // Unlike play, share keeps the content uri on every Android version and falls
	                // back to a file uri only when both lookups fail.
	                if (uri == null){
	                	Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
	                	uri = Uri.parse("file://" + outputFileURL);
	                }
	                intent.setType("video/*");
	                intent.putExtra(Intent.EXTRA_STREAM, uri);
	                startActivity(Intent.createChooser(intent, "Share using"));
	            };
	        });	   
	        shareButton.setEnabled(false);        
	        
	        audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
			// Each spinner is filled from a string array resource, and its listener copies the
			// selected text into the matching field; buildCommand depends on those fields having
			// been set by the spinners' selection callbacks.
			ArrayAdapter<CharSequence> aeAdapter = ArrayAdapter.createFromResource(
		            this, R.array.audio_encoding_spinner_video_speed, android.R.layout.simple_spinner_item);
			aeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			audioEncSpinner.setAdapter(aeAdapter);
			audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
			
			
			videoSpeedSpinner = (Spinner) findViewById(R.id.video_speed_spinner_comp);
			ArrayAdapter<CharSequence> videoSpeedAdapter = ArrayAdapter.createFromResource(
		            this, R.array.video_speed_array, android.R.layout.simple_spinner_item);
			videoSpeedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			videoSpeedSpinner.setAdapter(videoSpeedAdapter);
			videoSpeedSpinner.setOnItemSelectedListener(new VideoSpeedSpinListener());
			
			bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_comp);
			ArrayAdapter<CharSequence> bitRateAdapter = ArrayAdapter.createFromResource(
		            this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
			bitRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bitrateSpinner.setAdapter(bitRateAdapter);
			bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
			
			// Writes the resolved input folder into the working folder view, replacing the demo
			// folder text set earlier.
			if (inputFolder != null){
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
				workingFolderView.setText(inputFolder);
			}
		}
	}
	
	
	/**
	 * Returns the ffmpeg argument array, or null after setFileErrorMessage and dialog 100 when a
	 * manual value, the input file or the output file is rejected. It also sets inputFolder,
	 * outputFile and Prefs.inputFileSize along the way. For a whole-file speed of 2.0 with
	 * original audio, the result is ffmpeg -y -i IN -strict experimental -filter_complex
	 * [0:v]setpts=PTS/2.0[v];[0:a]atempo=2.0[a] -map [v] -map [a] -b RATEk -vcodec mpeg4 OUT.
	 */
	private String[] buildCommand(){
		
		
		if (_bitrate.equals("MANUAL")){
	    	EditText bitrateEdit = (EditText) findViewById(R.id.bitrate_manual_edit);
	    	_bitrateManual = bitrateEdit.getText().toString();
	    	Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);
	    	
	    	boolean validBitrate = true;
	    	long bitrateLong = 0;
	    	try {
	    		bitrateLong = Long.parseLong(_bitrateManual);
	    		// Any whole number of 5 or more passes, so 800 becomes -b 800k; 4, -1, 1.5 or an
	    		// empty field are rejected, and the typed text is shown in the message.
	    		if (bitrateLong < 5)
	    			validBitrate = false;
	    	} catch (NumberFormatException e) {
				validBitrate = false;
			}
	    	
	    	if (validBitrate == false){
				String message = getString(R.string.bitrate_invalid_message);
				String formatedMessage = String.format(message, _bitrateManual);
				setFileErrorMessage(formatedMessage);
				
				removeDialog(100);
				showDialog(100);
				return null;
			}
	    }
		
		
		if (_videoSpeed.equals("MANUAL")){
	    	EditText videoSpeedEdit = (EditText) findViewById(R.id.video_speed_manual_edit);
	    	_videoSpeedManual = videoSpeedEdit.getText().toString();
	    	Log.d("ffmpeg4android", "====== _videoSpeedManual: " + _videoSpeedManual);
	    	
	    	boolean validVideoSpeed = false;
	    	try {
	    		float videoSpeedFloat = Float.parseFloat(_videoSpeedManual);
	    		// Both limits are exclusive: 0.5 and 4.9 pass, while 0, 5 and text that is not a
	    		// number are rejected.
	    		if ( (videoSpeedFloat < 5.0) && (videoSpeedFloat > 0) )
	    			validVideoSpeed = true;
	    	} catch (NumberFormatException e) {
	    		validVideoSpeed = false;	
	    	}
	    	
	    	if (validVideoSpeed == false){
				String message = getString(R.string.video_speed_invalid_message);
				String formatedMessage = String.format(message, _videoSpeedManual);
				setFileErrorMessage(formatedMessage);
				
				removeDialog(100);
				showDialog(100);
				return null;
			}
	    }
    	
	    ArrayList<String> command = new ArrayList<String>();
	    command.add("ffmpeg");
	    command.add("-y");
	    
	   
	    command.add("-i");
	    
	    TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
	    // The working folder text is joined to the file name with no separator added, so the
	    // folder text has to end with a slash.
	    inputFolder = workingFolderView.getText().toString();
	    
	    EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_reen);
	    command.add(inputFolder + inputFileName.getText().toString());
	    
	    // Allows experimental codecs
	    command.add("-strict");
	    command.add("experimental");
	    
	    // ---------------------------------------------------
	    // extract interval times or set to default
	    // ---------------------------------------------------
	    long startTime = 1;
	    // Defaults of 1 and 2 seconds apply when no interval is selected, and they also stay in
	    // place for any value not reached before a parse failure.
	    long endTime = 2;
	    if (true == _isTimeSel){
	    	
	    	EditText startTimeEdit = (EditText) findViewById(R.id.curves_start_time_edit);
			EditText endTimeEdit = (EditText) findViewById(R.id.curves_end_time_edit);
			String start = startTimeEdit.getText().toString().trim();
			String end = endTimeEdit.getText().toString().trim();
			try {
				startTime = DateUtils.getTimeInSecs(start);
				// A start of 0 is moved to 1 so the first segment trim=0:start is never empty;
				// equal times such as 00:00:05 and 00:00:05 become 5 and 6, so the middle segment
				// spans at least one second.
				if (startTime == 0){
					Log.w("ffmpeg4android", "start time is 0, fixing to 1 to avoid crash");
					startTime = 1;
				}
				endTime = DateUtils.getTimeInSecs(end);
				if(startTime == endTime){
					Log.w("ffmpeg4android", "start time = end time, fixing by adding 1 to endtime");
					endTime = endTime +1;
				}
			} catch (ParseException e) {
				String error = "failed to get start/end from: " + start + " " + end + " using default";
				Log.e("ffmpeg4android", error);
			}	

	    }
	    // ---------------------------------------------------
	    
	    
	    boolean isNoAudio = _audioEnc.equals("No Audio");
	    
	    // With an interval, the speed change applies only between startTime and endTime; without
	    // one, the whole stream is sped up by a single setpts, plus atempo when audio is kept.
	    if (true == _isTimeSel){
	    	
	    	if (isNoAudio){
	    		buildComplexFilterNoAudio(command, startTime, endTime);
	    	}else{
	    		buildComplexFilter(command, startTime, endTime);
	    	}
	    	
	    } else {
	    	// Double.parseDouble below throws if the selected preset text is not a number; manual
	    	// text has already been checked to parse as a float.
	    	String videoSpeed = _videoSpeed.startsWith("MANUAL") ? _videoSpeedManual : _videoSpeed;
	    	String audioSpeed = videoSpeed;
	    	// atempo only accepts 0.5 to 2.0, so faster speeds, such as the preset 4.0 or a typed 3,
	    	// play audio at 2.0 and slower ones, such as 0.25 or a typed 0.3, at 0.5. Values in
	    	// range pass through unchanged.
	    	if (Double.parseDouble(videoSpeed) > 2.0){
	    		audioSpeed = "2.0";
	    	} else if (Double.parseDouble(videoSpeed) < 0.5){
	    		audioSpeed = "0.5";
	    	}
	    	
	    	// ----------------------------------
	    	// Build the command, single for video, double for audio and video
	    	// ----------------------------------
	    	command.add("-filter_complex");
	    	if (isNoAudio){
	    		command.add("[0:v]setpts=PTS/" + videoSpeed + "[v]");
	    		command.add("-map");
		    	command.add("[v]");
	    	}else{
	    		// setpts=PTS/2.0 halves every timestamp, so the video plays twice as fast, while
	    		// PTS/0.5 doubles them for half speed.
	    		command.add("[0:v]setpts=PTS/" + videoSpeed + "[v];[0:a]atempo=" + audioSpeed + "[a]");
	    		command.add("-map");
		    	command.add("[v]");
		    	command.add("-map");
		    	command.add("[a]");
	    	}
	    }
	    
	    // --- check input file
	    String inputFilePath = inputFolder + inputFileName.getText().toString();
		// Inputs under 100 bytes are treated as missing; the size of an accepted file is stored in
		// Prefs.inputFileSize.
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
    	if (size < 100){
    		String message = getString(R.string.input_file_not_found_message);
    		String formatedMessage = String.format(message, inputFilePath);
    		setFileErrorMessage(formatedMessage);
    		
    		removeDialog(100);
    	    showDialog(100);
			return null;
    	} else {
    		Prefs.inputFileSize = size;
    	}
    	
    	if (!FileUtils.isValidVideoExtension(inputFilePath)){
    		String message = getString(R.string.file_video_ext_error_message);
    		String formatedMessage = String.format(message, inputFilePath);
    		setFileErrorMessage(formatedMessage);
    		
    		removeDialog(100);
    	    showDialog(100);
			return null;
    	}
    	
    	// Paths containing spaces are rejected, here for the input and below for the output.
    	if (FileUtils.isFileContainSpaces(inputFilePath)){
    		String message = getString(R.string.input_file_contains_spaces_message);
    		String formatedMessage = String.format(message, inputFilePath);
    		setFileErrorMessage(formatedMessage);
    		
    		removeDialog(100);
    	    showDialog(100);
			return null;
    	}
    	// ----------------------
	    
    	
	    if ( _bitrate.startsWith("DEFAULT")){
	    	command.add("-b");
		    command.add(Prefs.BITRATE_DEFAULT + "k");
	    } else if (_bitrate.startsWith("LOW")){
	    	command.add("-b");
	    	command.add(Prefs.BITRATE_LOW + "k");
	    } else if (_bitrate.startsWith("HIGH")){
	    	command.add("-b");
	    	command.add(Prefs.BITRATE_HIGH + "k");
	    } else if (_bitrate.startsWith("MANUAL")){
	    	command.add("-b");
	    	command.add(_bitrateManual + "k");
	    } else {
	    	Log.w("ffmpeg4android", "can't find bitrate...using default");
	    	command.add("-b");
		    command.add(Prefs.BITRATE_DEFAULT + "k");
	    }
	    
	    
	    // Re-encode sets a 48000 audio bitrate, two channels and a 22050 Hz sample rate; No Audio
	    // adds -an to drop the audio stream, matching the filters that then map only the video.
	    if (_audioEnc.equals("Re-encode")){
	    	command.add("-ab");
    		command.add("48000");
    		command.add("-ac");
			command.add("2");
           	command.add("-ar");
           	command.add("22050");
	    } else if (_audioEnc.equals("No Audio")){
	    	command.add("-an");
	    	
	    } else {
	    	// Keep original
	    	Log.i("ffmpeg4android", "keep original audio: no audio flags");
	    }
	    
		
		command.add("-vcodec");
		// The output file name is stored in outputFile here so the play and share buttons open the
		// file this command writes.
		command.add("mpeg4");
		EditText outputFileName = (EditText) findViewById(R.id.output_file_name_edit_reen);
	    outputFile = outputFileName.getText().toString();
		command.add(_prefs.getOutFolder() + outputFile);
		
		// --- check output file
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		// The output folder comes from preferences while the input path comes from the views; when
		// both name the same file, the command is refused.
		if (inputFilePath.equals(outputFilePath)){
    		String message = getString(R.string.output_file_input_file_are_the_same);
    		setFileErrorMessage(message);
    		
    		removeDialog(100);
    	    showDialog(100);
			return null;
		}

    	// The output must have an mp4 extension, which matches the video/mp4 type used by play and
    	// by the media store rows.
    	if (!FileUtils.isValidMp4Extension(outputFilePath)){
    		String message = getString(R.string.file_video_mp4_error_message);
    		String formatedMessage = String.format(message, outputFilePath);
    		setFileErrorMessage(formatedMessage);
    		
    		removeDialog(100);
    	    showDialog(100);
			return null;
    	}
    	
    	if (FileUtils.isFileContainSpaces(outputFilePath)){
    		String message = getString(R.string.output_file_contains_spaces_message);
    		String formatedMessage = String.format(message, outputFilePath);
    		setFileErrorMessage(formatedMessage);
    		
    		removeDialog(100);
    	    showDialog(100);
			return null;
    	}
    	// ----------------------
		
		String[] toRet = new String[command.size()];
	    // toArray fills the presized array, giving the arguments in the order they were added.
	    toRet = command.toArray(toRet);
		
		return toRet;
	}
	
	/**
	 * Splits the video and audio into three parts cut at startTime and endTime, speeds up only the
	 * middle part and concatenates the parts again. With start 10, end 20 and speed 2.0, v1 and a1
	 * cover 0 to 10 s, v2 and a2 cover 10 to 20 s and play in 5 s, and v3 and a3 run from 20 s to
	 * the end.
	 */
	private void buildComplexFilter(ArrayList<String> command, long startTime, long endTime) {		

		// The typed number is read into a local, so the field keeps the spinner's choice.
		String videoSpeed = _videoSpeed.startsWith("MANUAL") ? _videoSpeedManual : _videoSpeed;
    	// audio tempo support only 0.5 to 2.0
		double audioSpeed = Double.parseDouble(videoSpeed);
    	// atempo only accepts 0.5 to 2.0, so the audio factor is clamped. 4.0 becomes 2.0 and 0.25
    	// becomes 0.5, while the video segment still uses the unclamped videoSpeed.
    	if (audioSpeed > 2.0){
    		audioSpeed = 2.0;
    	}
    	if (audioSpeed < 0.5){
    		audioSpeed = 0.5;
    	}
    	
    	// 0.25 support: the audio of the slowed section spans four times the interval
    	long endTimeCal = startTime + (endTime - startTime) * 4; 
    	String complex;
    	String complexCalc;
    	
    	complexCalc = "[0:v]trim=0:" + startTime + ",setpts=PTS-STARTPTS[v1];" +
			 	  "[0:a]atrim=0:" + startTime + ",atempo=1.0[a1];" +
    	 		  "[0:v]trim=" + startTime + ":" + endTime + ",setpts=PTS-STARTPTS[v2];" +
    	 		  "[0:a]atrim=" + startTime + ":" + endTimeCal + ",atempo=1.0,asetpts=PTS-STARTPTS[cala];" +
    	 		  "[0:v]trim=start=" + endTimeCal + ",setpts=PTS-STARTPTS[v3];" +
    	 		  "[0:a]atrim=start=" +  endTimeCal + ",atempo=1.0,asetpts=PTS-STARTPTS[a3];" +
    	 		  "[v2]setpts=PTS/" + videoSpeed + "[slowv];" +
    	 		  "[v1][slowv][v3]concat=n=3:v=1:a=0[outv];";
    			  
    	// The general string trims the middle audio to the same interval as the video and speeds
    	// it with the clamped atempo value.
    	complex = "[0:v]trim=0:" + startTime + ",setpts=PTS-STARTPTS[v1];" +
					 	  "[0:a]atrim=0:" + startTime + ",atempo=1.0[a1];" +
		    	 		  "[0:v]trim=" + startTime + ":" + endTime + ",setpts=PTS-STARTPTS[v2];" +
	    	 		  "[0:a]atrim=" + startTime + ":" + endTime + ",atempo=1.0,asetpts=PTS-STARTPTS[a2];" +
					  "[0:v]trim=start=" + endTime + ",setpts=PTS-STARTPTS[v3];" +
					  "[0:a]atrim=start=" + endTime + ",atempo=1.0,asetpts=PTS-STARTPTS[a3];" +
					  "[v2]setpts=PTS/" + videoSpeed + "[slowv];" +
					  "[a2]atempo=" + audioSpeed + "[slowa];" +
					  "[v1][slowv][v3]concat=n=3:v=1:a=0[outv];";
	
    	
    	// Both strings end in a video concat; the matching audio concat is appended to whichever
    	// string is chosen, so the graph produces both outv and outa.
    	command.add("-filter_complex");
    	
    	// The quarter-speed string is chosen only for the exact text 0.25; a typed 0.250 takes the
    	// general path, with its audio clamped to 0.5.
    	if (videoSpeed.equals("0.25")){
    		complexCalc += "[a1][cala][a3]concat=n=3:v=0:a=1[outa]";
    		command.add(complexCalc);
    	}else{
    		complex += "[a1][slowa][a3]concat=n=3:v=0:a=1[outa]";
    		command.add(complex);
    	}
    				
    	// Both labels are mapped, so the output holds exactly the concatenated video and audio.
    	command.add("-map");
    	command.add("[outv]");
    	command.add("-map");
    	command.add("[outa]");
	}
	
	/**
	 * Video-only version of the three-part cut, used when No Audio is chosen; buildCommand then
	 * adds -an. With start 3, end 6 and speed 0.5, the 3 s middle is stretched to 6 s.
	 */
	private void buildComplexFilterNoAudio(ArrayList<String> command, long startTime, long endTime) {
		
		command.add("-filter_complex");
	
		String videoSpeed = _videoSpeed.startsWith("MANUAL") ? _videoSpeedManual : _videoSpeed;
		String complex = "[0:v]trim=0:" + startTime + ",setpts=PTS-STARTPTS[v1];" +
				 "[0:v]trim=" + startTime + ":" + endTime + ",setpts=PTS-STARTPTS[v2];" +
				  "[0:v]trim=start=" + endTime + ",setpts=PTS-STARTPTS[v3];" +
				  "[v2]setpts=PTS/" + videoSpeed + "[slowv];" +
				  "[v1][slowv][v3]concat=n=3:v=1:a=0[outv]";
		
		command.add(complex);
		command.add("-map");
    	command.add("[outv]");
	}
	

	/**
	 * Fills the output folder, working folder and input name views from the arguments that are not
	 * null. It then always derives the output name from whatever is in the input name field,
	 * keeping the text before the first dot and adding .mp4: clip.v2.avi gives clip.mp4, and an
	 * empty field gives .mp4.
	 */
	@Override
	public void setInputFolderAndInputFile(String workingFolder, String inputFileName, String outputFolder) {
		
		if (outputFolder != null){
			TextView outputFolderView = (TextView) this.findViewById(R.id.output_folder_view_comps);
			outputFolderView.setText(outputFolder);
		}
	
		if (workingFolder != null){
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
        	workingFolderView.setText(workingFolder);
		}
		
		
		if (inputFileName != null){
			EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
			inputFileNameEdit.setText(inputFileName);
		}
		
		EditText outputFileName = (EditText) findViewById(R.id.output_file_name_edit_reen);
	    EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
	    String outputFileNameNoExt = inputFileNameEdit.getText().toString().split("\\.")[0];
	    Log.d("ffmpeg4android","setting output file name: " + outputFileNameNoExt);
        outputFileName.setText(outputFileNameNoExt + "." + "mp4");

	}
	
	
	 
	
	/**
	 * Adds five items, help (26), input file info (33), logs (35), preferences (36) and the wizard
	 * menu (5); onMenuItemSelected dispatches on these ids.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    menu.add(Menu.NONE, 26, 0, R.string.menu_help)
	    		.setIcon(android.R.drawable.ic_menu_help);
	    menu.add(Menu.FIRST, 33, 1, R.string.menu_input_file_info)
	    		.setIcon(android.R.drawable.ic_menu_info_details);
	    
	    menu.add(Menu.FIRST+1, 35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_view);
	    menu.add(Menu.FIRST+2, 36,3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
	    menu.add(Menu.FIRST+7, 5,8, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
	  	return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Ids 38, 39 and 4 are handled here but not added by onCreateOptionsMenu. Any id not
		// handled here is ignored, and true is still returned.
		super.onMenuItemSelected(featureId, item);
	    switch (item.getItemId()) {
	    case 38:
			Log.d("ffmpeg4android", "MENU_TOGGLE_ADVANCED_SIMPLE");
			// Flips the static simple-interface flag and starts this wizard again through
			// startAct.
			if (Prefs.interfaceSimple == true){
				Prefs.interfaceSimple = false;
			} else {
				Prefs.interfaceSimple = true;
			}
			
			startAct(VideoSpeedWiz.class);
			break;
		case 35:
			Log.d("ffmpeg4android","show logs selected.");
			startAct(ShowFileAct.class);
			break;
		case 33:
			Log.d("ffmpeg4android","MENU_SHOW_FILE_INFO selected.");
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
			// Builds a bare ffmpeg -i command from the current views and runs it in info mode;
			// with no output file, ffmpeg prints the input's stream details instead of writing
			// anything.
			inputFolder = workingFolderView.getText().toString();
	    	EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_reen);
			inputFilePath = inputFolder + inputFileName.getText().toString();
			invokeType = INVOKE_TYPE_INFO;
			commandStr = "ffmpeg -i " + inputFilePath;
			runTranscodingBaseSimple();
			break;
		case 36:
			Intent intent = new Intent(this,Prefs.class);
			startActivity(intent);
			break;
		case 26:
			
			showDialog(52);
			
			break;
		case 5:
			Log.d("ffmpeg4android","main wizards selected.");
			startAct(MainAct.class);
			break;
		case 39:
			// Opens a help web page in the system viewer through ACTION_VIEW.
			String url = "http://blog.example/2012/09/wizard-and-apps-tips-and-tricks.html";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			
			break;
		case 4:
			showDialog(0);
			break;
		 
		
		}
	
	    return true;
	}
	
	/**
	 * Starts the given activity with no extras or flags and does not finish this one, so it stays
	 * on the back stack.
	 */
	@Override
	public void startAct(Class act) {
		
		Intent intent = new Intent(this, act);
		Log.d("ffmpeg4android","Starting act:" + act);
		startActivity(intent);
	}
	
	/**
	 * Trims both the folder text and the file name before joining them, so stray spaces do not
	 * reach the video player.
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
			
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
			inputFolder = workingFolderView.getText().toString().trim();
	    	EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_reen);
	    	String inputFileName = inputFileNameEdit.getText().toString().trim();
			inputFilePath = inputFolder + inputFileName;
	}
	
	/**
	 * Saves the current input into inputFolder and inputFilePath, then opens the video player with
	 * those two paths and a callerAct tag of vid_speed.
	 */
	private void callPrevAct(){
		
		getInputFilePathAndWorkingFolderFromUI();
		
		Log.d("ffmpeg4android","starting preview.");
		Intent intent = new Intent(this, VideoplayerActivity.class);
		intent.putExtra("inputFilePath", inputFilePath );
		intent.putExtra("inputFolder", inputFolder);
		intent.putExtra("callerAct", "vid_speed");
		startActivity(intent);
	}
	
	// Picks up the times and the input file passed back in the intent extras
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ffmpeg4android", "main onResume()");
		
		// Defaults used when only one of the two times arrives.
		String startTimeStr = "00:00:00";
		String endTimeStr = "00:00:01";
		
		if (getIntent() == null){
			// do nothing
		} else if (getIntent().getExtras() == null){
			// do nothing
		}else{
			
			// When neither time is present, nothing is applied and the intent is kept as it is.
			if (getIntent().getExtras().getString("startTimeStr") == null 
					&& getIntent().getExtras().getString("endTimeStr") == null){
				
				Log.i("ffmpeg4android","both times are null, probably internal picker");
				
			}else{
			
				if (getIntent().getExtras().getString("startTimeStr") != null){
					startTimeStr = getIntent().getExtras().getString("startTimeStr");
				}else{
					Log.w("ffmpeg4android","startTimeStr is null, using default");
				}
			
			
				if (getIntent().getExtras().getString("endTimeStr") != null){
					endTimeStr = getIntent().getExtras().getString("endTimeStr");
				}else{
					Log.w("ffmpeg4android","endTimeStr is null, using default");
				}
			
				Log.d("ffmpeg4android", "startTimeStr: " + startTimeStr + 
						" endTimeStr: " + endTimeStr);
			
				
				EditText editText = (EditText) findViewById(R.id.curves_start_time_edit);
				editText.setText(startTimeStr);
			
				editText = (EditText) findViewById(R.id.curves_end_time_edit);
				editText.setText(endTimeStr);
				
				if (getIntent().getExtras().getString("inputFolder") != null){
					inputFolder =  getIntent().getExtras().getString("inputFolder");
				}else{
					Log.w("ffmpeg4android","workingFolder is null after preview");
				}
				
				if (getIntent().getExtras().getString("inputFilePath") != null){
					inputFilePath =  getIntent().getExtras().getString("inputFilePath");
				}else{
					Log.w("ffmpeg4android","intputFilePath is null after preview");
				}
				
				// The file name is cut from the returned path and passed along with the folder;
				// the null output folder leaves that view unchanged, and the call also resets the
				// output name from the input name.
				String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
				Log.d("ffmpeg4android","getting folders from intent: inputFolder: " + 
					inputFolder + " inputFileName: " + inputFileName);
				
				setInputFolderAndInputFile(inputFolder, inputFileName, null);
				// The extras are applied once, so a later resume keeps what the user picks or types.
				setIntent(new Intent());
			}
		}
		
	}
	
	
	/**
	 * Stores the selected audio mode text; buildCommand matches it by exact equality, unlike the
	 * prefix checks used for speed and bitrate.
	 */
	public class AudioEncSpinListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
	            int pos, long id) {
			_audioEnc = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);
		}

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	
	public class VideoSpeedSpinListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
	            int pos, long id) {
			// Shows the typed-speed field only for a MANUAL entry; the typed text is read later by
			// buildCommand, not here, so _videoSpeedManual still holds the previously read value
			// at this point.
			_videoSpeed = parent.getItemAtPosition(pos).toString();
			EditText videoSpeedEdit = (EditText) findViewById(R.id.video_speed_manual_edit);
			if (_videoSpeed.startsWith("MANUAL")){
				videoSpeedEdit.setVisibility(View.VISIBLE);
				Log.d("ffmpeg4android", "_videoSpeedManual: " + _videoSpeedManual);
			}else{
				videoSpeedEdit.setVisibility(View.GONE);
			}
			Log.d("ffmpeg4android", "_videoSpeed: " + _videoSpeed);
		}

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	
	public class BitrateSpinListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
	            int pos, long id) {
			// Shows the manual bitrate field and its label only for a MANUAL entry, and recomputes
			// _aspect from _resolution on every bitrate change.
			_bitrate = parent.getItemAtPosition(pos).toString();
			EditText bitrateEdit = (EditText) findViewById(R.id.bitrate_manual_edit);
			TextView bitrateView = (TextView) findViewById(R.id.bitrate_manual_view);
			Log.d("ffmpeg4android", "_bitrate: " + _bitrate);
			if (_bitrate.startsWith("MANUAL")){
				bitrateEdit.setVisibility(View.VISIBLE);
				bitrateView.setVisibility(View.VISIBLE);
			}else{
				bitrateEdit.setVisibility(View.GONE);
				bitrateView.setVisibility(View.GONE);
			}
			
			calcAspectFromRes();
		}

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
}
