/*
 * Builds and launches an ffmpeg command that applies an RGB curves filter to a chosen video,
 * optionally only between a start and end time, and registers the result in the media store for
 * playing or sharing. onCreate wires up the layout: three seek bars set per-channel offsets,
 * spinners fill the resolution, frame rate, audio and bitrate fields, and buttons pick files and
 * folders or start a preview or a full run. buildCommand reads those fields and the file-name
 * views, checks the input and output paths, and returns the argument array, or null after showing
 * dialog 100 on the first error. onResume takes the start and end times and the input path handed
 * back through the intent, and setInputFolderAndInputFile fills the folder and file views and
 * derives the .mp4 output name.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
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

/*
 * Effects wizard: applies an RGB curves filter to the input video.
 */
public class EffectsWiz2 extends BaseWizard {
	
	private final String TAG = "ffmpeg4android";
	/**
	 * Spinner choices are kept as the shown item text; the listeners write them and buildCommand
	 * reads them. _aspect is derived from _resolution by calcAspectFromRes, and _bitrateManual is
	 * read from the manual edit field only when the bitrate choice is MANUAL.
	 */
	private String _resolution = null;
	private String _fps = null;	
	private String _aspect = null;
	private String _bitrate = null;
	private String _audioEnc = null;
	private String _bitrateManual = null;
	private Spinner resSpinner = null;
	private Spinner fpsSpinner = null;
	private Spinner audioEncSpinner = null;
	private Spinner bitrateSpinner = null;
	/**
	 * Per-channel curve offsets, set to seek bar progress minus 50; each stays 0 until a drag on
	 * its bar ends.
	 */
	private int valueR = 0;
	private int valueG = 0;
	private int valueB = 0;
	/**
	 * Static, so the time-range choice outlives the activity instance; onCreate restores the
	 * checkbox and the times layout from it, for example after the menu restarts this screen.
	 */
	private static boolean isCurvTimeSel = false;


