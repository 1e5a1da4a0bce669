/*
 * Tests the library in its virtual mode through the same calls an app makes: scanning, connecting
 * to either virtual device by address, reading device details, sensors and stored data points, and
 * disconnecting. Each test waits with Recorder.until, which advances the main looper, and checks
 * the recorded event text. Plain Thread.sleep is used where a test checks that something does not
 * happen; the looper is not advanced during those sleeps. tearDown stops the scan, removes the
 * listeners and disconnects, so nothing keeps reporting after the test.
 */
package com.ralmeza.edgelib;

import static com.ralmeza.edgelib.Recorder.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The library in its default, virtual mode, used as an app uses it. */
@RunWith(RobolectricTestRunner.class)
public class VirtualEdgeDeviceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private EdgeDevice device;

    @After
    public void tearDown() {
        // The scan and its listener registry are static, so they must be cleared or a later test
        // could receive these reports.
        EdgeDevice.stopScan();
        EdgeDevice.unRegisterScanEventListener(recorder);
        if (device != null) {
            device.unRegisterDataListener(recorder);
            device.disconnect();
        }
    }

    private void connect(String address) {
        device = recorder.connect(application, address);
    }

    @Test
    public void scanReportsBothVirtualDevicesAndStopEndsIt() throws Exception {
        EdgeDevice.registerScanEventListener(recorder);
        EdgeDevice.startScan(application);
        // Waits up to six seconds for both virtual devices to be reported.
        until(() -> recorder.scans.size() == 2, 6);
        assertEquals(Arrays.asList("0 Virtual Edge 3 00000000001", "0 Virtual Edge 4 00000000002"), recorder.scans);

        EdgeDevice.stopScan();
        recorder.scans.clear();
        EdgeDevice.startScan(application);
        EdgeDevice.stopScan();
        // Five real seconds with the main looper not advanced; at most one report may still
        // arrive.
        Thread.sleep(5000);
        assertTrue("at most the report already under way", recorder.scans.size() < 2);
    }

    @Test
    public void edge3ConnectsStreamsAndStopsOnDisconnect() throws Exception {
        connect("00000000001");
        // One real second without idling the looper, so the delayed connection event must not have
        // arrived yet.
        Thread.sleep(1000);
        assertTrue("connecting takes about two seconds", recorder.connections.isEmpty());
        // Now the looper advances, letting the delayed connection event "0 0" through.
        until(() -> !recorder.connections.isEmpty(), 3);
        assertEquals("0 0", recorder.connections.get(0));
        assertTrue(device.isConnected());

        EdgeDeviceDetails details = device.getDeviceDetails();
        assertEquals("Edge3 Sonim 1.29.2.213",
                details.getDeviceType() + " " + details.getDeviceSubType() + " " + details.getDeviceFirmwareVersion());
        assertEquals(6, device.getAvailableSensors().size());

        // Waits for the cellular event, after which sensors 0 to 5 must each have reported once,
        // in that order, in the data-point form.
        until(() -> !recorder.cellular.isEmpty(), 2);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), recorder.sensors.keySet());
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), recorder.dataPointSensors);
        assertEquals(Arrays.asList("53.3763734 -6.2703198 10.0 1 true"), recorder.gps);

        device.disconnect();
        until(() -> recorder.connections.size() == 2, 3);
        assertEquals("2 0", recorder.connections.get(1));
        assertFalse(device.isConnected());
        // Snapshot of the data-event count; it must not change during 5.5 real seconds after
        // disconnecting.
        int events = recorder.events();
        Thread.sleep(5500);
        assertEquals(events, recorder.events());
    }

    @Test
    public void edge4OffersFourteenSensorsWithinTheirRanges() {
        // The second virtual address gives the Edge4 model.
        connect("00000000002");
        until(() -> !recorder.cellular.isEmpty(), 4);
        assertEquals("Edge4", device.getEdgeDeviceModel());
        assertEquals(14, device.getAvailableSensors().size());

        // {min, max} of the sensors that take random readings.
        int[][] ranges = {{4, 40, 60}, {5, 0, 2}, {6, 93, 120}, {7, 350, 370}, {9, 225, 231},
                {10, 225, 231}, {11, 225, 231}, {12, 1700, 1800}, {13, 0, 2}};
        // Each row holds a sensor id, then a minimum (inclusive) and a maximum (exclusive), so {5,
        // 0, 2} accepts 0 ≤ value < 2.
        for (int[] range : ranges) {
            List<Float> values = new ArrayList<>();
            // The latest streamed value is checked together with every stored point; a sensor that
            // never reported gives null, which fails when unboxed below.
            values.add(recorder.sensors.get(range[0]));
            for (Object point : device.getNDataPoints(range[0])) {
                values.add(((EdgeDeviceDataPoint) point).getDataPointValue());
            }
            for (float value : values) {
                assertTrue("sensor " + range[0] + " gave " + value, value >= range[1] && value < range[2]);
            }
        }
    }

    @Test
    public void dataPointsComeNewestFirstAndCanBeCounted() {
        // No connection is made; stored data points are read from a device that has only been
        // created.
        device = EdgeDevice.createEdgeDevice(application);
        // The argument is a sensor id, as in the range test; sensor 3 holds 30 points.
        List<?> points = device.getNDataPoints(3);
        assertEquals(30, points.size());
        // Timestamps must strictly decrease, so two equal neighbours fail.
        for (int i = 1; i < points.size(); i++) {
            assertTrue(((EdgeDeviceDataPoint) points.get(i - 1)).getTimestampEpoch()
                    > ((EdgeDeviceDataPoint) points.get(i)).getTimestampEpoch());
        }
        // The two-argument form limits the result to the requested count.
        assertEquals(5, device.getNDataPoints(3, 5).size());
    }
}
