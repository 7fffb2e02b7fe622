/*
 * Keeps the latest waveform handed to it and redraws it on each invalidate as connected line
 * segments spanning the view's width.
 */
package com.pelmetia.vk2.videomerge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the waveform bytes the Visualizer hands over as one line across the view.
 */
public class VisualizerView extends View {

	private byte[] mBytes;
	private float[] mPoints;
	private final Paint mForePaint = new Paint();

	public VisualizerView(Context context) {
		super(context);
		mForePaint.setStrokeWidth(2f);
		mForePaint.setAntiAlias(true);
		mForePaint.setColor(Color.rgb(0, 128, 255));
	}

	/** Waveform samples are unsigned 8-bit values, 128 being silence. */
	public void updateVisualizer(byte[] bytes) {
		mBytes = bytes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A line needs two points, so with fewer samples nothing is drawn and the segment count
		// below would be zero or negative.
		if (mBytes == null || mBytes.length < 2) {
			return;
		}
		// n samples give n-1 segments of four floats (x0, y0, x1, y1); the array is reused across
		// frames and rebuilt only when n changes.
		if (mPoints == null || mPoints.length != (mBytes.length - 1) * 4) {
			mPoints = new float[(mBytes.length - 1) * 4];
		}
		float width = getWidth();
		float height = getHeight();
		for (int i = 0; i < mBytes.length - 1; i++) {
			mPoints[i * 4] = width * i / (mBytes.length - 1);
			// Adding 128 and casting back turns the unsigned sample into a signed offset from
			// silence: 128 gives 0, the middle line; 0 gives -128, the top edge; 255 gives 127,
			// just above the bottom.
			mPoints[i * 4 + 1] = height / 2 + ((byte) (mBytes[i] + 128)) * (height / 2) / 128;
			mPoints[i * 4 + 2] = width * (i + 1) / (mBytes.length - 1);
			mPoints[i * 4 + 3] = height / 2 + ((byte) (mBytes[i + 1] + 128)) * (height / 2) / 128;
		}
		canvas.drawLines(mPoints, mForePaint);
	}
}
