/*
 * Drives an ACS USB smart-card reader from a Flutter activity through one shared instance.
 * initializeNfcReader builds the ACS Reader, a card-state listener and a USB broadcast receiver.
 * connectToDevice picks a USB device by product name and requests permission, and the permission
 * broadcast opens the reader in OpenTask, which also fills mSlots. When slot 0 becomes Present,
 * the listener passes the ATR to tagReceiver, which sends a Get Data command and reports the hex
 * serial or an error to the Flutter event sink. LCD and backlight commands are built as hex
 * strings and sent by TransmitTask as control commands; a detach or release closes the reader
 * through CloseTask.
 */
package be.dalravia.flutter_acs_reader.reader.models;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import be.dalravia.flutter_acs_reader.reader.AcrReader;
import be.dalravia.flutter_acs_reader.utils.FontSet;
import be.dalravia.flutter_acs_reader.utils.NfcTag;

import com.acs.smartcard.Features;
import com.acs.smartcard.ReadKeyOption;
import com.acs.smartcard.Reader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.Arrays;

public class Acr1222LReader extends AcrReader {
    /**
     * Log tag.
     */
    public final static String TAG = "ACR 1222L";
    /**
     * Permission action for USB device.
     */
    private static final String ACTION_USB_PERMISSION = "be.dalravia.flutter_acs_reader.USB_PERMISSION";
    /**
     * LCD backlight on.
     */
    private static final int LCD_BACKLIGHT_ON = 255;
    /**
     * LCD backlight off.
     */
    private static final int LCD_BACKLIGHT_OFF = 0;
    /**
     * Smart card reader states.
     */
    private static final String[] stateStrings = {
            "Unknown",
            "Absent",
            "Present",
            "Swallowed",
            "Powered",
            "Negotiable",
            "Specific"};
    /**
     * Smart card reader properties.
     */
    private static final String[] propertyStrings = {
            "Unknown",
            "wLcdLayout",
            "bEntryValidationCondition",
            "bTimeOut2",
            "wLcdMaxCharacters",
            "wLcdMaxLines",
            "bMinPINSize",
            "bMaxPINSize",
            "sFirmwareID",
            "bPPDUSupport",
            "dwMaxAPDUDataSize",
            "wIdVendor",
            "wIdProduct"};
    /**
     * Smart card reader features.
     */
    private static final String[] featureStrings = {
            "FEATURE_UNKNOWN",
            "FEATURE_VERIFY_PIN_START",
            "FEATURE_VERIFY_PIN_FINISH",
            "FEATURE_MODIFY_PIN_START",
            "FEATURE_MODIFY_PIN_FINISH",
            "FEATURE_GET_KEY_PRESSED",
            "FEATURE_VERIFY_PIN_DIRECT",
            "FEATURE_MODIFY_PIN_DIRECT",
            "FEATURE_MCT_READER_DIRECT",
            "FEATURE_MCT_UNIVERSAL",
            "FEATURE_IFD_PIN_PROPERTIES",
            "FEATURE_ABORT",
            "FEATURE_SET_SPE_MESSAGE",
            "FEATURE_VERIFY_PIN_DIRECT_APP_ID",
            "FEATURE_MODIFY_PIN_DIRECT_APP_ID",
            "FEATURE_WRITE_DISPLAY",
            "FEATURE_GET_KEY",
            "FEATURE_IFD_DISPLAY_PROPERTIES",
            "FEATURE_GET_TLV_PROPERTIES",
            "FEATURE_CCID_ESC_COMMAND"};
    /**
     * Holds the activity from the first getInstance call. Later calls return this instance and
     * ignore their argument, until release.
     */
    private static Acr1222LReader singleton;
    /**
     * The same activity is also kept as context, which is passed to tagReceiver.onReceive when a
     * card appears.
     */
    private FlutterActivity flutterActivity;
    private Context context;
    /**
     * Smart card reader adapter.
     */
    private ArrayAdapter<String> mReaderAdapter;
    /**
     * Smart card reader.
     */
    private Reader mReader;
    /**
     * USB manager.
     */
    private UsbManager mManager;
    /**
     * USB permission intent.
     */
    private PendingIntent mPermissionIntent;
    /**
     * USB broadcast receiver.
     */
    private BroadcastReceiver mReceiver;
    /**
     * USB smart card slots.
     */
    private ArrayList<Integer> mSlots;
    /**
     * Smart card reader features.
     */
    private Features mFeatures = new Features();
    /**
     * Set by connectToDevice as soon as a name matches, before permission is granted, or by the
     * permission broadcast when it is still null; the detach handler and getDeviceName read it.
     */
    private UsbDevice device;
    /**
     * Set by createTagReceiver; the state listener calls its onReceive directly instead of
     * broadcasting an intent.
     */
    public BroadcastReceiver tagReceiver;
    /**
     * Its settings are applied at the end of initializeNfcReader.
     */
    private ReadKeyOption mReadKeyOption = new ReadKeyOption();
    /**
     * Set when a serial read ends with status 0x90, cleared when it ends with another status.
     */
    private String lastSerialNumberCard = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private Acr1222LReader(FlutterActivity flutterActivity) {
        this.flutterActivity = flutterActivity;
        this.context = flutterActivity;
    }

