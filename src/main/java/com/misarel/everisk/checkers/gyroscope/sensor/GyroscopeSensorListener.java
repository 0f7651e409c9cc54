package com.misarel.everisk.checkers.gyroscope.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.misarel.everisk.Agent;

import org.json.JSONArray;

public final class GyroscopeSensorListener implements SensorEventListener {
    private static final GyroscopeSensorListener INSTANCE = new GyroscopeSensorListener();
    private static final Object LOCK = new Object();


    private SensorManager sensorManager = (SensorManager)Agent.getContext().getSystemService(Context.SENSOR_SERVICE);
    private Sensor gyroscope = this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);//陀螺仪sensor

    private double lastX;//这3个存放的是最近一次拿到的xyz的值
    private double lastY;
    private double lastZ;
    static JSONArray readings = new JSONArray();//readings里面存放的是一段时间内陀螺仪的值

    public JSONArray drainReadings(){
        final JSONArray ret;
        // LOCK keeps the swap and the sensor callback's put apart.
        synchronized (LOCK) {
            ret = readings;
            readings = new JSONArray();
        }
        this.sensorManager.unregisterListener(this);
        return ret;
    }

    public void startListening(){
        this.sensorManager.registerListener(this, this.gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
    }


    public static synchronized GyroscopeSensorListener getInstance() {
        synchronized (LOCK) {
            return INSTANCE != null ? INSTANCE : new GyroscopeSensorListener();
        }
    }

    private GyroscopeSensorListener() {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            this.lastX = event.values[0];
            this.lastY = event.values[1];
            this.lastZ = event.values[2];

            final JSONArray entry = new JSONArray();
            entry.put(String.valueOf(this.lastX));
            entry.put(String.valueOf(this.lastY));
            entry.put(String.valueOf(this.lastZ));
            synchronized (LOCK) {
                readings.put(entry);
            }
        }
    }

}
