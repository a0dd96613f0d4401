/*
 * Shows and controls one networked plug, reached through the ip extra. Each request is an HTTP GET
 * of a /cm?cmnd= command run in its own sonoffTask, whose onPostExecute parses the JSON reply and
 * updates the views. onCreate queues three reads: power state, sensor readings and the stored
 * rule. The toggle button then sends a power toggle, and the submit button either installs a rule
 * that keeps the temperature within one degree of the chosen value or turns the rule off. The seek
 * bar sets settemp as mintemp plus its progress, and sensorType, learned from the sensor read,
 * names the sensor inside that rule.
 */
package com.belmevio.enabel_wifi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class TH16Activity extends AppCompatActivity {

    private TextView hostname;
    private TextView current_settemp;
    private TextView t_view, h_view;
    private Button toggleButton;
    private Button submitButton;
    private Switch thermostatSwitch;
    private SeekBar seekBar;

    /**
     * Seek bar progress is an offset from mintemp: progress 3 means 23 degrees, and control_status
     * sets the progress the same way.
     */
    private int mintemp = 20;
    private int maxtemp = 25;
    /**
     * Value sent with control_on. The seek bar listener updates it, including when control_status
     * moves the bar.
     */
    private int settemp = 23;
    /**
     * Set only by a parsed sensor_status reply; control_on puts it into the rule's tele- trigger.
     */
    private String sensorType;

    /**
     * Runs one command per execute call. The parameters are ip, task name and a temperature
     * string, and the result pairs the task name with the raw reply.
     */
    private class sonoffTask extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... strings) {

            String data = "";
            String pattern = "";

            String ip = strings[0];
            String task = strings[1];
            // Parsed for every task, so callers pass "0" when no temperature applies; a
            // non-numeric string would throw here.
            int settemp = Integer.parseInt(strings[2]);
            // the ±1 band around the requested temperature
            int lowtemp = settemp - 1;
            int hightemp = settemp + 1;

            // Each task maps to one command path, where %20 encodes a space and %23 encodes #. A
            // task that matches no case leaves pattern empty, and no request is made.
            switch(task) {
                case ("power_status"):
                    pattern="/cm?cmnd=power";
                    break;
                case ("sensor_status"):
                    pattern="/cm?cmnd=status%208";
                    break;
                case ("control_status"):
                    pattern="/cm?cmnd=rule";
                    break;
                case ("power"):
                    pattern="/cm?cmnd=power%20toggle";
                    break;
                case ("control_on"):
                    // With settemp 23 the rule reads: on tele-<sensorType>#Temperature<22 do
                    // power1 off, and on tele-<sensorType>#Temperature>24 do power1 on. It is sent
                    // between rule 1, rule 4 and rule 5 commands in a single backlog.
                    pattern="/cm?cmnd=backlog%20rule%201;%20rule%204;%20rule%20on%20tele-" + sensorType + "%23Temperature<" + lowtemp + "%20do%20power1%20off%20endon%20on%20tele-" + sensorType + "%23Temperature>" + hightemp + "%20do%20power1%20on%20endon;%20rule%205";
                    break;
                case ("control_off"):
                    pattern="/cm?cmnd=backlog%20rule%204;%20rule%200";
                    break;
            }

            // pattern keeps its initial empty value only when the task matched no case.
            if (pattern != "") {
                HttpURLConnection c = null;

                try {
                    URL u = new URL("http://" + ip + pattern);
                    c = (HttpURLConnection) u.openConnection();
                    // Only a 200 reply is read; any other code, or any exception, returns empty
                    // data.
                    if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            data += line;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }

            // The task name travels with the reply because onPostExecute needs it to choose which
            // views to update.
            return new String[] { task, data };
        }

        @Override
        protected void onPostExecute(String[] results) {

            String task = results[0];
            String data = results[1];

            // An empty reply changes nothing for the status reads; for a command it fails to parse
            // and the catch below shows "Try again later!".
            if(data != "" || !task.endsWith("_status")) {
                try {
                    JSONObject data_json = new JSONObject(data);
                    //  read response
                    switch (task) {
                        case ("power_status"):
                            // Reads a reply such as {"POWER":"ON"} and uses the value as the
                            // toggle button's label.
                            String powerValue = data_json.getString("POWER");
                            toggleButton.setText(powerValue);
                            break;
                        case ("sensor_status"):
                            // Sensor readings sit under StatusSNS. When the key checked by has is
                            // absent, the other sensor's object must exist, or getJSONObject
                            // throws and nothing is shown.
                            JSONObject sensors_json = data_json.getJSONObject("StatusSNS");
                            String t_string;
                            if (sensors_json.has("AM2301")) {
                                JSONObject am2301_json = sensors_json.getJSONObject("AM2301");

                                t_string = "Temperature: " + am2301_json.getString("Temperature") + " \u2103";
                                t_view.setText(t_string);

                                String h_string = "Humidity: " + am2301_json.getString("Humidity") + " %";
                                h_view.setText(h_string);

                                sensorType = "AM2301";
                            } else {
                                JSONObject ds18b20_json = sensors_json.getJSONObject("DS18B20");

                                t_string = "Temperature: " + ds18b20_json.getString("Temperature") + " \u2103";
                                t_view.setText(t_string);

                                sensorType = "DS18B20";
                            }
                            break;
                        case ("control_status"):
                            String ruleStatus = data_json.getString("Rule");
                            String ruleText = data_json.getString("Rules");

                            int startIndex = 0;
                            int setTemp = 0;

                            // With no "<" in the stored rule, setTemp stays 0, and the bar and
                            // label are left as they are.
                            if (ruleText.contains("<")) {
                                // the set temperature is one above the two digits after "<"
                                startIndex = ruleText.indexOf("<");
                                // Reverses lowtemp = settemp - 1 from doInBackground:
                                // Temperature<22 yields "22" and so 23. Fewer than two characters
                                // after "<" make substring throw, which ends this case in the
                                // catch.
                                String ruleTextTemp = ruleText.substring(startIndex + 1, startIndex + 3);
                                setTemp = Integer.parseInt(ruleTextTemp) + 1;
                            }

                            // The switch is only turned on here; it is not cleared when the rule
                            // is off.
                            if (ruleStatus.contains("ON")) {
                                thermostatSwitch.setChecked(true);
                            }

                            if (setTemp != 0) {
                                current_settemp.setText(setTemp + "\u2103");
                                // Progress is setTemp - mintemp, e.g. 23 - 20 = 3, and the change
                                // listener then copies the value into settemp.
                                seekBar.setProgress(setTemp - mintemp);
                            }
                            // Submit is enabled only after the stored rule has parsed, so the
                            // switch and bar show the device's settings first.
                            submitButton.setEnabled(true);
                            break;
                        case ("power"):
                            toggleButton.setText(data_json.getString("POWER"));
                            if(data != "")
                                Toast.makeText(getApplicationContext(),
                                        "Success!",
                                        Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(),
                                        "Try again later!",
                                        Toast.LENGTH_LONG).show();
                            // Re-enabled after a parsed power reply; the click handler disabled it
                            // so that taps do not stack toggles.
                            toggleButton.setEnabled(true);
                            break;
                        case ("control_on"):
                        case ("control_off"):
                            if(data != "") {
                                Toast.makeText(getApplicationContext(),
                                        "Success!",
                                        Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(getApplicationContext(),
                                        "Try again later!",
                                        Toast.LENGTH_LONG).show();
                            // Re-enables submit, which the click handler disabled.
                            submitButton.setEnabled(true);
                            break;
                    }
                } catch (Exception e) {
                    // a command's reply that is empty or not the expected JSON fails here
                    if (!task.endsWith("_status")) {
                        // Failed status reads show nothing. For a command, the button that sent it
                        // is re-enabled: toggle for power, and submit for the two control tasks.
                        Toast.makeText(getApplicationContext(),
                                "Try again later!",
                                Toast.LENGTH_LONG).show();
                        (task.equals("power") ? toggleButton : submitButton).setEnabled(true);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_th16);

        //show the logo in action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.mipmap.ae_logo);


        toggleButton = findViewById(R.id.toggleButton);
        t_view = findViewById(R.id.t_view);
        h_view = findViewById(R.id.h_view);
        submitButton = findViewById(R.id.submitButton);
        thermostatSwitch = findViewById(R.id.thermostatSwitch);
        seekBar = findViewById(R.id.temperatureSeekBar);
        current_settemp = findViewById(R.id.settemp);
        hostname = findViewById(R.id.hostname);

        // Submit stays disabled until control_status reads the plug's rule or a control request
        // completes.
        submitButton.setEnabled(false);

        Intent intent = getIntent();
        // Extras set by DeviceListActivity when a row is tapped.
        final String th_hostname = intent.getStringExtra("hostname");
        final String th_ip = intent.getStringExtra("ip");
        // The label stays empty until power_status returns the state.
        toggleButton.setText("");
        hostname.setText(th_hostname);

        // The three reads are separate tasks, run one after another on AsyncTask's default serial
        // executor, and each updates only its own views.
        new sonoffTask().execute(th_ip,"power_status","0");
        new sonoffTask().execute(th_ip,"sensor_status","0");
        new sonoffTask().execute(th_ip,"control_status","0");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 5 gives 20 + 5 = 25 degrees.
                settemp = mintemp + progress;
                current_settemp.setText(""+settemp +  "\u2103");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stays disabled until onPostExecute handles the reply, so repeated taps do not
                // queue more toggles.
                toggleButton.setEnabled(false);
                new sonoffTask().execute(th_ip,"power","0");
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                submitButton.setEnabled(false);

                // With the switch on, the band rule around settemp is sent. Otherwise control_off
                // is sent with a "0" that doInBackground parses but does not use.
                if (thermostatSwitch.isChecked()) {
                    new sonoffTask().execute(th_ip, "control_on", ""+settemp);
                } else {
                    new sonoffTask().execute(th_ip,"control_off","0");
                }
            }
        });

        //add "Up" button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            //home up button
            case android.R.id.home:
                // The Up button behaves as Back, returning to the device list.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
