/*
 * Wraps a printing service reached over Android Binder and gives callers one shared object whose
 * methods pass print settings, text, images, barcodes and paper-feed commands on to it. The binder
 * is looked up once, by reflection, when the single instance is first created, and it is then kept
 * in mPosService. Each service-calling method follows one pattern: it returns -5555 when no
 * service was obtained, otherwise it makes the remote call and returns the call's code. Bitmaps
 * are darkened locally before they are sent, and every service-calling method is synchronized on
 * the shared instance, so calls from several threads run one at a time.
 */
package be.dalravia.flutter_easy_printer.manufacturers.vivawallet;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ciontek.ciontekposservice.ICiontekPosService;

import java.lang.reflect.Method;

public class CS30ApiHelper {
    /**
     * Binder proxy for the print service. It stays null when the constructor's lookup fails, and
     * nothing assigns it again later, so in that case every forwarding method returns -5555 for as
     * long as the instance is used.
     */
    private ICiontekPosService mPosService;

    private static CS30ApiHelper mInstance = null;
    private static final String TAG = "CS30ApiHelper";

    /**
     * Looks up the service by name through ServiceManager.getService, which is reached by
     * reflection because android.os.ServiceManager is a hidden platform class. Any failure along
     * the way, such as a missing class or method, is caught and logged, which leaves mPosService
     * null instead of throwing to the caller.
     */
    private CS30ApiHelper() {

        Class localClass;
        try {
            localClass = Class.forName("android.os.ServiceManager");
            Method method = localClass.getMethod("getService", String.class);
            IBinder iBinder = (IBinder) method.invoke(localClass.newInstance(), POS_SERVICE);
            // asInterface turns the raw binder into the typed interface, and a null binder gives a
            // null interface, which the check below logs.
            mPosService = ICiontekPosService.Stub.asInterface(iBinder);
            Log.d(TAG, "get pos service success!");
            if(mPosService == null) {
                Log.d(TAG, "get pos service null!");
            }
        } catch (Exception e) {
            Log.e(TAG, "get pos service Exception!");
            e.printStackTrace();
        }

    }
    /**
     * Creates the helper on the first call and returns that same object afterwards, so the service
     * lookup runs once. A lookup that failed is not retried by later calls.
     */
    public static CS30ApiHelper getInstance() {
        if (mInstance == null) {
            mInstance = new CS30ApiHelper();
        }
        return mInstance;
    }

    /**
     * Name under which the binder is looked up; the constructor passes it to getService.
     */
    public static final String POS_SERVICE = "posmanager";

