package com.ralmeza.edgelib;

public interface ScanListener
{
  /**
   * The deviceCount argument is always 0 from the scanners shown here.
   */
  public void onDeviceFound(int deviceCount, String[] deviceInfo); // deviceInfo[0] == name; deviceInfo[1] == address
}
