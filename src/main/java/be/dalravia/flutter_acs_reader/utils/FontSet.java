package be.dalravia.flutter_acs_reader.utils;

/**
 * Font sets of the reader's LCD: lines, characters per line, and the LCD address step from one
 * line to the next.
 */
public enum FontSet {
    /** The 2 x 16 character LCD; the second line starts at address 0x40. */
    Font1(2, 16, 0x40);

    private final int lines;
    private final int lineLength;
    private final int addressIncrement;

    FontSet(int lines, int lineLength, int addressIncrement) {
        this.lines = lines;
        this.lineLength = lineLength;
        this.addressIncrement = addressIncrement;
    }

    public int getLines() {
        return lines;
    }

    public int getLineLength() {
        return lineLength;
    }

    public int getAddressIncrement() {
        return addressIncrement;
    }
}
