/*
 * Checks how Zwischenspeicher.holen answers WebView requests. Pages in the app's own start folder
 * come from the assets as HTML. Other folders, or paths containing .., give 404. The shop's
 * tracking calls get empty, uncached answers. POST to the shop, other hosts and other schemes give
 * null, so the WebView loads them itself.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ZwischenspeicherTest {

    final Zwischenspeicher zs = new Zwischenspeicher(RuntimeEnvironment.getApplication());

    static String text(WebResourceResponse r) throws Exception {
        // Reads the whole response stream with the class's own helper and decodes it as UTF-8.
        return new String(Zwischenspeicher.lesenAlles(r.getData()), StandardCharsets.UTF_8);
    }

    @Test
    public void eigeneSeitenErsatzstueckeUndDurchgereichtes() throws Exception {
        WebResourceResponse r = zs.holen(MainActivityTest.anfrage(Werkzeuge.START, "GET"));
        assertEquals("text/html", r.getMimeType());
        assertTrue(text(r).contains("<html"));
        // Außerhalb der eigenen Ordner oder mit ".." gibt es nichts.
        assertEquals(404, zs.holen(MainActivityTest.anfrage("https://appassets.androidplatform.net/geheim/x.html", "GET")).getStatusCode());
        assertEquals(404, zs.holen(MainActivityTest.anfrage("https://appassets.androidplatform.net/start/../x", "GET")).getStatusCode());
        // Tracking des Shops: leeres Ersatzstück, JSON als {}, auch bei POST, nie gemerkt.
        String shop = Werkzeuge.SHOP + "/";
        WebResourceResponse js = zs.holen(MainActivityTest.anfrage(shop + "cdn/shopifycloud/perf-kit/x.js", "GET"));
        assertEquals("text/javascript", js.getMimeType());
        assertEquals("", text(js));
        // no-store keeps the WebView from caching the empty script.
        assertEquals("no-store", js.getResponseHeaders().get("Cache-Control"));
        // The tracking host gets {} even for POST, while the shop's own POST below gives null.
        WebResourceResponse json = zs.holen(MainActivityTest.anfrage("https://monorail-edge.shopifysvc.com/v1/produce_batch.json", "POST"));
        assertEquals("{}", text(json));
        // POST, fremde Hosts und andere Schemata lädt die WebView selbst.
        assertNull(zs.holen(MainActivityTest.anfrage(shop + "cart/add", "POST")));
        assertNull(zs.holen(MainActivityTest.anfrage("https://fremd.example/x.js", "GET")));
        assertNull(zs.holen(MainActivityTest.anfrage("data:text/plain,x", "GET")));
    }
}
