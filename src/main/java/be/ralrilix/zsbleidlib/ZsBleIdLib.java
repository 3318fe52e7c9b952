/*
 * Drives a Bluetooth LE smart-card reader. It scans for nearby devices whose name contains "FT_"
 * and connects to one, chosen either by a preferred name or by signal strength. It then exchanges
 * APDUs with the card to read the identity, address, picture and certificate files, verify a PIN
 * and compute signatures. initSDK must run first: it creates the scanner, whose callback passes a
 * selected device to ConnectAsyncTask, and the resulting FtReader in mFtReader is what every card
 * operation uses. File reads select MF, then DF01, then the file, and finish with readBinary, with
 * transmitApdu and readBinary checking the trailing status words. Card insertion and removal
 * arrive as messages on mHandler and reader disconnects as ACL broadcasts on mReceiver; both are
 * forwarded to registered listeners, and most public methods are synchronized on the instance.
 */
package be.ralrilix.zsbleidlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import be.ralrilix.zsbleidlib.beid.Address;
import be.ralrilix.zsbleidlib.beid.BeID;
import be.ralrilix.zsbleidlib.beid.EidConstants;
import be.ralrilix.zsbleidlib.beid.HashAlgo;
import be.ralrilix.zsbleidlib.beid.Identity;
import be.ralrilix.zsbleidlib.beid.KeyType;
import be.ralrilix.zsbleidlib.domain.ConnectAsyncTask;
import be.ralrilix.zsbleidlib.domain.FTUtils;
import be.ralrilix.zsbleidlib.domain.LogUtil;
import be.ralrilix.zsbleidlib.domain.ReturnCode;
import be.ralrilix.zsbleidlib.domain.Util;
import be.ralrilix.zsbleidlib.feitian.FtBlueReadException;
import be.ralrilix.zsbleidlib.feitian.FtReader;
import be.ralrilix.zsbleidlib.reader.BleScanState;
import be.ralrilix.zsbleidlib.reader.BleScanner;
import be.ralrilix.zsbleidlib.reader.CardStatus;
import be.ralrilix.zsbleidlib.reader.SimpleScanCallback;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds at most one reader connection at a time in mFtReader. A new connection from the scan
 * callback replaces it, and closeReader or a failed vendor check clears it to null.
 */
public class ZsBleIdLib {
    /*
     * Member data
     */
    // FtReader
    private FtReader mFtReader;
    // BLE handling
    private BluetoothAdapter mBlueToothAdapter;
    /**
     * Created only by initSDK once Bluetooth is present and enabled. It stays null otherwise, and
     * then startScanning and stopScanning do nothing with it.
     */
    private BleScanner mBleScanner;
    // Context
    private Context mContext;
    /**
     * Devices already picked during the current scan. The scan callback skips any device in this
     * list, so a selected device is not connected twice in one scan. It is cleared whenever
     * scanning restarts, including after a failed connection.
     */
    private final ArrayList<BluetoothDevice> mBluetoothDevices = new ArrayList<>();
    // Lib state
    private ReturnCode mLastError;
    /**
     * Listeners for card insertion and removal, fed from mHandler messages. Register, unregister
     * and dispatch all hold the instance lock.
     */
    final List<OnCardEventListener> mCardEventListeners = new ArrayList<>();
    /**
     * Listeners for reader events. The connection event comes from the scan callback once
     * ConnectAsyncTask delivers a reader; the disconnection event comes from the ACL broadcast
     * receiver.
     */
    final List<OnCardReaderEventListener> mCardReaderEventListeners = new ArrayList<>();
    /**
     * Exact device name to connect to while mCheckPreferredReader is true; it is set to the empty
     * string whenever preferred mode is switched off.
     */
    private String mPreferredReader;
    /**
     * When true, the scan callback connects only to a device named exactly mPreferredReader and
     * ignores signal strength. When false, it takes the first "FT_" device with rssi above -58.
     * initSDK sets it to false before the scan callback can read it.
     */
    private Boolean mCheckPreferredReader;

    /*
     * Defines, BEID
     */
    private byte[] pinVerifyData = {0x00,          // CLA Class  
            0x20,          // INS Instruction: PIN operations
            0x00,          // P1 Parameter 1 implicit
            0x01,          // P2 Parameter 2 no further info
            0x08,          // Lc: Length of PIN block
            0x2F,          // PIN pad
            (byte) 0xFF,   // PIN block must be completed
            (byte) 0xFF,   // with bytes 0xFF
            (byte) 0xFF,   //
            (byte) 0xFF,   //
            (byte) 0xFF,   //
            (byte) 0xFF,   //
            (byte) 0xFF};  //

    /*
     * Defines, Local
     */
    // Card state
    private static final int CARD_PRESENT = 0x1;
    /**
     * Card state codes, compared with FtReader.getCardStatus() in getCardStatus and with msg.arg1
     * of the card status message in mHandler.
     */
    private static final int CARD_UNKNOWN = 0x2;
    private static final int CARD_ABSENT = 0x3;

    /*
     * Helper functions
     */
    private synchronized void callOnReaderConnected( String readerName )
    {
        // Calls each reader listener in registration order while holding the instance lock. An
        // exception from one listener is logged and the loop goes on to the next.
        if( mCardReaderEventListeners != null )
        {
            LogUtil.Logd("delegate onReaderConnected(): " + mCardReaderEventListeners.size());
            for( ZsBleIdLib.OnCardReaderEventListener cardEventListener : mCardReaderEventListeners )
            {
                try
                {
                    LogUtil.Logd( "delegate onReaderConnected()" );
                    cardEventListener.onReaderConnected(readerName);
                }
                catch( Exception ex )
                {
                    LogUtil.Loge( "Exception in delegate onReaderConnected()" );
                }
            }
        }

    }

    /**
     * Same dispatch as callOnReaderConnected, run by the broadcast receiver on an ACL disconnect
     * of an "FT_" device; it leaves mFtReader as it is.
     */
    private synchronized void callOnReaderDisconnected( String readerName )
    {
        if( mCardReaderEventListeners != null )
        {
            LogUtil.Logd("delegate onReaderDisconnected(): " + mCardReaderEventListeners.size());
            for( ZsBleIdLib.OnCardReaderEventListener cardEventListener : mCardReaderEventListeners )
            {
                try
                {
                    LogUtil.Logd( "delegate onReaderDisconnected()" );
                    cardEventListener.onReaderDisconnected(readerName);
                }
                catch( Exception ex )
                {
                    LogUtil.Loge( "Exception in delegate onReaderDisconnected()" );
                }
            }
        }

    }

    /**
     * Invoked from mHandler on CARD_PRESENT. Every card listener runs under the instance lock, so
     * a listener that blocks also holds up the other synchronized methods until it returns.
     */
    private synchronized void callOnCardInserted()
    {
        if( mCardEventListeners != null )
        {
            LogUtil.Logd("delegate onCardInserted(): " + mCardEventListeners.size());
            for( ZsBleIdLib.OnCardEventListener cardEventListener : mCardEventListeners )
            {
                try
                {
                    LogUtil.Logd( "delegate onCardInserted()" );
                    cardEventListener.onCardInserted();
                }
                catch( Exception ex )
                {
                    LogUtil.Loge( "Exception in delegate onCardInserted()" );
                }
            }
        }
    }

    /**
     * Invoked from mHandler on CARD_ABSENT. Exceptions from listeners are logged and swallowed so
     * the remaining listeners still run.
     */
    private synchronized void callOnCardRemoved()
    {
        if( mCardEventListeners != null )
        {
            LogUtil.Logd("delegate onCardRemoved(): " + mCardEventListeners.size());
            for( ZsBleIdLib.OnCardEventListener cardEventListener : mCardEventListeners )
            {
                try
                {
                    LogUtil.Logd( "delegate onCardRemoved()" );
                    cardEventListener.onCardRemoved();
                }
                catch( Exception ex )
                {
                    LogUtil.Loge( "Exception in delegate onCardRemoved()" );
                }
            }
        }
    }

