/*
 * Tests for the weather forecast. Empfang.holen and Vorhersage keep the fetched forecast in
 * Vorhersage.ablage under json, lat, lon and zeit, and Vorhersage.json answers from that store.
 * warten waits until zeit exists, then parses the stored text.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WetterTest {

    final Application app = RuntimeEnvironment.getApplication();

    static JSONObject warten(Application app) throws Exception {
        SendungenTest.warten(() -> Vorhersage.ablage(app).contains("zeit"));
        return new JSONObject(Vorhersage.ablage(app).getString("json", "{}"));
    }

    @Test
    public void empfangHoltBeimStartVorhersageMitJetztFuerDenOrt() throws Exception {
        Einstellungen.p(app).edit().putFloat("lat", 52.5f).putFloat("lon", 13.35f).commit();
        MainActivityTest.netz(app);
        MainActivityTest.starten(null);
        JSONObject v = warten(app);
        assertEquals(52.5, v.getDouble("lat"), 1e-6);
        JSONObject daten = v.getJSONObject("daten");
        assertEquals(13.35, daten.getDouble("lon"), 1e-6);
        assertTrue(daten.getJSONObject("jetzt").has("grad"));
        // The stored forecast must hold 48 hourly entries and a jetzt block with grad.
        assertEquals(48, daten.getJSONArray("stunden").length());
    }

    @Test
    public void ohneOrtWirdNichtsGeholtUndDieBrueckeHoltNachOrtswechsel() throws Exception {
        Einstellungen.p(app).edit().clear().commit();
        // With no position in Einstellungen, holen fetches nothing and returns false.
        assertFalse(Empfang.holen(app));
        Einstellungen.p(app).edit().putFloat("lat", 60f).putFloat("lon", 10f).commit();
        Vorhersage.ablage(app).edit().putString("json", "{}").putFloat("lat", 52.5f)
                .putFloat("lon", 13.35f).putLong("zeit", System.currentTimeMillis()).commit();
        // Starts the local services, so the background fetch that json triggers has something to
        // reach.
        dienste.Dienste.starten();
        // Still fresh but the place moved by more than 0.04°: json answers the old text and fetches.
        assertEquals("{}", Vorhersage.json(app, true));
        // The fetch runs in the background; lat turning to 60 shows the store was rewritten for
        // the new place.
        SendungenTest.warten(() -> Vorhersage.ablage(app).getFloat("lat", 0) == 60f);
        assertEquals(60.0, new JSONObject(Vorhersage.json(app, false)).getDouble("lat"), 1e-6);
    }
}
