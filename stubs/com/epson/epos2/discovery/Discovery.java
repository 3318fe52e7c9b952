// Stand-in for the Epson ePOS2 SDK's Discovery: no broadcast; probes the hosts in the system property
// "epos2.discovery.hosts" (comma-separated host[:port], port 9100 unless given) with ESC/POS DLE EOT 1
// and reports each that answers, while running.
package com.epson.epos2.discovery;

import android.content.Context;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Discovery {
  public static final int PORTTYPE_ALL = 0;
  public static final int PORTTYPE_TCP = 1;
  public static final int PORTTYPE_BLUETOOTH = 2;
  public static final int PORTTYPE_USB = 3;

  private static volatile DiscoveryListener running;

  public static void start(Context context, FilterOption filter, DiscoveryListener listener) {
    running = listener;
    if (filter.portType != PORTTYPE_ALL && filter.portType != PORTTYPE_TCP) {
      return;
    }
    for (String host : System.getProperty("epos2.discovery.hosts", "").split(",")) {
      if (!host.isBlank()) {
        new Thread(() -> probe(host.trim().split(":"), listener), "epos2-discovery").start();
      }
    }
  }

  private static void probe(String[] host, DiscoveryListener listener) {
    try (Socket s = new Socket()) {
      s.connect(new InetSocketAddress(host[0], host.length > 1 ? Integer.parseInt(host[1]) : 9100), 2000);
      s.setSoTimeout(2000);
      s.getOutputStream().write(new byte[] {0x10, 0x04, 1});
      if (s.getInputStream().read() >= 0 && running == listener) {
        DeviceInfo info = new DeviceInfo();
        info.ipAddress = s.getInetAddress().getHostAddress();
        info.deviceName = s.getInetAddress().getHostName();
        listener.onDiscovery(info);
      }
    } catch (IOException none) {
      // no printer answers there
    }
  }

  public static void stop() {
    running = null;
  }
}