    /**
     * Sends one command given as a hex string and returns OK only when the reader call returns 0
     * and the response ends in status 90 00. Any other status, a response shorter than two bytes,
     * or any exception gives NOK. Response data before the status is discarded, so this suits
     * select and prepare commands whose only outcome is the status. With mFtReader null the call
     * throws inside the try and also yields NOK.
     */
    private ReturnCode transmitApdu( String hexCommand )
    {
        LogUtil.Logd( "transmitApdu" );
        try
        {
            // 250-byte receive buffer. transApdu reports how many bytes it filled in
            // responseLen[0].
            byte[] response = new byte[250];
            int[] responseLen = new int[2];

            byte[] command = Util.hexStringToByteArray( hexCommand );
            int result = mFtReader.transApdu( command.length, command, responseLen, response );

            if( result != 0 )
            {
                LogUtil.Loge( String.format( "transmitAPDU returned error = %d", result ) );
                return ReturnCode.NOK;
            }

            //SW1 WS2 feedback
            if( responseLen[0] >= 2 )
            {
                // The status words are the last two bytes of the filled part. For example, a
                // 2-byte response 6A 82 gives sw1 0x6A and sw2 0x82, which returns NOK.
                int sw1 = response[responseLen[0] - 2] & 0xFF;
                int sw2 = response[responseLen[0] - 1] & 0xFF;

                if( sw1 == 0x90 && sw2 == 0x00 )
                {
                    LogUtil.Logd( "transmitApdu OK" );
                    return ReturnCode.OK;
                }
                else
                {
                    LogUtil.Logd( String.format( "transmitAPDU: SW1 = [0x%02x], SW2 = [0x%02x]", sw1, sw2 ) );
                    return ReturnCode.NOK;
                }
            }
            else
            {
                LogUtil.Loge( "transmitApdu invalid response length: " + responseLen[0] );
                return ReturnCode.NOK;
            }
        }
        catch( Exception ex )
        {
            LogUtil.Loge( "transmitApdu error: " + ex.toString() );
            return ReturnCode.NOK;
        }
    }

