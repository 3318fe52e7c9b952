// Stand-in for the Epson ePOS2 SDK's printer status: each field is Printer.TRUE/FALSE, a level or an
// error code, or Printer.PARAM_UNSPECIFIED when the printer did not tell it.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
  public int connection = Printer.PARAM_UNSPECIFIED;
  public int online = Printer.PARAM_UNSPECIFIED;
  public int coverOpen = Printer.PARAM_UNSPECIFIED;
  /** 0 ok, 1 near end, 2 empty. */
  public int paper = Printer.PARAM_UNSPECIFIED;
  public int paperFeed = Printer.PARAM_UNSPECIFIED;
  public int panelSwitch = Printer.PARAM_UNSPECIFIED;
  public int waitOnline = Printer.PARAM_UNSPECIFIED;
  /** 0 none, 1 mechanical, 2 autocutter, 3 unrecoverable, 4 auto-recoverable. */
  public int errorStatus = Printer.PARAM_UNSPECIFIED;
  public int autoRecoverError = Printer.PARAM_UNSPECIFIED;
  public int buzzer = Printer.PARAM_UNSPECIFIED;
  public int adapter = Printer.PARAM_UNSPECIFIED;
  public int batteryLevel = Printer.PARAM_UNSPECIFIED;
}
