// Stand-in for the Bixolon config utility's BLE search: finds no printers.
package com.bxl.config.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import java.util.HashSet;
import java.util.Set;

public class BXLBluetoothLE {
  public static void setBLEDeviceSearchOption(int scanTime, float rssi) {}

  public static Set<BluetoothDevice> getBLEPrinters(Context context, int option) {
    return new HashSet<>();
  }
}
