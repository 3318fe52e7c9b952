// Stand-in for the receipt and label printers on the network (a device): listens on 127.0.0.1, shows what
// it receives (printable text as is, other bytes as <HEX>), and answers the status queries of ESC/POS
// (DLE EOT n), TSC (ESC !?), StarIO and the Star LAN-setting query.
package host;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public final class LoopbackPrinter {
  public static final int PORT = 9100;

  public static volatile boolean coverOpen;
  public static volatile boolean paperEmpty;
  public static volatile boolean offline;
  /** The Star steady-LAN value that the set command gave last. */
  public static volatile int steadyLan = 0x00;

  private static ServerSocket server;
  /** StarIO asks for the status on 9101 and, before it connects, who is at the address on UDP 22222. */
  private static ServerSocket starStatus;
  private static DatagramSocket starProbe;
  /** The ETB counter that StarIO's checked blocks wait on: ESC RS E n sets it, each ETB adds one. */
  static volatile int etb;

  private LoopbackPrinter() {}

  public static synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
    Thread accept = new Thread(LoopbackPrinter::acceptLoop, "loopback-printer");
    accept.setDaemon(true);
    accept.start();
    starStatus = new ServerSocket();
    starStatus.setReuseAddress(true);
    starStatus.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9101));
    starProbe = new DatagramSocket(22222, InetAddress.getLoopbackAddress());
    for (Runnable loop : new Runnable[] {LoopbackPrinter::starStatusLoop, LoopbackPrinter::starProbeLoop}) {
      Thread thread = new Thread(loop, "loopback-printer-star");
      thread.setDaemon(true);
      thread.start();
    }
  }

  public static synchronized void stop() throws IOException {
    if (server != null) {
      server.close();
      server = null;
      for (Closeable star : new Closeable[] {starStatus, starProbe}) {
        if (star != null) {
          star.close();
        }
      }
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
      int skip = 0;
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
        skip = star(buffer, n, skip, out);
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

  /**
   * Follows what StarIO sends in a chunk: the ETB counter, the Star LAN-setting query and set command.
   * Raster images (ESC GS S m xL xH yL yH n, then x * y bytes) are skipped; returns what is left of one.
   */
  private static int star(byte[] b, int n, int skip, OutputStream out) throws IOException {
    byte[] query = {0x1b, 0x1d, 0x29, 0x4e, 0x02, 0x00, 0x49, 0x01};
    byte[] set = {0x1b, 0x1d, 0x29, 0x4e, 0x03, 0x00, 0x39, 0x01};
    int i = skip;
    for (; i < n; i++) {
      if (b[i] == 0x17) {
        etb = (etb + 1) & 0x1f;
      } else if (b[i] == 0x1b && i + 3 < n && b[i + 1] == 0x1e && b[i + 2] == 'E') {
        etb = b[i + 3] & 0x1f;
      } else if (b[i] == 0x1b && i + 8 < n && b[i + 1] == 0x1d && b[i + 2] == 'S') {
        i += 8 + ((b[i + 4] & 0xff) | (b[i + 5] & 0xff) << 8) * ((b[i + 6] & 0xff) | (b[i + 7] & 0xff) << 8);
      } else if (starts(b, i, n, set) && i + 8 < n) {
        steadyLan = b[i + 8] & 0xff;
      } else if (starts(b, i, n, query)) {
        out.write(query);
        out.write(new byte[] {(byte) steadyLan, 0x0a, 0x00});
      }
    }
    return i - n;
  }

  private static boolean starts(byte[] b, int i, int n, byte[] prefix) {
    for (int k = 0; k < prefix.length; k++) {
      if (i + k >= n || b[i + k] != prefix[k]) {
        return false;
      }
    }
    return true;
  }

  /** StarIO's status on 9101: a request starting '2' gets 9 bytes (offline, cover, paper, ETB counter). */
  private static void starStatusLoop() {
    ServerSocket listening = starStatus;
    while (!listening.isClosed()) {
      try (Socket s = listening.accept()) {
        s.setSoTimeout(1000);
        byte[] request = new byte[64];
        if (s.getInputStream().read(request) > 0 && request[0] == '2') {
          int c = etb;
          s.getOutputStream().write(new byte[] {0x23, (byte) 0x80,
              (byte) ((offline || coverOpen || paperEmpty ? 0x08 : 0) | (coverOpen ? 0x20 : 0)), 0, 0,
              (byte) (paperEmpty ? 0x08 : 0), 0, (byte) ((c & 0x07) << 1 | (c & 0x18) << 2), 0});
        }
      } catch (IOException closedOrIdle) {
        // closed, or the request did not come
      }
    }
  }

  /** Answers StarIO's UDP probe (STR_BCAST ...) with the model name at offset 36. */
  private static void starProbeLoop() {
    DatagramSocket socket = starProbe;
    byte[] request = new byte[512];
    while (!socket.isClosed()) {
      try {
        DatagramPacket probe = new DatagramPacket(request, request.length);
        socket.receive(probe);
        byte[] reply = Arrays.copyOf("STR_BCAST".getBytes(), 64);
        System.arraycopy("LOOPBACK".getBytes(), 0, reply, 36, 8);
        socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
      } catch (IOException closed) {
        return;
      }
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
