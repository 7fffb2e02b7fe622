/*
 * Plays an audio file chosen by an earlier screen and lets the user mark a start and an end point
 * with two sliders or by typing times, then hands that section to AudioSegmentWiz. onCreate
 * creates the MediaPlayer from the "inputFilePath" extra, attaches a waveform Visualizer, builds
 * the whole layout in code and wires listeners that share the millisecond fields startPos, endPos
 * and _duration. The play button seeks to startPos and starts a background PlayControlTask that
 * polls the player and pauses it at endPos. Saving, onPause while finishing and onDestroy each
 * release the Visualizer and then the player and null the player field.
 */
package com.pelmetia.vk2.videomerge;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetia.vk2.videomerge.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SoundplayerActivity extends Activity {

	private static final String TAG = "AudioFxDemo";

	private TextView mStatusTextView;
	private MediaPlayer mMediaPlayer;

	private LinearLayout mLinearLayout;
	private VisualizerView mVisualizerView;
	private Visualizer mVisualizer;
	
	private Button playButton;
	
	private SeekBar mBarStart, mBarEnd;
	/**
	 * Slider positions and clip length in milliseconds; all stay -1 until onPrepared fills them,
	 * and the sliders then overwrite startPos and endPos.
	 */
	private int startPos = -1;
	private int endPos = -1;
	private int _duration = -1;
	
	private EditText startEdit;
	private EditText endEdit;
	/**
	 * Stay null until a slider is released or the text boxes parse, and are passed as extras
	 * exactly as held, so either can still be null on save.
	 */
	private String startTimeStr = null;
	private String endTimeStr = null;
	
	/**
	 * One static formatter is shared by every instance, for both parsing typed times and
	 * formatting slider times.
	 */
	static DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
	
	/**
	 * Both flags are read by the polling loop on the AsyncTask thread, so they are volatile;
	 * clearing either makes the loop end on its next pass.
	 */
	private volatile boolean _playControlTaskFlag = true; 
	private volatile boolean isMediaPlayerActive = true;
	
	protected String inputFilePath;
    protected String inputFolder;
	
	private static final float VISUALIZER_HEIGHT_DIP = 50f;
	
    /**
     * Validates each box separately: the start string is stored before the end box is parsed, so a
     * bad end time still leaves a good start time updated when ParseException reaches the caller.
     */
    private void getValuesIfPossibleFromTextEdits() throws ParseException {
		
		String startTimeFromEdit = startEdit.getText().toString(); 
		// Removes the label that the slider listener writes in front of the time, so a box it
		// filled can be parsed back.
		startTimeFromEdit = startTimeFromEdit.replace("start time:", "");
		formatter.parse(startTimeFromEdit);  // validation
		startTimeStr = startTimeFromEdit;
		String endTimeFromEdit = endEdit.getText().toString();
		endTimeFromEdit = endTimeFromEdit.replace("end time:", "");
		formatter.parse(endTimeFromEdit);  // validation
		endTimeStr = endTimeFromEdit;
	}

	@Override
	protected void onDestroy()
	{
		_playControlTaskFlag = false;
		// A screen destroyed without finishing (a rotation) still lets its player go.
		if (mMediaPlayer != null) {
			isMediaPlayerActive = false;
			// The Visualizer is bound to this player's audio session, so it is released before the
			// player itself.
			mVisualizer.release();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		mStatusTextView = new TextView(this);
		mLinearLayout = new LinearLayout(this);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.addView(mStatusTextView);
		setContentView(mLinearLayout);

		if (getIntent().getExtras() != null) {
	    	inputFilePath = getIntent().getExtras().getString("inputFilePath");
	    	inputFolder = getIntent().getExtras().getString("inputFolder");
			Log.d("ffmpeg4android", "inputFilePath: " + inputFilePath);

	    } 
		Uri uri = Uri.parse(inputFilePath);
		// create returns null when the source cannot be opened; the early finish and return keep
		// every later line from using a null player.
		mMediaPlayer = MediaPlayer.create(this, uri);
		if (mMediaPlayer!=null) {
			Log.d(TAG, "MediaPlayer audio session ID: " + mMediaPlayer.getAudioSessionId());
		} else {
			Log.w("ffmpeg4android", "mMediaPlayer is null...I guess its not so good.");
			Toast.makeText(this, "Can't play " + inputFilePath, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Must run after the player exists, since the Visualizer is built from its audio session
		// ID, and before mVisualizer.setEnabled below.
		setupVisualizerFxAndUI();
		
		startEdit = new EditText(this);
		startEdit.setText("Start Time");
        mLinearLayout.addView(startEdit);
		mBarStart = new SeekBar(this);
        mLinearLayout.addView(mBarStart);
        
        endEdit = new EditText(this);
        endEdit.setText("End Time");
        mLinearLayout.addView(endEdit);
		mBarEnd = new SeekBar(this);
        mLinearLayout.addView(mBarEnd);
        
        playButton = new Button(this);
    	
    	playButton.setOnClickListener(new View.OnClickListener() {
    	      public void onClick(View v) {
    	    	  Log.d("ffmpeg4android", "playButton clicked.");
    	    	  if (mMediaPlayer!=null) {
    		    	  mMediaPlayer.seekTo(startPos);
    		    	  mMediaPlayer.start();
    		    	  mStatusTextView.setText("Playing audio section.");
    		    	  // A new polling task per click watches the position and pauses playback once
    		    	  // endPos is reached.
    		    	  new PlayControlTask().execute();
    	    	  }
    	      }

    	    });
    	playButton.setText("Play Section");
    	mLinearLayout.addView(playButton);
    	
    	Button saveButton = new Button(this);
    	saveButton.setText("Save and go to Main");
    	saveButton.setOnClickListener(new View.OnClickListener() {
    	      public void onClick(View v) {
    	    	  Log.d("ffmpeg4android", "doneButton clicked.");
    	    	  // trying to get values from text boxes if they exists
    	    	  try {
    	    		  // On failure the fields keep the values set by the last slider release, or
    	    		  // null if no slider was released.
    	    		  getValuesIfPossibleFromTextEdits();
    	    	  } catch (ParseException pe) {
    	    		  Log.w("ffmpeg4android", "Not a valid value in the time text boxes, getting last sliders value.");
    	    		  Toast.makeText(SoundplayerActivity.this, 
    	    				  "Not a valid value in the time text boxes, getting last sliders value.", Toast.LENGTH_LONG).show();
    	    	  }
    	    	  // Cleared before release so the polling task stops instead of querying a
    	    	  // released player.
    	    	  isMediaPlayerActive = false;
    	    	  mVisualizer.release();
    	    	  mMediaPlayer.release();
    	    	  mMediaPlayer = null;
    	          Intent intent = new Intent(SoundplayerActivity.this, AudioSegmentWiz.class);
    	          intent.putExtra("startTimeStr", startTimeStr);
    	          intent.putExtra("endTimeStr", endTimeStr);
    	          intent.putExtra("inputFolder", inputFolder);
    	          intent.putExtra("inputFilePath", inputFilePath);
    	          startActivity(intent);
    	          // The player is gone, so the screen goes too.
    	          finish();
    	      }
    	 });
    	mLinearLayout.addView(saveButton);
    	    	
		mVisualizer.setEnabled(true);

		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				// Stops waveform capture once playback reaches the end of the file.
				mVisualizer.setEnabled(false);
			}
		});
		
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.d("ffmpeg4android", "onPrepared called");
				// Fills the fields only while _duration is unset, so the range is set to the whole
				// clip once: startPos 0 and endPos equal to the duration.
				if (_duration <= 0) {
					_duration = mMediaPlayer.getDuration();
					Log.d("ffmpeg4android", "onPrepared called,init  duration: " + _duration);
					startPos = 0;
					endPos = _duration;
					Log.d("ffmpeg4android", "startPos: " + startPos + " endPos: " + endPos);
				}
				
			}
			
		});
        
        mBarStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("ffmpeg4android", "startPos, onStopTrackingTouch");
				Log.d("ffmpeg4android", "startPos: " + startPos);
				// The millisecond offset is treated as a Date instant and passed through
				// DateUtils.getTZCorrectionDate before formatting.
				Date d = new Date(startPos);
				Date dCorrected = DateUtils.getTZCorrectionDate(d);
				startTimeStr = formatter.format(dCorrected);
				startEdit.setText("start time: " + startTimeStr);
				// The section length shown on the play button, e.g. endPos 90000 and startPos
				// 30000 give 60000 ms.
				int timeDiff = endPos - startPos;
				Date dDiff = new Date(timeDiff);
				Date dCorrectedDiff = DateUtils.getTZCorrectionDate(dDiff);
				String diffTimeStr = formatter.format(dCorrectedDiff);
				playButton.setText("Play Section ( " + diffTimeStr + " )");
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { /* do nothing */ }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Maps progress as a percentage of the clip: progress 25 with _duration 200000
				// gives 50000 ms.
				int curPosMs = Math.round((progress/100.0f) * _duration);
				Log.d("ffmpeg4android", "start position slide (ms): " + curPosMs);
				mMediaPlayer.seekTo(curPosMs);
				startPos = curPosMs;
				// Each slider move leaves the player paused at the new position, so playback only
				// resumes through the play button.
				mMediaPlayer.pause();
				mStatusTextView.setText("Playing Paused.");

			
			}
        });
        
        mBarEnd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("ffmpeg4android", "endPos, onStopTrackingTouch");
				Date d = new Date(endPos);
				Date dCorrected = DateUtils.getTZCorrectionDate(d);
				endTimeStr = formatter.format(dCorrected);
				endEdit.setText("end time: " + endTimeStr);
				int timeDiff = endPos - startPos;
				Date dDiff = new Date(timeDiff);
				Date dCorrectedDiff = DateUtils.getTZCorrectionDate(dDiff);
				String diffTimeStr = formatter.format(dCorrectedDiff);
				playButton.setText("Play Section ( " + diffTimeStr + " )");

				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { /* do nothing */ }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.d("ffmpeg4android", " position: " +  mMediaPlayer.getCurrentPosition());
				// Same percentage mapping as the start slider; it sets endPos, the point where
				// PlayControlTask pauses.
				int curPosMs = Math.round((progress/100.0f) * _duration);
				Log.d("ffmpeg4android", "end position slide (ms): " + curPosMs);
				mMediaPlayer.seekTo(curPosMs);
				endPos = curPosMs;
				mMediaPlayer.pause();
				mStatusTextView.setText("Playing Paused.");
				
			}
        });
          
		// Playback begins on its own as soon as the screen opens, before any range is chosen.
		mMediaPlayer.start();
		mStatusTextView.setText("Playing audio...");
       
    }     
    
    /**
     * Sets up the Visualizer.
     */
    private void setupVisualizerFxAndUI() {
       
    	// Create a VisualizerView, which will render the simplified audio
        // wave form to a Canvas.	
    	mVisualizerView = new VisualizerView(this);
    	// Converts the dip height to pixels, e.g. 50 dip at density 2.0 gives 100 px.
    	mVisualizerView.setLayoutParams(new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			(int)(VISUALIZER_HEIGHT_DIP * getResources().getDisplayMetrics().density)));
        mLinearLayout.addView(mVisualizerView);
        
        // Create the Visualizer object and attach it to our media player.
        mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
        // Index 1 of the range is the largest capture size the device allows.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Captures at half the maximum rate and requests only waveform data (true) and no FFT data
        // (false).
        mVisualizer.setDataCaptureListener(
        		new Visualizer.OnDataCaptureListener() {
        			public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
        	        		int samplingRate) {
        				mVisualizerView.updateVisualizer(bytes);
        			}
        			
        			public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {}
       	}, Visualizer.getMaxCaptureRate() / 2, true, false);
    }
    
    /**
     * Polls the playback position and pauses the player once the
     * selected end position (or the end of the audio) is reached.
     */
    private class PlayControlTask extends AsyncTask<Integer, Integer, String> {

    	

		@Override
		protected String doInBackground(Integer... params) {
			
			// Polls every 100 ms until the player is gone or inactive, the end is reached, or the
			// activity is destroyed.
			while (true) {
		     	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
				if (mMediaPlayer == null || isMediaPlayerActive==false) {
					Log.d("ffmpeg4android", "Breaking from PlayControlTask because mMediaPlayer is null.");
					break;
				}
				Log.d("ffmpeg4android", " position: " +  mMediaPlayer.getCurrentPosition());
				int pos = mMediaPlayer.getCurrentPosition();
				// Also stops 200 ms before the clip end, e.g. with _duration 60000 it pauses at
				// 59800 or later even if endPos is larger.
				if (pos >= endPos || pos >= _duration - 200) {
					Log.d("ffmpeg4android", "Found end pos, current pos: " + pos + " endPos: " + endPos);
					mMediaPlayer.pause();
					break;
				}
				if (_playControlTaskFlag==false) {
					break;
				}
			}
			
			return "";
		}

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onCancelled () {
			super.onCancelled();
			Log.i("ffmpeg4android", "onCancelled()");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("ffmpeg4android", "PlayControlTask ended");
			
		}
    	
    }

    
    /*
     * When the Activity finishes, the MediaPlayer is released so that other applications
     * get access to it.
     */
	@Override
	protected void onPause() {
		super.onPause();
		// Releases only when the activity is finishing; onDestroy then finds the field null and
		// skips its own release.
		if (isFinishing() && mMediaPlayer != null) {
			mVisualizer.release();
			mMediaPlayer.release();
			mMediaPlayer = null;
        }      
	}
	
}
