/*
 * Tests EdgeDevice with virtual mode off, driven by EdgeHardware objects that advertise, hold
 * readings and serve the Edge service inside Robolectric. A Recorder registered as listener
 * collects scan, connection, battery, sensor, GPS and cellular events as strings and floats, and
 * until polls for them. Before each test the default zone is set so the connection time gives a
 * fixed epoch value. tearDown stops scanning, unregisters the recorder, and disconnects and closes
 * whichever device the field holds.
 */
package com.ralmeza.edgelib;

import static com.ralmeza.edgelib.EdgeBLEService.*;
import static com.ralmeza.edgelib.Recorder.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;

import edgedevice.EdgeHardware;

/** The library's Bluetooth path (virtual mode off), against the Edge device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothEdgeDeviceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private EdgeDevice device;

    @Before
    public void realMode() {
        // Virtual mode is static, so it is switched off before each test rather than once.
        EdgeDevice.setVirtualMode(false);
        // The connection time string has no zone, so the expected epoch millis in
        // connectReadsEveryReading only hold with this default.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        EdgeDevice.stopScan();
        EdgeDevice.unRegisterScanEventListener(recorder);
        if (device != null) {
            device.disconnect();
            device.close();
        }
    }

    private void connect(String address) {
        device = recorder.connect(application, address);
    }

    @Test
    public void scanReportsEdgeDevicesOncePerScan() {
        EdgeHardware edge = new EdgeHardware(application, "EDGE-A1B2", "00:11:22:33:44:01");
        EdgeHardware other = new EdgeHardware(application, "Thermometer", "00:11:22:33:44:02");
        EdgeDevice.registerScanEventListener(recorder);

        EdgeDevice.startScan(application);
        edge.advertise(application);
        other.advertise(application);
        edge.advertise(application);
        // Three advertisements give one event: the other name is not reported and the repeat from
        // the same device is not reported again in the same scan.
        assertEquals(Collections.singletonList("0 EDGE-A1B2 00:11:22:33:44:01"), recorder.scans);

        EdgeDevice.stopScan();
        // Stopping and starting again lets the same device be reported once more, giving a second
        // entry.
        EdgeDevice.startScan(application);
        edge.advertise(application);
        assertEquals(2, recorder.scans.size());
    }

    @Test
    public void connectReadsEveryReading() {
        EdgeHardware edge = new EdgeHardware(application, "EDGE-A1B2", "00:11:22:33:44:03");
        // Raw values are scaled on receipt, as the assertions show: 4250 gives 42.5, 2215 gives
        // 22.15, 101325 gives 1013.25, 4630 gives 46.3, 8000 gives 80, and peak vibration 125
        // gives 12.5.
        edge.setReading(BATTERY_CHARACTERISTIC_UUID, 4250);
        edge.setReading(TEMP_CHARACTERISTIC_UUID, 2215);
        edge.setReading(PRESSURE_CHARACTERISTIC_UUID, 101325);
        edge.setReading(HUMIDITY_CHARACTERISTIC_UUID, 4630);
        edge.setReading(AMBIENT_LIGHT_CHARACTERISTIC_UUID, 8000);
        edge.setReading(PEAK_VIB_CHARACTERISTIC_UUID, 125);
        edge.setPosition(53.376373, -6.270319);
        edge.setReading(GPS_ALT_CHARACTERISTIC_UUID, 10);
        edge.setReading(GPS_SATS_CHARACTERISTIC_UUID, 4);
        edge.setReading(CELL_RSSI_CHARACTERISTIC_UUID, 3);
        edge.setReading(RETRY_ATTEMPT_CHARACTERISTIC_UUID, 2);
        edge.setConnectionTime("20261218104530");

        connect("00:11:22:33:44:03");
        // sensors holds five readings, read back by keys 1 to 5, while battery arrives on its own
        // list.
        until(() -> recorder.sensors.size() == 5, 5);

        assertEquals(Collections.singletonList("0 0"), recorder.connections);
        assertTrue(device.isConnected());
        assertEquals(Collections.singletonList(42.5f), recorder.battery);
        assertEquals(22.15f, recorder.sensors.get(1), 0.001f);
        assertEquals(1013.25f, recorder.sensors.get(2), 0.01f);
        assertEquals(46.3f, recorder.sensors.get(3), 0.001f);
        assertEquals(80f, recorder.sensors.get(4), 0.001f);
        assertEquals(12.5f, recorder.sensors.get(5), 0.001f);
        // Altitude 10 comes back as 10.0, followed by satellites 4 and the signal flag.
        assertEquals(Collections.singletonList("53.376373 -6.270319 10.0 4 true"), recorder.gps);
        // 2026-12-18 10:45:30 UTC
        assertEquals(Collections.singletonList("3 2 1797590730000 true"), recorder.cellular);
    }

    @Test
    public void characteristicWithoutReadPropertyIsSkipped() {
        EdgeHardware edge = new EdgeHardware(application, "EDGE-A1B2", "00:11:22:33:44:04");
        // A notify-only characteristic is placed first in the service's list; the connect must
        // pass over it and still read battery once and all five sensors.
        edge.edgeService().getCharacteristics().add(0, new BluetoothGattCharacteristic(
                UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));

        connect("00:11:22:33:44:04");
        until(() -> recorder.sensors.size() == 5, 5);
        assertEquals(1, recorder.battery.size());
    }

    @Test
    public void missingEdgeServiceDisconnectsAfterThreeLookups() {
        // The device advertises and takes the link but offers no Edge service, so every service
        // lookup fails.
        new EdgeHardware(application, "EDGE-A1B2", "00:11:22:33:44:05").withoutEdgeService();

        // Timing starts before connect so that the two-second floor below covers the whole lookup
        // and retry sequence.
        long start = System.currentTimeMillis();
        connect("00:11:22:33:44:05");
        until(() -> !recorder.connections.isEmpty(), 6);
        assertTrue("two retries a second apart", System.currentTimeMillis() - start >= 2000);
        // The only event is the failure pair 1 0; the connected pair 0 0 never appears.
        assertEquals("1 0", recorder.connections.get(0));
        assertFalse(recorder.connections.contains("0 0"));
        assertFalse(device.isConnected());
    }

    @Test
    public void clientClosedWhileConnectedLeavesTheServiceFreeForTheNext() {
        new EdgeHardware(application, "EDGE-A1B2", "00:11:22:33:44:07");
        connect("00:11:22:33:44:07");
        until(() -> !recorder.connections.isEmpty(), 3);

        // A second client binds the same service, then the first one closes without disconnecting.
        Recorder next = new Recorder();
        EdgeDevice second = EdgeDevice.createEdgeDevice(application);
        second.registerConnectionEventListener(next);
        // Idling the main looper runs queued work so the second client's binding completes before
        // the first client closes.
        shadowOf(Looper.getMainLooper()).idle();
        device.close();
        device = second;

        second.connect("00:11:22:33:44:07");
        until(() -> !next.connections.isEmpty(), 3);
        // The second client still gets exactly one connected event, so closing the first did not
        // leave the shared service tied to it.
        assertEquals(Collections.singletonList("0 0"), next.connections);
    }

    @Test
    public void lostLinkGivesConnectionFailure() {
        EdgeHardware edge = new EdgeHardware(application, "EDGE-A1B2", "00:11:22:33:44:06");
        connect("00:11:22:33:44:06");
        until(() -> !recorder.connections.isEmpty(), 3);
        assertEquals("0 0", recorder.connections.get(0));

        // Breaking the link from the device side must add the failure pair after the connected one
        // and clear isConnected.
        edge.dropLink();
        until(() -> recorder.connections.size() == 2, 2);
        assertEquals(Arrays.asList("0 0", "1 0"), recorder.connections);
        assertFalse(device.isConnected());
    }
}
