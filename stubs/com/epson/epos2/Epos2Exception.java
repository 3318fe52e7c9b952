// Stand-in for the Epson ePOS2 SDK's exception: carries one of the SDK's error status codes.
package com.epson.epos2;

public class Epos2Exception extends Exception {
  public static final int ERR_CONNECT = 2;
  public static final int ERR_ILLEGAL = 5;
  public static final int ERR_PROCESSING = 6;
  public static final int ERR_DISCONNECT = 10;

  private final int errorStatus;

  public Epos2Exception(int errorStatus) {
    super("ePOS2 error " + errorStatus);
    this.errorStatus = errorStatus;
  }

  public int getErrorStatus() {
    return errorStatus;
  }
}
