/*
 * Drives YomaniTerminal under Robolectric through the Dart channel object, with Host calls such as
 * payCard and stop acting from the other side. Each test clears the terminal's static singleton,
 * starts it with a JSON configuration, requests sales, and checks two things: the replies that
 * dart.call returns at once, and the lines recorded later on the eikstream channel for payments,
 * cancellations and timeouts. The event() helper polls for those later lines.
 */
package be.dalravia.plugins;

import static org.junit.Assert.assertEquals;

import be.dalravia.easystore.Dart;
import be.dalravia.easystore.Host;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YomaniTerminalTest {
  private static final String EIK = "be.dalravia.plugins/eik";
  /**
   * Prefix of a recorded stream event, "event be.dalravia.plugins/eikstream: ", since EIK and
   * "stream" join with no separator; ERROR adds the text that precedes the error code.
   */
  private static final String EVENT = "event " + EIK + "stream: ";
  private static final String ERROR = "event-error " + EIK + "stream: exception ";
  private Dart dart;
  private Host host;

  @Before
  public void freshTerminal() throws Exception {
    // Clearing the static singleton gives each test a new terminal; without it, state such as the
    // sale counter would carry over and ids would no longer start at 00000001.
    Field singleton = YomaniTerminal.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    singleton.set(null, null);
    dart = new Dart();
    host = new Host(dart);
    // Subscribes to the event channel before any sale so that every event of the test is recorded.
    dart.listen(EIK + "stream");
  }

  private void start(int timeout, String currency) throws Exception {
    assertEquals("reply " + EIK + " start: \"OK\"", dart.call(EIK, "start", Dart.parse(
        "{\"cardRecognitionTimeout\":" + timeout + ",\"cardInfoTrailingRequestTimeout\":5,"
            + "\"certificationModeEnabled\":false,\"certificationFilePath\":\"\",\"certificationFileName\":\"\","
            + "\"currencyCode\":\"" + currency + "\",\"deliveryTimeout\":10}")));
  }

  private String sale(int amount) throws Exception {
    return dart.call(EIK, "sale", Dart.parse("{\"amount\":" + amount + "}"));
  }

  /** The Nth eikstream line, waiting up to 10 s for it. */
  private String event(int n) {
    List<String> events = dart.linesStarting("event");
    // Polls every 50 ms, at most 200 times; the assertion then demands exactly n lines, so a
    // missing event and an extra event both fail.
    for (int waited = 0; events.size() < n && waited < 10_000; waited += 50) {
      Dart.idle(50);
      events = dart.linesStarting("event");
    }
    assertEquals(n, events.size());
    return events.get(n - 1);
  }

  private static String paid(String id, int amount, String currency, String brand) {
    return EVENT + Dart.json("{\"actionId\":\"" + id + "\",\"amount\":" + amount
        + ",\"currencyCode\":\"" + currency + "\",\"cardBrand\":\"" + brand + "\"}");
  }

  @Test
  public void salesArePaidByCard() throws Exception {
    start(5, "EUR");
    assertEquals("reply " + EIK + " sale: \"00000001\"", sale(1250));
    host.payCard("VISA");
    assertEquals(paid("00000001", 1250, "EUR", "VISA"), event(1));
    assertEquals("reply " + EIK + " sale: \"00000002\"", sale(990));
    host.payCard("BANCONTACT");
    assertEquals(paid("00000002", 990, "EUR", "BANCONTACT"), event(2));
  }

  @Test
  public void stopAndCancelCancelTheRunningSale() throws Exception {
    start(5, "EUR");
    // Cancel with no sale running still replies OK.
    assertEquals("reply " + EIK + " cancel: \"OK\"", dart.call(EIK, "cancel", null));
    sale(700);
    dart.call(EIK, "cancel", null);
    assertEquals(ERROR + "cancelled", event(1));
    sale(500);
    host.stop();
    assertEquals(ERROR + "cancelled", event(2));
  }

  @Test
  public void saleWithoutCardTimesOut() throws Exception {
    start(1, "EUR");
    sale(500);
    // With a timeout of 1, no event may have arrived 700 ms after the sale; event(1) then waits up
    // to 10 s for the timeout error.
    Dart.idle(700);
    assertEquals(0, dart.linesStarting("event").size());
    assertEquals(ERROR + "timeout", event(1));
  }

  @Test
  public void rulesOfSales() throws Exception {
    assertEquals("error " + EIK + " sale: terminalNotStarted terminalNotStarted", sale(100));
    start(5, "USD");
    assertEquals("reply " + EIK + " sale: \"00000001\"", sale(100));
    // The refused sale takes no id: the next accepted sale is 00000002.
    assertEquals("error " + EIK + " sale: saleInProgress saleInProgress", sale(200));
    host.payCard("ALIPAY");
    assertEquals(paid("00000001", 100, "USD", "ALIPAY"), event(1));
    assertEquals("reply " + EIK + " sale: \"00000002\"", sale(300));
    host.payCard("BANCONTACT_MISTERCASH");
    assertEquals(paid("00000002", 300, "USD", "BANCONTACT_MISTERCASH"), event(2));
  }
}
