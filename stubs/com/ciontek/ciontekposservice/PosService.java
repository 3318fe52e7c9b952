// Stand-in for the CS30 terminal's POS service (a device service): shows each printer call it is sent as
// device output ("pos ..."), reports paper out when set to, and answers 0 otherwise.
package com.ciontek.ciontekposservice;

import android.graphics.Bitmap;
import host.Device;

/**
 * Writes most printer calls as "pos ..." device lines and answers 0 instead of driving the printer
 * hardware as the terminal's service does; setting paperOut makes Lib_PrnStart and
 * Lib_PrnCheckStatus return -1.
 */
public class PosService extends ICiontekPosService.Stub {
  /** Host hook: the paper roll is out. */
  public static volatile boolean paperOut;

  private final byte[] font = {24, 0, 0};

  private static int out(String line) {
    Device.out("pos " + line);
    return 0;
  }

  @Override public int Lib_PrnInit() { return out("init"); }
  @Override public int Lib_PrnSetGray(int level) { return out("gray " + level); }

  @Override
  public int Lib_PrnSetFont(byte fontType, byte fontSize, byte fontStyle) {
    font[0] = fontType;
    font[1] = fontSize;
    font[2] = fontStyle;
    return out("font " + fontType + " " + fontSize + " " + fontStyle);
  }

  @Override
  public int Lib_PrnGetFont(byte[] fontType, byte[] fontSize, byte[] fontStyle) {
    fontType[0] = font[0];
    fontSize[0] = font[1];
    fontStyle[0] = font[2];
    return 0;
  }

  @Override public int Lib_PrnSetSpace(byte wordSpace, byte lineSpace) { return out("space " + wordSpace + " " + lineSpace); }
  @Override public int Lib_PrnStep(int step) { return out("step " + step); }
  @Override public int Lib_PrnSetVoltage(int voltage) { return out("voltage " + voltage); }
  @Override public int Lib_PrnIsCharge(int onOff) { return out("charge " + onOff); }

  @Override
  public int Lib_SetLinPixelDis(char distance) {
    return distance > 31 ? -1 : out("pixel-distance " + (int) distance) + distance;
  }

  @Override public int Lib_PrnStr(String data) { return out("text " + data.replace("\n", "\\n")); }
  @Override public int Lib_PrnBmp(Bitmap bitmap) { return out("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()); }

  @Override
  public int Lib_PrnBarcode(String content, int size, int position, String type) {
    return out("barcode " + type + " " + size + " " + position + " " + content);
  }

  @Override
  public int Lib_PrintCutQrCode(String content, int size, int errCorrect, String align) {
    return out("qrcode " + size + " " + errCorrect + " " + align + " " + content) + out("cut");
  }

  @Override
  public int Lib_PrintCutQrCodeStr(String content, String str, int mode, int errCorrect, int size, String align) {
    return out("qrcode " + size + " " + errCorrect + " " + align + " " + content) + out("text " + str) + out("cut");
  }

  @Override public int Lib_PrnStart() { return paperOut ? -1 : out("start"); }
  @Override public int Lib_PrnSetLeftIndent(int leftIndent) { return out("left-indent " + leftIndent); }
  @Override public int Lib_PrnSetAlign(int align) { return out("align " + align); }
  @Override public int Lib_PrnSetCharSpace(int space) { return out("char-space " + space); }
  @Override public int Lib_PrnSetLineSpace(int space) { return out("line-space " + space); }
  @Override public int Lib_PrnSetLeftSpace(int space) { return out("left-space " + space); }
  @Override public int Lib_PrnSetSpeed(int speed) { return out("speed " + speed); }
  @Override public int Lib_PrnCheckStatus() { return paperOut ? -1 : 0; }
  @Override public int Lib_PrnFeedPaper(int lines) { return out("feed " + lines); }
  @Override public int Lib_PrnSetMode(int mode) { return out("mode " + mode); }
  @Override public int Lib_PrnSetUnderline(int underline) { return out("underline " + underline); }
  @Override public int Lib_PrnSetReverse(int reverse) { return out("reverse " + reverse); }
  @Override public int Lib_PrnSetBold(int bold) { return out("bold " + bold); }
  @Override public int Lib_PrnLogo(byte[] logo) { return out("logo " + logo.length + " bytes"); }
}
