/*
 * Lists four fixed configuration entries (configuration, firmware update, diagnostics and SIM),
 * each with a name, an icon and either a value or "NOT SUPPORTED". The static adapter is built
 * once in onCreateView with one ConfigState per entry and is reused by later fragment instances.
 * getView sizes each row to a quarter of the list's height and fills it from the stored state.
 * Nothing here posts updates to visible rows; rows change only when the list calls getView.
 */
package com.ralmeza.edge.tabs;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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
import com.ralmeza.edge.R;

import java.util.ArrayList;

public class ConfigurationFragment extends ListFragment {
	/**
	 * Static, so the entries built by the first instance are shared by all later ones.
	 */
	static EdgeConfigListAdapter configListAdapter;
	ListView listView = null;
	
	/**
	 * Entry count; configNames and configIconIds are indexed by entry type 0 to 3.
	 */
	int numConfigParameters = 4;
	
	/**
	 * Icon per entry, in the same order as configNames.
	 */
	int[] configIconIds = {
		R.drawable.config_icon, R.drawable.firmware_update, R.drawable.diagnostics, R.drawable.sim_card
	};
	
	String[] configNames = {
		"CONFIGURATION", "FIRMWARE UPDATE", "DIAGNOSTICS", "SIM"
	};
	
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        
        // Only the first instance creates the adapter and its four entries.
        if ( configListAdapter == null ) {               	
        	configListAdapter = new EdgeConfigListAdapter(getActivity());
        	configListAdapter.intialiseConfigStates();        
        }
        
  		setListAdapter(configListAdapter);
        setRetainInstance(true);
       
        return rootView;
    }
    
   @Override
    public void onResume() {
        super.onResume();
        listView = this.getListView();
    }
	
	private class EdgeConfigListAdapter extends BaseAdapter {
		private ArrayList<ConfigState> edgeStates;
		private Context context = null;
		private LayoutInflater mInflator;

		public EdgeConfigListAdapter(Context context) {
			this.context = context;
			edgeStates = new ArrayList<ConfigState>();
			mInflator = ((Activity) context).getLayoutInflater();
		}
		
		// initialize config item display states
		public void intialiseConfigStates() {
			ConfigState state;
			
			// Each entry's type equals its position, and enabled starts false.
			for (int i = 0; i < numConfigParameters; ++i) {
				state = new ConfigState();
				state.value = null;
				state.statusType = i;
				edgeStates.add(state);
			}
			
			notifyDataSetChanged();
		}
		
		public ConfigState getState(int i) {
			return edgeStates.get(i);
		}

		// remove all states
		public void clear() {
			edgeStates.clear();
		}

		// obtain the count of supported states
		@Override
		public int getCount() {
			return edgeStates.size();
		}

		// obtain the state at the given position
		@Override
		public Object getItem(int i) {
			return edgeStates.get(i);
		}

		// item id is the position
		@Override
		public long getItemId(int i) {
			return i;
		}

		// get view for each config item
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;

			// General ListView optimization code.
			if (view == null) {
				// Row height is a quarter of the list height and text a quarter of that: a 600 px
				// list gives 150 px rows and 37.5 px text.
				view = mInflator.inflate(R.layout.edge_config_item, null);
				int activityHeight = viewGroup.getHeight();
				int divHeight = activityHeight / 4;
				
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					divHeight);
				view.setLayoutParams(params);
				
				viewHolder = new ViewHolder();
				viewHolder.configName = (TextView) view
						.findViewById(R.id.configName);
				viewHolder.configName
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, divHeight * 0.25f);
				viewHolder.configName.setTypeface(EdgeApplication.getTypeface(context));
				
				viewHolder.configValue = (TextView) view
						.findViewById(R.id.configValue);
				viewHolder.configValue
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, divHeight * 0.25f);
				viewHolder.configValue.setTypeface(EdgeApplication.getTypeface(context));
				viewHolder.configIcon = (ImageView) view.findViewById(R.id.configIcon);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			ConfigState state = getState(i);
			
			if ( state != null ) {
				int statusType = state.statusType;
				String value = state.value;  
				boolean sensorEnabled = state.enabled;
				
				// An out-of-range type falls back to entry 0's name and icon.
				if ( statusType < 0 || statusType >= numConfigParameters )
					statusType = 0;
				
				viewHolder.configName.setText(configNames[statusType]);
				viewHolder.configIcon.setImageResource(configIconIds[statusType]);
				
				// A disabled entry shows grey "NOT SUPPORTED" in place of its value.
				if ( sensorEnabled ) {
					viewHolder.configValue.setTextColor(Color.BLACK);
					if ( value != null )
						viewHolder.configValue.setText(value);
				}
				else {
					viewHolder.configValue.setTextColor(0xFFB9B9B9);
					viewHolder.configValue.setText("NOT SUPPORTED");
				}
			}
			
			return view;
		}

		// view holder for a config item
		class ViewHolder {
			TextView configName;
			TextView configValue;
			ImageView configIcon;
		}

		/**
		 * One entry's data: statusType picks the name and icon, and enabled decides whether value
		 * is shown.
		 */
		class ConfigState {
			int statusType = 0;
			String value = null;
			boolean enabled = false;
		}
	}
}
