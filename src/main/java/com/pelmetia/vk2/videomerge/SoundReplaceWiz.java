/*
 * Drives a screen that replaces a video's soundtrack with a separately chosen audio file by
 * building an ffmpeg command and handing it to the inherited runner. onCreate wires pickers for
 * the video, the sound and the output folder, a convert button that calls buildCommand, and play
 * and share buttons that register the output with MediaStore. Picked names arrive through
 * setInputFolderAndInputFile, which uses the static Prefs.seconderySelectorFlag to decide whether
 * they belong to the video fields or the sound fields. Before opening the audio segment wizard,
 * startAudioSegmentWiz saves the video selection in static Prefs fields. onResume later restores
 * that selection and copies the cut audio into the sound folder.
 */
package com.pelmetia.vk2.videomerge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.netcompss.utils.CopyFileBackground;
import com.pelmetia.vk2.videomerge.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;

/**
 * The folders, file names, buttons and runners used here without a declaration (demoVideoFolder,
 * inputFolder, commandStr, outputFile, runTranscodingBase) are inherited from BaseWizard.
 */
public class SoundReplaceWiz extends BaseWizard {

	/**
	 * Folder of the replacement audio, kept apart from inputFolder because the sound may sit in a
	 * different folder than the video. It starts at demoVideoFolder and changes only when a sound
	 * pick reaches setInputFolderAndInputFile.
	 */
	private String secondaryWorkingFolder = demoVideoFolder;
	/**
	 * buildCommand and startAudioSegmentWiz reread this from the sound edit box before using it,
	 * so this initial value never reaches a command.
	 */
	private String secondaryInputFile = "in.mp3";
	/**
	 * Last picked video name. It is updated only by a video pick, not by typing in the box.
	 * startAudioSegmentWiz saves it in Prefs so that onResume can refill the box.
	 */
	private String inputFileNameVideo = "in.mp4";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// Only one transcoding may run at a time. If the static flag shows one in progress, the
		// screen shows a message and closes without building its views.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), Toast.LENGTH_LONG).show();
			finish();
		} else {

			setContentView(R.layout.sound_replace_wiz);

			TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_sr);
			outputFolderView.setText(_prefs.getOutFolder());
			
			TextView t = (TextView)findViewById(R.id.working_folder_view_sr);
			t.setText(demoVideoFolder);

			// Defaults the video path to the demo folder plus the default name from resources.
			// buildCommand later rereads both values from the views.
			inputFolder = demoVideoFolder;
			inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);

			Button audioCutButton = (Button)findViewById(R.id.audio_cut_button_sr);
			audioCutButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Log.d("ffmpeg4android", "==============================Audio Cut button is clicked");
					startAudioSegmentWiz();

				}
			});

			selectButton = (Button)findViewById(R.id.select_button_sr);
			selectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Log.d("ffmpeg4android", "==============================Select button is clicked");
					// true will show android file picker, false netcom picker.
					boolean isAndroidPicker = Prefs.isAndroidSelector(SoundReplaceWiz.this);
					Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
					
					if (isAndroidPicker) {// pick android file picker
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						Uri startDir = Uri.fromFile(new File("/sdcard"));
						intent.setDataAndType(startDir , "video/*");
						startActivityForResult(intent, PICK_REQUEST_CODE);
					}
					else { // pick netcom file picker

						// The in-app chooser opens at the last picked folder, or at the current
						// input folder when Prefs holds none.
						Intent intent = new Intent(SoundReplaceWiz.this, FileChooserActivity.class);
						// pick working folder from Prefs
						String pickPath = Prefs.getLastPickPath(SoundReplaceWiz.this);
						if (pickPath == null) {
							pickPath = inputFolder;
						}
						Log.d("ffmpeg4android","pickPath: "+pickPath);
						intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
						// Filter
						intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
						// The (?si) flags make the extension match case-insensitive, so "CLIP.MP4"
						// passes as well as "clip.mp4". Only names ending in one of the listed
						// video extensions are shown.
						startActivityForResult(intent, 0);
					}
				}
			});


			Button selectButtonOutputFolder = (Button)findViewById(R.id.select_button_output_folder);
			selectButtonOutputFolder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Log.d("ffmpeg4android", "==============================Select output folder button is clicked");
					Intent intent = new Intent(SoundReplaceWiz.this, FileChooserActivity.class);
					// pick working folder from Prefs
					String pickPath = sdcardRootPath;
					Log.d("ffmpeg4android","pickPath: "+pickPath);
					intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
					intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
					// The folder pick uses the same request code 0 as the file picks, so this
					// static flag, not the request code, is what marks it as a folder selection.
					Prefs.isFolderSelection = true;
					startActivityForResult(intent, 0);
				}
			});

			
			selectSoundButton = (Button)findViewById(R.id.select_sound_button_sr);
			selectSoundButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Log.d("ffmpeg4android", "selectSoundButton clicked.");
					// Set before either picker opens, so that setInputFolderAndInputFile routes
					// the picked name to the sound fields. That method clears the flag again.
					Prefs.seconderySelectorFlag = true;

					boolean isAndroidPicker = Prefs.isAndroidSelector(SoundReplaceWiz.this);
					Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);

					if (isAndroidPicker) {//pick android selector
						Intent intent=new Intent();
						intent.setAction(Intent.ACTION_PICK);
						intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI , "*/*");
						startActivityForResult(intent, PICK_REQUEST_CODE);
					}
					else { //pick netcom selector
						
						Intent intent = new Intent(SoundReplaceWiz.this, FileChooserActivity.class);
						// pick working folder from Prefs
						String pickPath = Prefs.getLastPickPath(SoundReplaceWiz.this);
						if (pickPath == null) {
							pickPath = inputFolder;
						}
						Log.d("ffmpeg4android","pickPath: "+pickPath);
						intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
						// Filter
						intent.putExtra("regex_filename_filter", "(?si).*\\.(mp3|wav|ogg|aac|aax|wma|m4a|amr)$");
						// Same chooser as for the video, but the filter passes only the listed
						// audio extensions, again case-insensitively.
						startActivityForResult(intent, 0);
					}
				}
			});
			
			convertButton = (Button)findViewById(R.id.convert_button_sr);
			convertButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// buildCommand returns the sentinel "-1" after it has already shown an error
					// dialog. In that case the button stays enabled so the user can fix the fields
					// and retry. Otherwise the button is disabled before the run starts, so a
					// second tap cannot launch another run.
					commandStr = buildCommand();
					if (commandStr.equals("-1")) { 
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
					}
					else { // command string is ok
						convertButton.setEnabled(false);
						runTranscodingBase();	
					}

				}

			});

			playButton = (Button)findViewById(R.id.play_button_sr);

			playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Log.d("ffmpeg4android", "Play button is clicked");

					// outputFile is set by buildCommand, so this plays the file named at the last
					// convert, even if the output box has changed since.
					String outputFileURL = _prefs.getOutFolder() + outputFile;

					ContentValues content = new ContentValues( 4 );
					content.put( Video.VideoColumns.TITLE, outputFile ); 
					content.put( Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000 );
					content.put( Video.Media.MIME_TYPE, "video/mp4" );
					content.put( Video.Media.DATA, outputFileURL );
					ContentResolver resolver = getContentResolver();
					// Inserting a MediaStore row yields a content URI for the viewer. When insert
					// returns null, FileUtils is asked for a content URI already stored for the
					// same path.
					Uri uri = resolver.insert( Video.Media.EXTERNAL_CONTENT_URI, content );

					Log.d("ffmpeg4android", "content uri: " +uri);

					
					//Support android 4.3
					if (uri == null) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (cUri != null) {
							uri = Uri.parse(cUri);
							Log.d("ffmpeg4android", "content uri(after fix 1): " +uri);
						}
					}
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
					if (uri == null || isKitkatOrAbove) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove); 

						uri =  Uri.parse("file://" + outputFileURL);
						Log.d("ffmpeg4android", "content uri(after fix 2): " +uri);
					}
					
					intent.setDataAndType(uri, "video/mp4");
					startActivity(intent);

				}
			});


			// Play and share start disabled, before any output file exists.
			playButton.setEnabled(false);
			

			shareButton = (Button)findViewById(R.id.share_button_sr);

			shareButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Log.d("ffmpeg4android", "Share button is clicked");

					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "outputFileURL: "  + outputFileURL);

					ContentValues content = new ContentValues( 4 );
					content.put( Video.VideoColumns.TITLE, outputFile ); 
					content.put( Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000 );
					content.put( Video.Media.MIME_TYPE, "video/mp4" );
					content.put( Video.Media.DATA, outputFileURL );
					ContentResolver resolver = getContentResolver();
					Uri uri = resolver.insert( Video.Media.EXTERNAL_CONTENT_URI, content );
					Log.d("ffmpeg4android", "content uri: " +uri);

					//Support android 4.3
					if (uri == null) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (cUri != null) {
							uri = Uri.parse(cUri);
							Log.d("ffmpeg4android", "content uri(after fix 1): " +uri);
						}
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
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


			// inputFolder was just set to demoVideoFolder, so this writes the same text into the
			// working-folder view again.
			if (inputFolder != null) {
				TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_sr);
				workingFolderView.setText(inputFolder);
			}

		}

	}


	/**
	 * Builds the ffmpeg command from the views, or returns "-1" after showing the error dialog
	 * with a formatted message. The checks run in order: the video exists, then the sound exists,
	 * then both extensions, then spaces in both paths, then the output. Example: video folder
	 * "/v/", video "a.mp4", sound folder "/v/", sound "b.mp3", output folder "/o/", output
	 * "a.mp4", copy mode. This gives "ffmpeg -y -i /v/a.mp4 -i /v/b.mp3 -strict experimental -map
	 * 0:0 -map 1:0 -codec copy -shortest /o/a.mp4".
	 */
	protected String buildCommand() {
		
		CheckBox reencodeAudio = (CheckBox)this.findViewById(R.id.reencode_checkbox_sr);
		boolean isReencodeAudio = reencodeAudio.isChecked();
		
		
		StringBuffer command = new StringBuffer(); 

		command.append("ffmpeg -y -i "); 

		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_sr);
		// Refreshes the inherited inputFolder from the view, so later steps see the folder
		// currently shown.
		inputFolder = workingFolderView.getText().toString();
		command.append(inputFolder);

		EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_sr);

		command.append(inputFileName.getText().toString());
		// This local variable shadows the inherited inputFilePath field, which keeps its older
		// value after this method.
		String inputFilePath = inputFolder + inputFileName.getText().toString();
		
		// Checking if file exists
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		// A size below 100 bytes is rejected with the not-found message.
		if (size < 100) { // file does not exist, not valid  
			String message = getString(R.string.input_file_not_found_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		FileUtils.appendToFile(vkLogPath, "inputFile : " + inputFilePath + " size: " + size);

		// for information report
		Prefs.inputFileSize = size;

		// Checking if secondary file exists, as its field names it
		secondaryInputFile = ((EditText)findViewById(R.id.input_sound_file_name_edit_sr)).getText().toString();
		// The sound path joins secondaryWorkingFolder with the sound box text, so the sound can
		// come from a different folder than the video.
		String secondaryFilePath = secondaryWorkingFolder + secondaryInputFile;
		long secondaryFilesize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(secondaryFilePath);
		if (secondaryFilesize < 100) { // file does not exist, not valid  
			String message = getString(R.string.input_file_not_found_message);
			String formatedMessage = String.format(message, secondaryFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		FileUtils.appendToFile(vkLogPath, "secondaryFilePath : " + secondaryFilePath + " size: " + secondaryFilesize);
		
		// The extension checks come after the existence checks, so a missing file with a wrong
		// extension reports "not found" first.
		if (!FileUtils.isValidVideoExtension(inputFilePath)) {
			String message = getString(R.string.file_video_ext_error_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		if (!FileUtils.isValidAudioExtension(secondaryFilePath)) {
			String message = getString(R.string.file_audio_ext_error_message);
			String formatedMessage = String.format(message, secondaryFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// Paths with spaces are refused because the command is one string joined by single spaces,
		// where a space inside a path would look like a break between arguments.
		if (FileUtils.isFileContainSpaces(inputFilePath)) {
			String message = getString(R.string.input_file_contains_spaces_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		if (FileUtils.isFileContainSpaces(secondaryFilePath)) {
			String message = getString(R.string.input_file_contains_spaces_message);
			String formatedMessage = String.format(message, secondaryFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		command.append(" -i " + secondaryFilePath);
		command.append(" -strict experimental");
		
		
		// In copy mode, -map 0:0 takes the first stream of the video input and -map 1:0 the first
		// stream of the audio input. -codec copy keeps both without re-encoding, and -shortest
		// stops at the shorter input. Re-encode mode uses the same maps but encodes video as mpeg4
		// at 15496k and audio at 128k, 2 channels, 22050 Hz.
		if (!isReencodeAudio) {
			command.append(" -map 0:0 -map 1:0 -codec copy -shortest");
		} else {
			Log.d("ffmpeg4android", "re-encode audio");
			// is re-encode audio: 
			command.append(" -map 0:0 -map 1:0 -vcodec mpeg4 -vb 15496k -ab 128k -ac 2 -ar 22050 -shortest");
		}
		// The output path is appended before it is validated. On failure the whole string is
		// dropped, because "-1" is returned instead.
		command.append(" " + _prefs.getOutFolder()); 

		EditText outputFileName = (EditText)findViewById(R.id.output_file_name_edit_sr);
		// outputFile is stored in the inherited field even when a later check fails, and play and
		// share read that field.
		outputFile = outputFileName.getText().toString();
		command.append(outputFile);
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		
		// Refuses to write over the input. The check compares the full path strings.
		if (inputFilePath.equals(outputFilePath)) {
			String message = getString(R.string.output_file_input_file_are_the_same);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		if (!FileUtils.isValidVideoExtension(outputFilePath)) {
			String message = getString(R.string.file_video_ext_error_message);
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		if (FileUtils.isFileContainSpaces(outputFilePath)) {
			String message = getString(R.string.output_file_contains_spaces_message);
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}

		
		String commandStr = command.toString();
		Log.d("ffmpeg4android","commandStr:" + commandStr);

		return commandStr; 
	} 

	/**
	 * Routes a picked folder and name by Prefs.seconderySelectorFlag. When the flag is false they
	 * fill the video views and inputFileNameVideo. When it is true they fill the sound box,
	 * secondaryInputFile and secondaryWorkingFolder. A non-null outputFolder updates only the
	 * output folder label.
	 */
	@Override
	public void setInputFolderAndInputFile(String workingFolder,
			String inputFileName, String outputFolder) {

		if (outputFolder != null) {
			TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_sr);
			outputFolderView.setText(outputFolder);
		}
		
		if ((workingFolder != null) && (inputFileName != null)) {

			if (Prefs.seconderySelectorFlag == false) {

				TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_sr);
				workingFolderView.setText(workingFolder);

				EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_sr);
				inputFileNameVideo = inputFileName;
				inputFileNameEdit.setText(inputFileName);
			} else {
				Log.i("ffmpeg4android", "setting secondary input file : " + workingFolder + inputFileName);
				EditText inputSoundFileNameEdit = (EditText)findViewById(R.id.input_sound_file_name_edit_sr);
				inputSoundFileNameEdit.setText(inputFileName);

				secondaryInputFile = inputFileName;

				secondaryWorkingFolder = workingFolder;
			}

			EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_sr);
			EditText outputFileNameEdit = (EditText)findViewById(R.id.output_file_name_edit_sr);	
			// The output name is the video box text up to its first dot, plus ".mp4", even after a
			// sound pick. For example "clip.final.mov" gives "clip.mp4", and an empty box gives
			// ".mp4".
			String outputFileNameNoExt = inputFileNameEdit.getText().toString().split("\\.")[0];
			Log.d("ffmpeg4android", "setting output file name: "+outputFileNameNoExt);
			outputFileNameEdit.setText(outputFileNameNoExt + "." + "mp4");


			// The flag is cleared only when both the folder and the name are non-null. A pick that
			// returns a null name therefore leaves the next pick routed to the sound.
			Prefs.seconderySelectorFlag = false;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The item ids added here are the values that onMenuItemSelected switches on.
		menu.add(0, 30, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(2, 35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_view);
		menu.add(3, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(4, 37, 4, R.string.startAudioSegmentWiz).setIcon(android.R.drawable.ic_media_play);
		menu.add(5, 5, 5, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		// Every item, including unknown ids, returns true.
		switch (item.getItemId()) { 
		case 30: // help
			showDialog(29);
			break; 
		// Refreshes inputFolder and the inherited inputFilePath from the views. It then runs
		// "ffmpeg -i <video path>" as INVOKE_TYPE_INFO through runTranscodingBaseSimple.
		case 33: // input file info
			Log.d("ffmpeg4android","MENU_SHOW_FILE_INFO selected.");
			TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_sr);
			inputFolder = workingFolderView.getText().toString();

			EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_sr);
			inputFilePath = inputFolder + inputFileName.getText().toString();

			invokeType = INVOKE_TYPE_INFO;
			commandStr = "ffmpeg -i " + inputFilePath;
			runTranscodingBaseSimple();
			break; 
		case 5: // main wizards
			Log.d("ffmpeg4android","main wizards selected.");
			startAct(MainAct.class);
			break; 
		case 35: // show logs
			Log.d("ffmpeg4android","show logs selected.");
			startAct(ShowFileAct.class);
			break;
		case 36: // preferences
			Intent intent = new Intent(this, Prefs.class);
			startActivity(intent);
			break;
		case 37: // audio segment wizard
			startAudioSegmentWiz();
			break;
		default: 
			break;
		} 

		return true; 
	}

	
	/**
	 * A return from the audio segment wizard is recognised by an "inputFilePath" extra on this
	 * activity's intent.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ffmpeg4android", "SoundReplaceWiz onResume()"); 

		// if back from audioSeg wiz
		if ((getIntent() != null) && (getIntent().getExtras() != null) && (getIntent().getExtras().getString("inputFilePath") != null) ) {//null if nothing got picked up
			String inputFilePathFromAudioSeg = getIntent().getExtras().getString("inputFilePath");
			Log.d("ffmpeg4android", "inputFilePathFromAudioSeg: " + inputFilePathFromAudioSeg);
            
			// The cut audio goes into secondaryWorkingFolder as "soundCutOutput" plus the
			// extension FileUtils takes from the returned path.
			String ext = FileUtils.getExtentionFromFilePath(inputFilePathFromAudioSeg, 1);
			// getting input file name no ext
			String audioSegmentFileNameNoExt = "soundCutOutput";
			// construct audio seg file path
			String audioSegmentFileName = audioSegmentFileNameNoExt + "." + ext;
			String audioSegmentFilePath = secondaryWorkingFolder + audioSegmentFileName;
			
			// copy in the background, not on the UI thread
			CopyFileBackground copyFileBackground = new CopyFileBackground(this);
			// CopyFileBackground copies the file off the UI thread. The sound box below is updated
			// right away, without waiting for the copy.
			copyFileBackground.execute(new String[] {inputFilePathFromAudioSeg, audioSegmentFilePath, "fileCopy"});
            
			// update UI
			secondaryInputFile = audioSegmentFileName;
			EditText inputSoundFileNameEdit = (EditText)findViewById(R.id.input_sound_file_name_edit_sr);
			inputSoundFileNameEdit.setText(audioSegmentFileName);

			// Clearing the intent makes later onResume calls skip this branch, so the copy and the
			// restore happen once per return.
			setIntent(null);
	    	
			//reset back the state from Prefs (important)
			Log.d("ffmpeg4android", "inputFilePath + workingFolder onResume: " + Prefs.inputFileSoundReplace + " " + Prefs.workingFolderSoundReplace);
			
			// Refills the video name and working folder from the static Prefs fields that
			// startAudioSegmentWiz saved.
			EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_sr);
			inputFileNameEdit.setText(Prefs.inputFileSoundReplace);
			
			TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_sr);
			workingFolderView.setText(Prefs.workingFolderSoundReplace);

		}
		
		}
    
    
    
	/**
	 * Starts the given activity with no extras.
	 */
	@Override
	protected void startAct(Class act) {
		Intent intent = new Intent(this,act);
		Log.d("ffmpeg4android", "Starting act:" + act);
		startActivity(intent);	
	}


	@Override
	protected void onStop() {
		Log.d("ffmpeg4android", "Sound Replace onStop()"); 
		super.onStop();
	}

	/**
	 * Records in Prefs that the flow is inside sound replace and saves the video name and
	 * inputFolder for onResume. It then opens AudioSegmentWiz on the current sound file.
	 * inputFolder is not reread from the view here; it holds the value last set by onCreate,
	 * buildCommand or the info menu.
	 */
	private void startAudioSegmentWiz() {
		Prefs.setIsInSoundReplace(getApplicationContext(), true);
		
		Prefs.inputFileSoundReplace = inputFileNameVideo;
		Prefs.workingFolderSoundReplace = inputFolder;
		
		Log.i("ffmpeg4android", "saving for later Prefs.inputFIleSoundReplace: " + Prefs.inputFileSoundReplace);
		Log.i("ffmpeg4android", "saving for later Prefs.workingFolderSoundReplace: " + Prefs.workingFolderSoundReplace);
		
		Intent intent = new Intent(this, AudioSegmentWiz.class);
		// The sound file is passed, not the video, because the segment wizard cuts the audio that
		// will replace the soundtrack; its field names it.
		secondaryInputFile = ((EditText)findViewById(R.id.input_sound_file_name_edit_sr)).getText().toString();
		intent.putExtra("inputFolder", secondaryWorkingFolder);// pass the audio working folder !!!
		// The segment wizard receives the sound's folder and full path. onResume expects an
		// "inputFilePath" extra under the same key when the flow comes back.
		intent.putExtra("inputFilePath", secondaryWorkingFolder + secondaryInputFile);// pass the audio !!!
		startActivity(intent);
		
	}


	/**
	 * Only writes a log line; this screen starts no preview.
	 */
	public void invokePreviewService(String inputFilePath) {
		Log.i("ffmpeg4android", "invokePreviewService not implemented");
	}


}
