/*
 * Builds an ffmpeg command line that extracts the audio track of a chosen video file into MP3,
 * OGG, WMA, AAC or WAV, and lets the user play or share the result. onCreate wires the pickers,
 * the convert, play and share buttons, and two spinners. The spinner listeners fill audioType and
 * audioQuality, which buildCommand and setInputFolderAndInputFile dereference, so a selection must
 * have arrived before either runs. The type listener also renames the output file. The convert
 * button calls buildCommand, which returns the text "-1" after showing dialog 100 on any bad path;
 * otherwise the command goes to commandStr and runTranscodingBase.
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

import java.io.File;

/**
 * inputFolder, inputFilePath, outputFile, commandStr, the buttons and the dialog handling used
 * below are inherited, not declared in this class.
 */
public class ExtractSoundWiz extends BaseWizard {

    /**
     * Label of the selected audio-type item, null until the type spinner first reports a
     * selection; "MP3", "OGG", "WMA" and "AAC" are matched exactly and any other label is handled
     * as WAV.
     */
    private String audioType = null;
    /**
     * Label of the selected quality item; only "Medium" and "High" are matched, and every other
     * label falls to the 64k mono options.
     */
    private String audioQuality = null;

    /**
     * Rebuilds inputFolder and inputFilePath from the trimmed views by plain concatenation, so the
     * folder text must already end in a separator, e.g. "/sdcard/v/" + "a.mp4".
     */
    private void getInputFilePathAndWorkingFolderFromUI() {

        TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_sound);
        inputFolder = workingFolderView.getText().toString().trim();

        EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_sound);
        String inputFileName = inputFileNameEdit.getText().toString().trim();
        inputFilePath = inputFolder + inputFileName; // include full path

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This Prefs instance supplies getOutFolder for the output view, the command, play and
        // share.
        _prefs = new Prefs();
        _prefs.setContext(this);

        // Only one transcoding may run at a time: with the static flag set, the activity finishes
        // before loading its layout, so none of the views below are created.
        if (Prefs.transcodingIsRunning) {
            Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
            Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
            this.finish();
        } else {
            setContentView(R.layout.extract_sound_wiz);

            TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_sound);
            outputFolderView.setText(_prefs.getOutFolder());

            TextView workingFolderTextView = (TextView)findViewById(R.id.working_folder_view_sound);
            workingFolderTextView.setText(demoVideoFolder);
            // Defaults point at the demo folder and the default file name resource, so
            // inputFilePath is non-null before any spinner callback.
            inputFolder = demoVideoFolder;
            inputFilePath = inputFolder + getResources().getString(R.string.input_file_name_edit);

            // select - opens the file dialog
            selectButton = (Button) findViewById(R.id.select_button_sound);
            selectButton.setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View v)
                {

                    Log.d("ffmpeg4android", "==============================Select button is clicked");
                    // A preference chooses between the system ACTION_PICK video picker (request
                    // code PICK_REQUEST_CODE) and the bundled FileChooserActivity (request code
                    // 0).
                    boolean isAndroidPicker = Prefs.isAndroidSelector(ExtractSoundWiz.this);
                    Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
                    if (isAndroidPicker == true) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_PICK);
                        Uri startDir = Uri.fromFile(new File("/sdcard"));
                        intent.setDataAndType(startDir, "video/*");
                        startActivityForResult(intent, PICK_REQUEST_CODE);
                    } else {
                        Intent intent = new Intent(ExtractSoundWiz.this, FileChooserActivity.class);

                        // Browsing starts where the last pick was made, or at the current input
                        // folder when none has been stored.
                        String pickPath = Prefs.getLastPickPath(ExtractSoundWiz.this);
                        if (pickPath == null) {
                            pickPath = inputFolder;
                        }

                        Log.d("ffmpeg4android", "pickPath: " + pickPath);
                        intent.putExtra("rootpath",
                                (Parcelable) new LocalFile(pickPath));
                        // The (?si) flags make the extension match case-insensitive, so "CLIP.MP4"
                        // is listed as well as "clip.mp4"; only names ending in one of these
                        // extensions are shown.
                        intent.putExtra("regex_filename_filter",
                                "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|"
                                        + "avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");

                        startActivityForResult(intent, 0);
                    }
                }
            });


            Button selectButtonOutputFolder = (Button) findViewById(R.id.select_button_output_folder);
            selectButtonOutputFolder.setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.d("ffmpeg4android", "==============================Select output folder button is clicked");
                    Intent intent = new Intent(ExtractSoundWiz.this, FileChooserActivity.class);

                    // Output folder browsing always starts at the storage root and lists
                    // directories only.
                    String pickPath = sdcardRootPath;
                    Log.d("ffmpeg4android", "pickPath: " + pickPath);
                    intent.putExtra("rootpath",
                            (Parcelable) new LocalFile(pickPath));
                    intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);

                    // This static flag marks the launch as a folder pick, because it uses the same
                    // request code 0 as the file chooser.
                    Prefs.isFolderSelection = true;
                    startActivityForResult(intent, 0);
                }
            });

            convertButton = (Button) findViewById(R.id.convert_button_sound);
            convertButton.setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View v)
                {
                    // buildCommand has already shown its error dialog when it returns "-1"; the
                    // button is disabled only when a real command is handed to runTranscodingBase,
                    // which blocks repeat clicks while it stays disabled.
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


            playButton = (Button) findViewById(R.id.play_button_sound);
            playButton.setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.d("ffmpeg4android", "Play button is clicked");
                    // The path joins the current output folder preference with the name saved by
                    // the last buildCommand call.
                    String outputFileURL = _prefs.getOutFolder() + outputFile;
                    Log.d("ffmpeg4android", "play outputFileURL: " + outputFileURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + outputFileURL), "audio/*");
                    startActivity(intent);

                }
            });
            // Play and share start disabled because no conversion has produced an output file yet.
            playButton.setEnabled(false);


            shareButton = (Button) findViewById(R.id.share_button_sound);
            shareButton.setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.d("ffmpeg4android", "Share button is clicked");
                    String outputFileURL = _prefs.getOutFolder() + outputFile;
                    Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);

                    // Builds a MediaStore row for the output so it can be shared as a content URI;
                    // the capacity of 4 equals the four columns put below.
                    ContentValues content = new ContentValues(4);

                    content.put(android.provider.MediaStore.Video.VideoColumns.TITLE, outputFile);
                    // DATE_ADDED is stored in seconds, so the millisecond clock is divided by
                    // 1000, e.g. 12345678 ms becomes 12345.
                    content.put(android.provider.MediaStore.Video.VideoColumns.DATE_ADDED,
                            System.currentTimeMillis() / 1000);
                    // be sure to set the mime type
                    content.put(android.provider.MediaStore.Video.Media.MIME_TYPE,
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtentionFromFilePath(outputFile, 1)));
                    content.put(android.provider.MediaStore.Video.Media.DATA, outputFileURL);
                    ContentResolver resolver = getContentResolver();

                    Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);

                    Log.d("ffmpeg4android", "content uri: " + uri);
                    if (uri == null) {
                        Log.w("ffmpeg4android", "content uri is null, 4.3 fix attempt 1");
                        String cUri = FileUtils.getVideoContentUriFromFilePath(getApplicationContext(), outputFileURL);
                        if (cUri != null) {
                            uri = Uri.parse(cUri);
                            Log.d("ffmpeg4android", "content uri(after fix 1): " + uri);
                        }
                    }

                    final Intent intent = new Intent(Intent.ACTION_SEND);

                    // As a last resort, a file uri of the path is shared instead of a content URI.
                    if (uri == null) {
                        // work around when ContentResolver returns null
                        Log.w("ffmpeg4android", "ContentResolver returned null, 4.3 bug, trying to recover...");
                        uri = Uri.parse("file://" + outputFileURL);
                    }

                    // The generic audio type lets any app that accepts audio appear in the
                    // chooser.
                    intent.setType("audio/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    ExtractSoundWiz.this.startActivity(Intent.createChooser(intent, "Share using"));
                }
            });
            shareButton.setEnabled(false);

            // Spinner
            Spinner audioTypeSpinner = (Spinner) findViewById(R.id.audio_type_spinner);
            // The labels in audio_type_array must equal the strings compared in buildCommand and
            // setInputFolderAndInputFile, or every choice is treated as WAV.
            ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(
                    this, R.array.audio_type_array, android.R.layout.simple_spinner_item);
            sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            audioTypeSpinner.setAdapter(sAdapter);
            // Android normally reports an initial selection for the default item after layout,
            // which is what first sets audioType and the output file name.
            audioTypeSpinner.setOnItemSelectedListener(new AudioTypeSelectedListener());
            
            // Spinner
            Spinner audioQualitySpinner = (Spinner) findViewById(R.id.audio_quality_spinner);
            ArrayAdapter<CharSequence> qAdapter = ArrayAdapter.createFromResource(
                    this, R.array.audio_quality_array, android.R.layout.simple_spinner_item);
            qAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            audioQualitySpinner.setAdapter(qAdapter);
            // The same initial callback sets audioQuality; buildCommand throws if it is still
            // null.
            audioQualitySpinner.setOnItemSelectedListener(new AudioQualitySelectedListener());
            
            
            // inputFolder was already set to the demo folder, so this check passes and writes the
            // same text again.
            if (inputFolder != null) {
                TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_sound);
                workingFolderView.setText(inputFolder);
            }
            

        }
    }

    /**
     * Assembles "ffmpeg -y -i <folder><name> -strict experimental <audio options>
     * <outFolder><outName>" and checks, in order, the input size, input extension, spaces in the
     * input path, output extension and spaces in the output path. The first failure formats its
     * message with the path, shows dialog 100 and returns "-1". Example: "/sdcard/v/" + "a.mp4",
     * MP3, High, output folder "/sdcard/out/" and output name "a.mp3" give "ffmpeg -y -i
     * /sdcard/v/a.mp4 -strict experimental -vn -ar 44100 -ac 2 -ab 256k -f mp3 /sdcard/out/a.mp3".
     */
    protected String buildCommand() {

        StringBuffer command = new StringBuffer();
        // -y makes ffmpeg overwrite an existing output file instead of prompting.
        command.append("ffmpeg -y -i ");

        TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_sound);
        // Unlike getInputFilePathAndWorkingFolderFromUI, the folder and name are used untrimmed
        // here, so stray whitespace reaches both the command and the path checks.
        inputFolder = workingFolderView.getText().toString();
        command.append(inputFolder);

        EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_sound);
        command.append(inputFileName.getText().toString());

        // -strict experimental lets ffmpeg accept encoders that it flags as experimental.
        command.append(" -strict experimental");

        // This local shadows the inherited inputFilePath field, so the field is not updated by
        // this method.
        String inputFilePath = inputFolder + inputFileName.getText().toString();
        long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
        String commandStr;
        // Any size below 100 is rejected with the not-found message, so a file under 100 bytes is
        // refused just like a missing one.
        if (size < 100) {
            String message = getString(R.string.input_file_not_found_message);
            String formatedMessage = String.format(message, inputFilePath);
            setFileErrorMessage(formatedMessage);
            // removeDialog discards the cached dialog so that showDialog rebuilds it with the
            // message just set; without it, an earlier message could be shown again.
            removeDialog(100);
            showDialog(100);
            commandStr = "-1";
        } else {
            // store the input file size
            Prefs.inputFileSize = size;

            boolean isvalid = FileUtils.isValidVideoExtension(inputFilePath);
            if (!isvalid) {
                String message = getString(R.string.file_video_ext_error_message);
                String formatedMessage = String.format(message, inputFilePath);
                setFileErrorMessage(formatedMessage);
                removeDialog(100);
                showDialog(100);
                commandStr = "-1";
            } else if (FileUtils.isFileContainSpaces(inputFilePath)) {
                String message = getString(R.string.input_file_contains_spaces_message);
                String formatedMessage = String.format(message, inputFilePath);
                setFileErrorMessage(formatedMessage);
                removeDialog(100);
                showDialog(100);
                commandStr = "-1";
            } else {

                // Each format maps Medium to 128k stereo and High to 256k stereo; any other
                // quality label gets 64k mono. All options use 44.1 kHz and -vn to drop the video
                // stream. Any type that is not MP3, OGG, WMA or AAC gets the WAV options.
                if (audioType.equals("MP3")) {
                    // The quality comparison is case-sensitive, so a label such as "high" would
                    // get the 64k mono options.
                    if (audioQuality.equals("Medium")) {
                        command.append(" -vn -ar 44100 -ac 2 -ab 128k -f mp3");
                    } else if (audioQuality.equals("High")) {
                        command.append(" -vn -ar 44100 -ac 2 -ab 256k -f mp3");
                    } else {
                        command.append(" -vn -ar 44100 -ac 1 -ab 64k -f mp3");
                    }
                } else if (audioType.equals("OGG")) {
                    if (audioQuality.equals("Medium")) {
                        command.append(" -vn -ar 44100 -ac 2 -ab 128k -f ogg");
                    } else if (audioQuality.equals("High")) {
                        command.append(" -vn -ar 44100 -ac 2 -ab 256k -f ogg");
                    } else {
                        command.append(" -vn -ar 44100 -ac 1 -ab 64k -f ogg");
                    }
                } else if (audioType.equals("WMA")) {
                    if (audioQuality.equals("Medium")) {
                        // WMA selects the wmav2 codec instead of a -f format, so ffmpeg chooses
                        // the container from the output file's extension.
                        command.append(" -vn -ar 44100 -ac 2 -ab 128k -acodec wmav2");
                    } else if (audioQuality.equals("High")) {
                        command.append(" -vn -ar 44100 -ac 2 -ab 256k -acodec wmav2");
                    } else {
                        command.append(" -vn -ar 44100 -ac 1 -ab 64k -acodec wmav2");
                    }
                } else if (audioType.equals("AAC")) {
                    if (audioQuality.equals("Medium")) {
                        // AAC is written as a raw ADTS stream, which matches the ".aac" name set
                        // by setInputFolderAndInputFile.
                        command.append(" -vn -ar 44100 -ac 2 -ab 128k -f adts");
                    } else if (audioQuality.equals("High")) {
                        command.append(" -vn -ar 44100 -ac 2 -ab 256k -f adts");
                    } else {
                        command.append(" -vn -ar 44100 -ac 1 -ab 64k -f adts");
                    }
                } else {
                    // wav
                    if (audioQuality.equals("Medium")) {
                        command.append(" -vn -ar 44100 -ac 2 -ab 128k -f wav");
                    } else if (audioQuality.equals("High")) {
                        command.append(" -vn -ar 44100 -ac 2 -ab 256k -f wav");
                    } else {
                        command.append(" -vn -ar 44100 -ac 1 -ab 64k -f wav");
                    }
                }

                // The output folder is joined directly to the typed name, so it must end in a
                // separator.
                command.append(" " + _prefs.getOutFolder());
                EditText outputFileName = (EditText)findViewById(R.id.output_file_name_edit_sound);
                // outputFile is saved before the output checks, so play and share use this name
                // even when the checks below reject the command.
                outputFile = outputFileName.getText().toString();
                command.append(outputFile);

                String outputFilePath = _prefs.getOutFolder() + outputFile;
                // The output path is validated only after its text has been appended; on failure
                // the partly built buffer is simply dropped.
                isvalid = FileUtils.isValidAudioExtension(outputFilePath);
                if (!isvalid) {
                    String message = getString(R.string.file_audio_ext_error_message);
                    String formatedMessage = String.format(message, outputFilePath);
                    setFileErrorMessage(formatedMessage);
                    removeDialog(100);
                    showDialog(100);
                    commandStr = "-1";
                } else if (FileUtils.isFileContainSpaces(outputFilePath)) {
                    String message = getString(R.string.output_file_contains_spaces_message);
                    String formatedMessage = String.format(message, outputFilePath);
                    setFileErrorMessage(formatedMessage);
                    removeDialog(100);
                    showDialog(100);
                    commandStr = "-1";
                } else {
                    commandStr = command.toString();
                    Log.d("ffmpeg4android", "commandStr:" + commandStr);
                }
            }
        }
        return commandStr;
    }


    /**
     * A non-null outputFolder updates the output view even when the input arguments are null and
     * stop the method early. The output name is the input name up to its first dot, plus the
     * extension for audioType, e.g. "clip.v2.mp4" with OGG becomes "clip.ogg".
     */
    @Override
    public void setInputFolderAndInputFile(String workingFolder, String inputFileName, String outputFolder) {


        if (outputFolder != null) {
            TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_sound);
            outputFolderView.setText(outputFolder);
        }

        if (workingFolder == null) return;
        if (inputFileName == null) return;

        TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_sound);
        workingFolderView.setText(workingFolder);

        EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_sound);
        inputFileNameEdit.setText(inputFileName);

        EditText outputFileNameEdit = (EditText)findViewById(R.id.output_file_name_edit_sound);
        // Splitting on a literal dot keeps the text before the first dot; a name such as ".mp4"
        // yields an empty base, so the output becomes ".wav" or similar.
        String outputFileNameNoExt = inputFileNameEdit.getText().toString().split("\\.")[0];
        Log.d("ffmpeg4android", "setting output file name: " + outputFileNameNoExt);
        // Throws if no type has been selected yet.
        if (audioType.equals("MP3")) {
            outputFileNameEdit.setText(outputFileNameNoExt + "." + "mp3");
        } else if (audioType.equals("OGG")) {
            outputFileNameEdit.setText(outputFileNameNoExt + "." + "ogg");
        } else if (audioType.equals("AAC")) {
            outputFileNameEdit.setText(outputFileNameNoExt + "." + "aac");
        } else if (audioType.equals("WMA")) {
            outputFileNameEdit.setText(outputFileNameNoExt + "." + "wma");
        } else {
            outputFileNameEdit.setText(outputFileNameNoExt + "." + "wav");
        }

    }
    
    
    //======================== Menu ==========================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Each of the five items is in its own group with a matching order; the ids 18, 33, 35, 36
        // and 5 must match the cases in onMenuItemSelected.
        menu.add(0, 18, 0, R.string.menu_help)
        .setIcon(android.R.drawable.ic_menu_add);
        menu.add(1, 33, 1, R.string.menu_input_file_info)
        .setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(2, 35, 2, R.string.show_logs)
        .setIcon(android.R.drawable.ic_menu_view);
        menu.add(3, 36, 3, R.string.menu_prefs)
        .setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(4, 5, 4, R.string.menu_menu)
        .setIcon(android.R.drawable.ic_menu_view);
        return true;
    }   

    /**
     * The superclass sees the item first; this method then returns true for every id, including
     * unknown ones.
     */
    @Override
    public boolean onMenuItemSelected (int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);

        Intent intent;

        switch (item.getItemId()) {

        case 18:
            Log.d("ffmpeg4android", "EXTRACT_SOUND_MENU_HELP selected.");
            this.showDialog(17);
            break;


        case 5:
            Log.d("ffmpeg4android", "main wizards selected.");
            startAct(MainAct.class);
            break;

        case 35:
            Log.d("ffmpeg4android", "show logs selected.");
            startAct(ShowFileAct.class);
            break;

        case 36:
            intent = new Intent(this, Prefs.class);
            this.startActivity(intent);
            break;

        // Rebuilds the path from the untrimmed views, writing the inherited inputFilePath field,
        // sets invokeType to INVOKE_TYPE_INFO and runs a bare "ffmpeg -i <path>" with no output
        // file.
        case 33:
            Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
            TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_sound);
            inputFolder = workingFolderView.getText().toString();
            EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_sound);
            inputFilePath = inputFolder + inputFileName.getText().toString();
            invokeType = INVOKE_TYPE_INFO;

            commandStr = "ffmpeg -i " + inputFilePath;
            runTranscodingBaseSimple();
            break;

        default:
            break;
        }

        return true;
    }
    
    /**
     * Logs and returns without starting any preview.
     */
    public void invokePreviewService(String inputFilePath) {
        Log.i("ffmpeg4android", "invokePreviewService not implemented");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared on each resume, including the first one after onCreate.
        isVideoWizard = false;
    }

    /**
     * Stores the chosen quality label without touching any file names; onNothingSelected keeps the
     * previous value.
     */
    public class AudioQualitySelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            audioQuality = parent.getItemAtPosition(pos).toString();
            Log.d("ffmpeg4android", "audioQuality: " + audioQuality);
        }

        public void onNothingSelected(AdapterView parent) {

        }
    }
    
    /**
     * On each type change it stores the label, ensures inputFilePath has a default, re-reads the
     * folder and name from the views, then renames the output file for the new type. Passing null
     * as outputFolder leaves the output folder view unchanged.
     */
    public class AudioTypeSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            audioType = parent.getItemAtPosition(pos).toString();
            Log.d("ffmpeg4android", "audioType: " + audioType);
            if (inputFilePath == null) {
                // fall back to the demo video
                inputFolder = demoVideoFolder;
                inputFilePath =  inputFolder + getResources().getString(R.string.input_file_name_edit);
            }
            // also sets the output file name
            getInputFilePathAndWorkingFolderFromUI();
            // The name is taken back out of the rebuilt path, so the input field is rewritten with
            // its own trimmed value before the output name is derived from it.
            String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
            setInputFolderAndInputFile(inputFolder, inputFileName, null);
        }

        public void onNothingSelected(AdapterView parent) {
            
        }
    }
    
    
}
