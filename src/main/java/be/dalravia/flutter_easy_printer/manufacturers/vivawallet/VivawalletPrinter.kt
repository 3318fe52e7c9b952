/*
 * Connects the plugin's method-channel calls to a CS30ApiHelper printer. Each override reads
 * MethodCall arguments, calls the helper and answers through Result, mostly with a map holding
 * is_success and status flags. Printing has two stages. First, print passes each command map to
 * appendCommands, which turns it into helper calls that set style or queue text, codes and images.
 * Then sendCommand calls PrintStart and reports the outcome. Settings such as encoding, bold and
 * alignment are made by earlier commands and shape later ones, so list order matters.
 */
package be.dalravia.flutter_easy_printer.manufacturers.vivawallet

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.webkit.URLUtil

import be.dalravia.flutter_easy_printer.EasyPrinter

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

import java.nio.charset.Charset

class VivawalletPrinter(context: Context, applicationActivity: Activity) : EasyPrinter(context, applicationActivity) {
    /**
     * Kept so appendBitmap can use the content resolver when it loads an image from a URL.
     */
    private val context: Context = context
    /**
     * Starts as UTF-8 and changes only through an appendEncoding command. It is an instance field,
     * so the value carries over into later print calls on this object. It decodes only the append
     * and appendBytes payloads.
     */
    private var encoding: Charset = charset("UTF-8")
    /**
     * Obtained once at construction, and used for every status, init and print call below.
     */
    private var cs30Helper: CS30ApiHelper = CS30ApiHelper.getInstance()
    override fun portDiscovery(call: MethodCall, result: Result) {
        try {
            var portsList: List<Map<String, Any>>;
            // A missing type argument makes the non-null assertion throw, and the catch turns that
            // into a PORT_DISCOVERY_ERROR. Every branch gives an empty list, whatever the type.
            when (call.argument<String>("type")!!) {
                "LAN" -> {
                    portsList = getPortDiscovery("LAN");
                }
                "Bluetooth" -> {
                    portsList = getPortDiscovery("Bluetooth");
                }
                "USB" -> {
                    portsList = getPortDiscovery("USB");
                }
                else -> {
                    portsList = getPortDiscovery("All");
                }
            }
            result.success(portsList);
        } catch (e: Exception) {
            result.error("PORT_DISCOVERY_ERROR", e.message, null);
        }
    }

    override fun checkStatus(call: MethodCall, result: Result) {
        val map: MutableMap<String, Any?> = mutableMapOf()
        try {
            // Status codes are read as follows: 0 is ready, -1 is paper empty and -2 is over
            // temperature. Any non-zero value also sets offline, so status -1 gives is_success
            // false, offline true and receiptPaperEmpty true. This helper reports no coverOpen or
            // cutterError, so both are always false.
            val status = cs30Helper.PrintCheckStatus()
            map["is_success"] = status == 0;
            map["offline"] = status != 0;
            map["coverOpen"] = false;
            map["overTemp"] = status == -2;
            map["cutterError"] = false;
            map["receiptPaperEmpty"] = status == -1;
        } catch (e: Exception) {
            map["is_success"] = false;
            map["error_message"] = e.message;
        }
        result.success(map);
    }

    /**
     * Always replies through result.success, even when init fails, so the caller must check
     * is_success and error_message rather than wait for a channel error.
     */
    override fun connect(call: MethodCall, result: Result) {
        val map: MutableMap<String, Any?> = mutableMapOf()
        try {
            val status = cs30Helper.PrintInit()
            if(status == 0){
                map["is_success"] = true;
            }else{
                // Maps the codes -4001 through -4010 to readable text. Any other non-zero code,
                // such as -1, gives Unknown Error.
                val statusMessage = when (status) {
                    -4001 -> "Busy"
                    -4002 -> "Paper Empty"
                    -4003 -> "Data Error"
                    -4004 -> "Print Fault"
                    -4005 -> "Too-heat"
                    -4006 -> "Unfinished"
                    -4007 -> "No Font Lib"
                    -4008 -> "Buffer Overflow"
                    -4009 -> "Set Font Error"
                    -4010 -> "Get Font Error"
                    else -> "Unknown Error"
                }
                map["is_success"] = false;
                map["error_message"] = statusMessage;
            }
        } catch (e: Exception) {
            e.printStackTrace();
            map["is_success"] = false;
            map["error_message"] = e.message;
        }
        result.success(map);
    }

