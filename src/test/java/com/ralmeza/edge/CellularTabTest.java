/*
 * Robolectric tests of the Cellular tab of the device screen, opened through DeviceScreen on the
 * virtual devices. Each test finds the CellularStatusFragment's list and reads its four rows by
 * position: connection time, connection date, signal strength and retries. Each test then presses
 * back and takes the controller through pause, stop and destroy, so the device is released before
 * the next test opens a screen.
 */
package com.ralmeza.edge;

import static com.ralmeza.edge.DeviceScreen.list;
import static com.ralmeza.edge.DeviceScreen.open;
import static com.ralmeza.edge.DeviceScreen.text;
import static com.ralmeza.edgelib.Recorder.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralmeza.edge.tabs.CellularStatusFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.GregorianCalendar;

/** In a JVM of its own: the Cellular tab's rows live in a static adapter of the first screen. */
@RunWith(RobolectricTestRunner.class)
public class CellularTabTest {

    @Test
    public void showsConnectionTimeDateSignalAndRetries() {
        ActivityController<EdgeDeviceActivity> controller = open("Virtual Edge 3", "00000000001");
        ListView list = list(controller.get(), CellularStatusFragment.class);
        // The retries row reads DISABLED until the first cellular event is shown, so waiting for
        // it to change means the rows below hold real values.
        until(() -> !text(list.getChildAt(3), R.id.statusValue).equals("DISABLED"), 5);

        assertEquals("CONNECTION TIME", text(list.getChildAt(0), R.id.statusName));
        assertTrue(text(list.getChildAt(0), R.id.statusValue).matches("\\d\\d:\\d\\d (AM|PM)"));
        assertEquals("CONNECTION DATE", text(list.getChildAt(1), R.id.statusName));
        assertTrue(text(list.getChildAt(1), R.id.statusValue).matches("\\d\\d-\\d\\d-\\d{4}"));
        assertEquals("SIGNAL STRENGTH", text(list.getChildAt(2), R.id.statusName));
        // The shown signal level is used as an index into bars, so a level of 2 must show two_bar;
        // a level above 4 would throw here instead of failing an assertion.
        int level = Integer.parseInt(text(list.getChildAt(2), R.id.statusValue));
        int[] bars = {R.drawable.no_bar, R.drawable.one_bar, R.drawable.two_bar, R.drawable.three_bar,
                R.drawable.four_bar};
        ImageView icon = list.getChildAt(2).findViewById(R.id.statusIcon);
        assertEquals(bars[level], shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("CELLULAR RETRIES", text(list.getChildAt(3), R.id.statusName));
        assertEquals("1", text(list.getChildAt(3), R.id.statusValue));

        controller.get().onBackPressed();
        controller.pause().stop().destroy();
    }

    @Test
    public void signalRowReboundByGetViewKeepsItsBars() {
        ActivityController<EdgeDeviceActivity> controller = open("Virtual Edge 3", "00000000001");
        ListView list = list(controller.get(), CellularStatusFragment.class);
        // Pushes a status straight into the activity with signal level 3 and retries 1; idling the
        // main looper runs queued work so the list shows it before it is read.
        controller.get().onEdgeDeviceCellularStatusEvent(3, 1, new GregorianCalendar(2027, 1, 1, 9, 30).getTime(), true);
        shadowOf(Looper.getMainLooper()).idle();

        // As a scroll or a layout pass does.
        ImageView icon = list.getAdapter().getView(2, null, list).findViewById(R.id.statusIcon);
        // A row built afresh for position 2 must still show three_bar for level 3, so the icon
        // comes from the adapter's data and not only from the view that was updated when the event
        // arrived.
        assertEquals(R.drawable.three_bar, shadowOf(icon.getDrawable()).getCreatedFromResId());

        controller.get().onBackPressed();
        controller.pause().stop().destroy();
    }

    @Test
    public void laterScreenShowsItsOwnCellularEvents() {
        // A first screen is opened and fully closed before the second, so the second starts after
        // another screen has already used the static adapter.
        ActivityController<EdgeDeviceActivity> first = open("Virtual Edge 3", "00000000001");
        first.get().onBackPressed();
        first.pause().stop().destroy();

        ActivityController<EdgeDeviceActivity> second = open("Virtual Edge 4", "00000000002");
        ListView list = list(second.get(), CellularStatusFragment.class);
        // Values the virtual device never sends.
        second.get().onEdgeDeviceCellularStatusEvent(4, 7,
                new GregorianCalendar(2027, 1, 1, 9, 30).getTime(), true);
        shadowOf(Looper.getMainLooper()).idle();

        // The hour 9 and minute 30 show on a zero-padded twelve-hour clock; GregorianCalendar
        // months start at zero, so month argument 1 shows as 02, after the day and before the
        // year.
        assertEquals("09:30 AM", text(list.getChildAt(0), R.id.statusValue));
        assertEquals("01-02-2027", text(list.getChildAt(1), R.id.statusValue));
        // 4 and 7 are the event's first two arguments, signal level then retries, shown as given.
        assertEquals("4", text(list.getChildAt(2), R.id.statusValue));
        assertEquals("7", text(list.getChildAt(3), R.id.statusValue));

        second.get().onBackPressed();
        second.pause().stop().destroy();
    }
}
