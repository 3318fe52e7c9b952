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
    LoopbackPrinter.start();
    Dart dart = new Dart();
    Host host = new Host(dart);
    List<String> calls = Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")));
    for (String line : calls) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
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
