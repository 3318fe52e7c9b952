/*
 * Hex conversion helpers for reader subclasses. Two methods turn a byte array or an int into
 * uppercase hex text, and toByteArray parses hex text back into bytes while skipping any character
 * that is not a hex digit.
 */
package be.dalravia.flutter_acs_reader.reader;

public abstract class AcrReader {
    protected String toHexString(byte[] buffer) {
        String string = "";
        for (int byteIndex = 0; byteIndex < buffer.length; byteIndex++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as FF
            // rather than as a sign-extended int.
            int value = buffer[byteIndex] & 0xFF;
            String hexString = Integer.toHexString(value);
            if (hexString.length() == 1) {
                hexString = "0" + hexString;
            }
            // Every byte is followed by a space, so {0x0A, 0xFF} becomes "0A FF " with a trailing
            // space, and an empty array gives an empty string.
            string += hexString.toUpperCase() + " ";
        }
        return string;
    }

    protected String toHexString(int value) {
        String string = Integer.toHexString(value);
        // Pads to an even digit count, so 0x123 gives "0123".
        if ((string.length() % 2) != 0) {
            string = "0" + string;
        }
        return string.toUpperCase();
    }

    protected byte[] toByteArray(String hexString) {
        int hexStringLength = hexString.length();
        byte[] byteArray;
        int count = 0;
        char c;
        int i;
        for (i = 0; i < hexStringLength; i++) {
            c = hexString.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
                count++;
            }
        }
        // The first pass counts only hex digits, so separators such as spaces take no room, and an
        // odd count rounds up: "ABC" yields two bytes.
        byteArray = new byte[(count + 1) / 2];
        boolean first = true;
        int value = 0;
        int index = 0;
        for (i = 0; i < hexStringLength; i++) {
            c = hexString.charAt(i);
            if ((c >= '0') && (c <= '9')) {
                value = c - '0';
            } else if ((c >= 'A') && (c <= 'F')) {
                value = c - 'A' + 10;
            } else if ((c >= 'a') && (c <= 'f')) {
                value = c - 'a' + 10;
            } else {
                value = -1;
            }
            if (value >= 0) {
                // The first digit of each pair fills the high nibble and the second is ORed into
                // the low nibble; with an odd count the last byte keeps a zero low nibble, so
                // "ABC" gives AB C0.
                if (first) {
                    byteArray[index] = (byte) (value << 4);
                } else {
                    byteArray[index] |= value;
                    index++;
                }

                first = !first;
            }
        }
        return byteArray;
    }
}
