/*
 * Drives the device-list screen under Robolectric against the plugs TestLan starts. A scan must
 * list each plug once by the name it reports and show the found count, and a second scan must do
 * the same. Tapping a row must start TH16Activity with that plug's name and address, and Up must
 * finish the screen.
 */
package com.belmevio.enabel_wifi;

import static com.belmevio.enabel_wifi.TestLan.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belmevio.enabel_wifi.ExploreDevices.DeviceInfo;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set-up activity
     * and list.
     */
    private final DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
    private final ListView list = activity.findViewById(R.id.listView1);

    /**
     * The plugs run for the whole class, so their power and rule state carry from one test to the
     * next.
     */
    @BeforeClass
    public static void startPlugs() throws Exception {
        TestLan.startPlugs();
    }

    @AfterClass
    public static void stopPlugs() throws Exception {
        TestLan.stopPlugs();
    }

    /** Presses the scan button and waits until the scan has ended; gives the listed names. */
    private TreeSet<String> scan() throws Exception {
        final View button = activity.findViewById(R.id.subnetDevicesButton);
        final View progressBar = activity.findViewById(R.id.progressBar);
        button.performClick();
        // once the scan has started, a frame lays out the last scan's list again, lower, below the
        // progress bar
        Thread.sleep(200);
        list.layout(list.getLeft(), list.getTop() + 50, list.getRight(), list.getBottom() + 50);
        // Order matters: the progress bar must show and the button must be off while scanning, and
        // the scan counts as over only once the button is on again.
        waitFor(() -> progressBar.getVisibility() == View.VISIBLE);
        assertFalse(button.isEnabled());
        waitFor(() -> button.isEnabled());
        assertEquals(View.GONE, progressBar.getVisibility());
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convert view makes the adapter build a new row, so the name comes from the
            // adapter's data, not from the rows laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        }
        // A TreeSet drops repeats, so equal sizes mean no name is listed twice.
        assertEquals(names.size(), list.getCount());
        return names;
    }

    @Test
    public void scanListsEachPlugOnceByItsName() throws Exception {
        assertEquals(new TreeSet<>(Arrays.asList("Boiler", "Living room")), scan());
        assertEquals("Devices Found: 2", ((TextView) activity.findViewById(R.id.deviceStatus)).getText().toString());
        // A second scan must give the same two names, not add them again to the last list.
        assertEquals(new TreeSet<>(Arrays.asList("Boiler", "Living room")), scan());
    }

    @Test
    public void tapOpensThePlug() throws Exception {
        scan();
        int row = 0;
        // Row order is not fixed, so rows are checked by address until the AM2301 plug's row is
        // found.
        while (!((DeviceInfo) list.getItemAtPosition(row)).ip.equals(TestLan.AM2301_PLUG)) {
            row++;
        }
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TH16Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Living room", intent.getStringExtra("hostname"));
        assertEquals(TestLan.AM2301_PLUG, intent.getStringExtra("ip"));
    }

    @Test
    public void upGoesBack() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
