/*
 * Checks the TSC path, which writes text label commands to the loopback printer. It covers full
 * label output, repeat prints, status replies, refusal of discovery, and the plugin handing a
 * recreated Activity to its printer. The helpers that place text and barcodes and turn status
 * texts into reply maps are tested directly. Since the loopback flags are static, setUp clears
 * them and Device before each test. printed then polls the device log, because the label arrives
 * some time after print replies.
 */
package be.dalravia.flutter_easy_printer;

import static be.dalravia.flutter_easy_printer.manufacturers.tsc.UtilsKt.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import be.dalravia.easystore.Dart;
import be.dalravia.flutter_easy_printer.common.AlignmentPosition;
import be.dalravia.flutter_easy_printer.manufacturers.tsc.TscPrinter;
import com.example.tscdll.TscWifiActivity;
import host.Device;
import host.LoopbackPrinter;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TscPrinterTest {
  private static final String CH = "flutter_easy_printer";
  /**
   * Ends with the port key, so each use appends a port number. In the tests below, 9100 reaches
   * the ready loopback printer and 9102 gives an offline reply.
   */
  private static final String AT = "\"manufacturer\":\"tsc\",\"ip_address\":\"127.0.0.1\",\"port\":";
  /**
   * Asks for two copies of a 50 by 30 mm label holding two texts, a centred barcode and a
   * right-aligned QR code.
   */
  private static final String LABEL = "{" + AT + "9100,\"quantity\":2,\"paper_width\":50,\"paper_height\":30,"
      + "\"printCommands\":[{\"appendText\":\"HELLO\"},{\"appendAlignment\":\"Right\"},{\"appendText\":\"ABC\"},"
      + "{\"appendBarcode\":\"12345\",\"symbology\":\"Code128\",\"height\":60,\"hri\":true,\"alignment\":\"Center\"},"
      + "{\"appendQrcode\":\"hello\",\"alignment\":\"Right\"}]}";

  /**
   * Discards the replies of calls made straight on TscPrinter, whose results these tests do not
   * read.
   */
  private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
    @Override public void success(Object result) {}
    @Override public void error(String code, String message, Object details) {}
    @Override public void notImplemented() {}
  };

  private Dart dart;

  @Before
  public void setUp() throws Exception {
    LoopbackPrinter.start();
    // These flags are static on LoopbackPrinter, so without this reset, values set by an earlier
    // test would carry over.
    LoopbackPrinter.coverOpen = LoopbackPrinter.paperEmpty = LoopbackPrinter.offline = false;
    Device.clear();
    dart = new Dart();
  }

  private Map<?, ?> reply(String method, String args) throws Exception {
    return (Map<?, ?>) dart.reply(CH, method, Dart.parse(args));
  }

  /**
   * Polls every 10 ms for up to about 3 s. Each time it joins all logged lines, with their
   * "printer " prefix removed, and stops once the joined text contains end; joining lets one
   * command span two logged lines. If end never shows, it throws an AssertionError listing the
   * log. Every line must start with "printer ", or the substring drops real data.
   */
  private String printed(String end) {
    for (int waited = 0; waited < 3000; waited += 10) {
      StringBuilder out = new StringBuilder();
      for (String line : Device.lines()) {
        out.append(line.substring("printer ".length()));
      }
      if (out.toString().contains(end)) {
        return out.toString();
      }
      Dart.idle(10);
    }
    throw new AssertionError("device printed no " + end + ": " + Device.lines());
  }

  @Test
  public void printSendsTheLabelAndPrintsIt() throws Exception {
    assertEquals(true, reply("print", LABEL).get("is_success"));
    // CRLF pairs become "|", so each command reads as one field.
    String out = printed("PRINT 2,1<0D><0A>").replace("<0D><0A>", "|");
    assertTrue(out, out.startsWith("SIZE 50 mm,30 mm|LABEL 50 mm,30 mm|"));
    // HELLO is placed by the default alignment and ABC after the switch to right. Each element
    // gets a larger y than the one before, and the status bytes come before the PRINT command.
    assertTrue(out, out.endsWith("|CLS|TEXT 139,10,\"3\",0,1,1,\"HELLO\"|TEXT 299,29,\"3\",0,1,1,\"ABC\"|"
        + "BARCODE 167,48,\"128\",60,2,0,3,65,\"12345\"|QRCODE 371,136,L,4,A,0,M2,S7,\"hello\"|<1B>!?PRINT 2,1|"));
  }

  @Test
  public void aSecondPrintStartsAtTheTopOfTheLabel() throws Exception {
    // One printer object is used twice, to check that nothing from the first print shifts the
    // second.
    TscPrinter printer = new TscPrinter(dart.activity, dart.activity);
    MethodCall call = new MethodCall("print", Dart.parse("{" + AT + "9100,\"quantity\":1,\"printCommands\":[{\"appendText\":\"HELLO\"}]}"));
    printer.print(call, IGNORED);
    printed("PRINT 1,1");
    Device.clear();
    printer.print(call, IGNORED);
    // The second print must place HELLO at y 10 again, as the first one did.
    assertTrue(printed("PRINT 1,1").contains("TEXT 139,10,\"3\",0,1,1,\"HELLO\""));
  }

  @Test
  public void printersGetTheActivityRecreatedForAConfigChange() {
    FlutterEasyPrinterPlugin plugin = new FlutterEasyPrinterPlugin();
    // Walks the plugin through attach, detach for a configuration change, and reattach with a new
    // Activity.
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(dart.activity, new BinaryMessenger()));
    plugin.onAttachedToActivity(new ActivityPluginBinding(dart.activity));
    plugin.onDetachedFromActivityForConfigChanges();
    Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
    plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding(recreated));
    // A MethodRunner for a tsc call builds its printer from the plugin. The private plugin field
    // is read by reflection to reach that printer.
    EasyPrinter printer = ReflectionHelpers.getField(
        plugin.new MethodRunner(new MethodCall("print", Map.of("manufacturer", "tsc")), IGNORED), "plugin");
    assertSame(recreated, printer.getApplicationActivity());
  }

  @Test
  public void statusConnectAndPrintTellWhetherThePrinterIsReady() throws Exception {
    // checkStatus and connect must answer alike, both for the ready port and for the offline one.
    for (String method : new String[] {"checkStatus", "connect"}) {
      Map<?, ?> status = reply(method, "{" + AT + "9100}");
      assertEquals(method, true, status.get("is_success"));
      assertEquals(method, false, status.get("offline"));
      status = reply(method, "{" + AT + "9102}");
      assertEquals(method, false, status.get("is_success"));
      assertEquals(method, true, status.get("offline"));
      assertEquals(method, "Printer is offline\n", status.get("error_message"));
    }
    // print fails with the same offline reply even though no commands are given.
    Map<?, ?> status = reply("print", "{" + AT + "9102,\"quantity\":1}");
    assertEquals(false, status.get("is_success"));
    assertEquals(true, status.get("offline"));
    assertEquals("Printer is offline\n", status.get("error_message"));
  }

  @Test
  public void printWithTheHeadOpenFails() throws Exception {
    LoopbackPrinter.coverOpen = true;
    Map<?, ?> status = reply("print", LABEL);
    assertEquals(false, status.get("is_success"));
    assertEquals(true, status.get("coverOpen"));
    assertEquals("Please close roll paper cover.\n", status.get("error_message"));
    // With the head open, the status bytes are still sent, but PRINT never follows them.
    assertTrue(!printed("<1B>!?").contains("PRINT 2,1"));
  }

  @Test
  public void discoveryIsRefusedAndDisconnectSucceeds() throws Exception {
    // Discovery is refused with a channel error, while disconnect replies null.
    assertEquals("error " + CH + " portDiscovery: PORT_DISCOVERY_ERROR Discovery error",
        dart.call(CH, "portDiscovery", Dart.parse("{\"manufacturer\":\"tsc\"}")));
    assertEquals("reply " + CH + " disconnect: null", dart.call(CH, "disconnect", Dart.parse("{\"manufacturer\":\"tsc\"}")));
  }

  @Test
  public void textPositionsFollowTheAlignment() {
    // Text is trimmed before it is placed, so " AB " aligned left lands at x 0.
    assertEquals("TEXT 0,5,\"2\",0,1,1,\"AB\"\r\n", generateTextCommand(" AB ", AlignmentPosition.Left, 50, "2", 10, 5, 1, 1, 203));
    assertEquals("TEXT 186,5,\"2\",0,1,1,\"AB\"\r\n", generateTextCommand("AB", AlignmentPosition.Center, 50, "2", 10, 5, 1, 1, 203));
    assertEquals("TEXT 363,5,\"2\",0,1,1,\"AB\"\r\n", generateTextCommand("AB", AlignmentPosition.Right, 50, "2", 10, 5, 1, 1, 203));
    // With width factor 2 and text this wide, right alignment yields x 0.
    assertEquals("TEXT 0,5,\"9\",0,2,1,\"" + "W".repeat(20) + "\"\r\n",
        generateTextCommand("W".repeat(20), AlignmentPosition.Right, 50, "9", 10, 5, 2, 1, 203));
    // A double quote inside the text is written as \["] within the quoted field.
    assertEquals("TEXT 0,5,\"2\",0,1,1,\"5\\[\"] TALL\"\r\n",
        generateTextCommand("5\" TALL", AlignmentPosition.Left, 50, "2", 10, 5, 1, 1, 203));
  }

  @Test
  public void barcodeWidthsFollowTheSymbology() {
    assertEquals("128", getBarcodeSymbology("Code128"));
    assertEquals(65, getBarcodesWidth("12345", "Code128"));
    assertEquals(55, getBarcodesWidth("1234567", "JAN8"));
    assertEquals(318, getBarcodesWidth("1234567890123", "JAN13"));
    // An unknown symbology gives the same width as JAN13, 318.
    assertEquals(318, getBarcodesWidth("1234567890123", "Unknown"));
    assertEquals(25, getBarcodesWidth("12", "ITF"));
    assertEquals(130, getBarcodesWidth("012345678901", "UPCA"));
    // Centre gives (400 − 34) / 2 = 183. Right gives 400 − 410 = −10, so a barcode wider than the
    // label gets a negative x.
    assertEquals(183, getBarcodeXPosition(400, 34, AlignmentPosition.Center));
    assertEquals(-10, getBarcodeXPosition(400, 410, AlignmentPosition.Right));
  }

  @Test
  public void statusTextsMapToFlagsAndMessages() {
    Map<String, Object> s = buildPrinterStatus(new HashMap<>(), new TscWifiActivity(), "Ready");
    assertEquals(true, s.get("is_success"));
    assertEquals("", s.get("error_message"));
    // "No Paper" sets receiptPaperEmpty with the roll-paper message, while the text "Paper Empty"
    // maps to the nearly-end message.
    s = buildPrinterStatus(new HashMap<>(), new TscWifiActivity(), "No Paper");
    assertEquals(true, s.get("receiptPaperEmpty"));
    assertEquals("Please check roll paper.\n", s.get("error_message"));
    assertEquals("Roll paper is nearly end.\n", printerStatusError("Paper Empty"));
    assertEquals("Printer is paused\n", printerStatusError("Pause"));
    // A null status text gives a failed reply but does not mark the printer offline.
    s = buildPrinterStatus(new HashMap<>(), new TscWifiActivity(), null);
    assertEquals(false, s.get("offline"));
    assertEquals(false, s.get("is_success"));
  }
}
