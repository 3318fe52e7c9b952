// Stand-in for the ACS smart-card library's ReadKeyOption: options of a key read on the reader's keypad.
package com.acs.smartcard;

public class ReadKeyOption {
  private int timeOut;
  private int pinMaxExtraDigit;
  private int keyReturnCondition;
  private int echoLcdStartPosition;
  private int echoLcdMode;

  public void setTimeOut(int timeOut) {
    this.timeOut = timeOut;
  }

  public void setPinMaxExtraDigit(int pinMaxExtraDigit) {
    this.pinMaxExtraDigit = pinMaxExtraDigit;
  }

  public void setKeyReturnCondition(int keyReturnCondition) {
    this.keyReturnCondition = keyReturnCondition;
  }

  public void setEchoLcdStartPosition(int echoLcdStartPosition) {
    this.echoLcdStartPosition = echoLcdStartPosition;
  }

  public void setEchoLcdMode(int echoLcdMode) {
    this.echoLcdMode = echoLcdMode;
  }
}
