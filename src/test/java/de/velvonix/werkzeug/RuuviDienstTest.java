/*
 * Tests the sensor tool from discovery to background recording. A scanner result is pushed into
 * every scan callback the app registered. The bridge adds the sensor under a name and stops the
 * search. The recording service is then started with the app's own intent, shows the latest value
 * in notification 9, and stops through its "beenden" command and on destroy.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RuuviDienstTest {

    final Application app = RuntimeEnvironment.getApplication();
    static final String MAC = "AA:BB:CC:DD:EE:01";

    /** A RAWv2 advertisement at 25,0 °C and 50 % as the scanner hands it on. */
    void werbung(BluetoothAdapter a) {
        // The advertisement bytes are given exactly as the test expects them, with no field
        // decoding here.
        byte[] roh = RuuviTest.bytes(27, 0xFF, 0x99, 0x04, 0x05, 0x13, 0x88, 0x4E, 0x20, 0xC8, 0x7D, 0, 0, 0, 0, 0, 0,
                0xAF, 0x00, 0, 0x01, 0x02, 0, 0, 0, 0, 0, 0);
        ScanResult r = new ScanResult(a.getRemoteDevice(MAC), ScanRecord.parseFromBytes(roh), -60, 0);
        // The result goes only to callbacks registered at that moment, so nothing is delivered
        // unless a scan is running.
        for (ScanCallback cb : shadowOf(a.getBluetoothLeScanner()).getScanCallbacks()) cb.onScanResult(1, r);
    }

    @Test
    public void gefundenerSensorWirdGespeichertUndDerDienstZeigtSeinenWert() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        BluetoothAdapter a = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter must be enabled, or the app's scan would not start and no callback would be
        // registered.
        shadowOf(a).setEnabled(true);
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        b.ruuviSuchen(true);
        werbung(a);
        assertEquals(MAC, new JSONObject(b.ruuvi()).getJSONArray("gefunden").getJSONObject(0).getString("mac"));
        // The name is passed with surrounding spaces and is expected to be stored trimmed, as
        // "Keller".
        b.ruuviDazu(MAC, " Keller ");
        b.ruuviSuchen(false);
        JSONObject s = new JSONObject(b.ruuvi()).getJSONArray("sensoren").getJSONObject(0);
        assertEquals("Keller", s.getString("name"));
        assertEquals(25.0, s.getJSONObject("letzt").getDouble("c"), 1e-9);
        // Once the search has stopped and no recording is running, nothing should be listening any
        // more.
        assertFalse(Ruuvi.hoertZu());

        // This takes any service start queued earlier, so the next call returns the start caused
        // by ruuviDienst(true).
        shadowOf(app).getNextStartedService();
        b.ruuviDienst(true);
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<RuuviDienst> d = Robolectric.buildService(RuuviDienst.class, start).create();
        d.startCommand(0, 1);
        assertTrue(Ruuvi.hoertZu());
        assertTrue(new JSONObject(b.ruuvi()).getBoolean("aufzeichnen"));
        // A second advertisement while the service is recording should update its notification
        // with the value in German number format.
        werbung(a);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9);
        assertEquals("Keller: 25,0 °C · 50 %", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification's stop button ends the recording.
        d.withIntent(new Intent("beenden")).startCommand(0, 2);
        assertFalse(Ruuvi.aufzeichnen(app));
        // Destroying the service should also end listening, not just stop the recording.
        d.destroy();
        assertFalse(Ruuvi.hoertZu());
    }
}