    override fun print(call: MethodCall, result: Result) {
        // The printCommands argument is required. If it is missing, the assertion throws here, and
        // print has no catch.
        val printCommands = call.argument<ArrayList<MutableMap<String, Any>>>("printCommands")!!
        // An empty list returns success with an info message and never touches the printer, so
        // PrintStart is not called.
        if (printCommands.size < 1) {
            val map: MutableMap<String, Any> = mutableMapOf()
            map["offline"] = false
            map["coverOpen"] = false
            map["cutterError"] = false
            map["receiptPaperEmpty"] = false
            map["info_message"] = "No data to print";
            map["is_success"] = true;
            result.success(map)
            return
        }
        // Commands are applied one by one in list order, so a style or alignment command affects
        // only the content that follows it.
        for (pc in printCommands) {
            appendCommands(pc, context)
        }
        // Printing starts only after every command has been handed to the helper.
        sendCommand(result)
    }

    override fun disconnect(call: MethodCall, result: Result) {
        result.error("", "Not implemented!", null);
    }

    // Port discovery is not supported on this terminal; always returns an empty list.
    private fun getPortDiscovery(interfaceName: String): List<Map<String, Any>> {
        return emptyList<Map<String, Any>>();
    }

    private fun appendCommands(command: Map<String, Any>, context: Context) {
        // Takes only the first key that matches, in the order listed here. A map that holds
        // several command keys acts on just one of them. Secondary keys such as width, height,
        // alignment or data act only as parameters of that command.
        when {
            command.containsKey("appendCharacterSpace") -> {
                cs30Helper.PrintCharSpace(command["appendCharacterSpace"].toString().toInt())
            }
            command.containsKey("appendEncoding") -> {
                encoding = getEncoding(command["appendEncoding"].toString());
            }
            command.containsKey("appendMultiple") -> {
                // On this helper, size multipliers become bold. For example, width 2 with height 1
                // turns bold on, and width 1 with height 1 turns it off.
                cs30Helper.PrintSetBold((if (command["width"].toString().toInt() > 1 || command["height"].toString().toInt() > 1) 1 else 0))
            }
            command.containsKey("appendMultipleHeight") -> {
                cs30Helper.PrintSetBold((if (command["appendMultipleHeight"].toString().toInt() > 1) 1 else 0))
            }
            command.containsKey("appendMultipleWidth") -> {
                cs30Helper.PrintSetBold((if (command["appendMultipleWidth"].toString().toInt() > 1) 1 else 0))
            }
            command.containsKey("appendDoubleSize") -> {
                cs30Helper.PrintSetBold((if (command["width"].toString().toBoolean() || command["height"].toString().toBoolean()) 1 else 0))
            }
            command.containsKey("appendDoubleWidth") -> {
                cs30Helper.PrintSetBold((if (command["appendDoubleWidth"].toString().toBoolean()) 1 else 0))
            }
            command.containsKey("appendDoubleHeight") -> {
                cs30Helper.PrintSetBold((if (command["appendDoubleHeight"].toString().toBoolean()) 1 else 0))
            }
            command.containsKey("append") -> {
                // Logs the bytes as UTF-8, but prints them decoded with the current encoding, so
                // the log and the printout can differ for other charsets.
                Log.d("FLUTTER EASY PRINTER",(command["append"] as ByteArray).decodeToString())
                cs30Helper.PrintStr(String(command["append"] as ByteArray, encoding))
            }
            command.containsKey("appendEmphasis") -> {
                cs30Helper.PrintSetBold((if (command["appendEmphasis"].toString().toBoolean()) 1 else 0));
            }
            command.containsKey("enableEmphasis") -> {
                cs30Helper.PrintSetBold((if (command["enableEmphasis"].toString().toBoolean()) 1 else 0));
            }
            command.containsKey("appendTextStyle") -> {
                val invert = (if (command["invert"].toString().toBoolean()) 1 else 0);
                val underline = (if (command["underline"].toString().toBoolean()) 1 else 0);
                val bold =  (if (command["bold"].toString().toBoolean()) 1 else 0);
                cs30Helper.PrintSetReverse(invert);
                cs30Helper.PrintSetUnderline(underline);
                cs30Helper.PrintSetBold(bold);
            }
            command.containsKey("appendInvert") -> {
                // The value must arrive as a real Boolean; a string makes this cast throw. The
                // enableInvert branch instead parses the value as text.
                cs30Helper.PrintSetReverse((if (command["appendInvert"] as Boolean) 1 else 0));
            }
            command.containsKey("enableInvert") -> {
                cs30Helper.PrintSetReverse((if (command["enableInvert"].toString().toBoolean()) 1 else 0));
            }
            command.containsKey("appendUnderline") -> {
                // Passes the integer straight through as the underline mode, unlike
                // enableUnderline, which reduces a boolean to 1 or 0.
                cs30Helper.PrintSetUnderline((command["appendUnderline"].toString().toInt()));
            }
            command.containsKey("enableUnderline") -> {
                cs30Helper.PrintSetUnderline((if (command["enableUnderline"].toString().toBoolean()) 1 else 0));
            }
            command.containsKey("appendLineFeed") -> {
                // appendLineFeed and appendUnitFeed both call PrintFeedPaper with the raw Int. The
                // value must be an Int, or the cast throws.
                cs30Helper.PrintFeedPaper((command["appendLineFeed"] as Int));
            }
            command.containsKey("appendUnitFeed") -> {
                cs30Helper.PrintFeedPaper((command["appendUnitFeed"] as Int));
            }
            command.containsKey("appendLineSpace") -> {
                cs30Helper.PrintSetLineSpace((command["appendLineSpace"] as Int));
            }
            command.containsKey("appendFontStyle") -> {
                // The same mapped font value goes into both of the first two parameters, with 0 as
                // the third.
                cs30Helper.PrintSetFont(
                    getFontStyle(command["appendFontStyle"] as String),
                    getFontStyle(command["appendFontStyle"] as String),
                    0
                );
            }
            command.containsKey("appendBytes") -> {
                cs30Helper.PrintStr(String(command["appendBytes"] as ByteArray, encoding));
            }
            command.containsKey("appendText") -> {
                // Sent as a Kotlin String without passing through the encoding field.
                val str = (command["appendText"] as String)
                Log.d("FLUTTER EASY PRINTER",str)
                cs30Helper.PrintStr(str)
            }
            command.containsKey("appendAlignment") -> {
                cs30Helper.PrintSetAlign((getAlignment(command["appendAlignment"].toString())));
                // If a data string is present, it is printed right after the alignment is set,
                // which lets one command both align and print.
                if(command.containsKey("data")){
                    cs30Helper.PrintStr((command["data"] as String));
                }
            }
            command.containsKey("appendLogo") -> {
                cs30Helper.PrintLogo((command["appendLogo"] as ByteArray));
            }
            command.containsKey("appendBarcode") -> {
                // Defaults are Code128 symbology, Mode1 width and a height of 40. If no alignment
                // key is given, the alignment from earlier commands stays in effect.
                val symbology = if (command.containsKey("symbology")) getBarcodeSymbology(command["symbology"].toString()) else getBarcodeSymbology("Code128")
                val width = if (command.containsKey("width")) getBarcodeWidth(command["width"].toString()) else getBarcodeWidth("Mode1")
                val height = if (command.containsKey("height")) command["height"].toString().toInt() else 40
                if (command.containsKey("alignment")) cs30Helper.PrintSetAlign((getAlignment(command["alignment"].toString())))
                cs30Helper.PrintBarcode(command["appendBarcode"].toString(), width, height, symbology)
            }
            command.containsKey("appendQrcode") -> {
                // The mapped width is used for both dimensions of the QR code, and Mode2 is the
                // default.
                val width = if (command.containsKey("width")) getQrcodeWidth(command["width"].toString()) else getQrcodeWidth("Mode2")
                if (command.containsKey("alignment")) cs30Helper.PrintSetAlign((getAlignment(command["alignment"].toString())))
                cs30Helper.PrintBarcode(command["appendQrcode"].toString(), width, width, "QR_CODE")
            }

            command.containsKey("appendBitmap") -> {
                Log.i("FlutterVivawalletPrint","appendBitmap")
                try {
                    // A string that URLUtil accepts as a URL is loaded through MediaStore and the
                    // content resolver. Anything else is read as a file path. If decodeFile cannot
                    // read the file, it returns null and nothing is printed.
                    val bitmapOption: Bitmap? = if (URLUtil.isValidUrl(command["appendBitmap"].toString())) {
                        MediaStore.Images.Media.getBitmap(
                            context.contentResolver,
                            Uri.parse(command["appendBitmap"].toString())
                        )
                    }else{
                        BitmapFactory.decodeFile(command["appendBitmap"].toString())
                    }
                    bitmapOption?.let {
                        if (command.containsKey("alignment")) cs30Helper.PrintSetAlign((getAlignment(command["alignment"].toString())))
                        cs30Helper.PrintBmp(bitmapOption)
                    }
                }catch (e: Exception){
                    Log.e("FlutterStarPrint", "appendbitmap failed", e);
                }

            }
            command.containsKey("appendBitmapText") -> {
                Log.i("FlutterVivawalletPrint","appendBitmapText")
                // Defaults are a 25-pixel font and a 576-pixel wrap width, drawn in monospace.
                val fontSize = if (command.containsKey("fontSize")) command["fontSize"].toString().toFloat() else 25f
                val width = if (command.containsKey("width")) command["width"].toString().toInt() else 576
                val text = command["appendBitmapText"].toString()
                val typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
                val bitmap = createBitmapFromText(text, fontSize, width, typeface)
                if (command.containsKey("alignment")) cs30Helper.PrintSetAlign((getAlignment(command["alignment"].toString())))
                cs30Helper.PrintBmp(bitmap)

            }
            command.containsKey("appendBitmapByteArray") -> {
                Log.i("FlutterVivawalletPrint","appendBitmapByteArray")
                try {
                    val bytes = command["appendBitmapByteArray"] as ByteArray
                    // Returns null for bytes it cannot decode, so the let block skips printing.
                    val bitmapOption: Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    bitmapOption?.let {
                        Log.i("FlutterVivawalletPrint","appendBitmapByteArray ${it.width} * ${it.height}")
                        if (command.containsKey("alignment")) cs30Helper.PrintSetAlign((getAlignment(command["alignment"].toString())))
                        // The PrintBmp return value appears only in this log line and is not
                        // checked.
                        Log.i("FlutterVivawalletPrint","FlutterVivawalletPrint PrintBmp => ${cs30Helper.PrintBmp(bitmapOption)}")
                    }
                }catch (e: Exception){
                    Log.e("FlutterVivawalletPrint", "appendbitmapbyteArray failed", e);
                }
            }
        }
    }

