/*
 * Checks what the home-screen widget draws from the stored forecast, the pressure history and the
 * battery state. Each test registers a widget instance with Robolectric's widget manager and seeds
 * the stores the widget reads. It then calls GYAOWidget.aktualisieren and inspects the view
 * produced for that instance.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GYAOWidgetTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Looks up a TextView by id in the rendered widget; if the id is missing or the view is not a
     * TextView, the test fails with an exception.
     */
    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test
    public void zeichnetWetterDruckMitTrendUndAkku() {
        ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = m.createWidget(GYAOWidget.class, R.layout.widget);
        long jetzt = System.currentTimeMillis();
        // The forecast is stamped 60 hours in the past and the test expects "vor 3 Tagen", so 2.5
        // days must be shown as 3. The temperature 17.6 is expected as 18°.
        Vorhersage.ablage(ctx).edit().putString("json", "{\"zeit\":" + (jetzt - 60 * 3600000L)
            + ",\"daten\":{\"jetzt\":{\"grad\":17.6,\"symbol\":\"rain\"}}}").commit();
        // The pressure row is expected only when a pressure sensor exists; the narrow test
        // registers none and expects that row to be gone.
        shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        // Drei Stunden Verlauf: −3,4 hPa, dazwischen ein Sprung von +1,2 hPa in 12 Minuten, der
        // herausgerechnet wird.
        long t0 = jetzt - 3 * 3600000L;
        // The raw change is 1013.8 − 1016 = −2.2 hPa; taking out the +1.2 jump leaves −3.4 hPa,
        // which should give the falling arrow and the change-of-weather text. The shown 1013 comes
        // from the last reading, 1013.8.
        Luftdruck.ablage(ctx).edit().putString("verlauf", "[[" + t0 + ",1016],[" + (t0 + 3600000L)
            + ",1015],[" + (t0 + 3600000L + 720000L) + ",1016.2],[" + (jetzt) + ",1013.8]]").commit();

        GYAOWidget.aktualisieren(ctx);

        View v = m.getViewFor(id);
        assertEquals("18°", text(v, R.id.w_grad));
        assertEquals("Regen", text(v, R.id.w_wort));
        assertEquals("Wetter: Stand vor 3 Tagen", text(v, R.id.w_stand));
        assertEquals(View.VISIBLE, v.findViewById(R.id.w_druck).getVisibility());
        assertEquals("1013 hPa ↘", text(v, R.id.w_hpa));
        assertEquals("Wetter schlägt um", text(v, R.id.w_trend));
        // Only the first " · " part of Akku.kurz is compared, so the assertion holds at whatever
        // battery level the sandbox reports.
        assertEquals(Akku.kurz(ctx).split(" · ")[0], text(v, R.id.w_prozent));
    }

    @Test
    public void ohneVorhersageUndBarometerSchmal() {
        ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = m.createWidget(GYAOWidget.class, R.layout.widget);
        android.os.Bundle o = new android.os.Bundle();
        // A minimum width of 110 puts the widget into its narrow form, where the battery block is
        // expected to be hidden.
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, o);
        GYAOWidget.aktualisieren(ctx);
        View v = m.getViewFor(id);
        assertEquals("noch kein Wetter", text(v, R.id.w_wort));
        assertEquals(View.GONE, v.findViewById(R.id.w_stand).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.w_druck).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.w_akku).getVisibility());
    }
}
