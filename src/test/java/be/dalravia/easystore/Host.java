package be.dalravia.easystore;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

/** Plays the device world around the app: the start's host lines, and the tests' too. */
public final class Host {
  private final Dart dart;

  public Host(Dart dart) {
    this.dart = dart;
    android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable(); // the BLE eID reader needs it on
  }

  /** {@code @account NAME TYPE}: the system holds an account. */
  public void account(String name, String type) {
    shadowOf(AccountManager.get(dart.activity)).addAccount(new Account(name, type));
  }

  /** The CS30 terminal's POS service stand-in runs as "posmanager" (the start does this first). */
  public void posService() {
    org.robolectric.shadows.ShadowServiceManager.addBinderService("posmanager",
        com.ciontek.ciontekposservice.ICiontekPosService.class, new com.ciontek.ciontekposservice.PosService());
  }

  /** {@code @pay-card BRAND}: a card of that CardBrandIdentifier is presented to the payment terminal. */
  public void payCard(String brand) {
    com.rensalio.jctep.Terminal.presentCard(
        com.rensalio.jctep.transaction.sale.CardBrandIdentifier.valueOf(brand));
  }

  /** {@code @printer-cover open|closed}: the loopback printer reports its cover open or closed. */
  public void printerCover(boolean open) {
    host.LoopbackPrinter.coverOpen = open;
  }

  /** {@code @usb PRODUCT}: an ACS (vendor 0x072F) reader of that product name is attached. */
  public void usb(String product) {
    android.hardware.usb.UsbManager usb = dart.activity.getSystemService(android.hardware.usb.UsbManager.class);
    shadowOf(usb).addOrUpdateUsbDevice(new android.hardware.usb.UsbDevice.Builder("/dev/bus/usb/001/00"
        + (usb.getDeviceList().size() + 2), 0x072F, 0, 0, 0, 0, "ACS", product, "1.00",
        new android.hardware.usb.UsbConfiguration[0], null, false, false, false, false, false)
        .build(new android.hardware.usb.IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return "";
          }
        }), false);
  }

  /** {@code @usb-grant}: the system grants the app's pending USB permission request for each attached device. */
  public void usbGrant() throws Exception {
    android.hardware.usb.UsbManager usb = dart.activity.getSystemService(android.hardware.usb.UsbManager.class);
    android.app.PendingIntent pending = android.app.PendingIntent.getBroadcast(dart.activity, 0,
        new android.content.Intent("be.dalravia.flutter_acs_reader.USB_PERMISSION"),
        android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_IMMUTABLE);
    for (android.hardware.usb.UsbDevice device : usb.getDeviceList().values()) {
      if (pending != null && !usb.hasPermission(device)) {
        usb.grantPermission(device);
        pending.send(dart.activity, 0, new android.content.Intent().putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device)
            .putExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, true));
      }
    }
  }

  /** {@code @nfc UIDHEX}: a contactless card with that UID is presented to the open ACS reader. */
  public void nfc(String uidHex) {
    com.acs.smartcard.Reader.present(java.util.HexFormat.of().parseHex(uidHex));
  }

  /** {@code @ble NAME RSSI}: a BLE device of that name advertises to the running scans. */
  public void ble(String name, int rssi) {
    android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
    android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(
        String.format("F7:00:00:00:%02X:%02X", name.hashCode() >> 8 & 0xFF, name.hashCode() & 0xFF));
    shadowOf(device).setName(name);
    byte[] record = ("\0\t" + name).getBytes(); // one AD structure: complete local name
    record[0] = (byte) (record.length - 1);
    android.bluetooth.le.ScanResult result = new android.bluetooth.le.ScanResult(
        device, android.bluetooth.le.ScanRecord.parseFromBytes(record), rssi, System.nanoTime());
    for (android.bluetooth.le.ScanCallback callback
        : new java.util.ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
      callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }

  /** {@code @eid-card FILEID=HEX ... [pin=PIN]}: a BeID card with those files goes into the BLE reader. */
  public void eidCard(String... specs) {
    java.util.Map<String, byte[]> files = new java.util.HashMap<>();
    String pin = null;
    for (String spec : specs) {
      String[] pair = spec.split("=", 2);
      if (pair[0].equals("pin")) {
        pin = pair[1];
      } else {
        files.put(pair[0], java.util.HexFormat.of().parseHex(pair[1]));
      }
    }
    be.ralrilix.zsbleidlib.feitian.FtReader.insertCard(files, pin);
  }

  /** {@code @eid-remove}: the card is taken out of the BLE reader. */
  public void eidRemove() {
    be.ralrilix.zsbleidlib.feitian.FtReader.removeCard();
  }

  /** {@code @bt-bonded MAC NAME}: a Bluetooth device of that name is bonded with the system. */
  public void btBonded(String mac, String name) {
    android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
    android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(mac);
    shadowOf(device).setName(name);
    java.util.Set<android.bluetooth.BluetoothDevice> bonded = new java.util.HashSet<>(adapter.getBondedDevices());
    bonded.add(device);
    shadowOf(adapter).setBondedDevices(bonded);
  }

  /** {@code @star-usb PRODUCT SERIAL}: a Star (vendor 0x0519) printer is attached by USB, permission granted. */
  public void starUsb(String product, String serial) {
    android.hardware.usb.UsbManager usb = dart.activity.getSystemService(android.hardware.usb.UsbManager.class);
    android.hardware.usb.UsbConfiguration configuration = new android.hardware.usb.UsbConfiguration(1, null, 0, 0);
    configuration.setInterfaces(new android.hardware.usb.UsbInterface[] {
        new android.hardware.usb.UsbInterface(0, 0, null, 7, 1, 2)}); // a printer interface
    shadowOf(usb).addOrUpdateUsbDevice(new android.hardware.usb.UsbDevice.Builder("/dev/bus/usb/002/00"
        + (usb.getDeviceList().size() + 2), 0x0519, 0x0003, 0, 0, 0, "STAR", product, "1.00",
        new android.hardware.usb.UsbConfiguration[] {configuration}, null, false, false, false, false, false)
        .build(new android.hardware.usb.IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return serial;
          }
        }), true);
  }

  /** {@code @stop}: the activity stops. */
  public void stop() {
    dart.controller.pause().stop();
  }
}
