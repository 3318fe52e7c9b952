// Stand-in for the CS30 terminal's POS service interface (AIDL-shaped): the printer calls its callers make.
package com.ciontek.ciontekposservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICiontekPosService extends IInterface {
  int Lib_PrnInit() throws RemoteException;

  int Lib_PrnSetGray(int level) throws RemoteException;

  int Lib_PrnSetFont(byte fontType, byte fontSize, byte fontStyle) throws RemoteException;

  int Lib_PrnSetSpace(byte wordSpace, byte lineSpace) throws RemoteException;

  int Lib_PrnGetFont(byte[] fontType, byte[] fontSize, byte[] fontStyle) throws RemoteException;

  int Lib_PrnStep(int step) throws RemoteException;

  int Lib_PrnSetVoltage(int voltage) throws RemoteException;

  int Lib_PrnIsCharge(int onOff) throws RemoteException;

  int Lib_SetLinPixelDis(char distance) throws RemoteException;

  int Lib_PrnStr(String data) throws RemoteException;

  int Lib_PrnBmp(Bitmap bitmap) throws RemoteException;

  int Lib_PrnBarcode(String content, int size, int position, String type) throws RemoteException;

  int Lib_PrintCutQrCode(String content, int size, int errCorrect, String align) throws RemoteException;

  int Lib_PrintCutQrCodeStr(String content, String str, int mode, int errCorrect, int size, String align)
      throws RemoteException;

  int Lib_PrnStart() throws RemoteException;

  int Lib_PrnSetLeftIndent(int leftIndent) throws RemoteException;

  int Lib_PrnSetAlign(int align) throws RemoteException;

  int Lib_PrnSetCharSpace(int space) throws RemoteException;

  int Lib_PrnSetLineSpace(int space) throws RemoteException;

  int Lib_PrnSetLeftSpace(int space) throws RemoteException;

  int Lib_PrnSetSpeed(int speed) throws RemoteException;

  int Lib_PrnCheckStatus() throws RemoteException;

  int Lib_PrnFeedPaper(int lines) throws RemoteException;

  int Lib_PrnSetMode(int mode) throws RemoteException;

  int Lib_PrnSetUnderline(int underline) throws RemoteException;

  int Lib_PrnSetReverse(int reverse) throws RemoteException;

  int Lib_PrnSetBold(int bold) throws RemoteException;

  int Lib_PrnLogo(byte[] logo) throws RemoteException;

  /** The service side: a binder that answers for this interface in the same process. */
  abstract class Stub extends Binder implements ICiontekPosService {
    private static final String DESCRIPTOR = ICiontekPosService.class.getName();

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The service behind BINDER, or null when there is none for this interface. */
    public static ICiontekPosService asInterface(IBinder binder) {
      // A binder from another process gives null here, unlike an AIDL-generated Stub, which wraps
      // it in a proxy. This Stub also does not override onTransact, so it answers only
      // same-process callers.
      IInterface service = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
      return service instanceof ICiontekPosService ? (ICiontekPosService) service : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
