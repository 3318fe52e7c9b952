/*
 * Turns a byte array into an uppercase hexadecimal string, two characters per byte with the high
 * nibble first.
 */
package com.rensalio.jctep;

public class HexUtil {
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so both table indexes
            // stay within 0..15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
