package com.ralmeza.edgelib;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

/**
 * @Class EdgeDevice
 * 
 * the base class for providing an interface to remotely manage a Ralmeza Edge device
 * manages all low level interfaces including bluetooth service
 */
public class EdgeDevice {
	/**
	 * Log tag is the simple class name, so subclasses created by createEdgeDevice still log under
	 * this class's name.
	 */
	final String TAG = EdgeDevice.class.getSimpleName();
	boolean showLogs = false;
	private boolean mConnected = false;
	private boolean mDisconnecting = false;
	EdgeBLEService mBluetoothLeService;
	String mDeviceAddress;
	private String mDeviceName;

	/* the edge characteristics to read and the queue of pending reads */
	List edgeCharacteristics = new ArrayList();
	List edgeReadCharQueue = new ArrayList();
	/**
	 * Counts how many times a read round has been postponed because the previous round's queue was
	 * not yet empty; reset when a new round starts.
	 */
	int delayCounter = 0;

	/* Hash map to map a broadcast action to the type
	 * of sensor data it refers to */
	HashMap bleCharacteristicMap = new HashMap();

	/* 
	 * Vector of connectionEvent Listeners
	 */
	protected Vector connectionListeners = new Vector();

	/*
	 * Vector of dataEventListeners
	 */
	protected Vector dataEventListeners = new Vector();

	/* list of device scan listeners
	 * the List is static
	 */
	protected static Vector scanListeners = new Vector();

	/*************
	 * sensor types and associated identifier (to be used internally)
	 */
	protected static final int BATTERY = 0;
	protected static final int TEMPERATURE = 1;
	protected static final int PRESSURE = 2;
	protected static final int HUMIDITY = 3;
	protected static final int AMBIENTLIGHT = 4;
	protected static final int PEAKVIBRATION = 5;
	protected static final int LATITUDE = 6;
	protected static final int LONGITUDE = 7;
	protected static final int ALTITUDE = 8;
	protected static final int SATELLITES = 9;
	protected static final int RSSI = 10;
	protected static final int RETRIES = 11;
	protected static final int CONNECTIONDATE = 12;
	protected static final int CONNECTIONTIME = 13;

	boolean serviceConnected = false;
	boolean connectQueued = false;
	volatile boolean edgeReadCharacteristics = false;

	/*********
	 * The gps data instance
	 */
	GpsData gpsData = new GpsData(this);
	/* Total number of datapoints for GPS location */
	int numGPSDataPoints = 0;


	/***
	 * The cellular log data instance
	 */
	CellularData cellularData = new CellularData(this);
	/* Total number of Cellular datapoints */
	int numCellularDataPoints = 0;

	/* whether createEdgeDevice creates a virtual or a real edge device */
	private static boolean isVirtual = true;
	private static BluetoothScanner scanManager = null;

	/* holds the list of all sensors available */
	private ArrayList availableSensors = new ArrayList();
	/* holds the details about the edge device */
	private EdgeDeviceDetails deviceDetails = new EdgeDeviceDetails("N/A", "N/A", "N/A", "N/A");

	/*current application object in use */
	private Application application;

	/***********
	 * The android broadcast receiver for handling bluetooth events
	 */
	private final BroadcastReceiver mBluetoothBroadcastReceiver = new BleEventReceiver(this);

	/**********
	 * The EdgeDevice protected constructor
	 */
	protected EdgeDevice(Application application) {
		this.application = application;
		initialise();
	}

	/**
	 * Returns the last service whose UUID equals EDGE_SERVICE_UUID, or null when the list is null,
	 * empty or has no match.
	 */
	private BluetoothGattService checkEdgeServiceExists(final List gattServices) {
		BluetoothGattService edgeService = null;

		if (gattServices != null) {
			for (BluetoothGattService gattService : (List<BluetoothGattService>) gattServices) {
				if (EdgeBLEService.EDGE_SERVICE_UUID.compareTo(gattService.getUuid()) != 0) {
					continue;
				}

				/* found edge service */
				edgeService = gattService;
			}
		}

		return edgeService;
	}

