/*
 * Reports the two fixed virtual devices to the static scan listener, one every two seconds on a
 * background thread, stopping early once the scanner's scanning flag clears. Their addresses are
 * the ones VirtualEdgeDevice.connect switches on.
 */
package com.ralmeza.edgelib;

class VirtualScanTask implements Runnable
{
  final VirtualBluetoothScanner scanner;

  VirtualScanTask(VirtualBluetoothScanner scanner)
  {
    this.scanner = scanner;
  }

  public void start()
  {
    Thread thread = new Thread(this);
    thread.start();
  }

  public void run()
  {
    String[][] devices = {{"Virtual Edge 3", "00000000001"}, {"Virtual Edge 4", "00000000002"}};

    int i = 0;

    try
    {
      while ((i < devices.length) & scanner.scanning)
      {
        // The sleep precedes each report, so the first device appears after two seconds, and a
        // stop during the sleep still lets that device be reported.
        Thread.sleep(2000);

        if (BluetoothScanner.scanListener != null)
        {
          String[] deviceInfo = new String[2];
          deviceInfo[0] = devices[i][0];
          deviceInfo[1] = devices[i][1];

          BluetoothScanner.scanListener.onDeviceFound(EdgeDeviceScanListener.EDGE_DEVICE_SCAN_EVENT, deviceInfo);

        }
        i++;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
