/*
 * Lists Edge devices found by a BLE scan and opens EdgeDeviceActivity for the one tapped. onCreate
 * checks for BLE support and a Bluetooth adapter, then registers for scan events. onResume asks to
 * enable Bluetooth if it is off, creates the list adapter once and starts scanning, while onPause
 * stops the scan and empties the list. Each found-device event that arrives during a scan is
 * posted to the main thread and added to the adapter unless its address is already listed. A tap
 * stops the scan, clears the list and passes the name and address as Intent extras.
 */
package com.ralmeza.edge;

import android.app.ActionBar;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmeza.edgelib.EdgeDevice;
import com.ralmeza.edgelib.EdgeDeviceScanListener;

import java.util.ArrayList;

public class EdgeScanActivity extends ListActivity   implements EdgeDeviceScanListener
{
    private final static int REQUEST_ENABLE_BT = 1;

    /**
     * Keys for the Intent extras that EdgeDeviceActivity reads for the device name and address.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from startScan until stopScan or a tap on a row; it gates scan events, the refresh
     * spinner and repeat starts.
     */
    private boolean mScanning;
    private Handler mHandler;

    private EdgeDeviceListAdapter mLeDeviceListAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Build the home/main screen for the app. 
        super.onCreate(savedInstanceState);

        final ActionBar actBar = getActionBar();
        actBar.setTitle("EDGE DEVICES");
        actBar.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 11, 81, 122)));
        actBar.setIcon(android.R.color.transparent);

        setActionbarTextColor(actBar, Color.WHITE);
        mHandler = new Handler();

        getListView().setBackgroundColor(Color.rgb(223, 226, 226));

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        
        // Initializes a Bluetooth adapter through the BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Registered only when an adapter exists, and removed in onDestroy.
            EdgeDevice.registerScanEventListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        //set start and stop menu items
        if (!mScanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(
                    R.layout.actionbar_indeterminate_progress);
        }
        return true;
    }

    private void setActionbarTextColor(ActionBar actBar, int textcolor){


        // Rebuilds the current title as one span covering all its characters, so the whole title
        // takes textcolor.
        String title = actBar.getTitle().toString();
        Spannable spannableTitle = new SpannableString(title);
        spannableTitle.setSpan(new ForegroundColorSpan(textcolor), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actBar.setTitle(spannableTitle);

    }

    private void startScan()
    {
        // The guard keeps repeated resumes from starting a second scan; invalidateOptionsMenu then
        // redraws the spinner.
        if (!mScanning)
        {
            mScanning = true;
            // Will try to start a BLE scan for Edge devices.
            // Need to pass the context in for the BLE adapter to get access to the device
            // There should be a better way than requiring the context parameter
            EdgeDevice.startScan(getApplication());
            invalidateOptionsMenu();
        }
    }

    private void stopScan()
    {
        // The flag is cleared, so scan events that still arrive are dropped by
        // onEdgeDeviceScanEvent.
        mScanning = false;
        EdgeDevice.stopScan();
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The enable request is shown, but scanning still starts right after without waiting for
        // the answer.
        if (!bluetoothAdapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        // Initializes list view adapter if it is the first time in and start scanning
        // NOTE: will break if they turn off BT while running app
        if (mLeDeviceListAdapter == null)
        {
            mLeDeviceListAdapter = new EdgeDeviceListAdapter(this);
            setListAdapter(mLeDeviceListAdapter);
        }
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
        // Emptying the list means each resume shows only the devices found by its new scan.
        mLeDeviceListAdapter.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener list is static, so a destroyed screen leaves it here.
        EdgeDevice.unRegisterScanEventListener(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Element 0 is the name and element 1 the address, as stored by addDevice.
        final String [] deviceParameters = mLeDeviceListAdapter.getBLENameAndAddress(position);
        if (deviceParameters != null)
        {
            final Intent intent = new Intent(this, EdgeDeviceActivity.class);
            intent.putExtra(EXTRAS_DEVICE_NAME, deviceParameters[0]);
            intent.putExtra(EXTRAS_DEVICE_ADDRESS, deviceParameters[1]);
            // The scan is stopped here so no found-device events add rows behind the next screen.
            if (mScanning) {
                EdgeDevice.stopScan();
                mScanning = false;
            }
            mLeDeviceListAdapter.clear();
            startActivity(intent);
        }
    }

    @Override
    public void onEdgeDeviceScanEvent(int eventID, final String[] ble_parameters)
    {
        // Events that arrive outside a scan are ignored.
        if (mScanning)
        {
            if (eventID == EDGE_DEVICE_SCAN_EVENT) // device found
            {
                // Posted to mHandler, created on the main thread in onCreate, so the adapter
                // changes there.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Edge Device found " + ble_parameters[0]);
                        mLeDeviceListAdapter.addDevice(ble_parameters);
                    }
                });
            }
            else if (eventID == EDGE_SCAN_COMPLETE_EVENT) // scan complete
            {
                System.out.println("Edge Scan complete");
            }
        }
    }

    // Adapter for holding devices found through scanning.
    private class EdgeDeviceListAdapter extends BaseAdapter
    {
        private Context context = null;

        /**
         * edgeDevices holds the raw parameter arrays in discovery order; addressList mirrors their
         * addresses for duplicate checks.
         */
        private ArrayList<String[]> edgeDevices;
        private ArrayList<String> addressList;
        private LayoutInflater mInflator; 

        public EdgeDeviceListAdapter(Context c) {
            super();
            context = c;
            edgeDevices = new ArrayList<String[]>();
            addressList = new ArrayList<String>();
            mInflator = EdgeScanActivity.this.getLayoutInflater();
        }
        
        public void addDevice(final String [] deviceParameters) {
            // A device seen again with the same address is ignored, so repeated advertisements add
            // only one row.
            if (!addressList.contains(deviceParameters[1]))
            {
                addressList.add(deviceParameters[1]);
                edgeDevices.add(deviceParameters);
                notifyDataSetChanged();
            }
        }
        
        public String[] getBLENameAndAddress(int position) {
            return edgeDevices.get(position);
        }

        /**
         * Both lists are emptied together so later duplicate checks start fresh.
         */
        public void clear() {
            edgeDevices.clear();
            addressList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return edgeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return edgeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions serve as ids, so an id refers to a different device after clear().
            return i;
        }

        class ViewHolder {
            TextView deviceName;
            TextView deviceAddress;
            TextView deviceRSSI;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // General ListView optimization code.
            if (view == null) {
                // New rows are sized from the list's height, a sixth of it each: a 1200 px list
                // gives 200 px rows with text at 48, 28 and 32 px.
                view = mInflator.inflate(R.layout.edge_list_item, null);

                final int itemHeight = viewGroup.getHeight() / 6;
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
                view.setLayoutParams(params);

                viewHolder = new ViewHolder();
                viewHolder.deviceName = (TextView) view.findViewById(R.id.edgeDeviceName);
                viewHolder.deviceName.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight * 0.24f);
                viewHolder.deviceName.setTypeface(EdgeApplication.getTypeface(context));

                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.edgeDeviceAddress);
                viewHolder.deviceAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight * 0.14f);
                viewHolder.deviceAddress.setTypeface(EdgeApplication.getTypeface(context));

                viewHolder.deviceRSSI = (TextView) view.findViewById(R.id.edgeRSSI);
                viewHolder.deviceRSSI.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight * 0.16f);
                viewHolder.deviceRSSI.setTypeface(EdgeApplication.getTypeface(context));
                // The RSSI field is sized and styled but kept invisible, and nothing here sets its
                // text.
                viewHolder.deviceRSSI.setVisibility(View.INVISIBLE);



                view.setTag(viewHolder);
            } else {
                // Recycled rows reuse their held views and only get new text below.
                viewHolder = (ViewHolder) view.getTag();
            }

            final String[] deviceParameters = edgeDevices.get(i);
            String deviceName = deviceParameters[0];

            // A null or empty name shows the unknown-device string instead.
            if (deviceName == null || deviceName.length() == 0)
                deviceName = getResources().getString(R.string.unknown_device);
            // Long EDGE names are shortened to their last four characters
            String shortDeviceName = deviceName;
            // For example, "EDGE-SENSOR-1A2B" (16 characters, contains EDGE) becomes "EDGE-1A2B";
            // a name of ten characters or fewer is kept whole.
            if (deviceName.contains("EDGE") && deviceName.length() > 10)
            {
                int len = deviceName.length();
                shortDeviceName = "EDGE-" + deviceName.substring(len - 4, len);
            }

            viewHolder.deviceName.setText( shortDeviceName.toUpperCase());
            final String deviceAddress = deviceParameters[1];
            viewHolder.deviceAddress.setText( deviceAddress.toUpperCase());
            
            return view;
        }
    }
}
