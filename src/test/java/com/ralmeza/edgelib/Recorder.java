/*
 * Records what EdgeDevice reports to an app's listeners, as text in arrival-ordered lists plus a
 * map of the latest float value per sensor, so tests can wait on it and compare. The until helper
 * drives Robolectric's main looper together with the wall clock until a condition holds, which
 * lets delayed main-looper work in the library run during a test. The connect helper registers the
 * recorder for connection and data events only, so a test that wants scan reports must register
 * for them itself.
 */
package com.ralmeza.edgelib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Listens to EdgeDevice as an app would and keeps each event, as text, in arrival order. */
public class Recorder implements EdgeDeviceScanListener, EdgeDeviceConnectionListener, EdgeDeviceDataListener {
    /**
     * These are thread-safe collections, so the test thread can read and iterate them while
     * callbacks append.
     */
    public final List<String> scans = new CopyOnWriteArrayList<>();
    public final List<String> connections = new CopyOnWriteArrayList<>();
    /** The last value of each sensor id, from the float form of the event. */
    public final Map<Integer, Float> sensors = new ConcurrentHashMap<>();
    public final List<Integer> dataPointSensors = new CopyOnWriteArrayList<>();
    public final List<Float> battery = new CopyOnWriteArrayList<>();
    public final List<String> gps = new CopyOnWriteArrayList<>();
    public final List<String> cellular = new CopyOnWriteArrayList<>();

    /** Runs the main looper, as Android would, with its clock in step, until the condition holds. */
    public static void until(BooleanSupplier condition, double seconds) {
        // Wall-clock deadline, for example 2.5 seconds gives now + 2500 ms.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            // Each pass advances the looper's clock by 50 ms and runs what falls due, so delayed
            // posts fire; the condition is checked only after this, so even one already true costs
            // one idle step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the last pass
            // still passes; fail throws AssertionError.
            if (System.currentTimeMillis() > end) {
                fail("not within " + seconds + " s");
            }
            try {
                // The real sleep roughly matches the 50 ms of looper time, keeping both clocks in
                // step for work on other threads.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates a device as an app does, listens to all its events and connects it. */
    public EdgeDevice connect(Application application, String address) {
        EdgeDevice device = EdgeDevice.createEdgeDevice(application);
        // Listeners are registered before connect so the first connection event cannot be missed.
        device.registerConnectionEventListener(this);
        device.registerDataListener(this);
        device.connect(address);
        return device;
    }

    /**
     * Counts data events only, not scans or connections; sensors adds one per distinct id however
     * often that id reports.
     */
    public int events() {
        return sensors.size() + dataPointSensors.size() + battery.size() + gps.size() + cellular.size();
    }

    @Override
    public void onEdgeDeviceScanEvent(int eventCode, String[] args) {
        // Uses the first two arguments, for example "0 Virtual Edge 3 00000000001".
        scans.add(eventCode + " " + args[0] + " " + args[1]);
    }

    @Override
    public void onEdgeDeviceConnectionEvent(int connectionEventCode, int eventInfo) {
        connections.add(connectionEventCode + " " + eventInfo);
    }

    @Override
    public void onEdgeDeviceSensorEvent(int sensor, EdgeDeviceDataPoint dataObject, boolean isHistoricData) {
        dataPointSensors.add(sensor);
    }

    @Override
    public void onEdgeDeviceSensorEvent(int sensor, float dataValue, boolean isHistoricData) {
        // A repeated id overwrites, so only the latest value is kept.
        sensors.put(sensor, dataValue);
    }

    @Override
    public void onEdgeDeviceBatteryEvent(float batteryLife, boolean isHistoricData) {
        battery.add(batteryLife);
    }

    @Override
    public void onEdgeDeviceCellularStatusEvent(int rssi, int retries, Date connectionDate, boolean isHistoricData) {
        // A missing date is written as "null" rather than epoch milliseconds.
        cellular.add(rssi + " " + retries + " " + (connectionDate == null ? null : connectionDate.getTime()) + " " + isHistoricData);
    }

    @Override
    public void onEdgeDeviceGPSEvent(double lat, double lon, float alt, int sats, boolean isHistoricData) {
        gps.add(lat + " " + lon + " " + alt + " " + sats + " " + isHistoricData);
    }
}
