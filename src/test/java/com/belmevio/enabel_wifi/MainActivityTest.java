/*
 * Checks the start screen under Robolectric. It must be the package's launcher activity, Continue
 * must start the device list and Exit must finish it. With no network link up, it must show
 * "Oops!" and keep Continue disabled.
 */
package com.belmevio.enabel_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Resolving the launch intent through the package manager checks that MainActivity is the
     * package's launcher, not just that it can be built.
     */
    private MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belmevio.enabel_wifi");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void startsReadyAndContinueOpensTheDeviceList() {
        MainActivity activity = launch();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Ready to go?", ((TextView) activity.findViewById(R.id.connectAlert)).getText().toString());
        Button continueButton = activity.findViewById(R.id.continueButton);
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitFinishes() {
        MainActivity activity = launch();
        activity.findViewById(R.id.exitButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutWifiSaysOopsAndBlocksContinue() throws Exception {
        // Both links are taken down before launch, so the screen starts with no network. The
        // finally block brings them back in reverse order even when an assertion fails.
        ip("link set wlan0 down");
        ip("link set plugs down");
        try {
            MainActivity activity = launch();
            assertEquals("Oops!", ((TextView) activity.findViewById(R.id.connectAlert)).getText().toString());
            assertFalse(activity.findViewById(R.id.continueButton).isEnabled());
        } finally {
            ip("link set plugs up");
            ip("link set wlan0 up");
        }
    }

    /**
     * Runtime.exec splits the command on spaces. Any nonzero exit status, such as when the links
     * cannot be changed, fails the test.
     */
    private static void ip(String command) throws Exception {
        assertEquals(0, Runtime.getRuntime().exec("ip " + command).waitFor());
    }
}
