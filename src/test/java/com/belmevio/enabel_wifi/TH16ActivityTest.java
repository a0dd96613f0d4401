/*
 * Checks the single-plug screen under Robolectric against the plugs TestLan starts. Each test
 * opens the screen with hostname and ip extras and waits for the first read. It then compares the
 * screen with the PlugStandIn fields, which each plug's thread updates as commands arrive. The
 * tests cover the readings for both sensor types, the power toggle, setting and clearing the
 * thermostat rule, and how the buttons come back when the address stops answering or answers with
 * something other than the plug's JSON.
 */
package com.belmevio.enabel_wifi;

import static com.belmevio.enabel_wifi.TestLan.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import plug.PlugStandIn;

@RunWith(RobolectricTestRunner.class)
public class TH16ActivityTest {

    @BeforeClass
    public static void startPlugs() throws Exception {
        TestLan.startPlugs();
    }

    @AfterClass
    public static void stopPlugs() throws Exception {
        TestLan.stopPlugs();
    }

    /** Opens the plug's screen as the device list does, and waits until it has read the plug. */
    private static TH16Activity open(String hostname, String ip) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TH16Activity.class);
        intent.putExtra("hostname", hostname);
        intent.putExtra("ip", ip);
        TH16Activity activity = Robolectric.buildActivity(TH16Activity.class, intent).setup().get();
        // An enabled Submit button marks the end of the first read. waitFor idles the main looper
        // meanwhile, so work posted to it runs.
        waitFor(() -> submit(activity).isEnabled());
        return activity;
    }

    private static Button submit(TH16Activity activity) {
        return activity.findViewById(R.id.submitButton);
    }

    private static String text(TH16Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the button and waits until the screen has the plug's answer. */
    private static void press(Button button) throws Exception {
        button.performClick();
        // Checked straight after the click: the button must stay off while the command is in
        // flight.
        assertFalse(button.isEnabled());
        waitFor(() -> button.isEnabled());
    }

    /** Presses the power button, then Submit, and sees each fail and come back. */
    private static void eachCommandFails(TH16Activity activity) throws Exception {
        for (Button button : new Button[] {activity.findViewById(R.id.toggleButton), submit(activity)}) {
            // Clearing toasts first makes the assertion see only the toast from this press, not
            // one left by the press before.
            ShadowToast.reset();
            press(button);
            assertEquals("Try again later!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void openShowsNamePowerAndReadings() throws Exception {
        TH16Activity activity = open("Living room", TestLan.AM2301_PLUG);
        assertEquals("Living room", text(activity, R.id.hostname));
        // The expected label comes from the plug, since an earlier test in the class may have
        // toggled its power.
        assertEquals(TestLan.livingRoom.power ? "ON" : "OFF", text(activity, R.id.toggleButton));
        assertEquals("Temperature: 21.5 \u2103", text(activity, R.id.t_view));
        assertEquals("Humidity: 40.2 %", text(activity, R.id.h_view));

        activity = open("Boiler", TestLan.DS18B20_PLUG);
        assertEquals("Temperature: 55.5 \u2103", text(activity, R.id.t_view));
    }

    @Test
    public void powerButtonTogglesThePlug() throws Exception {
        // Power state is shared across the class, so the test checks for a flip from whatever it
        // was before.
        boolean before = TestLan.boiler.power;
        TH16Activity activity = open("Boiler", TestLan.DS18B20_PLUG);
        press((Button) activity.findViewById(R.id.toggleButton));
        assertEquals(!before, TestLan.boiler.power);
        assertEquals(TestLan.boiler.power ? "ON" : "OFF", text(activity, R.id.toggleButton));
        assertEquals("Success!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thermostatRuleIsSetOnANewPlugAndTurnedOff() throws Exception {
        // This relies on no other test in the class having set rules on the living-room plug.
        assertEquals("", TestLan.livingRoom.rules);
        TH16Activity activity = open("Living room", TestLan.AM2301_PLUG);
        ((SeekBar) activity.findViewById(R.id.temperatureSeekBar)).setProgress(4);
        ((Switch) activity.findViewById(R.id.thermostatSwitch)).setChecked(true);
        // With the bar at 4, the rules must hold a band of 23 to 25 around the 24℃ read back
        // below: power off under 23, on above 25.
        press(submit(activity));
        assertEquals("Success!", ShadowToast.getTextOfLatestToast());
        assertTrue(TestLan.livingRoom.ruleOn);
        assertTrue(TestLan.livingRoom.rules, TestLan.livingRoom.rules.contains("tele-AM2301#Temperature<23 do power1 off endon"));
        assertTrue(TestLan.livingRoom.rules, TestLan.livingRoom.rules.contains("tele-AM2301#Temperature>25 do power1 on endon"));

        // A freshly opened screen must show the thermostat as it was set: switched on, 24℃, bar at
        // 4.
        activity = open("Living room", TestLan.AM2301_PLUG);
        Switch thermostat = activity.findViewById(R.id.thermostatSwitch);
        assertTrue(thermostat.isChecked());
        assertEquals("24\u2103", text(activity, R.id.settemp));
        assertEquals(4, ((SeekBar) activity.findViewById(R.id.temperatureSeekBar)).getProgress());
        thermostat.setChecked(false);
        press(submit(activity));
        // Switching off must turn the rule off; the rule text itself is not checked.
        assertFalse(TestLan.livingRoom.ruleOn);
        assertEquals("Success!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandsThatFailLeaveTheButtonsUsable() throws Exception {
        // A plug answers at the spare address only while the screen opens. After close, nothing
        // answers there.
        PlugStandIn gone = new PlugStandIn(TestLan.NOT_A_PLUG, "Gone", "AM2301", "20.5", "50.5");
        TH16Activity activity;
        try {
            activity = open("Gone", TestLan.NOT_A_PLUG);
        } finally {
            gone.close();
        }
        eachCommandFails(activity);

        // another host now holds the address and answers with a web page
        HttpServer web = HttpServer.create(new InetSocketAddress(TestLan.NOT_A_PLUG, 80), 0);
        // Every path gets an HTML page with status 200, so the screen gets a successful HTTP reply
        // that is not the plug's JSON.
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        web.start();
        try {
            eachCommandFails(activity);
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void upGoesBack() {
        // Built with no extras, the screen must still finish on Up.
        TH16Activity activity = Robolectric.buildActivity(TH16Activity.class).setup().get();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