    /**
     * 打印机初始化
     **/
    synchronized public int PrintInit() {
        // -5555 is this class's own failure code. It is returned when no service was bound, and
        // also when the remote call throws, because the assignment below then never completes and
        // res keeps its starting value.
        int res = -5555;
        if (mPosService == null){
          return  res;
        }

        try {
            res = mPosService.Lib_PrnInit();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Runs init, then the gray level, then the font, in that order, and returns the first non-zero
     * result without making the calls after it. The ints are narrowed to bytes for the font call,
     * which keeps only the low 8 bits: 17 (0x11) passes unchanged, while 300 becomes 44.
     */
    synchronized public int PrintInit(int gray_level, int fontType, int fontSize, int fontStyle) {
        int res = -5555;
        if (mPosService == null){
            return  res;
        }
        try {
            res = mPosService.Lib_PrnInit();
            if (res != 0){
                return res;
            }
            res = mPosService.Lib_PrnSetGray(gray_level);
            if (res != 0){
                return res;
            }
            res = mPosService.Lib_PrnSetFont((byte) fontType, (byte) fontSize, (byte) fontStyle);
            if (res != 0){
                return res;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            // The reset is needed here because an earlier step may already have set res to 0
            // before a later call threw. Without it, a failure would be reported as success.
            res = -5555;
        }
        return res;
    }

    /**
     * 字体设置(非汉字)
     *
     * @param fontType  字体类型(只实现标准类型)
     *                  常用字体类型:
     *                  0-ASC24,0-ASC16,0-ASC8*16,0-ASC6,0-ASC5*7
     *                  1-ASC16,1-ASC13,1-ASC16,1-ASC10,1-ASC7*9
     * @param fontSize  保留，未使用
     *                  常用字体放大
     *                  0："正常大小可配倍高宽"-正常效果
     *                  2：高度放大1倍-高放大
     *                  16：宽度放大一倍-宽放大
     *                  32：宽高同时放大1倍-宽高放大
     *                  ...
     *                  0x11,:同时放大2倍（有的机器处理超过255的值时，需要写成0x11的格式
     *                  0x22,:同时放大3倍
     *                  0x33,:同时放大4倍
     *                  0x44,:同时放大5倍
     *                  0x55,:同时放大6倍
     *                  ..
     * @param fontStyle 保留，未使用
     * @return
     */

    synchronized public int PrintSetFont(byte fontType, byte fontSize, byte fontStyle) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            // The three bytes go to the service unchecked; any range limits on them are left to
            // the service.
            res = mPosService.Lib_PrnSetFont(fontType, fontSize, fontStyle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置打印灰度
     *
     * @param grayLevel: 0:低灰度 1:正常灰度(印章用此设置) 2:高灰度 3:中高灰度
     * @return 0:成功，其他失败
     */
    synchronized public int PrintSetGray(int grayLevel) {
        // grayLevel is not limited here to the four listed values, so other numbers reach the
        // service as they are.
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetGray(grayLevel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * 设置行间距字间距
     *
     * @param wordSpace 字间距    汉字设为1
     * @param lineSpace 行间距    保持默认设为-1
     * @return 0:成功，其他失败
     */
    synchronized public int PrintSetSpace(byte wordSpace, byte lineSpace) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetSpace(wordSpace, lineSpace);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 获取当前字体
     *
     * @param fontType  返回字符字体格式
     * @param fontSize  返回字符大小
     * @param fontStyle 返回字体风格
     * @return 0:成功，其他失败
     */
    synchronized public int PrintGetFont(byte[] fontType, byte[] fontSize, byte[] fontStyle) {
        // The caller allocates the three arrays. They are handed to the service as given, and this
        // method neither sizes nor checks them.
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnGetFont(fontType, fontSize, fontStyle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 打印走纸
     *
     * @param step:单位（点），走纸前必须执行Lib_PrnStart才能走纸,换行用“\n”
     * @return 0:成功，其他失败
     */
    synchronized public int PrintStep(int step) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnStep(step);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 调节热敏头能量电压
     *
     * @param voltage: 0x10:12V  0x0F:11.5V  0x0E:11V
     *                 0x0D:10.5V  0x0C:10V 0x0B:9V
     *                 0x0A:8.5V 0x09:8V 0x08:7.5V
     * @return 0:成功，其他失败
     */
    synchronized public int PrintSetVoltage(int voltage) {
        // The listed codes, such as 0x0C, are passed through unchanged; no conversion from volts
        // to a code happens here.
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetVoltage(voltage);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * 充电设置
     *
     * @param onOff:非0为打开充电, 0为关闭充电
     * @return 0:成功，其他失败
     */
    synchronized public int PrintIsCharge(int onOff) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnIsCharge(onOff);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置PrnLinePixel点间距值(单位0.125mm),默认0x00为13(1.625mm),根据需求设置,范围0~31
     *
     * @return -1 参数错误：distance 大于31或小于0。操作成功返回设置的有效值
     */
    synchronized public int PrintSetLinPixelDis(char distance) {
        // Unlike most methods here, success is not reported as 0: the result echoes the accepted
        // distance. Callers must therefore test for -1 and -5555 rather than for a non-zero
        // result.
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_SetLinPixelDis(distance);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * @param data:转换完成后输出的预览字符串
     * @return 0:成功，其他失败
     */
    synchronized public int PrintStr(String data) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnStr(data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * @param bitmap：要打印的图片
     * @return 0:成功，其他失败
     */
    synchronized public int PrintBmp(Bitmap bitmap) {
        // Only RemoteException is caught, so an exception raised inside enhanceBitmap, for example
        // from a null bitmap, propagates to the caller. The enhanced copy is what gets sent, and
        // the caller's bitmap is left unchanged.
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            // 增强黑色像素
            Bitmap enhancedBitmap = enhanceBitmap(bitmap);
            res = mPosService.Lib_PrnBmp(enhancedBitmap);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }
    /**
     * 增强位图中的黑色像素
     *
     * @param originalBitmap 原始位图
     * @return 增强后的位图
     */
    public Bitmap enhanceBitmap(Bitmap originalBitmap) {
        // Makes a mutable ARGB_8888 copy and rewrites only the pixels whose red, green and blue
        // are all below 128, pushing each of those channels further from mid-gray with
        // adjustValue. All other pixels stay as copied. Pixels are read from the original, not
        // from the copy, so earlier writes never affect later tests. The method is not
        // synchronized because it touches no field of the helper.
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // copy returns a separate bitmap, so writing pixels never alters the caller's image.
        Bitmap enhancedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Walks column by column with one getPixel call per pixel, so the work grows with width
        // times height.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int pixel = originalBitmap.getPixel(i, j);
                int alpha = Color.alpha(pixel);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);

                // 如果像素接近黑色，增强其黑度
                if (red < 128 && green < 128 && blue < 128) {
                    // 调整参数根据需要
                    red = adjustValue(red, 3.0, 0);
                    green = adjustValue(green, 3.0, 0);
                    blue = adjustValue(blue, 3.0, 0);

                    // The alpha of the original pixel is reused, so transparency is preserved.
                    enhancedBitmap.setPixel(i, j, Color.argb(alpha, red, green, blue));
                }
            }
        }

        return enhancedBitmap;
    }

    // 调整颜色值
    private int adjustValue(int value, double scale, int offset) {
        // Adds offset, capped at 255, then scales the distance from 128 by scale and clamps the
        // result to 0..255. Traced with scale 3.0 and offset 0: 100 becomes (100-128)*3+128 = 44,
        // and 60 becomes -76, which is clamped to 0. Any input of 85 or less ends at 0, and 127
        // ends at 125. Without the lower clamp, very dark inputs would go negative.
        value = Math.min(255, value + offset);
        value = (int) ((value - 128) * scale + 128);
        value = Math.max(0, value);
        value = Math.min(255, value);
        return value;
    }

    /**
     * 一维条码打印
     *
     * @param content:要打印的内容
     * @param size:大小
     * @param position:位置(位置：0-不打印文字;1-上方;2-下方;3-上下方都打印)
     * @param type:一维码类型(0-128,128-ucc;129-ean;130-39)
     * @return 0:成功，其他失败
     */
    synchronized public int PrintBarcode(String content, int size, int position, String type) {
        // type is a String passed straight through. The helper neither maps it nor checks it
        // against the codes listed above.
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnBarcode(content, size, position, type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 打印二维码（QR_CODE,印完会自动切纸）
     *
     * @param content:要打印的内容
     * @param size:模块尺寸
     * @param errCorrect:纠错等级 (0 - 7)
     * @param align:对齐方式     0x00 - 左对齐
     * @return 0:成功，其他失败
     */
    synchronized public int PrintQrCode_Cut(String content, int size, int errCorrect, String align) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            // All four arguments reach the service unchanged; errCorrect is not checked against
            // the 0 to 7 range here.
            res = mPosService.Lib_PrintCutQrCode(content, size, errCorrect, align);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * @param mode:二维码页数  范围：1-40
     * @param errCorrect:纠错等级 (0 - 7)
     * @param align:对齐方式 0x00 - 左对齐
     * @return 0:成功，其他失败
     */
    synchronized public int PrintCutQrCode_Str(String content, String str, int mode, int errCorrect, int size, String align) {

        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            // content and str both go to the service untouched, and mode, errCorrect and size are
            // not range-checked here.
            res = mPosService.Lib_PrintCutQrCodeStr(content, str, mode, errCorrect, size, align);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 打印开始
     *
     * @return 0:成功，其他失败
     */
    synchronized public int PrintStart() {
        // This class enforces no order of calls. Whatever sequence of settings, content and start
        // the device needs must be kept by the caller, because each method only forwards.
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnStart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置左边距
     *
     * @param leftIndent:指定左缩进NUM的数值
     * @return 0:成功，其他失败
     */
    synchronized public int PrintSetLeftIndent(int leftIndent) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetLeftIndent(leftIndent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置对齐方式
     *
     * @param align：0:居左；1:居中；2:居右
     * @return 0:成功，其他失败
     */
    synchronized public int PrintSetAlign(int align) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetAlign(align);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 字间距离
     *
     * @param charSpace:字间距
     * @return 0:成功，其他失败
     */
    synchronized public int PrintCharSpace(int charSpace) {
        // charSpace is forwarded unchanged; this method and PrintSetSpace are separate calls to
        // the service.
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetCharSpace(charSpace);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置行间距
     *
     * @param lineSpace:行间距
     * @return 0:成功，其他失败
     */
    synchronized public int PrintSetLineSpace(int lineSpace) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetLineSpace(lineSpace);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置左边距，自定义行间距
     *
     * @param leftSpace:设置左边距+自定义行间距
     * @return 0:成功，其他失败
     */
    synchronized public int PrintSetLeftSpace(int leftSpace) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetLeftSpace(leftSpace);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 打印走纸速度
     *
     * @param speed:速度
     * @return 0:成功，其他失败
     */
    synchronized public int PrintSetSpeed(int speed) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetSpeed(speed);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 检查打印机状态
     *
     * @return 0：正常
     *        -4：打印机开盖
     *        -5：打印机缺纸
     *        -6：打印机过热
     */
    synchronized public int PrintCheckStatus() {
        // -5555 lies outside the listed status codes, so a caller can tell a missing or failed
        // service connection apart from a printer condition such as lack of paper.
        int res = -5555;
        if (mPosService == null) {
           return res;
        }
        try {
            res = mPosService.Lib_PrnCheckStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 走纸
     *
     * @param lines:展开的行数，打印结束后多走几行便于撕纸 每公分约4行
     * @return 0:成功，其他失败
     */
    synchronized public int PrintFeedPaper(int lines) {
        // lines is forwarded as given. At about four lines per centimetre, 8 lines gives roughly 2
        // cm of paper.
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnFeedPaper(lines);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置打印模式(没验证)
     *
     * @param mode:0x00无缩放, 0x01宽放大，0x02高放大，0x03宽高放大
     * @return 0:成功，其他失败
     */
    synchronized public int PrintSetMode(int mode) {
        // mode is forwarded without checking, so values other than 0x00 to 0x03 also reach the
        // service.
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置下划线
     *
     * @param underline:下划线的点数
     * @return 0:成功，其他失败
     */
    synchronized public int PrintSetUnderline(int underline) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetUnderline(underline);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置反显
     *
     * @param reverse:反显设置
     * @return 0:成功，其他失败
     */
    synchronized public int PrintSetReverse(int reverse) {
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetReverse(reverse);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 设置字体加粗
     *
     * @param bold:true 为字体加粗，false为字体正常
     * @return 0:成功，其他失败
     */
    synchronized public int PrintSetBold(int bold) {
        // The flag is an int here and is forwarded unchanged, so callers pass a number rather than
        // a boolean.
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnSetBold(bold);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * @param logo:广告数据
     * @return 0:成功，其他有误
     */
    synchronized public int PrintLogo(byte[] logo) {
        // The byte array is forwarded as it is; this method does not check its length or content.
        int res = -5555;
        if (mPosService == null) {
            return res;
        }
        try {
            res = mPosService.Lib_PrnLogo(logo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }
}
