/*
 * Builds and runs an ffmpeg command that extracts a numbered series of still pictures from a
 * stretch of a video. onCreate wires up the buttons: pick the input video, pick the output folder,
 * show the advanced frame-rate and time-span fields, convert, and view or share the result.
 * buildCommand reads every field, checks the input file, extensions, spaces and ranges, and
 * returns either the command or the "-1" marker. The inherited BaseWizard fields inputFolder,
 * inputFilePath, outputFile and commandStr carry values between onCreate, buildCommand, the menu
 * handlers and onResume. onResume takes the start time and file from the extras that the preview
 * screen, opened by the back button, passes to it.
 */
package com.pelmetia.vk2.videomerge;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelmetia.vk2.videomerge.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;

public class ExtractPicWizard extends BaseWizard 
{

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Prefs gets its context here, before any getOutFolder call below reads from it.
		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// When a run is already in progress, the activity closes before setContentView. The return
		// stops the rest of onCreate from looking up views in a layout that was never set.
		if (Prefs.transcodingIsRunning == true) {
			Log.i("ffmpeg4android","Currently transcoding is running, not running.");
			Toast.makeText(this, this.getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
			// Close the view
			this.finish();
			return;
		}
		
		setContentView(R.layout.extract_pic_wizard);
		// Hide back button for pre ICS
		if (Prefs.isICSOrAbove()==false) {
			Button prevBtn = (Button)findViewById(R.id.prev_button1);
			prevBtn.setVisibility(View.GONE);
		}
		final TextView fpsV = (TextView)findViewById(R.id.fps_view);
		final EditText fpsE = (EditText)findViewById(R.id.fps_edit);
		
		final TextView time_span_view = (TextView)findViewById(R.id.time_span_view);
		final EditText time_span_edit = (EditText)findViewById(R.id.time_span_edit);
		// advanced button
		final ToggleButton advanced = (ToggleButton)findViewById(R.id.toggleAdvacedButton1);
		// Hiding the fields only changes their visibility. buildCommand still reads and
		// range-checks the fps and time span values even when the fields are hidden.
		advanced.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("ffmpeg4android", "==============================advanced button is clicked");
				if (advanced.isChecked()) {
					fpsV.setVisibility(View.VISIBLE);
					fpsE.setVisibility(View.VISIBLE);
					time_span_view.setVisibility(View.VISIBLE);
					time_span_edit.setVisibility(View.VISIBLE);
				}
				else {
					fpsV.setVisibility(View.GONE);
					fpsE.setVisibility(View.GONE);
					time_span_view.setVisibility(View.GONE);
					time_span_edit.setVisibility(View.GONE);
				}
			}
		});
		
		// Set output folder text box from prefs
		TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_pic);
		outputFolderView.setText(_prefs.getOutFolder());
		
		// set default workingFolder - worse case the app demo's folder
		TextView t = (TextView)findViewById(R.id.working_folder_view_pic);
		
		// Starts from the demo folder, and inputFilePath is joined from that folder and the
		// default file name resource, so both have a value before the user picks anything.
		t.setText(demoVideoFolder);
		inputFolder = demoVideoFolder;
		inputFilePath = inputFolder + this.getResources().getString(R.string.input_file_name_edit);
		
		selectButton = (Button)findViewById(R.id.select_button_pic);
		selectButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Log.d("ffmpeg4android", "==============================Select button is clicked");
				// There are two pickers. The system video picker reports back with
				// PICK_REQUEST_CODE, and the bundled file chooser with request code 0.
				boolean isAndroidPicker = Prefs.isAndroidSelector(ExtractPicWizard.this);
				Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
				if (isAndroidPicker) {
					// use the androdi video picker.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					Uri startDir = Uri.fromFile(new File("/sdcard"));
					intent.setDataAndType(startDir, "video/*");
					startActivityForResult(intent, PICK_REQUEST_CODE);
				} 
				else {
					Intent intent = new Intent(ExtractPicWizard.this, FileChooserActivity.class);
					 
					// The chooser opens at the last stored pick path, or falls back to the current
					// input folder when none is stored.
					String pickPath = Prefs.getLastPickPath(ExtractPicWizard.this);
					if (pickPath == null) {
						pickPath = inputFolder;
					}
					
					Log.d("ffmpeg4android", "pickPath: " + pickPath);
					 
					intent.putExtra
					(
					    "rootpath",
					    (Parcelable) new LocalFile(pickPath)
					);
					
					// The inline flags make the match case-insensitive and dot-all, so any name
					// ending in a dot plus a listed extension is shown, for example "Clip.MP4".
					String regexPattern = "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$";
					intent.putExtra("regex_filename_filter", regexPattern);
					
					startActivityForResult(intent, 0);
				}
			}
		});

		Button selectButtonOutputFolder =  (Button)findViewById(R.id.select_button_output_folder);
		selectButtonOutputFolder.setOnClickListener(new OnClickListener() 
		{	
			public void onClick(View v) {
				Log.d("ffmpeg4android", "==============================Select output folder button is clicked");
				Intent intent = new Intent(ExtractPicWizard.this, FileChooserActivity.class);
				
				// Unlike the input chooser, this one always opens at the sdcard root and lists
				// only directories. It uses the same request code 0, so the static
				// Prefs.isFolderSelection flag set just before launch is what tells the two
				// launches apart.
				String pickPath = sdcardRootPath;
				
				Log.d("ffmpeg4android", "pickPath: " + pickPath);
				 
				intent.putExtra
				(
				    "rootpath",
				    (Parcelable) new LocalFile(pickPath)
				);
				
				intent.putExtra
				(
				    FileChooserActivity._FilterMode,
				    IFileProvider.FilterMode.DirectoriesOnly
				);
				Prefs.isFolderSelection = true;
				startActivityForResult(intent, 0);
				
			}
		});
		
		convertButton = (Button)findViewById(R.id.convert_button_pic);
		convertButton.setOnClickListener(new OnClickListener() 
		{	
			public void onClick(View v) {
				// On the "-1" marker, buildCommand has already shown its error dialog and the
				// button stays enabled for another try. Otherwise the button is disabled before
				// the run starts.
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

		this.playButton = (Button)findViewById(R.id.play_button_pic);
		playButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				Log.d("ffmpeg4android", "Play button is clicked");
			   	// outputFile is the name buildCommand rewrote to the first numbered picture, such
			   	// as "shot001.jpg", so this opens the first extracted frame. The play and share
			   	// buttons start disabled below.
			   	String outputFileURL = _prefs.getOutFolder() + outputFile;
			   	Log.d("ffmpeg4android", "play outputFileURL: " + outputFileURL); 
			   	
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                // JPG or JPEG 
                intent.setDataAndType(Uri.parse("file://" + outputFileURL), "image/*");
                startActivity(intent);
			}
		});
		this.playButton.setEnabled(false);
		
		this.shareButton = (Button)findViewById(R.id.share_button_pic);
		shareButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				Log.d("ffmpeg4android", "Share button is clicked");
				
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL); 
				
				// add the output file to the share intent
				Uri uri = Uri.parse("file://" + outputFileURL);
				
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			    // The MIME type is fixed to image/jpg whatever extension was typed, and the
			    // chooser is given an empty title.
			    sendIntent.setType("image/jpg");
			    startActivity(Intent.createChooser(sendIntent, ""));
			}
		});
		
		this.shareButton.setEnabled(false);
		
		// Wizard Navigation
		Button prevButton1 = (Button)findViewById(R.id.prev_button1);
		prevButton1.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				callPrevAct(); 
			}
		});
		
		if (inputFolder != null) {
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_pic);
			workingFolderView.setText(inputFolder);
		}
	} // end of onCreate
	
    /**
     * The checks run in order: input size, input extension, spaces in the input path, fps range,
     * time span range, output extension, then spaces in the output path. Each failure sets the
     * message, removes dialog 100 and shows it again so it is rebuilt with the new text, and
     * returns "-1". Success returns the full command, and also sets outputFile as a side effect.
     */
    protected String buildCommand() 
    {
    	StringBuffer command = new StringBuffer();
    	String commandStr;
    	
    	
    	CheckBox fastSeek = (CheckBox)findViewById(R.id.fast_checkbox);
    	boolean isSpeed = fastSeek.isChecked();
    	
    	// input file url - qualified
    	TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_pic);
		inputFolder = workingFolderView.getText().toString();
		EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_pic);
		String inputFilePath = inputFolder + inputFileName.getText().toString();
    	
		// Anything under 100 bytes, including a missing file, counts as unusable. Otherwise the
		// size is stored in Prefs.inputFileSize.
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		if (size < 100) {
			String message = this.getString(R.string.file_video_general_error_message);
			String formatedMessage = String.format(message, inputFilePath);
			
			this.setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		} else {
			Prefs.inputFileSize = size;
		}

		// video source file extension, check few popular ones
		if (FileUtils.isValidVideoExtension(inputFilePath) == false) {
			String message = this.getString(R.string.file_video_ext_error_message);
			String formatedMessage = String.format(message, inputFilePath);
			
			this.setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		if (FileUtils.isFileContainSpaces(inputFilePath)) {
    		String message = this.getString(R.string.input_file_contains_spaces_message);
    		String formatedMessage = String.format(message, inputFilePath);
    		
    		this.setFileErrorMessage(formatedMessage);
    		removeDialog(100);
    		showDialog(100);
			
			return "-1";
    	}
    	
		EditText fpsE = (EditText)findViewById(R.id.fps_edit);
		EditText time_span_edit = (EditText)findViewById(R.id.time_span_edit);
		
		String fpsEStr = fpsE.getText().toString();
		String time_span_editStr = time_span_edit.getText().toString().trim();
		// validity check: text that is no number counts as 0, which the range checks refuse
		int fpsInt = fpsEStr.matches("\\d{1,9}") ? Integer.parseInt(fpsEStr) : 0;
		int timeSpanInt = time_span_editStr.matches("\\d{1,9}") ? Integer.parseInt(time_span_editStr) : 0;
		
		// Capping the input at nine digits keeps Integer.parseInt from overflowing. Values like
		// "45" or "0", or text such as "abc" that becomes 0, fail this 1 to 30 check.
		if (fpsInt > 30 || fpsInt < 1){
			String message = "FPS value should be between 1 and 30";
    		
    		this.setFileErrorMessage(message);
    		removeDialog(100);
    		showDialog(100);
			
			return "-1";
		}
		
		if (timeSpanInt > 30 || timeSpanInt < 1){
			String message = "Time span value should be between 1 and 30";
    		
    		this.setFileErrorMessage(message);
    		removeDialog(100);
    		showDialog(100);
			
			return "-1";
		}
		
		
		String timeStr = "";
		// Formats the span as seconds, zero-padded to two digits: 5 gives "00:00:05" and 12 gives
		// "00:00:12". The 1 to 30 range keeps the span under a minute, so the minutes field stays
		// "00".
		if (timeSpanInt > 9) {
			timeStr = "00:00:" + timeSpanInt; 
		}
		else
		{
			timeStr = "00:00:0" + timeSpanInt; 
		}
		// command building
		EditText picTime = (EditText)findViewById(R.id.pic_time_select_edit);
		String picTimeStr = picTime.getText().toString().trim();
		// Without fast seek, -ss comes after -i, so ffmpeg decodes up to the start time. With fast
		// seek, -ss comes before -i, so ffmpeg seeks in the input before decoding. The picture
		// time text is inserted as typed, with no check.
		if (!isSpeed) {
			command.append("ffmpeg -y -i ");
			command.append(inputFolder);
			command.append(inputFileName.getText().toString());
			command.append(" -strict experimental");
			command.append(" -an -r " + fpsInt +" -ss " + picTimeStr + " -t " + timeStr);
		} 
		else {
			command.append("ffmpeg -ss " + picTimeStr + " -y -i ");
			command.append(inputFolder);
			command.append(inputFileName.getText().toString());
			
			command.append(" -strict experimental");
			command.append(" -an -r " + fpsInt +" -t " + timeStr);
		}
		
    	// The output folder is joined directly to the file pattern, so it must end with a path
    	// separator for the pattern to land inside it. The pattern itself is appended only after
    	// the output name passes its checks.
    	command.append(" " + _prefs.getOutFolder());
		
    	EditText outputFileName = (EditText)findViewById(R.id.output_file_name_edit_pic);
    	outputFile = outputFileName.getText().toString();
    	String outputFilePath  = _prefs.getOutFolder() + outputFile;
    	if (FileUtils.isValidPicExtension(outputFilePath) == false) {
    		String message = this.getString(R.string.file_pic_ext_error_message);
    		String formatedMessage = String.format(message, outputFilePath);
    		
    		this.setFileErrorMessage(formatedMessage);
    		removeDialog(100);
    		showDialog(100);
			
			return "-1";
		
    	}
    	else if (FileUtils.isFileContainSpaces(outputFilePath)) {
    		String message = this.getString(R.string.output_file_contains_spaces_message);
    		String formatedMessage = String.format(message, outputFilePath);
    		
    		this.setFileErrorMessage(formatedMessage);
    		removeDialog(100);
    		showDialog(100);
			
			return "-1";
    	}
    	else {
    		// numbered output pattern, outputFile points at the first extracted picture
    		String[] fileAndExt = outputFile.split("\\Q.\\E(?=[^.]*$)");
    		String outputFileFull = "";
    		if (fileAndExt.length > 1) {
    			outputFileFull = fileAndExt[0] + "%03d" + "." + fileAndExt[1];
    			outputFile = fileAndExt[0] + "001" + "." + fileAndExt[1];
    		} else {
    			// With no dot the pattern falls back to a ".jpg" extension. The
    			// isValidPicExtension check above refuses every name without a dot, so this
    			// branch is not reached.
    			outputFileFull = fileAndExt[0] + "%03d" + ".jpg";
    			outputFile = fileAndExt[0] + "001" + "." + fileAndExt[1];
    		}
    			
    		command.append(outputFileFull);
			
    		commandStr = command.toString();
	
			Log.d("ffmpeg4android","commandStr:" + commandStr);
		}
    	
    	return commandStr;
    	
    }
    
    /**
     * The output folder is updated whenever it is given. The working folder and input file name
     * are updated only together, when both are non-null, and a null output folder leaves that
     * field untouched.
     */
    public void setInputFolderAndInputFile(String workingFolder, String inputFileName, String outputFolder) {
    	
    	if (outputFolder != null) {
    		TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_pic);
			outputFolderView.setText(outputFolder);
		}
		if (workingFolder != null && inputFileName != null) {
    		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_pic);
			workingFolderView.setText(workingFolder);
			
			EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_pic);
			inputFileNameEdit.setText(inputFileName);
		}
    	
    }
    
	/**
	 * The item ids 20, 33, 35, 36 and 5 are the values matched in onMenuItemSelected, so changing
	 * one here means changing its case there too.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 20, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_add);
		menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(2, 35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_view);
		menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(4, 5, 4, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
	
		
		return true;
	}

    /**
     * Returns true for every item, including ids that no case handles.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
 
        Intent intent = null;
        switch (item.getItemId()) {
    	case 36 :
    		intent = new Intent(this, Prefs.class); 
            startActivity(intent); 
    		
            break; 
    	case 5 :
    	    Log.d("ffmpeg4android", "main wizards selected.");
    	    startAct(MainAct.class);
    	    break;
        case 20 :
    		Log.d("ffmpeg4android", "EXTRACT_PIC_MENU_HELP selected.");
    		showDialog(19);
    		break;
        // File info builds the path from the working folder text and file name without trimming
        // either. It runs a plain "ffmpeg -i" on the path, with invokeType set to
        // INVOKE_TYPE_INFO.
        case 33 :
    		Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
    		
    		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_pic);
    		inputFolder = workingFolderView.getText().toString();
    		EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_pic);
    		inputFilePath = inputFolder + inputFileName.getText().toString();
    		
        	invokeType = INVOKE_TYPE_INFO;
        	commandStr = "ffmpeg -i " + inputFilePath;
    		runTranscodingBaseSimple();
    		
    		break;
    	case 35 :
    		Log.d("ffmpeg4android", "show logs selected.");
    		startAct(ShowFileAct.class);
    		break;
        } 
        
        return true;
                
    }
    
    
    /**
     * The default start time applies only when endTimeStr is present and startTimeStr is missing.
     * If both are missing, nothing changes. inputFolder and inputFilePath are replaced only by the
     * extras that are present, and the file name shown in the field is taken from inputFilePath.
     */
    @Override
	  protected void onResume() {
	    super.onResume();
		Log.d("ffmpeg4android", "main onResume()");
	    String startTimeStr = "00:00:00";
	    if ((getIntent() != null) && (getIntent().getExtras() != null)) {
	    	if ((getIntent().getExtras().getString("startTimeStr") == null) &&
	    		(getIntent().getExtras().getString("endTimeStr") == null)) {
	    		Log.i("ffmpeg4android", "both times are null, probably internal picker");
	    	} 
	    	else {
	    		if (getIntent().getExtras().getString("startTimeStr") != null) {
	    			startTimeStr = getIntent().getExtras().getString("startTimeStr");
	    		}
	    		else {
	    			Log.w("ffmpeg4android", "startTimeStr is null, using default");
	    		}
	    		Log.d("ffmpeg4android", "startTimeStr: " + startTimeStr);
	    		
				EditText picTimeEdit = (EditText)findViewById(R.id.pic_time_select_edit);
				picTimeEdit.setText(startTimeStr);

		    	if (getIntent().getExtras().getString("inputFolder") != null) {
	    			inputFolder = getIntent().getExtras().getString("inputFolder");
					
				}
				else {
					Log.w("ffmpeg4android", "workingFolder is null after preview");
				}
				
		    	if (getIntent().getExtras().getString("inputFilePath") != null) {
					inputFilePath = getIntent().getExtras().getString("inputFilePath");
				}
				else {
					Log.w("ffmpeg4android", "intputFilePath is null after preview");
				}
	
	    	String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
				
			Log.d("ffmpeg4android", "getting folders from intent: inputFolder: " + inputFolder + " inputFileName: " + inputFileName);
			setInputFolderAndInputFile(inputFolder, inputFileName, null);

			
			
	    	}
	    	
	    }
	 }
    
    /**
     * Trims both the folder and the name, unlike buildCommand and the file-info handler. This
     * means a path built here can differ from one built there when the fields contain surrounding
     * spaces.
     */
    private void getInputFilePathAndWorkingFolderFromUI() {
    	TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_pic);
  		inputFolder = workingFolderView.getText().toString().trim();
  		EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_pic);
  		String inputFileName = inputFileNameEdit.getText().toString().trim();
    	
  		inputFilePath = inputFolder + inputFileName;
    }
    
    /**
     * The back button opens the snapshot video player with the current input path and folder taken
     * from the fields, not from the values stored when onCreate ran.
     */
    private void callPrevAct() {
    	getInputFilePathAndWorkingFolderFromUI();
    	// start preview
    	Log.d("ffmpeg4android","starting preview.");
    	Intent intent  = new Intent(this, VideoplayerActivitySnaps.class); 
    	intent.putExtra("inputFilePath", inputFilePath);
    	intent.putExtra("inputFolder", inputFolder);
		startActivity(intent);
    }

	public void invokePreviewService(String inputFilePath) {
		Log.i("ffmpeg4android", "invokePreviewService not implemented");
		
	}
		
}
