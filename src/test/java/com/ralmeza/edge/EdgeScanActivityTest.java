/*
 * Robolectric tests of EdgeScanActivity. launch sets whether the phone reports Bluetooth LE before
 * building the activity, row reads a list row as name and address, and showsProgress searches the
 * window's view tree for a visible ProgressBar. The tests cover listing both virtual devices while
 * a scan runs, emptying the list and hiding progress on pause, opening the tapped device with its
 * extras, and turning away a phone without Bluetooth LE.
 */
package com.ralmeza.edge;

import static com.ralmeza.edgelib.Recorder.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class EdgeScanActivityTest {

    private ActivityController<EdgeScanActivity> launch(boolean bluetoothLe) {
        // The feature must be set before setup, since the activity checks it while being created
        // and finishes at once without it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        return Robolectric.buildActivity(EdgeScanActivity.class).setup();
    }

    private static String row(ListView list, int position) {
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.edgeDeviceName)).getText() + " / "
                + ((TextView) row.findViewById(R.id.edgeDeviceAddress)).getText();
    }

    /** Whether the action bar shows the refresh item's progress view. */
    private static boolean showsProgress(View view) {
        // isShown is true only when the bar and all its ancestors are visible, so a bar inside a
        // hidden menu item counts as not shown.
        if (view instanceof ProgressBar) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsProgress(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void listsVirtualDevicesWhileScanningAndEmptiesOnPause() {
        ActivityController<EdgeScanActivity> controller = launch(true);
        EdgeScanActivity activity = controller.get();
        ListView list = activity.getListView();
        // Waits until both virtual devices have a row.
        until(() -> list.getChildCount() == 2, 6);
        // Earlier scans of this JVM may still report, so the order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("VIRTUAL EDGE 3 / 00000000001", "VIRTUAL EDGE 4 / 00000000002")),
                new HashSet<>(Arrays.asList(row(list, 0), row(list, 1))));
        assertTrue(showsProgress(activity.getWindow().getDecorView()));

        controller.pause();
        // Pausing must empty the adapter at once; the main looper is idled before the progress
        // check so queued work, such as a menu update, has run.
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showsProgress(activity.getWindow().getDecorView()));
        controller.stop().destroy();
    }

    @Test
    public void tappingARowOpensThatDevice() {
        ActivityController<EdgeScanActivity> controller = launch(true);
        ListView list = controller.get().getListView();
        until(() -> list.getChildCount() == 2, 6);

        String shown = row(list, 1);
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(EdgeDeviceActivity.class.getName(), started.getComponent().getClassName());
        // The extras carry the name as given while the row shows it upper-cased, so the extra is
        // upper-cased before the comparison.
        assertEquals(shown, started.getStringExtra("DEVICE_NAME").toUpperCase() + " / "
                + started.getStringExtra("DEVICE_ADDRESS"));
        controller.pause().stop().destroy();
    }

    @Test
    public void phoneWithoutBluetoothLeIsTurnedAway() {
        ActivityController<EdgeScanActivity> controller = launch(false);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ble_not_supported),
                ShadowToast.getTextOfLatestToast());
        // Without Bluetooth LE the activity shows the not-supported toast and finishes itself.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
