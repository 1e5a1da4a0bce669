package com.ralmeza.edgelib;

/**
 * @Class EdgeDeviceDataPoint
 * 
 * data object for log entries
 * provides access to the timestamp and the value of a data point
 * 
 */
public class EdgeDeviceDataPoint {

	/***********
	 * stores the timestamp epoch
	 */
	private long timestampEpoch;
	/***********
	 * stores the data point value
	 */
	private float dataPointValue;

	/***********
	 * @param timestampEpoch
	 *            long timestampEpoch
	 * @param dataPointValue
	 *            float dataPointValue
	 * EdgeDeviceDataPoint is the constructor for storing a logged data point
	 */
	protected EdgeDeviceDataPoint(long timestampEpoch, float dataPointValue) {
		// The timestamp is stored as given; this class does not fix its unit.
		this.timestampEpoch = timestampEpoch;
		this.dataPointValue = dataPointValue;
	}


	/***********
	 *  @return float
	 * returns the floating point value of the data point value
	 * 
	 */
	public float getDataPointValue() {
		return dataPointValue;
	}


	/***********
	 *  @return long
	 * returns the timestamp epoch value
	 */

	public long getTimestampEpoch() {
		return timestampEpoch;
	}
}
