/*
 * Cuts a time range out of a video by turning the form's fields into an ffmpeg command line and
 * passing it to the inherited transcoding runner. onCreate wires the buttons: input file and
 * output folder choosers, convert, play, share and two preview buttons. Chooser results come back
 * through setInputFolderAndInputFile, which fills the folder and file fields and proposes an mp4
 * output name. onResume applies start and end times and input paths passed in the launching
 * intent, then clears that intent. State is shared through inherited fields such as inputFolder,
 * inputFilePath, outputFile and commandStr, and through the Prefs object.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetia.vk2.videomerge.utils.DateUtils;
import com.pelmetia.vk2.videomerge.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.text.ParseException;

/**
 * Relies on BaseWizard for the transcoding runners, the error dialog with id 100,
 * setFileErrorMessage and startAct, and for the fields it reads and writes.
 */
public class SegmentWiz extends BaseWizard  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prefs must be bound to this context before any value is read, since transcodingIsRunning
        // is checked right after.
        _prefs = new Prefs();
        _prefs.setContext(this);

        // When a transcode is already running, the screen closes before setContentView, so no view
        // lookups happen; the return is needed because finish() does not stop onCreate.
        if (_prefs.transcodingIsRunning) {
            Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
            Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
            finish();//just close
            return;
        }

        setContentView(R.layout.segment_wiz);

        TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_seg);
        outputFolderView.setText(_prefs.getOutFolder());

        TextView t = (TextView) findViewById(R.id.working_folder_view_seg);
        t.setText(demoVideoFolder);
        // inputFolder and inputFilePath start from demoVideoFolder plus the default file name
        // resource, until a chooser or the launching intent replaces them.
        inputFolder = demoVideoFolder;
        inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);

		 /*--------------------------
         * select input file button
         --------------------------*/
        selectButton = (Button) findViewById(R.id.select_button_seg);
        selectButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.d("ffmpeg4android", "==============================Select button is clicked");

                // The preference picks between the system video picker and the bundled file
                // chooser; the two launches use different request codes, PICK_REQUEST_CODE and 0.
                boolean isAndroidPicker = _prefs.isAndroidSelector(SegmentWiz.this);
                Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);

                if (isAndroidPicker) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_PICK);
                    Uri startDir = Uri.fromFile(new File("/sdcard"));

                    intent.setDataAndType(startDir, "video/*");

                    startActivityForResult(intent, PICK_REQUEST_CODE);

                } else {
                    Intent intent = new Intent(SegmentWiz.this, FileChooserActivity.class);
                    // With no stored last pick path, the chooser opens at the current input
                    // folder.
                    String pickPath = _prefs.getLastPickPath(SegmentWiz.this);
                    if (pickPath == null) {
                        pickPath = inputFolder;
                    }
                    Log.d("ffmpeg4android", "pickPath: " + pickPath);
                    intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));

                    // (?si) makes the match case-insensitive, so "Clip.MP4" is listed, while
                    // "clip.mp4.txt" is not, because the pattern is anchored at the end.
                    intent.putExtra("regex_filename_filter",
                            "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
                    startActivityForResult(intent, 0);
                }// if
            }
        });

        Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
        selectButtonOutputFolder.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.d("ffmpeg4android", "==============================Select output folder button is clicked");
                Intent intent = new Intent(SegmentWiz.this, FileChooserActivity.class);
                // The folder chooser always opens at sdcardRootPath, not at the last pick path.
                String pickPath = sdcardRootPath;
                Log.d("ffmpeg4android", "pickPath: " + pickPath);
                intent.putExtra("rootpath",
                        (Parcelable) new LocalFile(pickPath));

                intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);


                // The flag is set on the shared Prefs before launching, because this launch uses
                // the same request code 0 as the input file chooser.
                _prefs.isFolderSelection = true;
                startActivityForResult(intent, 0);
            }
        });



		/*--------------------------
        Convert button
		---------------------------*/ 
		convertButton = (Button) findViewById(R.id.convert_button_seg);
		convertButton.setOnClickListener(new View.OnClickListener() { 

			public void onClick(View v) { 
				// buildCommand returns the sentinel "-1" after showing an error dialog; the button
				// then stays enabled so the user can correct the form, otherwise it is disabled
				// while the run starts.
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
		
		
		
		/*--------------------------
	        play button 
		---------------------------*/ 
		playButton = (Button) findViewById(R.id.play_button_seg);
		playButton.setOnClickListener(new View.OnClickListener() { 

			public void onClick(View v) { 
				// outputFile is the name stored by the last buildCommand call, joined to the
				// current output folder from Prefs.
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android", "Play button is clicked: " + outputFileURL);
                // Registers the output in MediaStore with title, MIME type, file path and
                // DATE_ADDED in seconds (milliseconds divided by 1000); insert returns a content
                // URI or null.
                ContentValues content = new ContentValues(4);
                content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
                content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
                        System.currentTimeMillis() / 1000);
                content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                content.put(MediaStore.Video.VideoColumns.DATA,
                		outputFileURL);
                ContentResolver resolver = SegmentWiz.this.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                Log.d("ffmpeg4android", "content uri: " + uri);
                
                // When insert gives null, an existing content URI for the same path is looked up
                // instead.
                if (uri == null) {
                	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
                	
                	String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
                	if (cUri != null) {
                		uri =  Uri.parse(cUri);
                		Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
                	}
                	
                }
                
	                
                Intent intent = new Intent(
                    android.content.Intent.ACTION_VIEW);
                
                boolean isKitkatOrAbove = _prefs.isAndroidVersionKitkatOrAbove();
                
                // 4.3 bug fix
                if (uri == null || isKitkatOrAbove) {
                        	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " +  isKitkatOrAbove);
                        	uri = Uri.parse("file://" + outputFileURL);
                        	Log.d("ffmpeg4android", "content uri(after fix 2): " + uri);
                	}
                
                
                intent.setDataAndType(uri, "video/mp4");
				startActivity(intent);
			}

		});
		// Play and share start disabled; nothing in this class enables them.
		playButton.setEnabled(false);
		
		/*--------------------------
        	share button 
		---------------------------*/ 
		shareButton = (Button) findViewById(R.id.share_button_seg);
		shareButton.setOnClickListener(new View.OnClickListener() { 

			public void onClick(View v) { 
				Log.d("ffmpeg4android", "Share button is clicked");
				
				String outputFileURL = _prefs.getOutFolder() + outputFile;
				Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
				
                ContentValues content = new ContentValues(4);
                content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
                content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
                        System.currentTimeMillis() / 1000);
                content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                content.put(MediaStore.Video.VideoColumns.DATA,
                		outputFileURL);
                ContentResolver resolver = SegmentWiz.this.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);  
                Log.d("ffmpeg4android", "content uri: " + uri);
                
                if (uri == null) {
                	Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
                	
                	String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
                	if (cUri != null) {
                		uri =  Uri.parse(cUri);
                		Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
                	}
                	
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                
                // 4.3 bug fix
            	if (uri == null) {
            		Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
            		uri = Uri.parse("file://" + outputFileURL);
            	}
            
                
                intent.setType("video/*"); 
                
                intent.putExtra(Intent.EXTRA_STREAM, uri); 

                startActivity(Intent.createChooser(intent, "Share using")); 
			} 
		}); 
		shareButton.setEnabled(false);
		
		// Both preview buttons open the same preview player with the paths currently shown in the
		// form.
		Button prevButton1 = (Button) findViewById(R.id.prev_button1);
		prevButton1.setOnClickListener(new View.OnClickListener() { 

			public void onClick(View v) { 
				callPrevAct();
			} 
		});
		
		Button prevButton2 = (Button) findViewById(R.id.prev_button2);
		prevButton2.setOnClickListener(new View.OnClickListener() { 

			public void onClick(View v) { 
				callPrevAct();

			} 
		});

		
		if (inputFolder != null) {
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
				workingFolderView.setText(inputFolder);
		}
		
	}
	
	/**
	 * Validates the input, builds the command, then validates the output; each failure sets the
	 * message, rebuilds dialog 100 and returns "-1". Example with fast seek, start 00:00:10, input
	 * /v/a.mp4 and output /o/a.mp4: "ffmpeg -ss 00:00:10 -y -i /v/a.mp4 -strict experimental
	 * -vcodec copy -t D /o/a.mp4", where D is the computed duration.
	 */
	protected String buildCommand() { 
		StringBuffer command = new StringBuffer();

		CheckBox fastSeek = (CheckBox) findViewById(R.id.fast_checkbox);
		
		// Fast seek puts -ss before -i, so ffmpeg seeks in the input; otherwise -ss comes after
		// the input and applies to the output.
		boolean isSpeed = fastSeek.isChecked();
		
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
		// The folder is read back from the view, so folders set by choosers or the launching
		// intent are used, and the inputFolder field is overwritten.
		inputFolder = workingFolderView.getText().toString();
				
		EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_seg);
		// This local path shadows the inherited inputFilePath field, which is left unchanged here.
		String inputFilePath  = inputFolder + inputFileName.getText().toString();
		
		// check if file is valid
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		String commandStr = null;
		
	
		// Sizes below 100 are rejected, covering both missing files and files too small to hold
		// video; the accepted size is stored in Prefs.
		if (size < 100) {
			String message = getString(R.string.input_file_not_found_message);
			message = String.format(message, inputFilePath);
			setFileErrorMessage(message);
	        // removeDialog discards the cached dialog 100, so showDialog builds it again with the
	        // new message instead of showing the old one.
	        removeDialog(100);
	        showDialog(100);
	        return "-1";
		} else {
			_prefs.inputFileSize = size;
		}
		
		// test ext validation
		if (FileUtils.isValidVideoExtension(inputFilePath) == false) {
			String message = getString(R.string.file_video_ext_error_message);
			message = String.format(message, inputFilePath);
			setFileErrorMessage(message);
	        removeDialog(100);
	        showDialog(100);
	        return "-1";
		}
		
	
		// Paths are appended unquoted into a space-separated command, so a path containing a space
		// is refused.
		if (FileUtils.isFileContainSpaces(inputFilePath)) {
			String message = getString(R.string.input_file_contains_spaces_message);
			message = String.format(message, inputFilePath);
			setFileErrorMessage(message);
	        removeDialog(100);
	        showDialog(100);
	        return "-1";
		}
		
		EditText startTimeEdit = (EditText) findViewById(R.id.start_time_edit);
		// The trimmed start time is used in the -ss option whichever position it takes.
		String startTime = startTimeEdit.getText().toString().trim();
		
		if (isSpeed) {
			command.append("ffmpeg -ss " + startTime + " -y -i ");
		} else {
			command.append("ffmpeg -y -i ");
		}
		command.append(inputFolder);
		command.append(inputFileName.getText().toString());
		command.append(" -strict experimental");

		EditText endTimeEdit = (EditText) findViewById(R.id.end_time_edit);
		String endTime = endTimeEdit.getText().toString().trim();

		// Kept as the duration when startEnd2Duration throws ParseException, so a bad time still
		// yields a runnable command.
		String duration = "00:00:01";
		
		try {
			duration = DateUtils.startEnd2Duration(startTime, endTime);
		} catch (ParseException e) {
			String error = "failed to get duration from: " + startTime+ " " + endTime + " using default"; 
			Log.e("ffmpeg4android", error);
		}
		
		// The video stream is copied without re-encoding; only audio can be re-encoded.
		command.append(" -vcodec copy");
		CheckBox reEncodeCheck = (CheckBox) findViewById(R.id.re_encode_audio_checkbox);
		boolean reEncodeFlag = reEncodeCheck.isChecked();
		if (reEncodeFlag) {
			Log.d("ffmpeg4android", "Re-encoding audio");
			// Audio bitrate 48000, 2 channels, -b 2097152 and a 22050 Hz sample rate.
			command.append(" -ab 48000 -ac 2 -b 2097152 -ar 22050");
		} else {
			Log.d("ffmpeg4android", "not using Re-encoding audio");
		}
		
		// With fast seek only -t is needed here, because -ss was already placed before the input.
		if (isSpeed) {
			command.append(" -t " + duration);
		} else {
			command.append(" -ss " + startTime +  " -t " + duration);
		}
		
		command.append(" " + _prefs.getOutFolder());

		EditText outputFileName = (EditText) findViewById(R.id.output_file_name_edit_seg);
		// outputFile is stored even when a later check fails, and play and share read it.
		outputFile = outputFileName.getText().toString();
		
		command.append(outputFile);
		
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		
		// test if output target is the input file
		if (inputFilePath.equals(outputFilePath)) {
			String message = getString(R.string.output_file_input_file_are_the_same);
			setFileErrorMessage(message);
	        removeDialog(100);
	        showDialog(100);
	        return "-1";
		}
		
		// test ext validation
		if (FileUtils.isValidVideoExtension(outputFilePath) == false) {
			String message = getString(R.string.file_video_ext_error_message);
			message = String.format(message, outputFilePath);
			setFileErrorMessage(message);
	        removeDialog(100);
	        showDialog(100);
	        return "-1";
		}
		
		// test space in output
		if (FileUtils.isFileContainSpaces(outputFilePath)) {
			String message = getString(R.string.output_file_contains_spaces_message);
			message = String.format(message, outputFilePath);
			setFileErrorMessage(message);
	        removeDialog(100);
	        showDialog(100);
	        return "-1";
		}
				 
        commandStr = command.toString();
		
        Log.d("ffmpeg4android", "commandStr:" + commandStr);
        
        return commandStr;
	} 

	
	/**
	 * A non-null outputFolder marks a folder selection and only changes the displayed output
	 * folder text; commands read the folder from Prefs.
	 */
	@Override
	public void setInputFolderAndInputFile(String workingFolder,
			String inputFileName, String outputFolder) {
		
		if (outputFolder != null) //if selection of folder
		{
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_seg);
			outputFolderView.setText(outputFolder);
		}
		
		// The input fields change only when both folder and file name are given.
		if ((workingFolder != null) && (inputFileName != null)) {
	
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
			workingFolderView.setText(workingFolder);
			
			EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_seg);
			inputFileNameEdit.setText(inputFileName);
			
			EditText outputFileNameEdit = (EditText) findViewById(R.id.output_file_name_edit_seg);
			// The output name keeps the text before the first dot: "my.clip.avi" gives "my.mp4",
			// "clip" gives "clip.mp4", and ".x" gives ".mp4".
			String outputFileNameNoExt = (inputFileNameEdit.getText().toString().split("\\."))[0];

			// the input extension is computed but the output is always mp4
			String inputFileNameExt = "mp4";
			int i = inputFileName.lastIndexOf(".");
			if (i >= 0) {
				inputFileNameExt = inputFileName.substring(i+1);
				inputFileNameExt = inputFileNameExt.toLowerCase();
			}
			outputFileNameEdit.setText(outputFileNameNoExt + "." + "mp4");
		}

	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		Log.d("ffmpeg4android", "main onResume()");
		
		// These defaults are written to the fields only when at least one time is present in the
		// extras.
		String startTimeStr = "00:00:00";
		String endTimeStr = "00:00:01";
		
		// The launching intent may carry startTimeStr, endTimeStr, inputFolder and inputFilePath;
		// the path extras are applied only inside the times branch.
		if ((getIntent() != null) &&
			(getIntent().getExtras() != null)) {
			// case where it externel picker for time range/duration
			if ((getIntent().getExtras().getString("startTimeStr") != null) ||
				(getIntent().getExtras().getString("endTimeStr") != null)) {
			
				if (getIntent().getExtras().getString("startTimeStr") != null)
					startTimeStr = getIntent().getExtras().getString("startTimeStr");
				else
					Log.w("ffmpeg4android", "startTimeStr is null, using default");
				
				if (getIntent().getExtras().getString("endTimeStr") != null)
					endTimeStr = getIntent().getExtras().getString("endTimeStr");
				else
					Log.w("ffmpeg4android", "endTimeStr is null, using default");
				
				Log.d("ffmpeg4android", "startTimeStr: " + startTimeStr + " endTimeStr: " + endTimeStr);
			
				EditText startTimeEdit = (EditText) findViewById(R.id.start_time_edit);
				startTimeEdit.setText(startTimeStr);
				
				EditText endTimeEdit = (EditText) findViewById(R.id.end_time_edit);
				endTimeEdit.setText(endTimeStr);
				
				if (getIntent().getExtras().getString("inputFolder") != null)
					inputFolder = getIntent().getExtras().getString("inputFolder");
				else
					Log.w("ffmpeg4android", "inputFolder is null after preview");
				
				if (getIntent().getExtras().getString("inputFilePath") != null)
					inputFilePath = getIntent().getExtras().getString("inputFilePath");
				else
					Log.w("ffmpeg4android", "intputFilePath is null after preview");
			
				// The file name is taken from inputFilePath, which keeps its earlier value when
				// the extra is missing; passing null as output folder leaves the output folder
				// view as it is.
				String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
				Log.d("ffmpeg4android", "getting folders from intent: inputFolder: " + inputFolder + " inputFileName: " + inputFileName);
				setInputFolderAndInputFile (inputFolder, inputFileName, null);
				// The extras are applied once, so a later resume keeps what the user picks or types.
				setIntent(new Intent());
			} else {
				// With no times in the extras, the fields keep their current values.
				Log.i("ffmpeg4android", "both times are null, probably internal picker");
			}
			
		}
		

	}// eof onResume
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);     
		// Each item sits in its own group with an order equal to its group; the ids 14, 33, 35, 36
		// and 5 are the cases handled in onMenuItemSelected.
		menu.add(0, 14, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_add);
		menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(2, 35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_view);
		menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);  
		menu.add(4, 5, 4, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view); 
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		// Returns true for every item, unknown ids included.
		switch (item.getItemId()) {
		case 14: //SEG_MENU_HELP:
			Log.d("ffmpeg4android", "SEG_MENU_HELP selected.");
			showDialog(13);
			break;
		case 33: //MENU_SHOW_FILE_INFO:
			Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
			// File info rebuilds the inputFolder and inputFilePath fields from the form without
			// trimming and runs "ffmpeg -i" with no output, marked by INVOKE_TYPE_INFO.
			inputFolder = workingFolderView.getText().toString();
					
			EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_seg);
			inputFilePath  = inputFolder + inputFileName.getText().toString();
			
			invokeType = INVOKE_TYPE_INFO;
			
			commandStr = "ffmpeg -i " + inputFilePath;
			runTranscodingBaseSimple();
			break;
			
		case 5: //MAIN_ACT:
			Log.d("ffmpeg4android", "main wizards selected.");
			super.startAct(MainAct.class);
			break;

		case 35: //MENU_SHOW_LOGS_FILES:
			Log.d("ffmpeg4android", "show logs selected.");
			startAct(ShowFileAct.class);
			break;
		case 36: //PREFERENCES
			Intent intent = new Intent(this, Prefs.class);
			startActivity(intent);
			break;
		}// switch
		return true;
	}

	/**
	 * Unlike buildCommand, both the folder and the file name are trimmed before joining.
	 */
	private void getInputFilePathAndWorkingFolderFromUI() {
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
		inputFolder = workingFolderView.getText().toString().trim();
				
		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_seg);
		String inputFileName = inputFileNameEdit.getText().toString().trim();
		
		inputFilePath  = inputFolder + inputFileName;
	}
	
	/**
	 * Sends the current paths under the same extra keys that onResume reads back; no start or end
	 * times are sent.
	 */
	private void callPrevAct() {
		getInputFilePathAndWorkingFolderFromUI();
		 	Log.d("ffmpeg4android", "starting preview.");
			Intent intent = 
				new Intent(SegmentWiz.this, VideoplayerActivity.class);
			intent.putExtra("inputFilePath", inputFilePath);
			intent.putExtra("inputFolder", inputFolder);
			
			startActivity(intent);
	}

	/**
	 * Only logs the call; the given path is not used.
	 */
	public void invokePreviewService(String inputFilePath) {
		Log.i("ffmpeg4android", "invokePreviewService not implemented");
	}
	
	
}
