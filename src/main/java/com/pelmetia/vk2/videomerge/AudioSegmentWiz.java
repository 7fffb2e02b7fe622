/*
 * Cuts a time range out of an audio file by building an ffmpeg command line and handing it to the
 * inherited transcoding runner. onCreate reads an input path from the launching intent or falls
 * back to a demo folder and file, then wires the buttons for picking input, choosing an output
 * folder, converting, playing, sharing, previewing and returning to sound replace. buildCommand
 * reads the form, checks both paths and returns either the command or "-1", and the convert button
 * acts on that result. setInputFolderAndInputFile fills the form and proposes an output name, and
 * onResume refills the times sent back by the preview that callPrevAct launches. A flag shared by
 * callPrevAct and onStop keeps the sound-replace state across that preview.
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
import android.webkit.MimeTypeMap;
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

import java.text.ParseException;

public class AudioSegmentWiz extends BaseWizard {
	
	/**
	 * Set by callPrevAct when it leaves for the preview during sound replace. onStop reads it to
	 * keep the sound-replace pref, then clears it, so it covers only one stop.
	 */
	private boolean callingPrevFromSegmentStillInSoundReplace = false;
	
	private String _workingFolder = "";
	/**
	 * Second copy of the input path, kept apart from the inherited inputFilePath. callPrevAct
	 * restores inputFilePath from it when it holds more than one character.
	 */
	private String _inputFilePath = "";
	
	/**
	 * Only logs. Conversion on this screen starts from the convert button through
	 * runTranscodingBase.
	 */
	protected void invokeService() {
		Log.i("ffmpeg4android", "invokeService empty called");
	}			

	/* (non-Javadoc)
	 * @see com.pelmetia.vk2.videomerge.BaseWizard#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// this is because of video preview, getting input path from extras.
		if (getIntent().getExtras() != null) {
			// The inherited field and the local copy both take the extra. If the key is absent,
			// getString gives null.
			inputFilePath = getIntent().getExtras().getString("inputFilePath");
			_inputFilePath = getIntent().getExtras().getString("inputFilePath");
			inputFolder = getIntent().getExtras().getString("inputFolder");
			Log.d("ffmpeg4android", "inputFilePath from intent: " + inputFilePath);
		}
		
		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// A static flag. When it is set, the screen shows a message and finishes without setting a
		// layout.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, this.getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
			finish();
		} else {
		
			setContentView(R.layout.audio_segment_wiz);
			
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_seg);
			outputFolderView .setText(_prefs.getOutFolder());
			
			TextView workingFolderText = (TextView) findViewById(R.id.working_folder_view_seg);
			// The demo folder and sound stand only when no folder came in the extras; a sent
			// sound fills the form as a pick of it would.
			if (inputFolder == null) {
				// The demo folder plus a resource file name gives the input path. Only the folder
				// label is set, and the file name field keeps its layout text.
				inputFolder = demoVideoFolder;
				inputFilePath = inputFolder+ this.getResources().getString(R.string.input_file_name_audio_edit);
				workingFolderText.setText(demoVideoFolder);
			} else {
				// Only the file name part of the sent path is passed, beside the sent folder. A
				// null output folder leaves the output label unchanged.
				setInputFolderAndInputFile(inputFolder, FileUtils.getFileNameFromFilePath(inputFilePath), null);
			}
				
			selectButton = (Button) findViewById(R.id.select_button_seg);
			selectButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {							
					
					boolean isAndroidPicker = Prefs.isAndroidSelector(AudioSegmentWiz.this);
					Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
					if (isAndroidPicker) {
						// use android picker
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						// Opens the system picker on the external audio table. The request code
						// PICK_REQUEST_CODE separates its result from the file chooser's request
						// code 0.
						intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "*/*");
						startActivityForResult(intent, PICK_REQUEST_CODE);
					} else {
						// use internal picker
						Intent intent = new Intent(AudioSegmentWiz.this, FileChooserActivity.class);
						// The chooser opens at the last picked path stored in prefs. If none is
						// stored, it opens at the current input path.
						String pickPath = Prefs.getLastPickPath(AudioSegmentWiz.this);
						if(pickPath == null) {
							pickPath = inputFilePath;
						}
						Log.d("ffmpeg4android", "pickPath: " + pickPath);
					    intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath) );
					    // A case-insensitive regex that lists only file names ending in one of
					    // these audio extensions.
					    intent.putExtra("regex_filename_filter", "(?si).*\\.(mp3|wav|ogg|aac|aax|wma|m4a|amr)$"); 
					    startActivityForResult(intent, 0);
					}	
					
				}
			});
			
			Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
			selectButtonOutputFolder.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android", "==============================Select output folder button is clicked");
					Intent intent = new Intent(AudioSegmentWiz.this, FileChooserActivity.class);
					String pickPath = sdcardRootPath;
					Log.d("ffmpeg4android", "pickPath: " +pickPath);
				    intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath) );
				    // Only directories can be picked. The static Prefs.isFolderSelection flag is
				    // set before launch to mark the result as a folder pick.
				    intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
				    Prefs.isFolderSelection = true;
				    startActivityForResult(intent, 0);
				}
			});
			
			convertButton = (Button) findViewById(R.id.convert_button_seg); 
			convertButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					commandStr = buildCommand();
					// "-1" is the sentinel buildCommand returns after showing an error. The button
					// stays enabled so the user can correct the form; it is disabled only while a
					// run starts.
					if (commandStr.equals("-1")) {
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
					} else {
						convertButton.setEnabled(false);	
						runTranscodingBase();
					}
				}
			});
			
			playButton = (Button) findViewById(R.id.play_button_seg);
			playButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android", "Play button is clicked");
					Log.d("ffmpeg4android", "Play button is clicked");
					// outputFile is set by buildCommand from the output name field, so this path
					// points at the last converted output.
					String outputFileURL = _prefs.getOutFolder()+outputFile;
					Log.d("ffmpeg4android", "play outputFileURL: " + outputFileURL);
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
					intent.setDataAndType(Uri.parse( "file://"+outputFileURL), "audio/*");
					startActivity(intent); 
				}
			});			
			// Play and share both start disabled.
			playButton.setEnabled(false);
			
			
			shareButton = (Button) findViewById(R.id.share_button_seg);
			shareButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android", "Share button is clicked");

					String outputFileURL = _prefs.getOutFolder()+outputFile;
					Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
					
					// Four columns: title, time added in seconds (milliseconds divided by 1000), a
					// MIME type looked up from the output's extension, and the file path in DATA.
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
					content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
					content.put(MediaStore.Video.VideoColumns.MIME_TYPE,
							MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtentionFromFilePath(outputFile, 1)));
					content.put(MediaStore.Video.Media.DATA, outputFileURL);
					
					ContentResolver resolver = getContentResolver();
					// The row goes into the audio table with the output's MIME type; on failure the
					// path is looked up through FileUtils, and as a last resort a file uri of the
					// path is shared.
					Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
					Log.d("ffmpeg4android", "content uri: " +uri);
					
					// If the insert gave no uri, FileUtils looks one up from the file path. A null
					// result from that lookup leaves uri null.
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
						// When both lookups fail, a plain file uri of the output path is shared
						// instead.
						uri = Uri.parse("file://" + outputFileURL);
					}
					intent.setType("audio/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri );
					startActivity(Intent.createChooser(intent, "Share using"));
					
				}
			});
			shareButton.setEnabled(false);
			
			// Both preview buttons run the same callPrevAct.
			Button prevButton1 = (Button)findViewById(R.id.prev_button1);
			prevButton1.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					callPrevAct();
				}
			});
			
			Button prevButton2 = (Button)findViewById(R.id.prev_button2);
			prevButton2.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					callPrevAct();
				}
			});
			
			Button backButton = (Button)findViewById(R.id.back_to_sound_replace_button);
			backButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(AudioSegmentWiz.this, SoundReplaceWiz.class);
					// Sound replace receives the path of the last cut clip, built from the output
					// folder and outputFile.
					intent.putExtra("inputFilePath", _prefs.getOutFolder() + outputFile);
					startActivity(intent);
				}
			});
			
			// inputFolder is the sent folder or demoVideoFolder, so the label shows that folder.
			if(inputFolder != null) {
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
				workingFolderView.setText(inputFolder);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// A normal stop clears the sound-replace pref. A stop caused by callPrevAct keeps it, and
		// the flag is reset so the next stop clears it.
		if (!callingPrevFromSegmentStillInSoundReplace) {
			Log.i("ffmpeg4android", "AudioSegment onStop() Finish in sound replace");
			Prefs.setIsInSoundReplace(getApplicationContext(), false);
		} else {
			Log.i("ffmpeg4android", "stopping because of preview, so still in sound replace.");
			callingPrevFromSegmentStillInSoundReplace = false;
		}
	}
	

	
	/**
	 * Constructing the command for the activity to invoke the service
	 * with.
	 * @return the command, or "-1" if the input or output is not valid
	 */
	protected String buildCommand() {
		
		/*
		 * Simple segmentation command:
		 * ffmpeg -y -i /mnt/sdcard/videokit/in.mp4 -vcodec copy -acodec copy -ss 00:00:50.0 -t 00:00:10.0 /mnt/sdcard/videokit/out.mp4
		 */
		
		// For re-encoding, -ar sets sampling (Hz), -ac sets number of channels
		
		StringBuffer command = new StringBuffer();
		// Parts are appended in this order: input path, -strict experimental, codec options, "-ss
		// start -t duration", then output path. For example, input "/sdcard/vk/in.mp3" with stream
		// copy gives "ffmpeg -y -i /sdcard/vk/in.mp3 -strict experimental -acodec copy -ss
		// 00:00:10 -t <duration> <outFolder><outName>".
		command.append("ffmpeg -y -i ");
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
		// inputFolder is re-read from the label, so the command follows what the screen shows.
		// Folder and name are joined with no separator added, so the label text has to end with
		// one.
		inputFolder = workingFolderView.getText().toString(); // TODO: this is probably not necessary
		command.append(inputFolder);
		
		EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_seg);
		command.append(inputFileName.getText().toString());
		
		// added the -strict experimental, allowed to use the aac audio codec
		command.append(" -strict experimental");
		
		String inputFilePath = inputFolder+inputFileName.getText().toString();
		// The same joined path is checked, so the checks and the command always agree. A returned
		// size below 100 is rejected.
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		
		String commandStr = "";
		
		if (size < 100) {
			String message = this.getString(R.string.input_file_not_found_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			// Removing the dialog before showing it makes it rebuild with the new error message
			// rather than reuse the cached one. Every rejection below does the same with dialog
			// 100.
			removeDialog(100);
			showDialog(100);
			commandStr = "-1";
		} else {
			// The size is stored in a static Prefs field before the extension and space checks
			// run.
			Prefs.inputFileSize = size;
			if (!FileUtils.isValidAudioExtension(inputFilePath)) {
				String message = this.getString(R.string.file_audio_ext_error_message);
				String formatedMessage = String.format(message, inputFilePath);
				setFileErrorMessage(formatedMessage);
				removeDialog(100);
				showDialog(100);
				commandStr = "-1";
			} else if (FileUtils.isFileContainSpaces(inputFilePath)) {
				String message = this.getString(R.string.input_file_contains_spaces_message);
				String formatedMessage = String.format(message, inputFilePath);
				setFileErrorMessage(formatedMessage);
				removeDialog(100);
				showDialog(100);
				commandStr = "-1";
			} else {
				
				EditText startTimeEdit = (EditText)findViewById(R.id.start_time_edit);
				String start = startTimeEdit.getText().toString().trim();
			    
			    EditText endTimeEdit = (EditText)findViewById(R.id.end_time_edit);
			    String end = endTimeEdit.getText().toString().trim();
			    
			    // If DateUtils cannot parse the times, the command is sent with "-t 00:00:01".
			    String duration = "00:00:01"; // default 1 sec, in case of failed to get the duration form input.
				try {
					duration = DateUtils.startEnd2Duration(start, end);
				} catch (ParseException e) {
					String error = "failed to get duration from: " + start + " " + end + " using default";
					Log.e("ffmpeg4android", error);
				}
			    
			    CheckBox reEncodeCheck = (CheckBox) findViewById(R.id.re_encode_audio_checkbox); 			
				boolean reEncodeFlag = reEncodeCheck.isChecked();
				// TODO: test re-encoding ..
				if (reEncodeFlag) {
					Log.d("ffmpeg4android", "Re-encoding audio");
					command.append(" -ab 48000 -ac 2 -b 2097152 -ar 22050");
				} else {
					Log.d("ffmpeg4android", "not using Re-encoding audio");
					command.append(" -acodec copy");
				}
			    
			    // The start time goes in exactly as typed; only the length is computed from start
			    // and end.
			    command.append(" -ss "+start+" -t "+duration);
				
				command.append(" "+_prefs.getOutFolder());
				
				EditText outputFileName = (EditText) findViewById(R.id.output_file_name_edit_seg);
				// outputFile is assigned here even when a later check rejects the path. Play,
				// share and the back button all read it.
				outputFile = outputFileName.getText().toString();
				command.append(outputFile);
				  
				String outputFilePath = _prefs.getOutFolder()+outputFile;
		
				// Rejecting equal paths keeps "ffmpeg -y" from writing over the file it is
				// reading.
				if (inputFilePath.equals(outputFilePath)) {
					String message = this.getString(R.string.output_file_input_file_are_the_same);
					setFileErrorMessage(message);
					removeDialog(100);
					showDialog(100);	
					commandStr = "-1";
				} else {
				if (inputFilePath.equals(outputFilePath)) {
					String message = this.getString(R.string.output_file_input_file_are_the_same);
					setFileErrorMessage(message);
					removeDialog(100);
					showDialog(100);
					commandStr = "-1";
					
				} else if (!FileUtils.isValidAudioExtension(outputFilePath)) {
					String message = this.getString(R.string.file_audio_ext_error_message);
				    String formatedMessage = String.format(message, outputFilePath);
				    setFileErrorMessage(formatedMessage);
				    removeDialog(100);
					showDialog(100);
					commandStr = "-1";
					
				} else if (FileUtils.isFileContainSpaces(outputFilePath)) {
					String message = this.getString(R.string.output_file_contains_spaces_message);
				    String formatedMessage = String.format(message, outputFilePath);
					setFileErrorMessage(formatedMessage);
					removeDialog(100);
					showDialog(100);
					commandStr = "-1";
				} else {
				    // The built text becomes the result only when every check has passed; each
				    // other branch returns "-1".
				    commandStr = command.toString();
				    Log.d("ffmpeg4android", "commandStr:"+ commandStr);
				}
			} // end else
		} // end else
	} // end else
		return commandStr;
	}
	
	/**
	 * Fills the working folder and file name fields and proposes an output name from the input
	 * name. The name is cut at the first dot, and the type is taken after the last dot. For
	 * example, "my.song.wav" gives "my.wav", and "clip" with no dot makes the whole name the type,
	 * so it becomes "clip.mp3". If outputFolder is non-null, it only updates the output label.
	 */
	@Override
	public void setInputFolderAndInputFile(String inputFolder,
			String inputFileName, String outputFolder) {
		
		if (outputFolder != null) {
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_seg);
			outputFolderView.setText(outputFolder);
		}
		if (inputFolder != null && inputFileName != null) {
			
			_workingFolder = inputFolder;
			_inputFilePath = inputFolder + inputFileName;
			
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
			workingFolderView.setText(inputFolder);
			EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_seg);
			inputFileNameEdit.setText(inputFileName);
			
			EditText outputFileNameEdit = (EditText) findViewById(R.id.output_file_name_edit_seg);
			String outputFileNameNoExt = inputFileNameEdit.getText().toString().split("\\.")[0]; // noExt: without extension
			int dotIndex = inputFileName.lastIndexOf(".");
			String inputFileNameExt = inputFileName.substring(dotIndex+1);
			
			String audioType = inputFileNameExt.toLowerCase();
			
			Log.d("ffmpeg4android", "setting output file name: " + outputFileNameNoExt);
			// mp3, ogg, wma and wav keep their own extension. Any other type, such as amr or m4a,
			// gets mp3.
			if (audioType.equals("mp3")) {
				outputFileNameEdit.setText(outputFileNameNoExt+"."+"mp3");	
			} else if (audioType.equals("ogg")) {
				outputFileNameEdit.setText(outputFileNameNoExt+"."+"ogg");	
			} else if (audioType.equals("wma")) {
				outputFileNameEdit.setText(outputFileNameNoExt+"."+"wma");	
			} else if (audioType.equals("wav")) {
				outputFileNameEdit.setText(outputFileNameNoExt+"."+"wav");	
			} else {
				outputFileNameEdit.setText(outputFileNameNoExt+"."+"mp3"); // default if file is amr etc
			}	
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ffmpeg4android", "AudioSegment onResume()");
		// Marks this wizard as an audio one for the inherited code.
		isVideoWizard = false;
		
		// in case of sound replace, maybe still need more clips.
		if (Prefs.getIsInSoundReplace(getApplicationContext())) {
			Log.d("ffmpeg4android", "Audio Segment In sound replace, onResume, setting back button Visible");
			Button backButton = (Button) findViewById(R.id.back_to_sound_replace_button);
			backButton.setVisibility(View.VISIBLE);
		}
		
		// setting start / end fields after preview
		String startTimeStr = "00:00:00";
		String endTimeStr = "00:00:01";
		
		try {
		
			if (getIntent() != null) {
				if (getIntent().getExtras() != null) {
					// to know if we came from internal selector
					if (getIntent().getExtras().getString("startTimeStr") == null &&
							getIntent().getExtras().getString("endTimeStr") == null ) {
						Log.i("ffmpeg4android", "both times are null, probably internal picker");
					} else {
						// If only one time was sent, the other keeps its default: 00:00:00 for
						// start or 00:00:01 for end.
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
						EditText startTimeEdit = (EditText) findViewById(R.id.start_time_edit);
						startTimeEdit.setText(startTimeStr);
						EditText endTimeEdit = (EditText) findViewById(R.id.end_time_edit);
						endTimeEdit.setText(endTimeStr);
						
						// This is just in case the returning from another intent does something to the intent... not sure
						if (getIntent().getExtras().getString("inputFolder") != null) {
							inputFolder = getIntent().getExtras().getString("inputFolder");
						} else {
							Log.w("ffmpeg4android", "inputFolder is null after preview");
						}
						if (getIntent().getExtras().getString("inputFilePath") != null) {
							inputFilePath = getIntent().getExtras().getString("inputFilePath");
						} else {
							Log.w("ffmpeg4android", "intputFilePath is null after preview");
						}
									
									
						// Refills the form from the intent's folder and path, so the input
						// survives the round trip through the preview.
						String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
						Log.d("ffmpeg4android", "getting folders from intent: inputFolder: " + inputFolder + " inputFileName: " + inputFileName);
						setInputFolderAndInputFile(inputFolder, inputFileName, null);
				}
			}
		}
		
		} catch (Throwable t) {
			Log.e("ffmpeg4android", "onResume failed, setting default start/end values");
		}
		
	}

	
	
	/**
	 * Only logs; the preview on this screen is started by callPrevAct.
	 */
	public void invokePreviewService(String inputFilePath) {
		Log.i("ffmpeg4android", "invokePreviewService not implemented");
		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    // Items 32, 33, 35, 36 and 5 each get their own group and order, and onMenuItemSelected
	    // switches on these ids.
	    menu.add(0, 32, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_add);
	    menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(android.R.drawable.ic_menu_info_details);
	    menu.add(2, 35, 2,R.string.show_logs).setIcon(android.R.drawable.ic_menu_view);
	    menu.add(3, 36, 3,R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
	    menu.add(4, 5, 4,R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
	    return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    super.onMenuItemSelected(featureId, item);

	    // An id not listed falls through, and true is still returned.
	    switch (item.getItemId()) {
	    	
	    	case 32:
				// Launch the help menu
				Log.d("ffmpeg4android", "SEG_MENU_HELP selected.");
				// Shows dialog 31, which the menu's log line names as the help item.
				showDialog(31);
			break;
			
			case 35:
				Log.d("ffmpeg4android", "show logs selected.");
				startAct(ShowFileAct.class);
			break;
	    	
	    	case 33:
				Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
				
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_seg);
				// Builds the input path the same way buildCommand does, from the label and the
				// name field.
				inputFolder = workingFolderView.getText().toString(); // TODO: this is probably not necessary
				EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_seg);
				inputFilePath = inputFolder+inputFileName.getText().toString();
				// The info request marks invokeType as INFO and runs a bare "ffmpeg -i <path>"
				// with no output file through the simple runner.
				invokeType = INVOKE_TYPE_INFO;
				commandStr = "ffmpeg -i "+inputFilePath;
				runTranscodingBaseSimple();
	    		break;
	    		
	    	case 36:
	    		Intent intent = new Intent(this, Prefs.class);
				startActivity(intent);
	    	break;

	    	case 5:
	    		Log.d("ffmpeg4android", "main wizards selected.");
	    		startAct(MainAct.class);
	    	break;
		
	    }
		return true;
	}
	
	/**
	 * Will call the sound preview activity with the input file and input folder,
	 * so we can know what segment we have in the selected audio clip.
	 */
	private void callPrevAct() {
		
		// somehow inputFilePath is changged to segment out.mp3 in the interal selector preview
		// so this is a temporary fix, save in global variable -TODO: remove
		Log.d("ffmpeg4android", "_inputFilePath: " + _inputFilePath);
		// inputFilePath is replaced with the saved copy only when that copy has more than one
		// character. Otherwise inputFilePath is sent unchanged.
		if (_inputFilePath != null) {
			if (_inputFilePath.length() > 1) {
				inputFilePath = _inputFilePath; // fix
				Log.d("ffmpeg4android", "inputFilePath fix");
			}
		}
		
		Log.d("ffmpeg4android", "starting sound preview, inputFilePath: " + inputFilePath + " inputFolder: " + inputFolder);
		// Sets the flag so that the onStop caused by leaving for the preview keeps the
		// sound-replace pref.
		if (Prefs.getIsInSoundReplace(getApplicationContext())) {
			callingPrevFromSegmentStillInSoundReplace = true;
		}
		// This activity's intent is swapped for the one sent to the preview. A later onResume
		// therefore reads these extras, and since they carry no times, it takes the branch that
		// leaves the form unchanged.
		setIntent(null);
		Intent intent = new Intent(this, SoundplayerActivity.class);
		intent.putExtra("inputFilePath", inputFilePath); 
		intent.putExtra("inputFolder", inputFolder);
		setIntent(intent);   
		startActivity(intent);
	}

}
