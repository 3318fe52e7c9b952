/*
 * Replays a calls file in Robolectric once the loopback printer and host service are up. Blank and
 * "#" lines are skipped. The first word of every other line picks the action: "listen" and "wait"
 * go to Dart, a known "@" word drives a Host method, and any other word becomes a Dart call. An
 * idle follows every line, and a longer one follows the last.
 */
package be.dalravia.easystore;

import host.LoopbackPrinter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -q -Pstart test -Dcalls=FILE. Starts the loopback printer device, launches
 * MainActivity and reads FILE a line each, printing one line per outcome (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    // Set before the printer or any service starts, so code that reads this property sees only the
    // loopback address.
    System.setProperty("epos2.discovery.hosts", "127.0.0.1");
    LoopbackPrinter.start();
    Dart dart = new Dart();
    Host host = new Host(dart);
    host.posService();
    List<String> calls = Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")));
    for (String line : calls) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      // The limit of 3 keeps spaces in the last word, so "a b c d" gives "a", "b" and "c d".
      String[] words = line.split("\\s+", 3);
      switch (words[0]) {
        case "listen":
          dart.listen(words[1]);
          break;
        case "wait":
          Dart.idle(Long.parseLong(words[1]));
          break;
        case "@account":
          host.account(words[1], words[2]);
          break;
        case "@pay-card":
          host.payCard(words[1]);
          break;
        case "@printer-cover":
          // Any word other than "open" reports the cover as closed.
          host.printerCover(words[1].equals("open"));
          break;
        case "@usb":
          host.usb(words[1]);
          break;
        case "@usb-grant":
          host.usbGrant();
          break;
        case "@nfc":
          host.nfc(words[1]);
          break;
        case "@ble":
          host.ble(words[1], Integer.parseInt(words[2]));
          break;
        case "@eid-card":
          // "@eid-card" is 9 characters long, so every word after it is passed, not just the first
          // two.
          host.eidCard(line.substring(9).trim().split("\\s+"));
          break;
        case "@eid-remove":
          host.eidRemove();
          break;
        case "@bt-bonded":
          host.btBonded(words[1], words[2]);
          break;
        case "@star-usb":
          host.starUsb(words[1], words[2]);
          break;
        case "@stop":
          host.stop();
          break;
        default:
          dart.call(words[0], words[1], words.length > 2 ? Dart.parse(words[2]) : null);
      }
      Dart.idle(20);
    }
    Dart.idle(500);
    LoopbackPrinter.stop();
  }
}