	/**
	 * Stores the chosen resolution text and recomputes _aspect at once, so the two agree when
	 * buildCommand adds -s and -aspect.
	 */
	public class ResSpinListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	      _resolution = parent.getItemAtPosition(pos).toString();
	      Log.d(TAG, "selectedRes: " + _resolution);	      
	      calcAspectFromRes(); 
	    }

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	/**
	 * Stores the chosen frame rate text, which is passed unchanged to -r in the advanced
	 * interface.
	 */
	public class FPSSelectedListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	      _fps = parent.getItemAtPosition(pos).toString();
	      Log.d(TAG, "selectedFPS: " + _fps);
	    }

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	/**
	 * Stores the audio choice text, which buildCommand compares exactly against its audio cases.
	 */
	public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {	    
	      _audioEnc = parent.getItemAtPosition(pos).toString();
	      Log.d(TAG, "_audioEnc: " + _audioEnc);
	    }

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	/**
	 * Records the bitrate choice and shows the manual bitrate field and its label only when the
	 * choice starts with MANUAL, hiding both otherwise.
	 */
	public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	      _bitrate = parent.getItemAtPosition(pos).toString();
	      EditText bitrateEdit = (EditText)findViewById(R.id.bitrate_manual_edit);
	      TextView bitrateView = (TextView)findViewById(R.id.bitrate_manual_view);
	      Log.d(TAG, "_bitrate: " + _bitrate);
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
	
	/**
	 * Parses a WIDTHxHEIGHT string into a width/height ratio and maps it to one of six aspect
	 * labels by narrow float ranges, with 16:9 as the fallback. For example 1280x720 gives 1.7777
	 * and 16:9, 640x480 gives 1.3333 and 4:3, and 720x1280 gives 0.5625 and 9:16. A value without
	 * an x, such as Original, splits into one piece and leaves _aspect unchanged.
	 */
	private void calcAspectFromRes() {
		if (_resolution != null) {
	    	String[] strs = _resolution.split("x");
	    	if (strs != null)
	    		if (strs.length > 1) {
	    			int x = Integer.parseInt(strs[0]);
	    			int y = Integer.parseInt(strs[1]);
	    			// The cast to float before dividing keeps the fraction; integer division would
	    			// turn 1280/720 into 1.
	    			float f = (float)x/y;
	    			
	    			Log.d(TAG, "aspect float: " + f);
	    			
	    			if ((f > 1.77) && (f < 1.78))
	    				_aspect = "16:9";
	    			else if ((f > 0.55) && (f < 0.57)) // 9:16
	    				_aspect = "9:16";
	    			else if ((f > 0.74) && (f < 0.76)) // 3:4
	    				_aspect = "3:4";	    				    			
	    			else if ((f > 1.33) && (f < 1.34)) // 4:3
	    				_aspect = "4:3";
	    			else if ((f > 1.54) && (f < 1.56)) // 14:9
	    				_aspect = "14:9";	    				    			
	    			else if ((f > 0.63) && (f < 0.65)) // 9:14
	    				_aspect = "9:14";	    				    			
	    			else {
	    				Log.w(TAG, "Aspect unknown, setting default");
	    				_aspect = "16:9";
	    			}
	    				    			
	    			Log.d(TAG, "aspect : " + _aspect);
	    			
	    		}
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// Prefs instance bound to this context; it supplies the output folder here and in
		// buildCommand, play and share.
		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// If a transcode is already running, this screen closes before any layout is set; the
		// return matters because every later findViewById would find nothing without the layout.
		if (Prefs.transcodingIsRunning) {
			Log.i(TAG, "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			finish();
			return;
		} else {
			setContentView(R.layout.effects_wiz2);
		}
		// Simple mode hides the resolution, frame rate and audio controls; buildCommand then skips
		// those options and adds fixed audio settings instead.
		if (Prefs.interfaceSimple) {
			Log.i(TAG, "==Simple Interface Selected==");
			findViewById(R.id.res_spinner_comp_text_view).setVisibility(View.GONE);
			findViewById(R.id.res_spinner_comp).setVisibility(View.GONE);
			findViewById(R.id.fps_spinner_comp_text_view).setVisibility(View.GONE);
			findViewById(R.id.fps_spinner_comp).setVisibility(View.GONE);
			findViewById(R.id.audio_encoding_spinner_text_view).setVisibility(View.GONE);
			findViewById(R.id.audio_encoding_spinner).setVisibility(View.GONE);			
		}
		// Each colour bar maps its progress to an offset by subtracting 50 and shows it beside the
		// bar; progress 70 gives an offset of 20. Only onStopTrackingTouch updates the value, so
		// the field changes once per drag, not on every step.
		TextView redT = (TextView)findViewById(R.id.seekBar_red_val);
		SeekBar red = (SeekBar)findViewById(R.id.seekBar_red);
		SeekBar.OnSeekBarChangeListener redLisn = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromTouch) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d(TAG, "onStopTrackingTouch: " + seekBar.getProgress());
				valueR = seekBar.getProgress() -50;
				String valueStr = Integer.toString(valueR);
				redT.setText(valueStr);
			}
		};
		red.setOnSeekBarChangeListener(redLisn);
		
		TextView greenT = (TextView)findViewById(R.id.seekBar_green_val);
		SeekBar green = (SeekBar)findViewById(R.id.seekBar_green);
		SeekBar.OnSeekBarChangeListener greenLisn = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromTouch) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d(TAG, "onStopTrackingTouch: " + seekBar.getProgress());
				valueG = seekBar.getProgress() -50;
				String valueStr = Integer.toString(valueG);
				greenT.setText(valueStr);
			}
		};
		green.setOnSeekBarChangeListener(greenLisn);

		TextView blueT = (TextView)findViewById(R.id.seekBar_blue_val);
		SeekBar blue = (SeekBar)findViewById(R.id.seekBar_blue);
		SeekBar.OnSeekBarChangeListener blueLisn = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromTouch) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d(TAG, "onStopTrackingTouch: " + seekBar.getProgress());
				valueB = seekBar.getProgress() -50;
				String valueStr = Integer.toString(valueB);
				blueT.setText(valueStr);
			}
		};
		blue.setOnSeekBarChangeListener(blueLisn);
		
		// Restores the time-range checkbox and the start/end layout from the static flag before
		// the click listener is attached.
		if (isCurvTimeSel) {
			findViewById(R.id.curves_times_layout).setVisibility(View.VISIBLE);
			((CheckBox)findViewById(R.id.curv_time_sel_checkbox)).setChecked(true);
		} else {
			findViewById(R.id.curves_times_layout).setVisibility(View.GONE);
			((CheckBox)findViewById(R.id.curv_time_sel_checkbox)).setChecked(false);
		}
		
		final CheckBox curvTimeSelCheckBox = (CheckBox) findViewById(R.id.curv_time_sel_checkbox);
		// Keeps the layout visibility and the static flag in step with the checkbox; buildCommand
		// reads the flag to decide whether to wrap the filter in an enable time range.
		curvTimeSelCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (curvTimeSelCheckBox.isChecked()) {
					Log.i(TAG, "==curvTimeSelCheckBox checked==");
					findViewById(R.id.curves_times_layout).setVisibility(View.VISIBLE);
					isCurvTimeSel = true;
				} else {
					Log.i(TAG, "==curvTimeSelCheckBox un checked==");
					findViewById(R.id.curves_times_layout).setVisibility(View.GONE);
					isCurvTimeSel = false;
				}
				
			}
		});
		
		// Both time buttons open the video player through callPrevAct; the chosen times come back
		// in the intent extras that onResume reads.
		Button curvSelectButtonStartTime = (Button)findViewById(R.id.curves_select_button_start_time);
		curvSelectButtonStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callPrevAct();
			}
		});
		
		Button curvSelectButtonDurationTime = (Button)findViewById(R.id.curves_select_button_duration_time);
		curvSelectButtonDurationTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callPrevAct();
			}
		});
		
		// The output folder view starts from the stored output folder; buildCommand builds the
		// output path from _prefs.getOutFolder(), not from this view.
		final TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_comps);
		outputFolderView.setText(_prefs.getOutFolder());
		
		final TextView t = (TextView)findViewById(R.id.working_folder_view_reen);
		t.setText(demoVideoFolder);

		// Falls back to the demo folder when no input folder was set, so the initial inputFilePath
		// has a folder prefix.
		if (inputFolder == null) {			
			inputFolder = demoVideoFolder;
			Log.d(TAG, "Setting input folder from default");
		} else {
			Log.d(TAG, "OnCreate Setting input folder: " + inputFolder);
		}
		
		// This is only an initial value. The preview and file-info actions rebuild it
		// from the UI fields.
		inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);			
		selectButton = (Button)findViewById(R.id.select_button_reen);
		selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {				
				Log.d(TAG, "==============================Select button is clicked");
				// Chooses between the system picker and the internal file chooser according to the
				// stored preference.
				boolean isAndroidPicker = Prefs.isAndroidSelector(EffectsWiz2.this);
				Log.d(TAG, "isAndroidPicker: " + isAndroidPicker);
				if (isAndroidPicker) {					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					Uri startDir = Uri.fromFile(new File("/sdcard"));					 
					intent.setDataAndType(startDir, "video/*");    			
					startActivityForResult(intent, PICK_REQUEST_CODE);
				} else { // internal file chooser
					final Intent chooserIntent = new Intent(EffectsWiz2.this, FileChooserActivity.class);      
					// The internal chooser starts at the last picked path, or at the input folder
					// when none is stored.
					String pickPath = Prefs.getLastPickPath(EffectsWiz2.this);
					 if (pickPath == null)
						 pickPath = inputFolder;
					 Log.d(TAG, "pickPath: " + pickPath);
					 chooserIntent.putExtra("rootpath",
					 (Parcelable) new LocalFile(pickPath));					
					 
					 // Filename filter, case-insensitive, matching names that end in one of the
					 // listed video extensions; Clip.MP4 matches and clip.txt does not.
					 final String exts = "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$";					 					 
					 
					 chooserIntent.putExtra("regex_filename_filter", exts);
					 startActivityForResult(chooserIntent, 0);
				}
            }
        });
		
		// Preview rebuilds the input path from the views, marks the run as a preview so
		// buildCommand appends a two-second -ss/-t window, and runs the simple transcoding path.
		Button preview = (Button)findViewById(R.id.preview_button_reen);
		preview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

				Log.d(TAG, "preview button is clicked");
				final TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
				inputFolder = workingFolderView.getText().toString();
				final EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_reen);
				 
				inputFilePath = inputFolder + inputFileName.getText().toString();
				
				invokeType = INVOKE_TYPE_PREVIEW;
				commandStringArr = buildCommand();
				// On a rejected command the convert button is re-enabled, since an earlier run may
				// have left it disabled.
				if (commandStringArr == null) {
					Log.i(TAG, "Not invoking, command illigal");
					convertButton.setEnabled(true);
				} else {
					runTranscodingBaseSimple();				   
				}
            }
        });
		
		// The output folder chooser starts at the storage root, lists directories only and sets
		// Prefs.isFolderSelection first; it shares request code 0 with the file chooser, so that
		// flag is what sets the two launches apart.
		Button selectButtonOutputFolder = (Button)findViewById(R.id.select_button_output_folder);		
		selectButtonOutputFolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				Log.d(TAG, "Select output folder button is clicked");				
				final Intent chooserIntent = new Intent(EffectsWiz2.this, FileChooserActivity.class);      					
				 String pickPath = sdcardRootPath;
				 Log.d(TAG, "pickPath: " + pickPath);
				 chooserIntent.putExtra("rootpath",
				 (Parcelable) new LocalFile(pickPath));
				 
				 chooserIntent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly );
				 Prefs.isFolderSelection = true;
				 startActivityForResult(chooserIntent, 0);
            }
        });
		
		// Convert disables itself before starting the full run so it cannot be pressed twice while
		// the command runs, and re-enables itself when buildCommand rejects the input.
		convertButton = (Button)findViewById(R.id.convert_button_reen);
		convertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {				
				commandStringArr = buildCommand();
				if (commandStringArr == null) {
					Log.i(TAG, "Not invoking, command illigal");
					convertButton.setEnabled(true);
				} else {
					convertButton.setEnabled(false);
					runTranscodingBase();				   
				}
            }
        });
		
		// Play registers the output file in the MediaStore video table, with its name as title and
		// the current time in seconds as date added, and opens it with an ACTION_VIEW intent.
		playButton = (Button)findViewById(R.id.play_button_reen);
		playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {				
				String outputFileURL = _prefs.getOutFolder() + outputFile;	
				// register the output file with the media store
				Log.d(TAG, "Play button is clicked, playing: " + outputFileURL);				
				ContentValues content = new ContentValues( 4 );
		        content.put( MediaStore.Video.VideoColumns.TITLE, outputFile);
		        content.put( MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000 );
		        content.put( MediaStore.Video.Media.MIME_TYPE, "video/mp4" );
		        content.put( MediaStore.Video.Media.DATA, outputFileURL );
		        ContentResolver resolver = getContentResolver();
		        // insert can return null; the fallback then asks FileUtils for a content URI
		        // matching the same path.
		        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content );
		        Log.d(TAG, "content uri: " + uri);
		        
		        // 4.3 bug fix
		        if (uri == null) {
		        	Log.w(TAG, "content uri is null, 4.3 fix attempt 1");
		        	String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
		        	if (cUri != null) {
			        	uri = Uri.parse(cUri); 
			        	Log.d(TAG, "content uri(after fix 1): " + uri);
		        	}
		        }
				
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				
				// 4.3 fix 
				boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
				if ((uri == null) || (isKitkatOrAbove)) {
					Log.w(TAG, "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
					uri = Uri.parse("file://" + outputFileURL);
					Log.d(TAG, "content uri(after fix 2): " + uri);
				}
		        
		        viewIntent.setDataAndType( uri, "video/mp4" );		        
				startActivity(viewIntent);

            }
        });
		
		// Play and share start disabled, since there is no output to open until a run has
		// finished.
		playButton.setEnabled(false);
		
		shareButton = (Button)findViewById(R.id.share_button_comp);
		shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {				
				Log.d(TAG, "Share button is clicked");
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				// register the output file with the media store
				Log.d(TAG, "outputFileURL: " + outputFileURL);
				ContentValues content = new ContentValues( 4 );
		        content.put( MediaStore.Video.VideoColumns.TITLE, outputFile);
		        content.put( MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000 );
		        content.put( MediaStore.Video.Media.MIME_TYPE, "video/mp4" );
		        content.put( MediaStore.Video.Media.DATA, outputFileURL );		        
		        ContentResolver resolver = getContentResolver();		        		        
		        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content );
		        Log.d(TAG, "content uri: " + uri);
		        
		        // 4.3 bug fix
		        if (uri == null) {
		        	Log.w(TAG, "content uri is null, 4.3 fix attempt 1");
		        	String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
		        	if (cUri != null) {
			        	uri = Uri.parse(cUri);
			        	Log.d(TAG, "content uri(after fix 1): " + uri);
		        	}
		        }

				Intent shareIntent = new Intent (Intent.ACTION_SEND);
				
				if (uri == null) {
					Log.w(TAG, "ContentResolver returned null, 4.3 bug, trying to recover...");
					uri = Uri.parse("file://" + outputFileURL);
				}								
				
				shareIntent.setType( "video/*" );
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(shareIntent, "Share using"));
            }
        });
		
		shareButton.setEnabled(false);
		
		// Spinners
		resSpinner = (Spinner)findViewById(R.id.res_spinner_comp);
		// Each spinner is filled from a string-array resource; its listener copies the shown text
		// into the matching field, and for resolution also recomputes the aspect.
		ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(
	            this, R.array.size_array, android.R.layout.simple_spinner_item);	          
		sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resSpinner.setAdapter(sAdapter);
		resSpinner.setOnItemSelectedListener(new ResSpinListener());
		
		fpsSpinner = (Spinner)findViewById(R.id.fps_spinner_comp);		
		ArrayAdapter<CharSequence> fAdapter = ArrayAdapter.createFromResource(
		        this, R.array.rate_array, android.R.layout.simple_spinner_item);		
		fAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fpsSpinner.setAdapter(fAdapter);
		fpsSpinner.setOnItemSelectedListener(new FPSSelectedListener());
		
		audioEncSpinner = (Spinner)findViewById(R.id.audio_encoding_spinner);		
		ArrayAdapter<CharSequence> aeAdapter = ArrayAdapter.createFromResource(
			        this, R.array.audio_encoding_spinner, android.R.layout.simple_spinner_item);		
		aeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		audioEncSpinner.setAdapter(aeAdapter);
		audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
		
		bitrateSpinner = (Spinner)findViewById(R.id.bitrate_spinner_comp);		
		ArrayAdapter<CharSequence> bitRateAdapter = ArrayAdapter.createFromResource(
			        this, R.array.bitrate_array, android.R.layout.simple_spinner_item);		
		bitRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bitrateSpinner.setAdapter(bitRateAdapter);
		bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
		// END Spinners
		
		if (inputFolder !=null) {			
			// This view already received the demo folder above; writing inputFolder here makes it
			// show the folder actually in use when one was set earlier.
			final TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
			workingFolderView.setText(inputFolder);
		}		
		
		// Copies the curves files into the demo folder when the FileUtils check reports that a
		// copy is needed.
		if (FileUtils.checkIfCurveFilesCopyNeeded(demoVideoFolder)) {
			handleCopyOfCurvesFiles();
		}
	}
	
	/**
	 * Only logs; this screen starts its work through runTranscodingBase and
	 * runTranscodingBaseSimple.
	 */
	public void invokeService() {
		Log.i(TAG, "invokeService empty called");
	}
	
	
	
	/**
	 * Assembles the ffmpeg argument list from the views and fields in this order: input, curves
	 * filter, advanced-interface options, bitrate, preview window, video codec, simple-mode audio
	 * and output path. It returns null after setting the error text and showing dialog 100 on the
	 * first failed check, otherwise the array.
	 */
	private String[] buildCommand() {
						
		// A manual bitrate must parse as a long and be at least 5; for example 3 or 1.5M is
		// rejected, while 800 becomes -b 800k further down.
		if (_bitrate.equals("MANUAL")) {
			EditText bitrateEdit  = (EditText)findViewById(R.id.bitrate_manual_edit);
			_bitrateManual = bitrateEdit.getText().toString();
			Log.d(TAG, "====== _bitrateManual: " + _bitrateManual);
			boolean validBitrate = true;
			try {
				if (Long.parseLong(_bitrateManual) < 5)	{
					validBitrate = false;				
				}							
			} catch (NumberFormatException ex) {				
				validBitrate = false;
			} 
			
			if (!validBitrate) {
				String message = getString(R.string.bitrate_invalid_message);			
				String formatedMessage = String.format(message, _bitrateManual);
				setFileErrorMessage(formatedMessage);
				// Removing dialog 100 before showing it forces it to be created again, so it shows
				// the new message instead of a cached one; every error path below repeats this
				// pair.
				removeDialog( 100 );
				showDialog( 100 );
				return null;
			}
		}
		
		
		ArrayList<String> command=new ArrayList<String>();    		
		
		command.add("ffmpeg");
				
		command.add("-y"); // overwrite output file
		
		command.add("-i");
		
		// Reads the folder from the view again, so both typed changes and picker results count;
		// this also updates the inputFolder field.
		final TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
		inputFolder = workingFolderView.getText().toString();
		final EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_reen);
		 
		command.add(inputFolder + inputFileName.getText().toString());
		
		// -strict experimental lets ffmpeg use encoders it marks as experimental.
		command.add("-strict");
		command.add("experimental");		
		
		// Time range used when no range is chosen or parsing fails: 0 to 2 seconds.
		long startCurves = 0;
		long endCurves = 2;
		
		if (isCurvTimeSel) {
			EditText startTimeEdit  = (EditText)findViewById(R.id.curves_start_time_edit);
			EditText endTimeEdit    = (EditText)findViewById(R.id.curves_end_time_edit);
			
	    	String start = startTimeEdit.getText().toString().trim();
	    	String end = endTimeEdit.getText().toString().trim();
	    	
	    	// If parsing throws, any value already parsed stays; a valid start with an invalid end
	    	// gives a range from that start to 2 seconds.
	    	try {
	    		startCurves = DateUtils.getTimeInSecs(start);
	    		endCurves   = DateUtils.getTimeInSecs(end);
			} catch (ParseException e) {
				String error =  "failed to get start/end from: " + start + " " + end + " using default";
				Log.e(TAG, error);	
			}			    	
		}
		
		// seek bar offsets (-50..50) shift the curve midpoint around 0.5
		double redY = 0.5 + (double)valueR/100;
		double greenY = 0.5 + (double)valueG/100;
		double blueY = 0.5 + (double)valueB/100;
		
		// Each channel keeps its ends and maps input 0.5 to the computed output. For example,
		// with valueR = 20 this reads red='0/0 0.5/0.7 1/1'. The quotes and colons
		// must stay exactly as written, because ffmpeg splits the filter options on ':'.
		String rgbStr = "red='0/0 0.5/" + redY + " 1/1'" + ":" +
						"green='0/0 0.5/" + greenY + " 1/1'" + ":" + 
						"blue='0/0 0.5/" + blueY + " 1/1'";
		
		// With a time range the filter gets an enable expression; start 5 and end 10 give
		// curves=enable='between(t,5,10)':red=..., which applies the curves only while the
		// timestamp lies between 5 and 10 seconds. Without one the curves apply to the whole
		// video.
		if (isCurvTimeSel) { 
			command.add("-vf");
			command.add("curves=enable='between(t," + startCurves + "," + endCurves + ")':" + rgbStr);
		} else {
			command.add("-vf");
			command.add("curves=" + rgbStr);
		}
	    
		 // This local path shadows the inputFilePath field, so the checks below leave the field
		 // unchanged.
		 String inputFilePath  = inputFolder + inputFileName.getText().toString();
		 
		 // Files smaller than 100 bytes are reported as not found; otherwise the size is stored in
		 // the shared Prefs.inputFileSize.
		 long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath); 
	    if (size < 100) {
	    	String message = getString(R.string.input_file_not_found_message);			
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog( 100 );
			showDialog( 100 );
	    	return null;
	    } else {
	    	Prefs.inputFileSize = size; 
	    }
	    
		if (!FileUtils.isValidVideoExtension(inputFilePath)) {
			String message = getString(R.string.file_video_ext_error_message);			
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog( 100 );
			showDialog( 100 );
			return null;
		}
		
		// Paths containing spaces are rejected, here for the input and below for the output.
		if (FileUtils.isFileContainSpaces(inputFilePath)) {
			String message = getString(R.string.input_file_contains_spaces_message);			
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog( 100 );
			showDialog( 100 );
			return null;					
		}
		
		// Advanced interface only: resolution with its matching aspect (skipped for Original),
		// frame rate, and an audio setting chosen by the exact spinner text.
		if (!Prefs.interfaceSimple) {
			Log.i(TAG, "==== setting complex interface command=====");
			if (!_resolution.equals("Original")) {
				command.add("-s");
				command.add(_resolution);
				command.add("-aspect");
				command.add(_aspect);

			} else {
				Log.d(TAG, "Original resolution selected");				
			}		
			command.add("-r");
			command.add(_fps);
			
			// Re-encode sets audio bitrate 48000, two channels and 22050 Hz with ffmpeg's default
			// codec; Re-encode mp3 uses libmp3lame at 64k; No Audio drops the track with -an; any
			// other text copies the audio stream unchanged.
			if (_audioEnc.equals("Re-encode") ) { 
				command.add("-ab");
				command.add("48000");
				command.add("-ac");
				command.add("2");
				command.add("-ar");
				command.add("22050");   
			} else if (_audioEnc.equals("Re-encode mp3")) {
				command.add("-acodec");			
				command.add("libmp3lame");
				command.add("-ab");
				command.add("64k");
				command.add("-ac");
				command.add("2");
				command.add("-ar");
				command.add("22050");			
			} 
			else if (_audioEnc.equals("No Audio") ) { 
				command.add("-an");
			} else {
				command.add("-acodec");
				command.add("copy");
			}
		}
		
		
		// The bitrate is matched by prefix, so labels that only begin with DEFAULT, LOW, HIGH or
		// MANUAL still match; an unmatched label falls back to the default, so -b is always added.
		if (_bitrate.startsWith("DEFAULT")) {
			command.add("-b");	
			command.add(Prefs.BITRATE_DEFAULT + "k");
		} else  if (_bitrate.startsWith("LOW")) {
			command.add("-b");	
			command.add(Prefs.BITRATE_LOW + "k");
		} else  if (_bitrate.startsWith("HIGH")) {
			command.add("-b");	
			command.add(Prefs.BITRATE_HIGH + "k");
		} else  if (_bitrate.startsWith("MANUAL")) {
			command.add("-b");	
			command.add(_bitrateManual+"k");
		} else {			
			Log.w(TAG, "can't find bitrate...using default");
			command.add("-b");	
			command.add(Prefs.BITRATE_DEFAULT + "k");
		}
		
		
		// preview: encode only a 2 second clip
		if (invokeType == INVOKE_TYPE_PREVIEW) {
			// The clip starts at the range start text as typed, or at zero without a range; placed
			// after the input, these options apply to the output.
			if (isCurvTimeSel) {			
				EditText startTimeEdit  = (EditText)findViewById(R.id.curves_start_time_edit);
		    	String start 		= startTimeEdit.getText().toString().trim();				    	
				command.add("-ss");
		    	command.add(start);
		    	command.add("-t");
		    	command.add("00:00:02");
			} else {
				command.add("-ss");
		    	command.add("00:00:00");
		    	command.add("-t");
		    	command.add("00:00:02");
			}
    	}
    	
    	
		// Video is always encoded with mpeg4; in simple mode the fixed audio settings follow,
		// because the advanced audio options above were skipped.
		command.add("-vcodec");
		command.add("mpeg4");
		if (Prefs.interfaceSimple) {
			command.add("-ab");
			command.add("48000");
			command.add("-ac");
			command.add("2");
			command.add("-ar");
			command.add("22050");
		}
		
		
		// The output name is also stored in the outputFile field, which play and share use to
		// rebuild the output path.
		final EditText outputFileName = (EditText)findViewById(R.id.output_file_name_edit_reen);
		outputFile = outputFileName.getText().toString();
		command.add(_prefs.getOutFolder() + outputFile);
		
		
		// check that output file is different then input file
		String outputFilePath = _prefs.getOutFolder() + outputFile; 
		// Compares the full path strings only; equal text means ffmpeg would read and write the
		// same file.
		if (inputFilePath.equals(outputFilePath)) {
	    	String message = getString(R.string.output_file_input_file_are_the_same);			
			setFileErrorMessage(message);
			removeDialog( 100 );
			showDialog( 100 );
			return null;
		}
		
		// The output must have an mp4 extension and no spaces; the spaces check runs only after
		// the extension check passes.
		if (!FileUtils.isValidMp4Extension(outputFilePath)) {
			String message = getString(R.string.file_video_mp4_error_message);			
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog( 100 );
			showDialog( 100 );
			return null;
			
		} else {			
			if (FileUtils.isFileContainSpaces(outputFilePath)) {
				String message = getString(R.string.output_file_contains_spaces_message);
				String formatedMessage = String.format(message, outputFilePath);
				setFileErrorMessage(formatedMessage);
				removeDialog( 100 );
				showDialog( 100 );
				return null;
			}
				
		}		
	    // the existing output file is not deleted here, the -y flag overwrites it
		return command.toArray(new String[ command.size() ]);
	}
	
	 /**
	  * Fills the output folder, working folder and input name views from whichever arguments are
	  * not null, then always derives the output name from the input name view.
	  */
	 @Override
	 public void setInputFolderAndInputFile(final String workingFolder, final String inputFileName, final String outputFolder) {  
		 	  
		 if (outputFolder != null) {
			 final TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_comps);
			 outputFolderView.setText(outputFolder);
		 }
		 
		 if (workingFolder != null) {
			 final TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
			 workingFolderView.setText(workingFolder);
		 }
		 
		 if (inputFileName != null) {
			 final EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
			 inputFileNameEdit.setText(inputFileName);
		 }		 
		 
		 final EditText outputFileNameEdit = (EditText)findViewById(R.id.output_file_name_edit_reen);
		 final EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
		 // The output name is the input name up to its first dot plus .mp4; clip.v2.avi gives
		 // clip.mp4 and an empty name gives .mp4.
		 String outputFileNameNoExt = inputFileNameEdit.getText().toString().split("\\.")[0];
		 
		 String ext = "mp4";
		 Log.d(TAG, "setting output file name: " + outputFileNameNoExt);
		 outputFileNameEdit.setText(outputFileNameNoExt + "." + ext); 	
		
	 }	
	 
		/**
		 * Adds six items; their ids are the numbers that onMenuItemSelected switches on.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);
	        
		    menu.add(0, 57, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		    menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(android.R.drawable.ic_menu_info_details);		    		    
		    menu.add(2, 35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_view);
		    menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		    menu.add(4, 38, 4, R.string.toggle_adv_sim).setIcon(android.R.drawable.ic_menu_view);
		    menu.add(8, 5, 8, R.string.menu_menu ).setIcon(android.R.drawable.ic_menu_view);

			return true;
		}
			
	    /**
	     * Dispatches on the item id and reports every item as handled.
	     */
	    @Override
	    public boolean onMenuItemSelected(int featureId, MenuItem item) {	    	
	    	super.onMenuItemSelected(featureId, item);
			Intent intent;
			
	        switch ( item.getItemId() )
	        {
	            case 5:
	            	{
	            		Log.d(TAG, "main wizards selected.");
	            		startAct(MainAct.class);
	                    break;
	            	}
	            // Flips the shared interface mode and starts this screen again, so onCreate lays
	            // out the controls for the new mode.
	            case 38:	            	
	            	if (Prefs.interfaceSimple) {
	            		Prefs.interfaceSimple = false;
	            		Log.d(TAG, "MENU_TOGGLE_ADVANCED_SIMPLE, simple: " + false);
	            	} else {
	            		Prefs.interfaceSimple = true;
	            		Log.d(TAG, "MENU_TOGGLE_ADVANCED_SIMPLE, simple: " + true);
	            	}
            		startAct(EffectsWiz2.class);
	            	break;
	            case 57:
			        	showDialog( 56 );
	                    break;
	            case 39:
	            	  String url = "http://help.example/wizard-and-apps-tips.html";
	            	  
			          intent = new Intent(Intent.ACTION_VIEW);
			          intent.setData(Uri.parse(url));
			          startActivity(intent);			          				
	            	break;
	            // Runs ffmpeg with only an input so it reports the file's details; this path uses
	            // the single commandStr string rather than the argument array.
	            case 33:	            	
	            		Log.d(TAG, "MENU_SHOW_FILE_INFO selected.");
	            		final TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
	            		inputFolder = workingFolderView.getText().toString();
	            		final EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_reen);
	            		 
	            		inputFilePath = inputFolder + inputFileName.getText().toString();
	            		invokeType = INVOKE_TYPE_INFO;
	            		commandStr = "ffmpeg -i " + inputFilePath;
	            		runTranscodingBaseSimple(); 
	                    break;	                    
	            case 35:
            		Log.d(TAG, "show logs selected.");
            		startAct(ShowFileAct.class);                    
                    break;
	            // Opens the preferences screen, started here as its own activity.
	            case 36:
	        		intent = new Intent( this, Prefs.class );
	        		startActivity( intent );
                    break;	            
	            case 4:	                    
	                    showDialog( 0 );
	                    break;
            }
	        
	    	return true;
	    }
	    
	    /**
	     * Starts the given activity class with a plain intent carrying no extras.
	     */
	    @Override
	    public void startAct(Class cls) {
	    	Intent intent = new Intent( this, cls );	        	        	      
	      
	        Log.d(TAG, "Starting act:" + cls);
	        startActivity( intent );	 
	    }

	    /**
	     * Unlike buildCommand, trims both the folder and the file name before joining them.
	     */
	    private void getInputFilePathAndWorkingFolderFromUI() {
	    	final TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
			inputFolder = workingFolderView.getText().toString().trim();
			final EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
			
			String inputFileName = inputFileNameEdit.getText().toString().trim();
			inputFilePath = inputFolder + inputFileName;
	    }
	    
	    /**
	     * Opens the video player on the current input with callerAct set to effects2; onResume
	     * reads the start and end times from the extras of the intent this screen is next given.
	     */
	    private void callPrevAct() {
	    	getInputFilePathAndWorkingFolderFromUI();    	    	
	    	
		    	Log.d(TAG, "starting preview.");
		    	Intent intent = new Intent(this, VideoplayerActivity.class);
		    	intent.putExtra("inputFilePath", inputFilePath);
		    	intent.putExtra("inputFolder", inputFolder);
		    	intent.putExtra("callerAct", "effects2");		    	
		    	startActivity(intent);
	    }
	    
	    /**
	     * Applies the start/end times and input path handed back in the intent extras.
	     */
	    @Override
	    protected void onResume() {
	    	super.onResume();	    	
	    	Log.d(TAG, "main onResume()");

			// Defaults used for whichever time is missing when the other one is present.
			String startTimeStr = "00:00:00";	// default 
	    	String endTimeStr = "00:00:01";
	    	// When neither time is present nothing is changed, so an ordinary launch keeps the
	    	// current fields.
	    	if (getIntent()!=null && getIntent().getExtras()!=null){
				// times are passed back from the preview player
				if (getIntent().getExtras().getString("startTimeStr") == null && (getIntent().getExtras().getString("endTimeStr") == null)) {					
					Log.i(TAG, "both times are null, probably internal picker");					
				} else { 
					if (getIntent().getExtras().getString("startTimeStr") != null) {
						startTimeStr = getIntent().getExtras().getString("startTimeStr");
					} else {
						Log.w(TAG, "startTimeStr is null, using default");
					}
					
					if (getIntent().getExtras().getString("endTimeStr") != null) {
						endTimeStr = getIntent().getExtras().getString("endTimeStr");
					} else {
						Log.w(TAG, "endTimeStr is null, using default");
					}										
					
					Log.d(TAG, "startTimeStr: " + startTimeStr + " endTimeStr: " + endTimeStr); 
					EditText startTimeEdit  = (EditText)findViewById(R.id.curves_start_time_edit);
					startTimeEdit.setText(startTimeStr);
					EditText endTimeEdit  	= (EditText)findViewById(R.id.curves_end_time_edit);
					endTimeEdit.setText(endTimeStr);
					
					// Folder and path extras replace the fields only when present; the file name
					// is then cut from inputFilePath and passed on with a null output folder,
					// which leaves the output folder view as it is.
					if (getIntent().getExtras().getString("inputFolder") != null) {						
						inputFolder = getIntent().getExtras().getString("inputFolder");
									
					} else {
						Log.w(TAG, "workingFolder is null after preview");						
					}

					if (getIntent().getExtras().getString("inputFilePath") != null) {
						inputFilePath = getIntent().getExtras().getString("inputFilePath");
									
					} else {
						Log.w(TAG, "intputFilePath is null after preview");						
					}
					
					
					String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
					Log.d(TAG, "getting folders from intent: " + "workingFolder: " + inputFolder + " inputFileName: " + inputFileName);
					setInputFolderAndInputFile(inputFolder, inputFileName, null); 
					// The extras are applied once, so a later resume keeps what the user picks or types.
					setIntent(new Intent());
				}
			}

			
	    }
	    
}
