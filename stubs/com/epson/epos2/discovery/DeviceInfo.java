// Stand-in for the Epson ePOS2 SDK's found-device record.
package com.epson.epos2.discovery;

public class DeviceInfo {
  public String deviceName;
  public String ipAddress;
  /** Not learnt over TCP. */
  public String macAddress = "";
}
