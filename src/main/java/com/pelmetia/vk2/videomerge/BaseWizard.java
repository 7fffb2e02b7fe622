/*
 * Base activity for wizard screens that pick input files or folders, run an FFmpeg command through
 * LoadJNI, and report progress and the result. onActivityResult routes each picker result, using
 * static Prefs flags, to one of three handlers, and each handler passes the chosen paths to the
 * subclass through setInputFolderAndInputFile. runTranscodingBase shows a cancelable progress
 * dialog and starts two threads. One runs commandStringArr, or commandStr when that array is null.
 * The other polls the log every 300 ms to update the dialog and a notification. The worker then
 * posts to handler, which calls handleServiceFinished on the UI thread. runTranscodingBaseSimple
 * runs the same command in an AsyncTask, which ends in the preview or info handler chosen by
 * invokeType.
 */
package com.pelmetia.vk2.videomerge;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;
import com.netcompss.utils.CopyFileBackground;
import com.pelmetia.vk2.videomerge.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract wizard activity. Subclasses supply setInputFolderAndInputFile and must set a command,
 * outputFile and a non-null _prefs before a run ends, because the finish handlers build the output
 * path from _prefs.getOutFolder() + outputFile.
 */
public abstract  class BaseWizard extends Base{

    
    /**
     * One id serves both the progress notification and the finish notification, so the finish
     * notification replaces the progress one in place. Because the field is static, every wizard
     * instance posts under this same id.
     */
    private static int NOTIFICATION_ID = 0;
    
    protected ProgressDialog progressDialog;
    protected Button convertButton;
    protected Button playButton;
    protected Button shareButton;
    protected Button selectButton;
    protected Button selectSoundButton;
    /**
     * A new horizontal dialog is made for each runTranscodingBase call. The handler dismisses it
     * only when it is non-null.
     */
    public ProgressDialog progressBar;
    protected String commandStr;
    /**
     * Takes precedence over commandStr. The progress thread sets it back to null when a run
     * reaches 100, so the next run uses commandStr unless a subclass sets the array again.
     */
    protected String[] commandStringArr;
    protected boolean started = false;
    protected boolean invokeFlag = false;
    protected String outputFile;
    protected String inputFilePath;
    /**
     * Each picker handler ignores results whose request code differs from this value.
     */
    protected int PICK_REQUEST_CODE = 0;
    /**
     * Filled only by a multi-file internal pick. Each such pick replaces the list rather than
     * appending to it.
     */
    protected ArrayList<String> _selectedFilesPathsArr;
    public ArrayList<String> getSelectedFilesPathsArr() {
        return _selectedFilesPathsArr;
    }
    public String getOutputFile() {
        return outputFile;
    }
    public String getInputFilePath() {
        return inputFilePath;
    }
    /**
     * Static, so it outlives the activity instance. It is set when a primary internal pick ends in
     * "acv", and that pick then leaves the input file unchanged.
     */
    protected static String acvFilePath;
    protected Prefs _prefs = null;
    /**
     * Read only by TranscdingBackground.onPostExecute. PREVIEW leads to
     * handlePreviewServiceFinished, and any other value leads to handleInfoServiceFinished. Both
     * of those handlers set it back to REGULAR.
     */
    protected int invokeType = 0;
    protected final int INVOKE_TYPE_REGULAR = 0;
    protected final int INVOKE_TYPE_INFO = 1;
    protected final int INVOKE_TYPE_PREVIEW = 2;
    /**
     * The handler compares only against this value, so any other message, including
     * FINISHED_TRANSCODING_MSG, is treated as a normal finish.
     */
    private final int STOP_TRANSCODING_MSG = -1;
    private final int FINISHED_TRANSCODING_MSG = 0;
    /**
     * Set by the handler's cancel path, and read by handleServiceFinished and finishNotification.
     * It is cleared at the start of runTranscodingBase and again when progress reaches 100.
     */
    protected boolean isServiceStopped = false;
    /**
     * One-shot: handleServiceFinished shows the size comparison toast and then clears this flag.
     */
    protected boolean isCompress = false;
    /**
     * One-shot: when false, finishNotification leaves out the Share action and sets this back to
     * true.
     */
    protected boolean isVideoWizard = true;
    LoadJNI vk;
    
