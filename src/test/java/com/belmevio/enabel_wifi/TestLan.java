package com.belmevio.enabel_wifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** The test LAN's addresses (src/test/lan/bin/java), and a wait that lets the main looper run. */
final class TestLan {

    static final String AM2301_PLUG = "10.9.8.10";
    static final String DS18B20_PLUG = "10.9.8.11";
    static final String NOT_A_PLUG = "10.9.8.12";

    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