	/**
	 * count is the number of attempts already made: 0 and 1 schedule a retry one second later, 2
	 * gives up, so at most three lookups are done.
	 */
	final void connectEdgeService(int count) {
		BluetoothGattService edgeService = checkEdgeServiceExists(mBluetoothLeService
		                                                          .getServices());

		if (edgeService != null) {
			/* found the edge service */
			sendConnectionEvent(
			                EdgeDeviceConnectionListener.EDGE_CONNECTION_SUCCESS_EVENT,
			                EdgeDeviceConnectionListener.EDGE_CONNECTION_SUCCESS_EVENT);

			/* start reading and posting data values */
			log("BLE: connectEdgeService:" + this);
			startReadingEdgeCharacteristics(edgeService);
		} else {
			if (count < 2) {
				/* reattempt */
				log("Edge service not found. Attempts " + (count + 1));
				Timer timer = new Timer();
				ReconnectTask reconnectTask = new ReconnectTask(this, count);
				timer.schedule(reconnectTask, 1000);
			}
			else {
				/* stop attempting and disconnect */
				log("Edge service not found. Max Retries (3). Disconnecting.");
				if (mBluetoothLeService != null) {
					// Set before disconnect so the disconnect that follows can be told apart from
					// a link lost on its own.
					mDisconnecting = true;
					mBluetoothLeService.disconnect();
				}

				// The failure event is delayed one second so it reaches listeners after the
				// disconnect has been issued.
				Timer timeoutTimer = new Timer();
				DisconnectTask timeoutStopTask = new DisconnectTask(this);
				timeoutTimer.schedule(timeoutStopTask, 1000);
			}
		}
	}

	/**
	 * Which subclass is built depends on the static mode at call time; it defaults to virtual
	 * until setVirtualMode(false) is called.
	 */
	public static EdgeDevice createEdgeDevice(Application application) {
		EdgeDevice edgeDevice = null;

		if (isVirtual) {
			edgeDevice = new VirtualEdgeDevice(application);
		} else {
			edgeDevice = new EdgeDevice(application);
		}

		return edgeDevice;
	}

	/**
	 * Appends, in service order, every characteristic before the write characteristic; that one
	 * and any after it are never read.
	 */
	private void getEdgeCharacteristics(BluetoothGattService edgeService) {
		/* get all the edge characteristics */
		for (BluetoothGattCharacteristic edgeChar : edgeService.getCharacteristics()) {
			log("BLE: Adding edge Characteristic:"
			    + edgeChar.getUuid().toString());

			/* stop at the write characteristic */
			if (EdgeBLEService.WRITE_CHARACTERISTIC_UUID.compareTo(edgeChar.getUuid()) == 0) {
				break;
			}

			edgeCharacteristics.add(edgeChar);
		}
	}

	/**
	 * Lazily creates one scanner shared by all devices; the virtual flag is read only on first
	 * creation, so later mode changes do not affect it.
	 */
	private static BluetoothScanner getScanManager(Application application) {
		if (scanManager == null) {
			scanManager = BluetoothScanner.create(application, isVirtual);
			BluetoothScanner.setScanListener(new ScanEventRelay());
		}

		return scanManager;
	}

