/*
 * Registers for the phone's rotation-vector sensor and turns each reading into a quaternion and
 * Euler angles for a single listener. start stores the listener and registers at game rate. Each
 * event is converted in reused arrays and passed on. stop unregisters and drops the listener, so
 * late events are ignored.
 */
package com.beldetia.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The phone's rotation-vector sensor.
 */
public class RotationSensor implements SensorEventListener {

	public interface RotationSensorListener {
		/**
		 * Quaternion w, x, y, z, and pitch, yaw, roll in radians.
		 */
		void onRotationSensor(long timestamp, float w, float x, float y, float z, float pitch, float yaw, float roll);
	}

	protected SensorManager mSensorManager;
	protected RotationSensorListener mListener;
	/**
	 * Scratch arrays shared by every event and overwritten on each reading; the listener gets
	 * their values, not the arrays.
	 */
	protected float[] mQuaternion = new float[4];
	protected float[] mMatrix = new float[9];
	protected float[] mOrientation = new float[3];

	public RotationSensor(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Returns false when the phone has no rotation-vector sensor.
	 */
	public boolean start(RotationSensorListener listener) {
		mListener = listener;
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// registerListener is only tried when a sensor exists; the listener stays stored even when
		// this returns false.
		return sensor != null && mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
		mListener = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events that arrive after stop, or before any start, are dropped here.
		if (mListener == null) return;
		SensorManager.getQuaternionFromVector(mQuaternion, event.values);
		SensorManager.getRotationMatrixFromVector(mMatrix, event.values);
		// getOrientation gives azimuth (yaw), pitch and roll.
		SensorManager.getOrientation(mMatrix, mOrientation);
		// Passes orientation index 1 as pitch, index 0 as yaw and index 2 as roll, to match the
		// listener's argument order.
		mListener.onRotationSensor(event.timestamp, mQuaternion[0], mQuaternion[1], mQuaternion[2], mQuaternion[3],
				mOrientation[1], mOrientation[0], mOrientation[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
