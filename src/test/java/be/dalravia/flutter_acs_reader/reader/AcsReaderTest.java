/*
 * Robolectric tests for the ACS USB reader plugin, driven through the NFC method channel by Dart.
 * Host plays the USB devices and cards, and the reader's LCD and open/close actions are read back
 * as Device lines. Each test starts from a fresh Acr1222LReader singleton and empty Device lines.
 * open() attaches an ACR1222L, asks to connect, grants permission and waits for the backlight,
 * because the reader opens only after the grant.
 */
package be.dalravia.flutter_acs_reader.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import be.dalravia.easystore.Dart;
import be.dalravia.easystore.Host;
import be.dalravia.flutter_acs_reader.FlutterAcsReaderPlugin;
import be.dalravia.flutter_acs_reader.reader.models.Acr1222LReader;
import be.dalravia.flutter_acs_reader.utils.NfcTag;
import com.acs.smartcard.Reader;
import host.Device;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcsReaderTest {
  private static final String NFC = "be.dalravia.flutter_acs_reader.nfc_channel";
  private static final String STREAM = "be.dalravia.flutter_acs_reader.nfc_stream";
  private Dart dart;
  private Host host;

  @Before
  public void freshReader() throws Exception {
    // The reader is a static singleton that outlives a test; clearing it by reflection makes
    // getInstance build a new one bound to this test's activity.
    Field singleton = Acr1222LReader.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    singleton.set(null, null);
    Device.clear();
    dart = new Dart();
    host = new Host(dart);
  }

  /**
   * Strips the reply prefix so the result is just the JSON value, for example "true" or "[]";
   * error and notImplemented lines do not match the prefix and come back whole.
   */
  private String call(String method, String json) throws Exception {
    return dart.call(NFC, method, json == null ? null : Dart.parse(json)).replace("reply " + NFC + " " + method + ": ", "");
  }

  /** Waits until the devices showed LINE. */
  private void shows(String line) {
    // Polls in 10 ms steps for up to 5 s, since the reader may report after the call has returned.
    for (int waited = 0; !Device.lines().contains(line) && waited < 5000; waited += 10) {
      Dart.idle(10);
    }
    assertTrue(Device.lines() + " lacks " + line, Device.lines().contains(line));
  }

  private void open() throws Exception {
    host.usb("ACR1222L");
    call("connectToDevice", "{\"productName\":\"ACR1222L\"}");
    host.usbGrant();
    shows("ACR1222L lcd backlight on");
    // Clears the opening lines so each test sees only the lines it caused.
    Device.clear();
  }

  @Test
  public void listsTheAttachedAcsReaders() throws Exception {
    assertEquals("[]", call("getAcsDevicesList", null));
    host.usb("ACR1222L");
    assertEquals("[\"ACR1222L\"]", call("getAcsDevicesList", null));
  }

  @Test
  public void connectsAndOpensTheReaderOnceGranted() throws Exception {
    host.usb("ACR1222L");
    assertEquals("\"\"", call("getDeviceName", null));
    assertEquals("true", call("connectToDevice", "{\"productName\":\"ACR1222L\"}"));
    // Connecting only asks for permission: nothing happens on the device until the grant arrives.
    assertEquals(List.of(), Device.lines());
    host.usbGrant();
    shows("ACR1222L open, 3 slots");
    shows("ACR1222L lcd backlight on");
    assertEquals("\"Connected to ACR1222L\"", call("getDeviceName", null));

    // Holds the code, message and details. Connecting to a product that is not attached fails with
    // code ACR 1222L, the exception class as the message, and a French text naming the missing
    // product as the details.
    Object[] error = new Object[3];
    dart.messenger.invokeMethod(NFC, "connectToDevice", Dart.parse("{\"productName\":\"ACR38U\"}"), new MethodChannel.Result() {
      @Override
      public void success(Object result) {}

      @Override
      public void error(String code, String message, Object details) {
        error[0] = code;
        error[1] = message;
        error[2] = details;
      }

      @Override
      public void notImplemented() {}
    });
    assertArrayEquals(new Object[] {"ACR 1222L", "class java.lang.Exception",
        "Le périphérique ACS USB \"ACR38U\" n'est pas connecté à cet appareil."}, error);
  }

  @Test
  public void queriesReplyOnceAndDetachingReleasesTheReader() throws Exception {
    FlutterAcsReaderPlugin plugin = new FlutterAcsReaderPlugin();
    // The plugin is bound to the activity directly, without a channel, so replies reach this
    // Result object itself.
    plugin.onAttachedToActivity(new ActivityPluginBinding(dart.activity));
    List<Object> replies = new ArrayList<>();
    MethodChannel.Result result = new MethodChannel.Result() {
      @Override
      public void success(Object value) {
        replies.add(value);
      }

      @Override
      public void error(String code, String message, Object details) {
        replies.add(code);
      }

      @Override
      public void notImplemented() {}
    };
    plugin.onMethodCall(new MethodCall("getDeviceName", null), result);
    plugin.onMethodCall(new MethodCall("getAcsDevicesList", null), result);
    // Exactly one reply per query: an empty device name and an empty list while nothing is
    // connected.
    assertEquals(List.of("", List.of()), replies);

    open();
    Acr1222LReader reader = Acr1222LReader.getInstance(dart.activity);
    // Destroying the activity closes the reader, unregisters the detach receiver and drops the
    // singleton, so getInstance afterwards gives a different object.
    dart.controller.pause().stop().destroy();
    shows("ACR1222L closed");
    assertFalse(shadowOf(dart.activity.getApplication()).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)));
    assertNotSame(reader, Acr1222LReader.getInstance(dart.activity));
  }

  @Test
  public void unpluggingAnotherUsbDeviceKeepsTheReaderOpen() throws Exception {
    open();
    // A second ACS device is attached and then detached; the open reader must ignore that event
    // and still drive its LCD.
    host.usb("ACR38U");
    UsbManager usb = dart.activity.getSystemService(UsbManager.class);
    UsbDevice other = usb.getDeviceList().values().stream().filter(d -> d.getProductName().equals("ACR38U")).findFirst().get();
    detach(usb, other);
    assertEquals("true", call("displayText", "{\"value\":\"Hi\",\"line\":0}"));
    shows("ACR1222L lcd line 0: Hi");
    // Only the ACR1222L remains in the device list, so this detaches the open reader itself, and
    // it closes.
    detach(usb, usb.getDeviceList().values().iterator().next());
    shows("ACR1222L closed");
  }

  private void detach(UsbManager usb, UsbDevice device) {
    shadowOf(usb).removeUsbDevice(device);
    // The device is removed from the shadow manager and then the broadcast the receiver listens
    // for is sent; the short idle delivers it.
    dart.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    Dart.idle(10);
  }

  @Test
  public void displaysTextOnTheLcdLines() throws Exception {
    open();
    assertEquals("true", call("displayText", "{\"value\":\"Hello\",\"line\":0}"));
    shows("ACR1222L lcd line 0: Hello");
    assertEquals("true", call("displayText", "{\"value\":\"World!\",\"line\":1}"));
    shows("ACR1222L lcd line 1: World!");
    assertEquals("true", call("clearLcd", null));
    shows("ACR1222L lcd clear");
    // Every displayText shows a backlight-on line before its text, while clearLcd shows only the
    // clear.
    assertEquals(List.of("ACR1222L lcd backlight on", "ACR1222L lcd line 0: Hello", "ACR1222L lcd backlight on",
        "ACR1222L lcd line 1: World!", "ACR1222L lcd clear"), Device.lines());
  }

  @Test
  public void lcdRejectsLongTextAndThirdLine() throws Exception {
    open();
    assertEquals("true", call("displayText", "{\"value\":\"Sixteen chars ok\",\"line\":1}"));
    shows("ACR1222L lcd line 1: Sixteen chars ok");
    assertEquals("error " + NFC + " displayText: ACR 1222L class java.lang.IllegalArgumentException",
        dart.call(NFC, "displayText", Dart.parse("{\"value\":\"Seventeen chars!!\",\"line\":0}")));
    assertEquals("error " + NFC + " displayText: ACR 1222L class java.lang.IllegalArgumentException",
        dart.call(NFC, "displayText", Dart.parse("{\"value\":\"Hi\",\"line\":2}")));
  }

  @Test
  public void streamsTheUidOfEachPresentedCard() throws Exception {
    open();
    dart.listen(STREAM);
    host.nfc("04A1B2C3");
    host.nfc("0102030400");
    // The UID is sent as upper-case hex bytes, each followed by a space; the trailing 00 byte of
    // the second card is kept.
    assertEquals(List.of("event " + STREAM + ": \"04 A1 B2 C3 \"", "event " + STREAM + ": \"01 02 03 04 00 \""),
        dart.linesStarting("event"));
  }

  @Test
  public void aFailedUidReadDoesNotResendTheLastUid() throws Exception {
    open();
    dart.listen(STREAM);
    host.nfc("04A1B2C3");
    Acr1222LReader acr = Acr1222LReader.getInstance(dart.activity);
    Field reader = Acr1222LReader.class.getDeclaredField("mReader");
    reader.setAccessible(true);
    // The reader's inner Reader is swapped for one whose power returns null, which picks T=1 and
    // answers every command with 6A 81.
    reader.set(acr, new Reader(null) { // the next card answers the UID request with 6A 81 (not supported)
      @Override
      public byte[] power(int slotNum, int action) {
        return null;
      }

      @Override
      public int setProtocol(int slotNum, int preferredProtocols) {
        return PROTOCOL_T1;
      }

      @Override
      public int transmit(int slotNum, byte[] send, int sendLength, byte[] recv, int recvLength) {
        recv[0] = 0x6A;
        recv[1] = (byte) 0x81;
        return 2;
      }
    });
    // The tag receiver is called directly, as if a tag had been discovered; the failed UID read
    // must add no event, so only the first card's UID is on the stream.
    acr.tagReceiver.onReceive(dart.activity, new Intent(NfcTag.ACTION_TAG_DISCOVERED).putExtra("data", new byte[0]));
    assertEquals(List.of("event " + STREAM + ": \"04 A1 B2 C3 \""), dart.linesStarting("event " + STREAM));
  }

  @Test
  public void hexConversionsAndZeroTrim() throws Exception {
    // An empty anonymous subclass gives access to AcrReader's conversion helpers.
    AcrReader reader = new AcrReader() {};
    assertEquals("0A FF ", reader.toHexString(new byte[] {0x0A, (byte) 0xFF}));
    assertEquals("", reader.toHexString(new byte[0]));
    // Ints become upper-case hex: 0xABC gains a leading zero to give 0ABC, and -1 shows all 32
    // bits as FFFFFFFF.
    assertEquals("0ABC", reader.toHexString(0xABC));
    assertEquals("FFFFFFFF", reader.toHexString(-1));
    // Parsing ignores spaces and case; an odd digit count fills the last byte's low half with
    // zero, so ABC gives AB C0.
    assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, reader.toByteArray("0a FF "));
    assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xC0}, reader.toByteArray("ABC"));

    // The private trimming helper is reached by reflection. It drops only trailing zero bytes,
    // keeping the inner 0 of 1 0 2 0 0, and all zeros give an empty array.
    Method trim = Acr1222LReader.class.getDeclaredMethod("getDynamicByteArrayWithoutZeros", byte[].class);
    trim.setAccessible(true);
    Acr1222LReader acr = Acr1222LReader.getInstance(dart.activity);
    assertArrayEquals(new byte[] {1, 0, 2}, (byte[]) trim.invoke(acr, (Object) new byte[] {1, 0, 2, 0, 0}));
    assertArrayEquals(new byte[0], (byte[]) trim.invoke(acr, (Object) new byte[] {0, 0}));
  }
}
