package be.dalravia.easystore;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import be.ralrilix.zsbleidlib.feitian.FtReader;
import com.acs.smartcard.Reader;
import com.ciontek.ciontekposservice.ICiontekPosService;
import com.ciontek.ciontekposservice.PosService;
import com.rensalio.jctep.Terminal;
import com.rensalio.jctep.transaction.sale.CardBrandIdentifier;
import host.LoopbackPrinter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import org.robolectric.shadows.ShadowServiceManager;

/** Plays the device world around the app: the start's host lines, and the tests' too. */
public final class Host {
  private final Dart dart;

  public Host(Dart dart) {
    this.dart = dart;
    BluetoothAdapter.getDefaultAdapter().enable(); // the BLE eID reader needs it on
  }

  /** {@code @account NAME TYPE}: the system holds an account. */
  public void account(String name, String type) {
    shadowOf(AccountManager.get(dart.activity)).addAccount(new Account(name, type));
  }

  /** The CS30 terminal's POS service stand-in runs as "posmanager" (the start does this first). */
  public void posService() {
    ShadowServiceManager.addBinderService("posmanager", ICiontekPosService.class, new PosService());
  }

  /** {@code @pay-card BRAND}: a card of that CardBrandIdentifier is presented to the payment terminal. */
  public void payCard(String brand) {
    Terminal.presentCard(CardBrandIdentifier.valueOf(brand));
  }

  /** {@code @printer-cover open|closed}: the loopback printer reports its cover open or closed. */
  public void printerCover(boolean open) {
    LoopbackPrinter.coverOpen = open;
  }

  /** {@code @usb PRODUCT}: an ACS (vendor 0x072F) reader of that product name is attached. */
  public void usb(String product) {
    attachUsb(0x072F, 0, "ACS", product, new UsbConfiguration[0], "", false);
  }

  /** {@code @usb-grant}: the system grants the app's pending USB permission request for each attached device. */
  public void usbGrant() throws Exception {
    UsbManager usb = dart.activity.getSystemService(UsbManager.class);
    PendingIntent pending = PendingIntent.getBroadcast(dart.activity, 0,
        new Intent("be.dalravia.flutter_acs_reader.USB_PERMISSION"),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    for (UsbDevice device : usb.getDeviceList().values()) {
      if (pending != null && !usb.hasPermission(device)) {
        usb.grantPermission(device);
        pending.send(dart.activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
      }
    }
  }

  /** {@code @nfc UIDHEX}: a contactless card with that UID is presented to the open ACS reader. */
  public void nfc(String uidHex) {
    Reader.present(HexFormat.of().parseHex(uidHex));
  }

  /** {@code @ble NAME RSSI}: a BLE device of that name advertises to the running scans. */
  public void ble(String name, int rssi) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice device = adapter.getRemoteDevice(
        String.format("F7:00:00:00:%02X:%02X", name.hashCode() >> 8 & 0xFF, name.hashCode() & 0xFF));
    shadowOf(device).setName(name);
    byte[] record = ("\0\t" + name).getBytes(); // one AD structure: complete local name
    record[0] = (byte) (record.length - 1);
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime());
    for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }

  /** {@code @eid-card FILEID=HEX ... [pin=PIN]}: a BeID card with those files goes into the BLE reader. */
  public void eidCard(String... specs) {
    Map<String, byte[]> files = new HashMap<>();
    String pin = null;
    for (String spec : specs) {
      String[] pair = spec.split("=", 2);
      if (pair[0].equals("pin")) {
        pin = pair[1];
      } else {
        files.put(pair[0], HexFormat.of().parseHex(pair[1]));
      }
    }
    FtReader.insertCard(files, pin);
  }

  /** {@code @eid-remove}: the card is taken out of the BLE reader. */
  public void eidRemove() {
    FtReader.removeCard();
  }

  /** {@code @bt-bonded MAC NAME}: a Bluetooth device of that name is bonded with the system. */
  public void btBonded(String mac, String name) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice device = adapter.getRemoteDevice(mac);
    shadowOf(device).setName(name);
    Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
    bonded.add(device);
    shadowOf(adapter).setBondedDevices(bonded);
  }

  /** {@code @star-usb PRODUCT SERIAL}: a Star (vendor 0x0519) printer is attached by USB, permission granted. */
  public void starUsb(String product, String serial) {
    UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
    configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, null, 7, 1, 2)}); // a printer
    attachUsb(0x0519, 0x0003, "STAR", product, new UsbConfiguration[] {configuration}, serial, true);
  }

  private void attachUsb(int vendor, int productId, String maker, String product,
      UsbConfiguration[] configurations, String serial, boolean granted) {
    UsbManager usb = dart.activity.getSystemService(UsbManager.class);
    shadowOf(usb).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/00"
        + (usb.getDeviceList().size() + 2), vendor, productId, 0, 0, 0, maker, product, "1.00",
        configurations, null, false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return serial;
          }
        }), granted);
  }

  /** {@code @stop}: the activity stops. */
  public void stop() {
    dart.controller.pause().stop();
  }
}
