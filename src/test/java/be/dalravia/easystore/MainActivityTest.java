/*
 * Robolectric tests that drive MainActivity's method channels through Dart and check the exact
 * outcome lines. They cover how each channel answers an unknown method, and that ping replies
 * after the handler has returned. They also check what the storage-path and e-mail-account
 * channels return.
 */
package be.dalravia.easystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import io.flutter.plugin.common.MethodChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Prefix shared by the app's own channel names, such as be.dalravia.plugins/ping.
   */
  private static final String PLUGINS = "be.dalravia.plugins/";

  @Test
  public void startAnswersOnEveryChannel() {
    Dart dart = new Dart();
    // The channels differ on unknown methods: the printer one reports notImplemented, the NFC one
    // replies true, eid replies an empty string, and eik refund is not implemented.
    assertEquals("notImplemented flutter_easy_printer someUnknownMethod",
        dart.call("flutter_easy_printer", "someUnknownMethod", null));
    assertEquals("reply be.dalravia.flutter_acs_reader.nfc_channel someUnknownMethod: true",
        dart.call("be.dalravia.flutter_acs_reader.nfc_channel", "someUnknownMethod", null));
    assertEquals("reply " + PLUGINS + "eid someUnknownMethod: \"\"", dart.call(PLUGINS + "eid", "someUnknownMethod", null));
    assertEquals("notImplemented " + PLUGINS + "eik refund", dart.call(PLUGINS + "eik", "refund", null));
    // Subscribing only has to complete; no event is expected here.
    for (String stream : new String[] {PLUGINS + "eidstream", PLUGINS + "eikstream",
        "be.dalravia.flutter_acs_reader.nfc_stream"}) {
      dart.listen(stream);
    }
  }

  @Test
  public void pingAnswersWhetherTheHostReplies() throws Exception {
    Dart dart = new Dart();
    assertEquals("reply " + PLUGINS + "ping ping: true", dart.call(PLUGINS + "ping", "ping", Dart.parse("{\"host\":\"127.0.0.1\"}")));
    assertEquals("reply " + PLUGINS + "ping ping: true", dart.call(PLUGINS + "ping", "ping", Dart.parse("{\"host\":\"localhost\"}")));
    // An empty host makes ping answer false rather than fail.
    assertEquals("reply " + PLUGINS + "ping ping: false", dart.call(PLUGINS + "ping", "ping", Dart.parse("{\"host\":\"\"}")));
    // arguments that are no map: the engine's ClassCastException has no message, and the call still gets its error
    assertEquals("error " + PLUGINS + "ping ping: java.lang.ClassCastException null", dart.call(PLUGINS + "ping", "ping", "127.0.0.1"));
  }

  @Test
  public void pingLeavesTheMainThreadFreeWhileItWaits() throws Exception {
    Dart dart = new Dart();
    Object[] reply = new Object[1];
    dart.messenger.invokeMethod(PLUGINS + "ping", "ping", Dart.parse("{\"host\":\"127.0.0.1\"}"), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply[0] = result;
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply[0] = errorCode;
      }

      @Override
      public void notImplemented() {
        reply[0] = "notImplemented";
      }
    });
    // invokeMethod has returned and no reply has come yet, so ping answers later instead of
    // blocking the handler; the loop then idles up to 5 s for the reply.
    assertNull("the handler returned only after ping had answered", reply[0]);
    for (int waited = 0; reply[0] == null && waited < 5000; waited += 10) {
      Dart.idle(10);
    }
    assertEquals(true, reply[0]);
  }

  @Test
  public void externalStoragePublicIsTheDownloadDirectory() {
    String reply = new Dart().call(PLUGINS + "externalstoragepublic", "get", null);
    String path = Environment.getExternalStoragePublicDirectory("Download").toString();
    // Robolectric's public Download directory ends in /Download, and the channel returns that path
    // as a JSON string.
    assertTrue(path.endsWith("/Download"));
    assertEquals("reply " + PLUGINS + "externalstoragepublic get: " + Dart.json(path), reply);
  }

  @Test
  public void emailAccountsAreTheGoogleOnes() {
    Dart dart = new Dart();
    // With no accounts the reply is an empty list.
    assertEquals("reply " + PLUGINS + "getemailaccount get: []", dart.call(PLUGINS + "getemailaccount", "get", null));
    Host host = new Host(dart);
    host.account("a@gmail.com", "com.google");
    host.account("b@gmail.com", "com.google");
    host.account("c@corp.example", "com.corp");
    // Only accounts of type com.google are returned, here in the order they were added; the
    // com.corp one is left out.
    assertEquals("reply " + PLUGINS + "getemailaccount get: [\"a@gmail.com\",\"b@gmail.com\"]",
        dart.call(PLUGINS + "getemailaccount", "get", null));
  }
}
