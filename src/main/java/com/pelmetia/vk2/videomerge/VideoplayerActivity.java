/*
 * Plays the video named by the inputFilePath extra and lets the user pick a start and an end point
 * with two sliders. Each slider maps its progress to a millisecond position, then seeks the
 * VideoView there and pauses it. Releasing a slider formats that position into startTimeStr or
 * endTimeStr and shows it in an edit box, where the user may also type a time. The done button
 * checks the typed times, then forwards both strings and the folder and file path to the wizard
 * chosen by the callerAct extra. The play button runs from the start point while PlayControlTask
 * polls in the background and pauses at the end point; onPause and onDestroy end that polling.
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
 * Video player to help find 
 * the sub section to cut (in seconds/milliseconds).
 */
public class VideoplayerActivity extends Activity {

	private VideoView videoView = null;
	
	private EditText startEdit;
    private EditText endEdit;
	
    
    /**
     * Positions in milliseconds; both stay -1 until onPrepared sets them to 0 and the full
     * duration, and after that the sliders overwrite them.
     */
    private int startPos = -1;
	private int endPos = -1;
	/**
	 * Duration in milliseconds, used to scale slider progress and by the polling loop; it is read
	 * once after setVideoPath and again in onPrepared while it is still zero or negative.
	 */
	private int _duration = -1;
	
	/**
	 * Cleared in onPause and onDestroy to stop the polling loop in PlayControlTask; each play
	 * click sets it again.
	 */
	private volatile boolean _playControlTaskFlag = true;
	
	// Duration formatter HH:mm:ss.SSS
	static DateFormat formatter = new SimpleDateFormat(
			"HH:mm:ss.SSS");

	// in case value is loaded from the text box, back to formatted string.
	private String startTimeStr = null;
    private String endTimeStr = null;
    
    /**
     * Picks the activity the done button opens; it stays null when the intent carried no extras.
     */
    private String callerAct = null;
    
    // Read from the launching intent's extras
    protected String inputFilePath;
    protected String inputFolder;

