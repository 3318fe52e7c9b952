/*
 * Covers the Star path of the channel against the loopback printer. It checks connect and status
 * flags, printing with the exact bytes written, Bluetooth and USB discovery through Host, and the
 * mapping from StarPrinterStatus to a reply in buildPrinterStatus. Unlike the Epson test, reply
 * takes the whole argument body, so each call passes STAR itself plus any extra members.
 */
package be.dalravia.flutter_easy_printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.dalravia.easystore.Dart;
import be.dalravia.easystore.Host;
import be.dalravia.flutter_easy_printer.manufacturers.star.StarPrinterKt;
import com.starmicronics.stario.StarPrinterStatus;
import host.Device;
import host.LoopbackPrinter;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarPrinterTest {
  /**
   * Unlike the Epson arguments, this carries no series member.
   */
  private static final String STAR = "\"manufacturer\":\"star\",\"type\":\"LAN\",\"ip_address\":\"127.0.0.1\"";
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

  private Map<?, ?> reply(String method, String arguments) throws Exception {
    return (Map<?, ?>) dart.reply("flutter_easy_printer", method, Dart.parse("{" + arguments + "}"));
  }

  @Test
  public void connectAndCheckStatusReportTheDeviceFlags() throws Exception {
    Map<?, ?> status = reply("connect", STAR);
    assertEquals(true, status.get("is_success"));
    assertEquals(false, status.get("offline"));
    assertEquals("", status.get("error_message"));
    // The cover flag lives on the loopback printer, so the next status call reads it from the
    // device.
    LoopbackPrinter.coverOpen = true;
    // Manufacturer "generic" still yields the same status fields. An open cover reports offline
    // while the call itself still counts as a success.
    status = reply("checkStatus", STAR.replace("\"star\"", "\"generic\""));
    assertEquals(true, status.get("is_success"));
    assertEquals(true, status.get("coverOpen"));
    assertEquals(true, status.get("offline"));
    assertEquals("Please close roll paper cover.\n", status.get("error_message"));
    // no device listens at 127.0.0.2
    status = reply("checkStatus", STAR.replace("127.0.0.1", "127.0.0.2"));
    assertEquals(false, status.get("is_success"));
    assertTrue(status.toString(), status.get("error_message").toString().startsWith("Please check the connection"));
  }

  @Test
  public void printSendsStarPrntAndWaitsForThePrinter() throws Exception {
    Map<?, ?> status = reply("print", STAR + ",\"printCommands\":[{\"appendAlignment\":\"Center\"},"
        + "{\"appendEmphasis\":true},{\"appendText\":\"Easystore\\n\"},{\"appendEmphasis\":false},"
        + "{\"appendBarcode\":\"{B1234\",\"symbology\":\"Code128\",\"width\":\"Mode2\",\"height\":40,\"hri\":true},"
        + "{\"appendQrcode\":\"hello\",\"level\":\"M\",\"size\":\"Mode4\"},{\"appendBitmapText\":\"Thanks\"},"
        + "{\"appendCutPaper\":\"PartialCutWithFeed\"}]");
    assertEquals(true, status.get("is_success"));
    Dart.idle(300);
    // These are the expected bytes as Device logs them, with hex values in angle brackets. The
    // sequence must appear inside one logged line, while the bytes checked on the next assertion
    // may sit in a separate line.
    String sent = "<1B>@<1B><1D>a1<1B>EEasystore<0A><1B>F<1B>b622(1234<1E><1B><1D>a1"
        + "<1B><1D>yS0<02><1B><1D>yS1<01><1B><1D>yS2<04><1B><1D>yD1<00><05><00>hello<1B><1D>yP<1B><1D>a0"
        + "<1B><1D>a1<1B>I";
    assertTrue(Device.lines().toString(), Device.lines().stream().anyMatch(l -> l.contains(sent)));
    assertTrue(Device.lines().stream().anyMatch(l -> l.contains("<1B>d3<17>")));
    // An empty command list replies with an info message instead of printing.
    assertEquals("No data to print", reply("print", STAR + ",\"printCommands\":[]").get("info_message"));
    assertEquals("reply flutter_easy_printer disconnect: null",
        dart.call("flutter_easy_printer", "disconnect", Dart.parse("{" + STAR + "}")));
    // an open cover stops the printer: the checked block fails and the reply says why
    LoopbackPrinter.coverOpen = true;
    status = reply("print", STAR + ",\"printCommands\":[{\"appendText\":\"x\"}]");
    assertEquals(false, status.get("is_success"));
    assertEquals("Please close roll paper cover.\n", status.get("error_message"));
  }

  @Test
  public void portDiscoveryListsBondedAndUsbStarPrinters() throws Exception {
    Host host = new Host(dart);
    // Only the bonded device named "Star Micronics" is listed; the "Headset" entry is left out.
    // For Bluetooth, the device name also fills ip_address.
    host.btBonded("00:12:F3:01:02:03", "Star Micronics");
    host.btBonded("11:22:33:44:55:66", "Headset");
    host.starUsb("TSP100", "S123");
    assertEquals("reply flutter_easy_printer portDiscovery: [{\"ip_address\":\"Star Micronics\","
        + "\"device_name\":\"Star Micronics\",\"model_name\":\"\",\"mac_address\":\"00:12:F3:01:02:03\","
        + "\"type\":\"Bluetooth\",\"manufacturer\":\"star\"}]",
        dart.call("flutter_easy_printer", "portDiscovery", Dart.parse("{\"type\":\"Bluetooth\"}")));
    // A USB printer is listed with "SN:" plus its serial as ip_address, its model as both names,
    // and an empty mac_address.
    assertEquals("reply flutter_easy_printer portDiscovery: [{\"ip_address\":\"SN:S123\",\"device_name\":\"TSP100\","
        + "\"model_name\":\"TSP100\",\"mac_address\":\"\",\"type\":\"USB\",\"manufacturer\":\"star\"}]",
        dart.call("flutter_easy_printer", "portDiscovery", Dart.parse("{\"type\":\"USB\"}")));
  }

  @Test
  public void statusMapsToTheReply() {
    StarPrinterStatus status = new StarPrinterStatus();
    // The outer near-empty flag comes back as receiptPaperNearEmpty. With no fault the message is
    // empty, and is_success follows the second argument.
    status.receiptPaperNearEmptyOuter = true;
    Map<String, Object> reply = StarPrinterKt.buildPrinterStatus(status, true);
    assertEquals(true, reply.get("is_success"));
    assertEquals(true, reply.get("receiptPaperNearEmpty"));
    assertEquals("", reply.get("error_message"));
    // the last fault found names the message
    status.offline = status.coverOpen = status.receiptPaperEmpty = true;
    reply = StarPrinterKt.buildPrinterStatus(status, false);
    assertEquals(false, reply.get("is_success"));
    assertEquals(true, reply.get("receiptPaperEmpty"));
    assertEquals("Please check roll paper.\n", reply.get("error_message"));
    // Adding a cutter error switches the message to the jam text, while the flags set earlier stay
    // on.
    status.cutterError = true;
    assertEquals(true, StarPrinterKt.buildPrinterStatus(status, false).get("cutterError"));
    assertTrue(StarPrinterKt.buildPrinterStatus(status, false).get("error_message").toString().startsWith("Please remove jammed paper"));
  }
}
