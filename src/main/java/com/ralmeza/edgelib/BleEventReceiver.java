package com.ralmeza.edgelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This is a broadcast receiver class for receiving BLE events on behalf of the 
 * associated EdgeDevice object.
 */
class BleEventReceiver extends BroadcastReceiver
{
  final EdgeDevice edgeDevice;

  BleEventReceiver(EdgeDevice edgeDevice)
  {
    this.edgeDevice = edgeDevice;
  }

  /**
   * Handles generic connection actions first, then any action present in the characteristic map;
   * both checks run for every intent, so one action can match both.
   */
  public void onReceive(Context context, Intent intent)
  {
    final String action = intent.getAction();

    // Process generic BLE events

    if (EdgeBLEService.ACTION_GATT_CONNECTED.equals(action))         // Device connected
    {
      edgeDevice.log("BLE: Connected ");
    }
    else if (EdgeBLEService.ACTION_GATT_DISCONNECTED.equals(action)) // Device disconnected
    {
      edgeDevice.log("BLE: Disconnected ");
      // Reports a failed connection with eventInfo 0; the virtual device reports a disconnect
      // event for an explicit disconnect.
      edgeDevice.sendConnectionEvent(EdgeDeviceConnectionListener.EDGE_CONNECTION_FAIL_EVENT, 0);
    }
    else if (EdgeBLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action))  // Services discovered
    {
      edgeDevice.log("BLE: service discovered ");

      // Connect the Edge service
      edgeDevice.connectEdgeService(0);
    }

    // Process Edge device-specific BLE events