	/**
	 * The parse only serves as a check and the text itself is kept. Start is handled first, so a
	 * bad start leaves both strings unchanged, while a good start with a bad end updates only
	 * startTimeStr before the exception reaches the done handler.
	 */
	private void getValuesIfPossibleFromTextEdits() throws ParseException {
		// start Location
	    String startTimeFromEdit = startEdit.getText().toString().replace("start time:", "");
		// DateFormat.parse throws only when the beginning of the text cannot be parsed; trailing
		// characters are ignored and remain in the stored string.
		formatter.parse(startTimeFromEdit);
		startTimeStr = startTimeFromEdit;
		
		// end Location
		String endTimeFromEdit = endEdit.getText().toString().replace("end time:", "");
		formatter.parse(endTimeFromEdit);
		endTimeStr = endTimeFromEdit;
	}
    
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);
        
        videoView = (VideoView) findViewById(R.id.videoView);
	    Button playButton = (Button) findViewById(R.id.playButton);
	    
	    startEdit = (EditText) findViewById(R.id.startEdit);
	    endEdit = (EditText) findViewById(R.id.endEdit);
        
	    if (getIntent().getExtras() != null) {
			inputFilePath = getIntent().getExtras().getString("inputFilePath");
			inputFolder = getIntent().getExtras().getString("inputFolder");
			Log.d("ffmpeg4android", "inputFilePath: " + inputFilePath);
			
			callerAct = getIntent().getExtras().getString("callerAct");
			
			Log.d("ffmpeg4android", "callerAct: " + callerAct);
		}
	    
	    playButton.setOnClickListener( new View.OnClickListener() {

	   		public void onClick(View arg0) {
	   			Log.d("ffmpeg4android", "playButton clicked.");
	   			// Each click resumes from startPos and starts a fresh polling task; the flag is
	   			// set again here because onPause may have cleared it.
	   			videoView.seekTo(startPos); // play from the selected start
	   			videoView.start();
	   			_playControlTaskFlag = true;
	   			
	   			 new PlayControlTask().execute();			
	   		}
	   	});
	    
	    Button doneButton = (Button) findViewById(R.id.doneButton);
	    
	    
	    doneButton.setOnClickListener( new View.OnClickListener() {

	   		public void onClick(View arg0) {
	   			Log.d("ffmpeg4android", "doneButton clicked.");
	   			
	   			// In case text in boxes is not parsable as time, just pass the value from the slide.
	   			try {
	   				getValuesIfPossibleFromTextEdits();		   				
	   			} catch (ParseException e) {
	   				Log.w("ffmpeg4android", "Not a valid value in the time text boxes, getting last sliders value.");
	   				Toast.makeText(VideoplayerActivity.this, "Not a valid value in the time text boxes, getting last sliders value.", Toast.LENGTH_LONG).show();
	   			} 
	   			
	   			Intent intent = null;
	   			
	   			// Any other value, including a null callerAct, falls through to SegmentWiz.
	   			if (callerAct != null && callerAct.equals("effects"))
	   				intent = new Intent(VideoplayerActivity.this, EffectsWiz.class);
	   			else if (callerAct != null && callerAct.equals("effects2"))
	   				intent = new Intent(VideoplayerActivity.this, EffectsWiz2.class);
	   			else if (callerAct != null && callerAct.equals("vid_speed"))
	   				intent = new Intent(VideoplayerActivity.this, VideoSpeedWiz.class);	   				
	   			else if (callerAct != null && callerAct.equals("cut_out"))
	   				intent = new Intent(VideoplayerActivity.this, CutOutWiz.class);
	   			else if (callerAct != null && callerAct.equals("rotate_section"))
	   				intent = new Intent(VideoplayerActivity.this, RotateSectionWiz.class);
	   			else
	   				intent = new Intent(VideoplayerActivity.this, SegmentWiz.class);
	   			

    			// These strings stay null unless a slider was released or the edit boxes held
    			// parseable times.
    			intent.putExtra("startTimeStr", startTimeStr); 
    			intent.putExtra("endTimeStr", endTimeStr);
		        intent.putExtra("inputFolder", inputFolder);
		        intent.putExtra("inputFilePath", inputFilePath);
    			
				startActivity(intent);				
	   		}
	   	});
	    
	    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	        public void onPrepared(MediaPlayer mp) {
	        	Log.d("ffmpeg4android", "onPrepared called");
	        	// Only a zero or negative duration is replaced here. If a positive value was
	        	// already read after setVideoPath, this block is skipped and startPos and endPos
	        	// keep -1.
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
        SeekBar start = (SeekBar) findViewById(R.id.seekBarStart);
        start.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				// new Date treats the position as milliseconds after the epoch, and the formatter
				// uses the default time zone. The date passes through DateUtils before formatting,
				// and the prefix written here is the one getValuesIfPossibleFromTextEdits strips.
				Date date = new Date(startPos);
				Date dateCorrected = DateUtils.getTZCorrectionDate(date);
				startTimeStr = formatter.format(dateCorrected);
				startEdit.setText("start time: " + startTimeStr);
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is treated as a percentage of the duration: progress 25 with a duration
				// of 80000 ms gives round(0.25 × 80000) = 20000 ms.
				int curPosMs = Math.round((progress/100f)*_duration);
				Log.d("ffmpeg4android", "start position slide (ms): " + curPosMs);
				videoView.seekTo(curPosMs);
				startPos = curPosMs;
				videoView.pause();
			}
		});
        
        SeekBar end = (SeekBar) findViewById(R.id.seekBarEnd);
        end.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("ffmpeg4android", "!!!!!!!!!!!!!! endPos, onStopTrackingTouch");
				Date date = new Date(endPos);
				Date dateCorrected = DateUtils.getTZCorrectionDate(date);
				endTimeStr = formatter.format(dateCorrected);
				
				endEdit.setText("end time: " + endTimeStr);
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.d("ffmpeg4android", " position: " + videoView.getCurrentPosition());
				
				// Same scaling as the start slider; this slider only moves endPos, which the
				// polling loop compares against.
				int curPosMs = Math.round((progress/100f)*_duration);
				Log.d("ffmpeg4android", "end position slide (ms): " + curPosMs);
				videoView.seekTo(curPosMs);
				endPos = curPosMs;
				videoView.pause();
			}
		});
        
    }
    
    @Override
	protected void onDestroy() {
		Log.d("ffmpeg4android", "VideoplayerActivity onDestroy()");
		_playControlTaskFlag = false;
		super.onDestroy();
	}
    
    @Override
	protected void onPause() {
		Log.d("ffmpeg4android", "VideoplayerActivity onPause()");
		_playControlTaskFlag = false;
		super.onPause();
	}
    
    private class PlayControlTask extends AsyncTask<Integer, Integer, String> {


		@Override
		protected String doInBackground(Integer... params) {

			// The body runs at least once even if the flag is already false, and it checks the
			// playback position every 100 ms.
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {	}
				
				Log.d("ffmpeg4android", " position: " + videoView.getCurrentPosition());
				
				int pos = videoView.getCurrentPosition();
				// Stops at the chosen end or 200 ms before the end of the file; with a duration of
				// 80000 ms that second limit is 79800 ms.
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
