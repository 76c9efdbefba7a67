package de.velvonix.werkzeug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EigenkarteTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final byte[] KACHEL0 = "kachel-0".getBytes(StandardCharsets.US_ASCII);
    static final byte[] KACHEL3 = "kachel-z1-x1-y1".getBytes(StandardCharsets.US_ASCII);

    static void varint(ByteArrayOutputStream o, long v) {
        while (v >= 0x80) { o.write((int) (v & 0x7f) | 0x80); v >>>= 7; }
        o.write((int) v);
    }

    /** PMTiles v3 with an uncompressed root directory: tile ids 0 (z0) and 3 (z1, x1, y1). */
    File archiv() throws Exception {
        ByteArrayOutputStream wurzel = new ByteArrayOutputStream();
        varint(wurzel, 2);
        varint(wurzel, 0); varint(wurzel, 3);                       // ids as deltas
        varint(wurzel, 1); varint(wurzel, 1);                       // runs
        varint(wurzel, KACHEL0.length); varint(wurzel, KACHEL3.length);
        varint(wurzel, 1); varint(wurzel, 0);                       // offset+1, then contiguous
        byte[] meta = "{\"name\":\"Testkarte\",\"attribution\":\"selbst\"}".getBytes(StandardCharsets.UTF_8);
        long wurzelAb = 127, metaAb = wurzelAb + wurzel.size(), datenAb = metaAb + meta.length;
        ByteBuffer k = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN);
        k.put("PMTiles".getBytes(StandardCharsets.US_ASCII)).put((byte) 3);
        k.putLong(wurzelAb).putLong(wurzel.size()).putLong(metaAb).putLong(meta.length)
                .putLong(datenAb).putLong(0).putLong(datenAb).putLong(KACHEL0.length + KACHEL3.length);
        k.put(97, (byte) 1).put(98, (byte) 1).put(99, (byte) 2).put(100, (byte) 0).put(101, (byte) 1);
        k.putInt(102, 130_000_000).putInt(106, 520_000_000).putInt(110, 140_000_000).putInt(114, 530_000_000);
        File f = tmp.newFile("wald.pmtiles");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(k.array()); o.write(wurzel.toByteArray()); o.write(meta); o.write(KACHEL0); o.write(KACHEL3);
        }
        return f;
    }

    static byte[] lesen(WebResourceResponse r) throws Exception {
        return Zwischenspeicher.lesenAlles(r.getData());
    }

    @Test
    public void gewaehlteKarteWirdGelistetAusgeliefertUndEntfernt() throws Exception {
        MainActivity a = MainActivityTest.starten(null);
        MainActivity.GYAOApp b = MainActivityTest.bruecke(a);
        b.eigenkarteWaehlen();
        Intent wahl = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(wahl, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(archiv())));
        for (int i = 0; i < 200 && !String.valueOf(shadowOf(a.web).getLastEvaluatedJavascript())
                .startsWith("window.gyaoEigenkarte&&gyaoEigenkarte({"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        JSONArray liste = new JSONArray(b.eigenkarten());
        assertEquals(1, liste.length());
        JSONObject e = liste.getJSONObject(0);
        assertEquals("pmtiles", e.getString("art"));
        assertEquals("png", e.getString("typ"));
        assertEquals("Testkarte", e.getString("titel"));
        assertEquals(1, e.getInt("maxzoom"));

        WebViewClient c = shadowOf(a.web).getWebViewClient();
        String basis = "https://appassets.androidplatform.net" + Eigenkarte.PFAD + e.getString("id") + "/";
        WebResourceResponse r = c.shouldInterceptRequest(a.web, MainActivityTest.anfrage(basis + "1/1/1.png"));
        assertEquals("image/png", r.getMimeType());
        assertArrayEquals(KACHEL3, lesen(r));
        assertArrayEquals(KACHEL0, lesen(c.shouldInterceptRequest(a.web, MainActivityTest.anfrage(basis + "0/0/0.png"))));
        // Fehlende Kachel, ungültige Nummer: leere Antwort.
        assertEquals(0, lesen(c.shouldInterceptRequest(a.web, MainActivityTest.anfrage(basis + "1/0/0.png"))).length);
        assertEquals(0, lesen(c.shouldInterceptRequest(a.web, MainActivityTest.anfrage(basis + "1/2/0.png"))).length);

        assertTrue(b.eigenkarteLoeschen(e.getString("id")));
        assertFalse(b.eigenkarteLoeschen(e.getString("id")));
        assertEquals("[]", b.eigenkarten());
        assertEquals(0, lesen(c.shouldInterceptRequest(a.web, MainActivityTest.anfrage(basis + "1/1/1.png"))).length);
    }

    @Test
    public void pmtilesLiestKachelnUndMetadatenUndWeistFalschesAb() throws Exception {
        File f = archiv();
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); Pmtiles p = new Pmtiles(raf.getChannel(), raf)) {
            assertArrayEquals(KACHEL3, p.kachel(1, 1, 1));
            assertNull(p.kachel(1, 1, 0));
            assertNull(p.kachel(2, 0, 0));
            assertTrue(p.metadaten().contains("Testkarte"));
            assertEquals(13.0, p.west, 1e-9);
            assertEquals(53.0, p.nord, 1e-9);
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.seek(7);
            raf.write(2);
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            new Pmtiles(raf.getChannel(), raf);
            throw new AssertionError("Version 2 angenommen");
        } catch (java.io.IOException erwartet) {
            assertTrue(erwartet.getMessage().contains("Version 2"));
        }
    }
}
