/*
 * Runs as a bound Android service that holds one GATT connection to a Bluetooth LE device, turns
 * on notifications for its sensor characteristics, and turns each characteristic update into an
 * Intent broadcast with a sensor-specific action. A client binds, calls initialize to fetch the
 * adapter, then connect with an address. connect, readCharacteristic, setNotification and
 * disconnect all return early while the adapter or GATT handle is missing. broadcastUpdate hands a
 * characteristic to buildCharacteristicIntent, which picks the action by characteristic UUID and
 * packs a state value and one reading as extras. The GATT handle, connectionState and showLogs are
 * package-visible and reachable by the callback and binder objects built with this service, and
 * close, also run on unbind, drops the handle.
 */
package com.ralmeza.edgelib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class EdgeBLEService extends Service {
    
    public final static String ACTION_DATA_AVAILABLE = "com.ralmeza.edge.ACTION_DATA_AVAILABLE";
    
    /**
     * Per-sensor event actions; buildCharacteristicIntent picks one of these by the UUID of the
     * updated characteristic, each pairing with the matching characteristic UUID constant below.
     */
    public final static String ACTION_BATTERY_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_BATTERY_EVENT_AVAILABLE";
    public final static String ACTION_CELL_RSSI_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_CELL_RSSI_EVENT_AVAILABLE";
    public final static String ACTION_RETRY_ATTEMPT_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_RETRY_ATTEMPT_EVENT_AVAILABLE";
    public final static String ACTION_CONNECTION_TIMESTAMP_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_CONNECTION_TIMESTAMP_EVENT_AVAILABLE";
    public final static String ACTION_GPS_LAT_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_GPS_LAT_EVENT_AVAILABLE";
    public final static String ACTION_GPS_LONG_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_GPS_LONG_EVENT_AVAILABLE";
    public final static String ACTION_GPS_ALT_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_GPS_ALT_EVENT_AVAILABLE";
    public final static String ACTION_GPS_SATS_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_GPS_SATS_EVENT_AVAILABLE";
    public final static String ACTION_TEMP_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_TEMP_EVENT_AVAILABLE";
    public final static String ACTION_HUMIDITY_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_HUMIDITY_EVENT_AVAILABLE";
    public final static String ACTION_PRESSURE_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_PRESSURE_EVENT_AVAILABLE";
    public final static String ACTION_PEAK_VIB_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_PEAK_VIB_EVENT_AVAILABLE";
    public final static String ACTION_AMBIENT_LIGHT_EVENT_AVAILABLE = "com.ralmeza.edge.ACTION_AMBIENT_LIGHT_EVENT_AVAILABLE";
    
    
    
    /**
     * Extras on every sensor event: EXTRA_SENSOR_ENABLED holds the int read at byte offset 0, or 1
     * if that read fails. EXTRA_PARAMETER_ONE holds the reading, an int for most sensors but a
     * String for the timestamp, latitude and longitude events, so receivers must use the matching
     * getter.
     */
    public final static String EXTRA_SENSOR_ENABLED = "com.ralmeza.edge.BLE_EVENT_SENSOR_ENABLED";
    public final static String EXTRA_PARAMETER_ONE = "com.ralmeza.edge.BLE_EVENT_PARAMETER_ONE";
    
	/**
	 * Returned to every client from onBind; it is built with a reference to this service.
	 */
	private final IBinder binder = new EdgeBinder(this);

	private static final String TAG = EdgeBLEService.class.getSimpleName();
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private String deviceAddress;
	/**
	 * Current GATT connection: null before connect and after close.
	 */
	BluetoothGatt bluetoothGatt;
	/**
	 * Gates log(); while false, log prints nothing, though the Log.w and Log.e calls in this class
	 * always print.
	 */
	boolean showLogs = false;

	static final int STATE_DISCONNECTED = 0;
	static final int STATE_CONNECTING = 1;
	static final int STATE_CONNECTED = 2;

	/**
	 * Within this class connect sets it to STATE_CONNECTING and close to STATE_DISCONNECTED;
	 * isConnected and isDisconnected read it, and connect refuses to start while it is anything
	 * but STATE_DISCONNECTED.
	 */
	int connectionState = STATE_DISCONNECTED;

	/**
	 * Callback for GATT events of the connected device.
	 */
	private final BluetoothGattCallback gattCallback = new EdgeGattCallback(this);


	/**
	 * Connection-level actions; broadcast(String) can send any of these as a bare Intent with no
	 * extras.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.ralmeza.edge.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.ralmeza.edge.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.ralmeza.edge.ACTION_GATT_SERVICES_DISCOVERED";



	/**
	 * Descriptor that setNotification looks up on a characteristic and writes the
	 * notification-enable value into; it is a mutable static, so reassigning it changes which
	 * descriptor every later call writes.
	 */
	public static String CLIENT_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";


	/**
	 * Characteristic UUIDs of the device; all share one base and differ only in the last digits of
	 * the first block. The thirteen named sensor UUIDs are the ones matched by
	 * buildCharacteristicIntent and setNotification.
	 */
	public final static UUID 


	EDGE_SERVICE_UUID = UUID.fromString("6E400011-B5A3-F393-E0A9-E50E24DCCA9E"),

	BATTERY_CHARACTERISTIC_UUID = UUID.fromString("6E400022-B5A3-F393-E0A9-E50E24DCCA9E"),
	CELL_RSSI_CHARACTERISTIC_UUID = UUID.fromString("6E400033-B5A3-F393-E0A9-E50E24DCCA9E"),
	RETRY_ATTEMPT_CHARACTERISTIC_UUID = UUID.fromString("6E400044-B5A3-F393-E0A9-E50E24DCCA9E"),
	CONNECTION_TIMESTAMP_CHARACTERISTIC_UUID = UUID.fromString("6E400055-B5A3-F393-E0A9-E50E24DCCA9E"),
	GPS_LAT_CHARACTERISTIC_UUID = UUID.fromString("6E400066-B5A3-F393-E0A9-E50E24DCCA9E"),
	GPS_LONG_CHARACTERISTIC_UUID = UUID.fromString("6E400077-B5A3-F393-E0A9-E50E24DCCA9E"),
	GPS_ALT_CHARACTERISTIC_UUID = UUID.fromString("6E400088-B5A3-F393-E0A9-E50E24DCCA9E"),
	GPS_SATS_CHARACTERISTIC_UUID = UUID.fromString("6E400099-B5A3-F393-E0A9-E50E24DCCA9E"),
	TEMP_CHARACTERISTIC_UUID = UUID.fromString("6E400122-B5A3-F393-E0A9-E50E24DCCA9E"),
	HUMIDITY_CHARACTERISTIC_UUID = UUID.fromString("6E400133-B5A3-F393-E0A9-E50E24DCCA9E"),
	PRESSURE_CHARACTERISTIC_UUID = UUID.fromString("6E400144-B5A3-F393-E0A9-E50E24DCCA9E"),
	PEAK_VIB_CHARACTERISTIC_UUID = UUID.fromString("6E400155-B5A3-F393-E0A9-E50E24DCCA9E"),
	AMBIENT_LIGHT_CHARACTERISTIC_UUID = UUID.fromString("6E400166-B5A3-F393-E0A9-E50E24DCCA9E"),

	WRITE_CHARACTERISTIC_UUID = UUID.fromString("6E400177-B5A3-F393-E0A9-E50E24DCCA9E");

	
   
	/**
	 * Raw list from Arrays.asList, so it is fixed-size and add throws; it holds the thirteen
	 * sensor actions plus the three connection actions, but not ACTION_DATA_AVAILABLE.
	 */
	public static List BROADCAST_ACTIONS= Arrays.asList(ACTION_BATTERY_EVENT_AVAILABLE,
			                                                   ACTION_CELL_RSSI_EVENT_AVAILABLE,
			                                                   ACTION_RETRY_ATTEMPT_EVENT_AVAILABLE,
			                                                   ACTION_CONNECTION_TIMESTAMP_EVENT_AVAILABLE,
			                                                   ACTION_GPS_LAT_EVENT_AVAILABLE,
			                                                   ACTION_GPS_LONG_EVENT_AVAILABLE,
			                                                   ACTION_GPS_ALT_EVENT_AVAILABLE,
			                                                   ACTION_GPS_SATS_EVENT_AVAILABLE,
			                                                   ACTION_TEMP_EVENT_AVAILABLE,
			                                                   ACTION_HUMIDITY_EVENT_AVAILABLE,
			                                                   ACTION_PRESSURE_EVENT_AVAILABLE,
			                                                   ACTION_PEAK_VIB_EVENT_AVAILABLE,
			                                                   ACTION_AMBIENT_LIGHT_EVENT_AVAILABLE,
			                                                   ACTION_GATT_CONNECTED,
			                                                   ACTION_GATT_DISCONNECTED,
			                                                   ACTION_GATT_SERVICES_DISCOVERED);



	/**
	 * Builds the event Intent for one characteristic and broadcasts it; a characteristic with no
	 * UUID mapping yields a null intent and nothing is sent.
	 */
	void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic){
		try {
			Intent intent = buildCharacteristicIntent(action, characteristic);

			if(intent != null){
				sendBroadcast(intent);
			}
			
		} catch (Exception e) {
			// Any exception from building or sending is printed and swallowed, so a bad update
			// never reaches the caller.
			e.printStackTrace();
		}
	}

	//Translates a characteristic update into the matching event intent
	private Intent buildCharacteristicIntent(final String action,
			final BluetoothGattCharacteristic characteristic){
		
        // Stays null unless a UUID check below matches; the checks are separate ifs, not else-ifs,
        // but a UUID equals at most one constant, so at most one block runs.
        Intent intent = null;
		

		// Each sensor block starts from state 1 and value 0 and reads with getIntValue(format,
		// offset): state at offset 0, reading at offset 1. If a read throws, the exception is
		// printed and what was already read stays, e.g. a good state with value still 0.
		if (BATTERY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
   		   int state = 1;
   		   int value = 0;
   		     		     		   
		   try{
			   state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);  
		     value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 1);
		   }catch(Exception e){
			   e.printStackTrace();
		   }

		
   		 intent = new Intent(ACTION_BATTERY_EVENT_AVAILABLE);
   		 intent.putExtra(EXTRA_SENSOR_ENABLED, state);
   		 intent.putExtra(EXTRA_PARAMETER_ONE, value);
		
		
		} if (CELL_RSSI_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){	  
			// Same layout as the battery block, but the reading is FORMAT_SINT16 rather than
			// FORMAT_SINT32, so a change in the device's field layout must be mirrored per block.
			int state = 1;
	   		   int value = 0;
	   		     		     		   
			   try{
				   state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);  
			     value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 1);
			   }catch(Exception e){
				   e.printStackTrace();
			   }

			
	   		 intent = new Intent(ACTION_CELL_RSSI_EVENT_AVAILABLE);
	   		 intent.putExtra(EXTRA_SENSOR_ENABLED, state);
	   		 intent.putExtra(EXTRA_PARAMETER_ONE, value);
		
		} if (RETRY_ATTEMPT_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){	    			
			   // Decodes exactly like the cell RSSI block; only the action differs.
			   int state = 1;
		   	   int value = 0;
		   		     		     		   
		   	   try{
				   state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);  
		     	   value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 1);
		   	   }catch(Exception e){
			   e.printStackTrace();
		   	   }

			
		   	 intent = new Intent(ACTION_RETRY_ATTEMPT_EVENT_AVAILABLE);
		   	 intent.putExtra(EXTRA_SENSOR_ENABLED, state);
		   	 intent.putExtra(EXTRA_PARAMETER_ONE, value);
		
		} if (CONNECTION_TIMESTAMP_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){	    			   			     			     			
			// After the state at offset 0, the bytes at offsets 1 through 14 are read one at a
			// time and appended as unpadded decimal numbers with no separator, e.g. values 1, 12
			// and 5 give "1125", so the string length varies with the values. A failed read ends
			// the loop and the digits gathered so far are still sent.
			StringBuilder value = new StringBuilder();
			int state = 1;
		   		   
		   	 try{
				 state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);  
			     for(int i = 0, offset = 1; i < 14; i++, offset++) {
			    	 value.append(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, offset).intValue());
			     }
		   	 }catch(Exception e){
		   		 e.printStackTrace();			 
		   	 }	
			
		   	 intent = new Intent(ACTION_CONNECTION_TIMESTAMP_EVENT_AVAILABLE);
		   	 intent.putExtra(EXTRA_SENSOR_ENABLED, state);
		   	 intent.putExtra(EXTRA_PARAMETER_ONE, value.toString());
		} if (GPS_LAT_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){	
			// Whole degrees come from offset 1 (FORMAT_SINT16) and the fractional part as one integer
			// from offset 3 (FORMAT_UINT32).
			int state = 1;   		  
			int degrees = 0;
			int raw = 0;
   		   
			try{
				state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
				degrees = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 1);
				raw = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 3);
			}catch(Exception e){
			 e.printStackTrace();
			}
			
			// Splits raw into six decimal digits so the fraction is zero-padded: raw 1234 gives
			// d0..d5 = 0,0,1,2,3,4, and with degrees 45 the value becomes "45.001234".
			int d0 = raw/100000;	//.00000
			int d1 = (raw/10000) % 10;
			int d2 = (raw/1000) % 10;
			int d3 = (raw/100) % 10;
			int d4 = (raw/10) % 10;
			int d5 = raw % 10;
			String digits = "" + d0 + d1 + d2 + d3 + d4 + d5;			       		    		    
			// The text is assembled from integer parts only, so it never passes through floating
			// point and keeps all six fraction digits.
			String value = new StringBuilder().append(Integer.toString(degrees)).append(".").append(digits).toString();
	   		 
			intent = new Intent(ACTION_GPS_LAT_EVENT_AVAILABLE);
			intent.putExtra(EXTRA_SENSOR_ENABLED, state);
			intent.putExtra(EXTRA_PARAMETER_ONE, value);
		
		} if(GPS_LONG_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){				
			int state = 1;
			int degrees = 0;
			int raw = 0;
		   		   
			try{
			   state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
			   degrees = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 1);
			   raw = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 3);
			}catch(Exception e){
			   e.printStackTrace();
			}
		 	
			// Unlike the latitude block, the fraction is made non-negative before splitting, so
			// any sign comes only from the degrees; e.g. raw -500 becomes 500 and gives the
			// fraction "000500".
			raw = Math.abs(raw);
			int d0 = raw/100000;	//.00000
			int d1 = (raw/10000) % 10;
			int d2 = (raw/1000) % 10;
			int d3 = (raw/100) % 10;
			int d4 = (raw/10) % 10;
			int d5 = raw % 10;
			String digits = "" + d0 + d1 + d2 + d3 + d4 + d5;			       		    		    
			String value = new StringBuilder().append(Integer.toString(degrees)).append(".").append(digits).toString();
		    
			intent = new Intent(ACTION_GPS_LONG_EVENT_AVAILABLE);
			intent.putExtra(EXTRA_SENSOR_ENABLED, state);
			intent.putExtra(EXTRA_PARAMETER_ONE, value);
		
		} if(GPS_ALT_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){				
			// Altitude decodes like cell RSSI: state at offset 0, reading at offset 1 as
			// FORMAT_SINT16, sent as an int.
			int state = 1;
		    int value = 0;
		   		   
		    try{
			   state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
			   value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 1);
		    }catch(Exception e){
			   e.printStackTrace();
		    }
	    
		    intent = new Intent(ACTION_GPS_ALT_EVENT_AVAILABLE);
		    intent.putExtra(EXTRA_SENSOR_ENABLED, state);
		    intent.putExtra(EXTRA_PARAMETER_ONE, value);
		
		} if(GPS_SATS_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){				
			// Satellite count decodes exactly like altitude; only the action differs.
			int state = 1;
			int value = 0;
		   		   
			try{
			   state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
			   value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 1);
			}catch(Exception e){
			  e.printStackTrace();
			}

		    intent = new Intent(ACTION_GPS_SATS_EVENT_AVAILABLE);
		    intent.putExtra(EXTRA_SENSOR_ENABLED, state);
		    intent.putExtra(EXTRA_PARAMETER_ONE, value);
		
		} if(TEMP_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){					
			// Temperature, humidity, pressure, peak vibration and ambient light all decode like
			// battery, with FORMAT_SINT32 at offset 1, and the raw integer is sent with no
			// scaling applied here.
			int state = 1;
			int value = 0;
			try{
				state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
				value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 1);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			intent = new Intent(ACTION_TEMP_EVENT_AVAILABLE);
		    intent.putExtra(EXTRA_SENSOR_ENABLED, state);
		    intent.putExtra(EXTRA_PARAMETER_ONE, value);
		    
		   }  if(HUMIDITY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){					
				// Same decoding as temperature; only the action differs.
				int state = 1;
				int value = 0;
				try{
					state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
					value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 1);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				intent = new Intent(ACTION_HUMIDITY_EVENT_AVAILABLE);
			    intent.putExtra(EXTRA_SENSOR_ENABLED, state);
			    intent.putExtra(EXTRA_PARAMETER_ONE, value);
			    
			   } if(PRESSURE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){					
					// Same decoding as temperature; only the action differs.
					int state = 1;
					int value = 0;
					try{
						state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
						value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 1);
					}catch(Exception e){
						e.printStackTrace();
					}
					
					intent = new Intent(ACTION_PRESSURE_EVENT_AVAILABLE);
				    intent.putExtra(EXTRA_SENSOR_ENABLED, state);
				    intent.putExtra(EXTRA_PARAMETER_ONE, value);
			    
			   }  if(PEAK_VIB_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){					
					// Same decoding as temperature; only the action differs.
					int state = 1;
					int value = 0;
					try{
						state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
						value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 1);
					}catch(Exception e){
						e.printStackTrace();
					}
					
					intent = new Intent(ACTION_PEAK_VIB_EVENT_AVAILABLE);
				    intent.putExtra(EXTRA_SENSOR_ENABLED, state);
				    intent.putExtra(EXTRA_PARAMETER_ONE, value);				    
			   }  if(AMBIENT_LIGHT_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
				   // Last mapping; a new sensor needs a block here, its UUID in setNotification's
				   // check and its own action constant.
				   int state = 1;
					int value = 0;
					try{
						state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
						value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 1);
					}catch(Exception e){
						e.printStackTrace();
					}
					
					intent = new Intent(ACTION_AMBIENT_LIGHT_EVENT_AVAILABLE);
				    intent.putExtra(EXTRA_SENSOR_ENABLED, state);
				    intent.putExtra(EXTRA_PARAMETER_ONE, value);				    
			  } 
		
        // Null when no block matched, which broadcastUpdate treats as nothing to send.
        return intent;
	}

	/**
	 * Sends an Intent carrying only the given action, suited to payload-free actions such as
	 * ACTION_GATT_CONNECTED.
	 */
	final void broadcast(String string) {
		sendBroadcast(new Intent(string));

	}

	/**
	 * Info-level output only while showLogs is true; warnings and errors elsewhere bypass this
	 * gate.
	 */
	final void log(String string) {
		if (showLogs) {
			Log.i(TAG, string);
		}
	}


	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
	 * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic The characteristic to read from.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Without a successful initialize and connect there is no adapter or GATT handle, so the
		// request is logged and dropped rather than thrown.
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		// The boolean result of the GATT call is not checked, so a read the stack rejects gives
		// the caller no signal.
		bluetoothGatt.readCharacteristic(characteristic);
	}



	/**
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param characteristic Characteristic to act on.
	 * @param enabled If true, enable notification.  False otherwise.
	 */
	public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		// Only the thirteen sensor characteristics are handled; any other UUID leaves this false
		// and the method does nothing.
		boolean isNotifiable = false;
		

		if (BATTERY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
		||  CELL_RSSI_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
		||  RETRY_ATTEMPT_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
		||  CONNECTION_TIMESTAMP_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
		||  GPS_LAT_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
		||  GPS_LONG_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
		||  GPS_ALT_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
		||  GPS_SATS_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
		||  TEMP_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
		||  HUMIDITY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
		||  PRESSURE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
		||  PEAK_VIB_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
		||  AMBIENT_LIGHT_CHARACTERISTIC_UUID.equals(characteristic.getUuid())){
		  isNotifiable = true;
		}
		

		if (isNotifiable) {
			// Fetches the client configuration descriptor of the characteristic and requests a
			// write of the notification-enable or -disable value to the device.
			BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(CLIENT_CONFIG_DESCRIPTOR_UUID)); 		
			clientConfig.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE); 		
			bluetoothGatt.writeDescriptor(clientConfig); 

			try {
				// Blocks the calling thread for one second between the descriptor write and the
				// local notification switch, so enabling all thirteen sensors takes at least
				// thirteen seconds. bluetoothGatt is checked again because close can null it
				// during the wait.
				Thread.sleep(1000);
				if(bluetoothGatt != null){

					bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

		}

	}

	/**
	 * Must return true before connect, readCharacteristic, setNotification or disconnect do
	 * anything, since they return early while bluetoothAdapter is null. The manager is fetched
	 * once and cached, while the adapter is looked up again on every call.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}


	/**
	 * Calls a no-argument method named refresh on the GATT object through reflection and returns
	 * its boolean result. Returns false when gatt is null, the method cannot be found, or the call
	 * throws, since every exception is caught and only a fixed message is logged.
	 */
	public boolean refreshDeviceCache(BluetoothGatt gatt){
		try {
			log("refreshDeviceCache " + gatt);
			Method refresh = gatt.getClass().getMethod("refresh");
			if (refresh != null) {
				boolean refreshed = (Boolean) refresh.invoke(gatt);
				log("refreshDeviceCache return " + refreshed);
				return refreshed;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "An exception occured while refreshing device");
		}
		return false;
	}


	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The connection result
	 *   is reported asynchronously through the
	 *   {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *   callback.
	 */
	public boolean connect(final String address) {
		log("CONNECT: BluetootGatt connect()" + address);
		// Returns false without a prior successful initialize or with a null address.
		if (bluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device.  Try to reconnect.
		if ((connectionState != STATE_DISCONNECTED)) {
			// Taken whenever connectionState is connecting or connected, even for the same
			// address, so a caller must see the state return to disconnected before connecting
			// again.
			log("Connect(): Device already connected or connecting." + address);
			return false;
		}else if (deviceAddress != null && address.equals(deviceAddress)
				&& bluetoothGatt != null) {
			// Same address with a surviving GATT handle: the handle is reused through connect()
			// instead of opening a new one; after close the handle is null and this branch is
			// skipped.
			log("Trying to use an existing mBluetoothGatt for connection.");
			if (bluetoothGatt.connect()) {
				// The device cache is refreshed on every connection attempt, on both the reuse and
				// the new-connection path.
				refreshDeviceCache(bluetoothGatt);
				connectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		// Only reached for a new address or when no handle survives; the resulting handle replaces
		// bluetoothGatt.
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			log("Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		refreshDeviceCache(bluetoothGatt);
		log("Trying to create a new connection.");
		// The address is stored only after connectGatt has been called, so the reuse branch above
		// applies only to addresses that passed through here.
		deviceAddress = address;
		connectionState = STATE_CONNECTING;
		return true;
	}

	public boolean isDisconnected(){
		return connectionState == STATE_DISCONNECTED;

	}

	/**
	 * Returns null with no GATT handle; otherwise the handle's service list, which is empty until
	 * service discovery on the device has run.
	 */
	public List getServices(){
		if(bluetoothGatt == null){
			return null;
		}
		return bluetoothGatt.getServices();
	}


	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {
		// Releases and forgets the handle. A closed handle sends no more callbacks, so the state
		// returns to disconnected here and a later connect can start; deviceAddress keeps its value.
		log("DISCONNECT: BluetootGatt close()");
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
		connectionState = STATE_DISCONNECTED;
	}

	public void disconnect() {
		log("DISCONNECT: BluetootGatt disconnect()");
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		// Asks the device to disconnect but keeps the handle, so a later connect with the same
		// address can reuse it; the cache refresh follows the disconnect request.
		bluetoothGatt.disconnect();
		refreshDeviceCache(bluetoothGatt);

	}

	public boolean isConnected(){
		return connectionState == STATE_CONNECTED;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Every unbind closes the GATT handle, so a later client must connect again to get a
		// handle.
		log("DISCONNECT: EdgeBLEService onUnBind() Called");

		// Release the GATT resources when the client unbinds.
		close();
		return super.onUnbind(intent);
	}

}
