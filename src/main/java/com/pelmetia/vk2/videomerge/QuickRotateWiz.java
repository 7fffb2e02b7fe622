/*
 * Lets the user pick a video, copy it beside the original under a "_rotated" name, and rotate that
 * copy by rewriting only the display matrix in its first track's header, then play or share the
 * result. A pick goes through either the Android picker or a file chooser, chosen by a preference.
 * onActivityResult routes the result, isSupportsQrot checks that the header exists, and a
 * CopyFileBackground task starts the copy. The convert button runs QuickRotateBackground, which
 * waits for that copy, rewrites the matrix on outputFilePath and, on success, enables play and
 * share. outputFilePath and isQrotAfterTranscoding are static, so they outlive a single activity
 * instance.
 */
package com.pelmetia.vk2.videomerge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.Path;
import com.netcompss.utils.CopyFileBackground;
import com.pelmetia.vk2.videomerge.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.List;

public class QuickRotateWiz extends Base {

	private Button selectButton, convertButton, playButton, shareButton;
	
	/**
	 * path to the selected input file 
	 */
	private String inputFilePath;

	/**
	 * Static so a recreated activity keeps the last target; this is the file that is copied to,
	 * rotated, played and shared.
	 */
	private static String outputFilePath;
	
	private String workingFolder; 
	private String outputFile;
	
	/**
	 * Both pickers are launched with this code, and each result handler ignores results carrying
	 * another code.
	 */
	private int PICK_REQUEST_CODE = 0;
	private Prefs _prefs = null;
	/**
	 * Filled from the spinner's item text and passed unchanged to rotate as the angle, so the
	 * spinner entries must be exactly the strings rotate compares against ("0", "90", "180",
	 * "270").
	 */
	private String selectedRot = null;
	/**
	 * Reflects only the latest pick's isSupportsQrot result; invokeService refuses to rotate when
	 * it is false, except for the demo path.
	 */
	private boolean supportsQrot = false;
	/** The background copy of the picked file, which the rotation waits for. */
	private AsyncTask<String, Integer, Integer> copyTask = null;
	/**
	 * Static so that once a rotation has succeeded in this process, play and share stay enabled in
	 * any later instance of the activity.
	 */
	private static boolean isQrotAfterTranscoding = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _prefs = new Prefs();
        _prefs.setContext(getApplicationContext());
        
        setContentView(R.layout.quick_rotate_wiz);

        TextView t = (TextView) findViewById(R.id.working_folder_view);
        t.setText(demoVideoFolder);
        workingFolder = demoVideoFolder;
        
		inputFilePath = workingFolder + getResources().getString(R.string.input_file_name_edit);
        EditText outputEdit = (EditText) findViewById(R.id.output_file_name_edit);
        // just for demo purpose
        outputEdit.setText(getResources().getString(R.string.input_file_name_edit));
        
        // Only set to the demo default when no earlier pick in this process has set it, because
        // the field is static.
        if (outputFilePath == null){
        	outputFilePath = workingFolder + getResources().getString(R.string.input_file_name_edit);
        }
        
		Spinner rotSpinner = (Spinner) findViewById(R.id.rot_spinner);
		ArrayAdapter<CharSequence> rAdapter = ArrayAdapter.createFromResource(
				this, R.array.qrot_array, android.R.layout.simple_spinner_item);
		rAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rotSpinner.setAdapter(rAdapter);

		// Changing the spinner only records the angle; nothing is rotated until the convert button
		// is pressed.
		rotSpinner.setOnItemSelectedListener(new RotSelectedListener());
		
        selectButton = (Button) findViewById(R.id.select_button);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				Log.d(TAG,"==============================Select button is clicked");

