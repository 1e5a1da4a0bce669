/*
 * Robolectric tests of EdgeDeviceActivity on the library's virtual devices. They cover the title
 * and tabs, the connecting dialog, each tab's contents, phone location tracking and the permission
 * path, and how back, recreation, a failed connect and a lost link end the screen. Every test
 * stores its controller in the field so that leave, run after each test, can press back if needed
 * and destroy it. Waits on device events go through Recorder.until, and phone fixes are injected
 * by reading the activity's private location callback and calling it directly.
 */
package com.ralmeza.edge;

import static com.ralmeza.edge.DeviceScreen.list;
import static com.ralmeza.edge.DeviceScreen.open;
import static com.ralmeza.edge.DeviceScreen.tab;
import static com.ralmeza.edge.DeviceScreen.text;
import static com.ralmeza.edgelib.Recorder.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.ralmeza.edge.tabs.ConfigurationFragment;
import com.ralmeza.edge.tabs.LocationFragment;
import com.ralmeza.edge.tabs.StatusFragment;
import com.ralmeza.edgelib.EdgeDevice;
import com.ralmeza.edgelib.EdgeSensorInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowProgressDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EdgeDeviceActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<EdgeDeviceActivity> controller;

    /** Leaves each screen as a user does, so the next one starts from a fresh Status tab. */
    @After
    public void leave() {
        // Tests that already ended the screen, by back or by an alert's button, are finishing, so
        // back is not pressed a second time.
        if (!controller.get().isFinishing()) {
            controller.get().onBackPressed();
        }
        controller.pause().stop().destroy();
    }

    /**
     * Grants both location permissions and sets whether the GPS provider reports enabled; the
     * tests call it before open, since the activity checks both while it opens.
     */
    private void grantLocation(boolean gpsOn) {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
    }

    private static LocationCallback locationCallback(EdgeDeviceActivity activity) throws Exception {
        // Reading the private field by reflection lets a test see whether location updates were
        // started: the field is null until they are.
        Field field = EdgeDeviceActivity.class.getDeclaredField("mLocationCallback");
        field.setAccessible(true);
        return (LocationCallback) field.get(activity);
    }

    /** Google Play services' part: a fix of the phone delivered to the activity's callback. */
    private static void deliverPhoneLocation(EdgeDeviceActivity activity, double latitude, double longitude)
            throws Exception {
        // Only latitude and longitude are set, the two values the tests read back.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        locationCallback(activity).onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    /** The alert showing the message, or null; Google Play services' own dialogs show beside it. */
    private static AlertDialog alert(String message) {
        // Looks through every dialog shown so far, not only the latest, and matches the exact
        // message text; dismissed alerts are skipped by the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void showsNameAndTabsAndConnectingUntilConnected() {
        controller = open("Virtual Edge 3", "00000000001");
        EdgeDeviceActivity activity = controller.get();
        // The name extra is shown upper-cased as the action bar title.
        assertEquals("VIRTUAL EDGE 3", activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("STATUS", "LOCATION", "CELLULAR", "CONFIG"), titles);

        // Right after open the connecting dialog is the latest one shown; the test then waits for
        // it to close once the virtual device connects.
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connecting to Edge device.", ((ShadowProgressDialog) Shadow.extract(connecting)).getMessage());
        assertTrue(connecting.isShowing());
        until(() -> !connecting.isShowing(), 5);
    }

    private void assertStatusRows(String name, String address, int rows) {
        controller = open(name, address);
        ListView list = list(controller.get(), StatusFragment.class);
        ListAdapter adapter = list.getAdapter();
        // Waits until the last row no longer reads DISABLED, taken as the sign that every row has
        // a reading; getView builds that row afresh from the adapter's data.
        until(() -> !text(adapter.getView(adapter.getCount() - 1, null, list), R.id.sensorValue).equals("DISABLED"), 5);
        assertEquals(rows, adapter.getCount());

        // Rows are matched to sensors by index, so the adapter's order must follow the device's
        // sensor list.
        List<EdgeSensorInfo> sensors = EdgeDeviceActivity.getDeviceSensors();
        for (int i = 0; i < rows; i++) {
            View row = adapter.getView(i, null, list);
            EdgeSensorInfo sensor = sensors.get(i);
            assertEquals(sensor.getName(), text(row, R.id.sensorName));
            String value = text(row, R.id.sensorValue);
            assertTrue(value, value.endsWith(sensor.getUnits()));
            // The text before the units must already be in the sensor's format, because formatting
            // its parsed value again must give it back unchanged; with a scale of %.2f, 22.15
            // passes while 22.1 would come back as 22.10.
            String number = value.substring(0, value.length() - sensor.getUnits().length());
            assertEquals(String.format(sensor.getScale(), Float.parseFloat(number)), number);
        }
        // The row built by getView must equal the row on screen, so the adapter and the displayed
        // list agree.
        assertEquals(text(adapter.getView(0, null, list), R.id.sensorValue), text(list.getChildAt(0), R.id.sensorValue));

        // The graph draws one line through the row's fifteen readings, in the app's blue.
        View graph = list.getChildAt(0).findViewById(R.id.sensorGraph);
        // Drawing into a 100 by 100 bitmap records the graph's calls on the canvas shadow; a path
        // history count of 1 means exactly one drawPath.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(1, drawn.getPathPaintHistoryCount());
        assertEquals(0xff0b517a, drawn.getDrawnPathPaint(0).getColor());
    }

    @Test
    public void statusTabShowsEachSensorFormatted() {
        // Both virtual devices are checked, with six rows and then fourteen; leave is called in
        // between because assertStatusRows replaces the controller field.
        assertStatusRows("Virtual Edge 3", "00000000001", 6);
        leave();
        assertStatusRows("Virtual Edge 4", "00000000002", 14);
    }

    @Test
    public void locationTabShowsDeviceFixAndPhoneLocation() throws Exception {
        grantLocation(true);
        controller = open("Virtual Edge 3", "00000000001");
        EdgeDeviceActivity activity = controller.get();
        View location = tab(activity, LocationFragment.class).getView();
        // Waits for the virtual device's first fix; altitude prints as a float with a decimal and
        // satellites as a whole number.
        until(() -> text(location, R.id.deviceLatitude).equals("LATITUDE: 53.3763734"), 5);
        assertEquals("LONGITUDE: -6.2703198", text(location, R.id.deviceLongitude));
        assertEquals("ALTITUDE: 10.0 m", text(location, R.id.deviceAltitude));
        assertEquals("SATELLITES: 1", text(location, R.id.deviceSatellites));

        // The phone fix is delivered before tab index 1 is selected, because the phone rows are
        // written only on selection.
        deliverPhoneLocation(activity, 53.35, -6.26);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertEquals("PHONE LATITUDE: 53.35", text(location, R.id.phoneLatitude));
        assertEquals("PHONE LONGITUDE: -6.26", text(location, R.id.phoneLongitude));
    }

    @Test
    public void configTabListsFourUnsupportedRows() {
        controller = open("Virtual Edge 3", "00000000001");
        ListView list = list(controller.get(), ConfigurationFragment.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.configName) + " " + text(list.getChildAt(i), R.id.configValue));
        }
        assertEquals(Arrays.asList("CONFIGURATION NOT SUPPORTED", "FIRMWARE UPDATE NOT SUPPORTED",
                "DIAGNOSTICS NOT SUPPORTED", "SIM NOT SUPPORTED"), rows);
    }

    @Test
    public void grantedLocationIsTrackedAndGpsOffIsFlagged() throws Exception {
        grantLocation(false);
        controller = open("Virtual Edge 3", "00000000001");
        // With permission granted but GPS off, opening shows this alert, and the delivered fix
        // below still reaches the static getters, so tracking runs anyway.
        assertNotNull(alert("Please Enable Gps"));

        deliverPhoneLocation(controller.get(), 51.5, -0.12);
        assertEquals(51.5, EdgeDeviceActivity.getPhoneLatitude(), 0);
        assertEquals(-0.12, EdgeDeviceActivity.getPhoneLongitude(), 0);
    }

    @Test
    public void locationUpdatesStartWhenThePermissionIsGranted() throws Exception {
        controller = open("Virtual Edge 3", "00000000001");
        EdgeDeviceActivity activity = controller.get();
        // Without the permissions no callback is created while opening; reporting them granted
        // through onRequestPermissionsResult must create it.
        assertNull(locationCallback(activity));

        grantLocation(true);
        activity.onRequestPermissionsResult(1234, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(locationCallback(activity));
    }

    @Test
    public void backDisconnectsTheDeviceAndFinishes() {
        controller = open("Virtual Edge 3", "00000000001");
        // The device is kept in a local because back clears the activity's edgeDevice field, and
        // the test still waits for that object to report disconnected.
        EdgeDevice device = controller.get().edgeDevice;
        until(device::isConnected, 5);

        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertNull(controller.get().edgeDevice);
        until(() -> !device.isConnected(), 3);
    }

    @Test
    public void rotationReleasesTheDeviceAndClosesTheDialog() {
        controller = open("Virtual Edge 3", "00000000001");
        EdgeDevice device = controller.get().edgeDevice;
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        until(device::isConnected, 5);

        // recreate destroys and rebuilds the activity as a rotation does; the old dialog must be
        // closed and the old device disconnected.
        controller.recreate();
        assertFalse(connecting.isShowing());
        until(() -> !device.isConnected(), 3);
    }

    @Test
    public void rotatedScreenShowsTheDeviceOnItsTabs() {
        controller = open("Virtual Edge 3", "00000000001");
        // The tab is looked up on the rebuilt activity, which must reach the device again and show
        // the same fix.
        controller.recreate();
        View location = tab(controller.get(), LocationFragment.class).getView();
        until(() -> text(location, R.id.deviceLatitude).equals("LATITUDE: 53.3763734"), 5);
    }

    private void assertAlertClosesScreen(String message) {
        // Waits for the alert, presses its neutral button and expects the screen to finish soon
        // after.
        until(() -> alert(message) != null, 4);
        alert(message).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until(controller.get()::isFinishing, 1);
    }

    @Test
    public void failedConnectionAlertsAndClosesOnOk() {
        controller = open("Virtual Edge 3", "00000000001");
        // Pushes the same 1 and 0 pair that BluetoothEdgeDeviceTest records when a connect fails,
        // straight into the activity.
        controller.get().onEdgeDeviceConnectionEvent(1, 0);
        assertAlertClosesScreen("Failed to connect to Edge device.");
    }

    @Test
    public void lostConnectionAlertsAndClosesOnOk() {
        controller = open("Virtual Edge 3", "00000000001");
        EdgeDevice device = controller.get().edgeDevice;
        until(device::isConnected, 5);
        // Disconnecting the device directly while connected, without back, must be reported as a
        // lost connection.
        device.disconnect();
        assertAlertClosesScreen("Lost connection to Edge device.");
    }
}
