// Stand-in for the Feitian BLE reader SDK's exception: the reader could not be reached.
package be.ralrilix.zsbleidlib.feitian;

public class FtBlueReadException extends Exception {
  public FtBlueReadException(String message) {
    super(message);
  }
}
