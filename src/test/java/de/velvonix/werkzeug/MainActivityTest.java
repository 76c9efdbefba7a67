package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app after the local web-service replacement (stubs/dienste). */
    static MainActivity starten(Intent i) {
        // Starting the local services can throw a checked exception; wrapping it in AssertionError
        // lets callers use starten without declaring exceptions. setup runs the activity through
        // create, start and resume.
        try { dienste.Dienste.starten(); } catch (Exception e) { throw new AssertionError(e); }
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /** A network with internet, as the workers' CONNECTED constraint asks for, and any further capabilities. */
    static void netz(Context c, int... weitere) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities n = ShadowNetworkCapabilities.newInstance();
        shadowOf(n).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        for (int f : weitere) shadowOf(n).addCapability(f);
        // The capabilities are attached to the current active network, which is the network the
        // WebView and workers query.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), n);
    }

    static MainActivity.GYAOApp bruecke(MainActivity a) {
        // The bridge is the object the activity registered with the WebView under the name
        // "GYAOApp"; the cast fails if another type was registered.
        return (MainActivity.GYAOApp) shadowOf(a.web).getJavascriptInterface("GYAOApp");
    }

    static WebResourceRequest anfrage(String url) { return anfrage(url, "GET"); }

    static WebResourceRequest anfrage(String url, String verfahren) {
        // A fixed main-frame request made with a gesture, with no redirect and empty headers. Only
        // the URL and the method vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return verfahren; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void startLaedtStartseiteUndMitAssetAntwort() throws Exception {
        MainActivity a = starten(null);
        ShadowWebView w = shadowOf(a.web);
        assertEquals(Werkzeuge.START, w.getLastLoadedUrl());
        // The WebView user agent is expected to end with the app's own " GYAOApp/1.0" marker.
        assertTrue(MainActivity.kennung.endsWith(" GYAOApp/1.0"));
        // The start page itself comes from the assets through Zwischenspeicher.
        WebViewClient c = w.getWebViewClient();
        assertNotNull(c.shouldInterceptRequest(a.web, anfrage(Werkzeuge.START)));
    }

    @Test
    public void shopWerkzeugBleibtFremderLinkGehtHinaus() {
        MainActivity a = starten(null);
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // A tool page stays inside the WebView (false); a foreign product address is handed off
        // (true) as an ACTION_VIEW intent with the same URL.
        assertFalse(c.shouldOverrideUrlLoading(a.web, anfrage(Werkzeuge.seite("/pages/kompass"))));
        assertTrue(c.shouldOverrideUrlLoading(a.web, anfrage("https://www.shop.example/products/x")));
        Intent raus = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, raus.getAction());
        assertEquals("https://www.shop.example/products/x", raus.getDataString());
    }

    @Test
    public void brueckeLiestUndSchreibtEinstellungen() throws Exception {
        MainActivity a = starten(null);
        MainActivity.GYAOApp b = bruecke(a);
        // An allowed value is stored and reported back. An unknown unit is rejected and leaves the
        // previous value in place.
        assertTrue(b.einstellungSetzen("einheit", "ft"));
        assertEquals("ft", new JSONObject(b.einstellungen()).getString("einheit"));
        assertFalse(b.einstellungSetzen("einheit", "elle"));
        assertEquals("ft", new JSONObject(b.einstellungen()).getString("einheit"));
    }

    @Test
    public void seiteAusDemIntentAuchBeiOffenerActivity() {
        MainActivity a = starten(new Intent().putExtra("seite", "/pages/navigation"));
        assertEquals(Werkzeuge.seite("/pages/navigation"), shadowOf(a.web).getLastLoadedUrl());
        // A second activity is started without an intent, and the extra arrives through newIntent,
        // so the open-activity path loads START with the "#vorraete" fragment.
        ActivityController<MainActivity> k = Robolectric.buildActivity(MainActivity.class).setup();
        k.newIntent(new Intent().putExtra("vorraete", true));
        assertEquals(Werkzeuge.START + "#vorraete", shadowOf(k.get().web).getLastLoadedUrl());
    }

    @Test
    public void abgebrocheneDateiwahlErreichtEigenkarte() {
        MainActivity a = starten(null);
        bruecke(a).eigenkarteWaehlen();
        Intent wahl = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, wahl.getAction());
        // A cancelled result with no data must still reach the page. After the looper runs,
        // gyaoEigenkarte is called with null as its first argument.
        shadowOf(a).receiveResult(wahl, Activity.RESULT_CANCELED, null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().startsWith("window.gyaoEigenkarte&&gyaoEigenkarte(null,"));
    }
}
