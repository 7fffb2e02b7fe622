/*
 * Runs a wizard screen that re-encodes one video with ffmpeg. The user picks the input file and
 * output folder, then chooses output size, rotation, frame rate, sound removal, audio handling and
 * video bitrate. Each spinner listener stores its current choice in a field. buildCommand later
 * reads those fields together with the folder and file-name views and checks the inputs. It then
 * either returns a full ffmpeg command line, or shows an error dialog and returns the sentinel
 * "-1". The convert button hands a valid command to the inherited transcoding runner, and the play
 * and share buttons register the output file with the media store before passing it to other apps.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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

public class ResolutionWiz extends BaseWizard {

	/**
	 * Tag used by every log call in this class.
	 */
	private static final String LOG_TAG = "ffmpeg4android";

	/**
	 * Dialog ids passed to showDialog. The file-not-found id is reused for every validation error
	 * in buildCommand, with the message set through setFileErrorMessage just before.
	 */
	private static final int DIALOG_HELP_ID = 15;
	private static final int DIALOG_FILE_NOT_FOUND_ID = 100;

	/**
	 * Item ids for the options menu, added in onCreateOptionsMenu and dispatched in
	 * onMenuItemSelected.
	 */
	private static final int MENU_MAIN_WIZ_ID = 5;
	private static final int RES_MENU_HELP = 16;
	private static final int MENU_SHOW_FILE_INFO = 33;
	private static final int MENU_SHOW_LOGS = 35;
	private static final int MENU_AUDIO_SETTINGS = 36;

	// UI variables
	private Spinner audioEncSpinner;
	
	/**
	 * Size spinner text: "Original" adds no size flags, "Manual" reads the width and height
	 * fields, and any other entry is passed as is to -s and to calcAspectFromRes.
	 */
	private String _resolution = null;
	/**
	 * Value for the -aspect flag, derived from the chosen size by calcAspectFromRes. It keeps its
	 * last value when the size text does not split into two parts.
	 */
	private String _aspect = null;
	/**
	 * Rotation code set by RotSelectedListener: "-1" for no filter, "0" to "3" for a transpose
	 * mode, or "vflip" or "hflip".
	 */
	private String selectedRot = null; 
	/**
	 * Frame rate text from the rate spinner, appended unchanged after -r.
	 */
	private String selectedRate = null;
	/**
	 * Sound spinner text; only the exact value "Yes" adds -an.
	 */
	private String selectedRemoveSound = null;
	
	/**
	 * Bitrate spinner text, matched by prefix (DEFAULT, LOW, HIGH, MANUAL). _bitrateManual holds
	 * the typed number, which is read and checked only when a MANUAL entry is chosen.
	 */
	private String _bitrate = null;
	private String _bitrateManual = null;
	
	/**
	 * Audio spinner text: "Re-encode" and "Re-encode mp3" select an encoder, and any other value
	 * copies the stream.
	 */
	private String _audioEnc = null;
	private Spinner bitrateSpinner;

	
	/**
	 * Calculate the aspect ratio (for ffmpeg -aspect flag) from resolution
	 */
	private void calcAspectFromRes(String res) {
		// Splits "WxH" on "x" and divides width by height as a float, then maps narrow bands
		// around 16:9, 9:16, 3:4 and 4:3 to those labels. Example: "1280x720" gives 1.7777…,
		// inside 1.77–1.78, so _aspect becomes "16:9". "320x240" gives 1.3333 and maps to "4:3".
		// "500x400" gives 1.25, matches no band and is stored as "1.25". A non-numeric part makes
		// parseInt throw, and a zero height gives an infinite ratio, so callers must pass checked
		// sizes.
		if (res != null) {
			String resSplitArr[] = res.split("x");
			if (resSplitArr != null && resSplitArr.length > 1) {
				int x = Integer.parseInt(resSplitArr[0]);
				int y = Integer.parseInt(resSplitArr[1]);
				float t = (float)x/y;
				Log.d(LOG_TAG, "aspect float: " + t);
				if (t > 1.77 && t < 1.78) {
					_aspect = "16:9";
				} else if (t > 0.55 && t < 0.57) {
					_aspect = "9:16";
				} else if (t > 0.74 && t < 0.76) {
					_aspect = "3:4";
				} else if (t > 1.33 && t < 1.34) {
					_aspect = "4:3";
				} else {
					Log.i(LOG_TAG, "Aspect unknown, using calculated");
					_aspect = String.valueOf(t);
				}
				Log.d(LOG_TAG, "aspect : " + _aspect);
			}
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(LOG_TAG, "ResolutionWiz onCreate called");

    	super.onCreate(savedInstanceState);
		
		// A fresh Prefs bound to this activity supplies the output folder shown below, and
		// buildCommand, play and share read the same folder later.
		_prefs = new Prefs();
    	_prefs.setContext(this);
    	
    	// Only one transcoding may run at a time: while the static flag is set, the screen shows a
    	// notice and finishes, skipping all layout and listener setup. finish() does not return
    	// from onCreate, which is why the rest sits in the else branch.
    	if (Prefs.transcodingIsRunning == true) {
			Log.i(LOG_TAG, "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
			this.finish();
		}
		else {
			setContentView(R.layout.resolution_wiz);
			
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view);
			outputFolderView.setText(_prefs.getOutFolder());
		

			TextView t = (TextView) findViewById(R.id.working_folder_view);
			t.setText(demoVideoFolder);
			inputFolder = demoVideoFolder;
			
			// Paths are built by plain concatenation here and in buildCommand, so the folder
			// string must end with a separator for the name to land inside it.
			inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);
			
	        selectButton = (Button)findViewById(R.id.select_button);
	        selectButton.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	            	Log.d(LOG_TAG, "==============================Select button is clicked");
	            	// The stored preference chooses between the system ACTION_PICK picker and the
	            	// bundled FileChooserActivity.
	            	boolean isAndroidPicker = Prefs.isAndroidSelector(ResolutionWiz.this);
	            	Log.d(LOG_TAG, "isAndroidPicker: " + isAndroidPicker);
	            	if (isAndroidPicker) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);

						// The system picker is pointed at a fixed /sdcard directory; it is started
						// with PICK_REQUEST_CODE, which is 0 like the built-in chooser's code below.
						Uri dir = Uri.fromFile(new File("/sdcard"));
						intent.setDataAndType(dir, "video/*");
						// Start the picker
						startActivityForResult(intent, PICK_REQUEST_CODE);
	            	}
	            	else {
	            	
		            	Intent intent = new Intent(ResolutionWiz.this, FileChooserActivity.class);
		            	
		            	// The bundled chooser opens at the last picked folder, or at the current
		            	// input folder when none is stored.
		            	String pickPath = Prefs.getLastPickPath(ResolutionWiz.this);
		            	if (pickPath == null) {
		            		pickPath = inputFolder;
		            	}
		            	Log.d(LOG_TAG, "pickPath: " + pickPath);
		            	
		    			// Passes the start folder, then a case-insensitive ((?si)) regex that
		    			// accepts names ending in one of the listed video extensions, so
		    			// "CLIP.MP4" matches as well as "clip.mp4".
		    			intent.putExtra("rootpath",
		    			  (Parcelable) new LocalFile(pickPath));
		    			// Filter
		    			intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$"); // video 
		    			// Uses request code 0, the same code the output-folder chooser below uses.
		    			startActivityForResult(intent, 0);
	            	}
	            }
	        });

	        Button selectButtonOutputFolder = (Button)findViewById(R.id.select_button_output_folder);
	        selectButtonOutputFolder.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	            	Log.d(LOG_TAG, "==============================Select output folder button is clicked");
	            	Intent intent = new Intent(ResolutionWiz.this, FileChooserActivity.class);
	            	
	            	// Folder picks start at the storage root, not at the last picked path.
	            	String pickPath = sdcardRootPath;
	            	Log.d(LOG_TAG, "pickPath: " + pickPath);
	            	
	    			intent.putExtra("rootpath",
	    			  (Parcelable) new LocalFile(pickPath));
	    			// Limits the chooser to directories. The static Prefs.isFolderSelection flag
	    			// is raised before the chooser starts, marking this pending request as a
	    			// folder pick.
	    			intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
	    			
	    			Prefs.isFolderSelection = true;

	    			startActivityForResult(intent, 0);
	            }
	            
	        });
	        
			convertButton = (Button) findViewById(R.id.convert_button);
			convertButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// When buildCommand returns "-1" it has already shown an error dialog, so the
					// button stays enabled for another try. It is disabled only before a real run,
					// so it cannot be tapped again while the transcoding starts.
					commandStr = buildCommand();
					if (commandStr.equals("-1")) {
						Log.i(LOG_TAG, "Not invoking, command illigal");
						convertButton.setEnabled(true);
						return;
					}
					convertButton.setEnabled(false);
					runTranscodingBase();

				}
				
			});

			playButton = (Button) findViewById(R.id.play_button);
			playButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Log.d(LOG_TAG, "Play button is clicked");

					// outputFile is the name buildCommand last read from the output name field,
					// joined to the configured output folder.
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					
					// Save the information about the new video like - mime type to the content resolver.
					ContentValues content = new ContentValues(4);
					content.put(Video.VideoColumns.TITLE, outputFile);
					content.put(Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
					content.put(Video.Media.MIME_TYPE, "video/mp4");
					content.put(MediaStore.Video.Media.DATA, outputFileURL);
					ContentResolver resolver = getContentResolver();
					// Registers the file as a new media store video so a viewer can open it
					// through a content URI. When insert returns null, FileUtils looks up a
					// content URI already recorded for the same path.
					Uri uri = resolver.insert(Video.Media.EXTERNAL_CONTENT_URI, content);
					Log.d(LOG_TAG, "content uri: " + uri);
					if (uri == null) {
						Log.w(LOG_TAG, "content uri is null, 4.3 fix attempt 1");
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
					
						if (cUri != null) {
							uri = Uri.parse(cUri);
							Log.d(LOG_TAG, "content uri(after fix 1): " + uri);
						}
						
					}
					
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

					boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
					
					if (uri == null || isKitkatOrAbove) {
						Log.w(LOG_TAG, "content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
						uri = Uri.parse("file://" + outputFileURL);
						Log.d(LOG_TAG, "content uri(after fix 2): " + uri);
					}

					intent.setDataAndType(uri, "video/mp4");
					startActivity(intent);
				}
			});
			// Play and share both start disabled when the screen is created.
			playButton.setEnabled(false);

			shareButton = (Button) findViewById(R.id.share_button);
			shareButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Log.d(LOG_TAG, "Share button is clicked");

					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d(LOG_TAG, "outputFileURL: " + outputFileURL);
					
					// Save the information about the new video like - mime type to the content resolver.
					ContentValues content = new ContentValues(4);
					content.put(Video.VideoColumns.TITLE, outputFile);
					content.put(Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
					content.put(Video.Media.MIME_TYPE, "video/mp4");
					content.put(Video.Media.DATA, outputFileURL);
					ContentResolver resolver = getContentResolver();
					Uri uri = resolver.insert(Video.Media.EXTERNAL_CONTENT_URI, content);
					Log.d(LOG_TAG, "content uri: " + uri);
					if (uri == null) {
						Log.w(LOG_TAG, "content uri is null, 4.3 fix attempt 1");
						String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
					
						if (cUri != null) {
							uri = Uri.parse(cUri);
							Log.d(LOG_TAG, "content uri(after fix 1): " + uri);
						}
						
					}
										
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					
					if (uri == null) {
						Log.w(LOG_TAG, "ContentResolver returned null, 4.3 bug, trying to recover...");
						uri = Uri.parse("file://" + outputFileURL);
						
					}
					intent.setType("video/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					// The chooser lets the user pick the app that receives the video stream.
					startActivity(Intent.createChooser(intent, "Share using"));
				}
			});
			shareButton.setEnabled(false);

			
	        // set spinners
			// 1. audio stream re-encode or copy
			audioEncSpinner = (Spinner) findViewById(R.id.audio_encoding_spinner);
	        // Each spinner below is filled from a string-array resource, and its listener copies
	        // the selected text into a field. Android reports the initial selection once the
	        // layout is shown, which gives the fields their first values.
	        ArrayAdapter<CharSequence> aeAdapter = ArrayAdapter.createFromResource(
	                this, R.array.audio_encoding_spinner, android.R.layout.simple_spinner_item);
	        aeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        audioEncSpinner.setAdapter(aeAdapter);
	        audioEncSpinner.setOnItemSelectedListener(new AudioEncSpinListener());

	        
	        // 2. size
	        Spinner spinner = (Spinner) findViewById(R.id.size_spinner);
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	                this, R.array.size_array_with_manual, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner.setAdapter(adapter);
	        spinner.setOnItemSelectedListener(new SizeSelectedListener());
	        
	        // 3. ROTATION
	        spinner = (Spinner) findViewById(R.id.rot_spinner);
	        adapter = ArrayAdapter.createFromResource(
	                this, R.array.rot_array, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner.setAdapter(adapter);
	        spinner.setOnItemSelectedListener(new RotSelectedListener());
	        
	        // 4. frame rates
	        spinner = (Spinner) findViewById(R.id.rate_spinner);
	        adapter = ArrayAdapter.createFromResource(
	                this, R.array.rate_array, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner.setAdapter(adapter);
	        spinner.setOnItemSelectedListener(new RateSelectedListener());
	        
	        // 5. sound
	        spinner = (Spinner) findViewById(R.id.remove_sound_spinner);
	        adapter = ArrayAdapter.createFromResource(
	                this, R.array.remove_sound_spinner, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner.setAdapter(adapter);
	        spinner.setOnItemSelectedListener(new RemoveSoundSelectedListener());
			
	        // 6. bitrate
	        bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_res);
	        ArrayAdapter<CharSequence> bitRateAdapter = ArrayAdapter.createFromResource(
	               this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
	        bitRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        bitrateSpinner.setAdapter(bitRateAdapter);
	        bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());


	        // inputFolder was just set to demoVideoFolder, so this writes the same text into the
	        // working folder view again.
	        if (inputFolder != null) {
				TextView t4 = (TextView) findViewById(R.id.working_folder_view);
				t4.setText(inputFolder);
				
			}
		}
    }
    
    /**
     * Build the command string that the FFmpeg binary will understand.
     */
	protected String buildCommand() {
		// The checks run in a fixed order: input size, input extension, spaces in the input,
		// manual bitrate, manual size, same path, output extension, then spaces in the output. The
		// first failure sets the dialog text, shows it and returns "-1". Flags go into one
		// StringBuffer, so an early return leaves no partial command behind. By then, though,
		// inputFolder, Prefs.inputFileSize, _bitrateManual or outputFile may already have been
		// updated.
		String commandStr = "";
		StringBuffer command = new StringBuffer();

		// >>>>> Start building the command
		command.append("ffmpeg -y -i ");
		// <input file path> 

		TextView t4 = (TextView) findViewById(R.id.working_folder_view);
		// The folder is read back from the view on each call, because setInputFolderAndInputFile
		// updates only the view, not the field.
		inputFolder = t4.getText().toString();
		command.append(inputFolder);
		EditText t1 = (EditText) findViewById(R.id.input_file_name_edit);
		command.append(t1.getText().toString());
		command.append(" -strict experimental");

		// This local shadows the inherited inputFilePath field, which keeps its older value.
		String inputFilePath = inputFolder + t1.getText().toString();
		
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		// A returned size under 100 is treated as a missing file. For example, a 40-byte file is
		// rejected, while a 2 MB file passes and its size is stored in Prefs.inputFileSize.
		if (size < 100) {
			String msg = getString(R.string.input_file_not_found_message);
			String formatedMsg = String.format(msg, inputFilePath);
			setFileErrorMessage(formatedMsg);
			// removeDialog before showDialog drops any cached dialog instance, so the dialog is
			// rebuilt with the message just set.
			removeDialog(DIALOG_FILE_NOT_FOUND_ID);
			showDialog(DIALOG_FILE_NOT_FOUND_ID);
			return "-1";
		}
		Prefs.inputFileSize = size;
		// check for valid video extension
		if (FileUtils.isValidVideoExtension(inputFilePath) == false) { 
			String msg = getString(R.string.file_video_ext_error_message);
			String formatedMsg = String.format(msg, inputFilePath);
			setFileErrorMessage(formatedMsg);
			removeDialog(DIALOG_FILE_NOT_FOUND_ID);
			showDialog(DIALOG_FILE_NOT_FOUND_ID);
			return "-1";					
		}
		// check for spaces in input file
		if (FileUtils.isFileContainSpaces(inputFilePath)) {
			String msg = getString(R.string.input_file_contains_spaces_message);
			String formatedMsg = String.format(msg, inputFilePath);
			setFileErrorMessage(formatedMsg);
			removeDialog(DIALOG_FILE_NOT_FOUND_ID);
			showDialog(DIALOG_FILE_NOT_FOUND_ID);
			return "-1";					
		}
		
		// check for valid bitrate manual
		if (_bitrate.startsWith("MANUAL")) {
			EditText bts = (EditText) findViewById(R.id.bitrate_manual_edit_res);
			_bitrateManual = bts.getText().toString();
			Log.d(LOG_TAG, "====== _bitrateManual: " + _bitrateManual);
			// The typed value must parse as a long and be at least 5. "800" passes and later
			// becomes " -b 800k", while "3", "abc" or an empty field fail.
			boolean success = true;
			try {
				
				long bitsLong = Long.parseLong(_bitrateManual);
				if (bitsLong < 5) {
					success = false;
				}
				
			} catch (NumberFormatException e) {
				success = false;
			}
			if (success == false) {
				String msg = getString(R.string.bitrate_invalid_message);
				String formatedMsg = String.format(msg, _bitrateManual);
				setFileErrorMessage(formatedMsg);
				removeDialog(DIALOG_FILE_NOT_FOUND_ID);
				showDialog(DIALOG_FILE_NOT_FOUND_ID);
				return "-1";									
			}
			
		}	

		// -an       Removes any audio flow in the output file / video is left on.
		if (selectedRemoveSound.equals("Yes")) {
			command.append(" -an");
		}
		
		// Rotation
		if (selectedRot.equals("vflip") || selectedRot.equals("hflip") ) {
			// vflip and hflip are passed as named filters. Any other code except "-1" becomes a
			// transpose mode, for example "1" gives " -vf transpose=1".
			command.append(" -vf " + selectedRot);
		} else if (!selectedRot.equals("-1")){
			command.append(" -vf transpose=" + selectedRot);
		}
		
		// Resolution
		if (_resolution.equals("Original")) {					
			Log.d(LOG_TAG, "Original resolution selected");
		}
		else 
		{
			// Both size branches append -s and compute _aspect, which is appended as -aspect once
			// the branch ends.
			if (_resolution.equals("Manual")) {
				Log.i(LOG_TAG, "manual resolution");
				EditText resXEdit = (EditText)findViewById(R.id.res_x_manual_edit);
				// Each field is trimmed first, so " 640 " is read as "640".
				String resX = resXEdit.getText().toString().trim();
				EditText resYEdit = (EditText)findViewById(R.id.res_y_manual_edit);
				String resY = resYEdit.getText().toString().trim();

				// A manual size must be two positive numbers, else calcAspectFromRes would throw
				// on them or give an infinite aspect.
				String res = resX + "x" + resY;
				// The pattern accepts one to five digits per side with no leading zero:
				// "1920x1080" passes, while "0x480" or "640x" (empty height) fail.
				if (!res.matches("[1-9]\\d{0,4}x[1-9]\\d{0,4}")) {
					setFileErrorMessage("Invalid resolution: " + res);
					removeDialog(DIALOG_FILE_NOT_FOUND_ID);
					showDialog(DIALOG_FILE_NOT_FOUND_ID);
					return "-1";
				}
				command.append(" -s " + res);
				calcAspectFromRes(res);
			}
			else {
				// A preset goes unchecked to -s and to calcAspectFromRes, so each size array entry
				// other than Original and Manual must be a numeric WxH.
				command.append(" -s " + _resolution);
				calcAspectFromRes(_resolution);
			}
			
			// aspect
			command.append(" -aspect " + _aspect);
		}
		
		// Frame Rate
		command.append(" -r " + selectedRate);

		// Audio stream copying or re-encoding - default
		if (_audioEnc.equals("Re-encode")) {
			// "Re-encode" keeps the default audio encoder at 48000 bit/s, two channels and 22050
			// Hz. The mp3 option names libmp3lame at 64k with the same channel count and sample
			// rate.
			command.append(" -ab 48000 -ac 2 -ar 22050");	
		}
		else if (_audioEnc.equals("Re-encode mp3")) {		
			command.append(" -acodec libmp3lame -ab 64k -ac 2 -ar 22050");
		}
		else {
			// "copy" alternative to the audio stream re-encode
			command.append(" -acodec copy");
		}
		
		// Bitrate
		if (_bitrate.startsWith("DEFAULT")) {
			// Preset bitrates come from Prefs constants and get a "k" suffix. A spinner text with
			// none of the four prefixes adds no -b at all.
			command.append(" -b " + Prefs.BITRATE_DEFAULT + "k");
		} 
		else if (_bitrate.startsWith("LOW")) {
			command.append(" -b " + Prefs.BITRATE_LOW + "k");
		}
		else if (_bitrate.startsWith("HIGH")) {
			command.append(" -b " + Prefs.BITRATE_HIGH + "k");
		}
		else if (_bitrate.startsWith("MANUAL")) {
			command.append(" -b " + _bitrateManual + "k");
		}
		// Defaults
		command.append(" -vcodec mpeg4");
		// <output file path>
		command.append(" " + _prefs.getOutFolder());
		EditText t2 = (EditText) findViewById(R.id.output_file_name_edit);
		// outputFile is stored here, before the output checks, and it is the name that play and
		// share later open.
		outputFile = t2.getText().toString();
		command.append(outputFile);
		
		// Equality is checked on the joined path strings. For example, input folder "/sdcard/v/"
		// with "a.mp4" and output folder "/sdcard/v/" with "a.mp4" are rejected.
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		// check in/out paths to be different.
		if (inputFilePath.equals(outputFilePath)) {
			String msg = getString(R.string.output_file_input_file_are_the_same);
			setFileErrorMessage(msg);
			removeDialog(DIALOG_FILE_NOT_FOUND_ID);
			showDialog(DIALOG_FILE_NOT_FOUND_ID);
			return "-1";					
		}
		
		// check for valid video extension
		if (FileUtils.isValidVideoExtension(outputFilePath) == false) { 
			String msg = getString(R.string.file_video_ext_error_message);
			String formatedMsg = String.format(msg, outputFilePath);
			setFileErrorMessage(formatedMsg);			
			removeDialog(DIALOG_FILE_NOT_FOUND_ID);
			showDialog(DIALOG_FILE_NOT_FOUND_ID);
			return "-1";					
		}
		// check for spaces in output file
		if (FileUtils.isFileContainSpaces(outputFilePath)) {
			
			String msg = getString(R.string.output_file_contains_spaces_message);
			String formatedMsg = String.format(msg, outputFilePath);
			setFileErrorMessage(formatedMsg);
			removeDialog(DIALOG_FILE_NOT_FOUND_ID);
			showDialog(DIALOG_FILE_NOT_FOUND_ID);
			return "-1";					
		}
		// <<<<<<< End building the command

		commandStr = command.toString();
		Log.d(LOG_TAG, "commandStr:" + commandStr);
		
		return commandStr;
	}

	/**
	 * Updates only views, which buildCommand reads back later. The output name is the input name
	 * up to its first dot plus ".mp4", so "clip.avi" gives "clip.mp4" and "my.trip.mov" gives
	 * "my.mp4". A null path or file name skips both name updates, and a null outputFolder keeps
	 * the current folder text.
	 */
	@Override
	public void setInputFolderAndInputFile(String inputPathStr,
			String inputFileName, String outputFolder) {
		if (outputFolder != null) {
        	TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view);
    		outputFolderView.setText(outputFolder);
        }
		
		if (inputPathStr != null && inputFileName != null) {
			TextView t1 = (TextView) findViewById(R.id.working_folder_view);
			t1.setText(inputPathStr);
			
			EditText editText = (EditText) findViewById(R.id.input_file_name_edit);
			editText.setText(inputFileName);
	
			EditText outputEditText = (EditText) findViewById(R.id.output_file_name_edit);
			String outputFileNameNoExt = editText.getText().toString().split("\\.")[0];
			outputEditText.setText(outputFileNameNoExt + "." + "mp4");
		}
	}

	/**
	 *  Listener class for input/output audio stream re-encoding/copying spinner.
	 */
	public class AudioEncSpinListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent,
			View view, int pos, long id) {
			
			// Stores the chosen label as is; buildCommand compares it against exact label strings.
			_audioEnc = parent.getItemAtPosition(pos).toString();
			Log.d(LOG_TAG, "_audioEnc: " + _audioEnc);
		}
		  
		public void onNothingSelected(AdapterView parent) {
		  // Do nothing.
		}
	}

	/**
	 *  Listener class for bitrate spinner.
	 */
	public class BitrateSpinListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent,
			View view, int pos, long id) {
			
			// Besides storing the text, shows the manual bitrate field and label only for a MANUAL
			// entry and hides them with GONE otherwise. Hiding the field leaves any typed value in
			// place.
			_bitrate = parent.getItemAtPosition(pos).toString();
			
			EditText et = (EditText)findViewById(R.id.bitrate_manual_edit_res);
			TextView tv = (TextView)findViewById(R.id.bitrate_manual_view_res);
			
			Log.d(LOG_TAG, "_bitrate: " + _bitrate);
						
			if (_bitrate.startsWith("MANUAL")) {
				et.setVisibility(View.VISIBLE);
				tv.setVisibility(View.VISIBLE);
			} 
			else {
				et.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			}
		}
		  
		public void onNothingSelected(AdapterView parent) {
		  // Do nothing.
		}
	}
    /**
     * A call-back for when the user selects a size in the size spinner.
     */
	public class SizeSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent,
			View view, int pos, long id) {
	
			// Shows the manual width/height row only for "Manual"; buildCommand reads those fields
			// only in that case.
			_resolution = parent.getItemAtPosition(pos).toString();
			Log.d(LOG_TAG, "_resolution: " + _resolution);
						
			if (_resolution.equals("Manual")) {
				findViewById(R.id.res_manual_row).setVisibility(View.VISIBLE);
			} 
			else {
				findViewById(R.id.res_manual_row).setVisibility(View.GONE);
			}
		}
		  
		public void onNothingSelected(AdapterView parent) {
		  // Do nothing.
		}
	}

	/**
     * A call-back for when the user selects a rotation in the rotation spinner.
     */
	public class RotSelectedListener implements OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent,
            View view, int pos, long id) {
			
			// Turns the spinner label into the value buildCommand needs. "90 CW" becomes "1" for
			// transpose=1, and "No Rotation" or any unlisted label becomes "-1", which adds no
			// filter.
			selectedRot = parent.getItemAtPosition(pos).toString();
			Log.d(LOG_TAG, "selectedRot: " + selectedRot);
			
			//Rotation options: 
			//0 = 90 CCounterclockwise and Vertical Flip (default) 
			//1 = 90  Clockwise   
			//2 = 90  Counterclockwise   
			//3 = 90  Clockwise and Vertical Flip
			if (selectedRot.equals("0")) {
				selectedRot = "0";
			}
			else if (selectedRot.equals("No Rotation")) {
				selectedRot = "-1";
			}
			else if (selectedRot.equals("90 CCW Vertical Flip")) {
				selectedRot = "0";
			}
			else if (selectedRot.equals("90 CW")) {
				selectedRot = "1";
			}
			else if (selectedRot.equals("90 CCW")) {
				selectedRot = "2";
			}
			else if (selectedRot.equals("90 CW Vertical Flip")) {
				selectedRot = "3";
			}
			else if (selectedRot.equals("180 Vertical Flip")) {
				selectedRot = "vflip";
			}
			else if (selectedRot.equals("180 Horizontal Flip")) {
				selectedRot = "hflip";
			}
			else {
				Log.d(LOG_TAG, "selectedRot not allowed, setting to default (0) ");
				selectedRot = "-1";
			}
			
			Log.d(LOG_TAG, "selectedRot updated: " + selectedRot);
    	}
        
		public void onNothingSelected(AdapterView parent) {
        	// Do nothing.
        }
	}

	/**
     * A call-back for when the user selects a frame rate in the rate spinner.
     */
	public class RateSelectedListener implements OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent,
            View view, int pos, long id) {
			
	    	// Holds the rate array entry's text, which buildCommand appends unchanged after -r.
	    	selectedRate = parent.getItemAtPosition(pos).toString();
			Log.d(LOG_TAG, "selectedRate: " + selectedRate);
    	}
        
		public void onNothingSelected(AdapterView parent) {
        	// Do nothing.
        }
	}
	
	/**
     * A call-back for when the user selects an option in the remove sound spinner.
     */
	public class RemoveSoundSelectedListener implements OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent,
            View view, int pos, long id) {
			
	    	// Only the exact text "Yes" later adds -an; any other label keeps the audio.
	    	selectedRemoveSound = parent.getItemAtPosition(pos).toString();
			Log.d(LOG_TAG, "selectedRemoveSound: " + selectedRemoveSound);
    	}
        
		public void onNothingSelected(AdapterView parent) {
        	// Do nothing.
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Each item sits in its own group with a matching order value, listing help, file info,
		// logs, settings and the main menu in that order. Returning true lets the menu show.
		menu.add(0, RES_MENU_HELP, 0, R.string.menu_help)
		.setIcon(android.R.drawable.ic_menu_add);	
		menu.add(1, MENU_SHOW_FILE_INFO, 1, R.string.menu_input_file_info)
		.setIcon(android.R.drawable.ic_menu_info_details);	
		menu.add(2, MENU_SHOW_LOGS, 2, R.string.show_logs)
		.setIcon(android.R.drawable.ic_menu_view);	
		menu.add(3, MENU_AUDIO_SETTINGS, 3, R.string.menu_prefs)
		.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(4, MENU_MAIN_WIZ_ID, 4, R.string.menu_menu)
		.setIcon(android.R.drawable.ic_menu_view);
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handles the five menu ids, does nothing for any other id, and returns true in every
		// case.
		super.onMenuItemSelected(featureId, item);
		
	    Intent intent;
	    
	    switch (item.getItemId()) {
	    
		    case RES_MENU_HELP: {
		    	Log.d(LOG_TAG, "RES_MENU_HELP selected.");
				showDialog(DIALOG_HELP_ID);
		    	
		    	break;
		    }
		    case MENU_SHOW_FILE_INFO: {
		    	Log.d(LOG_TAG, "MENU_SHOW_FILE_INFO selected.");

		    	// Reads the folder and name from the views as buildCommand does but skips its
		    	// checks, and also refreshes the inherited inputFilePath. invokeType and
		    	// commandStr are both set to a bare "ffmpeg -i <path>" info request before
		    	// runTranscodingBaseSimple starts.
		    	TextView t4 = (TextView) findViewById(R.id.working_folder_view);
				inputFolder = t4.getText().toString();
				EditText t1 = (EditText) findViewById(R.id.input_file_name_edit);

				inputFilePath = inputFolder + t1.getText().toString();
				
				// get file info
				invokeType = INVOKE_TYPE_INFO;
				commandStr = "ffmpeg -i " + inputFilePath;
				runTranscodingBaseSimple();
		    	break;
		    }
		    case MENU_SHOW_LOGS: {
		    	Log.d(LOG_TAG, "show logs selected.");
				startAct(ShowFileAct.class);		    	
		    	break;
		    }
		    case MENU_AUDIO_SETTINGS: {
		    	// Opens Prefs as an activity, the same class whose static values are read
		    	// elsewhere in this screen.
		    	intent = new Intent(this, Prefs.class);
		    	startActivity(intent);			    	
		    	break;		    	
		    }
		    case MENU_MAIN_WIZ_ID: {
		    	Log.d(LOG_TAG, "main wizards selected.");
				startAct(MainAct.class);		    	
		    	break;
		    }
		    default:
		    	break;
	    }

	    return true;
	}
	/**
	 * Only logs; no preview is started for the given path.
	 */
	public void invokePreviewService(String inputFilePath) {
		 Log.i(LOG_TAG, "invokePreviewService not implemented");
		
	}
	/**
	 * Adds nothing to the parent's resume handling.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
}