    public static Acr1222LReader getInstance(FlutterActivity flutterActivity) {
        if (Acr1222LReader.singleton == null) {
            Acr1222LReader.singleton = new Acr1222LReader(flutterActivity);
        }
        return Acr1222LReader.singleton;
    }

    /**
     * Must run before any reader or USB call; getAcsDevicesList and connectToDevice call it
     * themselves when mManager is null. Each call creates a new Reader and registers a new USB
     * receiver.
     */
    public void initializeNfcReader() {
        //Setup USB SystemService
        mManager = (UsbManager) flutterActivity.getSystemService(Context.USB_SERVICE);

        // Initialize reader
        mReader = new Reader(mManager);
        mReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
            @Override
            public void onStateChange(int slotNum, int prevState, int currState) {
                // Out-of-range states are folded into CARD_UNKNOWN because they index
                // stateStrings, whose seven entries are expected to line up with CARD_UNKNOWN
                // through CARD_SPECIFIC.
                if (prevState < Reader.CARD_UNKNOWN
                        || prevState > Reader.CARD_SPECIFIC) {
                    prevState = Reader.CARD_UNKNOWN;
                }

                if (currState < Reader.CARD_UNKNOWN
                        || currState > Reader.CARD_SPECIFIC) {
                    currState = Reader.CARD_UNKNOWN;
                }
                // Create output string
                final String outputString =
                        "Slot " + slotNum + ": " + stateStrings[prevState]
                                + " -> " + stateStrings[currState];
                // currState is reassigned above, so it is copied into a final local that the
                // Runnable can capture.
                final int state = currState;

                // The log and the tag handling run on the UI thread, so the serial-number transmit
                // done by tagReceiver also runs there.
                flutterActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, outputString);
                        // Only slot 0 reaching Present starts a read, and only after
                        // createTagReceiver has set tagReceiver.
                        if (slotNum == 0 && stateStrings[state] == "Present") {
                            if (tagReceiver != null) {
                                // Create a new intent and put the ATR in it
                                Intent tagIntent = new Intent(NfcTag.ACTION_TAG_DISCOVERED);
                                // The receiver only checks that "data" is non-null and logs its
                                // length, so when there is no ATR a fixed byte array is sent and
                                // the serial read still runs.
                                byte[] atr = mReader.getAtr(slotNum);
                                if (atr != null) {
                                    Log.d(TAG, toHexString(atr));
                                    tagIntent.putExtra("data", atr);
                                } else {
                                    tagIntent.putExtra("data", "test".getBytes());
                                }
                                // And send the package
                                tagReceiver.onReceive(context, tagIntent);
                            }
                        }
                    }
                });
            }
        });

        // Register receiver for USB permission
        mPermissionIntent = PendingIntent.getBroadcast(flutterActivity, 0, new Intent(
                ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Only permission results and detaches are handled; opening follows the permission
        // broadcast that connectToDevice triggers.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mReceiver = createUsbReceiver();
        // Unregistered in release, which keeps the registration paired with the activity's
        // lifetime.
        flutterActivity.registerReceiver(mReceiver, filter);

        // Initialize slots
        mSlots = new ArrayList<Integer>();

        // Initialize read key option
        mReadKeyOption.setTimeOut(0);
        mReadKeyOption.setPinMaxExtraDigit(1032);
        mReadKeyOption.setKeyReturnCondition(1);
        mReadKeyOption.setEchoLcdStartPosition(0);
        mReadKeyOption.setEchoLcdMode(0);
    }

    /**
     * Undoes initializeNfcReader when the activity is destroyed: the USB receiver goes, the reader
     * closes, and the next getInstance takes the new activity.
     */
    public void release() {
        // mManager is null until initializeNfcReader has run, so in that case release only clears
        // the singleton.
        if (mManager != null) {
            flutterActivity.unregisterReceiver(mReceiver);
            // CloseTask turns off the backlight of slot 1 and closes the reader on a background
            // thread.
            new CloseTask().execute();
        }
        singleton = null;
    }

    private BroadcastReceiver createUsbReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "action " + action);
                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Both branches lock on the receiver's context, so permission handling and
                    // detach handling do not interleave.
                    synchronized (context) {
                        // device is normally already set by connectToDevice; the intent's device
                        // is used only when the field is still null.
                        if (device == null) {
                            Log.d(TAG, "Null device ");
                            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        }
                        // A missing EXTRA_PERMISSION_GRANTED counts as granted because the default
                        // passed here is true.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)) {
                            if (device != null) {
                                // Open reader
                                Log.d(TAG, "Opening reader: " + device.getProductName()
                                        + "...");
                                // Opening runs in OpenTask; on success its onPostExecute fills
                                // mSlots and lights the backlight of slot 1.
                                new OpenTask().execute(device);
                            }
                        } else {
                            if (device != null) {
                                Log.d(TAG, "Permission denied for device "
                                        + device.getProductName());
                                Toast.makeText(context, "Permission denied for device " + device.getProductName(),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Log.d(TAG, "Permission denied for device " + "null ");
                            }
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    synchronized (context) {
                        // Update reader list
                        if (mReaderAdapter != null) {
                            // The adapter list is rebuilt from the supported devices still
                            // attached; with a null adapter the rebuild does nothing.
                            mReaderAdapter.clear();
                        }

                        for (UsbDevice device : mManager.getDeviceList().values()) {
                            if (mReader.isSupported(device) && mReaderAdapter != null) {
                                mReaderAdapter.add(device.getDeviceName());
                            }
                        }

                        // Here device is the field set by connectToDevice. The loop variable above
                        // shadows it only inside the loop. Only its own detach closes it.
                        if (device != null
                                && device.equals(mReader.getDevice())
                                && device.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {

                            // Close reader
                            Log.d(TAG, "Closing reader...");
                            Toast.makeText(context, "Closing reader..." + device.getProductName(),
                                    Toast.LENGTH_SHORT).show();
                            // Runs only when the detached device is both the chosen device and the
                            // one the reader has open.
                            new CloseTask().execute();
                        }
                    }
                }
            }
        };
    }

    /**
     * Stores the receiver in tagReceiver for the state listener and returns it; each call replaces
     * the previous receiver, so only the latest event sink gets results.
     */
    public BroadcastReceiver createTagReceiver(final EventChannel.EventSink events) {
        tagReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context1, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "tagReceiver onReceive " + action);
                // Only ACTION_TAG_DISCOVERED intents with a "data" extra are handled; anything
                // else is ignored and sends no event.
                if (action == NfcTag.ACTION_TAG_DISCOVERED) {
                    if (intent.hasExtra("data")) {
                        Log.d(TAG, "has data");
                        byte[] data = intent.getByteArrayExtra("data");
                        // FF CA 00 00 00 is the PC/SC Get Data command asking for the card UID,
                        // with Le 00 requesting the full length.
                        byte[] getSerialNumberCmd = new
                        byte[]{(byte) 0xFF, (byte) 0xCA, (byte) 0x00, (byte) 0x00,
                                (byte) 0x00};
                        boolean isSuccess = false;

                        if (data == null) {
                            Log.d(TAG, "No Data received.");
                            events.error("UNAVAILABLE", "No data sended", null);
                        } else {
                            Log.d(TAG, "data.length : " + data.length);

                            try {
                                // Slot 0 is the slot the state listener watches for card arrival.
                                int slotNumber = 0;
                                // Power on the contactless slot
                                mReader.power(slotNumber, Reader.CARD_WARM_RESET);
                                // Set protocol of the contactless slot to T=0 or T=1
                                mReader.setProtocol(slotNumber, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
                                // Prepare the tag response variable
                                byte[] tagResponse;
                                // Get tag response
                                tagResponse = new byte[100];
                                mReader.transmit(slotNumber,
                                        getSerialNumberCmd, getSerialNumberCmd.length,
                                        tagResponse, tagResponse.length);
                                // Trailing zeros are stripped, so a reply of 04 A1 B2 90 00
                                // followed by zero padding becomes 04 A1 B2 90, leaving 0x90 as
                                // the last byte.
                                byte[] tagResponseReal = getDynamicByteArrayWithoutZeros(tagResponse);
                                Log.d(TAG, "tagResponse.length : " + tagResponse.length);

                                // Copy the response and remove the success code
                                if (tagResponseReal[tagResponseReal.length - 1] == (byte) 0x90) {
                                    lastSerialNumberCard = toHexString(Arrays.copyOf(tagResponseReal, tagResponseReal.length - 1));
                                    Log.d(TAG, "Serial number card : " + lastSerialNumberCard);
                                } else {
                                    Log.d(TAG, "Error to read Serial number card : " + toHexString(tagResponseReal));
                                    lastSerialNumberCard = null;
                                }

                                // Complete successfully
                                isSuccess = true;
                            } catch (Exception e) {
                                Log.d(TAG, e.toString());
                            }

                            // Make sure it was successful
                            if (isSuccess && lastSerialNumberCard != null) {
                                Log.d(TAG, "Data received = " + lastSerialNumberCard);

                                // And send the result
                                events.success(lastSerialNumberCard);
                            } else {
                                events.error("UNAVAILABLE", "Serial number card not read", null);
                            }
                        }
                    }
                }
            }
        };
        return tagReceiver;
    }

    /**
     * Scans back from the end and keeps zeros that sit between other bytes, so {1, 0, 2, 0, 0}
     * gives {1, 0, 2}.
     */
    private byte[] getDynamicByteArrayWithoutZeros(byte[] byteArray) {
        int lastNonZeroIndex = byteArray.length - 1;
        while (lastNonZeroIndex >= 0 && byteArray[lastNonZeroIndex] == 0) {
            lastNonZeroIndex--;
        }

        if (lastNonZeroIndex < 0) {
            // If all elements are zero, return an empty array
            return new byte[0];
        } else {
            // Create a new array with the desired length and copy the elements
            int dynamicLength = lastNonZeroIndex + 1;
            byte[] dynamicByteArray = new byte[dynamicLength];
            System.arraycopy(byteArray, 0, dynamicByteArray, 0, dynamicLength);
            return dynamicByteArray;
        }
    }

    /**
     * Returns an empty string until connectToDevice has matched a device; a match is enough, even
     * if permission or opening later fails.
     */
    public String getDeviceName() {
        String deviceName = "";
        if (device != null) {
            deviceName = "Connected to " + device.getProductName();
        }
        return deviceName;
    }

    /**
     * Lists product names, so two readers of the same model show the same name twice, and
     * connectToDevice then picks the first match.
     */
    public ArrayList<String> getAcsDevicesList() {
        ArrayList<String> mDeviceNameList = new ArrayList<>();

        if(mManager == null){
            this.initializeNfcReader();
        }
        // Get usb device list
        for (UsbDevice device : mManager.getDeviceList().values()) {
            // Add supported device
            if (mReader.isSupported(device)) {
                Log.d(TAG, "Device : " + device.getProductName());
                mDeviceNameList.add(device.getProductName());
            }
        }
        return mDeviceNameList;
    }

    /**
     * A null name does nothing and throws nothing, while an unmatched name throws. A normal return
     * only means permission was requested; the reader is opened later by the USB receiver.
     */
    public void connectToDevice(String deviceName) throws Exception {
        if(mManager == null){
            this.initializeNfcReader();
        }
        boolean connected = false;
        // If reader name is not null
        if (deviceName != null) {
            // Get usb device list
            Log.d(TAG, "connectingToDevice " + deviceName + "...");
            for (UsbDevice device : mManager.getDeviceList().values()) {
                // Add matched device
                if (deviceName.equals(device.getProductName())) {
                    connected = true;
                    this.device = device;
                    // The answer comes back as an ACTION_USB_PERMISSION broadcast to mReceiver
                    // through mPermissionIntent.
                    mManager.requestPermission(device, mPermissionIntent);
                    break;
                }
            }
            if (!connected) {
                throw new Exception("Le périphérique ACS USB \"" + deviceName + "\" n'est pas connecté à cet appareil.");
            }
        }
    }

    /**
     * Display text on the LCD panel of the selected slot of the ACR1222L reader.
     * The available lines and characters per line are given by the font set.
     *
     *
     * @param text      the text to display.
     * @param lineIndex the line of LCD panel to display into. Indicate 0 for the first line. Indicate 1 for the second line.
     */
    public void displayText(String text, int lineIndex) {
        // The font is always Font1, which fixes the line count, line length and address step used
        // below.
        FontSet fontSet = FontSet.Font1;

        // Ensure the line index is valid for the specified minimalistic font.
        if (lineIndex >= fontSet.getLines()) {
            throw new IllegalArgumentException("Font " + fontSet + " supports " + fontSet.getLines() + " lines");
        }

        // Font supports a variable number of characters depending on the layout.
        // Longer text is rejected.
        if (text.length() > fontSet.getLineLength()) {
            throw new IllegalArgumentException("Font " + fontSet + " supports " + fontSet.getLineLength() + " chars per line and does not wrap");
        }

        TransmitParams params = new TransmitParams();
        int slotNumber = mSlots.get(lineIndex+1);
        // Light backlight
        lightBacklight(slotNumber, true);
        // Set slot number of ACR1222L
        params.slotNum = slotNumber;
        // Set control code of IOCTL_CCID_ESCAPE
        params.controlCode = Reader.IOCTL_CCID_ESCAPE;

        try {
            // Odd-length text is padded with a space, so "Hi!" is sent as "Hi! " with a length
            // byte of 04.
            if ((text.length() % 2) != 0) {
                text = text + " ";
            }
            // Create the underlying APDU
            byte[] textBytes = text.getBytes("US-ASCII");
            byte[] data = new byte[5 + textBytes.length];
            data[0] = (byte) 0xFF;
            data[1] = (byte) 0x00;
            data[2] = (byte) 0x68;
            data[3] = (byte) (0 + lineIndex * fontSet.getAddressIncrement());
            data[4] = (byte) textBytes.length;
            System.arraycopy(textBytes, 0, data, 5, textBytes.length);

            // Set command
            params.commandString = toHexString(data);

            // Transmit
            Log.d(TAG, "Slot " + slotNumber + ": Displaying LCD message (Control Code: " + params.controlCode + " CommandeString :" + params.commandString + ")...");
            // AsyncTask.execute runs tasks one after another on a single background thread, so the
            // backlight command queued above is sent before this text.
            new TransmitTask().execute(params);
        } catch (Exception e) {
            params.commandString = "";
            Log.d(TAG, "Impossible to write. " + e);
        }
    }

    public boolean clearLCD() {
        TransmitParams params = new TransmitParams();
        // Always sends to slot 1, whatever slots the reader reports.
        params.slotNum = 1;
        // Set control code of IOCTL_CCID_ESCAPE
        params.controlCode = Reader.IOCTL_CCID_ESCAPE;
        try {
            // Create the underlying APDU
            byte[] data = new byte[5];
            data[0] = (byte) 0xFF;
            data[1] = (byte) 0x00;
            data[2] = (byte) 0x60;
            data[3] = (byte) 0x00;
            data[4] = (byte) 0x00;
            // Set command
            params.commandString = toHexString(data);

            // Transmit
            Log.d(TAG, "Cleared LCD");
            new TransmitTask().execute(params);
        } catch (Exception e) {
            params.commandString = "";
            Log.d(TAG, "Unable to clear LCD");
        }
        // Returns true even when building the command failed; the transmit itself runs later in
        // the background.
        return true;
    }

    /**
     * Activates or deactivates the backlight of the LCD panel.
     * The backlight shall be selected in a way, that all strings on the LCD panel are legible.
     *
     * @param slotNumber the slot to send the command to.
     * @param lightOn TRUE: the backlight shall be activated. FALSE: the backlight shall be deactivated.
     * @return always true.
     */
    public boolean lightBacklight(int slotNumber, boolean lightOn) {
        TransmitParams params = new TransmitParams();
        params.slotNum = slotNumber;
        // Set control code of IOCTL_CCID_ESCAPE
        params.controlCode = Reader.IOCTL_CCID_ESCAPE;
        // Create the underlying APDU
        byte intensity = (byte) (lightOn ? LCD_BACKLIGHT_ON : LCD_BACKLIGHT_OFF);
        byte[] data = new byte[5];
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0x00;
        data[2] = (byte) 0x64;
        data[3] = intensity;
        data[4] = (byte) 0x00;
        // Set command

        try {
            params.commandString = toHexString(data);
            // Transmit
            Log.d(TAG, "Set backlight state to " + (lightOn ? "on" : "off"));
            new TransmitTask().execute(params);
        } catch (Exception e) {
            params.commandString = "";
            Log.d(TAG, "Unable to set backlight state");
        }
        return true;
    }

    /**
     * Log buffer.
     *
     * @param buffer the buffer.
     * @param bufferLength the buffer length.
     */
    protected void logBuffer(byte[] buffer, int bufferLength) {
        String bufferString = "";

        // Prints 16 bytes per log line: the current line is flushed whenever i reaches a multiple
        // of 16, and any remainder is flushed after the loop.
        for (int i = 0; i < bufferLength; i++) {
            String hexChar = Integer.toHexString(buffer[i] & 0xFF);
            if (hexChar.length() == 1) {
                hexChar = "0" + hexChar;
            }

            if (i % 16 == 0) {
                if (bufferString != "") {
                    Log.d(TAG, bufferString);
                    bufferString = "";
                }
            }

            bufferString += hexChar.toUpperCase() + " ";
        }

        if (bufferString != "") {
            Log.d(TAG, bufferString);
        }
    }


    /**
     * Transmit async task.
     */
    private class TransmitTask extends AsyncTask<TransmitParams, TransmitProgress, Void> {
        @Override
        protected Void doInBackground(TransmitParams... params) {
            int controlIndex;
            int endIndex = 0;

            do {
                // Get command
                 controlIndex= params[0].commandString.indexOf('\n', endIndex);
                byte[] command = null;
                    if (controlIndex >= 0) {
                        command = toByteArray(params[0].commandString.substring(
                                endIndex, controlIndex));
                    }
                    else {
                        command = toByteArray(params[0].commandString.substring(
                                endIndex));
                    }

                    // On the last piece controlIndex is -1, so endIndex resets to 0, but the loop
                    // condition ends the loop there.
                    endIndex = controlIndex + 1;

                    int response = 0;
                    byte[] responseBytesArray = new byte[65538];
                    TransmitProgress progress = new TransmitProgress();

                    // Set control code
                    progress.controlCode = params[0].controlCode;

                    try {
                        // If control code is negative, transmit APDU
                        if (params[0].controlCode < 0) {
                            Log.d(TAG, "Transmit APDU");
                                response = mReader.transmit(params[0].slotNum,
                                        command,
                                        command.length,
                                        responseBytesArray,
                                        responseBytesArray.length);

                        }
                        // Else, transmit control command
                        else {
                            Log.d(TAG, "Transmit control command");
                            response = mReader.control(params[0].slotNum,
                                    params[0].controlCode,
                                    command,
                                    command.length,
                                    responseBytesArray,
                                    responseBytesArray.length);
                        }

                        // Set progress data
                        progress.command = command;
                        progress.commandLength = command.length;
                        // The whole buffer is kept, and responseLength limits how much of it
                        // logBuffer prints.
                        progress.response = responseBytesArray;
                        progress.responseLength = response;
                        progress.e = null;
                    } catch (Exception e) {
                        // Set progress exception
                        progress.command = null;
                        progress.commandLength = 0;
                        progress.response = null;
                        progress.responseLength = 0;
                        progress.e = e;
                    }

                    // Publish progress
                    publishProgress(progress);
                } while (controlIndex >= 0);

            return null;
        }

        @Override
        protected void onProgressUpdate(TransmitProgress... progress) {
            if (progress[0].e != null) {
                Log.d(TAG, progress[0].e.toString());
            }
            else {
                Log.d(TAG, "Command:");
                logBuffer(progress[0].command, progress[0].commandLength);

                Log.d(TAG, "Response:");
                logBuffer(progress[0].response, progress[0].responseLength);
            }
        }
    }


    /**
     * Transmit params.
     */
    private class TransmitParams {
        /**
         * Slot number.
         */
        public int slotNum;

        /**
         * Control code.
         */
        public int controlCode;

        /**
         * Command string.
         */
        public String commandString;
    }


    /**
     * Transmit progress.
     */
    private class TransmitProgress {
        /**
         * Control code used.
         */
        public int controlCode;

        /**
         * Command length.
         */
        public int commandLength;

        /**
         * Command data.
         */
        public byte[] command;

        /**
         * Response length.
         */
        public int responseLength;

        /**
         * Response data.
         */
        public byte[] response;

        /**
         * Exception.
         */
        public Exception e;
    }


    /**
     * Close task.
     */
    private class CloseTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Unlight backlight
            lightBacklight(1, false);

            mReader.close();

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Clear features
            if (mFeatures != null) {
                mFeatures.clear();
            }

        }
    }


    /**
     * Open task.
     */
    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {
        @Override
        protected Exception doInBackground(UsbDevice... params) {
            Exception result = null;

            try {
                // Opening runs off the main thread; any failure is returned rather than thrown, so
                // onPostExecute can log it.
                mReader.open(params[0]);
            } catch (Exception e) {
                result = e;
            }

            return result;
        }


        @Override
        protected void onPostExecute(Exception result) {
            if (result != null) {
                Log.d(TAG, result.toString());
            }
            else {
                Log.d(TAG, "Reader name: " + mReader.getReaderName());

                int numSlots = mReader.getNumSlots();
                Log.d(TAG, "Number of slots: " + numSlots);

                if (mSlots != null) {
                    mSlots.clear();
                }

                // Add slots name
                for (int i = 0; i < numSlots; i++) {
                    mSlots.add(i);
                }

                // Turn on backlight
                lightBacklight(1, true);
            }
        }
    }
}
