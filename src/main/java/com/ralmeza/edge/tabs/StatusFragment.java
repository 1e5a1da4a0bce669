/*
 * Shows one list row per device sensor, each with a name, an icon, the latest value text and a
 * trend graph of recent readings. The adapter lives in a static field, so it outlasts the
 * fragment's views; it builds one SensorState per entry of EdgeDeviceActivity.getDeviceSensors().
 * updateSensorList formats a reading with that sensor's format pattern and units, then stores it
 * in the matching state at once. The visible row is refreshed later through a Handler post, and
 * getView rebuilds rows from the stored state when they are scrolled or recycled. cleanup drops
 * the adapter so the next onCreateView builds a new one.
 */
package com.ralmeza.edge.tabs;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmeza.edge.EdgeApplication;
import com.ralmeza.edge.EdgeDeviceActivity;
import com.ralmeza.edge.R;
import com.ralmeza.edge.TrendLineView;
import com.ralmeza.edgelib.EdgeSensorInfo;

import java.util.ArrayList;

public class StatusFragment extends ListFragment
{
    /**
     * Bound to the looper of the thread that constructs the fragment, so posted row refreshes run
     * on that thread.
     */
    private Handler mHandler = new Handler();

    ListView listView = null;

    /**
     * Static, so readings and graph buffers survive view recreation, and every instance of this
     * fragment shares them.
     */
    static EdgeSensorListAdapter sensorListAdapter;

    /**
     * Positions in sensorIconIds, sensorNames and statusUnits, which are all ordered by these
     * constants.
     */
    public static final int BATTERY      = 0;
    public static final int TEMPERATURE  = 1;
    public static final int PRESSURE     = 2;
    public static final int HUMIDITY     = 3;
    public static final int AMBIENTLIGHT = 4;
    public static final int PEAKVIBRATION= 5;

    /**
     * Upper bound for a valid sensorType in getView; it equals the length of the icon array.
     */
    int numSensorParameters = 6;

    int[] sensorIconIds      = {R.drawable.status_bat, R.drawable.status_temp, R.drawable.status_pressure, R.drawable.status_humidity, R.drawable.status_light, R.drawable.status_vibration};
    String[] sensorNames     = {"BATTERY", "TEMPERATURE", "AIR PRESSURE", "HUMIDITY", "AMBIENT LIGHT", "PEAK VIBRATION"};
    String[] statusUnits     = {" %", " \u00B0C", " hPa", " %", " lx", " g"};


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Initialise the adapter
        if (sensorListAdapter == null)
        {
            sensorListAdapter = new EdgeSensorListAdapter(getActivity());
            // Rows are created only from the sensors reported at this moment, so sensors that
            // appear later get no row until cleanup and re-creation.
            sensorListAdapter.intialiseSensorStates();
        }

        setListAdapter( sensorListAdapter);

        setRetainInstance(true);

