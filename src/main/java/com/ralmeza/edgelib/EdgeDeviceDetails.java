package com.ralmeza.edgelib;

/**
 * @Class EdgeDeviceDetails
 * 
 * class for holding device specific information of the edge device
 */
public class EdgeDeviceDetails {
	
	/* Device serial number */
	private String serialNumber;
	
	/* Device type */
	private String deviceType;
	
	/* Device sub type */
	private String deviceSubType;
	
	/* Device firmware version string */
	private String deviceFirmwareVersion;
	
	/**
	 * The default details instance uses "N/A" for every field, so callers see that text rather
	 * than null before real details arrive.
	 */
	EdgeDeviceDetails(String serialNumber, String deviceType, String deviceSubType,
			String deviceFirmwareVersion) {
		
		this.serialNumber = serialNumber;
		this.deviceType = deviceType;
		this.deviceSubType = deviceSubType;
		this.deviceFirmwareVersion = deviceFirmwareVersion;
	}	

	/**
	 * function to get the firmware version
	 * 
	 * @return String 
	 */
	public String getDeviceFirmwareVersion() {
		return deviceFirmwareVersion;
	}

	/**
	 * function to get the device sub type
	 * 
	 * @return String
	 */
	public String getDeviceSubType() {
		return deviceSubType;
	}

	/**
	 * function to get the device type
	 * 
	 * @return String
	 */
	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * function to get the serial number
	 * 
	 * @return String
	 */
	public String getSerialNumber() {
		return serialNumber;
	}
}
