// Stand-in for the Epson ePOS2 SDK's Printer: queues the add* calls as ESC/POS bytes, sends them over TCP
// to the target "TCP:host[:port]" (port 9100 unless given) and reads the printer's state with DLE EOT.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.epson.epos2.Epos2Exception;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Printer {
  public static final int FALSE = 0;
  public static final int TRUE = 1;
  public static final int PARAM_UNSPECIFIED = -1;
  public static final int PARAM_DEFAULT = -2;
  public static final int MODEL_ANK = 0;
  public static final int HRI_NONE = 0;
  public static final int HRI_ABOVE = 1;
  public static final int FONT_A = 0;
  public static final int COMPRESS_AUTO = 2;

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private Socket socket;

  public Printer(int series, int lang, Context context) {}

  public void connect(String target, int timeout) throws Epos2Exception {
    String[] t = target.split(":");
    try {
      if (socket != null || !t[0].equals("TCP")) {
        throw new IOException(target);
      }
      Socket s = new Socket();
      int ms = timeout > 0 ? timeout : 15000;
      s.connect(new InetSocketAddress(t[1], t.length > 2 ? Integer.parseInt(t[2]) : 9100), ms);
      s.setSoTimeout(ms);
      socket = s;
    } catch (IOException | RuntimeException e) {
      throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
    }
  }

  /** Like the SDK, refuses with ERR_ILLEGAL when not connected. */
  public void disconnect() throws Epos2Exception {
    if (socket == null) {
      throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
    }
    try {
      socket.close();
    } catch (IOException ignored) {
      // closed anyway
    }
    socket = null;
  }

  public void clearCommandBuffer() {
    buffer.reset();
  }

  public void sendData(int timeout) throws Epos2Exception {
    try {
      if (socket == null) {
        throw new IOException("not connected");
      }
      socket.getOutputStream().write(buffer.toByteArray());
    } catch (IOException e) {
      throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT);
    }
  }

  /** Asks DLE EOT 1 (printer), 2 (offline cause), 3 (error cause) and 4 (paper sensor). */
  public PrinterStatusInfo getStatus() {
    PrinterStatusInfo info = new PrinterStatusInfo();
    int[] s = new int[5];
    try {
      OutputStream out = socket.getOutputStream();
      InputStream in = socket.getInputStream();
      for (int n = 1; n <= 4; n++) {
        out.write(new byte[] {0x10, 0x04, (byte) n});
        if ((s[n] = in.read()) < 0) {
          throw new IOException("closed");
        }
      }
    } catch (IOException | NullPointerException e) {
      info.connection = FALSE;
      return info;
    }
    info.connection = TRUE;
    info.online = bit(s[1], 0x08) == TRUE ? FALSE : TRUE;
    info.waitOnline = bit(s[1], 0x20);
    info.panelSwitch = bit(s[1], 0x40);
    info.coverOpen = bit(s[2], 0x04);
    info.paperFeed = bit(s[2], 0x08);
    info.errorStatus = (s[3] & 0x20) != 0 ? 3 : (s[3] & 0x08) != 0 ? 2 : (s[3] & 0x04) != 0 ? 1
        : (s[3] & 0x40) != 0 ? 4 : 0;
    info.paper = (s[4] & 0x60) != 0 ? 2 : (s[4] & 0x0C) != 0 ? 1 : 0;
    return info;
  }

  private static int bit(int status, int mask) {
    return (status & mask) != 0 ? TRUE : FALSE;
  }

  private void add(int... bytes) {
    for (int b : bytes) {
      buffer.write(b);
    }
  }

  public void addCommand(byte[] data) {
    buffer.write(data, 0, data.length);
  }

  public void addText(String text) {
    addCommand(text.getBytes(StandardCharsets.ISO_8859_1));
  }

  public void addTextAlign(int align) {
    add(0x1b, 'a', Math.max(align, 0));
  }

  public void addTextFont(int font) {
    add(0x1b, 'M', Math.max(font, 0));
  }

  public void addTextSmooth(int smooth) {
    add(0x1d, 'b', smooth == TRUE ? 1 : 0);
  }

  /** Width and height multipliers 1-8; default 1. */
  public void addTextSize(int width, int height) {
    add(0x1d, '!', (Math.max(width, 1) - 1) << 4 | (Math.max(height, 1) - 1));
  }

  /** Reverse, underline and emphasis on when TRUE; color 1 is the first (black) ink. */
  public void addTextStyle(int reverse, int ul, int em, int color) {
    add(0x1d, 'B', reverse == TRUE ? 1 : 0, 0x1b, '-', ul == TRUE ? 1 : 0, 0x1b, 'E', em == TRUE ? 1 : 0,
        0x1b, 'r', color > 1 ? 1 : 0);
  }

  public void addFeedLine(int lines) {
    add(0x1b, 'd', lines);
  }

  public void addFeedUnit(int units) {
    add(0x1b, 'J', units);
  }

  /** 0 cuts where the paper is; otherwise feeds to the cutter first. */
  public void addCut(int type) {
    add(type == 0 ? new int[] {0x1d, 'V', 1} : new int[] {0x1d, 'V', 66, 0});
  }

  /** Drawer pin 2 (0) or 5 (1); pulse 100-500 ms for time 0-4, 100 ms by default. */
  public void addPulse(int drawer, int time) {
    int t = (Math.max(time, 0) + 1) * 50;
    add(0x1b, 'p', drawer == 1 ? 1 : 0, t, t);
  }

  /** Types UPC-A, UPC-E, EAN13, JAN13, EAN8, JAN8, CODE39, ITF, CODABAR, CODE93, CODE128 (0-10). */
  public void addBarcode(String data, int type, int hri, int font, int width, int height) {
    add(0x1d, 'H', Math.max(hri, 0), 0x1d, 'f', Math.max(font, 0), 0x1d, 'w', width < 0 ? 3 : width,
        0x1d, 'h', height < 0 ? 162 : height);
    byte[] d = (type == 10 && !data.startsWith("{") ? "{B" + data : data).getBytes(StandardCharsets.ISO_8859_1);
    add(0x1d, 'k', "ABCCDDEFGHI".charAt(type), d.length);
    addCommand(d);
  }

  /** QR code: type 2 model 1, 3 model 2, 4 micro; level 9-12 is L, M, Q, H; width the module size. */
  public void addSymbol(String data, int type, int level, int width, int height, int size) {
    byte[] d = data.getBytes(StandardCharsets.UTF_8);
    add(0x1d, '(', 'k', 4, 0, 49, 65, 47 + type, 0, 0x1d, '(', 'k', 3, 0, 49, 67, width,
        0x1d, '(', 'k', 3, 0, 49, 69, 39 + level, 0x1d, '(', 'k', d.length + 3, (d.length + 3) >> 8, 49, 80, 48);
    addCommand(d);
    add(0x1d, '(', 'k', 3, 0, 49, 81, 48);
  }

  /** Prints the logo stored in the printer under key1. */
  public void addLogo(int key1, int key2) {
    add(0x1c, 'p', key1, 0);
  }

  /** The width x height area at x, y of the bitmap as a raster image, dark pixels printed. */
  public void addImage(Bitmap bitmap, int x, int y, int width, int height, int color, int mode,
      int halftone, double brightness, int compress) {
    int rowBytes = (width + 7) / 8;
    add(0x1d, 'v', '0', 0, rowBytes, rowBytes >> 8, height, height >> 8);
    for (int row = y; row < y + height; row++) {
      for (int col = 0; col < rowBytes * 8; col += 8) {
        int bits = 0;
        for (int i = 0; i < 8; i++) {
          int px = x + col + i;
          int c = col + i < width && px < bitmap.getWidth() && row < bitmap.getHeight()
              ? bitmap.getPixel(px, row) : Color.WHITE;
          bits |= Color.alpha(c) > 127 && Color.red(c) + Color.green(c) + Color.blue(c) < 384 ? 0x80 >> i : 0;
        }
        buffer.write(bits);
      }
    }
  }
}