    private fun createBitmapFromText(printText: String, textSize: Float, printWidth: Int, typeface: Typeface): Bitmap {
        val paint = Paint()
        paint.textSize = textSize
        paint.typeface = typeface
        val textBounds = Rect()
        paint.getTextBounds(printText, 0, printText.length, textBounds)

        val textPaint = TextPaint(paint)
        // Wraps the text at printWidth pixels, with a spacing multiplier of 1, no extra spacing
        // and no font padding. The layout's height grows with the number of wrapped lines, so
        // longer text gives a taller bitmap.
        val staticLayout = StaticLayout(printText, textPaint, printWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)

        // Sized from the layout: the width equals printWidth, and the height is the sum of all
        // line heights.
        val bitmap = Bitmap.createBitmap(staticLayout.width, staticLayout.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A new ARGB_8888 bitmap starts transparent, so the white fill gives dark text on a solid
        // background.
        canvas.drawColor(Color.WHITE)
        canvas.translate(0f, 0f)
        staticLayout.draw(canvas)

        return bitmap
    }

    private fun sendCommand(result: Result) {
        val map: MutableMap<String, Any> = mutableMapOf()
        try {
            // buildPrinterStatus fills the map from the PrintStart return code. The reply is sent
            // only after that finishes.
            buildPrinterStatus(map, cs30Helper.PrintStart())

            result.success(map)
        } catch (e: Exception) {
            // The message adds any error_message that buildPrinterStatus had already stored before
            // the exception. If none was stored, the text ends with null.
            result.error(
                "STARIO_PORT_EXCEPTION",
                e.message + " Failed After " + map["error_message"],
                null
            )
        }
    }
}