    if (edgeDevice.bleCharacteristicMap.containsKey(action))
    {
      // Read next Edge characteristic, if any
      edgeDevice.readNextCharacteristic();

      edgeDevice.log("BLE: Edge Data Action: " + action);

      if (EdgeBLEService.ACTION_BATTERY_EVENT_AVAILABLE.equals(action))             // Battery event
      {
        // Raw integer is in hundredths, e.g. 4250 becomes 42.5; a missing extra gives 0. The
        // enabled flag defaults to true when absent.
        final float batteryValue = intent.getIntExtra(EdgeBLEService.EXTRA_PARAMETER_ONE, 0) * 0.01f;
        boolean enabled;
        if ((intent.getIntExtra(EdgeBLEService.EXTRA_SENSOR_ENABLED, 1)) == 1)
          enabled = true;
        else
          enabled = false;

        edgeDevice.sendEdgeDeviceBatteryEvent(batteryValue, enabled);
      }
      else if (EdgeBLEService.ACTION_TEMP_EVENT_AVAILABLE.equals(action))           // Temperature event
      {
        final float tempValue = intent.getIntExtra(EdgeBLEService.EXTRA_PARAMETER_ONE, 0) * 0.01f;
        boolean enabled;
        if ((intent.getIntExtra(EdgeBLEService.EXTRA_SENSOR_ENABLED, 1)) == 1)
          enabled = true;
        else
          enabled = false;

        // The sensor types match the order of the Edge3 sensor list.
        edgeDevice.sendEdgeDeviceSensorEvent(EdgeDevice.TEMPERATURE, tempValue, enabled);
      }
      else if (EdgeBLEService.ACTION_HUMIDITY_EVENT_AVAILABLE.equals(action))       // Humidity event
      {
        final float humValue = intent.getIntExtra(EdgeBLEService.EXTRA_PARAMETER_ONE, 0) * 0.01f;
        boolean enabled;
        if ((intent.getIntExtra(EdgeBLEService.EXTRA_SENSOR_ENABLED, 1)) == 1)
          enabled = true;
        else
          enabled = false;

        edgeDevice.sendEdgeDeviceSensorEvent(EdgeDevice.HUMIDITY, humValue, enabled);
      }
      else if (EdgeBLEService.ACTION_PRESSURE_EVENT_AVAILABLE.equals(action))       // Pressure event
      {
        final float presValue = intent.getIntExtra(EdgeBLEService.EXTRA_PARAMETER_ONE, 0) * 0.01f;
        boolean enabled;
        if ((intent.getIntExtra(EdgeBLEService.EXTRA_SENSOR_ENABLED, 1)) == 1)
          enabled = true;
        else
          enabled = false;

        edgeDevice.sendEdgeDeviceSensorEvent(EdgeDevice.PRESSURE, presValue, enabled);
      }
      else if (EdgeBLEService.ACTION_AMBIENT_LIGHT_EVENT_AVAILABLE.equals(action))  // Ambient light event
      {
        final float ambLiValue = intent.getIntExtra(EdgeBLEService.EXTRA_PARAMETER_ONE, 0) * 0.01f;
        boolean enabled;
        if ((intent.getIntExtra(EdgeBLEService.EXTRA_SENSOR_ENABLED, 1)) == 1)
          enabled = true;
        else
          enabled = false;

        edgeDevice.sendEdgeDeviceSensorEvent(EdgeDevice.AMBIENTLIGHT, ambLiValue, enabled);
      }
      else if (EdgeBLEService.ACTION_PEAK_VIB_EVENT_AVAILABLE.equals(action))       // Peak vibration event
      {
        // Peak vibration is scaled in tenths, not hundredths: 125 becomes 12.5.
        final float peakVib = intent.getIntExtra(EdgeBLEService.EXTRA_PARAMETER_ONE, 0) * 0.1f;
        boolean enabled;
        if ((intent.getIntExtra(EdgeBLEService.EXTRA_SENSOR_ENABLED, 1)) == 1)
          enabled = true;
        else
          enabled = false;

        edgeDevice.sendEdgeDeviceSensorEvent(EdgeDevice.PEAKVIBRATION, peakVib, enabled);
      }
      else if (EdgeBLEService.ACTION_GPS_LAT_EVENT_AVAILABLE.equals(action))        // GPS latitude event
      {
        final String data = intent.getStringExtra(EdgeBLEService.EXTRA_PARAMETER_ONE);
        // Latitude and longitude arrive as strings; a missing or non-numeric extra throws from
        // parseDouble and is not caught here.
        double latitude = Double.parseDouble(data);

        edgeDevice.log("BLE: Edge Action: GPS lat" + action + " : " + data);

        edgeDevice.gpsData.latitude = latitude;
        // Counts received GPS fields across events; the counter is never reset here, so after the
        // first full set every later satellites event sends again.
        edgeDevice.numGPSDataPoints++;
      }
      else if (EdgeBLEService.ACTION_GPS_LONG_EVENT_AVAILABLE.equals(action))       // GPS longitude event
      {
        final String data = intent.getStringExtra(EdgeBLEService.EXTRA_PARAMETER_ONE);
        double longitude = Double.parseDouble(data);

        edgeDevice.log("BLE: Edge Action: GPS long : " + data);

        edgeDevice.gpsData.longitude = longitude;
        edgeDevice.numGPSDataPoints++;
      }
      else if (EdgeBLEService.ACTION_GPS_ALT_EVENT_AVAILABLE.equals(action))    // GPS altitude event
      {
        final int data = intent.getIntExtra(EdgeBLEService.EXTRA_PARAMETER_ONE, 0);
        edgeDevice.log("BLE: Edge Action: GPS alt : " + data);

        edgeDevice.gpsData.altitude = data;
        edgeDevice.numGPSDataPoints++;
      }
      else if (EdgeBLEService.ACTION_GPS_SATS_EVENT_AVAILABLE.equals(action))   // GPS satellites event
      {
        boolean gpsOK;

        if ((intent.getIntExtra(EdgeBLEService.EXTRA_SENSOR_ENABLED, 1)) == 1)
          gpsOK = true;
        else
          gpsOK = false;

        final int data = intent.getIntExtra(EdgeBLEService.EXTRA_PARAMETER_ONE, 0);
        edgeDevice.log("BLE: Edge Action: GPS numSats : " + data + " : " + gpsOK);

        edgeDevice.gpsData.satellites = data;
        edgeDevice.numGPSDataPoints++;

        // Got the first 4 elements. Send the combined event
        if (edgeDevice.numGPSDataPoints >= 4) // if we have all 4 values
        {
          // Send the combined GPS event
          edgeDevice.sendEdgeDeviceGPSEvent(edgeDevice.gpsData.latitude, edgeDevice.gpsData.longitude,
            edgeDevice.gpsData.altitude, edgeDevice.gpsData.satellites, gpsOK);
        }
        else
          edgeDevice.log("BLE: GPS Position. Data missing.");
      }
      else if (EdgeBLEService.ACTION_CELL_RSSI_EVENT_AVAILABLE.equals(action))   // Cellular RSSI event
      {
        final int data = intent.getIntExtra(EdgeBLEService.EXTRA_PARAMETER_ONE, 0);
        edgeDevice.log("BLE: Edge Action: Cellular RSSI  : " + data);

        edgeDevice.cellularData.rssi = data;
        edgeDevice.numCellularDataPoints++;
      }
      else if (EdgeBLEService.ACTION_RETRY_ATTEMPT_EVENT_AVAILABLE.equals(action))   // Cellular retry attempts event
      {
        final int data = intent.getIntExtra(EdgeBLEService.EXTRA_PARAMETER_ONE, 0);
        edgeDevice.log("BLE: Edge Action: Cell num retries  : " + data);

        edgeDevice.cellularData.retryCount = data;
        // Cellular counter follows the same scheme as GPS: it only grows, and the timestamp event
        // acts as the trigger.
        edgeDevice.numCellularDataPoints++;
      }
      else if (EdgeBLEService.ACTION_CONNECTION_TIMESTAMP_EVENT_AVAILABLE.equals(action)) // Cellular connection time event
      {
        boolean reachable;

        if ((intent.getIntExtra(EdgeBLEService.EXTRA_SENSOR_ENABLED, 1)) == 1)
          reachable = true;
        else
          reachable = false;

        final String data = intent.getStringExtra(EdgeBLEService.EXTRA_PARAMETER_ONE);
        Date dateTime = null;

        try
        {
          // Parse the connection time. An all-zero string means no valid time is available,
          // in which case the connection time stays null.
          SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
          // A string of fourteen zeros means no time is available, and connectionTime stays null.
          // A null extra throws here and is caught by the generic handler.
          if (!data.equals("00000000000000")) // Only parse if a valid time is available
          {
            dateTime = f.parse(data);

            long dateAsLong = dateTime.getTime();
            // The parsed time is shifted forward by the zone offset at that instant, e.g. +3600000
            // ms for a UTC+1 zone.
            long timeDifference = TimeZone.getDefault().getOffset(dateAsLong); // Get the time zone offset in milliseconds
            dateAsLong += timeDifference; // Shift the parsed time by the local time zone offset
            dateTime = new Date(dateAsLong);

            edgeDevice.log("BLE: Edge Action: Cell date " + data + " : " + dateTime);
          }
        }
        catch (ParseException e)
        {
          e.printStackTrace();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        // Store the information locally
        edgeDevice.cellularData.connectionTime = dateTime;
        edgeDevice.numCellularDataPoints++;

        // Got the first 3 elements. Send the combined event
        if (edgeDevice.numCellularDataPoints >= 3)
        {
          // Send the combined cellular info event
          edgeDevice.sendEdgeDeviceCellularInfoEvent((int) edgeDevice.cellularData.rssi, edgeDevice.cellularData.retryCount,
            edgeDevice.cellularData.connectionTime, reachable);
        }
        else
          edgeDevice.log("BLE: Cellular updates. Data missing in current read pass.");
      }
    }
  }
}