				boolean isAndroidPicker = Prefs.isAndroidSelector(QuickRotateWiz.this);
				Log.d(TAG,"isAndroidPicker: " + isAndroidPicker);
				if (isAndroidPicker == true){
					// native selector
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_PICK);
					Uri startDir = Uri.fromFile(new File("/sdcard"));
					intent.setDataAndType(startDir, "video/*");
					startActivityForResult(intent, PICK_REQUEST_CODE);
				} else {
					// user prefs says to use the external selector (pals)
					Intent intent = new Intent(QuickRotateWiz.this, FileChooserActivity.class);
					// Reopens the chooser in the folder stored by handleInternalPicker after the
					// last pick, falling back to the working folder on first use.
					String pickPath = Prefs.getLastPickPath(QuickRotateWiz.this);
					if (pickPath == null){
						pickPath = workingFolder;
					}

					Log.d(TAG,"pickPath: " + pickPath);

					intent.putExtra("rootpath", (Parcelable)new LocalFile(pickPath));
					// Limits the chooser to files with these extensions, matched
					// case-insensitively; a match does not mean the file has an MP4 track header,
					// which isSupportsQrot checks afterwards.
					intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
					startActivityForResult(intent, PICK_REQUEST_CODE);
				}

			}			
		});
		
		convertButton = (Button) findViewById(R.id.convert_button_reen);
		convertButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick( View v ) {
				invokeService();
			}			
		});
		
		playButton = (Button) findViewById(R.id.play_button_reen);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				String outputFileURL = outputFilePath; 
				Log.d(TAG,"Play button is clicked, playing: " + outputFileURL);
				
	            // Registers the output with the media store so that a player gets a content URI;
	            // when the insert returns null, an existing row for the same path is looked up
	            // instead.
	            ContentValues content = new ContentValues(4);
	            content.put(MediaStore.Video.Media.TITLE, outputFile);
	            content.put(MediaStore.Video.Media.DATE_ADDED,System.currentTimeMillis() / 1000);
	            content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	            content.put(MediaStore.Video.Media.DATA, outputFileURL);
	            ContentResolver resolver = QuickRotateWiz.this.getContentResolver();
	            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
	            
	            Log.d(TAG,"content uri: " + uri);
	            if (uri == null) {
	            	Log.w(TAG,"content uri is null, 4.3 fix attempt 1");
	            	String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(),outputFileURL);
	            	if (cUri != null){
	            		uri = Uri.parse(cUri);
	            		Log.d(TAG,"content uri(after fix 1): "+uri);
	            	} 
	            } 
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				boolean isKitkatOrAbove = Prefs.isAndroidVersionKitkatOrAbove();
				if (uri == null || isKitkatOrAbove) {
					Log.w(TAG,"content uri is null, 4.3 fix attempt 2, is isKitkatOrAbove: " + isKitkatOrAbove);
					uri = Uri.parse("file://" + outputFileURL);
					Log.d(TAG,"content uri(after fix 2): "+uri);
				}  
				
				intent.setDataAndType(uri, "video/mp4");
				startActivity(intent);
			}			
		});
		// Play and share start disabled until a rotation succeeds; the static flag keeps them
		// enabled when the activity is recreated after one.
		if (!isQrotAfterTranscoding) {
			playButton.setEnabled(false);
		}

		shareButton = (Button) findViewById(R.id.share_button_comp);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				String outputFileURL = outputFilePath; 
				Log.d(TAG,"Share button is clicked, sharing: " + outputFileURL);
				
	            ContentValues content = new ContentValues(4);
	            content.put(MediaStore.Video.Media.TITLE, outputFile);
	            content.put(MediaStore.Video.Media.DATE_ADDED,System.currentTimeMillis() / 1000);
	            content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	            content.put(MediaStore.Video.Media.DATA, outputFileURL);
	            ContentResolver resolver = QuickRotateWiz.this.getContentResolver();
	            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
	            
	            Log.d(TAG,"content uri: " + uri);
	            if (uri == null) {
	            	Log.w(TAG,"content uri is null, 4.3 fix attempt 1");
	            	String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(),outputFileURL);
	            	if (cUri != null){
	            		uri = Uri.parse(cUri);
	            		Log.d(TAG,"content uri(after fix 1): "+uri);
	            	}
	            } 
	            
	            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	            if (uri == null){
	            	Log.w(TAG,"ContentResolver returned null, 4.3 bug, trying to recover...");
	            	uri = Uri.parse("file://" + outputFileURL); // ANDROID 4.3 bug workaround, trying to recover
	            }
	            intent.setType("video/*");
	            intent.putExtra(Intent.EXTRA_STREAM, uri);
	            startActivity(Intent.createChooser(intent, "Share using"));
			}
		});
		if (!isQrotAfterTranscoding) {
			shareButton.setEnabled(false);
		}
    }
    
    private void handleAndroidPicker(int requestCode, int resultCode, Intent data){
		// Android Picker
    	if (requestCode == PICK_REQUEST_CODE) {
		    if (resultCode == Activity.RESULT_OK) {
		        // Get the Uri of the selected file 
		        Uri uri = data.getData();
		        data.getType();
		        Log.d(TAG, "Android Picker completed: " + uri);
		        if (uri != null){
		        	String path = uri.toString();
		        	// Only content URIs are handled; any other scheme ends here with no message
		        	// and no change to the selection.
		        	if (path.toLowerCase().startsWith("content://")){
		        		// the selected content uri must resolve to a local file path
		        		path = getRealPathFromURI(uri);
		        		
		        		if (path != null){
		        			Log.i(TAG, "media path: " + path);
			        		// The target path is derived from the picked path before the support
			        		// check, so it changes even when the check then fails and no copy is
			        		// made.
			        		outputFilePath = FileUtils.getNewPathNameAddedBeforeLastDot(path,"_rotated");
			        		// When this is false the user has already seen toasts from
			        		// isSupportsQrot, so nothing more is shown here.
			        		supportsQrot = isSupportsQrot(path);
			        		if (supportsQrot){
				        		// The rotation later runs on outputFilePath, which this background
				        		// copy writes, so the picked original is left untouched. The copy
				        		// runs asynchronously, and a rotation started before it finishes
				        		// waits for it.
				        		copyTask = new CopyFileBackground(this).execute(path, outputFilePath, "fileCopy");
					        	workingFolder = FileUtils.getInputFolderFromFilePath(path);
					        	Log.d(TAG, "workingFolder from pick: " + workingFolder);
					        	Log.d(TAG, "orig path from pick: " + path);
					        	Log.d(TAG, "output path: " + outputFilePath);
					        	String inputFileName = FileUtils.getFileNameFromFilePath(path);
					        	String outputFileName = FileUtils.getFileNameFromFilePath(outputFilePath);
					        	// Shows the folder and both names in the form and sets outputFile,
					        	// which play and share use as the media title.
					        	setWorkingFolderInputAndOutput(workingFolder,inputFileName,outputFileName);
			        		}
		        		} else {
		        			Toast.makeText(this, "Failed to locate file, make sure The file exists locally", Toast.LENGTH_LONG).show();
		        		}
		        	}
		        }
		    } else {
		    	Log.i(TAG, "Back from pick with cancel status");
		    }
	    }
    }
    
    private void handleInternalPicker(int requestCode, int resultCode, Intent data){
    	if (requestCode == PICK_REQUEST_CODE) {
    		if (resultCode == Activity.RESULT_OK) {
    			List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra("results");
    			String path = null;
    			// Only the last entry survives the loop, so with several files the final one is
    			// used; an empty list leaves path null and nothing happens.
    			for (File f : files) {
    				path = f.getAbsolutePath();
    			}

    			Log.d(TAG, "Internal Picker completed: " + path);
    			if (path != null) {
    				String pickPath = FileUtils.getInputFolderFromFilePath(path);
    				Log.d(TAG, "setting pickPath to prefs: "+pickPath);
    				// The folder is remembered for the next chooser even if the file then fails
    				// the support check.
    				Prefs.setLastPickPath(QuickRotateWiz.this, pickPath);
    				
    				supportsQrot = isSupportsQrot(path);
    				
    				if (!supportsQrot){
    					// toast is already shown, here we just stop
    					return;
    				}
    				
    				// Unlike the Android picker path, here the target path changes only after the
    				// file has passed the check.
    				outputFilePath = FileUtils.getNewPathNameAddedBeforeLastDot(path,"_rotated");
    				copyTask = new CopyFileBackground(this).execute(path, outputFilePath, "fileCopy");
    				workingFolder = FileUtils.getInputFolderFromFilePath(path);
    				Log.d(TAG, "workingFolder from pick: " + workingFolder);
    				Log.d(TAG, "orig path from pick: " + path);
    				Log.d(TAG, "output path: " + outputFilePath);
    				String inputFileName = FileUtils.getFileNameFromFilePath(path);
    				String outputFileName = FileUtils.getFileNameFromFilePath(outputFilePath);
    				setWorkingFolderInputAndOutput(workingFolder,inputFileName,outputFileName);
    			}
    		} else {
		    	Log.i(TAG, "Back from pick with cancel status");
    		}
    	}
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The handler is chosen by the preference as read now, so it must still match the picker
		// that was launched; each handler expects its own result format.
		boolean isAndroidPicker = Prefs.isAndroidSelector(this);
		Log.d(TAG, "isAndroidPicker: " + isAndroidPicker);
    	if (isAndroidPicker == true) {
    		handleAndroidPicker(requestCode, resultCode, data);
    	} else {
    		handleInternalPicker(requestCode, resultCode, data);
    	}

    	// keep the latest result as the activity's intent
    	Log.d(TAG,"onActivityResult setIntent");
    	setIntent(data); 
    }

