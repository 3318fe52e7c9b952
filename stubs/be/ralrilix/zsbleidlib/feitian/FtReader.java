// Stand-in for the Feitian BLE reader SDK's FtReader, playing a "Sipiro M BLE" reader and a BeID card
// in it (devices): SELECT, READ BINARY, VERIFY, MSE SET and PSO signature; host hooks insert/remove a card.
package be.ralrilix.zsbleidlib.feitian;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class FtReader {
  private static final int CARD_PRESENT = 1;
  private static final int CARD_ABSENT = 3;
  private static final int ERROR = -1;
  private static final HexFormat HEX = HexFormat.of().withUpperCase();

  private static FtReader connected;
  // The card: files by path (null when no card is in), PIN, tries left, session state.
  private static Map<String, byte[]> files;
  private static String pin;
  private static int tries;
  private static boolean powered;
  private static boolean verified;
  private static int keyRef;
  private static String path = "3F00";
  private static KeyPair key;

  private final String address;
  private final Context context;
  private Handler handler;
  private boolean open = true;

  public FtReader(String address, Context context) {
    this.address = address;
    this.context = context;
    connected = this;
  }

  /** Host: a card with these files (by id: 40xx lie in DF01, the others in DF00) and this PIN goes in. */
  public static synchronized void insertCard(Map<String, byte[]> byId, String cardPin) {
    files = new HashMap<>();
    byId.forEach((id, data) -> files.put((id.startsWith("40") ? "3F00DF01" : "3F00DF00") + id.toUpperCase(), data));
    pin = cardPin;
    tries = 3;
    powered = verified = false;
    keyRef = 0;
    path = "3F00";
    report();
  }

  /** Host: the card is taken out. */
  public static synchronized void removeCard() {
    files = null;
    powered = verified = false;
    report();
  }

  private static void report() {
    if (connected != null && connected.handler != null) {
      connected.handler.obtainMessage(0xE001, connected.getCardStatus(), 0).sendToTarget();
    }
  }

  public void registerCardStatusMonitoring(Handler handler) {
    this.handler = handler;
    report();
  }

  public String getManufacturerName() {
    return "Ralrilix NV/SA";
  }

  public String getReaderModel() {
    return "Sipiro M BLE";
  }

  public String getReaderName() {
    return "Sipiro M BLE";
  }

  public int getCardStatus() {
    return files == null ? CARD_ABSENT : CARD_PRESENT;
  }

  public boolean isPowerOn() throws FtBlueReadException {
    if (!open) {
      throw new FtBlueReadException("Reader closed");
    }
    return powered;
  }

  public int PowerOn() throws FtBlueReadException {
    isPowerOn();
    powered = files != null;
    return powered ? 0 : ERROR;
  }

  public int PowerOff() throws FtBlueReadException {
    isPowerOn();
    powered = verified = false;
    return 0;
  }

  /** Closes the BLE link, which the system announces with ACL_DISCONNECTED. */
  public void readerClose() {
    open = false;
    if (connected == this) {
      connected = null;
    }
    Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    context.sendBroadcast(intent);
  }

  /** Sends the first LEN bytes of CMD to the powered card; its answer ends with the status word. */
  public int transApdu(int len, byte[] cmd, int[] respLen, byte[] resp) {
    if (!open || !powered) {
      return ERROR;
    }
    byte[] answer = answer(Arrays.copyOf(cmd, len));
    System.arraycopy(answer, 0, resp, 0, answer.length);
    respLen[0] = answer.length;
    return 0;
  }

  private static synchronized byte[] answer(byte[] c) {
    int p1 = c[2] & 0xFF;
    int p2 = c[3] & 0xFF;
    int lc = c.length > 4 ? c[4] & 0xFF : 0;
    byte[] data = Arrays.copyOfRange(c, 5, Math.min(c.length, 5 + lc));
    try {
      switch (c[1] & 0xFF) {
        case 0xA4: { // SELECT by id under the current DF (P1 02), or by the full path (P1 08)
          String id = HEX.formatHex(data);
          String to = p1 == 0x08 || id.equals("3F00") ? id
              : id.startsWith("DF") ? "3F00" + id : path.substring(0, Math.min(8, path.length())) + id;
          if (!to.matches("3F00(DF0[01])?") && !files.containsKey(to)) {
            return sw(0x6A82);
          }
          path = to;
          return sw(0x9000);
        }
        case 0xB0: { // READ BINARY at offset P1P2, Le bytes; 6C xx when fewer are left
          byte[] file = files.get(path);
          int offset = p1 << 8 | p2;
          if (file == null) {
            return sw(0x6986);
          } else if (offset >= file.length) {
            return sw(0x6B00);
          } else if (lc > file.length - offset) {
            return sw(0x6C00 | file.length - offset);
          }
          return ok(Arrays.copyOfRange(file, offset, offset + lc));
        }
        case 0x20: { // VERIFY: 2N then the N digits packed two a byte, padded with F nibbles
          if (tries == 0) {
            return sw(0x6983);
          } else if (!HEX.formatHex(data).substring(2 + (data[0] & 0x0F)).matches("F*")) {
            return sw(0x6A80); // a malformed PIN block
          }
          verified = HEX.formatHex(data).substring(2, 2 + (data[0] & 0x0F)).equals(pin);
          tries = verified ? 3 : tries - 1;
          return verified ? sw(0x9000) : tries == 0 ? sw(0x6983) : sw(0x63C0 | tries);
        }
        case 0x22: // MSE SET: the last byte names the key
          keyRef = data[data.length - 1] & 0xFF;
          return sw(0x9000);
        case 0x2A: { // PSO COMPUTE DIGITAL SIGNATURE over the DigestInfo
          if (!verified) {
            return sw(0x6982);
          } else if (keyRef == 0) {
            return sw(0x6985);
          }
          Signature signature = Signature.getInstance("NONEwithRSA");
          signature.initSign(key().getPrivate());
          signature.update(data);
          return ok(signature.sign());
        }
        default:
          return sw(0x6D00);
      }
    } catch (Exception e) {
      return sw(0x6F00);
    }
  }

  private static byte[] sw(int sw) {
    return new byte[] {(byte) (sw >> 8), (byte) sw};
  }

  private static byte[] ok(byte[] data) {
    byte[] answer = Arrays.copyOf(data, data.length + 2);
    answer[data.length] = (byte) 0x90;
    return answer;
  }

  /** Host: the card's signing key, made once; certificate files the host gives may carry its public key. */
  public static synchronized KeyPair key() throws Exception {
    if (key == null) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      key = generator.generateKeyPair();
    }
    return key;
  }
}
