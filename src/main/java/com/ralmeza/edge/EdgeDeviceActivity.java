/*
 * Shows one Edge device in four tabs and keeps track of the phone's own location. onCreate creates
 * the EdgeDevice, registers the activity for its connection and data events, builds the pager, and
 * asks for location permission. onResume then connects to the address passed in the Intent while a
 * progress dialog shows. Device callbacks are posted to mHandler and routed by index into
 * tabFragments, whose entries the pager adapter replaces with the fragments actually attached. A
 * success event dismisses the dialog, while a failure or loss shows an alert whose OK button
 * disconnects, releases the device and finishes; phone coordinates and the sensor list live in
 * static fields read through static getters.
 */
package com.ralmeza.edge;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v13.app.ActivityCompat;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ViewGroup;

import com.ralmeza.edge.tabs.CellularStatusFragment;
import com.ralmeza.edge.tabs.ConfigurationFragment;
import com.ralmeza.edge.tabs.LocationFragment;
import com.ralmeza.edge.tabs.StatusFragment;
import com.ralmeza.edgelib.EdgeDevice;
import com.ralmeza.edgelib.EdgeDeviceConnectionListener;
import com.ralmeza.edgelib.EdgeDeviceDataListener;
import com.ralmeza.edgelib.EdgeDeviceDataPoint;
import com.ralmeza.edgelib.EdgeSensorInfo;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;

public class EdgeDeviceActivity extends AppCompatActivity implements EdgeDeviceDataListener, EdgeDeviceConnectionListener {
    private final String TAG = EdgeDeviceActivity.class.getSimpleName();
    private ViewPager mViewPager;

    /**
     * Created once per activity instance and handed out by the pager adapter, which puts in their
     * place the fragments that the fragment manager restored, e.g. after a rotation. The callbacks
     * below cast by index, so the order must stay Status, Location, Cellular, Config.
     */
    private final Fragment[] tabFragments = {
            new StatusFragment(),
            new LocationFragment(),
            new CellularStatusFragment(),
            new ConfigurationFragment()
    };
    /**
     * Tab labels by position, read by the pager adapter's getPageTitle and shown by the TabLayout;
     * keep them in step with tabFragments.
     */
    private final String[] tabFragmentTitles = { "STATUS", "LOCATION", "CELLULAR", "CONFIG"};

    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * True from a success event until the next disconnect. onResume reconnects only while it is
     * false, and disconnected() uses it to tell a failed connect from a lost one.
     */
    private boolean mConnected = false;
    /**
     * While set, disconnected() shows no alert; both connection handlers reset it to false.
     */
    private boolean mDisconnecting = false;
    /**
     * Created with the activity on the main thread, so every runnable posted from a device
     * callback touches views and fragments there.
     */
    private Handler mHandler = new Handler();

    /**
     * Null until the first connect attempt; showConnectionDialog, connected and disconnected all
     * work on whichever instance is current.
     */
    ProgressDialog progressDialog = null;
    EdgeDevice edgeDevice = null;

    /**
     * Static so other classes can read it through getDeviceSensors without a reference to this
     * activity; refilled from the device on every onResume and null before the first.
     */
    private static ArrayList<EdgeSensorInfo> deviceSensors;

    // Tracking current location variables
    private static final String LOCATION_FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String LOCATION_COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Only needs to match the check in onRequestPermissionsResult, which ignores results for any
     * other code.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1234;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    /**
     * Set only when both location permissions are granted; startLocationUpdates does nothing while
     * it is false.
     */
    private Boolean mLocationPermissionsGranted = false;
    /**
     * Last phone fix, written by the location callback and read through the static getters; both
     * stay 0 until the first result arrives.
     */
    private static double phoneLatitude = 0;
    private static double phoneLongitude = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before createEdgeDevice so the device is built in that mode.
        EdgeDevice.setVirtualMode(true);
        edgeDevice = EdgeDevice.createEdgeDevice(getApplication());
        // The same activity receives connection and data events; onDestroy unregisters both.
        edgeDevice.registerConnectionEventListener(this);
        edgeDevice.registerDataListener(this);

        setContentView(R.layout.activity_device_tabs);

        final Intent intent = getIntent();
        // Name and address come from the row tapped on the scan screen; a null name leaves the
        // default title below.
        mDeviceName = intent.getStringExtra(EdgeScanActivity.EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EdgeScanActivity.EXTRAS_DEVICE_ADDRESS);

        // Configure the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        int color = Color.argb(255, 11, 81, 122);
        toolbar.setBackgroundColor(color);
        toolbar.setTitleTextColor(Color.WHITE);
        String title = "EDGE DEVICE";
        if (mDeviceName != null)
            title = mDeviceName.toUpperCase();
        getSupportActionBar().setTitle(title);


        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // With four tabs, a limit of three keeps every page alive, so each fragment in
        // tabFragments stays attached and can take device updates while off screen.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(new EdgeDevicePagerAdapter(getFragmentManager()));

        mViewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) { }
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected( int position) {
                // Only the Location tab is told when it becomes visible, and the index must match
                // its place in tabFragments.
                if (position == 1) {
                    ((LocationFragment) tabFragments[1]).fragmentSelected();
                }
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(mViewPager);

        // The flag is only set true here when both permissions were already granted. If a request
        // dialog is shown instead, onRequestPermissionsResult starts the updates once the user
        // grants them.
        getLocationPermission();
        startLocationUpdates();
    }

    /**
     * Does nothing unless both permissions are held. A disabled GPS provider prompts the user, but
     * updates are still requested either way.
     */
    private void startLocationUpdates() {
        if (mLocationPermissionsGranted) {
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();
            }

            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            mLocationRequest = new LocationRequest();
            // Asks for a fix about every 10 s (values are in milliseconds) and accepts them no
            // more often than every 5 s.
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Each result stores only its latest fix in the static fields; earlier
                    // locations delivered in the same result are dropped.
                    if(locationResult != null) {
                        Location loc = locationResult.getLastLocation();
                        phoneLatitude = loc.getLatitude();
                        phoneLongitude = loc.getLongitude();
                    }
                }
            };
            // The client and callback are kept in fields so onDestroy can remove these updates.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null /* Looper */);
        }
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick Ok, which opens the system location settings, or
        // Cancel, which just closes the dialog.
        builder.setMessage("Please Enable Gps")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume while not connected starts a new attempt with the dialog shown; its outcome
        // arrives through onEdgeDeviceConnectionEvent.
        if (!mConnected) {
            showConnectionDialog();
            System.out.println("onResume: connecting " + mDeviceAddress );
            edgeDevice.connect(mDeviceAddress);
        }

        // Initialize the sensor list on the configuration tab
        deviceSensors = edgeDevice.getAvailableSensors();

        edgeDevice.getEdgeDeviceModel();


    }

    private void connected() {
        mConnected = true;
        mDisconnecting = false;
        // The progress dialog stays up one more second after success before it is dismissed; a
        // null dialog is skipped.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }, 1000);
    }

    private void disconnected() {
        Log.e(TAG, "BLE: Edge disconnected." + progressDialog);
        if (progressDialog != null)
            progressDialog.dismiss();
        // With mConnected still false no success event came, so the attempt failed; otherwise an
        // open link was lost. Either alert closes the activity on OK.
        if (!mDisconnecting) {
            if (mConnected == false) {
                showEdgeConnectFail();
            } else {
                showEdgeConnectLost();
            }
        }
        // Both flags are reset so the next onResume tries to connect again.
        mConnected = false;
        mDisconnecting = false;
    }

    private void showConnectionDialog() {
        // Keeps a second dialog from stacking on one already showing; a dismissed dialog is
        // replaced with a new one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(EdgeDeviceActivity.this);
            progressDialog.setMessage("Connecting to Edge device.");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Static so any Context can use it. The dialog can't be cancelled, so its one button is the
     * only way out; a null okListener just closes it.
     */
    public static void showAlertDialog(Context c, String text, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setNeutralButton("OK", okListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showEdgeConnectLost() {
        showAlertDialog(this, "Lost connection to Edge device.", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                closeActivity();
            }
        });
    }

    public void showEdgeConnectFail() {
        showAlertDialog(this, "Failed to connect to Edge device.", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                closeActivity();
            }
        });
    }

    /**
     * Gives the same close-on-OK path as the two alerts above.
     */
    public void showEdgeServiceNotFound() {
        showAlertDialog(this, "No Edge Service found.", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                closeActivity();
            }
        });
    }

    private void closeActivity() {

        // Guarded by the null check and cleared afterwards, so the device is released once and
        // onDestroy skips its own release.
        if (edgeDevice != null) {
            edgeDevice.disconnect();
            edgeDevice.unRegisterConnectionEventListener(this);
            edgeDevice.close();
            edgeDevice = null;
            // Clean up the status sensor list when device activity is closed
            StatusFragment sensorList = (StatusFragment)tabFragments[0];
            sensorList.cleanup();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // The default back action finishes the activity; closeActivity then releases the device.
        super.onBackPressed();
        closeActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen that closeActivity did not close, e.g. one rotated or destroyed by the system,
        // still disconnects and releases its device, and drops the device's listeners to it.
        if (edgeDevice != null) {
            edgeDevice.disconnect();
            edgeDevice.unRegisterConnectionEventListener(this);
            edgeDevice.unRegisterDataListener(this);
            edgeDevice.close();
            ((StatusFragment) tabFragments[0]).cleanup();
        }
        edgeDevice = null;
        if (progressDialog != null)
            progressDialog.dismiss();
        // The client exists only if startLocationUpdates ran with permission, so updates are
        // removed only when they were requested.
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    // Edge device callbacks
    @Override
    public void onEdgeDeviceConnectionEvent(final int eventID, int eventData) {
        // Posted to mHandler so the dialogs and flags change on the main thread. The event
        // constants come from the implemented listener interfaces.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any other event ID is ignored.
                switch (eventID) {
                    case EDGE_CONNECTION_SUCCESS_EVENT:
                        Log.i(TAG, "CONNECTION SUCCESSFUL");
                        connected();
                        break;

                    case EDGE_CONNECTION_FAIL_EVENT:
                        Log.i(TAG, "CONNECTION FAILED");
                        disconnected();
                        break;

                    case EDGE_DISCONNECT_EVENT:
                        Log.i(TAG, "DISCONNECTION ");
                        disconnected();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onEdgeDeviceSensorEvent(final int sensorID, final float sensorData, final boolean enabled) {
        // Sensor values go to the Status tab at index 0, on the main thread.
        mHandler.post(new Runnable() {
            public void run() {
                StatusFragment sensorList = (StatusFragment) tabFragments[0];
                sensorList.updateSensorList(sensorID, sensorData, true); // TODO showing always true for now but need to keep this enabled information somewhere
            }
        });
    }

    @Override
    public void onEdgeDeviceSensorEvent(final int sensorID, final EdgeDeviceDataPoint sensorData, final boolean enabled) {
        mHandler.post(new Runnable() {
            public void run() {
                StatusFragment sensorList = (StatusFragment) tabFragments[0];
                // The data-point overload unwraps the value and takes the same path as the float
                // overload.
                sensorList.updateSensorList(sensorID, sensorData.getDataPointValue(), true);
            }
        });
    }

    @Override
    public void onEdgeDeviceBatteryEvent(float batteryLevel, boolean batteryLow) {
        // TODO how do we handle a low battery event?
    }

    @Override
    public void onEdgeDeviceGPSEvent(final double latitude, final double longitude, final float altitude, final int numSatellites, final boolean signal) {
        // GPS fixes go unchanged to the Location tab at index 1.
        mHandler.post(new Runnable() {
            public void run() {
               LocationFragment gpsFragment = (LocationFragment) tabFragments[1];
               gpsFragment.onEdgeDeviceGPSEvent(latitude, longitude, altitude, numSatellites, signal);
            }
        });
    }

    @Override
    public void onEdgeDeviceCellularStatusEvent(final int rssi, final int connectRetries, final Date connectTime, final boolean cellularConnected) {
        // Cellular status goes to the Cellular tab at index 2.
        mHandler.post(new Runnable() {
            public void run() {
                CellularStatusFragment cellularFragment = (CellularStatusFragment) tabFragments[2];
                cellularFragment.onEdgeDeviceCellularInfoEvent(rssi, connectRetries, connectTime, cellularConnected);
            }
        });
    }


    private void getLocationPermission(){
        final String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        // Fine location is checked first, then coarse. Only when both are granted is the flag set
        // without showing a dialog.
        if(ContextCompat.checkSelfPermission(this.getApplicationContext(),
                LOCATION_FINE) == PackageManager.PERMISSION_GRANTED) {
            if(ContextCompat.checkSelfPermission(this.getApplicationContext(),
                    LOCATION_COARSE) == PackageManager.PERMISSION_GRANTED) {
                mLocationPermissionsGranted = true;
            } else {
                // Either missing permission requests both together, and the answer comes back in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        permissions,
                        LOCATION_PERMISSION_REQUEST_CODE);
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    permissions,
                    LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Cleared first so any other request code, or an empty result array from an interrupted
        // request, leaves updates off.
        mLocationPermissionsGranted = false;
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                if(grantResults.length > 0){
                    for (int i = 0; i < grantResults.length; i++){
                        // One denial is enough to return without starting updates, e.g. fine
                        // location granted but coarse denied.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            mLocationPermissionsGranted = false;
                            return;
                        }
                    }
                    mLocationPermissionsGranted = true;
                    // Only here do updates start after a dialog, since onCreate's call ran while
                    // the flag was still false.
                    startLocationUpdates();
                }
            }
        }
    }

    // TODO: What is the better way to handle returning the last known location
    public static double getPhoneLatitude() {
        return phoneLatitude;
    }
    public static double getPhoneLongitude() {
        return phoneLongitude;
    }

    /**
     * Null until the first onResume has read the list from the device.
     */
    public static ArrayList<EdgeSensorInfo> getDeviceSensors() {
        return deviceSensors;
    }

    /**
     * Positions map directly to tabFragments and tabFragmentTitles. tabFragments always holds the
     * fragment shown at each position.
     */
    public class EdgeDevicePagerAdapter extends FragmentPagerAdapter {

        public EdgeDevicePagerAdapter(FragmentManager fm) { super(fm); }

        @Override
        public Fragment getItem(int position) {
            return tabFragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Writing back the returned instance is what keeps the callbacks' indexed casts
            // pointing at the attached fragment.
            tabFragments[position] = (Fragment) super.instantiateItem(container, position);
            return tabFragments[position];
        }

        @Override
        public int getCount() { return tabFragments.length; }

        public CharSequence getPageTitle(int position) {
            return tabFragmentTitles[position];
        }
    }
}
