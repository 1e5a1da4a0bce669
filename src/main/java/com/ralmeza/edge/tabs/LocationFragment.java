/*
 * Shows the Edge device's last GPS fix and the phone's location on one tab. onEdgeDeviceGPSEvent
 * stores each fix in fields and calls showDeviceFix, which writes them out only once a fix exists
 * and onCreateView has bound the views. onCreateView calls it too, so whichever of the two happens
 * second fills the rows. The phone rows are written only by fragmentSelected, from
 * EdgeDeviceActivity's static getters, and keep that text until the tab is selected again.
 */
package com.ralmeza.edge.tabs;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmeza.edge.EdgeDeviceActivity;
import com.ralmeza.edge.R;

/**
 * Location tab: the device's last GPS fix and the phone's own location, which is read from
 * EdgeDeviceActivity each time the tab is selected.
 */
public class LocationFragment extends Fragment
{
    /**
     * All six stay null until onCreateView binds them; showDeviceFix checks deviceLatitude and
     * fragmentSelected checks phoneLatitude as the sign that the rest are bound.
     */
    private TextView deviceLatitude = null;
    private TextView deviceLongitude = null;
    private TextView deviceAltitude = null;
    private TextView deviceSatellites = null;
    private TextView phoneLatitude = null;
    private TextView phoneLongitude = null;

    /**
     * The last fix is kept, so one that arrives before the view exists is shown once it does.
     */
    private boolean hasFix = false;
    private double latitude;
    private double longitude;
    private float altitude;
    private int satellites;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_location, container, false);

        deviceLatitude = (TextView) view.findViewById(R.id.deviceLatitude);
        deviceLongitude = (TextView) view.findViewById(R.id.deviceLongitude);
        deviceAltitude = (TextView) view.findViewById(R.id.deviceAltitude);
        deviceSatellites = (TextView) view.findViewById(R.id.deviceSatellites);
        phoneLatitude = (TextView) view.findViewById(R.id.phoneLatitude);
        phoneLongitude = (TextView) view.findViewById(R.id.phoneLongitude);

        // Keeps this fragment object across activity recreation, so the stored fix fields survive
        // and the showDeviceFix call below puts them on the new view.
        setRetainInstance(true);

        showDeviceFix();
        return view;
    }

    /**
     * Each fix overwrites the previous one and is shown at once if the view exists, otherwise when
     * onCreateView next runs.
     */
    public void onEdgeDeviceGPSEvent(double lat, double lon, float alt, int sats, boolean signal)
    {
        latitude = lat;
        longitude = lon;
        altitude = alt;
        satellites = sats;
        hasFix = true;

        showDeviceFix();
    }

    /**
     * Called when the user moves to this tab.
     */
    public void fragmentSelected()
    {
        if (phoneLatitude != null)
        {
            phoneLatitude.setText("PHONE LATITUDE: " + EdgeDeviceActivity.getPhoneLatitude());
            phoneLongitude.setText("PHONE LONGITUDE: " + EdgeDeviceActivity.getPhoneLongitude());
        }
    }

    private void showDeviceFix()
    {
        // hasFix keeps the rows from showing the fields' default zeros before any fix has arrived.
        if (hasFix && deviceLatitude != null)
        {
            deviceLatitude.setText("LATITUDE: " + latitude);
            deviceLongitude.setText("LONGITUDE: " + longitude);
            deviceAltitude.setText("ALTITUDE: " + altitude + " m");
            deviceSatellites.setText("SATELLITES: " + satellites);
        }
    }
}
