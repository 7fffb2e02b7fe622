/*
 * Shows the last ffmpeg log, read through Base's readLog, as scrollable text.
 */
package com.pelmetia.vk2.videomerge;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the log of the last ffmpeg run.
 */
public class ShowFileAct extends Base {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must run first, because it sets vkLogPath, which readLog reads.
		super.onCreate(savedInstanceState);
		TextView logView = new TextView(this);
		logView.setText(readLog());
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(logView);
		setContentView(scrollView);
	}
}
