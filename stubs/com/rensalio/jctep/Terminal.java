// Stand-in for the Worldline CTEP library's Yomani payment terminal (a device): runs one sale at a time,
// waits up to the card-recognition timeout for a presented card and reports the outcome to its listener.
package com.rensalio.jctep;

import com.rensalio.jctep.transaction.sale.CardBrandIdentifier;
import host.Device;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class Terminal {
  private static final Object CANCELLED = new Object();
  private static volatile Terminal current;
  private final Settings settings;
  private final SaleListener listener;
  /** The running sale's mailbox: the presented card's brand value, or CANCELLED. */
  private volatile BlockingQueue<Object> sale;

  public interface SaleListener {
    void onSaleCompleted(SaleSystemActionIdentifier id, long amount, long cardBrand);

    void onSaleFailed(SaleSystemActionIdentifier id, String reason);
  }

  public Terminal(Settings settings, SaleListener listener) {
    this.settings = settings;
    this.listener = listener;
  }

  public void start() {
    current = this;
    Device.out("yomani ready " + settings);
  }

  public synchronized void startSale(SaleSystemActionIdentifier id, long amount) {
    if (sale != null) {
      throw new IllegalStateException("saleInProgress");
    }
    BlockingQueue<Object> mailbox = sale = new ArrayBlockingQueue<>(1);
    Device.out("yomani sale " + id + " " + amount + " " + settings.getCurrencyCode() + ", present card");
    new Thread(() -> {
      Object got = null;
      try {
        got = mailbox.poll(settings.getCardRecognitionTimeout(), TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        got = CANCELLED;
      }
      synchronized (this) {
        sale = null;
      }
      if (got instanceof Long) {
        Device.out("yomani sale " + id + " approved");
        listener.onSaleCompleted(id, amount, (Long) got);
      } else {
        String reason = got == null ? "timeout" : "cancelled";
        Device.out("yomani sale " + id + " " + reason);
        listener.onSaleFailed(id, reason);
      }
    }).start();
  }

  public void cancel() {
    BlockingQueue<Object> mailbox = sale;
    if (mailbox != null) {
      mailbox.offer(CANCELLED);
    }
  }

  /** Host hook: a card of BRAND is presented to the last started terminal; read only during a sale. */
  public static void presentCard(CardBrandIdentifier brand) {
    Terminal terminal = current;
    BlockingQueue<Object> mailbox = terminal == null ? null : terminal.sale;
    Device.out("yomani card " + brand + (mailbox == null ? " ignored, no sale" : ""));
    if (mailbox != null) {
      mailbox.offer(brand.getValue());
    }
  }
}
