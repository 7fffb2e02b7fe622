/*
 * Transcodes one audio file into MP3, OGG, WMA or WAV by building an ffmpeg command line from the
 * screen's folder views, the file-name field and two spinner choices. onCreate wires the buttons
 * for picking the input, picking the output folder, converting, playing and sharing, and the two
 * spinner listeners store the chosen type and quality in fields. buildCommand re-reads the views
 * when Convert is tapped, checks the input and output paths, and either returns the command or
 * shows dialog 100 and returns "-1". setInputFolderAndInputFile writes the views that buildCommand
 * reads, and outputFile set by buildCommand is reused by play and share.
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
import android.webkit.MimeTypeMap;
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

public class TransAudioWiz extends BaseWizard{

	/**
	 * Fields 
	 */
	private String audioType = null;
	/**
	 * Both fields hold the spinner label text. buildCommand compares them with the literals "MP3",
	 * "OGG", "WMA", "Medium" and "High", so the array resources must use exactly these strings.
	 */
	private String audioQuality = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_prefs = new Prefs();
		_prefs.setContext(this);

        // show note if FFmpeg is running
		if (Prefs.transcodingIsRunning) {
			// Prefs.transcodingIsRunning is a static flag shared across screens. When it is set,
			// the activity finishes before setContentView, so none of the view lookups below run.
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
			finish();
		} else {
		
			setContentView(R.layout.trans_audio_wiz);
			
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_tra);
			outputFolderView.setText(_prefs.getOutFolder());
			
			TextView t = (TextView)findViewById(R.id.working_folder_view_tra);
			t.setText(demoVideoFolder);
			// try to set the demoVideoFolder as inputFolder.

			inputFolder = demoVideoFolder;
			// This default path joins the demo folder with a resource name. buildCommand rebuilds
			// the input path from the views, so this value does not affect what gets converted.
			inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_audio_edit);

			selectButton = (Button) findViewById(R.id.select_button_tra);
			selectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// The preference chooses between the system media picker and the bundled
					// FileChooserActivity.
					boolean isAndroidPicker = Prefs.isAndroidSelector(TransAudioWiz.this);
					Log.d("ffmpeg4android","isAndroidPicker: " + isAndroidPicker);
					
					if (isAndroidPicker) {
						Intent intent = new Intent();
					    intent.setAction(Intent.ACTION_PICK);
					    intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "*/*");
					    startActivityForResult( intent, PICK_REQUEST_CODE); 
    					
					} else {	
					    Intent intent = new Intent(TransAudioWiz.this, FileChooserActivity.class);
	    				// Start at the last picked path and only show audio files
						String pickPath = Prefs.getLastPickPath(TransAudioWiz.this);
						// If no pick path has been remembered yet, browsing starts at the input
						// folder.
						if (pickPath == null) {
							pickPath = inputFolder;
						}
						Log.d("ffmpeg4android","pickPath: " + pickPath);
						intent.putExtra("rootpath",
		                        (Parcelable) new LocalFile(pickPath));
	    				// (?si) makes the match case-insensitive and lets "." span line breaks, so
	    				// "Song.MP3" passes while "song.mp4" is hidden.
	    				intent.putExtra("regex_filename_filter",
	    						"(?si).*\\.(mp3|wav|ogg|aac|aax|wma|m4a|amr)$");
	    				    // This uses request code 0, unlike PICK_REQUEST_CODE used for the
	    				    // system picker. The output-folder chooser below also uses 0.
	    				    startActivityForResult(intent, 0);
					}
				}
	    	});
			
			Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
			selectButtonOutputFolder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					Log.d("ffmpeg4android","==============================Select output folder button is clicked");
					Intent intent = new Intent(TransAudioWiz.this, FileChooserActivity.class);
					
					String pickPath = demoVideoFolder;
			
					Log.d("ffmpeg4android","pickPath: " + pickPath);
					intent.putExtra("rootpath",
	                        (Parcelable) new LocalFile(pickPath));
    				// With DirectoriesOnly, the chooser returns a folder rather than a file.
    				intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
    				// This static flag is raised before launch. It is the only thing that differs
    				// from the file chooser launch, which uses the same request code 0.
    				Prefs.isFolderSelection = true;
    				startActivityForResult(intent, 0);
				}
	    	});
			
			
			convertButton = (Button) findViewById(R.id.convert_button_tra);
			convertButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

			
					commandStr = buildCommand();
					// "-1" is buildCommand's failure sentinel, and buildCommand has already shown
					// the error dialog by then.
					if (commandStr.equals("-1")) {
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
					} else {
						// The button is disabled before runTranscodingBase starts, so a second tap
						// cannot start another run.
						convertButton.setEnabled(false);
						runTranscodingBase();
					}
				}
			});
			

			playButton = (Button) findViewById(R.id.play_button_tra);
			playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android","Play button is clicked");
					// outputFile is the name the last buildCommand call set. Both play and share
					// start disabled, because outputFile is only known after a build.
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "play outputFileURL: " + outputFileURL);
					Intent intent = new android.content.Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://"+outputFileURL), "audio/*");
					startActivity(intent);
				}
	    	});
			playButton.setEnabled(false);
			
			shareButton = (Button) findViewById(R.id.share_button_tra);
			shareButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android","Share button is clicked");
					
					// Add the output file to the MediaStore database so it can be shared by content uri
					
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android","outputFileURL: " + outputFileURL);
					
				
					// TITLE, DATE_ADDED, MIME_TYPE and DATA are MediaColumns names shared by the
					// Video and Audio tables, so these Video constants fit the Audio insert below.
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
					// DATE_ADDED is stored in seconds, for example 1,700,000,000,000 ms divided by
					// 1000 gives 1,700,000,000.
					content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
				                        System.currentTimeMillis() / 1000);
					// getMimeTypeFromExtension returns null for an extension it does not know, and
					// the row is then inserted without a type.
					content.put(MediaStore.Video.Media.MIME_TYPE,
							MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtentionFromFilePath(outputFile, 1)));

					content.put(MediaStore.Video.VideoColumns.DATA, outputFileURL);
					ContentResolver resolver = TransAudioWiz.this.getContentResolver();
					Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
					Log.d("ffmpeg4android", "content uri: " + uri);

					// When the insert yields no uri, the code looks up an existing content uri for
					// the same path.
					if (null == uri) {
						Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
						
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
						if (cUri!=null) {
							uri = Uri.parse(cUri);
							Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
						}
							
					}
					

					Intent intent = new Intent(Intent.ACTION_SEND);
					// The ContentResolver will return null because it is 4.3 bug, trying to recover...
					if (null == uri) { 
						Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
						// Last resort: a file uri of the path.
						uri = Uri.parse("file://" + outputFileURL);
					}
					intent.setType("audio/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(intent, "Share using")); 
				}
	    	});
			shareButton.setEnabled(false);
			
			
			// Spinner audio Type:
			Spinner audioTypeSpinner = (Spinner) findViewById(R.id.audio_type_spinner_tra);
			// Create an ArrayAdapter using the string array and a default spinner layout
			ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(this,
			        R.array.audio_type_trans_array, android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			audioTypeSpinner.setAdapter(sAdapter);
			// Spinners report their initial selection after layout, and that call is what fills
			// audioType.
			audioTypeSpinner.setOnItemSelectedListener(new AudioTypeSelectedListener());

			
			// Spinner audio quality:
			Spinner audioQualitySpinner = (Spinner) findViewById(R.id.audio_quality_spinner);
			// Create an ArrayAdapter using the string array and a default spinner layout
			ArrayAdapter<CharSequence> qAdapter = ArrayAdapter.createFromResource(this,
			        R.array.audio_quality_array, android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			qAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			audioQualitySpinner.setAdapter(qAdapter);
			// The quality listener fills audioQuality from its initial selection in the same way.
			audioQualitySpinner.setOnItemSelectedListener(new AudioQualitySelectedListener());
			
			
			if (inputFolder != null) {
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_tra);
				workingFolderView.setText(inputFolder);
			}
		}
		
	}
	
	/**
	 * Builds the full ffmpeg command, or returns "-1" after showing dialog 100 at the first failed
	 * check. Folder and file name are concatenated as-is, so a folder must end with a separator.
	 * For example, folder "/sdcard/in/", name "a.wav", type MP3, quality Medium and output folder
	 * "/sdcard/out/" give "ffmpeg -y -i /sdcard/in/a.wav -strict experimental -ar 44100 -ac 2 -ab
	 * 128k -f mp3 /sdcard/out/a.mp3".
	 */
	protected String buildCommand() {
		
		StringBuffer command = new StringBuffer(); 
		command.append("ffmpeg -y -i ");

        // working Folder
		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_tra);
		// The folder is re-read from the view, which overwrites the inherited inputFolder field.
		inputFolder = workingFolderView.getText().toString();
		
		command.append(inputFolder);
        // input file name
		EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_tra);
		command.append(inputFileName.getText().toString());
		command.append(" -strict experimental");
		
		// check if input file exisit
		String inputFilePath = inputFolder + inputFileName.getText().toString();
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		String commandStr = null;
		// A size under 100 bytes counts as missing, which also covers a file that does not exist.
		// Otherwise the size is kept in the static Prefs.inputFileSize.
		if (size<100) {
			String message = getString(R.string.input_file_not_found_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			// removeDialog discards the cached managed dialog 100, so showDialog recreates it with
			// the new error message.
			removeDialog(100);
			showDialog(100);
			return "-1";
		} else { // update the input file size:
			Prefs.inputFileSize = size;
		}

		// check if input file is audio
		if (!FileUtils.isValidAudioExtension(inputFilePath)) {
			String message = getString(R.string.file_audio_ext_error_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// Paths are joined unquoted into the space-separated command string, so a space would
		// split the path.
		if (FileUtils.isFileContainSpaces(inputFilePath)) {
			String message = getString(R.string.input_file_contains_spaces_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}

		// setting the output file name by the input name
		String outputFileNameNoExt = inputFileName.getText().toString().split("\\.(?=[^.]*$)")[0];
		Log.d("ffmpeg4android", "setting output file name: " + outputFileNameNoExt);
		
		// Every type samples at 44100 Hz. Medium gives 128k stereo, High gives 256k stereo, and
		// any other quality, including "Low", gives 64k mono. Any type other than MP3, OGG or WMA
		// produces WAV.
		if (audioType.equals("MP3")) {
			outputFile = outputFileNameNoExt + "." + "mp3";
			if (audioQuality.equals("Medium")) {
				command.append(" -ar 44100 -ac 2 -ab 128k -f mp3");
			} else if (audioQuality.equals("High")) { 
				command.append(" -ar 44100 -ac 2 -ab 256k -f mp3");
			} else { // Low
				command.append(" -ar 44100 -ac 1 -ab 64k -f mp3");
			}
			
		} else if (audioType.equals("OGG")) {
			outputFile = outputFileNameNoExt + "." + "ogg";
			if (audioQuality.equals("Medium")) {
				command.append(" -ar 44100 -ac 2 -ab 128k -f ogg");
			} else if (audioQuality.equals("High")) { 
				command.append(" -ar 44100 -ac 2 -ab 256k -f ogg");
			} else { // Low
				command.append(" -ar 44100 -ac 1 -ab 64k -f ogg");
			}
			
		} else if (audioType.equals("WMA")) {
			outputFile = outputFileNameNoExt + "." + "wma";
			if (audioQuality.equals("Medium")) {
				// WMA sets the codec with -acodec wmav2 instead of forcing a format with -f.
				// ffmpeg then picks the container from the .wma extension.
				command.append(" -ar 44100 -ac 2 -ab 128k -acodec wmav2" );
			} else if (audioQuality.equals("High")) { 
				command.append(" -ar 44100 -ac 2 -ab 256k -acodec wmav2" );
			} else { // Low
				command.append(" -ar 44100 -ac 1 -ab 64k -acodec wmav2" );
			}
			
		} else { // WAV
			outputFile = outputFileNameNoExt + "." + "wav";
			if (audioQuality.equals("Medium")) {
				command.append(" -ar 44100 -ac 2 -ab 128k -f wav");
			} else if (audioQuality.equals("High")) { 
				command.append(" -ar 44100 -ac 2 -ab 256k -f wav");
			} else { // Low
				command.append(" -ar 44100 -ac 1 -ab 64k -f wav");
			}
		}
		
		
		command.append(" " + _prefs.getOutFolder());
		command.append(outputFile);
		
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		// With input "/x/a.mp3", type MP3 and output folder "/x/", the output path equals the
		// input path. That case is rejected, since -y would overwrite the file being read.
		if (inputFilePath.equals(outputFilePath)) {
			String message = getString(R.string.output_file_input_file_are_the_same);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// check if output file is audio
		if (!FileUtils.isValidAudioExtension(outputFilePath)) {
			// The output extension is checked against the same audio list as the input.
			String message = getString(R.string.file_audio_ext_error_message);
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// The output path goes through the same space check as the input path.
		if (FileUtils.isFileContainSpaces(outputFilePath)) {
			String message = getString(R.string.output_file_contains_spaces_message);
			String formatedMessage = String.format(message, outputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		commandStr = command.toString(); 
		Log.d("ffmpeg4android", "commandStr:" + commandStr);
		return commandStr;
	}


	/**
	 * Override methods 
	 */
	@Override
	public void setInputFolderAndInputFile(String workingFolder, String inputFileName, String outputFolder) {
		// output folder
		if (outputFolder!=null) {
			// The output folder and the input folder/name pair are applied independently. A null
			// argument leaves its views unchanged, and the folder and name are only written
			// together.
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_tra);
			outputFolderView.setText(outputFolder);
		}
		// input working folder and file name (not the input video)
		if ((workingFolder!=null) && (inputFileName!=null)) {
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_tra);
			workingFolderView.setText(workingFolder);
			EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_tra);
			inputFileNameEdit.setText(inputFileName);
		}
	}
	
	 /**
	  * The item ids 22, 33, 35, 36 and 5 must match the cases in onMenuItemSelected.
	  */
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 super.onCreateOptionsMenu(menu);
		 // Menu items
		 menu.add(0, 22, 0,  R.string.menu_help)
		 	.setIcon(android.R.drawable.ic_menu_add);
		 menu.add(1, 33, 1,  R.string.menu_input_file_info)
		 	.setIcon(android.R.drawable.ic_menu_info_details);
		 menu.add(2, 35, 2,  R.string.show_logs)
		 	.setIcon(android.R.drawable.ic_menu_view);
		 menu.add(3, 36, 3,  R.string.menu_prefs)
		 	.setIcon(android.R.drawable.ic_menu_preferences);
		 menu.add(4, 5, 4,  R.string.menu_menu)
		 	.setIcon(android.R.drawable.ic_menu_view);
		 return true; 
	}
 
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		 switch (item.getItemId()) {
		 	case 22:
			 	Log.d("ffmpeg4android", "TRANS_AUDIO_MENU_HELP selected.");
		 		showDialog(21);
		 		break;
		 	// File info rebuilds the input path from the views without buildCommand's checks. It
		 	// then runs "ffmpeg -i path" with no output, marked as INVOKE_TYPE_INFO.
		 	case 33:
			 	Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
		 		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_tra);
				inputFolder = workingFolderView.getText().toString();
				EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_tra);
				inputFilePath = inputFolder + inputFileName.getText().toString();
				invokeType = INVOKE_TYPE_INFO;
				commandStr = "ffmpeg -i " + inputFilePath;
				runTranscodingBaseSimple();
		 		break;
		 	case 35: 
			 	Log.d("ffmpeg4android", "show logs selected.");
			 	startAct(ShowFileAct.class);
		 		break;
		 	case 36:
		 		Intent intent = new Intent(this, Prefs.class);
		        startActivity(intent);
	        	break;
		 	case 5:
		 		Log.d("ffmpeg4android", "main wizards selected.");
			 	startAct(MainAct.class);
			 	break;
		 	default:
		 		break;
		 }
		 return true; 
	}
	
	public void invokePreviewService(String inputFilePath) {
		// not implemented
		Log.i("ffmpeg4android", "invokePreviewService not implemented");
	}

	@Override
	protected void onResume() { 
	 super.onResume();
	 // isVideoWizard is reset on every resume, so this screen is always treated as an audio
	 // wizard.
	 isVideoWizard = false;
	}

	/**
	 * Inner classes for the spinner selection listeners
	 *
	 */
	public class AudioTypeSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
									long id) {
			// The selected label's text becomes audioType, and buildCommand reads it on the next
			// Convert.
			audioType = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "audioType: " + audioType);
		}
		
		
		/**
		 * Nothing happens when the selection is cleared, so the previous audioType stays in
		 * effect.
		 */
		@Override
		public void onNothingSelected(AdapterView parent) {
			
		}
		
	}

	public class AudioQualitySelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
									long id) {
			// The selected label's text becomes audioQuality, and the same literal matching in
			// buildCommand applies.
			audioQuality = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "audioQuality: " + audioQuality);
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}
		
	}

}