    /**
     * File picks pass null for the output folder. Folder picks pass a single folder, in the first
     * or third slot, with the other arguments null.
     */
    abstract void setInputFolderAndInputFile(String inputFolder, String inputFileName, String outputFolder);
    
    private void handleAndroidPicker(int requestCode, int resultCode, Intent data) {
        
            if (requestCode == PICK_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    data.getType();
                    Log.d("ffmpeg4android", "Android Picker completed: " + uri);
                    if (uri != null) {
                        String pathFromUri = uri.toString();
                        if (pathFromUri.toLowerCase().startsWith("content://")) {
                            // get the path from content
                            String filePath = getRealPathFromURI(uri);
                            if (filePath != null) {
                                Log.i("ffmpeg4android", "media path: " + filePath);
                                // Fix filnames with spaces
                                if (filePath.contains(" ")) {
                                    // CopyFileBackground copies the file on a background task,
                                    // while filePath is switched at once to the copy's path in
                                    // demoVideoFolder as given by getCopyValidFilePath.
                                    String fileStr = filePath;
                                    String[] params = {fileStr, demoVideoFolder};
                                    new CopyFileBackground(BaseWizard.this).execute(params);
                                    filePath = FileUtils.getCopyValidFilePath(fileStr, demoVideoFolder);
                                }
                                
                                // Both branches hand the same folder and file name to the
                                // subclass. Only the primary pick also stores the folder in the
                                // inputFolder field.
                                if (Prefs.seconderySelectorFlag == false) {
                                    inputFolder = FileUtils.getInputFolderFromFilePath(filePath);
                                    Log.d("ffmpeg4android", "inputFolder from pick: " + inputFolder);
                                    String inputFileName = FileUtils.getFileNameFromFilePath(filePath);
                                    
                                    setInputFolderAndInputFile(inputFolder, inputFileName, null);
                                    
                                } else {
                                    Log.d("ffmpeg4android", "not setting working folder, secondery pick ");
                                    String inputFileName = FileUtils.getFileNameFromFilePath(filePath);
                                    setInputFolderAndInputFile(FileUtils.getInputFolderFromFilePath(filePath), inputFileName, null);
                                }
                                
                            } else {
                                // Reached when getRealPathFromURI finds no cursor, no DATA column
                                // or no row.
                                Toast.makeText(BaseWizard.this, "Failed to locate file, make sure The file exists locally", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // Handle cancel
                    Log.i("ffmpeg4android", "Back from pick with cancel status");
                } 
            }
    }
    
    /**
     * Handles the result of the internal file picker (single or multi file selection).
     */
    private void handleInternalPicker(int requestCode, int resultCode, Intent data) {
        
            // As in handleAndroidPicker, results for other request codes are ignored.
            if (requestCode == PICK_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    // The "results" extra holds a list of LocalFile. The loop leaves filePath at
                    // the last entry, so in a multi-file pick the last file decides the folder and
                    // input name. An empty list leaves filePath null, and nothing further happens.
                    List<LocalFile> files = (List<LocalFile>) 
                        data.getSerializableExtra("results");
                    
                    // internal picker -- single interface 
                    String filePath = null;
                    for (File file : files){
                        filePath = file.getAbsolutePath();
                    }
                    Log.d("ffmpeg4android", "Internal Picker completed: " + filePath);
                    if (filePath != null) {
                        // Both paths remember the folder as the last pick path. Only a single-file
                        // pick replaces a path containing spaces with a copy; multi-file paths are
                        // stored unchanged.
                        if (files.size() == 1) {
                            // Handle single file selection
                            Log.i("ffmpeg4android", "Single file selection");
                            String pickPath = FileUtils.getInputFolderFromFilePath(filePath);
                            Log.d("ffmpeg4android", "setting pickPath to prefs: " + pickPath);
                            Prefs.setLastPickPath(this, pickPath);
                            // Fix filnames with spaces
                            if (filePath.contains(" ")) {
                                String fileStr = filePath;
                                String[] params = {fileStr, demoVideoFolder};
                                new CopyFileBackground(BaseWizard.this).execute(params);
                                filePath = FileUtils.getCopyValidFilePath(fileStr, demoVideoFolder);
                            }
                        } else {
                            // Handle multi file selection
                            Log.i("ffmpeg4android", "Multi file selection");
                            String pickPath = FileUtils.getInputFolderFromFilePath(filePath);
                            Log.d("ffmpeg4android", "setting pickPath to prefs: " + pickPath);
                            Prefs.setLastPickPath(this, pickPath);
                            _selectedFilesPathsArr = new ArrayList<String>();
                            for (File iFile : files) {
                                Log.d("ffmpeg4android", "Got file: " + iFile.getAbsolutePath());
                                _selectedFilesPathsArr.add(iFile.getAbsolutePath());
                            }
                        }
                        
                        // The acv check applies to primary picks only; a secondary pick always
                        // becomes the input file.
                        if (Prefs.seconderySelectorFlag == false) {
                            
                            // check inner pick for acv
                            if (filePath.toLowerCase().endsWith("acv")) {
                                Log.i("ffmpeg4android", "acv file pick: " + filePath );
                                acvFilePath = filePath;
                                return;
                            }

                            inputFolder = FileUtils.getInputFolderFromFilePath(filePath);
                            Log.d("ffmpeg4android", "input from pick: " + inputFolder);
                            String inputFileName = FileUtils.getFileNameFromFilePath(filePath);
                            Log.d("ffmpeg4android", "inputFileName from pick: " + inputFileName);
                            setInputFolderAndInputFile(inputFolder, inputFileName, null);
                            
                        } else {
                            Log.d("ffmpeg4android", "not setting working folder, secondery pick ");
                            String inputFileName = FileUtils.getFileNameFromFilePath(filePath);
                            setInputFolderAndInputFile(FileUtils.getInputFolderFromFilePath(filePath), inputFileName, null);
                        }
                    }
                } else {
                    // Handle cancel
                    Log.i("ffmpeg4android", "Back from pick with cancel status");
                } 
            }
    }
    
    /**
     * Handles a folder selection, either as output folder or as working folder.
     */
    private void handleInternalPickerFolder(int requestCode, int resultCode, Intent data) {
        Log.d("ffmpeg4android", "handleInternalPickerFolder");
            // The folder is taken from the last entry of the "results" list, in the same way as a
            // file pick.
            if (requestCode == PICK_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    List<LocalFile> files = (List<LocalFile>) 
                        data.getSerializableExtra("results");
                    
                    // A null list shows an error toast and returns. This return skips the reset of
                    // isFolderSelectionWorkingFolder at the end of the method.
                    if (files == null) {
                        Log.e("ffmpeg4android", "handleInternalPickerFolder, files are null, ending folder picker");
                        Toast.makeText(this, "handleInternalPickerFolder failed.", Toast.LENGTH_LONG).show();
                        Toast.makeText(this, "Please report scenario to support@mail.example", Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // internal picker -- single interface 
                    String folderPath = null;
                    for (File file : files){
                        folderPath = file.getAbsolutePath();
                    }
                    Log.d("ffmpeg4android", "Internal Picker completed: " + folderPath);
                    if (folderPath != null) {
                        // The trailing slash lets later code append a file name directly. For
                        // example, "/sdcard/out" becomes "/sdcard/out/", and getOutFolder() +
                        // "out.mp4" then gives "/sdcard/out/out.mp4".
                        folderPath += "/";
                        

                        if (Prefs.isFolderSelectionWorkingFolder == false)  { 
                            Log.d("ffmpeg4android", "Output folder selection");
                            setInputFolderAndInputFile(null, null, folderPath);
                        } else {
                            Log.d("ffmpeg4android", "working folder selection");
                            setInputFolderAndInputFile(folderPath, null, null);
                        }
                        
                        // Prefs is created here on demand, since no earlier step in this class
                        // sets it. Only an output-folder choice is persisted.
                        if (_prefs == null) {
                            Log.d("ffmpeg4android", "_prefs is null, creating instance");
                            _prefs = new Prefs();
                            _prefs.setContext(this.getApplicationContext());
                        }
                        if (Prefs.isFolderSelectionWorkingFolder == false) {
                            _prefs.setOutFolder(this.getApplicationContext(), folderPath);
                        }
                        
                    }
                } else {
                    // Handle cancel
                    Log.i("ffmpeg4android", "Back from pick with cancel status");
                } 
            }
            // Runs whatever the result code was, so the next folder pick defaults to choosing the
            // output folder.
            if (Prefs.isFolderSelectionWorkingFolder == true) {
                Prefs.isFolderSelectionWorkingFolder  = false;
            }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent is treated as a cancelled pick: no handler runs, but isFolderSelection is
        // still reset below.
        if (data != null) {


            if (Prefs.isFolderSelection) {
                Log.d("ffmpeg4android", "Folder selection");
                handleInternalPickerFolder(requestCode, resultCode, data);
            } else {
                
                // Even with the Android selector preference on, a result carrying the "results"
                // extra came from the internal chooser and is handled as one.
                boolean isAndroidPicker = Prefs.isAndroidSelector(this);
                Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
                if (isAndroidPicker == true) {
                    if (data.getSerializableExtra("results") != null) {
                        Log.i("ffmpeg4android", "Handeling internal picker, ingnoring Prefs, since using curve selector");
                        handleInternalPicker(requestCode, resultCode, data);
                    } else {
                        Log.i("ffmpeg4android", "intent.getSerializableExtra(FileChooserActivity._Results) is null, handeling Android picker.");
                        handleAndroidPicker(requestCode, resultCode, data);
                    }
                } else {
                    handleInternalPicker(requestCode, resultCode, data);
                }
                Log.d("ffmpeg4android", "!!!! onActivityResult setIntent");
                // Only after file picks does the picker result replace the activity's intent, so
                // later getIntent calls return it.
                setIntent(data);
                
            }

        } else {
            Log.i("ffmpeg4android", "Intent is null, selection calceled");    
        }
        
        // return to regular activity behavior.
        if (Prefs.isFolderSelection) {
            Log.d("ffmpeg4android", "onActivityResult finished, Returning to default: isFolderSelection = false");
            Prefs.isFolderSelection = false;
        }
        
    }
    
    /**
     * Runs on the UI thread from handler. It can run once for a cancel message and again when the
     * worker posts its finish message. A stop outranks a produced file; otherwise a non-empty
     * output file counts as success, and anything else counts as failure. The convert button is
     * re-enabled in every case.
     */
    public void handleServiceFinished() {
        Log.i("ffmpeg4android", "handleServiceFinished.");
        // output file path
        String outFileName = _prefs.getOutFolder() + outputFile; 
        boolean transcodingOK = FileUtils.checkIfFileExistAndNotEmpty(outFileName);
        convertButton.setEnabled(true);
        if (isServiceStopped == true) {
            Log.d("ffmpeg4android", "Handling ServiceStopped"); 
            Toast.makeText(BaseWizard.this, getString(R.string.notif_message_stopped), Toast.LENGTH_LONG).show();
            playButton.setEnabled(false);
            shareButton.setEnabled(false);
            
        } else if ((transcodingOK == true) && (isServiceStopped == false)) {
            Log.d("ffmpeg4android", "Handling transcodingOK");
            if (isCompress == true) {
                // Decimal megabytes. For example, an input of 25,000,000 bytes shows as 25.0M, and
                // an 8,500,000-byte output shows as 8.5M.
                float inputM = Prefs.inputFileSize/1000000f;
                long outputSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(outFileName);
                float outputM = outputSize/1000000f;
                Log.d("ffmpeg4android", "inputM: " + inputM + " outputM: " + outputM);
                Toast.makeText(this, "Compressed from: " + inputM + "M to : " + outputM + "M", Toast.LENGTH_LONG).show();
                isCompress = false;
            }
            playButton.setEnabled(true);
            shareButton.setEnabled(true);
        }else {
            Toast.makeText(BaseWizard.this, getString(R.string.notif_message_fail), Toast.LENGTH_LONG).show();
            playButton.setEnabled(false);
            shareButton.setEnabled(false);
        }
        // --- reset
        Prefs.setNumberOfInputFiles(getApplicationContext(), -1);
    }
    
    

    
    protected void handleInfoServiceFinished() {
        invokeType = INVOKE_TYPE_REGULAR;
        Log.i("ffmpeg4android", "FFMPEG finished (info)."); 
        // Removing the managed dialog first makes showDialog build it again through
        // onCreateDialog, instead of reusing the cached one.
        removeDialog(34);
        showDialog(34);
    }
   
    /**
     * Looks up the file path in the MediaStore DATA column of a content URI. managedQuery leaves
     * the cursor to the activity. The result is null when there is no cursor, no column or no row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) return null;
        return cursor.getString(column_index);
    }
         
    /** Copies the curve files the effects wizards load by name from the assets to demoVideoFolder. */
    protected void handleCopyOfCurvesFiles() {
        FileUtils.copyAssetsIfNeeded(this, demoVideoFolder, FileUtils.CURVE_FILES);
    }

    public void deleteLogs() {
        // Called at the start of each run, so the log parsers see only the current run's output.
        FileUtils.deleteFile(vkLogPath);
    }
    
    protected void startAct(@SuppressWarnings("rawtypes") Class act) {
        
        Intent intent = new Intent(this, act);
        Log.d("ffmpeg4android", "Starting act:" + act);
        startActivity(intent);
    }
    
    public void handlePreviewServiceFinished() {
        Log.i("ffmpeg4android", "FFMPEG finished (Preview)."); 
        invokeType = INVOKE_TYPE_REGULAR;
        
        Log.i("ffmpeg4android", "call video privew act..");
        
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        String outputFileURL = null;
        if (outputFile == null) {
            Log.e("ffmpeg4android", "output file is null for preview, setting out.mp4");
            outputFile = "out.mp4";
        }
        outputFileURL = _prefs.getOutFolder() + outputFile;
        Uri uri = Uri.parse("file://"+ outputFileURL);
        Log.d("ffmpeg4android", "uri: " + uri );
        i.setDataAndType(uri,"video/mp4");
        startActivity(i);
    }
   
    @Override
    protected void onResume () {
        super.onResume();
        
        // A null Prefs.TAG is taken to mean the static state has been reset, so the wizard sends
        // the user back to MainAct instead of running with empty statics.
        if (Prefs.TAG == null) {
            Log.w("ffmpeg4android", "resuming after long time, all statics are null, going to main");
            startAct(MainAct.class);
        } else {
            Log.d("ffmpeg4android", "BaseWizard onResume, statics are OK");
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        Log.d("ffmpeg4android", "BaseWizard onCreateOptionsMenu called");
        getMenuInflater().inflate(R.menu.main_actionbar, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        
        // Only the main action-bar item is handled here; every other item goes to the superclass,
        // whose result is returned.
        switch (item.getItemId()) {
        
          case R.id.menu_actionbar_main:
              Log.d("ffmpeg4android", "ActionBar main selected");
              startAct(MainAct.class);
              break;
        default:
            retVal = super.onOptionsItemSelected(item);
        break;
        }
        return retVal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
   

    ////////////// ASYNC //////////////
    
    public class TranscdingBackground extends AsyncTask<String, Integer, Integer> {

       /**
        * The AsyncTask path runs without a cancel button or a progress notification.
        */
       ProgressDialog progressDialog;
       Activity _act;
       
       public TranscdingBackground(Activity act) {
           _act = act;
       }
       
    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(_act);
        progressDialog.setMessage("Transcoding in progress...");
        progressDialog.show();
    }
    
       @Override
        protected Integer doInBackground(String... paths) {
           // The paths arguments are ignored; the command comes from the activity's fields, and
           // the result is always 0.
           Log.i("ffmpeg4android", "doInBackground started...");
           // this might take a while ...
           runTranscodingUsingLoader();
            
            Log.i("ffmpeg4android", "doInBackground finished");
            return 0;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
        }


        @Override
        protected void onCancelled() {
            Log.i("ffmpeg4android", "onCancelled");
            super.onCancelled();
        }


        @Override
        protected void onPostExecute(Integer result) {
            // The return code is read from workFolder + "/vk.log" and is only logged. The log is
            // then copied to demoVideoFolder.
            Log.i("ffmpeg4android", "onPostExecute");
            progressDialog.dismiss();
            super.onPostExecute(result);
             
            String status = GeneralUtils.getReturnCodeFromLog(workFolder + "/vk.log");
            Log.i("ffmpeg4android", "status: " + status); 
            GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);
            
            // Any invokeType other than PREVIEW, including REGULAR, ends in the info handler.
            if (invokeType == INVOKE_TYPE_PREVIEW) {
                handlePreviewServiceFinished();
            } else {
                handleInfoServiceFinished();
            }
            
        }
   }

    
    ////////////// ASYNC //////////////
    
    private Handler handler = new Handler() {
        // Created on the activity's thread in a field initializer, so messages are handled on the
        // UI thread and can safely touch views.
        @Override 
        public void handleMessage(Message msg) {
            Log.i("ffmpeg4android", "Handler got message");
            if (progressBar != null) {
                progressBar.dismiss();
                
                // Only the cancel message calls fExit and marks the run as stopped. Both messages
                // end in handleServiceFinished.
                if (msg.what == STOP_TRANSCODING_MSG) {
                    Log.i("ffmpeg4android", "Got cancel message, calling fexit");
                    vk.fExit(BaseWizard.this.getApplicationContext());
                    isServiceStopped = true;
                }
            }
            handleServiceFinished();
        }
        
    };
    
    public void runTranscodingBase() {
        // Treats the command as having a single input video for the progress calculation.
        runTranscodingBase(1);
    }
    
    /**
     * numOfVids is passed to ProgressCalculator.calcProgress, which uses it to compute progress
     * over several inputs.
     */
    public void runTranscodingBase(int numOfVids) {
        isServiceStopped = false;
        progressBar = new ProgressDialog(this);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setTitle("Working...");
        progressBar.setMessage("Press the cancel button to end the operation");
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // The back key cannot dismiss the dialog; only the Cancel button ends it, through handler.
        progressBar.setCancelable(false);  // cancel with button
        progressBar.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                
                handler.sendEmptyMessage(STOP_TRANSCODING_MSG);
                
               
            }
        });
        progressBar.show();
        
        prepareProgressNotification();
        
        final int num = numOfVids;
        // Start lengthy operation in a background thread
        final Thread worker = new Thread() {
            public void run() {
                Log.d("ffmpeg4android", "Worker started");
                try {
                    // runTranscodingUsingLoader catches its own Throwables, so the finish message
                    // is normally posted even when the run fails.
                    runTranscodingUsingLoader();
                    handler.sendEmptyMessage(FINISHED_TRANSCODING_MSG);
                } catch (Throwable e) {
                    Log.e("threadmessage: ", e.getMessage());
                }
            }
        };
        worker.start();
        
                
        // Progress status updated by a background thread
        new Thread() {
            ProgressCalculator pc = new ProgressCalculator(vkLogPath); 
            public void run() {
                Log.d("ffmpeg4android", "Progress update started");
                try {
                    while (true) {
                        // Polls the log every 300 ms.
                        sleep(300);
                        // Once the worker has ended, so has the run, whatever the log says.
                        int progress = worker.isAlive() ? pc.calcProgress(num) : 100;
                        // A value of 0 means nothing is parsed yet, and the dialog is left alone.
                        // Only exactly 100 ends the loop. A value above 100 is skipped without an
                        // update until the worker dies and forces 100. For example, 42 sets the
                        // dialog and the notification to 42%.
                        if ((progress == 0) || (progress >= 100)) {
                            if (progress == 100) {
                                Log.i("ffmpeg4android", "==== progress is 100, exiting Progress update thread");
                                // Resets the calculator's state and posts the finish notification
                                // before the flags below are cleared.
                                pc.initCalcParamsForNextInter();
                                finishNotification();
                                // this is to run multiple times on the same thread
                                Log.i("ffmpeg4android", "resetting flag for the next iteration");
                                isServiceStopped = false;
                                commandStringArr = null;
                                break;
                            }
                        } else {
                            progressBar.setProgress(progress);
                            mBuilder.setProgress(100, progress, false);
                            Log.i("ffmpeg4android", "setting progress notification: " + progress);
                            try {
                                // Reusing NOTIFICATION_ID updates the same notification instead of
                                // stacking new ones.
                                mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                            } catch (Exception e) {
                                Log.i("ffmpeg4android", "Android 2.3 or below? " + e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("threadmessage: ", e.getMessage());
                }
            }
        }.start();
    }
    
    /**
     * Rebuilt by prepareProgressNotification at the start of each run, so the actions added in
     * finishNotification do not pile up across runs.
     */
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;

    /**
     * The builder starts without a progress bar; the progress thread adds one on its first
     * non-zero reading.
     */
    private void prepareProgressNotification() {
        
        mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.app_name))
        .setContentText("Transcoding in progress")
        .setSmallIcon(R.drawable.icon);
        
    }
    
    /**
     * Runs off the UI thread, on the worker thread or in doInBackground. A partial wake lock is
     * held for the whole run and released in finally. A new LoadJNI is created each run and kept
     * in a field so that the cancel path can call fExit on it.
     */
    private void runTranscodingUsingLoader() {
        
        Log.i("ffmpeg4android", "runTranscodingUsingLoader started...");
        deleteLogs();
    
        PowerManager pm = (PowerManager) getSystemService((Context.POWER_SERVICE));
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
        Log.d("ffmpeg4android", "Acquire wake lock");
        wl.acquire();
        
        vk = new LoadJNI();
        try {
            
            if(commandStringArr != null) {
                vk.run(commandStringArr, workFolder, getApplicationContext());
            } else {
                // With no argument array, the single command string is split into arguments by
                // utilConvertToComplex.
                vk.run(GeneralUtils.utilConvertToComplex(commandStr), workFolder, getApplicationContext());
            }
            
            
            Log.i("ffmpeg4android","vk.run finished.");
            
            // The log is copied only when LoadJNI.run returns normally.
            GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);
            
        } catch (Throwable e) {
            // Errors are logged and not rethrown, so callers continue to their finish handling.
            Log.e("ffmpeg4android", "vk run exeption.", e);
        }
        finally {
            // Checking isHeld avoids releasing a wake lock that is no longer held.
            if (wl.isHeld()) {
                wl.release();
                Log.i("ffmpeg4android", "Wake lock released");
            } else {
                Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
            }
        }
       
        
    }
    
    public void runTranscodingBaseSimple() {
        // Runs the command through TranscdingBackground; the end result follows invokeType.
        new TranscdingBackground(this).execute();
    }
 
    // share
    private PendingIntent createSharePendingIntentForNotification() {
        Log.i("ffmpeg4android", "createSharePendingIntentForNotification");
        int outFileType = FileUtils.getFileTypeFromFile(outputFile);
        Log.d("ffmpeg4android", "got file type: " + outFileType + " from file: " + outputFile);
        String outputFileURL = _prefs.getOutFolder() + outputFile;
  
        ContentValues content = new ContentValues(4);
        content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
        content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
                System.currentTimeMillis() / 1000);
        content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        content.put(MediaStore.Video.Media.DATA, outputFileURL);
        
        
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
        Log.d("ffmpeg4android", "content uri: " + uri);
        if (uri == null) {
            Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
            String cUri = FileUtils.getVideoContentUriFromFilePath(this.getApplicationContext(), outputFileURL);
            if (cUri != null) {
                uri = Uri.parse(cUri);
                Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
            }
        }
        
        Intent share = new Intent(Intent.ACTION_SEND);
        
        // Android 4.3 (jelly bean) bug - content not found
        if (uri == null) {
            Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
            uri = Uri.parse("file://" + outputFileURL);
        }
        share.setType("video/*");
        share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        
        // FLAG_UPDATE_CURRENT refreshes the extras of a PendingIntent kept from an earlier run
        // under request code 0.
        return PendingIntent.getActivity(getApplicationContext(), 0, share, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    // play
    private PendingIntent createPlayPendingIntentForNotification() {
        // The MIME type is chosen from the file type. An unknown type leaves a bare ACTION_VIEW
        // intent with no data.
        int outFileType = FileUtils.getFileTypeFromFile(outputFile);
        Log.d("ffmpeg4android", "got file type: " + outFileType + " from file: " + outputFile);
        
        String outputFileURL = _prefs.getOutFolder() + outputFile;
                
        Intent intentRes = new Intent(android.content.Intent.ACTION_VIEW);
        Uri uri = null;
        // 0 = video, 1 = audio, 2 = picture
        switch (outFileType) {
        case Prefs.FILE_TYPE_VIDEO :
            uri = Uri.parse("file://"+ outputFileURL);
            intentRes.setDataAndType(uri,"video/mp4");
            break;
        case Prefs.FILE_TYPE_PIC :
            intentRes = new Intent(android.content.Intent.ACTION_VIEW);
            intentRes.setDataAndType(Uri.parse("file://"+ outputFileURL),"image/*");
            break;
        case Prefs.FILE_TYPE_AUDIO :
            intentRes = new Intent(android.content.Intent.ACTION_VIEW);
            intentRes.setDataAndType(Uri.parse("file://"+ outputFileURL),"audio/*");
            break;
        }
        // This shares request code 0 with the share intent but has a different action, so the two
        // PendingIntents stay distinct.
        return PendingIntent.getActivity(getApplicationContext(), 0, intentRes, 0);
    }
    
    // play / share Notification
    private void finishNotification() {
        // Called from the progress thread when progress reaches 100. It swaps the text, removes
        // the progress bar and adds the Play action, plus Share for video wizards.
        PendingIntent shareIntent = null;
        if (isVideoWizard == true) {
            shareIntent = createSharePendingIntentForNotification();
        } else {
            isVideoWizard = true;
        }
        PendingIntent playIntent = createPlayPendingIntentForNotification();
        String message = "Operation finished";
        if (isServiceStopped == true) {
            message = "Transcoding stopped";
        } 
        mBuilder.setContentText(message)
        .addAction (android.R.drawable.ic_media_play, "Play", playIntent)
        .setProgress(0, 0, false);
        if (shareIntent != null) {
            mBuilder.addAction(android.R.drawable.ic_menu_share, "Share", shareIntent);
        }
        try {
             mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        } catch (Exception e) {
             Log.i("ffmpeg4android", "Android 2.3 or below? " + e.getMessage());
        }
    }
    
}
