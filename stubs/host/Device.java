// Stand-in for the device world's display: each stand-in device (printer, reader LCD, terminal) shows
// what it receives here, as a line that starts with "device ".
package host;

import java.util.ArrayList;
import java.util.List;

public final class Device {
  private static final List<String> lines = new ArrayList<>();

  private Device() {}

  public static synchronized void out(String line) {
    lines.add(line);
    System.out.println("device " + line);
  }

  /** What the devices showed since the last clear. */
  public static synchronized List<String> lines() {
    return new ArrayList<>(lines);
  }

  public static synchronized void clear() {
    lines.clear();
  }
}
