/*
 * Feeds hand-built advertisement payloads to Ruuvi.lesen and checks the JSON it returns. One test
 * covers both payload formats, fields whose raw value marks them as absent, and payloads that must
 * give null.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuuviTest {

    /**
     * Narrows each int to its low eight bits, so bytes above 127 such as 0xC8 can be written
     * without casts.
     */
    static byte[] bytes(int... b) {
        byte[] d = new byte[b.length];
        for (int i = 0; i < b.length; i++) d[i] = (byte) b[i];
        return d;
    }

    @Test
    public void werbedatenBeiderFormateUndFehlendeWerte() throws Exception {
        // RAWv2: 25,0 °C, 50,0 %, 1013,25 hPa, 3000 mV (1400 << 5), Folge 258.
        byte[] v2 = bytes(0x05, 0x13, 0x88, 0x4E, 0x20, 0xC8, 0x7D, 0, 0, 0, 0, 0, 0, 0xAF, 0x00, 0, 0x01, 0x02,
                0, 0, 0, 0, 0, 0);
        JSONObject o = Ruuvi.lesen(v2);
        assertEquals(25.0, o.getDouble("c"), 1e-9);
        assertEquals(50.0, o.getDouble("rh"), 1e-9);
        // The comment above gives 1013,25 hPa but 1013.3 is expected with a tight tolerance, so
        // the pressure comes back rounded to one decimal.
        assertEquals(1013.3, o.getDouble("hpa"), 1e-9);
        assertEquals(3000, o.getInt("mv"));
        assertEquals(258, o.getInt("seq"));
        // Fehlende Feuchte, fehlender Druck und fehlende Spannung fallen weg; ohne Temperatur nichts.
        v2[3] = v2[4] = v2[5] = v2[6] = (byte) 0xFF;
        v2[13] = (byte) 0xFF; v2[14] = (byte) 0xE0;
        o = Ruuvi.lesen(v2);
        assertFalse(o.has("rh") || o.has("hpa") || o.has("mv"));
        v2[1] = (byte) 0x80; v2[2] = 0;
        // With this temperature value the whole result is null, not an object that merely lacks
        // "c".
        assertNull(Ruuvi.lesen(v2));
        // RAWv1: −5,50 °C, 40 %, Druck und Spannung wie geschickt.
        o = Ruuvi.lesen(bytes(0x03, 80, 0x85, 50, 0xC8, 0x7D, 0, 0, 0, 0, 0, 0, 0x0B, 0xB8));
        assertEquals(-5.5, o.getDouble("c"), 1e-9);
        assertEquals(40.0, o.getDouble("rh"), 1e-9);
        assertEquals(3000, o.getInt("mv"));
        // Zu kurz oder unbekanntes Format.
        assertNull(Ruuvi.lesen(bytes(0x05, 1, 2)));
        // This payload has the same 14 bytes as the RAWv1 one above, so the null comes from the
        // leading 0x04 and not from the length.
        assertNull(Ruuvi.lesen(bytes(0x04, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)));
    }
}
