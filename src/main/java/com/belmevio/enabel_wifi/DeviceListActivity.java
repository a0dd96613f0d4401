/*
 * Scans the local subnet from a background thread, probes each host the scan reports with an HTTP
 * status command, and lists only the hosts whose reply parses as the expected JSON. The scan
 * button starts a worker thread that shows the progress bar and calls findSubnetDevices. That
 * method clears the list, then hands SubnetDevices a listener whose onDeviceFound probes one host
 * and whose onFinished restores the controls. Every change to device_list, totalDevices and the
 * views is posted through runOnUiThread. Tapping a row opens TH16Activity with that host's
 * hostname and ip as extras.
 */
package com.belmevio.enabel_wifi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmevio.enabel_wifi.ExploreDevices.DeviceInfo;
import com.belmevio.enabel_wifi.ExploreDevices.SubnetDevices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeviceListActivity extends AppCompatActivity {

    private TextView deviceStatus;
    private Button subnetDevicesButton;
    private ListView  device_list_view;
    private ProgressBar progressBar;

    /**
     * Wraps device_list itself rather than a copy, so notifyDataSetChanged after each change to
     * that list refreshes the ListView.
     */
    private ArrayAdapter<DeviceInfo> adapter;
    private String TAG = "enABEL";
    /**
     * Backing list shared with the adapter. It is changed only inside runOnUiThread blocks, so the
     * ListView never sees it change off the UI thread.
     */
    private ArrayList<DeviceInfo> device_list = new ArrayList<DeviceInfo>();
    /**
     * Counts the devices accepted in the current scan; it is reset together with the list and
     * shown in the status text when the scan ends.
     */
    private int totalDevices = 0;

    /**
     * Called from the scan listener. The add, the increment and the refresh are posted as one
     * block, so the list, the count and the adapter stay in step.
     */
    private void appendDevice(final DeviceInfo device) {
        // views may only be touched from the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                device_list.add(device);
                totalDevices++;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs on the worker thread started by the scan button; the progress bar and disabled button
     * it inherits are restored only from onFinished.
     */
    private void findSubnetDevices() {

        // The list and count are reset so that repeated scans do not duplicate entries, on the UI
        // thread before any device of this scan is appended.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                device_list.clear();
                totalDevices = 0;
                adapter.notifyDataSetChanged();
            }
        });

        //Here we call the findDevices method with a listener that
        //describes what to do when a device is found on the network
        //and when the scan has finished.
        final long start = System.currentTimeMillis();
        SubnetDevices subnetDevices = SubnetDevices.fromLocalAddress();
        subnetDevices.findDevices(new SubnetDevices.OnSubnetDeviceFound() {
            @Override
            public void onDeviceFound(DeviceInfo device) {

                // Stays empty unless the probe reply parses, so only hosts answering with the
                // expected JSON are listed.
                String type = "";

                //  check for Sonoff devices
                HttpURLConnection c = null;
                String line;
                String data = "";

                try {
                    // Asks the host for its status over plain HTTP; a host whose connection throws
                    // or that answers anything other than 200 leaves data empty and is not listed.
                    URL u = new URL("http://"+device.ip+"/cm?cmnd=status");
                    c = (HttpURLConnection) u.openConnection();
                    if(c.getResponseCode() == HttpURLConnection.HTTP_OK){
                        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        // Lines are joined without separators, which JSON parsing does not need.
                        while ((line = br.readLine()) != null){
                            data += line;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Disconnects even after a failure, so each probed host's connection is
                    // released.
                    if(c != null){
                        c.disconnect();
                    }
                }

                // Parsing is skipped when no reply line was read.
                if(data != "") {
                    try {
                        JSONObject data_json = new JSONObject(data);
                        // Expects a reply such as {"Status":{"FriendlyName":["Heater"]}}, which
                        // lists the row as Heater; a missing key throws, and the host is then not
                        // added.
                        JSONObject status_json = data_json.getJSONObject("Status");
                        device.hostname = status_json.getJSONArray("FriendlyName").getString(0);
                        device.mac = "";
                        type = "sonoff";
                    } catch (Exception e) {
                    }
                }

                // Only hosts whose reply was parsed are appended, and appendDevice posts the
                // change to the UI thread.
                if (type == "sonoff") {
                    // add to array
                    appendDevice(device);
                }
            }
            @Override
            public void onFinished(final ArrayList<DeviceInfo> devicesFound) {

                // Converts milliseconds to seconds, e.g. 4250 ms gives 4.25 s.
                final float elapsed = (System.currentTimeMillis()-start)/1000f;
                Log.d(TAG, "Devices Found: " + devicesFound.size());
                Log.d(TAG, "Finished " + elapsed + " s");

                // run on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // totalDevices counts only the accepted devices, whereas
                        // devicesFound.size() is only logged.
                        deviceStatus.setText("Devices Found: " + totalDevices);
                        progressBar.setVisibility(View.GONE);
                        // Re-enabling the button allows a new scan, which clears the list before
                        // adding to it.
                        subnetDevicesButton.setEnabled(true);
                    }
                });

            }
        });
    }

    /**
     * Builds each row from the list passed to the constructor and shows only the hostname in it.
     */
    class deviceArrayAdapter extends ArrayAdapter<DeviceInfo> {
        private Context context;
        /**
         * Shadows the activity's field of the same name, but onCreate passes that same ArrayList,
         * so both refer to one list.
         */
        private List<DeviceInfo> device_list;

        //constructor, call on creation
        public deviceArrayAdapter(Context context, int resource, ArrayList<DeviceInfo> objects) {
            // The resource id 0 is never used for rows, because getView inflates its own layout.
            super(context, resource, objects);

            this.context = context;
            this.device_list = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DeviceInfo device = device_list.get(position);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a fresh row on each call and sets only the name text.
            View row = inflater.inflate(R.layout.activity_device_list_item, null);

            TextView nameView = row.findViewById(R.id.textViewName);
            nameView.setText(device.getHostname());

            return row;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        //show the logo in action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.mipmap.ae_logo);

        deviceStatus = findViewById(R.id.deviceStatus);
        subnetDevicesButton = findViewById(R.id.subnetDevicesButton);

        // The adapter is built over device_list, the same list the scan fills.
        adapter = new deviceArrayAdapter(this, 0, device_list);
        device_list_view = findViewById(R.id.listView1);
        device_list_view.setAdapter(adapter);

        // position indexes device_list directly because the adapter shows that list in order.
        device_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), TH16Activity.class);
                // TH16Activity reads these two extras by the keys hostname and ip.
                intent.putExtra("hostname", device_list.get(position).hostname);
                intent.putExtra("ip", device_list.get(position).ip);
                startActivity(intent);
            }
        });


        progressBar = findViewById(R.id.progressBar);
        // Hidden until a scan starts.
        progressBar.setVisibility(View.GONE);

        subnetDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan runs on a new thread so that the network probes do not block the UI
                // thread. The button is disabled through runOnUiThread and stays disabled until
                // onFinished re-enables it.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // run on the UI thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.VISIBLE);
                                    subnetDevicesButton.setEnabled(false);
                                }
                            });

                            findSubnetDevices();

                        } catch(Exception e) {
                            // Errors thrown while starting the scan are only printed.
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }

        });

        //add "Up" button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up button in the action bar behaves as Back, returning to the previous screen.
        switch(item.getItemId()) {
            //home up button
            case android.R.id.home:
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
