package com.ralmeza.edgelib;

/**
 * @Class EdgeSensorInfo
 * 
 * class for holding the description of one sensor of the edge device
 */
public class EdgeSensorInfo {

	/* Sensor name */
	private String name;

	/* Format pattern for the sensor's readings, e.g. "%.2f" */
	private String scale;

	/* Units shown after a reading */
	private String units;

	/* Sensor identifier, also its index in the device's sensor list */
	private int id;

	EdgeSensorInfo(String name, String scale, String units, int id) {

		this.name = name;
		this.scale = scale;
		this.units = units;
		this.id = id;
	}

	/**
	 * function to get the sensor name
	 * 
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * function to get the format pattern of the readings
	 * 
	 * @return String
	 */
	public String getScale() {
		return scale;
	}

	/**
	 * function to get the units
	 * 
	 * @return String
	 */
	public String getUnits() {
		return units;
	}

	/**
	 * function to get the sensor identifier
	 * 
	 * @return int
	 */
	public int getId() {
		return id;
	}
}
