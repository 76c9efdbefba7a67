/*
 * Holds the two brightness thresholds with a gap between them and the minimum time a state must
 * last, and checks whether the device has a light sensor; the private constructor prevents
 * instances.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Helligkeitssensor: zwei Schwellen mit Abstand (Hysterese) und eine Mindesthaltezeit.
 */
final class Licht {

    private Licht() {}

    /** Schwellen zum Merken des aktuellen Zustands, mit Abstand gegen Unschärfe. */
    static final float HELL = 25f;
    static final float DUNKEL = 5f;
    /** Mindesthaltezeit eines Zustands in Millisekunden. */
    static final long STABIL = 4000L;

    /** Gibt es überhaupt einen Lichtsensor? */
    static boolean da(Context ctx) {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_LIGHT) != null;
    }
}
