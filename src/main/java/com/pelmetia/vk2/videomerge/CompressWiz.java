/*
 * Builds and runs an ffmpeg command that re-encodes one chosen video with a picked resolution,
 * frame rate, audio mode and video bitrate, then lets the output be played or shared. onCreate
 * wires the buttons and four spinners, and each spinner listener stores its selected label in a
 * field. buildCommand later reads those fields together with the folder and file-name views to
 * assemble the command, or shows an error dialog and returns "-1". The convert button passes a
 * valid command to runTranscodingBase through the shared commandStr field, while play and share
 * first register the output file with MediaStore to get a uri for another activity.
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

public class CompressWiz extends BaseWizard {
	private Spinner resSpinner;
	private Spinner fpsSpinner;
	private Spinner audioEncSpinner;
	private Spinner bitrateSpinner;
	/**
	 * The spinner fields hold the label text of the current selection and stay null until the
	 * matching listener fires. _aspect is never chosen directly; calcAspectFromRes derives it from
	 * _resolution.
	 */
	private String _resolution = null;
	private String _fps = null;
	private String _aspect = null;
	private String _bitrate = null;
	/**
	 * Filled only inside buildCommand, from the manual bitrate edit box, and only when "MANUAL" is
	 * selected.
	 */
	private String _bitrateManual = null;
	private String _audioEnc = null;
	

	/**
	 * Maps a "WIDTHxHEIGHT" label to an -aspect value by range-checking width/height. A label
	 * without an "x", such as "Original", splits into one element, so _aspect keeps its previous
	 * value.
	 */
	private void calcAspectFromRes() {
		if (_resolution != null) {
			String[] strs = _resolution.split("x");
			
			if (strs !=null && strs.length > 1) {
				int x = Integer.parseInt(strs[0]);
				int y =  Integer.parseInt(strs[1]);
				// Examples: 1280x720 gives 1.777, so "16:9"; 720x1280 gives 0.5625, so "9:16";
				// 480x640 gives 0.75, so "3:4"; 640x480 gives 1.333, so "4:3".
				float f = (float)x/y;
				Log.d("ffmpeg4android","aspect float: " + f);
				if (f > 1.77 && f < 1.78 ) {
					_aspect = "16:9";
				}
				else if ( f > 0.55 && f < 0.57 ) {
					_aspect = "9:16";
				}
				else if (f > 0.74 && f < 0.76 ) {
					_aspect = "3:4";						
				}
				else if (f > 1.33 && f < 1.34 ) {
					_aspect = "4:3";						
				}
				else {
					// Any other ratio, for example 500x500 giving 1.0, falls back to "16:9".
					Log.w("ffmpeg4android","Aspect unknown, setting default");
					_aspect = "16:9";
				}
				Log.d("ffmpeg4android","aspect : " + _aspect);
			}
		}
	}
	
    /** Called when the activity is first created. */
    @Override    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // _prefs supplies the output folder read by buildCommand and by the play and share
        // buttons.
        _prefs = new Prefs();
        _prefs.setContext(this);
        // While the static transcodingIsRunning flag is set, the activity finishes without
        // inflating the layout, so no views, listeners or spinner fields are set up.
        if (Prefs.transcodingIsRunning) {
        	Log.i("ffmpeg4android","Currently transcoding is running, not running.");
            Toast.makeText(this, getString(R.string.trascoding_running_background_message),Toast.LENGTH_LONG).show();
            finish();        	
        }
        else {
	        // Inflate our UI from its XML layout description.
	        setContentView(R.layout.compress_wiz);

	        TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_comps);
	        outputFolderView.setText(_prefs.getOutFolder());
	        
	        // This text is replaced at the end of onCreate whenever inputFolder is non-null, and
	        // buildCommand reads the input folder back from this same view.
	        TextView t = (TextView)findViewById(R.id.working_folder_view_reen);
	        t.setText(workFolder);         
	        
	        inputFolder = demoVideoFolder;        
	        // inputFilePath here is only an initial value; buildCommand and the file-info menu
	        // item rebuild it from the views.
	        inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);

	        
	        selectButton = (Button) findViewById(R.id.select_button_reen);
	        selectButton.setOnClickListener(new Button.OnClickListener() {

	            public void onClick(View v) {
	            	
	            	Log.d("ffmpeg4android","==============================Select button is clicked");
	            	// The preference picks between the system ACTION_PICK chooser, which returns
	            	// with PICK_REQUEST_CODE, and the bundled FileChooserActivity, which returns
	            	// with request code 0.
	            	boolean isAndroidPicker = Prefs.isAndroidSelector(CompressWiz.this);
	            	Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
	            	if (isAndroidPicker) {
				        Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_PICK);
						
							Uri startDir = Uri.fromFile(new File("/sdcard"));
				            intent.setDataAndType(startDir, "video/*");
            
						startActivityForResult(intent, PICK_REQUEST_CODE);
	            	}
	            	else {
	                    Intent intent = new Intent(CompressWiz.this, FileChooserActivity.class);
	                    // The chooser reopens at the last picked path, or at inputFolder when none
	                    // has been stored.
	                    String pickPath = Prefs.getLastPickPath(CompressWiz.this);
	                    if (pickPath == null) {
	                    	pickPath =  inputFolder;
	                    }
	                    Log.d("ffmpeg4android","pickPath: " + pickPath);
	                    intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
	                    // The case-insensitive pattern lets the chooser list only files whose
	                    // names end in one of the listed video extensions.
	                    intent.putExtra("regex_filename_filter","(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
	                    startActivityForResult(intent, 0);	            		
	            	}
	            }
	        });
	        
	        Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
	        selectButtonOutputFolder.setOnClickListener(new Button.OnClickListener() {

	            public void onClick(View v) {
	            	
	            	Log.d("ffmpeg4android","==============================Select output folder button is clicked");	            	
                    Intent intent = new Intent(CompressWiz.this, FileChooserActivity.class);
                    String pickPath = sdcardRootPath;
                    Log.d("ffmpeg4android","pickPath: " + pickPath);
                    intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
                    intent.putExtra(FileChooserActivity._FilterMode,IFileProvider.FilterMode.DirectoriesOnly);
                    // Both chooser launches use request code 0, so this static flag is the only
                    // thing set here that tells a folder pick apart from a file pick.
                    Prefs.isFolderSelection = true;
                    startActivityForResult(intent, 0);		            
	            }
	        });
	        
	        convertButton = (Button) findViewById(R.id.convert_button_reen);
	        convertButton.setOnClickListener(new Button.OnClickListener() {

	            public void onClick(View v) {
	            	
	            	// buildCommand returns "-1" after it has already shown an error dialog; only a
	            	// real command disables the button and starts the transcoding.
	            	commandStr = buildCommand();
	            	if (commandStr.equals("-1")) {
	            		Log.i("ffmpeg4android", "Not invoking, command illigal");
	            		convertButton.setEnabled(true);
	            	}
	            	else {
	            		convertButton.setEnabled(false);
	            			runTranscodingBase();
	            	}
	            }
	        });
	        
	        playButton = (Button) findViewById(R.id.play_button_reen);
	        playButton.setOnClickListener(new Button.OnClickListener() {

	            public void onClick(View v) {
	            	
	            	String outputFileURL = _prefs.getOutFolder() + outputFile;
	            	Log.d("ffmpeg4android","Play button is clicked: " + outputFileURL);

	        	   	// Registers the output path as an mp4 video in MediaStore; DATE_ADDED is
	        	   	// stored in seconds, hence the division by 1000.
	        	   	ContentValues content = new ContentValues(4);
	        	   	content.put(MediaStore.Video.VideoColumns.TITLE,outputFile);
	        	   	content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
	        	    content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	        	    content.put(MediaStore.Video.Media.DATA,outputFileURL);
	        	    ContentResolver resolver = getContentResolver();
	        	    Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
	        	    Log.d("ffmpeg4android","content uri: " + uri);
	        	    if (uri == null) {
	        	    	Log.w("ffmpeg4android","content uri is null, 4.3 fix attempt 1");
	        	    	
	        	    	// When the insert yields no uri, an existing MediaStore entry for the same
	        	    	// path is looked up instead.
	        	    	String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
	        	    	if (cUri != null) {
	        	    		uri = Uri.parse(cUri);
	        	    		Log.d("ffmpeg4android","content uri(after fix 1): " + uri);
	        	    	}
	        	    }
	        	    
                    // Launch a player for the output video file
	        	    Intent intent = new Intent(Intent.ACTION_VIEW);
	        	    
	        	    boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
	        	    // On KitKat or above the content uri is discarded and a plain file uri of the
	        	    // output path is used, as it also is whenever both lookups failed.
	        	    if (uri == null || isKitkatOrAbove) { // for 4.3-4.4 bug
	        	    	Log.w("ffmpeg4android","content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
	        	    	uri = Uri.parse("file://" + outputFileURL);
	        	    	Log.d("ffmpeg4android","content uri(after fix 2): " + uri);
	        	    }
                    intent.setDataAndType(uri, "video/mp4");
                    startActivity(intent);
	            }
	        });
	        // Starts disabled; no code in this class enables it.
	        playButton.setEnabled(false);
	        
	        shareButton = (Button) findViewById(R.id.share_button_comp);
	        shareButton.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	            	
	            	Log.d("ffmpeg4android","Share button is clicked");
	            	String outputFileURL = _prefs.getOutFolder() + outputFile;
	            	Log.d("ffmpeg4android","outputFileURL: " + outputFileURL);
	        	   	ContentValues content = new ContentValues(4);
	        	   	content.put(MediaStore.Video.VideoColumns.TITLE,outputFile);
	        	   	content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
	        	    content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	        	    content.put(MediaStore.Video.Media.DATA,outputFileURL);
	        	    ContentResolver resolver = getContentResolver();
	        	    // Same MediaStore registration as the play button, but here the content uri is
	        	    // kept on every Android version and the file uri is used only when both
	        	    // lookups return null.
	        	    Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
	        	    Log.d("ffmpeg4android","content uri: " + uri);
	        	    // Same registration and content uri lookup as the play button.
	        	    if (uri == null) {
	        	    	Log.w("ffmpeg4android","content uri is null, 4.3 fix attempt 1");
	        	    	
	        	    	String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
	        	    	if (cUri != null) {
	        	    		uri = Uri.parse(cUri);
	        	    		Log.d("ffmpeg4android","content uri(after fix 1): " + uri);
	        	    	}
	        	    }
	        	    
	                    // Share the output video file
	                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	                    
	                    // If the ContentResolver still returned no uri, fall back to a file uri of the path.
	                    if (uri == null) {
	                    	Log.w("ffmpeg4android","ContentResolver returned null, 4.3 bug, trying to recover...");
	                    	// This last fallback passes the path as a file uri.
	                    	uri = Uri.parse("file://" + outputFileURL);
	                    } 
	                    // The output is sent through EXTRA_STREAM and the user picks the receiving
	                    // app from a chooser.
	                    intent.setType("video/*");
	                    intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
	                    startActivity(Intent.createChooser(intent, "Share using"));	            		        	    
                    
	            }
	        });		        
	        // Starts disabled; no code in this class enables it.
	        shareButton.setEnabled(false);	        
	        
			
        	// Each spinner loads its labels from a string array resource. Android reports the
        	// initial selection to onItemSelected after layout, which is how the label fields get
        	// values before convert is pressed; buildCommand dereferences them without null
        	// checks.
        	audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
	       	ArrayAdapter<CharSequence> aeAdapter= ArrayAdapter.createFromResource(this, R.array.audio_encoding_spinner, android.R.layout.simple_spinner_item);
	       	aeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		        	
	       	audioEncSpinner.setAdapter(aeAdapter);
	       	audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());
	        
			
	        resSpinner = (Spinner) findViewById(R.id.res_spinner_comp);
        	ArrayAdapter<CharSequence> sAdapter= ArrayAdapter.createFromResource(this, R.array.size_array, android.R.layout.simple_spinner_item);
        	sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		        	
        	resSpinner.setAdapter(sAdapter);
        	resSpinner.setOnItemSelectedListener(new ResSpinListener());
        		        	
	        
	        fpsSpinner = (Spinner) findViewById(R.id.fps_spinner_comp);
	       	ArrayAdapter<CharSequence> fAdapter= ArrayAdapter.createFromResource(this, R.array.rate_array, android.R.layout.simple_spinner_item);
	       	fAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		        	
	       	fpsSpinner.setAdapter(fAdapter);
	       	fpsSpinner.setOnItemSelectedListener(new FPSSelectedListener());
	       	
	       	
			
        	bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_comp);
	       	ArrayAdapter<CharSequence> bitRateAdapter= ArrayAdapter.createFromResource(this, R.array.compress_bitrate_array, android.R.layout.simple_spinner_item);
	       	bitRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		        	
	       	bitrateSpinner.setAdapter(bitRateAdapter);
	       	bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
	       	
	       			        
	        // Overrides the working-folder text set earlier with inputFolder, which onCreate set
	        // to demoVideoFolder.
	        if (inputFolder != null)
	        {
	        	TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
	        	workingFolderView.setText(inputFolder);
	        }
        }        
    }
    
    
    public void invokeService() {
    	Log.i("ffmpeg4android", "invokeService() empty method");    	
    } 
	
	/**
	 * Assembles the ffmpeg command in the order input, resolution and aspect, frame rate, audio
	 * options, video bitrate, codec, output. Every failed check shows dialog 100 after removing
	 * it, so the dialog is rebuilt with the new message. Result is either the full command or
	 * "-1".
	 */
	protected String buildCommand() {
		
		StringBuffer command = new StringBuffer();
		String commandStr = null;
		// -y lets ffmpeg overwrite an existing output file without prompting.
		command.append("ffmpeg -y -i ");
			
        TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
        // The folder is read back from the view rather than from a field, so a folder set through
        // setInputFolderAndInputFile is the one used.
        inputFolder = workingFolderView.getText().toString();
		command.append(inputFolder);
		
        EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_reen);
		command.append(inputFileName.getText().toString());
		
        command.append(" -strict experimental");
		            
        String inputFilePath = inputFolder+inputFileName.getText().toString();
        // Files smaller than 100 bytes are treated as missing, as is any path for which the helper
        // returns a smaller value.
        long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
        if(size < 100){
        	String message = getString(R.string.input_file_not_found_message);
        	String formatedMessage = String.format(message, inputFilePath);
        	setFileErrorMessage(formatedMessage);
        	removeDialog(100);
        	showDialog(100);
        	commandStr = "-1";
        }
        else {
        	// The measured size is stored statically only once the file has passed this size
        	// check.
        	Prefs.inputFileSize = size;
        
        // The command is built by joining parts with single spaces, so an input path containing
        // spaces is rejected along with unsupported extensions.
        if (!FileUtils.isValidVideoExtension(inputFilePath)) {
        	String message = getString(R.string.file_video_ext_error_message);
        	String formatedMessage = String.format(message, inputFilePath);
        	setFileErrorMessage(formatedMessage);
        	removeDialog(100);
        	showDialog(100);
        	commandStr = "-1";            	
        }
        else if (FileUtils.isFileContainSpaces(inputFilePath)) {
        	String message = getString(R.string.input_file_contains_spaces_message);
        	String formatedMessage = String.format(message, inputFilePath);
        	setFileErrorMessage(formatedMessage);
        	removeDialog(100);
        	showDialog(100);
        	commandStr = "-1";
        }
        else {
    		// bitrate:
        	if (_bitrate.equals("MANUAL")) { 
        		// Manual bitrate must parse as a whole number of at least 5: "800" passes and
        		// becomes " -b 800k", while "3" or "abc" fails.
        		boolean validBitrate = true;
        	    EditText bitrateEdit = (EditText)findViewById(R.id.bitrate_manual_edit);
        		_bitrateManual = bitrateEdit.getText().toString();
        		Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);
	            	// Validate input
	            	try {
	            		long bitrate = Long.parseLong(_bitrateManual);
	            		if (bitrate < 5) {
	            			validBitrate = false;
	            		}
	            	}
	            	catch (NumberFormatException nfe) {
	            		validBitrate = false;
	            	}
		            if (!validBitrate) {
		            	String message = getString(R.string.bitrate_invalid_message);
		            	String formatedMessage = String.format(message, _bitrateManual);
		            	setFileErrorMessage(formatedMessage);
		            	removeDialog(100);
		            	showDialog(100);
		            	// Returns at once, unlike the other checks, which set commandStr and fall
		            	// through to the single return at the end.
		            	return "-1";
		            }    			
        	}
        	
    		// res
        	if (!_resolution.equals("Original")) {
        		command.append(" -s " + _resolution);
        		command.append(" -aspect " + _aspect);
        	}
        	else {
        		Log.d("ffmpeg4android","Original resolution selected");
        	}

        	// fps:
    		command.append(" -r " + _fps);
            		        		            		           
                    
    		// audio 
    		if (_audioEnc.equals("Re-encode")) {
    			// Any audio label other than the three checked here results in " -acodec copy".
    			command.append(" -ab 48000 -ac 2 -ar 22050");
    		}    
    		else if (_audioEnc.equals("Re-encode mp3")) {
    			command.append(" -acodec libmp3lame -ab 64k -ac 2 -ar 22050");
    		}    
    		else if (_audioEnc.equals("No Audio")) {
    			command.append(" -an");
    		}    		
    		else {
    			command.append(" -acodec copy");
    		}

    		
    	    // bitrate 
    		if (_bitrate.startsWith("MEDIUM")) {
    			command.append(" -b " + Prefs.BITRATE_DEFAULT + "k");
    		}
    		else if (_bitrate.startsWith("LOW")) {
    			command.append(" -b " + Prefs.BITRATE_LOW + "k");
    		}
    		else if (_bitrate.startsWith("HIGH")) {
    			command.append(" -b " + Prefs.BITRATE_HIGH + "k");
    		}
    		
    		else if (_bitrate.startsWith("MANUAL")) {
    				// The manual value is in kilobits per second here, since "k" is appended.
    				command.append(" -b " + _bitrateManual  + "k");
    		}
    		// force encoding codec
    		command.append(" -vcodec mpeg4");
    		
    		// Output file
    		command.append(" " + _prefs.getOutFolder());

            EditText outputFileName = (EditText)findViewById(R.id.output_file_name_edit_reen);
            outputFile = outputFileName.getText().toString();
            command.append(outputFile);
            
            String outputFilePath = _prefs.getOutFolder()+outputFile;
            // Refuses to write the output over the input file.
            if (inputFilePath.equals(outputFilePath)) {
            	String message = getString(R.string.output_file_input_file_are_the_same);
            	setFileErrorMessage(message);
            	removeDialog(100);
            	showDialog(100);
            	commandStr = "-1";            	
            }
            else if (!FileUtils.isValidVideoExtension(outputFilePath)) {
            	String message = getString(R.string.file_video_ext_error_message);
            	String formatedMessage = String.format(message, outputFilePath);
            	setFileErrorMessage(formatedMessage);
            	removeDialog(100);
            	showDialog(100);
            	commandStr = "-1";            	
            }
            else if (FileUtils.isFileContainSpaces(outputFilePath)) {
            	String message = getString(R.string.output_file_contains_spaces_message);
            	String formatedMessage = String.format(message, outputFilePath);
            	setFileErrorMessage(formatedMessage);
            	removeDialog(100);
            	showDialog(100);
            	commandStr = "-1";            	
            }
            else {
		        commandStr = command.toString();
		        Log.d("ffmpeg4android","commandStr:" + commandStr);
            }
        }
        }
        
        
        // Stays null only if none of the branches above assigned it, which the if/else chains here
        // do not allow.
        return commandStr;
	}
    
	@Override
	public void setInputFolderAndInputFile(String workingFolder, String inputFileName, String outputFolder) {
    	if (outputFolder != null)
    	{
	        TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_comps);
	        outputFolderView.setText(outputFolder);
    	}

    	if (workingFolder != null)
    	{
	        TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
	        workingFolderView.setText(workingFolder);
    	}
        
    	if (inputFileName != null)
    	{
	        EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
	        inputFileNameEdit.setText(inputFileName);

    	}
        
        // Setting default output file name:
        EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
        EditText outputFileNameEdit = (EditText)findViewById(R.id.output_file_name_edit_reen);
        
        String outputFileNameNoExt = inputFileNameEdit.getText().toString().split("\\.")[0];
        Log.d("ffmpeg4android","setting output file name: " + outputFileNameNoExt);
        outputFileNameEdit.setText(outputFileNameNoExt + "." + "mp4");
	}
			
    // Creating the menu	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {            
            super.onCreateOptionsMenu(menu);
            // The numeric item ids added here are the ones matched in onMenuItemSelected.
            menu.add(0, 26, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
            menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(android.R.drawable.ic_menu_info_details);
            menu.add(2, 35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_view);
            menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
            menu.add(4, 5, 4, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);

            return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
            super.onMenuItemSelected(featureId, item);

            Intent i;

            // Every item returns true, including ids with no matching case.
            switch (item.getItemId()) {
            case 26:
            	showDialog(25);
                    break;

            case 33:
            	Log.d("ffmpeg4android","MENU_SHOW_FILE_INFO selected.");
        		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
        		// Rebuilds the input path from the views, as buildCommand does, but without the
        		// size, extension or space checks.
        		inputFolder = workingFolderView.getText().toString();

        		EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_reen);
    			inputFilePath = inputFolder+inputFileName.getText().toString();
    			
    			// invokeType and commandStr are assigned before runTranscodingBaseSimple, which
    			// takes no arguments, so these shared fields carry the info request.
    			invokeType = INVOKE_TYPE_INFO;
    			commandStr = "ffmpeg -i " + inputFilePath;
    			
		        runTranscodingBaseSimple();
                break;
                
            case 35:
            	Log.d("ffmpeg4android","show logs selected.");

	       		startAct(ShowFileAct.class); 
                break;
                
            case 36:
                    i = new Intent(this, Prefs.class);
                    startActivity(i);
                    break;

            case 5:
            	Log.d("ffmpeg4android","main wizards selected.");
                startAct(MainAct.class);
                break;
            }

            return true;
    }
	
    @Override
    protected void onResume() {     
            super.onResume();
            // Set again on every resume, not only on creation.
            isCompress = true;
    }
	
	@Override
	protected void startAct(Class act) {
		// Starts the given activity class with a plain explicit intent and no extras.
		Intent i = new Intent(CompressWiz.this,act);
        Log.d("ffmpeg4android", "Starting act:" + act);
		startActivity(i);    			  		
	}
	
	/**
	 * Stores the chosen resolution label and immediately recomputes _aspect, so the two always
	 * match when buildCommand reads them.
	 */
	public class ResSpinListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
			_resolution = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "selectedRes: " + _resolution);
			calcAspectFromRes();
		}

		public void onNothingSelected(AdapterView parent) {
		// Do nothing.
		}
	}
	
	public class FPSSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
			// Only records the label; nothing is validated until ffmpeg receives it.
			_fps = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "selectedFPS: " + _fps);
		}

		public void onNothingSelected(AdapterView parent) {
		// Do nothing.
		}
	}	
	
	public class AudioEncSpinListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
			
			// The label text must equal one of the strings compared in buildCommand for a non-copy
			// audio mode to be chosen.
			_audioEnc = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "_audioEnc: " + _audioEnc);
		}

		public void onNothingSelected(AdapterView parent) {
		// Do nothing.
		}
	}	
	
	public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
			// Shows the manual bitrate box and its label for any selection starting with "MANUAL"
			// and hides both otherwise, so they take no layout space.
			_bitrate = parent.getItemAtPosition(pos).toString();
            EditText bitrateEdit = (EditText)findViewById(R.id.bitrate_manual_edit);
            TextView bitrateView = (TextView)findViewById(R.id.bitrate_manual_view);
			Log.d("ffmpeg4android", "_bitrate: " + _bitrate);
            if (_bitrate.startsWith("MANUAL")) { 
            	bitrateEdit.setVisibility(View.VISIBLE);
            	bitrateView.setVisibility(View.VISIBLE);
            }
            else {
            	bitrateEdit.setVisibility(View.GONE);
            	bitrateView.setVisibility(View.GONE);
            }
			
			// Recomputes _aspect from the current resolution; the result is the same one
			// ResSpinListener produced for that label.
			calcAspectFromRes();
		}
	
		public void onNothingSelected(AdapterView parent) {
		// Do nothing.
		}
	}
	
	public void invokePreviewService(String inputFilePath) {
		Log.i("ffmpeg4android", "invokePreviewService not implemented");			
	}
}
