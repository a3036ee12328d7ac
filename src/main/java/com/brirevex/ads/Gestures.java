/*
 * Registers itself for accelerometer readings between start and stop. It turns each pair of
 * readings at least MIN_INTERVAL apart into a speed and keeps the largest speed of the session in
 * mLargest. start resets that session, and stop unregisters and reports the largest speed.
 */
package com.brirevex.ads;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Shake detection on the accelerometer: a change of the summed acceleration faster than
 * Ads.SHAKE_THRESHOLD is a shake, reported to Ads.onShake. On stop the largest one is reported.
 */
class Gestures implements SensorEventListener {
	/** Readings closer together than this (ms) are skipped. */
	static final int MIN_INTERVAL = 100;

	private final SensorManager mSensorManager;
	private boolean mStarted;
	private long mLastTime;
	private float mLastSum;
	private int mLargest;

	Gestures(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	void start() {
		// Repeated start calls are ignored while registered. Without a sensor service or an
		// accelerometer nothing registers, and stop then does nothing.
		if (mStarted || mSensorManager == null) return;
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null) return;
		mStarted = mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		mLastTime = 0;
		mLargest = 0;
	}

	void stop() {
		if (!mStarted) return;
		mSensorManager.unregisterListener(this);
		mStarted = false;
		Ads.onReportLargestShake(mLargest);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Sensor timestamps are in nanoseconds; dividing gives milliseconds, the unit of
		// MIN_INTERVAL.
		long now = event.timestamp / 1000000L;
		float sum = event.values[0] + event.values[1] + event.values[2];
		// mLastTime of 0 marks the first reading after start, which only seeds the baseline.
		if (mLastTime == 0) {
			mLastTime = now;
			mLastSum = sum;
			return;
		}
		long interval = now - mLastTime;
		// The baseline is kept across short gaps, so the next reading is measured from the older
		// one.
		if (interval < MIN_INTERVAL) return;
		// Example: sums of 9.8 and then 14.8, 100 ms apart, give 5 / 100 * 10000 = 500.
		int speed = (int) (Math.abs(sum - mLastSum) / interval * 10000);
		mLastTime = now;
		mLastSum = sum;
		if (Ads.DEBUG_SHAKE) Log.d(Ads.LOGTAG, "Shake speed " + speed + " threshold " + Ads.SHAKE_THRESHOLD);
		if (speed > mLargest) mLargest = speed;
		if (speed > Ads.SHAKE_THRESHOLD) Ads.onShake(speed);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
