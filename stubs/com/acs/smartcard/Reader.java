// Stand-in for the ACS smart-card library's Reader with an ACR1222L attached over USB: takes ACS
// vendor devices (0x072F), three slots (0 contactless, 1-2 SAM), answers FF CA 00 00 00 with the
// presented card's UID + 90 00, and shows the LCD escape commands (clear, backlight, text) as device
// output. Host hook: present(uid) puts a contactless card on the open reader.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import host.Device;
import java.util.Arrays;

public class Reader {
  public static final int CARD_UNKNOWN = 0;
  public static final int CARD_ABSENT = 1;
  public static final int CARD_PRESENT = 2;
  public static final int CARD_SPECIFIC = 6;
  public static final int CARD_WARM_RESET = 2;
  public static final int PROTOCOL_T0 = 1;
  public static final int PROTOCOL_T1 = 2;
  public static final int IOCTL_CCID_ESCAPE = 0x310000 | 3500 << 2;
  private static final int VENDOR_ACS = 0x072F;
  private static final int SLOTS = 3;
  /** PC/SC contactless ATR without historical bytes. */
  private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
  private static final byte[] OK = {(byte) 0x90, 0x00};

  /** The reader last opened: the one a presented card reaches. */
  private static volatile Reader opened;

  private final UsbManager manager;
  private UsbDevice device;
  private OnStateChangeListener listener;
  private byte[] uid;
  private byte[] atr;
  private final char[][] lcd = new char[2][16];

  public interface OnStateChangeListener {
    void onStateChange(int slotNum, int prevState, int currState);
  }

  public Reader(UsbManager manager) {
    this.manager = manager;
  }

  /** Host hook: a contactless card with this UID is put on the open reader (any card there leaves). */
  public static void present(byte[] cardUid) {
    Reader reader = opened;
    if (reader == null) {
      return;
    }
    if (reader.uid != null) {
      reader.uid = null;
      reader.atr = null;
      reader.changed(CARD_PRESENT, CARD_ABSENT);
    }
    reader.uid = cardUid.clone();
    reader.changed(CARD_ABSENT, CARD_PRESENT);
  }

  private void changed(int prev, int curr) {
    if (listener != null) {
      listener.onStateChange(0, prev, curr);
    }
  }

  public void setOnStateChangeListener(OnStateChangeListener listener) {
    this.listener = listener;
  }

  public boolean isSupported(UsbDevice device) {
    return device.getVendorId() == VENDOR_ACS;
  }

  public synchronized void open(UsbDevice device) {
    if (!isSupported(device)) {
      throw new IllegalArgumentException("The device is not supported");
    }
    if (!manager.hasPermission(device)) {
      throw new IllegalArgumentException("No permission to open " + device.getDeviceName());
    }
    this.device = device;
    for (char[] line : lcd) {
      Arrays.fill(line, ' ');
    }
    opened = this;
    Device.out(getReaderName() + " open, " + SLOTS + " slots");
  }

  public synchronized void close() {
    if (device != null) {
      Device.out(getReaderName() + " closed");
      device = null;
      uid = null;
      atr = null;
      if (opened == this) {
        opened = null;
      }
    }
  }

  public UsbDevice getDevice() {
    return device;
  }

  public String getReaderName() {
    return device == null ? null : device.getProductName();
  }

  public int getNumSlots() {
    return device == null ? 0 : SLOTS;
  }

  public byte[] getAtr(int slotNum) {
    return slotNum == 0 ? atr : null;
  }

  /** Powers (resets) the card in the slot; only slot 0 (contactless) ever holds one here. */
  public synchronized byte[] power(int slotNum, int action) {
    checkCard(slotNum);
    // The action is ignored and a fixed ATR is returned; the ACS Reader instead powers down,
    // cold-resets or warm-resets the card as the action says, and returns the card's own ATR.
    atr = ATR.clone();
    return atr;
  }

