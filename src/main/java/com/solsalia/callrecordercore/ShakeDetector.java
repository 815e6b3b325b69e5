/*
 * Counts sensor readings whose summed axis change exceeds a threshold taken from preferences.
 * After three hits close together it vibrates and calls the registered listener. The sensor
 * framework feeds readings through onSensorChanged, and the listener set by setShakeListener is
 * called directly when a shake completes.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Vibrator;

import androidx.preference.PreferenceManager;

public class ShakeDetector implements SensorEventListener
{
	private SharedPreferences prefs;
	private Context context;
	private final int shakeCount = 3;
	/**
	 * A reading without a hit that arrives this many milliseconds or more after the last hit
	 * clears the count.
	 */
	private final int resetWindowMs = 700; // Reset window in milliseconds.
	private final int vibrateMs = 200; // Vibration duration in milliseconds.
    private long lastEventTime = 0;
    private long intervalMs = 0;
    
    private long lastUpdateTime = 0;
    private long lastShakeTime = 0;
    private float currentX = 0;
    private float currentY = 0;
    private float currentZ = 0;
    private float previousX = 0;
    private float previousY = 0;
    private float previousZ = 0;
    private float deltaSum = 0;
    private int shakeHits = 0;
    
    private ShakeListener listener;

    public ShakeDetector(Context context)
    {
    	this.context = context;
    	this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		lastEventTime = System.currentTimeMillis();
		currentX = event.values[0];
		currentY = event.values[1];
		currentZ = event.values[2];
		// A zero lastUpdateTime means no reading yet, so the first one only sets the baseline.
		if (lastUpdateTime == 0) {
			// Init call
			lastUpdateTime = lastEventTime;
			lastShakeTime = lastEventTime;
			previousX = currentX;
			previousY = currentY;
			previousZ = currentZ;
		} else {
			intervalMs = lastEventTime - lastUpdateTime;
			// A reading with the same millisecond timestamp is skipped and leaves the baseline
			// unchanged.
			if (intervalMs > 0)	{
				// Uses the change in the sum of the axes, so opposite moves on two axes can
				// cancel. Example: previous (0,0,9.8) and current (15,0,20) give |35-9.8| = 25.2,
				// above the default 20.
				deltaSum = Math.abs(currentX + currentY + currentZ - previousX - previousY - previousZ);
				// The threshold is read from preferences on every reading, falling back to
				// RecordSettings.shakeThreshold.
				if (Float.compare(deltaSum, prefs.getInt("shake_value", RecordSettings.shakeThreshold)) > 0) {
					shakeHits += 1;
					// On the third hit the count is cleared, the device vibrates for 200 ms and
					// the listener is notified.
					if (shakeHits >= shakeCount) {
						// Reset the hit count
						shakeHits = 0;
						Vibrator vib = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
						vib.vibrate(vibrateMs);
						listener.onShake();
					} 
					// Update last shake
					lastShakeTime = lastEventTime;
				}
				if ((lastEventTime - lastShakeTime) >= resetWindowMs) {
					shakeHits = 0;
				}
				// Update vars
				previousX = currentX;
				previousY = currentY;
				previousZ = currentZ;
				lastUpdateTime = lastEventTime;
			}
		}
	
	}


	
    public interface ShakeListener {
    	void onShake();
    } 
    
    /**
     * Sets the listener notified when a shake is detected
     */
    public void setShakeListener( ShakeListener listener) {
    	this.listener = listener;
    }

}
