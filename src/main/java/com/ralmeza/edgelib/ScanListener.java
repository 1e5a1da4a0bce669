package com.ralmeza.edgelib;

public interface ScanListener
{
  /**
   * The scanners report each device they find with the event type EDGE_DEVICE_SCAN_EVENT.
   */
  public void onDeviceFound(int eventType, String[] deviceInfo); // deviceInfo[0] == name; deviceInfo[1] == address
}
