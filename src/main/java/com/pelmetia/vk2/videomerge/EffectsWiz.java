/*
 * Builds and runs an ffmpeg command that applies a color-curves filter to a chosen input video,
 * with optional resolution, frame rate, audio and bitrate flags. onCreate wires the screen:
 * spinner listeners store each selection in the underscore fields, two checkboxes switch between
 * manual curves-file and time-range modes, and buttons open file choosers, preview, convert, play
 * and share. buildCommand reads those fields together with the folder and file text views when a
 * button is pressed, validates the input and output paths, and returns null after showing an
 * error, so callers skip the run. onResume applies start and end times and paths found in the
 * activity's intent extras, which callPrevAct's player screen is expected to supply, and then
 * clears them.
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
 * The underscore fields hold the latest spinner choices and are read only inside buildCommand, so
 * each keeps its value until its spinner reports a new selection.
 */
public class EffectsWiz extends BaseWizard { 
 
    /**
     * Spinner text such as "1280x720" or "Original"; calcAspectFromRes splits it on "x".
     */
    private String _resolution = null;
    private String _fps = null;
    /**
     * Derived from _resolution and stays null until a resolution containing an "x" has been
     * selected.
     */
    private String _aspect = null;
    private String _bitrate = null;
    private String _audioEnc = null;
    /**
     * Filled from the manual bitrate edit only when _bitrate is "MANUAL", and appended with a "k"
     * suffix.
     */
    private String _bitrateManual = null;
    
    /**
     * Curves spinner label lowercased with spaces turned into underscores; used as an ffmpeg
     * preset name or as the base name of an .acv file in demoVideoFolder.
     */
    private String _curves = null;
    /**
     * True when the curves spinner position is above 9; buildCommand then loads _curves as a file
     * instead of a preset.
     */
    private boolean isCustomCurves = false;
    /**
     * Instance field, so a freshly created screen starts with the manual curves-file checkbox
     * cleared.
     */
    private boolean isManualCurvFileSel = false;
    /**
     * Static, so the time-range choice survives when the menu toggle starts a new EffectsWiz;
     * onCreate restores the checkbox and layout visibility from it.
     */
    private static boolean isCurvTimeSel = false;
    
    private Spinner resSpinner; 	
    private Spinner fpsSpinner;
    private Spinner audioEncSpinner;
    private Spinner curvesSpinner;
    private Spinner bitrateSpinner;
    
    
    /**
     * Calculating aspect ratio from resolution 
     */
    private void calcAspectFromRes() {
    	// "Original" contains no "x", so the split yields one part and _aspect keeps its previous
    	// value.
    	if (_resolution != null) {
    		String[]strs = _resolution.split("x");
    		if ((strs != null) && (strs.length > 1)) {
	    		int x = Integer.parseInt(strs[0]);
	    		int y = Integer.parseInt(strs[1]);
	    		// The float cast avoids integer division: 1280/720 would give 1, while the float
	    		// gives 1.7778.
	    		float f = ((float)x / y); 
	    		Log.d("ffmpeg4android", "aspect float: " + f);
	    		// Each ratio is matched within a narrow open band: 1280x720 gives 1.7778 (16:9),
	    		// 720x1280 gives 0.5625 (9:16), 480x640 gives 0.75 (3:4), 1024x768 gives 1.3333
	    		// (4:3); anything outside all bands falls back to 16:9.
	    		if (f > 1.77 && f < 1.78) {
	    			_aspect = "16:9";
	    		} else if (f > 0.55 && f < 0.57) {
	    			_aspect = "9:16";
	    		} else if (f > 0.74 && f < 0.76) {
	    			_aspect = "3:4";
	    		} else if (f > 1.33 && f < 1.34) {
	    			_aspect = "4:3";
	    		} else if (f > 1.54 && f < 1.56) {
	    			_aspect = "14:9";
	    		} else if (f > 0.63 && f < 0.65) {
	    			_aspect = "9:14";
	    		}else {
	    			Log.w("ffmpeg4android", "Aspect unknown, setting default");
	    			_aspect = "16:9";	
	    		}
	    		Log.d("ffmpeg4android", "aspect : " + _aspect);
    		}
    	}
    }

