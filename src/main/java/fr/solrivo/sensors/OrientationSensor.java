/*
 * Feeds a watcher the device azimuth on every sensor event. In ORIENTATION mode each reading
 * replaces the azimuth. In GYROSCOPE mode the azimuth starts from setAzimuth, and each event
 * subtracts the turn since the previous event. Switching sensors needs setMode followed by
 * setUseSensor(false) and then setUseSensor(true), because setUseSensor ignores a repeated value.
 */
package fr.solrivo.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the device's azimuth, in degrees in [0, 360), from the compass (ORIENTATION) or by
 * integrating the gyroscope's turn about the vertical axis from a given azimuth (GYROSCOPE).
 */
public class OrientationSensor implements SensorEventListener {

	public interface Watcher {
		void onChange(float azimuth);
	}

	public enum Mode {
		GYROSCOPE, ORIENTATION
	}

	private final SensorManager mSensorManager;
	private final Watcher mWatcher;
	/**
	 * Read both when registering and on each event, so the mode picks both the sensor and the
	 * formula.
	 */
	private Mode mMode = Mode.ORIENTATION;
	private boolean mUseSensor;
	private float mAzimuth;
	/**
	 * 0 marks that no gyroscope event has been seen yet; setUseSensor(true) resets it.
	 */
	private long mLastTimestamp;

	public OrientationSensor(Context context, Watcher watcher) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mWatcher = watcher;
	}

	/**
	 * TYPE_ORIENTATION is deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	private static int sensorType(Mode mode) {
		return mode == Mode.GYROSCOPE ? Sensor.TYPE_GYROSCOPE : Sensor.TYPE_ORIENTATION;
	}

	public boolean isModeAvailable(Mode mode) {
		return mSensorManager.getDefaultSensor(sensorType(mode)) != null;
	}

	/** Starts or stops listening to the sensor of the current mode. */
	public void setUseSensor(boolean use) {
		if (use == mUseSensor)
			return;
		mUseSensor = use;
		if (use) {
			mLastTimestamp = 0;
			Sensor sensor = mSensorManager.getDefaultSensor(sensorType(mMode));
			// With no such sensor the flag is still set but nothing is registered, so the watcher
			// is never called.
			if (sensor != null)
				mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		} else {
			mSensorManager.unregisterListener(this);
		}
	}

	/** The azimuth that gyroscope turns start from; -90 is taken as 270. */
	public void setAzimuth(float azimuthDegrees) {
		mAzimuth = normalize(azimuthDegrees);
	}

	/** Takes effect at the next setUseSensor(true). */
	public void setMode(Mode mode) {
		mMode = mode;
	}

	private static float normalize(float degrees) {
		// Java's % keeps the sign: -90 stays -90 and then becomes 270, while 725 gives 5.
		float azimuth = degrees % 360;
		return azimuth < 0 ? azimuth + 360 : azimuth;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mMode == Mode.ORIENTATION) {
			mAzimuth = normalize(event.values[0]);
		} else {
			// values[2] is the turn rate about the vertical axis in rad/s, counterclockwise seen
			// from above, which lowers the azimuth.
			if (mLastTimestamp != 0) {
				// The first event after a start only records its timestamp, so the gap since the
				// last stop is never integrated. Timestamps are in nanoseconds. For example, 0.5
				// rad/s over 20 ms is 0.01 rad, about 0.57 degrees, so azimuth 10 becomes about
				// 9.43.
				float seconds = (event.timestamp - mLastTimestamp) * 1e-9f;
				mAzimuth = normalize(mAzimuth - (float) Math.toDegrees(event.values[2] * seconds));
			}
			mLastTimestamp = event.timestamp;
		}
		mWatcher.onChange(mAzimuth);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
