/*
 * Shows four cellular status rows (connection time, connection date, signal strength and retry
 * count) in a list. onEdgeDeviceCellularInfoEvent formats an incoming event into strings and
 * passes each one to the adapter's updateState. updateState stores the string in that row's
 * StatusState and posts a redraw of just that row's on-screen view through the fragment's Handler.
 * The adapter and list view are static, so later fragment instances share them; the adapter is
 * built once in onCreateView, and listView is set in onResume. getView rebuilds whole rows from
 * the stored states whenever the list lays out or scrolls.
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
import com.ralmeza.edge.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CellularStatusFragment extends ListFragment {
	private static final String tag = "CellularFragment";

	/**
	 * Bound to the looper of the thread that constructs the fragment; updateState posts row
	 * redraws to it so they run there rather than on the caller's thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Static, so the same adapter and its stored values are reused by every later instance;
	 * onCreateView builds it only while it is null.
	 */
	static EdgeStatusListAdapter statusListAdapter;
	/**
	 * Stays null until the first onResume; until then updateView returns without touching any
	 * view.
	 */
	static ListView listView = null;
	
	/**
	 * Row count; statusNames and statusIconIds are indexed by row type 0 to 3 and must hold at
	 * least this many entries.
	 */
	int numStatusParameters = 4;
	
	/**
	 * Default icon per row type, in the same order as statusNames; the signal row's icon is
	 * replaced by bars once it has an enabled value.
	 */
	int[] statusIconIds = {
		R.drawable.clock_icon, R.drawable.calender_icon, R.drawable.no_bar, R.drawable.retry_icon
	};
	
	/**
	 * Signal icons for the strengths "0" to "4"; any other strength shows five bars, as in
	 * updateView.
	 */
	int[] signalIconIds = {
		R.drawable.no_bar, R.drawable.one_bar, R.drawable.two_bar, R.drawable.three_bar, R.drawable.four_bar
	};
	
	String[] statusNames = {
		"CONNECTION TIME", "CONNECTION DATE", "SIGNAL STRENGTH", "CELLULAR RETRIES"
	};
	
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        
        // Only the first instance creates and fills the adapter, giving four empty, disabled rows.
        if ( statusListAdapter == null ) {
        	statusListAdapter = new EdgeStatusListAdapter(getActivity());
        	statusListAdapter.intialiseStatusStates();
        }
  		setListAdapter(statusListAdapter);
        setRetainInstance(true);
       
        return rootView;
    }
    
   @Override
    public void onResume() {
        super.onResume();
        // Cached for updateView, which redraws single rows outside the adapter's getView pass.
        listView = this.getListView();
    }
   
   public void onEdgeDeviceCellularInfoEvent(int signalStrength, int retryCount, Date connectionTime, boolean enabled) {
	   // Returns early without storing anything, so the rows keep their previous values.
	   if ( !enabled || connectionTime == null || statusListAdapter == null )
		   return;
	   
	   // Twelve-hour clock with an AM/PM marker, for example 14:05 becomes "02:05 PM"; the date is
	   // formatted separately as day-month-year.
	   SimpleDateFormat fmt = new SimpleDateFormat("hh:mm a");
	   String timeStr = fmt.format(connectionTime);
	   fmt = new SimpleDateFormat("dd-MM-yyyy");
	   String dateStr = fmt.format(connectionTime);
	   // Row indices match the types: 0 time, 1 date, 2 signal, 3 retries. The numbers become
	   // decimal strings so the signal can be matched against "0" to "4".
	   statusListAdapter.updateState(0, timeStr, enabled);
	   statusListAdapter.updateState(1, dateStr, enabled);
	   statusListAdapter.updateState(2, "" + signalStrength, enabled);
	   statusListAdapter.updateState(3, "" + retryCount, enabled);
   }
	
	private class EdgeStatusListAdapter extends BaseAdapter {
		private ArrayList<StatusState> edgeStates;
		private Context context = null;
		private LayoutInflater mInflator;

		public EdgeStatusListAdapter(Context context) {
			this.context = context;
			edgeStates = new ArrayList<StatusState>();
			mInflator = ((Activity) context).getLayoutInflater();
		}
		
		// initialize status item display states
		public void intialiseStatusStates() {
			StatusState state;
			
			for (int i = 0; i < numStatusParameters; ++i) {
				state = new StatusState();
				state.value = null;
				state.statusType = i;
				edgeStates.add(state);
			}
			
			notifyDataSetChanged();
		}
		
		public void updateState(int typeIn, final String valueIn, final boolean enabledIn) {
			// The index must be within 0 to getCount() - 1, so intialiseStatusStates must have run
			// first.
			StatusState state = getState(typeIn);
			
			// Stored so getView can redraw the row from state later, for example after it scrolls
			// back into view.
			state.value = new String(valueIn);
			state.enabled = enabledIn;
			
			final int type = typeIn;
			
			// refresh the visible row on the UI thread
			mHandler.post(new Runnable() {
		      
				@Override
		        public void run()
		        {
					updateView(type, valueIn, enabledIn);
				}
		    });
        }
        
        /**
         * Maps the row type, which equals its list position, to a child index: with the first
         * visible position 1, type 2 is child 1. A row that is off screen yields null and is
         * skipped, and getView draws it from the stored state.
         */
        private void updateView(int type, String value, boolean enabled) {
        	if ( listView != null ) {
        		View v = listView.getChildAt(type - 
        			listView.getFirstVisiblePosition());
 
        		if(v == null)
        			return;
            
        		TextView statusValue = (TextView) v.findViewById(R.id.statusValue);
        		ImageView statusIcon = (ImageView) v.findViewById(R.id.statusIcon);
            
            	if (enabled) {
            		statusValue.setTextColor(Color.BLACK);
            		statusValue.setText(value);
            		// check signal strength and pick the appropriate icon to display
            		if ( type == 2 && value != null ) {
            			// "5" and any other string, such as "7" or "-1", fall through to five
            			// bars, as in getView.
            			switch(value) {
            			case "0":
            				statusIcon.setImageResource(R.drawable.no_bar);
            				break;
            				
            			case "1":
            				statusIcon.setImageResource(R.drawable.one_bar);
            				break;
       				
            			case "2":
             				statusIcon.setImageResource(R.drawable.two_bar);
            				break;
            			
            			case "3":
            				statusIcon.setImageResource(R.drawable.three_bar);
            				break;

            			case "4":
            				statusIcon.setImageResource(R.drawable.four_bar);
            				break;
            				
            			case "5":
            			default:
            				statusIcon.setImageResource(R.drawable.five_bar);
            				break;
            			}
            		}
            		else
            			statusIcon.setImageResource(statusIconIds[type]);
            	} else {
            		// Opaque light grey marks a disabled row.
            		statusValue.setTextColor(0xFFB9B9B9);
            		statusValue.setText("DISABLED");
            	}
        	}
       }

		public StatusState getState(int i) {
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

		// get view for each status item
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;

			// General ListView optimization code.
			if (view == null) {
				// Each new row gets a quarter of the list's current height, so four rows fill it,
				// and text one quarter of the row: an 800 px list gives 200 px rows and 50 px
				// text.
				view = mInflator.inflate(R.layout.edge_status_item, null);
				int activityHeight = viewGroup.getHeight();
				int divHeight = activityHeight / 4;
				
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					divHeight);
				view.setLayoutParams(params);
				
				viewHolder = new ViewHolder();
				viewHolder.statusName = (TextView) view
						.findViewById(R.id.statusName);
				viewHolder.statusName
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, divHeight * 0.25f);
				viewHolder.statusName.setTypeface(EdgeApplication.getTypeface(context));
				
				viewHolder.statusValue = (TextView) view
						.findViewById(R.id.statusValue);
				viewHolder.statusValue
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, divHeight * 0.25f);
				viewHolder.statusValue.setTypeface(EdgeApplication.getTypeface(context));
				viewHolder.statusIcon = (ImageView) view.findViewById(R.id.statusIcon);
				view.setTag(viewHolder);
			} else {
				// A recycled row reuses its cached child views instead of looking them up again.
				viewHolder = (ViewHolder) view.getTag();
			}
			
			StatusState state = getState(i);
			
			if ( state != null ) {
				int statusType = state.statusType;
				String value = state.value;  
				boolean sensorEnabled = state.enabled;
				
				// An out-of-range type falls back to row 0's name and icon instead of indexing
				// past the arrays.
				if ( statusType < 0 || statusType >= numStatusParameters )
					statusType = 0;
				
				viewHolder.statusName.setText(statusNames[statusType]);
				// The default icon is set first so a recycled row never keeps another row's bars.
				viewHolder.statusIcon.setImageResource(statusIconIds[statusType]);
				// The signal row keeps the bars of its stored strength.
				if ( statusType == 2 && sensorEnabled && value != null )
					viewHolder.statusIcon.setImageResource(value.matches("[0-4]") ? signalIconIds[value.charAt(0) - '0'] : R.drawable.five_bar);
				
				if ( sensorEnabled ) {
					viewHolder.statusValue.setTextColor(Color.BLACK);
					if ( value != null )
						viewHolder.statusValue.setText(value);
				}
				else {
					viewHolder.statusValue.setTextColor(0xFFB9B9B9);
					viewHolder.statusValue.setText("DISABLED");
				}
			}
			
			return view;
		}

		// view holder for a status item
		class ViewHolder {
			TextView statusName;
			TextView statusValue;
			ImageView statusIcon;
		}

		/**
		 * One row's data: statusType picks the name and icon, value is the shown text, and enabled
		 * chooses between that text and "DISABLED".
		 */
		class StatusState {
			int statusType = 0;
			String value = null;
			boolean enabled = false;
		}
	}
}
