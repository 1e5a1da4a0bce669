package com.ralmeza.edgelib;

import java.util.Date;

/**
 * @Interface EdgeDeviceDataListener
 * 
 * Interface class that needs to be implemented by clients that need to listen to 
 * data events from the EdgeDevice
 * 
 */
public interface EdgeDeviceDataListener {

	/**************
	 * Sensor data types identifier
	 */
	static int BATTERY_SENSOR = 0;
	/**
	 * These values match the internal sensor type constants in EdgeDevice, so sensor types pass
	 * through unchanged.
	 */
	static int TEMPERATURE_SENSOR = 1;
	static int PRESSURE_SENSOR = 2;
	static int HUMIDITY_SENSOR = 3;
	static int AMBIENT_LIGHT_SENSOR = 4;
	static int PEAK_VIBRATION_SENSOR = 5;

	/**
	 * The last argument receives the isDataChange flag from EdgeDevice.
	 */
	void onEdgeDeviceSensorEvent(int sensorEventInfo,
	                EdgeDeviceDataPoint dataObject, boolean isHistoricData);

	void onEdgeDeviceSensorEvent(int sensorEventInfo, float dataValue,
	                boolean isHistoricData);

	void onEdgeDeviceBatteryEvent(float batteryLife, boolean isHistoricData);

	void onEdgeDeviceCellularStatusEvent(int rssi, int retries,
	                Date connectionDate, boolean isHistoricData);

	void onEdgeDeviceGPSEvent(double lat, double lon, float alt, int sats,
	                boolean isHistoricData);
}
