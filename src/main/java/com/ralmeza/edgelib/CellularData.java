package com.ralmeza.edgelib;

import java.util.Date;

/**
 * Class to store local cellular data.
 */
class CellularData
{
  /**
   * One pass holds rssi, connection time and retry count.
   */
  float rssi;
  Date connectionTime;
  int retryCount;
  final EdgeDevice edgeDevice;

  CellularData(EdgeDevice edgeDevice)
  {
    this.edgeDevice = edgeDevice;
  }
}
