// Stand-in for the TSC Android SDK's network port (TscWifiActivity): TSPL text over TCP, status from ESC !?.
package com.example.tscdll;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TscWifiActivity {
  /** Status texts for the bits of the ESC !? answer, lowest bit first. */
  private static final String[] STATES = {"Head Open", "Paper Jam", "No Paper", "Ribbon Empty", "Pause", "Printing Batch"};

  private Socket socket;

  public String openport(String ip, int port) {
    closeport();
    try {
      Socket s = new Socket();
      s.connect(new InetSocketAddress(ip, port), 3000);
      s.setSoTimeout(3000);
      socket = s;
      return "1";
    } catch (IOException e) {
      return "-1";
    }
  }

  public String closeport() {
    if (socket == null) {
      return "-1";
    }
    try {
      socket.close();
    } catch (IOException ignored) {
      // already gone
    }
    socket = null;
    return "1";
  }

  public String sendcommand(String command) {
    return send(command.getBytes(StandardCharsets.UTF_8)) ? "1" : "-1";
  }

  public String clearbuffer() {
    return sendcommand("CLS\r\n");
  }

  public String barcode(int x, int y, String type, int height, int hri, int rotation, int narrow, int wide, String text) {
    return sendcommand("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + hri + "," + rotation + ","
        + narrow + "," + wide + ",\"" + text + "\"\r\n");
  }

  public String qrcode(int x, int y, String ecc, String cell, String mode, String rotation, String model, String mask,
      String text) {
    return sendcommand("QRCODE " + x + "," + y + "," + String.join(",", ecc, cell, mode, rotation, model, mask)
        + ",\"" + text + "\"\r\n");
  }

  public String printlabel(int quantity, int copies) {
    return sendcommand("PRINT " + quantity + "," + copies + "\r\n");
  }

  /** Asks the printer with ESC !? and names the first problem bit of its answer; "-1" when not connected. */
  public String status() {
    if (!send(new byte[] {0x1b, '!', '?'})) {
      return "-1";
    }
    int answer;
    try {
      answer = socket.getInputStream().read();
    } catch (IOException e) {
      return "-1";
    }
    if (answer < 0) {
      return "-1";
    }
    for (int bit = 0; bit < STATES.length; bit++) {
      if ((answer & 1 << bit) != 0) {
        return STATES[bit];
      }
    }
    return answer == 0 ? "Ready" : "Error";
  }

  private boolean send(byte[] bytes) {
    if (socket == null) {
      return false;
    }
    try {
      socket.getOutputStream().write(bytes);
      socket.getOutputStream().flush();
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
