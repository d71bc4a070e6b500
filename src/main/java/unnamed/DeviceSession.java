package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The phone-tilt session of a flight screen. While locked to the sticks it reads the phone's
 * accelerometer and hands its x and y readings (m/s^2, about ±9.8 at full tilt) to the screen
 * through ProtocolListener.onAccelerate, on the main thread.
 */
public class DeviceSession implements SensorEventListener {
    public interface ProtocolListener {
        void onAccelerate(float x, float y);

        void onDroneEvent(int type, DroneEvents.EventData data);
    }

    public ProtocolListener protocolListener = null;
    public final SensorManager sensorManager;
    public final Sensor accelerometer;
    public boolean locked = false;

    public DeviceSession(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /** Locks the sticks to the phone's tilt (true) or frees them (false). */
    public void setLocked(boolean locked) {
        if (this.locked == locked) {
            return;
        }
        this.locked = locked;
        if (locked) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        ProtocolListener l = protocolListener;
        if (l != null && event.values.length >= 2) {
            l.onAccelerate(event.values[0], event.values[1]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
