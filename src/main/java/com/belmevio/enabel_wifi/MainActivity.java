/*
 * Start screen: checks for a local IPv4 address through IPTools and either invites the user to
 * continue to DeviceListActivity, or explains that no network was found and disables Continue.
 * Exit finishes this activity.
 */
package com.belmevio.enabel_wifi;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belmevio.enabel_wifi.ExploreDevices.IPTools;

public class MainActivity extends AppCompatActivity {

    private TextView connectView;
    private TextView connectAlert;
    private Button continueBtn;
    private Button exitBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //show the logo in action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.mipmap.ae_logo);

        connectView = findViewById(R.id.connectView);
        connectAlert = findViewById(R.id.connectAlert);
        continueBtn = findViewById(R.id.continueButton);

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // check WiFi connectivity
        if (IPTools.getLocalIPv4Address() != null) {
            connectView.setText("You are connected to WiFi Network. If this is the same network to which your devices are connected, please click 'CONTINUE' to detect your devices automatically.");
            connectAlert.setText("Ready to go?");
        } else {
            connectView.setText("No WiFi network found! \n\nPlease connect to the same network to which your devices are connected, and  then restart this app.");
            connectAlert.setText("Oops!");
            // The check runs only in onCreate, so with Continue disabled the user must restart the
            // app after connecting.
            continueBtn.setEnabled(false);
        }

        exitBtn = findViewById(R.id.exitButton);
        // Looking the button up again returns the same view, so the disabled state set above still
        // holds.
        continueBtn = findViewById(R.id.continueButton);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan screen is started with no extras.
                Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
                startActivity(intent);
            }
        });

        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish closes only this activity.
                finish();
            }
        });
    }
}
