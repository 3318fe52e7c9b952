/*
 * Drives the Epson path of the "flutter_easy_printer" channel end to end against a loopback
 * printer that is started before each test and stopped after it. It also checks the status-text,
 * code-page and series helpers directly. Each channel call wraps the shared EPSON members and any
 * extra members into one JSON object. Device collects what the loopback printer receives and is
 * cleared in setUp, so every test starts from an empty log.
 */
package be.dalravia.flutter_easy_printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.dalravia.easystore.Dart;
import be.dalravia.easystore.Host;
import be.dalravia.flutter_easy_printer.manufacturers.epson.UtilsKt;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import host.Device;
import host.LoopbackPrinter;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpsonPrinterTest {
  /**
   * These are JSON members without braces. reply wraps them, so any extra arguments passed to
   * reply must start with a comma, as in printSendsEscPos.
   */
  private static final String EPSON =
      "\"manufacturer\":\"epson\",\"series\":\"TM_T88\",\"type\":\"LAN\",\"ip_address\":\"127.0.0.1\"";
  private Dart dart;

  @Before
  public void setUp() throws Exception {
    LoopbackPrinter.start();
    Device.clear();
    dart = new Dart();
  }

  @After
  public void tearDown() throws Exception {
    LoopbackPrinter.stop();
  }

  private Object reply(String method, String arguments) throws Exception {
    return dart.reply("flutter_easy_printer", method, Dart.parse("{" + EPSON + arguments + "}"));
  }

  /**
   * Counts live threads named "loopback-printer-session". Comparing the count before and after a
   * call shows whether the call left such a thread running.
   */
  private static long sessions() {
    return Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.isAlive() && t.getName().equals("loopback-printer-session")).count();
  }

  @Test
  public void connectAndCheckStatusReportTheState() throws Exception {
    // The baseline is taken before the call, so the check below holds whatever other threads
    // already run.
    long open = sessions();
    Map<?, ?> status = (Map<?, ?>) reply("checkStatus", "");
    // The wait gives the session thread time to end. After it, no more such threads may be alive
    // than before checkStatus.
    Dart.idle(300);
    assertTrue(sessions() <= open);
    assertEquals(true, status.get("is_success"));
    assertEquals(false, status.get("offline"));
    assertEquals("", status.get("error_message"));
    // connect must return exactly the same map as checkStatus.
    assertEquals(status, reply("connect", ""));
    assertEquals("reply flutter_easy_printer disconnect: null",
        dart.call("flutter_easy_printer", "disconnect", Dart.parse("{" + EPSON + "}")));
    // With the loopback printer stopped, connect fails with is_success false and only an error
    // message.
    LoopbackPrinter.stop();
    assertEquals(Dart.parse("{\"is_success\":false,\"error_message\":\"Can not connect to the printer.\"}"),
        reply("connect", ""));
  }

  @Test
  public void printSendsEscPos() throws Exception {
    // US-ASCII has no é, so the encoded text carries '?' in its place, as the start of the
    // expected bytes shows.
    Map<?, ?> status = (Map<?, ?>) reply("print", ",\"printCommands\":[{\"appendEncoding\":\"US-ASCII\"},"
        + "{\"appendText\":\"Caf\u00e9\\n\"},{\"appendAlignment\":\"Center\"},{\"appendEmphasis\":true},"
        + "{\"appendBarcode\":\"12345\",\"symbology\":\"Code128\",\"width\":\"Mode2\",\"height\":40,\"hri\":true},"
        + "{\"appendQrcode\":\"hello\",\"model\":2,\"size\":\"Mode4\",\"level\":\"M\"},"
        + "{\"appendCutPaper\":\"FullCutWithFeed\"},{\"openCashDrawer\":\"No1\"}]");
    assertEquals(true, status.get("is_success"));
    Dart.idle(300);
    // These are the expected bytes as Device logs them, with non-printable ones shown as two hex
    // digits in angle brackets. The whole command list must arrive as one contiguous run inside a
    // single logged line.
    String sent = "Caf?<0A><1B>a<01><1D>B<00><1B>-<00><1B>E<01><1B>r<00>"
        + "<1D>H<01><1D>f<00><1D>w<03><1D>h(<1D>kI<07>{B12345"
        + "<1B>a<01><1D>(k<04><00>1A2<00><1D>(k<03><00>1C<04><1D>(k<03><00>1E1<1D>(k<08><00>1P0hello"
        + "<1D>(k<03><00>1Q0<1D>VB<00><1B>p<00>22";
    assertTrue(Device.lines().toString(), Device.lines().stream().anyMatch(l -> l.contains(sent)));
    // An empty command list is not an error: is_success stays true and an info message is added.
    Map<?, ?> none = (Map<?, ?>) reply("print", ",\"printCommands\":[]");
    assertEquals("No data to print", none.get("info_message"));
    assertEquals(true, none.get("is_success"));
  }

  @Test
  public void portDiscoveryFindsTheLoopbackPrinter() throws Exception {
    // Limits the discovery scan to the loopback address, so exactly one printer is found.
    System.setProperty("epos2.discovery.hosts", "127.0.0.1");
    List<?> found = (List<?>) reply("portDiscovery", "");
    assertEquals(1, found.size());
    Map<?, ?> printer = (Map<?, ?>) found.get(0);
    assertEquals("127.0.0.1", printer.get("ip_address"));
    assertEquals("localhost", printer.get("device_name"));
    assertEquals("LAN", printer.get("type"));
    assertEquals("epson", printer.get("manufacturer"));
  }

  @Test
  public void coverOpenIsReported() throws Exception {
    // The cover state is set through Host here, not through LoopbackPrinter.coverOpen as in the
    // other printer tests.
    new Host(dart).printerCover(true);
    Map<?, ?> status = (Map<?, ?>) reply("checkStatus", "");
    assertEquals(true, status.get("coverOpen"));
    assertEquals("Please close roll paper cover.\n", status.get("error_message"));
  }

  /**
   * Builds a status from raw field values and hands printerStatusError an anonymous Printer whose
   * getStatus returns it, so the message logic runs without any connection.
   */
  private static String message(int online, int coverOpen, int paper, int error, int battery) {
    PrinterStatusInfo info = new PrinterStatusInfo();
    info.online = online;
    info.coverOpen = coverOpen;
    info.paper = paper;
    info.errorStatus = error;
    info.batteryLevel = battery;
    return UtilsKt.printerStatusError(new Printer(0, 0, null) {
      @Override
      public PrinterStatusInfo getStatus() {
        return info;
      }
    });
  }

  @Test
  public void statusMessagesCodePagesAndSeries() {
    // A battery level of -1 is used wherever the battery should not affect the message.
    assertEquals("Printer is offline\n", message(0, 0, 0, 0, -1));
    // With several faults set, only one message comes back. Cover beats offline here, paper beats
    // cover on the next check, and error 3 with battery 0 gives only the battery text.
    assertEquals("Please close roll paper cover.\n", message(0, 1, 0, 0, -1));
    assertEquals("Please check roll paper.\n", message(0, 1, 2, 0, -1));
    assertEquals("Please remove jammed paper and close roll paper cover.\nRemove any jammed paper or foreign "
        + "substances in the printer, and then turn the printer off and turn the printer on again.\n"
        + "Then, If the printer doesn't recover from error, please cycle the power switch.\n",
        message(1, 0, 0, 2, -1));
    assertEquals("Please connect AC adapter or change the battery.\nBattery of printer is almost empty.\n",
        message(0, 1, 2, 3, 0));
    // A null printer yields the generic unknown-error text.
    assertEquals("Unknown error. Please check the power and communication status of the printer.\n",
        UtilsKt.printerStatusError(null));
    assertArrayEquals(new byte[] {0x1b, 0x74, 18}, UtilsKt.getCodePageCmd("CP852"));
    assertArrayEquals(new byte[] {0x1b, 0x74, 16}, UtilsKt.getCodePageCmd("CP1252"));
    // An unknown code page falls back to 0, just as an unknown series does in getPrinterConstant
    // below.
    assertArrayEquals(new byte[] {0x1b, 0x74, 0}, UtilsKt.getCodePageCmd("nope"));
    assertArrayEquals(new byte[] {0x1b, 0x74, 46}, UtilsKt.getEncodingCmd("Windows-1251"));
    assertArrayEquals(new byte[] {0x1b, 0x74, 16}, UtilsKt.getEncodingCmd("Windows-1252"));
    assertEquals(12, UtilsKt.getPrinterConstant("TM_T88"));
    assertEquals(1, UtilsKt.getPrinterConstant("TM_M50"));
    assertEquals(0, UtilsKt.getPrinterConstant("nope"));
  }
}