    /**
     * Reads the currently selected file in chunks and returns its bytes. It returns null on a
     * reader error, an unexpected status or an exception. The caller must select the file first.
     * Each chunk request is the EidConstants.readBinary template with P1/P2 set to the current
     * offset and Le set to the smaller of the remaining count and BEID_READ_BINARY_MAX_LEN.
     */
    private byte[] readBinary()
    {
        LogUtil.Logd( "readBinary" );
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Upper bound on the bytes to read. The loop also ends as soon as the card returns no
            // data, so a file shorter than 8192 bytes stops at its own end.
            int readLen = 8192;
            int offset = 0;
            // Chunk buffer of 1024 bytes; it must hold one chunk plus the two status bytes.
            byte[] encFile = new byte[1024];

            int[] responseLen = new int[2];
            byte[] readBinaryCmd = Util.hexStringToByteArray( EidConstants.readBinary );

            // Loop over all the data...
            while( readLen > 0 )
            {
                // Every request, the first included, waits 100 ms first, so a file read in k
                // chunks takes at least k times 100 ms.
                Thread.sleep( 100 );

                // Set parameters...
                readBinaryCmd[2] = (byte) ((offset & 0xFF00) >> 8);
                // The offset is split big-endian over P1 and P2. For example, offset 0x0102 gives
                // P1 0x01 and P2 0x02.
                readBinaryCmd[3] = (byte) (offset & 0x00FF);
                // Le is the remaining count when that is below the maximum, otherwise the maximum.
                // Near the end of the 8192-byte budget this asks only for the rest.
                if( readLen < EidConstants.BEID_READ_BINARY_MAX_LEN )
                {
                    readBinaryCmd[4] = (byte) readLen;
                }
                else
                {
                    readBinaryCmd[4] = (byte) EidConstants.BEID_READ_BINARY_MAX_LEN;
                }

                // Request part of the data...
                int result = mFtReader.transApdu( readBinaryCmd.length, readBinaryCmd, responseLen, encFile );

                // A nonzero reader result ends the read with null and discards the chunks already
                // gathered.
                if( result != 0 )
                {
                    LogUtil.Loge( String.format( "transmitAPDU returned error = %d, SW1 = [0x%02x], SW2 = [0x%02x]", result, encFile[0], encFile[1] ) );
                    return null;
                }

                //SW1 WS2 feedback
                if( responseLen[0] > 2 || (responseLen[0] == 2 && encFile[0] != 0x6B && encFile[0] != (byte) 0x90) )
                {
                    // A 2-byte 6B 00 (offset past the end), a 2-byte 90 00 or a shorter response
                    // carries no data. It takes the else branch below and ends the read with the
                    // data gathered so far. Any other 2-byte status fails the read.
                    int sw1 = encFile[responseLen[0] - 2] & 0xFF;
                    int sw2 = encFile[responseLen[0] - 1] & 0xFF;

                    // 6C xx means the requested length was wrong and xx is the length to use.
                    // readLen becomes xx, and after another 100 ms pause the same offset is
                    // requested again with that length.
                    if( sw1 == 0x6C )
                    {
                        Thread.sleep( 100 );
                        readLen = sw2;
                    }
                    else if( (sw1 == 0x90) && (sw2 == 0x00) )
                    {
                        // Append padded data
                        bos.write( encFile, 0, (responseLen[0] - 2) );
                        // The data part is the response minus its two status bytes. For example, a
                        // 250-byte response adds 248 bytes, moves offset from 0 to 248 and lowers
                        // readLen from 8192 to 7944.
                        offset += responseLen[0] - 2;
                        readLen -= responseLen[0] - 2;
                    }
                    else
                    {
                        LogUtil.Loge( String.format( "transmitAPDU: SW1 = [0x%02x], SW2 = [0x%02x]", sw1, sw2 ) );
                        return null;
                    }
                }
                else
                {
                    // No more data
                    break;
                }
            }

            // Done
            LogUtil.Logd( "readBinary OK" );
            // Returns whatever was gathered. If the very first chunk carries no data, the result
            // is an empty array rather than null.
            return bos.toByteArray();
        }
        catch( Exception ex )
        {
            LogUtil.Loge( "readBinary error: " + ex.toString() );
            return null;
        }
    }

    /**
     * Builds the PIN verify command in the pinVerifyData field and maps the card status to a
     * ReturnCode. A length outside 4 to 12 characters returns PinTooShort or PinTooLong without
     * touching the card. Each call rewrites the array from byte 5 on, so nothing from an earlier
     * PIN is left behind.
     */
    private ReturnCode beidVerifyPin( String pin )
    {
        byte[] responseApdu = new byte[250];
        int[] responseLen = new int[2];

        try
        {
            byte[] pinBuffer = pin.getBytes();
            int pinLength = pin.length();

            // Check pin length
            if( pinLength < 4 )
            {
                return ReturnCode.PinTooShort;
            }
            else if( pinLength > 12 )
            {
                return ReturnCode.PinTooLong;
            }
            else
            {
                //Length byte
                pinVerifyData[5] = (byte) (0x20 + pinLength);
                // Example: "1234" gives byte 5 = 0x24 and bytes 6..7 = 0x12 0x34. An odd length
                // such as "12345" ends in an F nibble, giving 0x12 0x34 0x5F. The rest stays 0xFF.
                Arrays.fill( pinVerifyData, 6, pinVerifyData.length, (byte) 0xFF );
                for( int i = 0; i < pinLength; i++ )
                {
                    //Bin from 30 to 3f and 2 nibble in 1 byte
                    if( (i % 2) == 0 )
                    {
                        // An even index writes the high nibble and sets the low nibble to F. This
                        // is why an odd-length PIN ends in an F nibble.
                        pinVerifyData[6 + i / 2] = (byte) ((((pinBuffer[i] - (byte) 0x30) << 4) & 0xF0) | 0x0F);
                    }
                    else
                    {
                        // An odd index keeps the high nibble written for the previous digit and
                        // replaces its F with this digit. For "1234", index 1 turns 0x1F into
                        // 0x12.
                        pinVerifyData[6 + i / 2] = (byte) ((pinVerifyData[6 + i / 2] & 0xF0) + ((pinBuffer[i] - (byte) 0x30) & 0x0F));
                    }
                }

                //Verify PIN
                int result = mFtReader.transApdu( pinVerifyData.length, pinVerifyData, responseLen, responseApdu );

                // A nonzero reader result maps to TransmitError, which differs from the NOK an
                // exception produces.
                if( result != 0 )
                {
                    return ReturnCode.TransmitError;
                }

                //SW1 WS2 feedback
                if( responseLen[0] >= 2 )
                {
                    int sw1 = responseApdu[responseLen[0] - 2] & 0xFF;
                    int sw2 = responseApdu[responseLen[0] - 1] & 0xFF;

                    if( sw1 == 0x90 && sw2 == 0x00 )
                    {
                        return ReturnCode.OK;
                    }
                    else if( sw1 == 0x63 )
                    {
                        // 63 Cx reports x attempts left. Only C3, C2 and C1 map to their codes;
                        // any other 63 status becomes CardError.
                        if( sw2 == 0xc3 )
                        {
                            return ReturnCode.PinAttemptsLef3;
                        }
                        else if( sw2 == 0xc2 )
                        {
                            return ReturnCode.PinAttemptsLef2;
                        }
                        else if( sw2 == 0xc1 )
                        {
                            return ReturnCode.PinAttemptsLef1;
                        }
                        else
                        {
                            return ReturnCode.CardError;
                        }
                    }
                    else if( sw1 == 0x69 && sw2 == 0x83 )
                    {
                        // Status 69 83 maps to PinBlocked. Every other status, and any response
                        // under two bytes, gives CardError.
                        return ReturnCode.PinBlocked;
                    }
                    else
                    {
                        return ReturnCode.CardError;
                    }
                }
                else
                {
                    return ReturnCode.CardError;
                }
            }
        }
        catch( Exception ex )
        {
            // Error
            return ReturnCode.NOK;
        }
    }

    /**
     * Sends a signature command whose data is an optional DigestInfo prefix followed by the given
     * hash. It returns the response data without its status bytes, or null on any failure.
     * hashAlgo chooses the prefix; HASH_ALGO_NONE and any value without its own case send the hash
     * alone. No key selection is sent here; the prepare commands in verifyPin are the only ones in
     * this class.
     */
    private byte[] beidSignature( HashAlgo hashAlgo, byte[] hash )
    {
        // 1024-byte receive buffer for the signature and its two status bytes.
        byte[] respApdu = new byte[1024];
        int[] respApduLen = new int[2];
        int offset;

        try
        {
            // Calculate the DigestInfo + actual Hash value

            // md2        1.2.840.113549.2.2
            final byte[] diMD2 = {
                    (byte) 0x30, (byte) 0x20, (byte) 0x30, (byte) 0x0C, (byte) 0x06, (byte) 0x08, (byte) 0x2A, (byte) 0x86,
                    (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x02, (byte) 0x02, (byte) 0x05, (byte) 0x00,
                    (byte) 0x04, (byte) 0x10,};

            // md4        1.2.840.113549.2.4
            final byte[] diMD4 = {
                    (byte) 0x30, (byte) 0x20, (byte) 0x30, (byte) 0x0C, (byte) 0x06, (byte) 0x08, (byte) 0x2A, (byte) 0x86,
                    (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x02, (byte) 0x04, (byte) 0x05, (byte) 0x00,
                    (byte) 0x04, (byte) 0x10,};

            // md5        1.2.840.113549.2.5
            final byte[] diMD5 = {
                    (byte) 0x30, (byte) 0x20, (byte) 0x30, (byte) 0x0C, (byte) 0x06, (byte) 0x08, (byte) 0x2A, (byte) 0x86,
                    (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x02, (byte) 0x05, (byte) 0x05, (byte) 0x00,
                    (byte) 0x04, (byte) 0x10,};

            // Sha1       1.3.14.3.2.26
            final byte[] diSHA1 = {
                    (byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x05, (byte) 0x2B, (byte) 0x0E,
                    (byte) 0x03, (byte) 0x02, (byte) 0x1A, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x14,};

            // Sha256    2.16.840.1.101.3.4.2.1
            final byte[] diSHA256 = {
                    (byte) 0x30, (byte) 0x31, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86,
                    (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x01, (byte) 0x05,
                    (byte) 0x00, (byte) 0x04, (byte) 0x20};

            // Sha384    2.16.840.1.101.3.4.2.2
            final byte[] diSHA384 = {
                    (byte) 0x30, (byte) 0x41, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86,
                    (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x02, (byte) 0x05,
                    (byte) 0x00, (byte) 0x04, (byte) 0x30};

            // Sha512    2.16.840.1.101.3.4.2.3
            final byte[] diSHA512 = {
                    (byte) 0x30, (byte) 0x51, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86,
                    (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x03, (byte) 0x05,
                    (byte) 0x00, (byte) 0x04, (byte) 0x40};

            // RIPEMD160    1.3.36.3.2.1
            final byte[] diRIPEMD160 = {
                    (byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x05, (byte) 0x2B, (byte) 0x24,
                    (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x14,};

            int diLength;

            // 250-byte command buffer laid out as header, then prefix, then hash.
            byte[] digestInfo = new byte[250];

            // APDU header: CLA, INS, P1, P2, Lc
            digestInfo[0] = 0x00;
            digestInfo[1] = 0x2A;
            digestInfo[2] = (byte) 0x9E;
            digestInfo[3] = (byte) 0x9A;
            // This 0x14 is overwritten in every case of the switch below, the default case
            // included.
            digestInfo[4] = (byte) 0x14;

            // diLength marks where the hash starts: 5 with no prefix, otherwise 5 plus the number
            // of prefix bytes copied.
            diLength = 5;
            switch( hashAlgo )
            {
                case HASH_ALGO_NONE:

                    // With no prefix, Lc is the hash length itself; for example, 20 for a 20-byte
                    // value.
                    digestInfo[4] = (byte) hash.length;
                    diLength = 5;
                    break;

                case HASH_ALGO_MD2:

                    // Lc is the prefix length plus the hash length, and the prefix is copied just
                    // after the 5 header bytes.
                    digestInfo[4] = (byte) (diMD2.length + (byte) hash.length);
                    System.arraycopy( diMD2, 0, digestInfo, 5, diMD2.length );
                    diLength = 5 + diMD2.length;
                    break;

                case HASH_ALGO_MD4:

                    digestInfo[4] = (byte) (diMD4.length + (byte) hash.length);
                    System.arraycopy( diMD4, 0, digestInfo, 5, diMD4.length );
                    diLength = 5 + diMD4.length;
                    break;

                case HASH_ALGO_MD5:

                    digestInfo[4] = (byte) (diMD5.length + (byte) hash.length);
                    System.arraycopy( diMD5, 0, digestInfo, 5, diMD5.length );
                    diLength = 5 + diMD5.length;
                    break;

                case HASH_ALGO_SHA1:

                    digestInfo[4] = (byte) (diSHA1.length + (byte) hash.length);
                    System.arraycopy( diSHA1, 0, digestInfo, 5, diSHA1.length );
                    diLength = 5 + diSHA1.length;
                    break;

                case HASH_ALGO_SHA_256:

                    // Copies a fixed 19 bytes of the prefix. With a 32-byte hash, Lc is 19 + 32 =
                    // 51 (0x33) and the hash starts at index 24.
                    digestInfo[4] = (byte) (19 + (byte) hash.length);
                    System.arraycopy( diSHA256, 0, digestInfo, 5, 19 );
                    diLength = 5 + 19;
                    break;

                case HASH_ALGO_SHA_384:

                    // Same 19-byte copy; a 48-byte hash gives Lc 19 + 48 = 67 (0x43).
                    digestInfo[4] = (byte) (19 + (byte) hash.length);
                    System.arraycopy( diSHA384, 0, digestInfo, 5, 19 );
                    diLength = 5 + 19;
                    break;

                case HASH_ALGO_SHA_512:

                    // Same 19-byte copy; a 64-byte hash gives Lc 19 + 64 = 83 (0x53).
                    digestInfo[4] = (byte) (19 + (byte) hash.length);
                    System.arraycopy( diSHA512, 0, digestInfo, 5, 19 );
                    diLength = 5 + 19;
                    break;

                case HASH_ALGO_RIPEMD160:

                    digestInfo[4] = (byte) (diRIPEMD160.length + (byte) hash.length);
                    System.arraycopy( diRIPEMD160, 0, digestInfo, 5, diRIPEMD160.length );
                    diLength = 5 + diRIPEMD160.length;
                    break;

                default:
                    // Any other algorithm value is handled like HASH_ALGO_NONE: Lc is the hash
                    // length and there is no prefix.
                    digestInfo[4] = (byte) hash.length;
                    diLength = 5;
                    break;
            }

            offset = diLength;
            // The hash goes right after the prefix, and offset becomes header plus prefix plus
            // hash. For SHA-256 with a 32-byte hash that is 24 + 32 = 56, and this is the length
            // passed to transApdu.
            System.arraycopy( hash, 0, digestInfo, offset, (byte) hash.length );
            offset += (byte) hash.length;
            // A zero byte is stored after the data. transApdu is given offset as the length, which
            // ends before that byte.
            digestInfo[offset] = 0;

            int result = mFtReader.transApdu( offset, digestInfo, respApduLen, respApdu );

            if( result != 0 )
            {
                LogUtil.Logd( String.format( "transmitAPDU returned error = %d", result ) );
                return null;
            }

            //SW1 WS2 feedback
            if( respApduLen[0] >= 2 )
            {
                int sw1 = respApdu[respApduLen[0] - 2] & 0xFF;
                int sw2 = respApdu[respApduLen[0] - 1] & 0xFF;

                if( sw1 == 0x90 && sw2 == 0x00 )
                {
                    // The signature is the response minus the two trailing status bytes, copied
                    // from the start. For example, a 130-byte response yields 128 bytes.
                    byte[] signature = new byte[respApduLen[0] - 2];

                    for( int i = 0; i < signature.length; i++ )
                    {
                        signature[i] = respApdu[i];
                    }

                    return signature;
                }
                else
                {
                    LogUtil.Logd( String.format( "Signature error: SW1 = [0x%02x], SW2 = [0x%02x]", sw1, sw2 ) );
                    return null;
                }
            }
            else
            {
                LogUtil.Logd( String.format( "Signature error" ) );
                return null;
            }
        }
        catch( Exception ex )
        {
            LogUtil.Logd( String.format( "Signature error: Exception [%s]", ex.toString() ) );
            return null;
        }
    }

    private void startScanner()
    {
        // Restart used after a failed connection. It clears the picked-device list so the same
        // reader can be chosen again, then starts the scanner without a duration. Unlike
        // startScanning, it neither checks mBleScanner for null nor stops a scan already running.
        mBluetoothDevices.clear();
        mBleScanner.startBleScan();
    }

    // Check that the connected reader is a Ralrilix reader, close it otherwise
    private ReturnCode checkRalrilixReader()
    {
        // Runs three checks in order: manufacturer name, reader model, reader name. Each value
        // must contain a fixed substring. The first mismatch, null value or exception closes the
        // reader, leaving mFtReader null, and returns the code for that step. The defaults here
        // appear in the first log line, and a value stays at its default if its check was never
        // reached.
        String manufacturerName = "Unknown";
        String readerName = "Unknown";
        String readerModel = "Unknown";

        LogUtil.Logd( "checkRalrilixReader" );

        // With no reader there is nothing to query or close, so the method returns NoReader at
        // once.
        if( mFtReader == null )
        {
            LogUtil.Logd( "checkRalrilixReader: NoReader" );
            return ReturnCode.NoReader;
        }

        LogUtil.Logd( String.format( "OEM INFO START: MANUFACTURERNAME = [%s], READERMODEL = [%s], READERNAME = [%s]", manufacturerName, readerModel, readerName ) );
        try
        {
            manufacturerName = mFtReader.getManufacturerName();

            if( (manufacturerName == null) || (manufacturerName.indexOf( "Ralrilix NV/SA" ) < 0) )
            {
                LogUtil.Logd( "ManufacturerNameNotSupported" );
                closeReader(); // Disconnect != Ralrilix
                return ReturnCode.ManufacturerNameNotSupported;
            }
            LogUtil.Logd( "manufacturerName: OK" );
        }
        catch( Exception ex )
        {
            LogUtil.Logd( "Error in getManufacturerName" + ex.toString() );
            closeReader(); // Disconnect != Ralrilix
            return ReturnCode.ManufacturerNameNotSupported;
        }

        try
        {
            readerModel = mFtReader.getReaderModel();
            // Model and name are both matched against the same substring, so a reader passes only
            // when both report it.
            if( (readerModel == null) || (readerModel.indexOf( "Sipiro M BLE" ) < 0) )
            {
                LogUtil.Logd( "ReaderModelNotSupported" );
                closeReader(); // Disconnect != Ralrilix
                return ReturnCode.ReaderModelNotSupported;
            }
            LogUtil.Logd( "readerModel: OK" );
        }
        catch( Exception ex )
        {
            LogUtil.Logd( "Error in getReaderModel" + ex.toString() );
            closeReader(); // Disconnect != Ralrilix
            return ReturnCode.ReaderModelNotSupported;
        }

        try
        {
            readerName = mFtReader.getReaderName();
            if( (readerName == null) || (readerName.indexOf( "Sipiro M BLE" ) < 0) )
            {
                LogUtil.Logd( "ReaderNameNotSupported" );
                closeReader(); // Disconnect != Ralrilix
                return ReturnCode.ReaderNameNotSupported;
            }
            LogUtil.Logd( "readerName: OK" );
        }
        catch( Exception ex )
        {
            LogUtil.Logd( "Error in getReaderName" + ex.toString() );
            closeReader(); // Disconnect != Ralrilix
            return ReturnCode.ReaderNameNotSupported;
        }

        LogUtil.Logd( String.format( "OEM INFO: MANUFACTURERNAME = [%s], READERMODEL = [%s], READERNAME = [%s]", manufacturerName, readerModel, readerName ) );

        return ReturnCode.OK;
    }

    // calculate distance in meter
    double getDistance( int rssi, int txPower )
    {
		/*
		 * RSSI = TxPower - 10 * n * lg(d)
		 * n = 2 (in free space)
		 *
		 * d = 10 ^ ((TxPower - RSSI) / (10 * n))
		 */

        return Math.pow( 10d, ((double) txPower - rssi) / (10 * 2) );
    }

    /*
     * Interface
     */
    public interface OnCardReaderEventListener
    {
        /**
         * Called under the instance lock after ConnectAsyncTask returns a reader; readerName is
         * the scanned device name.
         */
        void onReaderConnected(String readerName);

        /**
         * Called by the broadcast receiver on an ACL disconnect of any device whose name contains
         * "FT_", whether or not that device is the one held in mFtReader.
         */
        void onReaderDisconnected(String readername);
    }

    public interface OnCardEventListener
    {
        /**
         * Called when mHandler receives the card status message with CARD_PRESENT in arg1.
         */
        void onCardInserted();

        /**
         * Called for CARD_ABSENT; CARD_UNKNOWN triggers neither callback.
         */
        void onCardRemoved();
    }

    /**
     * Constructor
     *
     * @param context context
     */
    public ZsBleIdLib( Context context )
    {
        // Only stores the context, which is used later for the scanner, the reader connection and
        // receiver registration. No Bluetooth work happens until initSDK. mHandler is created with
        // the instance, on the constructing thread.
        mContext = context;
    }

    /*
     * Listeners
     */
    // Register card events
    public synchronized void registerCardEventListener( OnCardEventListener cardEventsListener )
    {
        // Duplicates are not filtered: a listener added twice is called twice per event, and each
        // remove takes out one entry.
        mCardEventListeners.add( cardEventsListener );
        LogUtil.Logd("registerCardEventListener: " + mCardEventListeners.size());
    }

    // Unregister card events
    public synchronized void unregisterCardEventListener( OnCardEventListener cardEventsListener )
    {
        // remove drops the first matching entry; a listener that was never registered is ignored.
        mCardEventListeners.remove( cardEventsListener );
        LogUtil.Logd("unregisterCardEventListener: " + mCardEventListeners.size());
    }

    // Register reader events
    public synchronized void registerReaderEventListener( OnCardReaderEventListener readerEventsListener )
    {
        // Duplicates are not filtered, as with card listeners.
        mCardReaderEventListeners.add( readerEventsListener );
        LogUtil.Logd("registerReaderEventListener: " + mCardReaderEventListeners.size());
    }

    // Unregister reader events
    public synchronized void unregisterReaderEventListener( OnCardReaderEventListener readerEventsListener )
    {
        // Removes the first matching entry only.
        mCardReaderEventListeners.remove( readerEventsListener );
        LogUtil.Logd("unregisterReaderEventListener: " + mCardReaderEventListeners.size());
    }

    public ReturnCode getLastError()
    {
        // Returns the code stored by the last method that records one. It is null until such a
        // method runs, and methods such as getSignature and startScanning leave it unchanged.
        return mLastError;
    }

    private void setLastError( ReturnCode lastError )
    {
        mLastError = lastError;
    }

    public void setPreferredReader( String preferredReader )
    {
        // A null name, or one without "FT_", is ignored and keeps the previous setting. For
        // example, "FT_1234" turns on exact matching, while "Reader1" changes nothing. The setting
        // applies to scan results received from then on.
        if( preferredReader != null )
        {
            if( preferredReader.indexOf( "FT_" ) != -1 )
            {
                LogUtil.Logd( "Set Preferred Reader: " + preferredReader );
                mPreferredReader = preferredReader;
                mCheckPreferredReader = true;
            }
        }
    }

    public void clearPreferredReader()
    {
        // Returns the scan callback to RSSI-based selection.
        mPreferredReader = "";
        mCheckPreferredReader = false;
    }

    /**
     * Get version
     *
     * @return SDK version string
     */
    public synchronized String getSdkVersion()
    {
        return "1.0.6";
    }

    /**
     * Init the SDK
     *
     * @return ReturnCode.OK, connected to the library
     */
    public synchronized ReturnCode initSDK()
    {
        // Must run before scanning. It fails early with BlueToothNotSupported when there is no
        // adapter, or BlueToothNotEnabled when Bluetooth is off; in both cases no scanner or
        // receiver is set up. It does not start a scan itself; startScanning does that.
        LogUtil.Logd( "initSDK()" );
        LogUtil.Logd( "ZsBleIdLib VERSION = " + getSdkVersion() );

        mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        if( mBlueToothAdapter == null )
        {
            // Bluetooth is not supported
            setLastError( ReturnCode.BlueToothNotSupported );
            return ReturnCode.BlueToothNotSupported;
        }

        if( !mBlueToothAdapter.isEnabled() )
        {
            // Bluetooth is not enabled
            setLastError( ReturnCode.BlueToothNotEnabled );
            return ReturnCode.BlueToothNotEnabled;
        }

        // Register Scanner
        mBleScanner = new BleScanner( mContext, new SimpleScanCallback()
        {
            // Runs for each scan result. The body holds the ZsBleIdLib lock, so it does not
            // interleave with the synchronized public methods.
            @Override
            public void onBleScan( final BluetoothDevice device, int rssi, byte[] scanRecord )
            {
                //calculate distance

                synchronized( ZsBleIdLib.this )
                {
                    // Null devices and devices already picked in this scan are skipped.
                    if( device != null && !mBluetoothDevices.contains( device ) )
                    {
                        String devName = device.getName();
                        // txPower is fixed at 2. With rssi -60 this gives 10^((2 + 60) / 20) =
                        // 10^3.1, about 1259; the value is only logged.
                        double distance = getDistance( rssi, 2 );

                        if( devName != null )
                        {
                            // Filter, only a reader
                            if( devName.indexOf( "FT_" ) != -1 )
                            {
                                LogUtil.Logd( String.format( "Device = %s, Distance = %f, rssi = %d", devName, distance, rssi ) );

                                // Select
                                boolean select = false;
                                // In preferred mode the name must equal mPreferredReader exactly,
                                // and signal strength is not considered.
                                if( mCheckPreferredReader )
                                {
                                    LogUtil.Logd( "Check Preferred Reader: " + mPreferredReader );
                                    if( devName.equals(mPreferredReader) )
                                    {
                                        LogUtil.Logd( "Check Preferred Reader: OK" );
                                        select = true;
                                    }
                                    else
                                    {
                                        LogUtil.Logd( "Check Preferred Reader: NOK" );
                                    }
                                }
                                else
                                {
                                    // Otherwise a reader is taken when rssi is above -58: -50 is
                                    // selected and -70 is passed over. A device passed over is not
                                    // added to mBluetoothDevices, so its next result is judged
                                    // again.
                                    if( rssi > -58 )
                                    {
                                        LogUtil.Logd( "RSSI below threshold" );
                                        select = true;
                                    }
                                    else
                                    {
                                        LogUtil.Logd( "RSSI not below threshold" );
                                    }
                                }

                                // Selection stops the scan before connecting, so at most one
                                // connection attempt starts per scan.
                                if( select )
                                {
                                    // Stop the Scanner
                                    mBleScanner.stopBleScan();
                                    // Add to known devices
                                    mBluetoothDevices.add( device );
                                    // Connect
                                    ConnectAsyncTask task = new ConnectAsyncTask( mContext, mHandler );
                                    // Runs when ConnectAsyncTask finishes. A non-null reader
                                    // replaces mFtReader and notifies reader listeners with the
                                    // scanned name. A null reader restarts scanning through
                                    // startScanner, which clears the picked list so the device can
                                    // be tried again.
                                    task.registerDelegates( new ConnectAsyncTask.ConnectAsyncTaskDelegates()
                                    {

                                        @Override
                                        public void didConnectAsyncTaskFinished( FtReader ftReader )
                                        {
                                            if( ftReader != null )
                                            {
                                                mFtReader = ftReader;
                                                callOnReaderConnected(devName);
                                            }
                                            else
                                            {
                                                // Connection failed, scan again
                                                startScanner();
                                            }
                                        }
                                    } );
                                    // AsyncTask.execute returns at once and does the connection on
                                    // a worker thread, so the lock is released before the
                                    // connection completes.
                                    task.execute( device );
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public void onBleScanFailed( BleScanState failedState )
            {
                // Scan failures are only logged; nothing retries the scan here.
                LogUtil.Logd( "onBleScanFailed: " + failedState );
            }
        } );

        // preferred reader
        mPreferredReader = "";
        // initSDK resets any preferred reader set before it, so setPreferredReader has to be
        // called after initSDK to take effect.
        mCheckPreferredReader = false;

        // Receivers
        LogUtil.Logd( "Register Receivers..." );
        // Register for broadcasts when a device connects or disconnects
        IntentFilter filter = new IntentFilter();
        // Only ACL connect and disconnect broadcasts are registered. mReceiver logs both and
        // forwards disconnects of "FT_" devices to listeners.
        filter.addAction( BluetoothDevice.ACTION_ACL_CONNECTED );
        filter.addAction( BluetoothDevice.ACTION_ACL_DISCONNECTED );
        // Registered on mContext here and unregistered in closeSDK. Each initSDK call that gets
        // this far registers it again.
        mContext.registerReceiver( mReceiver, filter );

        setLastError( ReturnCode.OK );
        return ReturnCode.OK;
    }

    /**
     * Close the SDK and close all resources
     *
     * @return ReturnCode.OK
     */
    public synchronized ReturnCode closeSDK()
    {
        // Tears down in order: clears the preferred reader, stops scanning, closes any reader,
        // then unregisters the receiver. It always returns OK and records OK, replacing the
        // NoReader or NOK that closeReader may have stored.
        LogUtil.Logd( "closeSDK()" );

        // Clear Preferred reader
        mPreferredReader = "";
        mCheckPreferredReader = false;

        // Stop the scanner
        stopScanning();

        // Close the reader
        closeReader();

        // Receivers, Unregister
        try
        {
            LogUtil.Logd( "closeSDK - Unregister receivers" );
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example when initSDK returned early. That is caught and logged.
            mContext.unregisterReceiver( mReceiver );
        }
        catch( Exception ignored )
        {
            // Ignore
            LogUtil.Logd( "closeSDK - Unregister receivers: " + ignored.toString() );
        }

        setLastError( ReturnCode.OK );
        return ReturnCode.OK;
    }

    // Open the reader
    private synchronized ReturnCode openReader( BluetoothDevice device )
    {
        // Creates an FtReader for the device address, registers mHandler for card status messages,
        // then waits one second before returning. On any exception, mFtReader is left null and NOK
        // is recorded.
        LogUtil.Logd( "openReader()" );

        try
        {
            mFtReader = new FtReader( device.getAddress(), mContext );
            mFtReader.registerCardStatusMonitoring( mHandler );
            Thread.sleep( 1000 );
        }
        catch( Exception ex1 )
        {
            // Dump error
            LogUtil.Loge( "Can't create FT Reader: " + ex1.toString() );
            mFtReader = null;
            setLastError( ReturnCode.NOK );
            return ReturnCode.NOK;
        }

        LogUtil.Logd( "openReader() OK" );
        setLastError( ReturnCode.OK );
        return ReturnCode.OK;
    }

    // Close the reader
    public synchronized ReturnCode closeReader()
    {
        // mFtReader is set to null whether readerClose succeeds or throws, so after any call there
        // is no reader and a second call returns NoReader. checkRalrilixReader calls this when a
        // check fails.
        LogUtil.Logd( "closeReader()" );
        // Check
        if( mFtReader == null )
        {
            LogUtil.Logd( "No Reader" );
            setLastError( ReturnCode.NoReader );
            return ReturnCode.NoReader;
        }

        try
        {
            mFtReader.readerClose();
            mFtReader = null;
        }
        catch( Exception ex1 )
        {
            LogUtil.Loge( "Can't close FT Reader: " + ex1.toString() );
            mFtReader = null;
            setLastError( ReturnCode.NOK );
            return ReturnCode.NOK;
        }

        setLastError( ReturnCode.OK );
        return ReturnCode.OK;
    }

    // Power on the card
    public synchronized ReturnCode powerOnCard()
    {
        // Powers the card only when isPowerOn reports it off; an already powered card returns OK
        // without a command. A nonzero PowerOn result or an FtBlueReadException gives NOK.
        int result;

        LogUtil.Logd( "powerOnCard()" );
        // Check
        if( mFtReader == null )
        {
            LogUtil.Logd( "No Reader" );
            setLastError( ReturnCode.NoReader );
            return ReturnCode.NoReader;
        }

        try
        {
            // Switch ON
            if( !mFtReader.isPowerOn() )
            {
                result = mFtReader.PowerOn();
                if( result != 0 )
                {
                    LogUtil.Loge( "PowerOn failed: " + result );
                    setLastError( ReturnCode.NOK );
                    return ReturnCode.NOK;
                }
                LogUtil.Logd( "PowerOn OK" );
                setLastError( ReturnCode.OK );
                return ReturnCode.OK;
            }
            else
            {
                LogUtil.Logd( "Allready powered on..." );
                setLastError( ReturnCode.OK );
                return ReturnCode.OK;
            }
        }
        catch( FtBlueReadException e )
        {
            LogUtil.Loge( "powerOnCard: " + e.toString() );
            setLastError( ReturnCode.NOK );
            return ReturnCode.NOK;
        }
    }

    // Power off the card
    public synchronized ReturnCode powerOffCard()
    {
        // Mirror of powerOnCard: PowerOff runs only when the card reports power on, and a card
        // already off returns OK.
        LogUtil.Logd( "powerOffCard()" );
        // Check
        if( mFtReader == null )
        {
            LogUtil.Logd( "No Reader" );
            setLastError( ReturnCode.NoReader );
            return ReturnCode.NoReader;
        }

        try
        {
            // Switch OFF
            if( mFtReader.isPowerOn() )
            {
                int result = mFtReader.PowerOff();
                if( result != 0 )
                {
                    LogUtil.Loge( "PowerOff failed: " + result );
                    setLastError( ReturnCode.NOK );
                    return ReturnCode.NOK;
                }
                LogUtil.Logd( "PowerOff OK" );
                setLastError( ReturnCode.OK );
                return ReturnCode.OK;
            }
            else
            {
                LogUtil.Logd( "Allready powered off..." );
                setLastError( ReturnCode.OK );
                return ReturnCode.OK;
            }
        }
        catch( FtBlueReadException e )
        {
            LogUtil.Loge( "powerOffCard: " + e.toString() );
            setLastError( ReturnCode.NOK );
            return ReturnCode.NOK;
        }
    }

    /**
     * Get the identity information from the card
     * Card must be powered
     *
     * @return Identity or null in case of failure
     */
    public synchronized Identity getIdentity()
    {
        // Sequence: reader present, vendor check, select MF, select DF01, select identity file,
        // read, parse. readBinary reads whatever file was selected last, so it must follow the
        // file select. A failed select is recorded as CardError, a failed read as ReadError and a
        // null parse as ParseError.
        byte[] idFileBuffer;
        Identity id;
        ReturnCode result;

        LogUtil.Logd( "getIdentity()" );
        // Check reader
        if( mFtReader == null )
        {
            LogUtil.Logd( "No Reader" );
            setLastError( ReturnCode.NoReader );
            return null;
        }

        // A failed vendor check has already closed the reader, so later calls return NoReader
        // until a new connection is made.
        result = checkRalrilixReader();
        if( result != ReturnCode.OK )
        {
            LogUtil.Logd( "getIdentity - No OEM Reader" );
            setLastError( result );
            return null;
        }

        // SelectMF
        result = transmitApdu( EidConstants.selectMF );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectMF Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // SelectDF
        result = transmitApdu( EidConstants.selectDF01 );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectDF01 Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Select Identity file
        result = transmitApdu( EidConstants.selectIdentityFileCmd );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectIdentityFileCmd Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Read file content
        idFileBuffer = readBinary();
        if( idFileBuffer == null )
        {
            LogUtil.Logd( "Error reading Identity data..." );
            setLastError( ReturnCode.ReadError );
            return null;
        }

        // Parse Identity data
        id = BeID.parseIdentity( idFileBuffer );
        if( id == null )
        {
            LogUtil.Logd( "Error parsing Identity data..." );
            setLastError( ReturnCode.ParseError );
            return null;
        }

        setLastError( ReturnCode.OK );
        return id;
    }

    /**
     * Get the address info from the card
     * Card must be powered
     *
     * @return Address or null in case of failure
     */
    public synchronized Address getAddress()
    {
        // Same sequence as getIdentity, but with the address file and BeID.parseAddress.
        byte[] addressFileBuffer;
        Address address;
        ReturnCode result;

        LogUtil.Logd( "getAddress()" );
        // Check reader
        if( mFtReader == null )
        {
            LogUtil.Logd( "No Reader" );
            setLastError( ReturnCode.NoReader );
            return null;
        }

        result = checkRalrilixReader();
        if( result != ReturnCode.OK )
        {
            LogUtil.Logd( "getAddress - No OEM Reader" );
            setLastError( result );
            return null;
        }

        // SelectMF
        result = transmitApdu( EidConstants.selectMF );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectMF Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // SelectDF
        result = transmitApdu( EidConstants.selectDF01 );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectDF01 Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Select Address file
        result = transmitApdu( EidConstants.selectAddressFileCmd );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectAddressFileCmd Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Read file content
        addressFileBuffer = readBinary();
        if( addressFileBuffer == null )
        {
            LogUtil.Logd( "Error reading Address data..." );
            setLastError( ReturnCode.ReadError );
            return null;
        }

        // Parse Address data
        address = BeID.parseAddress( addressFileBuffer );
        if( address == null )
        {
            LogUtil.Logd( "Error parsing Address data..." );
            setLastError( ReturnCode.ParseError );
            return null;
        }

        setLastError( ReturnCode.OK );
        return address;
    }

    /**
     * Get the picture from the card
     * Card must be powered
     * !!! Operation could be slow, 8K of data to retrieve
     *
     * @return picture data or null in case of failure
     */
    public synchronized byte[] getPicture()
    {
        // Same select sequence with the photo file; the raw bytes are returned without parsing.
        // The result is capped by readBinary's 8192-byte budget, and each chunk adds a 100 ms
        // pause.
        byte[] photoFileBuffer;
        ReturnCode result;

        LogUtil.Logd( "getPicture()" );
        result = ReturnCode.OK;
        // Check reader
        if( mFtReader == null )
        {
            LogUtil.Logd( "No Reader" );
            setLastError( ReturnCode.NoReader );
            return null;
        }

        result = checkRalrilixReader();
        if( result != ReturnCode.OK )
        {
            LogUtil.Logd( "getPicture - No OEM Reader" );
            setLastError( result );
            return null;
        }

        // SelectMF
        result = transmitApdu( EidConstants.selectMF );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectMF Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // SelectDF
        result = transmitApdu( EidConstants.selectDF01 );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectDF01 Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Select Photo
        result = transmitApdu( EidConstants.selectPhotoCommand );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectPhotoCommand Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Read file content
        // 8K to read...
        photoFileBuffer = readBinary();
        if( photoFileBuffer == null )
        {
            LogUtil.Logd( "Error reading picture data..." );
            setLastError( ReturnCode.ReadError );
            return null;
        }

        // Done
        setLastError( ReturnCode.OK );
        return photoFileBuffer;
    }

    /**
     * Restart the scanner for a given duration
     *
     * @param nseconds scan duration
     */
    public synchronized void startScanning( long nseconds )
    {
        // Clears the picked devices so every reader can be chosen again, stops any running scan,
        // then starts one, passing nseconds to startBleScan unchanged. Before initSDK has created
        // the scanner, only the clearing happens.
        LogUtil.Logd( "startScanning: " + nseconds );
        mBluetoothDevices.clear();
        if( mBleScanner != null )
        {
            if( mBleScanner.isScanning() )
            {
                mBleScanner.stopBleScan();
            }
            mBleScanner.startBleScan( nseconds );
        }
    }

    /**
     * Verify the PIN
     *
     * @param pin required PIN
     * @return Return code
     */
    public ReturnCode verifyPin( String pin, KeyType pinType )
    {
        // First sends the prepare command for the chosen key, then the PIN. A KeyType other than
        // the two handled sends nothing and leaves NOK. Without a reader, the prepare command
        // fails inside transmitApdu with NOK. The last error ends as either the prepare failure or
        // the PIN result, for example PinAttemptsLef2 after a wrong PIN with two tries left.
        ReturnCode res = ReturnCode.NOK;

        // Select the key + certificate correct
        if( pinType == KeyType.KT_AUTHENTICATION_KEY )
        {
            res = transmitApdu( EidConstants.prepareAuthenticationCmd );
        }
        else if( pinType == KeyType.KT_NONREPUDIATION_KEY )
        {
            res = transmitApdu( EidConstants.prepareNonRepudiationCmd );
        }
        setLastError( res );

        // Init done
        if( res == ReturnCode.OK )
        {
            //Verify PIN
            res = beidVerifyPin( pin );
            setLastError( res );
            return res;
        }
        return res;
    }

    /**
     * Calculate the signature
     *
     * @param algo algorithm to use
     * @param data digest to sign
     * @return signature or null in case of error
     */
    public byte[] getSignature( HashAlgo algo, byte[] data )
    {
        // Returns the result of beidSignature, where null means the reader call, the card status
        // or an exception failed. The last error is not updated here.
        try
        {
            return beidSignature( algo, data );
        }
        catch( Exception ex )
        {
            // Dump error
            LogUtil.Logd( "getSignature - " + ex.toString() );
            return null;
        }
    }

    /**
     * Restart the scanner
     */
    public synchronized void startScanning()
    {
        // Same as the timed overload, but calls startBleScan without a duration.
        LogUtil.Logd( "startScanning" );
        mBluetoothDevices.clear();
        if( mBleScanner != null )
        {
            if( mBleScanner.isScanning() )
            {
                mBleScanner.stopBleScan();
            }
            mBleScanner.startBleScan();
        }
    }

    /**
     * Stop the scanner
     */
    public synchronized void stopScanning()
    {
        // Does nothing when the scanner is missing or idle, and keeps the picked-device list.
        LogUtil.Logd( "stopScanning" );
        if( mBleScanner != null && mBleScanner.isScanning() )
        {
            mBleScanner.stopBleScan();
        }
    }

    // Reader connected
    public synchronized boolean isValidReader()
    {
        // True once a connection has delivered a reader, until closeReader or a failed vendor
        // check clears it. It says nothing about whether a card is present.
        return mFtReader != null;
    }

    // Card status of the connected reader
    public synchronized CardStatus getCardStatus()
    {
        // Maps the reader's integer code to CardStatus. Codes other than the three constants, or
        // any exception including a missing reader, give CardUnknown. The last error is left
        // untouched.
        CardStatus status = CardStatus.CardUnknown;

        try
        {
            switch( mFtReader.getCardStatus() )
            {
                case CARD_PRESENT:
                    status = CardStatus.CardPresent;
                    break;

                case CARD_UNKNOWN:
                    status = CardStatus.CardUnknown;
                    break;

                case CARD_ABSENT:
                    status = CardStatus.CardAbsent;
                    break;
            }
        }
        catch( Exception ex )
        {
            // Keep CardUnknown
        }
        return status;
    }

    /**
     * Get the authentication certificate from the card
     *
     * @return certificate or null in case of failure
     */
    public synchronized X509Certificate getAuthenticationCertificate()
    {
        byte[] certBuffer;
        X509Certificate certificate;
        ReturnCode result;

        // Same select-and-read sequence as getIdentity, but with the authentication certificate
        // file. FTUtils.byteArraytoCertificate turns the bytes into an X509Certificate, and a null
        // result gives ConvertError. A missing reader is reported by checkRalrilixReader as
        // NoReader.
        result = ReturnCode.OK;
        result = checkRalrilixReader();
        if( result != ReturnCode.OK )
        {
            LogUtil.Logd( "getAddress - No OEM Reader" );
            setLastError( result );
            return null;
        }

        // SelectMF
        result = transmitApdu( EidConstants.selectMF );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectMF Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // SelectDF
        result = transmitApdu( EidConstants.selectDF01 );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectDF01 Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Select authentication certificate
        result = transmitApdu( EidConstants.selectAuthenticationCertificateCmd );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectAuthenticationCertificateCmd Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Read file content
        certBuffer = readBinary();
        if( certBuffer == null )
        {
            LogUtil.Logd( "Error reading authenticationCertificate..." );
            setLastError( ReturnCode.ReadError );
            return null;
        }

        // Convert
        certificate = FTUtils.byteArraytoCertificate( certBuffer );
        if( certificate == null )
        {
            LogUtil.Logd( "Error converting authenticationCertificate..." );
            setLastError( ReturnCode.ConvertError );
            return null;
        }

        setLastError( ReturnCode.OK );
        return certificate;
    }

    /**
     * Get the non repudiation certificate from the card
     *
     * @return certificate or null in case of failure
     */
    public synchronized X509Certificate getNonRepudiationCertificate()
    {
        byte[] certBuffer;
        X509Certificate certificate;
        ReturnCode result;

        // Same sequence with the non-repudiation certificate file. Here both a failed read and a
        // failed conversion are recorded as ReadError.
        result = ReturnCode.OK;
        result = checkRalrilixReader();
        if( result != ReturnCode.OK )
        {
            LogUtil.Logd( "getAddress - No OEM Reader" );
            setLastError( result );
            return null;
        }

        // SelectMF
        result = transmitApdu( EidConstants.selectMF );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectMF Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // SelectDF
        result = transmitApdu( EidConstants.selectDF01 );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectDF01 Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Select non repudiation certificate
        result = transmitApdu( EidConstants.selectNonRepudiationCertificateCmd );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectNonRepudiationCertificateCmd Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Read file content
        certBuffer = readBinary();
        if( certBuffer == null )
        {
            LogUtil.Logd( "Error reading nonRepudiationCertificate..." );
            setLastError( ReturnCode.ReadError );
            return null;
        }

        // Convert
        certificate = FTUtils.byteArraytoCertificate( certBuffer );
        if( certificate == null )
        {
            LogUtil.Logd( "Error reading nonRepudiationCertificate..." );
            setLastError( ReturnCode.ReadError );
            return null;
        }

        setLastError( ReturnCode.OK );
        return certificate;
    }

    /**
     * Get the sub CA certificate from the card
     *
     * @return certificate or null in case of failure
     */
    public synchronized X509Certificate getSubCACertificate()
    {
        byte[] certBuffer;
        X509Certificate certificate;
        ReturnCode result;

        // Same sequence with the file chosen by selectCaCertificateCmd; a failed conversion gives
        // ConvertError.
        result = ReturnCode.OK;
        result = checkRalrilixReader();
        if( result != ReturnCode.OK )
        {
            LogUtil.Logd( "getAddress - No OEM Reader" );
            setLastError( result );
            return null;
        }

        // SelectMF
        result = transmitApdu( EidConstants.selectMF );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectMF Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // SelectDF
        result = transmitApdu( EidConstants.selectDF01 );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectDF01 Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Select CA certificate
        result = transmitApdu( EidConstants.selectCaCertificateCmd );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectCaCertificateCmd Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Read file content
        certBuffer = readBinary();
        if( certBuffer == null )
        {
            LogUtil.Logd( "Error reading subCACertificate..." );
            setLastError( ReturnCode.ReadError );
            return null;
        }

        // Convert
        certificate = FTUtils.byteArraytoCertificate( certBuffer );
        if( certificate == null )
        {
            LogUtil.Logd( "Error converting subCACertificate..." );
            setLastError( ReturnCode.ConvertError );
            return null;
        }

        setLastError( ReturnCode.OK );
        return certificate;
    }

    /**
     * Get the root CA certificate from the card
     *
     * @return certificate or null in case of failure
     */
    public synchronized X509Certificate getRootCACertificate()
    {
        byte[] certBuffer;
        X509Certificate certificate;
        ReturnCode result;

        // Checks only that a reader is present, without the vendor check the other certificate
        // reads make. It then selects, reads and converts the root certificate file the same way
        // they do.
        result = ReturnCode.OK;
        // Check reader
        if( mFtReader == null )
        {
            LogUtil.Logd( "No Reader" );
            setLastError( ReturnCode.NoReader );
            return null;
        }

        // SelectMF
        result = transmitApdu( EidConstants.selectMF );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectMF Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // SelectDF
        result = transmitApdu( EidConstants.selectDF01 );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectDF01 Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Select root CA certificate
        result = transmitApdu( EidConstants.selectRootCaCertificateCmd );
        if( result != ReturnCode.OK )
        {
            LogUtil.Loge( "selectRootCaCertificateCmd Failed: " + result );
            setLastError( ReturnCode.CardError );
            return null;
        }

        // Read file content
        certBuffer = readBinary();
        if( certBuffer == null )
        {
            LogUtil.Logd( "Error reading rootCACertificate..." );
            setLastError( ReturnCode.ReadError );
            return null;
        }

        // Convert
        certificate = FTUtils.byteArraytoCertificate( certBuffer );
        if( certificate == null )
        {
            LogUtil.Logd( "Error converting RootCACertificate..." );
            setLastError( ReturnCode.ConvertError );
            return null;
        }

        setLastError( ReturnCode.OK );
        return certificate;
    }

    /*
     * Handler
     */
    private final Handler mHandler = new Handler()
    {
        // Created with the no-argument Handler constructor, so it is bound to the Looper of the
        // thread that constructs ZsBleIdLib. Messages sent to it by FtReader or ConnectAsyncTask
        // run on that thread.
        @Override
        public void handleMessage( Message msg )
        {
            // Only msg.what 0xE001 is handled, with the card state carried in arg1; every other
            // message is ignored.
            switch( msg.what )
            {
                // Card status message from the reader
                case 0xE001:
                {
                    // CARD_UNKNOWN and any value outside the three constants raise no event.
                    switch( msg.arg1 )
                    {
                        case CARD_PRESENT:
                            LogUtil.Logd( "CARD_PRESENT" );
                            callOnCardInserted();
                            break;

                        case CARD_UNKNOWN:
                            // Ignore...
                            break;

                        case CARD_ABSENT:
                            LogUtil.Logd( "CARD_ABSENT" );
                            callOnCardRemoved();
                            break;
                    }
                }
                break;
            }
        }
    };

    /*
     * Broadcast receivers
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Called on the main thread for the ACL broadcasts registered in initSDK.
            String action = intent.getAction();

            // ACL connection events
            if( BluetoothDevice.ACTION_ACL_CONNECTED.equals( action ) ||
                    BluetoothDevice.ACTION_ACL_DISCONNECTED.equals( action ) )
            {
                // Locks the receiver object, not the ZsBleIdLib instance; callOnReaderDisconnected
                // takes the instance lock itself.
                synchronized( this )
                {
                    BluetoothDevice device;
                    String deviceName;

                    if( BluetoothDevice.ACTION_ACL_CONNECTED.equals( action ) )
                    {
                        // BluetoothDevice.ACTION_ACL_CONNECTED
                        LogUtil.Logd( "ACTION_ACL_CONNECTED" );
                        // Get the BluetoothDevice object from the Intent
                        device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
                        // Same name filter as the scan callback: only names containing "FT_"
                        // count, and a null name is logged as EMPTY. A connect event is only
                        // logged.
                        deviceName = device.getName();
                        // Filter, only a reader
                        if( (deviceName != null) && (deviceName.indexOf( "FT_" ) != -1) )
                        {
                            // BleReader connected
                            LogUtil.Logi( "CONNECTED: " + deviceName + ", Address: " + device.getAddress() );
                        }
                        else
                        {
                            LogUtil.Logi( "Device not supported: " + ((deviceName == null) ? "EMPTY" : deviceName) );
                        }
                    }
                    else
                    {
                        // BluetoothDevice.ACTION_ACL_DISCONNECTED
                        LogUtil.Logd( "ACTION_ACL_DISCONNECTED" );
                        // Get the BluetoothDevice object from the Intent
                        device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
                        deviceName = device.getName();
                        // Filter, only a reader
                        if( (deviceName != null) && (deviceName.indexOf( "FT_" ) != -1) )
                        {
                            // BleReader disconnected
                            LogUtil.Logi( "DISCONNECTED: " + deviceName + ", Address: " + device.getAddress() );
                            // A disconnect of any "FT_" device notifies listeners. mFtReader is
                            // left as it is, so isValidReader still reflects the last connection.
                            callOnReaderDisconnected( deviceName );
                        }
                        else
                        {
                            LogUtil.Logi( "Device not supported: " + ((deviceName == null) ? "EMPTY" : deviceName) );
                        }
                    }
                }
            }
            else
            {
                LogUtil.Logd( "EVENT: " + action );
            }
        }
    };

}