    @Override
    public void onCreate(Bundle instance) {
    	super.onCreate(instance);
    	_prefs = new Prefs();
    	_prefs.setContext(this);
    	
    	// finish() does not end onCreate, so all view setup sits in the else branch; while a
    	// transcode runs the screen only shows the toast and closes.
    	if (Prefs.transcodingIsRunning) {
    		Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
    		Toast.makeText(this, 
    				getString(R.string.trascoding_running_background_message), 
    				Toast.LENGTH_LONG).show();
    		finish();
    	} else {
    		
    	setContentView(R.layout.effects_wiz);
    	
    	// The simple interface hides resolution, frame-rate and audio controls; buildCommand then
    	// skips their flags and adds fixed audio settings instead.
    	if (Prefs.interfaceSimple) {
    		Log.i("ffmpeg4android", "==Simple Interface Selected==");
    		findViewById(R.id.res_spinner_comp_text_view).setVisibility(View.GONE);
    		findViewById(R.id.res_spinner_comp).setVisibility(View.GONE);
    		findViewById(R.id.fps_spinner_comp_text_view).setVisibility(View.GONE);
            findViewById(R.id.fps_spinner_comp).setVisibility(View.GONE);
            findViewById(R.id.audio_encoding_spinner_text_view).setVisibility(View.GONE);
            findViewById(R.id.audio_encoding_spinner).setVisibility(View.GONE);
    	}

    	// manual curves file selection
    	if (isManualCurvFileSel) {
    		((CheckBox)findViewById(R.id.manual_file_sel_curv)).setChecked(true);
    		// Manual mode shows the file label and select button and hides the curves spinner; the
    		// checkbox listener below applies the same three visibility changes so both paths
    		// match.
    		findViewById(R.id.text_select_curve_file).setVisibility(View.VISIBLE);
            findViewById(R.id.select_button_curv).setVisibility(View.VISIBLE);
            findViewById(R.id.curves_spinner_comp).setVisibility(View.GONE);
    	} else {
    		((CheckBox)findViewById(R.id.manual_file_sel_curv)).setChecked(false);
    		findViewById(R.id.text_select_curve_file).setVisibility(View.GONE);
            findViewById(R.id.select_button_curv).setVisibility(View.GONE);
            findViewById(R.id.curves_spinner_comp).setVisibility(View.VISIBLE);
    	}
    	
        /// set the check box listener
        final CheckBox manualCurvFileSel = (CheckBox)findViewById(R.id.manual_file_sel_curv);
        // Keeps isManualCurvFileSel in step with the checkbox, because buildCommand reads the
        // field, not the checkbox.
        manualCurvFileSel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (manualCurvFileSel.isChecked()) {
					Log.i("ffmpeg4android", "==manualCurvFileSel checked==");
					findViewById(R.id.text_select_curve_file).setVisibility(View.VISIBLE);
                    findViewById(R.id.select_button_curv).setVisibility(View.VISIBLE);
                    findViewById(R.id.curves_spinner_comp).setVisibility(View.GONE);
                    isManualCurvFileSel = true;
				} else {
					Log.i("ffmpeg4android", "==manualCurvFileSel un checked==");
					findViewById(R.id.text_select_curve_file).setVisibility(View.GONE);
                    findViewById(R.id.select_button_curv).setVisibility(View.GONE);
                    findViewById(R.id.curves_spinner_comp).setVisibility(View.VISIBLE);
                    isManualCurvFileSel = false;
				}
			}
		});
        
        // times selection
        if (isCurvTimeSel) {
        	// Restores the time-range layout from the static flag so it survives the restart made
        	// by the interface toggle.
        	findViewById(R.id.curves_times_layout).setVisibility(View.VISIBLE);
        	((CheckBox)findViewById(R.id.curv_time_sel_checkbox)).setChecked(true);
        } else {
        	findViewById(R.id.curves_times_layout).setVisibility(View.GONE);
        	((CheckBox)findViewById(R.id.curv_time_sel_checkbox)).setChecked(false);
        }
        final CheckBox curvTimeSelCheckBox = (CheckBox)findViewById(R.id.curv_time_sel_checkbox);
        // Like the curves-file checkbox, this keeps the flag that buildCommand and the preview
        // range read in sync with the visible state.
        curvTimeSelCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (curvTimeSelCheckBox.isChecked()) {
					Log.i("ffmpeg4android", "==curvTimeSelCheckBox checked==");
					findViewById(R.id.curves_times_layout).setVisibility(View.VISIBLE);
					isCurvTimeSel = true;
				} else {
					Log.i("ffmpeg4android", "==curvTimeSelCheckBox un checked==");
					findViewById(R.id.curves_times_layout).setVisibility(View.GONE);
					isCurvTimeSel = false;
				}
			}
		});
        
        // select buttons
        Button curvSelectButtonStartTime = (Button)findViewById(R.id.curves_select_button_start_time);
        // Start and duration buttons both open the video player through callPrevAct; the chosen
        // times come back as intent extras handled in onResume.
        curvSelectButtonStartTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callPrevAct();
			}
		});
        Button curvSelectButtonDurationTime = (Button)findViewById(R.id.curves_select_button_duration_time);
        curvSelectButtonDurationTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callPrevAct();
			}
		});
        
        // output folder
    	TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_comps); 
    	outputFolderView.setText(_prefs.getOutFolder());
    	
    	// working folder text view
    	TextView workingFolderText = (TextView) findViewById(R.id.working_folder_view_reen); 
    	// The working folder view starts at demoVideoFolder; later code overwrites it with
    	// inputFolder, and buildCommand reads the path back from this view.
    	workingFolderText.setText(demoVideoFolder);
    	
    	// input folder
    	if (inputFolder == null) {
    		inputFolder = demoVideoFolder;
    		Log.d("ffmpeg4android", "Setting input folder from default");
    	} else {
    		Log.d("ffmpeg4android", "OnCreate Setting input folder: " + inputFolder);
    	}
        // This sets a provisional path from the default folder and the resource file name.
        // The preview button and the file-info menu rebuild it from the views.
        inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
        
        Button curvesSelectButton = (Button)findViewById(R.id.select_button_curv);
        // Opens the internal chooser rooted at demoVideoFolder with request code 0, the same code
        // used by the video and output-folder choosers.
        curvesSelectButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                Log.d("ffmpeg4android", "==============================Curves Select button is clicked");
                
				Intent intent = new Intent(EffectsWiz.this, FileChooserActivity.class);
                String pickPath = Prefs.getLastPickPath(EffectsWiz.this);
                if (pickPath == null){
                	pickPath = inputFolder;
                }
                Log.d("ffmpeg4android", "pickPath: " + pickPath);
                intent.putExtra("rootpath", 
                		(Parcelable) new LocalFile(demoVideoFolder));
                
                // The (?si) flags make the match case-insensitive, so "Film.ACV" and "film.acv"
                // both pass.
                intent.putExtra("regex_filename_filter", 
    	        		"(?si).*\\.(acv)$");
                
                
                startActivityForResult(intent, 0);
                
            }
        });
        
        selectButton = (Button)findViewById(R.id.select_button_reen);
        selectButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                Log.d("ffmpeg4android", "==============================Select button is clicked");
                   
                boolean isAndroidPicker = Prefs.isAndroidSelector(EffectsWiz.this);
                Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
                if (isAndroidPicker) {
                	Intent intent = new Intent();
                	intent.setAction(Intent.ACTION_PICK);
                	Uri startDir = Uri.fromFile(new File("/sdcard"));
                	intent.setDataAndType(startDir, "video/*");
                	startActivityForResult(intent, PICK_REQUEST_CODE);
                	
                } else { // internal picker
	                Intent intent = new Intent(EffectsWiz.this, FileChooserActivity.class);
	                String pickPath = Prefs.getLastPickPath(EffectsWiz.this);
	                if (pickPath == null){
	                	pickPath = inputFolder;
	                }
	                Log.d("ffmpeg4android", "pickPath: " + pickPath);
	                intent.putExtra("rootpath", 
	                		(Parcelable) new LocalFile(pickPath));
	                // Accepts only names ending in one of the listed video extensions, matched
	                // case-insensitively.
	                intent.putExtra("regex_filename_filter", 
	                		"(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
	                startActivityForResult(intent, 0);
                }
            }
        });
        
        // Preview
    	Button preview = (Button) findViewById(R.id.preview_button_reen); 
    	// Preview rebuilds inputFolder and inputFilePath from the views so it uses what is
    	// currently shown, not the provisional path set during onCreate.
    	preview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "preview button is clicked");
				
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen); 
    			inputFolder = workingFolderView.getText().toString();
				
		        EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_reen);
		        inputFilePath = inputFolder + inputFileName.getText().toString();
				
    			// invokeType must be set before buildCommand, because buildCommand appends the
    			// 2-second -ss/-t range only when the type is preview.
    			invokeType = INVOKE_TYPE_PREVIEW;
    			commandStringArr = buildCommand(); 
    			if (commandStringArr == null) {
        			Log.i("ffmpeg4android", "Not invoking, command illigal");
        			// A rejected command leaves convert enabled so the user can correct the
        			// settings and retry.
        			convertButton.setEnabled(true);
    			}else {
    				runTranscodingBaseSimple();
    			}
			}
		});

    	// select output folder button
    	Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder); 
    	// Opens the chooser in directories-only mode from sdcardRootPath, raising the static
    	// Prefs.isFolderSelection flag before launching with the shared request code 0.
    	selectButtonOutputFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ffmpeg4android", "Select output folder button is clicked");
				
                Intent intent = new Intent(EffectsWiz.this, FileChooserActivity.class);
				String pickPath = sdcardRootPath;
                Log.d("ffmpeg4android", "pickPath: " + pickPath);
                intent.putExtra("rootpath", 
                		(Parcelable) new LocalFile(pickPath));
                
                intent.putExtra(FileChooserActivity._FilterMode, 
                		IFileProvider.FilterMode.DirectoriesOnly);
                Prefs.isFolderSelection = true;
                
                startActivityForResult(intent, 0);

			}
    	});
    	
        convertButton = (Button)findViewById(R.id.convert_button_reen);
        convertButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                // buildCommand shows its own error dialog when it returns null, so this branch
                // only logs.
                commandStringArr = buildCommand();
                if (commandStringArr == null) {
        			Log.i("ffmpeg4android", "Not invoking, command illigal");
        			convertButton.setEnabled(true);
    			}else {
    				// Convert is disabled while transcoding. It is re-enabled when the run ends or
    				// buildCommand rejects the settings.
    				convertButton.setEnabled(false);
    				runTranscodingBase();
    			}
	    	}
	    } );

        // Player button
        playButton = (Button) findViewById(R.id.play_button_reen); 
        playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 

				// No separator is inserted, so the output folder text is expected to end with one.
				String outputFileURL = _prefs.getOutFolder() + outputFile;
		    	Log.d("ffmpeg4android", "Play button is clicked, playing: " + outputFileURL);
	    	
		    	// adding file to MediaStore
		   		ContentValues content = new ContentValues(4);
		   		content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);                    
		   		// MediaStore dates are in seconds, hence the division: 1700000000000 ms becomes
		   		// 1700000000.
		   		content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		   		content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		   		content.put(MediaStore.Video.VideoColumns.DATA, outputFileURL);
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
				
			    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			    	
			    	boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
			    	
			    	if (uri==null || isKitkatOrAbove ) {
			    		Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
			    		uri = Uri.parse("file://" + outputFileURL);
			    		Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);
			    	}
			    	
			    	intent.setDataAndType(uri, "video/mp4");
			    	startActivity(intent);
			    	
			}
		});
        
        // Play and share start disabled, so neither acts before an output exists.
        playButton.setEnabled(false);
 
        // Share button
        shareButton = (Button)findViewById(R.id.share_button_comp);
        shareButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
		    	Log.d("ffmpeg4android", "Share button is clicked");
		   		String outputFileURL = _prefs.getOutFolder() + outputFile;
		   		Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
		   		
		   		// adding file to MediaStore
		   		ContentValues content = new ContentValues(4);
		   		content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);                    
		   		content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		   		content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		   		content.put(MediaStore.Video.VideoColumns.DATA, outputFileURL);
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
		   		 
		   		 Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    	 if (uri == null) {
		    		 Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
		    		 uri = Uri.parse("file://" + outputFileURL);
		    	 }
		    	 intent.setType("video/*");
		    	 intent.putExtra(Intent.EXTRA_STREAM, uri);
			     startActivity(Intent.createChooser(intent, "Share using"));
	    	}
	    } );
        shareButton.setEnabled(false);
        
        // this is the drop down of all the resolution sizes 
        resSpinner = (Spinner) findViewById(R.id.res_spinner_comp);
        ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(
            this, R.array.size_array, android.R.layout.simple_spinner_item);
        sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resSpinner.setAdapter(sAdapter);
        resSpinner.setOnItemSelectedListener(new ResSpinListener());
    
        // this is the drop down of all the frame rates 
        fpsSpinner = (Spinner) findViewById(R.id.fps_spinner_comp);
        ArrayAdapter<CharSequence> fAdapter = ArrayAdapter.createFromResource(
            this, R.array.rate_array, android.R.layout.simple_spinner_item);
        fAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fpsSpinner.setAdapter(fAdapter);
        fpsSpinner.setOnItemSelectedListener(new FPSSelectedListener());
        
        // this is the drop down of all the audio encoding types
        audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
        ArrayAdapter<CharSequence> aeAdapter = ArrayAdapter.createFromResource(
                this, R.array.audio_encoding_spinner, android.R.layout.simple_spinner_item);
        aeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        audioEncSpinner.setAdapter(aeAdapter);
        audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
        
        // this is the drop down of all the Curves
        curvesSpinner = (Spinner) findViewById(R.id.curves_spinner_comp);
        // The curves adapter lists SpinnerCurevesCustomAdapter.strings; CurvesSpinListener treats
        // positions above 9 as custom .acv files.
        SpinnerCurevesCustomAdapter curvesAdapter = 
    			new SpinnerCurevesCustomAdapter(getApplicationContext(), 
    					R.layout.row_spinner_curves, 
    					SpinnerCurevesCustomAdapter.strings);
        curvesSpinner.setAdapter(curvesAdapter);
        curvesSpinner.setOnItemSelectedListener(new CurvesSpinListener());
    
        // this is the drop down of all the Bitrates
        bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_comp);
        ArrayAdapter<CharSequence> bitRateAdapter = ArrayAdapter.createFromResource(
                this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
        bitRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrateSpinner.setAdapter(bitRateAdapter);
        bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
        

        // setting the working folder from intent/preview
        if (inputFolder != null) {
	        // working folder label
	        TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen); 
			workingFolderView.setText(inputFolder);
        }
        
		
        // copying the curves files if needed
        boolean isNeedCopyFilesToSdcard = FileUtils.checkIfCurveFilesCopyNeeded(demoVideoFolder);
        // Copies the curves files to demoVideoFolder only when the check reports they are needed.
        if (isNeedCopyFilesToSdcard) {
        	handleCopyOfCurvesFiles();
        }
    }//end else
    }

    /**
     * Not used here, only logs the call
     */
	public void invokeService() {
		Log.i("ffmpeg4android", "invokeService empty called");
		
	}
	
	/**
     * Building the effects command according to the user settings
     */
    private String[] buildCommand() {
    	
    	// A manual bitrate must parse as a long of at least 5: "3" and "abc" are rejected with the
    	// error dialog, while "800" later becomes "-b 800k".
    	boolean validBitrate = true;
    	if (_bitrate.equals("MANUAL")) {
    		EditText bitrateEdit = (EditText)findViewById(R.id.bitrate_manual_edit);
        	_bitrateManual = bitrateEdit.getText().toString();
        	
    		Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);
    		try{
    			if (Long.parseLong(_bitrateManual) < 5) {
    				validBitrate = false;
    			}
    		}catch (NumberFormatException e) {
    			validBitrate = false;
			}
    		if (!validBitrate) {
    			String message = getString(R.string.bitrate_invalid_message);
    			String formatedMessage = String.format(message, _bitrateManual);
    			setFileErrorMessage(formatedMessage);
                removeDialog(100);
                showDialog(100);
    			return null;
    		}
    	}

    	// -y lets ffmpeg overwrite an existing output, and -strict experimental follows the input
    	// argument.
    	ArrayList<String> command = new ArrayList<String>();
    	command.add("ffmpeg");
    	command.add("-y");
    	command.add("-i");
    	TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen);
    	// Refreshes the shared inputFolder field from the view as a side effect; the folder and
    	// file name are joined without a separator, so "/sdcard/videos/" plus "a.mp4" gives
    	// "/sdcard/videos/a.mp4".
    	inputFolder = workingFolderView.getText().toString();
    	command.add(inputFolder + ((EditText)findViewById(R.id.input_file_name_edit_reen)).getText().toString());
    	command.add("-strict");
    	command.add("experimental");
    	
    	//Start adding required settings 
    	
        // curves
        long startCurves = 0;
        long endCurves = 2; // default end time, in seconds
        // When parsing fails, whichever value was parsed before the exception is kept and the
        // other stays at its default of 0 or 2.
        if (isCurvTimeSel) {
        	EditText startTimeEdit = (EditText) findViewById(R.id.curves_start_time_edit);
        	EditText endTimeEdit = (EditText) findViewById(R.id.curves_end_time_edit);
        	String start = startTimeEdit.getText().toString().trim();
        	String end = endTimeEdit.getText().toString().trim();
        	try {
				startCurves = DateUtils.getTimeInSecs(start);
				endCurves = DateUtils.getTimeInSecs(end);
			} catch (ParseException e) {
				String error = "failed to get start/end from: " + start + " " + end + " using default";
				Log.e("ffmpeg4android", error);				
			}
        }
        	
        // Order of precedence: a manually chosen .acv file, then a custom curves file, then a
        // built-in preset, and otherwise no filter.
        if (isManualCurvFileSel) {
        	Log.i("ffmpeg4android", "using acvFilePath curves");
        	// Manual mode without a chosen file stops the build with the error dialog rather than
        	// running without curves.
        	if (acvFilePath == null) {
        		Log.i("ffmpeg4android", "acvFilePath is NULL");
        		String message = getString(R.string.manual_curves_invalid_message);
    			setFileErrorMessage(message);
                removeDialog(100);
                showDialog(100);
                return null;
        	}
        	
        	if (isCurvTimeSel) {
        		// curves=enable='between(t,25,50)':psfile=clrbalance.acv - for curves between given times
                command.add("-vf");
                // With start 5 and end 10 this yields curves=enable='between(t,5,10)':psfile=
                // followed by the chosen path.
                command.add("curves=enable='between(t,"+startCurves+","+endCurves+")':psfile=" + acvFilePath);
        	} else {
        		command.add("-vf");
                command.add("curves=psfile=" + acvFilePath);
        	}
        	
        } else if (isCustomCurves) {
        	Log.i("ffmpeg4android", "using custom curves");
        	if (_curves != null && !_curves.equals("")) {
        		
        		if (isCurvTimeSel) {
        			command.add("-vf");
                    // A custom label "My Curve" becomes "my_curve", so the file read is
                    // demoVideoFolder + "my_curve.acv".
                    command.add("curves=enable='between(t,"+startCurves+","+endCurves+")':psfile=" + demoVideoFolder + _curves + ".acv");
                    
        		} else {
        			command.add("-vf");
        			command.add("curves=psfile=" + demoVideoFolder + _curves + ".acv");
        		}
        		
        	} else {
        		// With an empty custom name no -vf is added, so the command still runs without a
        		// curves filter.
        		Log.e("ffmpeg4android", "No custom curve was found");
        	}
        	
        } else if(!_curves.equals("none")) {
        	// A built-in preset is passed as curves=<name> when untimed and as preset=<name>
        	// inside the timed form; the value "none" skips the filter entirely.
        	if (isCurvTimeSel) {
        		
        		command.add("-vf");
                command.add("curves=enable='between(t,"+startCurves+","+endCurves+")':preset=" + _curves);
        	} else {
        		command.add("-vf");
                command.add("curves=" + _curves);
        	}
        		
            
        } else {
        	Log.i("ffmpeg4android", "no curves");
        }
        
        // input file path
    	String inputFilePath = inputFolder + ((EditText)findViewById(R.id.input_file_name_edit_reen)).getText().toString();
    	
    	// check if input file exists 
    	long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
        
    	// This local inputFilePath shadows the field. A size under 100 bytes counts as missing or
    	// empty; otherwise the size is stored in Prefs.inputFileSize.
    	if (size < 100) {
			String message = getString(R.string.input_file_not_found_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
            removeDialog(100);
            showDialog(100);
            return null;
    	}
    	else {
    		Prefs.inputFileSize = size;
    	}
		
    	// check if input file has a video extension
    	if (!FileUtils.isValidVideoExtension(inputFilePath)) {
    		// The extension check runs after the size check, so a missing file reports not-found
    		// rather than a bad extension.
    		String message = getString(R.string.file_video_ext_error_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
            removeDialog(100);
            showDialog(100);
            return null;
   	    }
    	
    	// check if file contains spaces
    	if (FileUtils.isFileContainSpaces(inputFilePath)) {
			// Input paths containing spaces are rejected, as output paths are further down.
			String message = getString(R.string.input_file_contains_spaces_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
            removeDialog(100);
            showDialog(100);
            return null;
    	}
    				
        // Advanced interface only: -s and -aspect are added together unless "Original" is chosen,
        // -r is always added, and the audio spinner picks one of four audio treatments.
        if (!Prefs.interfaceSimple) {
        	Log.i("ffmpeg4android", "==== setting complex interface command=====");
	        // resolution
	        if (!_resolution.equals("Original")) {
		        command.add("-s");
		        command.add(_resolution);
		        
		        // aspect
		        command.add("-aspect");
		    	command.add(_aspect);
	        } else {
	        	Log.d("ffmpeg4android", "Original resolution selected");
	        }
	    	
	        // frame rate handling
	    	command.add("-r");
	    	command.add(_fps);
	        
	        // audio encoding
	    	if (_audioEnc.equals("Re-encode")) {
		        // Plain re-encode sets 48000 bit/s audio, 2 channels and 22050 Hz without naming a
		        // codec.
		        command.add("-ab");
		        command.add("48000");
		        command.add("-ac");
		        command.add("2");
		        command.add("-ar");
		        command.add("22050");
	    	}
	    	else if (_audioEnc.equals("Re-encode mp3")) {
	        	command.add("-acodec");
		        command.add("libmp3lame");
		        command.add("-ab");
		        command.add("64k");
		        command.add("-ac");
		        command.add("2");
		        command.add("-ar");
		        command.add("22050"); 
	    	} else if (_audioEnc.equals("No Audio")) {
	        	// -an drops the audio stream; any other audio choice copies the source audio
	        	// unchanged.
	        	command.add("-an");
	        } else {
	        	// copy audio - default
		        command.add("-acodec");
		        command.add("copy");
	    	}
	        
        }
        
        /** Bitrate settings  */
    	if (_bitrate.startsWith("DEFAULT")) {
            // Labels are matched by prefix and get a "k" suffix; an unmatched label falls through
            // to the default bitrate.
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
        	command.add(_bitrateManual + "k");
        } else {
        	Log.w("ffmpeg4android", "can't find bitrate...using default");
        	command.add("-b");
            command.add(Prefs.BITRATE_DEFAULT + "k");
        }
        
    	/**
    	 * Preview encodes only 2 seconds
    	 */
    	if (invokeType == INVOKE_TYPE_PREVIEW) {
    		// Preview encodes 2 seconds starting at the start-time text as typed, or at zero when
    		// no range is set; -ss comes after -i, so ffmpeg decodes up to that point.
    		if (isCurvTimeSel) {
    			// getting the start time 
    			EditText startTimeEdit = (EditText) findViewById(R.id.curves_start_time_edit);
    			String start = startTimeEdit.getText().toString().trim();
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
    	
    	// codecs 
    	command.add("-vcodec");
    	// The video codec is always mpeg4; the simple interface adds the fixed audio options here
    	// because the advanced block was skipped.
    	command.add("mpeg4");
    	if (Prefs.interfaceSimple) {
	        command.add("-ab");
	        command.add("48000");
	        command.add("-ac");
	        command.add("2");
	        command.add("-ar");
	        command.add("22050");
    	}

    	// output
    	outputFile = ((EditText)findViewById(R.id.output_file_name_edit_reen)).getText().toString();
        
    	// outputFile is also stored in the field that play and share later use, and the path is
    	// appended before it is validated.
    	command.add(_prefs.getOutFolder() + outputFile);
    	
    	// checking if input and output are the same actual file 
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		// Paths are compared as strings, so only an identical spelling of input and output is
		// caught.
		if (inputFilePath.equals(outputFilePath)) {
			// error dialog and not running command
			String message = getString(R.string.output_file_input_file_are_the_same);
			setFileErrorMessage(message);
            removeDialog(100);
            showDialog(100);
			return null;
		}

		// possible output exceptions 
		if (!FileUtils.isValidMp4Extension(outputFilePath)) {
			// error dialog and not running command
			String message = getString(R.string.file_video_mp4_error_message);
			// The output must have an mp4 extension, matching the video/mp4 type used by play and
			// share.
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
            removeDialog(100);
            showDialog(100);
			return null;
		}
		
		// check if file contains spaces
    	if (FileUtils.isFileContainSpaces(outputFilePath)) {
    		String message = getString(R.string.output_file_contains_spaces_message);
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
            removeDialog(100);
            showDialog(100);
            return null;
    	}
    	
    	
    	// Reaching here means every check passed; callers treat only a non-null array as runnable.
    	return command.toArray(new String[command.size()]);
    }
    
    @Override
    public void setInputFolderAndInputFile(String workingFolder, String inputFileName, String outputFolder) {
    	// Each null argument leaves its view unchanged.
    	if (outputFolder != null) {
    		TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_comps);
    		outputFolderView.setText(outputFolder);
    	}
    	if (workingFolder != null) {
    		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen); 
    		workingFolderView.setText(workingFolder);
    	}
    	if (inputFileName != null) {
    		EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
    		inputFileNameEdit.setText(inputFileName);
    	}
    	
    	// we need to set the output name as well
    	EditText outputFileNameEdit = (EditText)findViewById(R.id.output_file_name_edit_reen);
  		EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
    	// The output name is always rebuilt from the input edit, keeping the text before the first
    	// dot: "clip.v2.avi" gives "clip", then "clip.mp4".
    	String outputFileNameNoExt = inputFileNameEdit.getText().toString().split("\\.")[0];
  		Log.d("ffmpeg4android", "setting output file name: " + outputFileNameNoExt);
  		outputFileNameEdit.setText(outputFileNameNoExt + "." + "mp4");
    } 
   
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
 
    	// The item ids given here are the cases matched in onMenuItemSelected.
    	menu.add(0, 26, 0, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
 
 		menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(
 		        android.R.drawable.ic_menu_info_details);
 
 		menu.add(2, 35, 2, R.string.show_logs).setIcon(
				android.R.drawable.ic_menu_view);
 		
 		menu.add(3, 36, 3, R.string.menu_prefs).setIcon(
				android.R.drawable.ic_menu_preferences);
				
		menu.add(4, 38, 4, R.string.toggle_adv_sim).setIcon(
						android.R.drawable.ic_menu_view);
			
		menu.add(8, 5, 8, R.string.menu_menu).setIcon(
						android.R.drawable.ic_menu_view);
		
		return true;
    }
 
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	super.onMenuItemSelected(featureId, item);
    	Intent intent;
    	switch (item.getItemId()) {
    	case 38: 
    		// Flipping the static Prefs.interfaceSimple and starting a new EffectsWiz lets that
    		// instance's onCreate hide or show the advanced controls; static flags carry over and
    		// instance fields start fresh.
    		if (Prefs.interfaceSimple) {
    			Prefs.interfaceSimple = false;
    			Log.d("ffmpeg4android", "MENU_TOGGLE_ADVANCED_SIMPLE, simple: false");
    		} else {
    			Prefs.interfaceSimple = true;
    			Log.d("ffmpeg4android", "MENU_TOGGLE_ADVANCED_SIMPLE, simple: true");
    		}
    		startAct(EffectsWiz.class);
    		break;
    	case 35: 
    		Log.d("ffmpeg4android", "show logs selected.");
    		startAct(ShowFileAct.class);
    		break;
    	case 33:
    		Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
    		// File info runs "ffmpeg -i <path>" through commandStr and INVOKE_TYPE_INFO instead of
    		// the command array, with the path rebuilt from the views.
    		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen); 
			inputFolder = workingFolderView.getText().toString();
			EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_reen);
			inputFilePath = inputFolder + inputFileName.getText().toString();
			invokeType = INVOKE_TYPE_INFO;
			commandStr = "ffmpeg -i " + inputFilePath;
			runTranscodingBaseSimple();
			break;
    		
    	case 26: 
    		showDialog(50);  
    		break;
    	case 4:
    		showDialog(0);
    		break;
    	case 5: 
    		Log.d("ffmpeg4android", "main wizards selected.");
    		startAct(MainAct.class);  
    		break; 
    		
    	case 39: 
    		String url = "http://blog.example/wizard-and-apps-tips-and-tricks.html";
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
    		break; 
    		
    	case 36: 
    		intent = new Intent(this, Prefs.class); 
			startActivity(intent);    		
    		break; 
    	}
    	// Returns true for every item, including ids not handled in the switch.
    	return true;
    }
    
    @Override
    public void startAct(Class act) {
    	Intent intent = new Intent(this, act); 
    	Log.d("ffmpeg4android", "Starting act:" + act);
		startActivity(intent);
    }
    
    
    /**
	 * Save paths for preview in other wizards
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
    	TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_reen); 
		// Unlike buildCommand, this trims both the folder and the file name before joining them.
		inputFolder = workingFolderView.getText().toString().trim();
		EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
		String inputFileName = inputFileNameEdit.getText().toString().trim();
		inputFilePath = inputFolder + inputFileName;
	}
    
    /**
     * Hands the current paths and the caller tag "effects" to the player; onResume reads the times
     * and paths back from the activity intent's extras.
     */
    private void callPrevAct() {
    	getInputFilePathAndWorkingFolderFromUI();
    	Log.d("ffmpeg4android", "starting preview.");
    	Intent intent = new Intent(this, VideoplayerActivity.class); 
    	intent.putExtra("inputFilePath", inputFilePath);
    	intent.putExtra("inputFolder", inputFolder);
    	intent.putExtra("callerAct", "effects");
		startActivity(intent);
    }

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ffmpeg4android", "main onResume()");
		
		// Setting the start and end times from the preview act
        String startTimeStr = "00:00:00";
        // These defaults apply only when exactly one of the two time extras is present; when both
        // are absent nothing is changed.
        String endTimeStr = "00:00:01";
        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            if ((getIntent().getExtras().getString("startTimeStr") == null) && 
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
	            Log.d("ffmpeg4android", "startTimeStr: " + startTimeStr + " endTimeStr: " + endTimeStr);
	            // setting values in the UI
	            EditText startTimeEdit = (EditText)findViewById(R.id.curves_start_time_edit);
	            startTimeEdit.setText(startTimeStr);
	            EditText endTimeEdit = (EditText)findViewById(R.id.curves_end_time_edit);
	            endTimeEdit.setText(endTimeStr);
	            
	            if (getIntent().getExtras().getString("inputFolder") != null) {
	            	inputFolder = getIntent().getExtras().getString("inputFolder");
	            } else {
	            	Log.w("ffmpeg4android", "workingFolder is null after preview");
	            }
	            if (getIntent().getExtras().getString("inputFilePath") != null) {
	            	inputFilePath = getIntent().getExtras().getString("inputFilePath");
	            } else {
	            	Log.w("ffmpeg4android", "intputFilePath is null after preview");
	            }
	            // inputFilePath may hold the previous value if the intent had no path extra, in
	            // which case the old file name is reused.
	            String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
	            Log.d("ffmpeg4android", "getting folders from intent: " +
	            		"inputFolder: " + inputFolder + " inputFileName: " + inputFileName);
	            // Passing null for the output folder leaves that view alone, but the output file
	            // name is still rebuilt from the input name.
	            setInputFolderAndInputFile(inputFolder, inputFileName, null);
	            // The extras are applied once, so a later resume keeps what the user picks or types.
	            setIntent(new Intent());
            }
        }
        /// end of setting from intent
	}

	
    /**
     * ResSpinListener
     */
    public class ResSpinListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	// Each new resolution also recomputes _aspect, keeping the -s and -aspect flags
	    	// consistent.
	    	_resolution = parent.getItemAtPosition(pos).toString();
	    	Log.d("ffmpeg4android", "selectedRes: " + _resolution);
	    	calcAspectFromRes();
	    }
	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
    }
    
    /**
     * FPSSelectedListener
     */
    public class FPSSelectedListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	_fps = parent.getItemAtPosition(pos).toString();
	    	Log.d("ffmpeg4android", "selectedFPS: " + _fps);
	    }
	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
    }
    
    /**
     * AudioEncSpinListener
     */
    public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	_audioEnc = parent.getItemAtPosition(pos).toString();
	    	Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);
	    }
	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
    }
    
    /**
     * CurvesSpinListener
     */
    public class CurvesSpinListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	String curvesOriginal = parent.getItemAtPosition(pos).toString();
	    	Log.d("ffmpeg4android", "curvesOriginal: " + curvesOriginal);
	    	// "Film Look" becomes "film_look", usable both as a preset name and as an .acv base
	    	// name.
	    	_curves = curvesOriginal.replaceAll(" ", "_").toLowerCase();
	    	Log.d("ffmpeg4android", "_curves: " + _curves);
	    	// Positions 0 to 9 count as built-in presets and higher positions as custom files.
	    	if (pos > 9) {
	    		Log.i("ffmpeg4android", "custome curves true");
	    		isCustomCurves = true;
	    	} else {
	    		Log.i("ffmpeg4android", "custome curves false");
	    		isCustomCurves = false;
	    	}
	    }
	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
    }
    
    /**
     * BitrateSpinListener
     */
    public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	_bitrate = parent.getItemAtPosition(pos).toString();
	    	EditText bitrateEdit = (EditText)findViewById(R.id.bitrate_manual_edit);
	    	TextView bitrateView = (TextView)findViewById(R.id.bitrate_manual_view);
	    	Log.d("ffmpeg4android", "_bitrate: " + _bitrate);
	    	// The manual bitrate edit and its label are visible only while a MANUAL choice is
	    	// selected.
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
    
}
