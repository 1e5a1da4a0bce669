/*
 * Holds one GPS fix (position, altitude, satellite count) for an EdgeDevice.
 */
package com.ralmeza.edgelib;

class GpsData
{
  double latitude, longitude;
  float altitude;
  int satellites;
  final EdgeDevice edgeDevice;

  GpsData(EdgeDevice edgeDevice)
  {
    this.edgeDevice = edgeDevice;
  }
}