        return view;
    }



    @Override
    public void onResume()
    {
        super.onResume();

        // Until this runs, listView stays null and updateView skips its refresh; getView still
        // draws the stored state.
        listView = getListView();
    }

    public void cleanup()
    {
        // After this, updateSensorList ignores readings until onCreateView builds a new adapter.
        sensorListAdapter = null;
    }


    /**
     * nSensorId indexes both getDeviceSensors() and the adapter's state list, so both must keep
     * the same order; an id outside either list throws.
     */
    public void updateSensorList(int nSensorId, float fValue, boolean bEnabled)
    {
        if (sensorListAdapter != null)
        {
            String data = getValueString(nSensorId, fValue);

            sensorListAdapter.updateState(nSensorId, data, fValue, bEnabled);
        }
    }

    // Formats the sensor value with the sensor's scale and appends its units.
    private String getValueString(int nSensorId, float fValue)
    {
        EdgeSensorInfo sens = EdgeDeviceActivity.getDeviceSensors().get(nSensorId);

        // getScale() is used as the format pattern; with a pattern such as "%.1f", 21.37 becomes
        // "21.4", and then the units are appended.
        String str = String.format(sens.getScale(), fValue);
        str += sens.getUnits();

        return str;
    }


    private class EdgeSensorListAdapter extends BaseAdapter
    {
        private ArrayList<SensorState> edgeStates;
        private LayoutInflater mInflator;
        private Context context = null;
        /**
         * Fixed length of each graph buffer.
         */
        private int numGraphPoints = 15;


        // constructor
        public EdgeSensorListAdapter(Context context)
        {
            super();
            this.context = context;
            edgeStates = new ArrayList<SensorState>();
            // The context must be an Activity, or this cast throws.
            mInflator = ((Activity) context).getLayoutInflater();
        }

        private void intialiseSensorStates()
        {
            ArrayList<EdgeSensorInfo> deviceSensors = EdgeDeviceActivity.getDeviceSensors();

            for (int i = 0; i < deviceSensors.size(); i++)
            {
                SensorState state = new SensorState();

                EdgeSensorInfo currentSens = deviceSensors.get(i);

                state.value = null;
                state.sensorType = currentSens.getId();
                state.sensorName = currentSens.getName();

                // Filling with zeros keeps every buffer at numGraphPoints entries, so remove(0) in
                // updateState never hits an empty list.
                state.sensorDataBuffer = new ArrayList<Float>();
                for (int j = 0; j < numGraphPoints; j++)
                {
                    state.sensorDataBuffer.add(0.0f);
                }

                edgeStates.add(state);
            }

            notifyDataSetChanged();
        }


        /**
         * type is the row position in edgeStates, not a value compared with sensorType.
         */
        public void updateState(final int type, final String value, final float data, final boolean enabled)
        {
            // Update the data buffer for the graph.
            final SensorState state = getState(type);
            state.value = value;
            state.enabled = enabled;
            state.sensorData = data;


            // Sliding window: the oldest point is dropped and the newest appended, so the length
            // stays at 15.
            state.sensorDataBuffer.remove( 0 );
            state.sensorDataBuffer.add( data );

            // De-couple the UI update from the state update.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateView(type, value, data, enabled);
                }
            });
        }


        private void updateView(int i, String value, float data, boolean enabled)
        {
            // Update values displayed.
            if (null != listView)
            {
                // Converts the adapter position into a child index; for example, position 5 with
                // the first visible row at 3 gives child 2. Rows scrolled out of view give no
                // child, so item is null.
                final int visibleItemPosition = i - listView.getFirstVisiblePosition();
                final View item = listView.getChildAt(visibleItemPosition);

                if (item != null)
                {
                    TextView sensorValue = (TextView) item.findViewById(R.id.sensorValue);

                    TrendLineView graphView =  (TrendLineView) item.findViewById(R.id.sensorGraph);
                    // The buffer was already shifted in updateState, so only a redraw is needed
                    // here.
                    graphView.invalidate();

                    if (enabled)
                    {
                        sensorValue.setTextColor(Color.BLACK);
                        sensorValue.setText(value);
                    }
                    else
                    {
                        sensorValue.setTextColor(0xffb9b9b9);
                        sensorValue.setText("DISABLED");
                    }
                }
            }
        }

        
        public SensorState getState(int i)
        {
            return edgeStates.get(i);
        }


        public void clear()
        {
            edgeStates.clear();
        }

        @Override
        public int getCount()
        {
            return edgeStates.size();
        }

        @Override
        public Object getItem(int i)
        {
            return edgeStates.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null)
            {
                view = mInflator.inflate(R.layout.edge_sensor_item, null);

                // Each row is a quarter of the list's current height, so four rows fill it; an 800
                // px list gives 200 px rows and 50 px text.
                int lvHeight = viewGroup.getHeight();
                int itemHeight = lvHeight / 4;
                view.setLayoutParams( new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight) );

                viewHolder = new ViewHolder();
                viewHolder.sensorName = (TextView) view.findViewById(R.id.sensorName);
                viewHolder.sensorName.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight * 0.25f);
                viewHolder.sensorName.setTypeface(EdgeApplication.getTypeface(context));

                viewHolder.sensorValue = (TextView) view.findViewById(R.id.sensorValue);
                viewHolder.sensorValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight * 0.25f);
                viewHolder.sensorValue.setTypeface(EdgeApplication.getTypeface(context));

                viewHolder.sensorIcon = (ImageView) view.findViewById(R.id.sensorIcon);

                viewHolder.trendLineView = (TrendLineView) view.findViewById(R.id.sensorGraph);
                viewHolder.trendLineView.setColor(0xff, 0x0b, 0x51, 0x7a);

                // The holder is kept on the view so recycled rows skip the findViewById lookups.
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Customize your view.
            SensorState state = getState(i);

            if (state != null)
            {
                int sensorIdx = state.sensorType;
                String sensorValue = state.value;
                boolean sensorEnabled = state.enabled;

                // Validate sensorIdx
                if (sensorIdx < 0 || sensorIdx >= numSensorParameters)
                {
                    sensorIdx = 0;
                }

                viewHolder.sensorName.setText(state.sensorName);

                // if you have more sensors that we have icons for
                if( edgeStates.size() > sensorIconIds.length )
                {
                    viewHolder.sensorIcon.setImageResource( R.drawable.config_icon );
                }
                else
                {
                    viewHolder.sensorIcon.setImageResource(sensorIconIds[sensorIdx]);
                }

                if (sensorEnabled)
                {
                    viewHolder.sensorValue.setTextColor(Color.BLACK);
                    // value is null until the first reading, and then the text already in the
                    // inflated or recycled view is left as it is.
                    if (sensorValue != null)
                    {
                        viewHolder.sensorValue.setText(sensorValue);
                    }
                } else
                {
                    viewHolder.sensorValue.setTextColor(0xffb9b9b9);
                    viewHolder.sensorValue.setText("DISABLED");
                }

                // Recycled views must show this row's graph data.
                viewHolder.trendLineView.setPointsBuffer( state.sensorDataBuffer );
                // The graph of a recycled row would otherwise keep the previous row's drawing.
                viewHolder.trendLineView.invalidate();
            }

                return view;
        }


        // Access to the subviews of the sensor list entries.
        class ViewHolder
        {
            TextView sensorName;
            TextView sensorValue;
            ImageView sensorIcon;

            TrendLineView trendLineView;
        }


        // Class to represent the state of each sensor in the list.
        class SensorState
        {
            /**
             * New rows default to the battery type, and they stay disabled until the first
             * updateState call.
             */
            int sensorType = BATTERY;
            float sensorData = 0.0f;
            String sensorName = null;
            String value = null;
            boolean enabled = false;

            private ArrayList<Float> sensorDataBuffer = null;
        }
    }
}
