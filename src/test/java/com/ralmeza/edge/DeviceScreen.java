/*
 * Static helpers for the device-screen tests. open builds EdgeDeviceActivity through its full
 * setup with the name and address extras the scan screen passes. tab finds the first fragment of a
 * given class held by the activity's fragment manager, list reaches a ListFragment's ListView
 * through tab, and text reads a TextView inside a row.
 */
package com.ralmeza.edge;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the device screen as a tap on the scan screen does, and reads what its tabs show. */
final class DeviceScreen {

    private DeviceScreen() {
    }

    static ActivityController<EdgeDeviceActivity> open(String name, String address) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EdgeDeviceActivity.class)
                .putExtra(EdgeScanActivity.EXTRAS_DEVICE_NAME, name)
                .putExtra(EdgeScanActivity.EXTRAS_DEVICE_ADDRESS, address);
        return Robolectric.buildActivity(EdgeDeviceActivity.class, intent).setup();
    }

    static <T extends Fragment> T tab(Activity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // An AssertionError makes a missing tab fail the test with the class name.
        throw new AssertionError("no " + type.getSimpleName());
    }

    static ListView list(Activity activity, Class<? extends ListFragment> type) {
        return tab(activity, type).getListView();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
