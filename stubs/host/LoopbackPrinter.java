// Stand-in for the receipt and label printers on the network (a device): listens on 127.0.0.1, shows what
// it receives (printable text as is, other bytes as <HEX>), and answers the status queries of ESC/POS
// (DLE EOT n), TSC (ESC !?), StarIO and the Star LAN-setting query.
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class LoopbackPrinter {
  public static final int PORT = 9100;

  public static volatile boolean coverOpen;
  public static volatile boolean paperEmpty;
  public static volatile boolean offline;
  /** The Star steady-LAN value that the set command gave last. */
  public static volatile int steadyLan = 0x00;

  private static ServerSocket server;

  private LoopbackPrinter() {}

  public static synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
    Thread accept = new Thread(LoopbackPrinter::acceptLoop, "loopback-printer");
    accept.setDaemon(true);
    accept.start();
  }

  public static synchronized void stop() throws IOException {
    if (server != null) {
      server.close();
      server = null;
    }
    coverOpen = paperEmpty = offline = false;
  }

  private static void acceptLoop() {
    ServerSocket listening = server;
    while (!listening.isClosed()) {
      try {
        Socket socket = listening.accept();
        Thread session = new Thread(() -> serve(socket), "loopback-printer-session");
        session.setDaemon(true);
        session.start();
      } catch (IOException closed) {
        return;
      }
    }
  }

  private static void serve(Socket socket) {
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    try (Socket s = socket) {
      s.setSoTimeout(200);
      InputStream in = s.getInputStream();
      OutputStream out = s.getOutputStream();
      byte[] buffer = new byte[4096];
      while (true) {
        int n;
        try {
          n = in.read(buffer);
        } catch (SocketTimeoutException idle) {
          show(received);
          continue;
        }
        if (n < 0) {
          break;
        }
        received.write(buffer, 0, n);
        answer(received.toByteArray(), out);
      }
    } catch (IOException ignored) {
      // the client went away
    }
    show(received);
  }

  /** Answers every complete query at the end of what was received so far. */
  private static void answer(byte[] data, OutputStream out) throws IOException {
    int n = data.length;
    if (n >= 3 && data[n - 3] == 0x10 && data[n - 2] == 0x04) {
      out.write(escPosStatus(data[n - 1]));
    } else if (n >= 3 && data[n - 3] == 0x1b && data[n - 2] == '!' && data[n - 1] == '?') {
      out.write(tscStatus());
    }
    out.flush();
  }

  /** ESC/POS real-time status: 1 printer, 2 offline cause, 3 error cause, 4 paper sensor. */
  static int escPosStatus(int n) {
    switch (n) {
      case 1:
        return 0x16 | (offline || coverOpen ? 0x08 : 0);
      case 2:
        return 0x12 | (coverOpen ? 0x04 : 0) | (paperEmpty ? 0x20 : 0);
      case 4:
        return 0x12 | (paperEmpty ? 0x6C : 0);
      default:
        return 0x12;
    }
  }

  /** TSC status byte: bit 0 head open, bit 2 out of paper, bit 4 pause. */
  static int tscStatus() {
    return (coverOpen ? 0x01 : 0) | (paperEmpty ? 0x04 : 0) | (offline ? 0x10 : 0);
  }

  private static void show(ByteArrayOutputStream received) {
    if (received.size() == 0) {
      return;
    }
    StringBuilder text = new StringBuilder("printer ");
    for (byte b : received.toByteArray()) {
      int c = b & 0xff;
      if (c >= 0x20 && c < 0x7f) {
        text.append((char) c);
      } else {
        text.append(String.format("<%02X>", c));
      }
    }
    received.reset();
    Device.out(text.toString());
  }
}
