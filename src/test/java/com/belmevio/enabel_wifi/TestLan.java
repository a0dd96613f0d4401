/*
 * Shared fixture for the activity tests: startPlugs must run before the plug fields are read, and
 * stopPlugs closes both plugs.
 */
package com.belmevio.enabel_wifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import plug.PlugStandIn;

/** The test LAN's addresses (src/test/lan/bin/java), its two plugs, and a wait that lets the main looper run. */
final class TestLan {

    static final String AM2301_PLUG = "10.9.8.10";
    static final String DS18B20_PLUG = "10.9.8.11";
    /**
     * No plug listens here at first; TH16ActivityTest binds it only for a while.
     */
    static final String NOT_A_PLUG = "10.9.8.12";

    static PlugStandIn livingRoom;
    static PlugStandIn boiler;

    static void startPlugs() throws IOException {
        livingRoom = new PlugStandIn(AM2301_PLUG, "Living room", "AM2301", "21.5", "40.2");
        // The null humidity makes the boiler's status 8 answer carry only its temperature.
        boiler = new PlugStandIn(DS18B20_PLUG, "Boiler", "DS18B20", "55.5", null);
    }

    static void stopPlugs() throws IOException {
        livingRoom.close();
        boiler.close();
    }

    /**
     * Polls every 20 ms for up to 30 s, idling the main looper each round so posted work runs. A
     * condition that is already true returns at once, without idling.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
