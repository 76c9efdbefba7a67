package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Account flag and equipment page against the local shop and equipment service. */
@RunWith(RobolectricTestRunner.class)
public class AusruestungTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** What the web view does on the shop: posts a form and keeps the cookies it is given. */
    static void formular(String pfad, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Werkzeuge.SHOP + pfad).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        String ck = CookieManager.getInstance().getCookie(Werkzeuge.SHOP);
        if (ck != null) c.setRequestProperty("Cookie", ck);
        try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        c.getResponseCode();
        String gesetzt = c.getHeaderField("Set-Cookie");
        if (gesetzt != null) CookieManager.getInstance().setCookie(Werkzeuge.SHOP, gesetzt);
        c.disconnect();
    }

    static String js(ShadowWebView w, String anfang) throws Exception {
        for (int i = 0; i < 200 && (w.getLastEvaluatedJavascript() == null
                || !w.getLastEvaluatedJavascript().startsWith(anfang)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return w.getLastEvaluatedJavascript();
    }

    @Test
    public void angemeldetHoltDieSeiteDenAusweisUndDerDienstSpeichertDieListe() throws Exception {
        MainActivityTest.netz(app);
        MainActivity a = MainActivityTest.starten(null);
        MainActivity.GYAOApp b = MainActivityTest.bruecke(a);
        formular("/account/login", "email=wanda%40beispiel.example");
        formular("/bestellen", "artikel=zelt-2");
        b.kunde("1");
        for (int i = 0; i < 200 && !new JSONObject(b.ausruestung()).getBoolean("verbunden"); i++) Thread.sleep(50);
        JSONObject j = new JSONObject(b.ausruestung());
        assertTrue(j.getBoolean("angemeldet"));
        assertFalse(b.ausruestung().contains(Ausruestung.ausweis(app)));
        assertEquals(3, new JSONArray(j.getString("katalog")).length());
        assertEquals("[\"zelt-2\"]", j.getString("gekauft"));

        ShadowWebView w = shadowOf(a.web);
        b.ausruestungSenden("/ausruestung/speichern", "{\"daten\":[\"zelt-2\",\"kocher\"]}", 7);
        String antwort = js(w, "window.gyaoAusruestung&&gyaoAusruestung(7,");
        assertTrue(antwort, antwort.startsWith("window.gyaoAusruestung&&gyaoAusruestung(7,200,"));
        b.ausruestungSenden("/ausruestung/laden", "", 8);
        assertTrue(js(w, "window.gyaoAusruestung&&gyaoAusruestung(8,").contains("kocher"));
        // Paths outside /ausruestung/ never leave the app.
        b.ausruestungSenden("/konto/loeschen", "", 9);
        assertEquals("window.gyaoAusruestung&&gyaoAusruestung(9,-1,\"{}\")", js(w, "window.gyaoAusruestung&&gyaoAusruestung(9,"));

        b.kunde("0");
        j = new JSONObject(b.ausruestung());
        assertFalse(j.getBoolean("verbunden"));
        assertEquals("[]", j.getString("gekauft"));
    }
}
