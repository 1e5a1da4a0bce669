/*
 * Stand-in for the Edge hardware, a Bluetooth LE sensor device that cannot be had here. It plays
 * one device through Robolectric's Bluetooth shadows, so that the library's EdgeBLEService,
 * EdgeGattCallback, BleEventReceiver and EdgeDevice run their own code against it:
 * - advertise() reports the device (name, address) to each LE scan callback of the adapter;
 * - the GATT that connectGatt opens to it is answered with a connection once the link is set up,
 *   LINK_SETUP_MILLIS later on the main looper's clock (long after connectGatt has returned, as a
 *   device answers), and its discovery finds a Device Information service and, unless left out,
 *   the Edge service EDGE_SERVICE_UUID with the thirteen sensor characteristics (readable) and the
 *   write characteristic last;
 * - it holds the readings that its caller gives it, encoded in the byte layout that
 *   EdgeBLEService.buildCharacteristicIntent decodes (state byte at offset 0, then the value), and
 *   each read is answered with them;
 * - dropLink() drops the link as a device going out of range would.
 */
package edgedevice;

import static com.ralmeza.edgelib.EdgeBLEService.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class EdgeHardware {

    private static final UUID DEVICE_INFORMATION_SERVICE_UUID =
            UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

    /** The sensor characteristics in the order that the device offers them. */
    private static final List<UUID> SENSOR_UUIDS = Arrays.asList(
            BATTERY_CHARACTERISTIC_UUID, CELL_RSSI_CHARACTERISTIC_UUID,
            RETRY_ATTEMPT_CHARACTERISTIC_UUID, CONNECTION_TIMESTAMP_CHARACTERISTIC_UUID,
            GPS_LAT_CHARACTERISTIC_UUID, GPS_LONG_CHARACTERISTIC_UUID, GPS_ALT_CHARACTERISTIC_UUID,
            GPS_SATS_CHARACTERISTIC_UUID, TEMP_CHARACTERISTIC_UUID, HUMIDITY_CHARACTERISTIC_UUID,
            PRESSURE_CHARACTERISTIC_UUID, PEAK_VIB_CHARACTERISTIC_UUID,
            AMBIENT_LIGHT_CHARACTERISTIC_UUID);

    /** Readings sent as a 16-bit value; the other plain readings are 32-bit. */
    private static final List<UUID> SHORT_READINGS = Arrays.asList(
            CELL_RSSI_CHARACTERISTIC_UUID, RETRY_ATTEMPT_CHARACTERISTIC_UUID,
            GPS_ALT_CHARACTERISTIC_UUID, GPS_SATS_CHARACTERISTIC_UUID);

    /** How long the device takes to set up the link before it answers a connection. */
    private static final long LINK_SETUP_MILLIS = 300;

    private final String address;
    private final BluetoothDevice device;
    private final BluetoothGattService edgeService =
            new BluetoothGattService(EDGE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private boolean offersEdgeService = true;
    private BluetoothGatt gatt;

    public EdgeHardware(Context context, String name, String address) {
        this.address = address;
        BluetoothAdapter adapter = adapter(context);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::answer);

        for (UUID uuid : SENSOR_UUIDS) {
            edgeService.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ));
        }
        edgeService.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));

        // A characteristic without a value is never answered, so every reading starts at zero.
        for (UUID uuid : SENSOR_UUIDS) {
            setReading(uuid, 0);
        }
        setPosition(0, 0);
        setConnectionTime("00000000000000");
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Makes the device answer discovery with the Device Information service alone. */
    public EdgeHardware withoutEdgeService() {
        offersEdgeService = false;
        return this;
    }

    /** The Edge service as the device offers it. */
    public BluetoothGattService edgeService() {
        return edgeService;
    }

    /** Reports the device to every LE scan callback that is registered now. */
    public void advertise(Context context) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter(context)).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Holds a plain reading: battery and the sensors 32-bit, RSSI, retries, altitude, satellites 16-bit. */
    public void setReading(UUID uuid, int value) {
        int size = SHORT_READINGS.contains(uuid) ? 2 : 4;
        byte[] bytes = new byte[1 + size];
        bytes[0] = 1;
        for (int i = 0; i < size; i++) {
            bytes[1 + i] = (byte) (value >> (8 * i));
        }
        edgeService.getCharacteristic(uuid).setValue(bytes);
    }

    /** Holds a position: whole degrees (16-bit) and six digits of fraction (32-bit) for each. */
    public void setPosition(double latitude, double longitude) {
        setCoordinate(GPS_LAT_CHARACTERISTIC_UUID, latitude);
        setCoordinate(GPS_LONG_CHARACTERISTIC_UUID, longitude);
    }

    private void setCoordinate(UUID uuid, double value) {
        int degrees = (int) value;
        int fraction = (int) Math.round(Math.abs(value - degrees) * 1000000);
        byte[] bytes = new byte[7];
        bytes[0] = 1;
        bytes[1] = (byte) degrees;
        bytes[2] = (byte) (degrees >> 8);
        for (int i = 0; i < 4; i++) {
            bytes[3 + i] = (byte) (fraction >> (8 * i));
        }
        edgeService.getCharacteristic(uuid).setValue(bytes);
    }

    /** Holds the cellular connection time, given as its fourteen digits yyyyMMddHHmmss. */
    public void setConnectionTime(String digits) {
        byte[] bytes = new byte[15];
        bytes[0] = 1;
        for (int i = 0; i < 14; i++) {
            bytes[1 + i] = (byte) (digits.charAt(i) - '0');
        }
        edgeService.getCharacteristic(CONNECTION_TIMESTAMP_CHARACTERISTIC_UUID).setValue(bytes);
    }

    /** Drops the link to the connected GATT. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /**
     * Called while connectGatt opens a GATT: the services are made discoverable now, and the
     * connection is answered on the main looper once the link is set up.
     */
    private void answer(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                DEVICE_INFORMATION_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        if (offersEdgeService) {
            shadowOf(gatt).addDiscoverableService(edgeService);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(newGatt).notifyConnection(address),
                LINK_SETUP_MILLIS);
    }
}
