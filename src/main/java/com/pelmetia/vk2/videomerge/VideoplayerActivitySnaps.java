/*
 * Plays the video from the inputFilePath extra and lets the user pick one moment with a single
 * slider, which maps its progress to a millisecond position, seeks there and pauses. Releasing the
 * slider formats that position into startTimeStr and shows it in the edit box. A time typed there
 * replaces that value if it parses. The done button then sends startTimeStr with the folder and
 * file path to ExtractPicWizard. PlayControlTask polls playback and pauses at endPos, which here
 * is only ever assigned the full duration in onPrepared.
 */
package com.pelmetia.vk2.videomerge;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.pelmetia.vk2.videomerge.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Video player to help find a specific 
 * point in time in the movie (in seconds/milliseconds).
 */
public class VideoplayerActivitySnaps extends Activity {

	private VideoView videoView = null;
	

    private EditText startEdit;
    
    
    /**
     * Milliseconds; -1 until onPrepared sets startPos to 0, after which the slider overwrites it.
     */
    private int startPos = -1;
	private int endPos = -1;
	/**
	 * Duration in ms used to scale the slider; it is read after setVideoPath and again in
	 * onPrepared while it is still zero or negative.
	 */
	private int _duration = -1;
	
	/**
	 * Read by the PlayControlTask loop and cleared in onDestroy.
	 */
	private boolean _playControlTaskFlag = true;
	
	// Duration formatter HH:mm:ss.SSS
	static DateFormat formatter = new SimpleDateFormat(
	"HH:mm:ss.SSS");

	
	// in case value is loaded from the text box, back to formatted string.
	private String startTimeStr = null;

    
    // Read from the launching intent's extras
    protected String inputFilePath;
    protected String inputFolder;

	/**
	 * The parse result is discarded. It only decides whether the typed text, with the "selected
	 * time:" prefix removed, replaces startTimeStr; a ParseException leaves the slider's value in
	 * place.
	 */
	private void getValuesIfPossibleFromTextEdits() throws ParseException {
		// start Location
	    String startTimeFromEdit = startEdit.getText().toString().replace("selected time:", "");
		// Only the leading part has to parse; any trailing characters are kept in the stored
		// string.
		formatter.parse(startTimeFromEdit);
		startTimeStr = startTimeFromEdit;
		
	}
    
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer_snaps);
       
        videoView = (VideoView) findViewById(R.id.videoView);
     
   
	    startEdit = (EditText) findViewById(R.id.startEdit);
	    
        
	    if (getIntent().getExtras() != null) {
			inputFilePath = getIntent().getExtras().getString("inputFilePath");
			inputFolder = getIntent().getExtras().getString("inputFolder");
			Log.d("ffmpeg4android", "inputFilePath: " + inputFilePath);
			
		}
	   
	    Button doneButton = (Button) findViewById(R.id.doneButton);
	    
	    
	    doneButton.setOnClickListener( new View.OnClickListener() {

	   		public void onClick(View arg0) {
	   			Log.d("ffmpeg4android", "doneButton clicked.");
	   			
	   			// In case text in boxes is not parsable as time, just pass the value from the slide.
	   			try {
	   				getValuesIfPossibleFromTextEdits();		   				
	   			} catch (ParseException e) {
	   				Log.w("ffmpeg4android", "Not a valid value in the time text boxes, getting last sliders value.");
	   				Toast.makeText(VideoplayerActivitySnaps.this, "Not a valid value in the time text boxes, getting last sliders value.", Toast.LENGTH_LONG).show();
	   			} 
	   			
	   			
    			
	   			Intent intent = new Intent(VideoplayerActivitySnaps.this, ExtractPicWizard.class);
    			
	   			// startTimeStr is null if the slider was never released and the edit box did not
	   			// parse.
	   			intent.putExtra("startTimeStr", startTimeStr); 
    			
	   			intent.putExtra("inputFolder", inputFolder);
	   			intent.putExtra("inputFilePath", inputFilePath);
    			
				startActivity(intent);				
	   		}
	   	});
	    
	    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	        public void onPrepared(MediaPlayer mp) {
	        	Log.d("ffmpeg4android", "onPrepared called");
	        	// A positive duration read after setVideoPath skips this block, which leaves
	        	// startPos at -1 until the slider moves.
	        	if (_duration <= 0) {
	        		_duration = videoView.getDuration();
	        		Log.d("ffmpeg4android", "!!!!!!onPrepared called,init  duration: " + _duration);
	        		startPos = 0;
	        		endPos = _duration;
	        		Log.d("ffmpeg4android", "startPos: " + startPos + " endPos: " + endPos);
	        	}
	        }
	    });
        
        videoView.setVideoPath(inputFilePath);
        
        _duration = videoView.getDuration();
        videoView.requestFocus();
        
        // seek to an early frame and pause on the UI thread.
        runOnUiThread(new Runnable() {
			public void run() {
				videoView.seekTo(200);
				videoView.pause();
			}        	
        });
        
        
        // set slider listener
        SeekBar snap = (SeekBar) findViewById(R.id.seekBarStart);
        snap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("ffmpeg4android", "!!!!!!!!!!!!!! startPos, onStopTrackingTouch");
				Log.d("ffmpeg4android", "!!!startPos: " + startPos);
				// The position is treated as milliseconds after the epoch and formatted in the
				// default time zone after passing through DateUtils. The prefix written below
				// matches the one the done handler strips.
				Date date = new Date(startPos);
				Date dateCorrected = DateUtils.getTZCorrectionDate(date);
				startTimeStr = formatter.format(dateCorrected);
				startEdit.setText("selected time: " + startTimeStr);
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is treated as a percentage of the duration: progress 10 with 60000 ms
				// gives round(0.10 × 60000) = 6000 ms.
				int curPosMs = Math.round((progress/100f)*_duration);
				Log.d("ffmpeg4android", "start position slide (ms): " + curPosMs);
				videoView.seekTo(curPosMs);
				startPos = curPosMs;
				videoView.pause();
			}
		});
        
      
    }
    
    @Override
	protected void onDestroy() {
		_playControlTaskFlag = false;
		super.onDestroy();
	}
    
    private class PlayControlTask extends AsyncTask<Integer, Integer, String> {


		@Override
		protected String doInBackground(Integer... params) {

			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {	}
				
				Log.d("ffmpeg4android", " position: " + videoView.getCurrentPosition());
				
				int pos = videoView.getCurrentPosition();
				// Pauses at endPos or 200 ms before the end of the file, whichever comes first.
				// Each pass sleeps 100 ms, and the loop also ends once onDestroy clears the flag.
				if (pos >= endPos || pos >= _duration - 200) {
					Log.d("ffmpeg4android", " found end pos, current pos: " + pos + " endPos: " + endPos);
					
					videoView.pause();
					break;
				}
				
			} while(_playControlTaskFlag);
				
			return "";
		}
		
		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.i("ffmpeg4android", "onCancelled()");
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.d("ffmpeg4android", "PlayControlTask ended");
		}
    }
}