/**
 * Set the working folder with the files selected
 * @param workingFolder
 * @param inputFileName 
 * @param outputFileName 
 */
    public void setWorkingFolderInputAndOutput(String workingFolder, String inputFileName, String outputFileName) {
        TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view);
        workingFolderView.setText(workingFolder);
        
        EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit);
        inputFileNameEdit.setText(inputFileName);
        
        EditText outputFileNameEdit = (EditText) findViewById(R.id.output_file_name_edit);
        outputFileNameEdit.setText(outputFileName);
        // outputFile is read back from the field, so it holds exactly the name shown to the user.
        outputFile = outputFileNameEdit.getText().toString();  
    }


	/**
	 * This returns the path from the DATA column of the first row, or null when the URI's
	 * provider has no such column or no row; the caller then tells the user.
	 */
	private String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    if (column_index < 0 || !cursor.moveToFirst()) {
	    	return null;
	    }
	    return cursor.getString(column_index);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main_actionbar, menu);
		
		// add( GroupId, ItemId, Order, TitleRes )
		menu.add( 0, 28, 0, R.string.menu_help  ).setIcon( android.R.drawable.ic_menu_help );
		// Together with the help item above, the ids 28, 4, 36 and 5 are the cases
		// onMenuItemSelected switches on, so a change here needs the matching change there.
		menu.add( 3, 4, 3, R.string.menu_about  ).setIcon( android.R.drawable.ic_menu_agenda );
		menu.add( 4, 36, 4, R.string.menu_prefs  ).setIcon( android.R.drawable.ic_menu_preferences );
		menu.add( 5, 5, 5, R.string.menu_menu ).setIcon( android.R.drawable.ic_menu_view );
		
        return true;
    }
    
    
    @Override
	public boolean onMenuItemSelected( int featureId, MenuItem item ){
		super.onMenuItemSelected( featureId, item );

		// Unknown ids fall through to the default case and are still reported as handled, because
		// the method returns true.
		switch( item.getItemId() ){
		
		case R.id.menu_actionbar_main:{
					Log.d(TAG, "ActionBar main selected");
					startAct(MainAct.class);
					break;
		}

		// main menu
		case 5:{
			Log.d(TAG, "main wizards selected.");
			Intent intent2 = new Intent(this, MainAct.class);
			startActivity(intent2);
			break;
		}
		
		// help
		case 28:{
			showDialog( 27 );
			break;
		}		
		// preferences
		case 36:{
			Intent intent = new Intent(this, Prefs.class);
			startActivity(intent);
			break;
			
		}

		// about
		case 4:{
			showDialog( 0 );
			break;
		}
		
		default : break;
			
		}
    	return true;
	
	}


    /**
     * Non-static inner class, so it can reach the activity's buttons and copyTask. The wake lock
     * and progress dialog created in onPreExecute are released in onPostExecute or onCancelled.
     */
    public class QuickRotateBackground extends AsyncTask<String, Integer, Integer> {
    	
		ProgressDialog progressDialog; 
		PowerManager.WakeLock _wakeLock;
		private Base _act;
    	
    	public  QuickRotateBackground(Base act) {
    		super();
    		_act = act;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		// keep the CPU running while the rotation is working
    		PowerManager pm = (PowerManager)_act.getSystemService(Context.POWER_SERVICE);    		    		
    		// A partial wake lock keeps the CPU running while the screen may turn off, so a long
    		// rewrite is not suspended.
    		_wakeLock= pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
    		
    		Log.d(TAG,"Acquire wake lock");
    		_wakeLock.acquire();
    		
    		progressDialog = new ProgressDialog( _act );
    		progressDialog.setMessage( "Working...\nDepends on your file size, this can take up-to few mins. " );
    		progressDialog.show();
    	}
    	
		@Override
		protected Integer doInBackground(String... params) {
			Log.d(TAG,"QuickRotateBackground doInBackground started");
			
			// params are the file to rotate and the angle text, in the order invokeService passes
			// them.
			String filePath = params[0];
			String angle = params[1];
			try {
				// The picked file's copy is rotated in place, so it must be whole first.
				if (copyTask != null) copyTask.get();
			} catch (Exception e) {
				// A failed or interrupted copy is only logged; rotate still runs on whatever is at
				// the path.
				Log.e(TAG, "waiting for the copy failed", e);
			}
    		
    		// 0 when the file is rotated, -1 when rotate logged an exception.
    		return new Integer(rotate(filePath,angle));
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onCancelled() {
			Log.d(TAG,"QuickRotateBackground onCancelled");
			progressDialog.dismiss();
			Log.d(TAG,"Releasing wake lock");
			if (_wakeLock != null)
				_wakeLock.release();
			
			super.onCancelled();
		}

		private int rotate(String path, String angle){

			Log.d(TAG, "path: " + path + " angle: " + angle);
			
			String fileName = path;
			FileChannel rChannel = null;
			FileChannel wChannel = null;
			try {
				// Two channels on one file: the read channel feeds the parser, and the read-write
				// channel receives the box tree written back from the file's start.
				rChannel = new RandomAccessFile(fileName, "r").getChannel();
				wChannel = new RandomAccessFile(fileName, "rw").getChannel();
				IsoFile isoFile = new IsoFile(new FileDataSourceImpl(rChannel));
				// Only the first track's header is changed; any other tracks keep their matrices.
				TrackHeaderBox trakh = Path.getPath(isoFile, "/moov[0]/trak[0]/tkhd[0]");
				double arr180[] = { -1, 0, 0 , 0, -1, 0, 0, 0, 1 };
				double arr270[] = { 0, -1, 0 , 1, 0, 0, 0, 0, 1 };
				// The entries are in file order a, b, u, c, d, v, x, y, w. For "90" this gives
				// a=0, b=1, c=-1, d=0 and w=1, a quarter turn, while arr0 is the identity.
				double arr90[] = { 0, 1, 0 , -1, 0, 0, 0, 0, 1 };
				double arr0[] = { 1, 0, 0 , 0, 1, 0, 0, 0, 1 };
				// Any angle other than "0", "90", "180" or "270" leaves arr null, so arr[0] below
				// throws a NullPointerException, which is not caught here.
				double arr[] = null;
				if (angle.equals("0"))
					arr = arr0;
				else if (angle.equals("90"))
					arr = arr90;
				else if (angle.equals("180"))
					arr = arr180;
				else if (angle.equals("270"))
					arr = arr270;

				
				// The new matrix replaces the stored one instead of combining with it, so choosing
				// "90" twice still gives 90 degrees and "0" undoes an earlier rotation. The sample
				// data is not touched, which keeps the operation quick.
				trakh.setMatrix(Matrix.fromFileOrder(arr[0], arr[1], arr[2], arr[3], arr[4], arr[5], arr[6], arr[7], arr[8]));
				// Writes every box back through the write channel; only the matrix values differ
				// from what was read, so the boxes keep their sizes and line up with the original
				// bytes.
				isoFile.getBox(wChannel);
				return 0;
			} catch (FileNotFoundException e1) {
				Log.e(TAG,"FileNotFoundException",e1);
			} catch (IOException e) {
				Log.e(TAG,"IOException",e);
			} finally {
				// The channels are closed whether or not an exception was thrown.
				try {
					if (rChannel != null) rChannel.close();
					if (wChannel != null) wChannel.close();
				} catch (IOException e) {
					Log.e(TAG,"IOException",e);
				}
			}
			// Reached only after a logged I/O exception; onPostExecute then shows the failure
			// message instead of enabling the buttons.
			return -1;
		}
    	
    	
    	
    	@Override
    	protected void onPostExecute(Integer result) {
    		Log.d(TAG, "QuickRotateBackground onPostExecute");
			
			Log.d(TAG,"Releasing wake lock");
			if (_wakeLock != null)
				_wakeLock.release();

    		progressDialog.dismiss();
    		
    		// enable the play/share buttons once the file is rotated
    		if (result == 0) {
    			playButton.setEnabled(true);
    			shareButton.setEnabled(true);
    			isQrotAfterTranscoding = true;
    		} else {
    			Toast.makeText(_act, getString(R.string.notif_message_fail), Toast.LENGTH_LONG).show();
    		}
    		
    		super.onPostExecute(result);
    	}
    }
    
    /**
     * Opens and parses the file and reports whether its first track has a header to rewrite. A
     * missing header also shows two toasts, while an open or parse failure returns false with only
     * a log entry.
     */
    private boolean isSupportsQrot ( String path ){
    	boolean isSupportsQrot = false;
		FileChannel rChannel = null;
		try {
			rChannel = new RandomAccessFile(path, "r").getChannel();
			IsoFile isoFile = new IsoFile(new FileDataSourceImpl(rChannel));
			TrackHeaderBox trakh = Path.getPath(isoFile, "/moov[0]/trak[0]/tkhd[0]");
			if (trakh != null){
				isSupportsQrot = true;
			} else {
				Log.e(TAG,"file: "+ path + " is not supported by qrot");
				Toast.makeText(this, "File: " + path + "is not supported by quick rotation method", Toast.LENGTH_LONG).show();
				Toast.makeText(this, "Please try frame by frame rotation, or select other video,", Toast.LENGTH_LONG).show();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG,"FileNotFoundException",e);
		} catch (IOException e) {
			Log.e(TAG,"IOException",e);
		} finally {
			try {
				if (rChannel != null) rChannel.close();
			} catch (IOException e) {
				Log.e(TAG,"IOException",e);
			}
		}

		return isSupportsQrot;
    }
	
    
    public void invokeService(){
    	Log.i(TAG, "invokeService called");
    	// check if it's the demo
    	boolean isDemo = outputFilePath.contains("vk2/in.mp4");
    	// isDemo lets the default demo path through without a pick having passed isSupportsQrot;
    	// any other path needs supportsQrot from the latest pick.
    	if (supportsQrot || isDemo){
    		// Rotates outputFilePath, the copy made at pick time, so the picked original is never
    		// modified.
    		new QuickRotateBackground(this).execute(outputFilePath, selectedRot);
    	} else {
    		Log.i(TAG, "not calling QuickRotateBackground, file not supported.");
    	}
    }
    
    public class RotSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			// Runs for each new selection; execute receives the value current at convert time, so
			// changing the spinner during a rotation does not affect that rotation.
			selectedRot = parent.getItemAtPosition(pos).toString();

			Log.d(TAG,"selectedRot updated: " + selectedRot);
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}

	}
    
	@Override
	protected void onResume() {
		super.onResume();
		// TAG is inherited; a null value is taken to mean that the process restarted and static
		// fields were lost, so the user is sent back to the main screen.
		if (TAG == null){
			Log.w(TAG, "resuming after long time, all statics are null, going to main");
			startAct(MainAct.class);			
		} else {
			Log.d(TAG, "BaseWizard onResume, statics are OK");
		}
	}
	
	/**
	 * Starts the given activity without finishing this one, so Back returns here.
	 */
	protected void startAct(Class act) {
    	Intent intent = new Intent(this, act);
    	Log.d(TAG,"Starting act:" + act);
    	startActivity(intent);
	}
    
}