  /** The contactless card speaks T=1 only. */
  public synchronized int setProtocol(int slotNum, int preferredProtocols) {
    checkCard(slotNum);
    if ((preferredProtocols & PROTOCOL_T1) == 0) {
      throw new IllegalStateException("The card does not take the protocol " + preferredProtocols);
    }
    return PROTOCOL_T1;
  }

  public synchronized int transmit(int slotNum, byte[] sendBuffer, int sendLength, byte[] recvBuffer, int recvLength) {
    checkCard(slotNum);
    if (atr == null) {
      throw new IllegalStateException("The card is not powered");
    }
    byte[] response;
    if (sendLength == 5 && (sendBuffer[0] & 0xFF) == 0xFF && (sendBuffer[1] & 0xFF) == 0xCA
        && sendBuffer[2] == 0 && sendBuffer[3] == 0) {
      int le = sendBuffer[4] & 0xFF;
      if (le != 0 && le != uid.length) {
        response = new byte[] {0x6C, (byte) uid.length};
      } else {
        response = Arrays.copyOf(uid, uid.length + 2);
        response[uid.length] = (byte) 0x90;
      }
    } else {
      // Every APDU other than FF CA 00 00 is answered 6A 81 here without reaching a card, whereas
      // the ACS Reader sends any APDU to the card in the slot.
      response = new byte[] {0x6A, (byte) 0x81};
    }
    return answer(response, recvBuffer, recvLength);
  }

  /** Escape commands to the reader itself: FF 00 60 (clear LCD), 64 (backlight), 68 (LCD text). */
  public synchronized int control(int slotNum, int controlCode, byte[] sendBuffer, int sendLength, byte[] recvBuffer, int recvLength) {
    checkOpen(slotNum);
    if (controlCode != IOCTL_CCID_ESCAPE) {
      throw new IllegalArgumentException("Control code not supported: " + controlCode);
    }
    byte[] cmd = Arrays.copyOf(sendBuffer, sendLength);
    if (sendLength < 5 || (cmd[0] & 0xFF) != 0xFF || cmd[1] != 0 || sendLength != 5 + (cmd[4] & 0xFF)) {
      return answer(new byte[] {0x63, 0x00}, recvBuffer, recvLength);
    }
    String name = getReaderName() + " lcd";
    switch (cmd[2]) {
      case 0x60:
        for (char[] line : lcd) {
          Arrays.fill(line, ' ');
        }
        Device.out(name + " clear");
        break;
      case 0x64:
        Device.out(name + " backlight " + (cmd[3] == 0 ? "off" : "on"));
        break;
      case 0x68:
        int line = (cmd[3] & 0xFF) >> 6;
        int column = cmd[3] & 0x3F;
        int length = cmd[4] & 0xFF;
        if (line > 1 || column + length > 16) {
          return answer(new byte[] {0x63, 0x00}, recvBuffer, recvLength);
        }
        for (int i = 0; i < length; i++) {
          lcd[line][column + i] = (char) cmd[5 + i];
        }
        Device.out(name + " line " + line + ": " + new String(lcd[line]).stripTrailing());
        break;
      default:
        return answer(new byte[] {0x63, 0x00}, recvBuffer, recvLength);
    }
    return answer(OK, recvBuffer, recvLength);
  }

  private void checkOpen(int slotNum) {
    if (device == null) {
      throw new IllegalStateException("The reader is not open");
    }
    if (slotNum < 0 || slotNum >= SLOTS) {
      throw new IllegalArgumentException("No slot " + slotNum);
    }
  }

  private void checkCard(int slotNum) {
    checkOpen(slotNum);
    if (slotNum != 0 || uid == null) {
      throw new IllegalStateException("No card in slot " + slotNum);
    }
  }

  private static int answer(byte[] response, byte[] recvBuffer, int recvLength) {
    if (recvLength < response.length) {
      throw new IllegalArgumentException("The receive buffer is too small");
    }
    System.arraycopy(response, 0, recvBuffer, 0, response.length);
    return response.length;
  }
}