	private void initBLECharacteristicMap() {
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_BATTERY_EVENT_AVAILABLE,
		                EdgeDevice.BATTERY);
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_CELL_RSSI_EVENT_AVAILABLE,
		                EdgeDevice.RSSI);
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_RETRY_ATTEMPT_EVENT_AVAILABLE,
		                EdgeDevice.RETRIES);
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_CONNECTION_TIMESTAMP_EVENT_AVAILABLE,
		                EdgeDevice.CONNECTIONDATE);
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_GPS_LAT_EVENT_AVAILABLE,
		                EdgeDevice.LATITUDE);
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_GPS_LONG_EVENT_AVAILABLE,
		                EdgeDevice.LONGITUDE);
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_GPS_ALT_EVENT_AVAILABLE,
		                EdgeDevice.ALTITUDE);
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_GPS_SATS_EVENT_AVAILABLE,
		                EdgeDevice.SATELLITES);
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_TEMP_EVENT_AVAILABLE,
		                EdgeDevice.TEMPERATURE);
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_HUMIDITY_EVENT_AVAILABLE,
		                EdgeDevice.HUMIDITY);
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_PRESSURE_EVENT_AVAILABLE,
		                EdgeDevice.PRESSURE);
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_PEAK_VIB_EVENT_AVAILABLE,
		                EdgeDevice.PEAKVIBRATION);
		bleCharacteristicMap.put(
		                EdgeBLEService.ACTION_AMBIENT_LIGHT_EVENT_AVAILABLE,
		                EdgeDevice.AMBIENTLIGHT);

	}

	final void log(String msg) {
		if (showLogs) {
			Log.i(TAG, msg);
		}
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// Registers every action the BLE service can broadcast, so the receiver sees all GATT
		// updates.
		for (String action : (List<String>) EdgeBLEService.BROADCAST_ACTIONS) {
			intentFilter.addAction(action);
		}

		return intentFilter;
	}

	/**
	 * One read round: if the previous round's queue is still non-empty, retry in two seconds;
	 * after more than three postponements the queue is dropped and a fresh round starts.
	 */
	final void readEdgeGattCharacteristics() {

		/* a previous read round is still pending */
		if (!edgeReadCharQueue.isEmpty()) {
			if (delayCounter > 3) {
				/* clear out the queue */
				log("BLE Edge: Too long read delay. Clearing list");
				edgeReadCharQueue.clear();
			} else {
				/* we will wait for read callback of whats ongoing */
				Timer timer = new Timer();
				ReadDelayTask readDelayTask = new ReadDelayTask(this);
				timer.schedule(readDelayTask, 2000);

				return;
			}
		}

		// Counters are reset only when a round actually starts, not when it is postponed.
		delayCounter = 0;

		/* initialize data points */
		numCellularDataPoints = 0;
		numGPSDataPoints = 0;

		/* read elements from edgeCharacteristics */
		Iterator iterator = edgeCharacteristics.iterator();
		BluetoothGattCharacteristic edgeCharacteristic = null;
		while (iterator.hasNext()) {
			edgeCharacteristic = (BluetoothGattCharacteristic)iterator.next();
			edgeReadCharQueue.add(edgeCharacteristic);
		}

		// Only the first read is issued here; the rest are read one at a time as each read
		// completes, since a GATT link handles one request at a time.
		readNextCharacteristic();
	}

	/**
	 * Pops the head of the queue and requests its read; does nothing when the service is gone or
	 * the queue is empty.
	 */
	final void readNextCharacteristic() {
		if (mBluetoothLeService != null) {
			BluetoothGattCharacteristic edgeCharacteristic = null;
			log("BLE: Edge characteristics read list size:"
			    + edgeReadCharQueue.size());

			if (!edgeReadCharQueue.isEmpty()) {
				edgeCharacteristic = (BluetoothGattCharacteristic)edgeReadCharQueue
				                .get(0);
				edgeReadCharQueue.remove(0);

				final int charaProp = edgeCharacteristic.getProperties();
				// A characteristic without the read property is skipped, so the round goes on with
				// the next one.
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
					log("BLE: Edge characteristic read :"
					    + edgeCharacteristic.getUuid());
					mBluetoothLeService.readCharacteristic(edgeCharacteristic);
				} else {
					readNextCharacteristic();
				}
			}
		}
	}

	public static void registerScanEventListener(EdgeDeviceScanListener scanListener) {
		scanListeners.add(scanListener);
	}

	/**
	 * args must hold at least two elements, as the log line reads args[0] and args[1].
	 */
	protected static void sendScanEvent(int eventCode,
	                String[] args) {
		/* we inform all listeners in the vector */
		Log.i("EDGE LIB", "EDGE: Device found" + args[0] + ":" + args[1]);

		int size = scanListeners.size();

		if (size != 0) {
			for (int i = 0; i < size; i++)
				((EdgeDeviceScanListener)scanListeners.get(i))
				                .onEdgeDeviceScanEvent(eventCode, args);
		}
	}

	public static void setVirtualMode(boolean isVirtual) {
		EdgeDevice.isVirtual = isVirtual;
	}

	/**
	 * The guard relies on edgeReadCharacteristics, which is set here before the read thread starts,
	 * so a disconnect that comes before the thread runs still stops it.
	 */
	private void startReadingEdgeCharacteristics(BluetoothGattService edgeService) {
		log("BLE: startReadingEdgeCharacteristics:" + edgeService);

		/* start only if not already reading */
		if (edgeService != null && !edgeReadCharacteristics) {
			/* form an array of edge chars */
			getEdgeCharacteristics(edgeService);

			/* start background thread to read these periodically */
			CharacteristicReadThread charReadThread = new CharacteristicReadThread(this);
			edgeReadCharacteristics = true;
			charReadThread.start();

		}
	}

	public static void startScan(Application application) {
		EdgeDevice.getScanManager(application).startScan();
	}

	public static void stopScan() {
		if (scanManager != null) {
			EdgeDevice.scanManager.stopScan();
		}
	}

	public static void unRegisterScanEventListener(EdgeDeviceScanListener scanListener) {
		scanListeners.remove(scanListener);
	}

	/**
	 * unloads the Edge device from memory
	 */
	public void close() {
		// One exception aborts the remaining steps, so a failed unbind leaves the service and the
		// receiver in place.
		try {
			log("EdgeDevice close()");
			application.unbindService(serviceConnection);
			// Null while the service is not bound yet.
			if (mBluetoothLeService != null)
				mBluetoothLeService.close();
			mBluetoothLeService = null;

			application.unregisterReceiver(mBluetoothBroadcastReceiver);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/*******
	 * Function to be called for connecting the edge device with address
	 */
	public void connect(String deviceAddress) {
		log("Edge Device connect() call");

		/****
		 * if we are already connected no need to call connect
		 */
		if (mBluetoothLeService != null && !mBluetoothLeService.isDisconnected()) {
			Log.w(TAG,
			                "Edge Device connect() call : isdisconnected:");
			return;
		}

		if (mBluetoothLeService != null && deviceAddress != null) {
			if (!mBluetoothLeService.connect(deviceAddress)) {
				sendConnectionEvent(
				                EdgeDeviceConnectionListener.EDGE_CONNECTION_FAIL_EVENT,
				                0);
			}
		} else {
			/* during service binding we attempt connect */
			if (!serviceConnected) {
				connectQueued = true;
			} else {
				sendConnectionEvent(
				                EdgeDeviceConnectionListener.EDGE_CONNECTION_FAIL_EVENT,
				                0);
			}
		}

		/* store the device address */
		mDeviceAddress = new String(deviceAddress);
	}

	/*****
	 * function to be called for disconnecting the edge device
	 */
	public void disconnect() {
		// Clearing the flag makes the read thread leave its loop after its current sleep.
		edgeReadCharacteristics = false;
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (mBluetoothLeService != null) {
				close();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * getAvailableSensors function returns the list of available sensors
	 * 
	 * @return ArrayList
	 * 
	 */
	public ArrayList getAvailableSensors() {
		return availableSensors;
	}

	/**
	 * getDeviceDetails function returns the device details as an object
	 * 
	 * @return EdgeDeviceDetails
	 * 
	 */
	public EdgeDeviceDetails getDeviceDetails() {
		return deviceDetails;
	}

	/**
	 * getEdgeDeviceFirmwareVersion function allows getting the firmware version on Edge Device
	 * 
	 * @return String, the firmware version
	 */
	public String getEdgeDeviceFirmwareVersion() {

		return deviceDetails.getDeviceFirmwareVersion();
	}

	/**
	 * getEdgeDeviceModel function allows getting the Edge Device Name (model)
	 * 
	 * @return String, the Edge Device Name (model)
	 */

	public String getEdgeDeviceModel() {

		// Yields "na" instead of null when the type is unset.
		return (deviceDetails.getDeviceType() == null ? "na" : deviceDetails.getDeviceType());
	}

	/**
	 * getEdgelibApiBuildNumber function allows retrieving the latest build number
	 * 
	 * @return Latest build number of the current API
	 */
	public int getEdgelibApiBuildNumber() {

		return 1;
	}

	/**
	 * getEdgelibApiVersionName function returns the Edgelib api version name
	 * 
	 * @return current edge lib API version name
	 */

	public String getEdgelibApiVersionName() {

		return "1.1.0";
	}

	/**
	 * getNDataPoints function is meant to return the data points for the given
	 * sensor and period; it currently returns an empty list
	 * 
	 * @param sensorType : type of sensor
	 * @params timePeriod : period
	 * @return ArrayList<EdgeDeviceDataPoint>
	 * 
	 */
	public ArrayList getNDataPoints(int sensorType, int... timePeriod) {
		/* TODO: return an ArrayList of EdgeDeviceDataPoint containing
		 * list of all data points for the given timePeriod and sensor
		 */
		ArrayList nDataPoints = new ArrayList();

		return nDataPoints;
	}

	/**********
	 * function to initialize the edge device object
	 */
	protected void initialise() {

		// The map must be filled before the receiver is registered, since incoming broadcasts are
		// resolved through it.
		initBLECharacteristicMap();

		Intent gattServiceIntent = new Intent(application,
		                EdgeBLEService.class);
		application.bindService(gattServiceIntent, serviceConnection,
		                Context.BIND_AUTO_CREATE);

		application.registerReceiver(mBluetoothBroadcastReceiver,
		                makeGattUpdateIntentFilter());
	}

	public boolean isConnected() {
		if (mBluetoothLeService != null) {
			return mBluetoothLeService.isConnected();
		}
		return false;
	}

	/**
	 * registerConnectionEventListener function allows registering for connection events
	 * take an argument - the object that has defined a function with the prototype
	 * onEdgeDeviceConnectionEvent(int connectionEventCode, int eventInfo)
	 */
	public void registerConnectionEventListener(EdgeDeviceConnectionListener connectionEventListener) {
		connectionListeners.add(connectionEventListener);
	}

	public void registerDataListener(EdgeDeviceDataListener dataListener) {
		dataEventListeners.add(dataListener);
	}

	/**********
	 * broadcast connection event
	 */
	protected void sendConnectionEvent(int connectionEventCode,
	                int eventInfo) {
		/* we inform all listeners in the vector */
		int size = connectionListeners.size();

		// Listeners are called in registration order on the calling thread; the size is taken
		// once, so a listener removed during dispatch can cause an index error.
		if (size != 0) {
			for (int i = 0; i < size; i++)
				((EdgeDeviceConnectionListener)connectionListeners.get(i))
				                .onEdgeDeviceConnectionEvent(connectionEventCode, eventInfo);
		}

	}

	/*******
	 * dispatch Battery event
	 */
	protected void sendEdgeDeviceBatteryEvent(float batteryLife,
	                boolean isDataChange) {

		log("BLE: sendEdgeDeviceBatteryEvent " + batteryLife);

		/* we inform all listeners in the vector */
		int size = dataEventListeners.size();

		for (int i = 0; i < size; i++) {
			((EdgeDeviceDataListener)dataEventListeners.get(i))
			                .onEdgeDeviceBatteryEvent(batteryLife, isDataChange);
		}
	}

	/********
	 * dispatch Cellular Status Event
	 */
	protected void sendEdgeDeviceCellularInfoEvent(int rssi, int retries,
	                Date connectionDate, boolean isDataChange) {
		/* we inform all listeners in the vector */
		int size = dataEventListeners.size();

		for (int i = 0; i < size; i++) {
			((EdgeDeviceDataListener)dataEventListeners.get(i))
			                .onEdgeDeviceCellularStatusEvent(rssi, retries, connectionDate, isDataChange);
		}
	}

	/*********
	 * dispatch GPS Event
	 */
	protected void sendEdgeDeviceGPSEvent(double lat, double lon, float alt,
	                int sats, boolean isDataChange) {
		/* we inform all listeners in the vector */
		int size = dataEventListeners.size();

		for (int i = 0; i < size; i++) {
			((EdgeDeviceDataListener)dataEventListeners.get(i))
			                .onEdgeDeviceGPSEvent(lat, lon, alt, sats,
			                                isDataChange);
		}
	}


	protected void sendEdgeDeviceSensorEvent(int sensorType, float sensorValue,
	                boolean isDataChange) {
		log("BLE: sendEdgeDeviceSensorEvent " + sensorType + " : " + sensorValue);

		/* we inform all listeners in the vector */
		int size = dataEventListeners.size();

		for (int i = 0; i < size; i++) {
			((EdgeDeviceDataListener)dataEventListeners.get(i))
			                .onEdgeDeviceSensorEvent(sensorType, sensorValue, isDataChange);
		}
	}

	protected void sendEdgeDeviceSensorEvent(int sensorType,
	                EdgeDeviceDataPoint dataPoint, boolean isDataChange) {
		log("BLE: sendEdgeDeviceSensorEvent " + sensorType + " : " + dataPoint.getDataPointValue());

		/* we inform all listeners in the vector */
		int size = dataEventListeners.size();

		for (int i = 0; i < size; i++) {
			((EdgeDeviceDataListener)dataEventListeners.get(i))
			                .onEdgeDeviceSensorEvent(sensorType, dataPoint, isDataChange);
		}
	}

	/***********
	 * @param connectionEventListener
	 *            - object implementing EdgeDeviceConnectionListener interface
	 * 
	 * unRegisterConnectionEventListener function de-registers the connectionEventListener
	 */
	public void unRegisterConnectionEventListener(EdgeDeviceConnectionListener connectionEventListener) {
		connectionListeners.remove(connectionEventListener);
	}

	public void unRegisterDataListener(EdgeDeviceDataListener dataListener) {
		dataEventListeners.remove(dataListener);
	}

	/*
	 * Defines callbacks for service binding, passed to bindService().
	 */
	private final ServiceConnection serviceConnection = new EdgeServiceConnection(this);
}
