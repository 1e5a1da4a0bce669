/*
 * Receives LE scan results and passes each newly seen device whose name contains the scanner's
 * nameFilter to the static scan listener as a name and address pair. Duplicates are filtered
 * through the scanner's foundDevices list, which a new startScan clears.
 */
package com.ralmeza.edgelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class ScanCallback implements BluetoothAdapter.LeScanCallback
{
  final BluetoothScanner scanner;

  ScanCallback(BluetoothScanner scanner)
  {
    this.scanner = scanner;
  }

  public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
  {
    // If Edge BLE device has not been found
    if ((device.getName() != null) && device.getName().contains(scanner.nameFilter) && !scanner.foundDevices.contains(device))
    {
      // Recorded before the listener check, so later advertisements from the same device are
      // dropped even when no listener was set.
      scanner.foundDevices.add(device);
      String devName = device.getName();
      if (devName != null && devName.contains(scanner.nameFilter) && BluetoothScanner.scanListener != null)
      {
        String[] deviceInfo = new String[2];
        deviceInfo[0] = device.getName();
        deviceInfo[1] = device.getAddress();

        BluetoothScanner.scanListener.onDeviceFound(EdgeDeviceScanListener.EDGE_DEVICE_SCAN_EVENT, deviceInfo);
      }
    }
  }
}
