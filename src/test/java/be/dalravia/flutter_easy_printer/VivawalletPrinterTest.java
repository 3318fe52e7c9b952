/*
 * Tests the vivawallet path, which prints through a POS service rather than a socket. Host
 * installs a fake service whose calls Device logs as "pos ..." lines. The tests check connect,
 * status, the exact order of printing calls, raw byte decoding and the status-code helpers. setUp
 * clears the CS30ApiHelper singleton and the static paper flag, so each test starts with a fresh
 * helper and a loaded printer.
 */
package be.dalravia.flutter_easy_printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import be.dalravia.easystore.Dart;
import be.dalravia.easystore.Host;
import be.dalravia.flutter_easy_printer.manufacturers.vivawallet.CS30ApiHelper;
import be.dalravia.flutter_easy_printer.manufacturers.vivawallet.UtilsKt;
import com.ciontek.ciontekposservice.PosService;
import host.Device;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VivawalletPrinterTest {
  private static final String CHANNEL = "flutter_easy_printer";
  private Dart dart;

  @Before
  public void setUp() {
    // The helper is a singleton held in mInstance; without clearing it, the instance from an
    // earlier test would be reused.
    ReflectionHelpers.setStaticField(CS30ApiHelper.class, "mInstance", null);
    PosService.paperOut = false;
    dart = new Dart();
    new Host(dart).posService();
    // Cleared last, so only lines from the test's own calls are compared.
    Device.clear();
  }

  /**
   * Strips the "reply ...: " prefix from the logged line, leaving the payload as JSON text.
   */
  private String call(String method, String json) throws Exception {
    String line = dart.call(CHANNEL, method, Dart.parse("{\"manufacturer\":\"vivawallet\"" + json + "}"));
    return line.substring(line.indexOf(": ") + 2);
  }

  private Map<?, ?> reply(String method, String json) throws Exception {
    return (Map<?, ?>) Dart.parse(call(method, json));
  }

  @Test
  public void connectAndStatusFollowTheService() throws Exception {
    assertEquals(true, reply("connect", "").get("is_success"));
    // Connect initialises the service once and logs nothing else.
    assertEquals(List.of("pos init"), Device.lines());
    Map<?, ?> status = reply("checkStatus", "");
    assertEquals(true, status.get("is_success"));
    assertEquals(false, status.get("receiptPaperEmpty"));
    // The paper-out flag is static on the fake service and is read on every status check.
    PosService.paperOut = true;
    status = reply("checkStatus", "");
    assertEquals(false, status.get("is_success"));
    assertEquals(true, status.get("receiptPaperEmpty"));
  }

  @Test
  public void printSendsTheCommandsInOrder() throws Exception {
    Map<?, ?> printed = reply("print", ",\"printCommands\":[{\"appendAlignment\":\"Center\",\"data\":\"Receipt\"},"
        + "{\"appendDoubleWidth\":true},{\"appendText\":\"Hello\"},{\"appendEmphasis\":false},"
        + "{\"appendDoubleHeight\":true},{\"appendBarcode\":\"123456\",\"height\":50},"
        + "{\"appendQrcode\":\"https://x\",\"width\":\"Mode1\"},{\"appendBitmapText\":\"Hi\",\"width\":300},"
        + "{\"appendLineFeed\":2}]");
    assertEquals(true, printed.get("is_success"));
    List<String> lines = Device.lines();
    // Each command becomes one service call in list order. The alignment entry with data also
    // prints that text, and double width and double height each turn bold on. The barcode is
    // CODE_128 at width 380, and QR Mode1 gives 200 by 200.
    assertEquals(List.of("pos align 1", "pos text Receipt", "pos bold 1", "pos text Hello", "pos bold 0", "pos bold 1",
        "pos barcode CODE_128 380 50 123456", "pos barcode QR_CODE 200 200 https://x"), lines.subList(0, 8));
    // Only the bitmap width of 300 is fixed; its height depends on the rendered text.
    assertTrue(lines.get(8), lines.get(8).startsWith("pos bitmap 300x"));
    // Printing starts only after all commands are queued, so "pos start" comes last.
    assertEquals(List.of("pos feed 2", "pos start"), lines.subList(9, 11));
    Map<?, ?> empty = reply("print", ",\"printCommands\":[]");
    assertEquals("No data to print", empty.get("info_message"));
    assertEquals(true, empty.get("is_success"));
  }

  @Test
  public void rawBytesAreDecodedWithTheChosenEncoding() throws Exception {
    Charset cp1252 = Charset.forName("windows-1252");
    // Passed as a Java map because byte arrays cannot be written in the JSON text that Dart.parse
    // reads. Both byte commands are decoded with the Windows-1252 encoding chosen first, which
    // keeps é and ë intact.
    Map<String, Object> args = Map.of("manufacturer", "vivawallet", "printCommands", new ArrayList<>(List.of(
        Map.of("appendEncoding", "Windows-1252"), Map.of("append", "Caf\u00e9".getBytes(cp1252)),
        Map.of("appendBytes", "No\u00ebl".getBytes(cp1252)))));
    assertEquals(true, ((Map<?, ?>) dart.reply(CHANNEL, "print", args)).get("is_success"));
    // appendEncoding itself makes no service call.
    assertEquals(List.of("pos text Caf\u00e9", "pos text No\u00ebl", "pos start"), Device.lines());
  }

  @Test
  public void discoveryIsEmptyAndDisconnectIsNotImplemented() throws Exception {
    assertEquals("[]", call("portDiscovery", ",\"type\":\"All\""));
    assertEquals("error " + CHANNEL + " disconnect:  Not implemented!",
        dart.call(CHANNEL, "disconnect", Dart.parse("{\"manufacturer\":\"vivawallet\"}")));
  }

  @Test
  public void connectWithoutServiceIsUnknownError() throws Exception {
    // With the posmanager service unavailable, connect reports an unknown error and never reaches
    // the device.
    ShadowServiceManager.setServiceAvailability("posmanager", false);
    assertEquals("Unknown Error", reply("connect", "").get("error_message"));
    assertEquals(List.of(), Device.lines());
  }

  @Test
  public void statusCodesBecomeFieldsAndMessages() {
    // Code 0 succeeds but still carries a "Success" message, so a non-empty message does not by
    // itself mean failure.
    Map<String, Object> map = UtilsKt.buildPrinterStatus(new HashMap<>(), 0);
    assertEquals(true, map.get("is_success"));
    assertEquals("Success\n", map.get("error_message"));
    // Code -1 sets receiptPaperEmpty, keeps the code as the string "-1" and uses the nearly-end
    // text.
    map = UtilsKt.buildPrinterStatus(new HashMap<>(), -1);
    assertEquals(false, map.get("is_success"));
    assertEquals(true, map.get("receiptPaperEmpty"));
    assertEquals("-1", map.get("error_status"));
    assertEquals("Roll paper is nearly end.\n", map.get("error_message"));
    assertEquals("Print times exceeds limit\n", UtilsKt.printerStatusError(-1010));
    assertEquals("Send Fail\n", UtilsKt.printerStatusError(1001));
    assertEquals("Print head of printer is hot.\n", UtilsKt.printerStatusError(-1022));
    // Codes outside the table, such as 42, get the generic text.
    assertEquals("Unknown error. Please check the power and communication status of the printer.\n",
        UtilsKt.printerStatusError(42));
  }

  @Test
  public void enhanceBitmapDarkensOnlyNearBlackPixels() {
    Bitmap original = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
    original.setPixel(0, 0, Color.rgb(100, 90, 120));
    original.setPixel(1, 0, Color.rgb(200, 50, 50));
    // The first pixel becomes (44, 14, 104) while the second stays as it was. The source bitmap
    // keeps its colour, so the result is a separate bitmap.
    Bitmap enhanced = CS30ApiHelper.getInstance().enhanceBitmap(original);
    assertEquals(Color.rgb(44, 14, 104), enhanced.getPixel(0, 0));
    assertEquals(Color.rgb(200, 50, 50), enhanced.getPixel(1, 0));
    assertEquals(Color.rgb(100, 90, 120), original.getPixel(0, 0));
  }
}
