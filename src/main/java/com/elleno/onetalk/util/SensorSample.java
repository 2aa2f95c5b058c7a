/*
 * Samples Android sensors named in a text spec and pushes readings that change enough into a
 * WebModal as JavaScript. startSample parses the spec into per-sensor threshold arrays in list and
 * registers listeners. onSensorChanged uses the same map to drop small changes, then fills
 * ${which} and ${value} in the stored script. When error is positive, accelerometer readings are
 * prefixed with a direction code and an orientation angle.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.elleno.onetalk.view.WebModal;

import java.util.Arrays;
import java.util.HashMap;

public class SensorSample implements SensorEventListener {

    private WebModal core;

    private int error;
    private String script;
    /**
     * Keyed by sensor type as a string; each array interleaves per axis [threshold, last sent
     * value].
     */
    private HashMap<String, float[]> list = new HashMap<>();

    public SensorSample(Object handle) {
        core = new WebModal(handle);
    }

    /**
     * which holds one line per sensor, "type,th0,th1,...". For example, "1,0.5,0.5" maps key "1"
     * to [0.5,0,0.5,0]. The returned flags are true only for lines whose listener was newly
     * registered.
     */
    public boolean[] startSample(String which, String script, boolean init, int error) {
        this.script = script;
        this.error = error;
        SensorManager sm = (SensorManager)core.getMain().getSystemService(Context.SENSOR_SERVICE);
        // With init, all listeners and thresholds are dropped first; without it, new lines merge
        // into the existing map.
        if(init) {
            sm.unregisterListener(this);
            list.clear();
        }
        String wa[] = which.split("\n");
        boolean ra[] = new boolean[wa.length];
        for(int i = 0; i < wa.length; i ++) {
            String tp[] = wa[i].split(",");
            float[] vf = new float[(tp.length - 1) * 2];
            for(int j = 1; j < tp.length; j ++) {
                vf[(j - 1) * 2] = Float.parseFloat(tp[j]);
            }
            float[] of = list.put(tp[0], vf);
            if(of != null) {
                // For a type already present, the old array is copied over the new one, so old
                // thresholds and last values win where they overlap, and no second listener is
                // registered.
                System.arraycopy(of, 0, vf, 0, Math.min(of.length, vf.length));
            } else {
                Sensor sensor = sm.getDefaultSensor(Integer.parseInt(tp[0]));
                if (sensor != null) {
                    // A missing sensor leaves its flag false, but its threshold entry stays in the
                    // map.
                    ra[i] = sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }
        return ra;
    }

    public void stopSample() {
        SensorManager sm = (SensorManager)core.getMain().getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] vf = list.get(String.valueOf(event.sensor.getType()));
        // A type with no thresholds, or no entry at all, skips filtering, so every event is sent.
        if(vf != null && vf.length > 0) {
            boolean nochg = true;
            // i points at an axis's last value and i-1 at its threshold, and j is the axis. With
            // [0.5,0,0.5,0] and values (0.2, 0.3) no axis moves more than 0.5, so the event is
            // dropped.
            for(int i = 1, j = 0; i < vf.length; i += 2, j ++) {
                if (Math.abs(vf[i] - event.values[j]) > vf[i - 1]) {
                    nochg = false;
                    break;
                }
            }
            if(nochg) return;
            // Last values are updated only when an event passes, so slow drift adds up until it
            // crosses the threshold.
            for(int i = 1, j = 0; i < vf.length; i += 2, j ++) {
                vf[i] = event.values[j];
            }
        }
        String result = Arrays.toString(event.values);
        if(error > 0 && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            int or = toOrientation(event.values);
            int dr = toDirection(or, error);
            // Arrays.toString gives "[x, y, z]", which becomes "[dr,or,x, y, z]".
            result = result.replace("[", "[" + dr + "," + or + ",");
        }
        core.evalJavascript(script.replace("${which}", String.valueOf(event.sensor.getType()))
                .replace("${value}", result));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Returns -1 when the device lies too flat (X²+Y² < Z²/4); otherwise it returns 90 minus
     * atan2(-Y, X) in degrees, wrapped into 0..359. For raw values (0, -9.8, 0), X=0 and Y=9.8,
     * atan2 gives -90, and the result is 180.
     */
    public static int toOrientation(float[] vp_value) {
        int orientation = -1;
        float X = -vp_value[0];
        float Y = -vp_value[1];
        float Z = -vp_value[2];
        float magnitude = X*X + Y*Y;
        // Don't trust the angle if the magnitude is small compared to the z value
        if (magnitude*4 >= Z*Z) {
            float OneEightyOverPi = 57.29577957855f;
            float angle = (float)Math.atan2(-Y, X) * OneEightyOverPi;
            orientation = 90 - Math.round(angle);
            // normalize to 0 - 359 range
            while (orientation >= 360) {
                orientation -= 360;
            }
            while (orientation < 0) {
                orientation += 360;
            }
        }
        return orientation;
    }

    /**
     * Readings within error of 0/360 give 0; near 90, 180 and 270 give 3, 2 and 1; anything else,
     * or an orient of -1, gives -1. With error 20: 10 gives 0, 100 gives 3, 130 gives -1.
     */
    public static int toDirection(int orient, int error) {
        int rs = -1;
        if(orient >= 0) {
            if (orient >= error && orient <= (360 - error)) {
                if (orient > (90-error) && orient < (90+error)) {
                    rs = 3;
                } else if (orient > (180-error) && orient < (180+error)) {
                    rs = 2;
                } else if (orient > (270-error) && orient < (270+error)) {
                    rs = 1;
                }
            } else {
                rs = 0;
            }
        }
        return rs;
    }

}
