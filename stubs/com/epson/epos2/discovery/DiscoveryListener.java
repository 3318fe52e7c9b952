// Stand-in for the Epson ePOS2 SDK's discovery callback: told of each printer found.
package com.epson.epos2.discovery;

public interface DiscoveryListener {
  void onDiscovery(DeviceInfo deviceInfo);
}
