/*
 * Prints labels on a TSC printer over a network port for the Flutter plugin's method calls, and
 * reports each outcome as a status map. The connect, status and print calls each open the port
 * through connectPrinter, pass a result back through result.success and close the port again, so
 * no connection is kept between calls. During print, page setup commands go out first. Then
 * appendCommands walks the list of command maps, updating the layout fields (y cursor, alignment,
 * font style, size multipliers) and drawing into the printer buffer. A label is printed only if
 * the printer then reports "Ready". Apart from y and the paper size, those layout fields carry
 * over from one print call to the next.
 */
package be.dalravia.flutter_easy_printer.manufacturers.tsc

import android.app.Activity
import android.content.Context
import android.util.Log

import be.dalravia.flutter_easy_printer.EasyPrinter
import be.dalravia.flutter_easy_printer.common.AlignmentPosition
import be.dalravia.flutter_easy_printer.common.alignmentFromString
import be.dalravia.flutter_easy_printer.common.getEncoding

import com.example.tscdll.TscWifiActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

import java.nio.charset.Charset

import kotlin.math.roundToInt

/**
 * One printer instance per plugin handler; the layout fields below act as a drawing cursor that
 * appendCommands updates command by command.
 */
class TscPrinter(context: Context, activity: Activity) : EasyPrinter(context, activity) {
    private var logTag = "TSC_ePOS"
    private var mTarget: String? = null
    /**
     * One driver object is shared by every call; each public method opens and closes its port
     * rather than holding a connection.
     */
    private var mPrinter = TscWifiActivity()

    private var encoding = Charset.forName("UTF-8")
    private var padding = 10
    /**
     * Left position in dots handed to generateTextCommand; no shown command changes it.
     */
    private var x = 10

    /**
     * Vertical cursor in dots; print resets it to 10, and text, feeds, barcodes and QR codes push
     * it down the label.
     */
    private var y = 10
    /**
     * Dots per inch used to turn millimetre paper widths into dots (203 / 25.4 is about 7.99 dots
     * per mm).
     */
    private var dpi = 203
    private var multipleWidth = 1
    private var multipleHeight = 1

    private var alignment = AlignmentPosition.Center
    private var lineSpace = 4
    private var fontStyle = "A"

    private var paperWidth = 80
    private var paperHeight = 50
    /**
     * Paper width in dots, e.g. 80 mm * 7.992 = 639.4, rounded to 639; print recomputes it because
     * this initializer runs only once.
     */
    private var paperSize = (paperWidth * (dpi / 25.4)).roundToInt()

    /**
     * A getter, so it is recomputed on every use from the current font style and height
     * multiplier; if getFontHeight gave 24, one line would be 24 + 4 = 28 dots.
     */
    private val lineHeight: Int get() = (getFontHeight(fontStyle, multipleHeight) + lineSpace)

    /**
     * Discovery is not offered for this model, so the call always ends in an error result.
     */
    override fun portDiscovery(call: MethodCall, result: Result) {
        result.error("PORT_DISCOVERY_ERROR", "Discovery error", "Not enable to this printer model")
    }

    /**
     * A failing closeport is only logged, so the caller always gets success(null) and the target
     * is cleared either way.
     */
    override fun disconnect(call: MethodCall, result: Result) {
        try {
            mPrinter.closeport()
            Log.d(logTag, "Disconnect success")
        } catch (e: Exception) {
            Log.e(logTag, "Disconnect error $e")
        }
        mTarget = null
        result.success(null)
    }

    override fun checkStatus(call: MethodCall, result: Result) {
        // The !! casts run before the try, so a missing ip_address or port throws instead of
        // producing a status map.
        val ipAddress = call.argument<String>("ip_address")!!
        val port = call.argument<Int>("port")!!
        val printerStatus = mutableMapOf<String, Any?>()
        try {
            val connectResponse = connectPrinter(ipAddress, port)
            if (connectResponse) {
                Log.d(logTag, "Printing ${printerStatus}")
            } else {
                Log.e("logTag", "Cannot ConnectPrinter ${printerStatus}")
            }
            // A failed connection is reported to buildPrinterStatus as status "-1"; otherwise the
            // live status string from the printer is used.
            buildPrinterStatus(printerStatus, mPrinter, if (connectResponse) mPrinter.status() else "-1")
            // The port is closed after each probe, so a status check leaves no open connection
            // behind.
            mPrinter.closeport()
            result.success(printerStatus)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("logTag", "Can not get the printer status", e)
            printerStatus["is_success"] = false
            printerStatus["offline"] = true
            printerStatus["error_message"] = "Print error: ${e.message}"
            mPrinter.closeport()
            result.success(printerStatus)
        }
    }

    override fun connect(call: MethodCall, result: Result) {
        val ipAddress = call.argument<String>("ip_address")!!
        val port = call.argument<Int>("port")!!
        val printerStatus = mutableMapOf<String, Any?>()
        try {
            val connectResponse = connectPrinter(ipAddress, port)
            if (connectResponse) {
                Log.d(logTag, "Printing ${printerStatus}")
            } else {
                Log.e("logTag", "Cannot ConnectPrinter ${printerStatus}")
            }
            // Like checkStatus, connect only probes the printer and closes the port again; print
            // opens its own connection later.
            buildPrinterStatus(printerStatus, mPrinter, if (connectResponse) mPrinter.status() else "-1")
            mPrinter.closeport()
            result.success(printerStatus)
        } catch (e: Exception) {
            e.printStackTrace()
            printerStatus["is_success"] = false
            printerStatus["offline"] = true
            printerStatus["error_message"] = "Print error: ${e.message}"
            mPrinter.closeport()
            result.success(printerStatus)
        }
    }

    override fun print(call: MethodCall, result: Result) {
        Log.d("logTag", "TSC Printer Start Print")
        // These casts sit outside the try, so a missing ip_address, port or quantity throws rather
        // than returning a status map.
        val ipAddress = call.argument<String>("ip_address") as String
        val port = call.argument<Int>("port") as Int
        val quantity = call.argument<Int>("quantity") as Int
        // Missing sizes fall back to 50 x 30 mm, not to the 80 x 50 mm the fields start with; 50
        // mm gives a paperSize of 400 dots.
        paperWidth = call.argument<Int>("paper_width") ?: 50
        paperHeight = call.argument<Int>("paper_height") ?: 30
        paperSize = (paperWidth * (dpi / 25.4)).roundToInt()
        // Each label starts drawing near the top, whatever y reached in the previous print.
        y = 10
        val commands = call.argument<ArrayList<Map<String, Any>>>("printCommands") ?: arrayListOf()
        val printerStatus = mutableMapOf<String, Any?>()

        try {
            val connectResponse = connectPrinter(ipAddress, port)
            if (!connectResponse) {
                // An unreachable printer is answered with a status built from "-1", and nothing is
                // sent.
                buildPrinterStatus(printerStatus, mPrinter, "-1")
                mPrinter.closeport()
                result.success(printerStatus)
                Log.e("logTag", "Cannot ConnectPrinter ${printerStatus}")
                return
            }


            // Page setup in millimetres: label size, width and length, a 4 mm gap between labels,
            // print speed, density, a UTF-8 code page and tear mode.
            mPrinter.sendcommand("SIZE ${paperWidth} mm,${paperHeight} mm\r\n")
            mPrinter.sendcommand("LABEL ${paperWidth} mm,${paperHeight} mm\r\n")

            mPrinter.sendcommand("SIZE ${paperWidth} mm,${paperHeight} mm\r\n")
            mPrinter.sendcommand("LABEL ${paperWidth} mm,${paperHeight} mm\r\n")
            mPrinter.sendcommand("SET WIDTH ${paperWidth} mm\r\n")
            mPrinter.sendcommand("SET LENGTH ${paperHeight} mm\r\n")
            mPrinter.sendcommand("GAP 4 mm,0 mm\r\n")
            mPrinter.sendcommand("SPEED 4\r\n")
            mPrinter.sendcommand("DENSITY 12\r\n")
            mPrinter.sendcommand("CODEPAGE UTF-8\r\n")
            mPrinter.sendcommand("SET TEAR ON\r\n")
            // Clears the label image buffer after setup, so the drawing commands that follow start
            // on an empty label.
            mPrinter.clearbuffer()

            // Commands are applied in list order, so a setting such as alignment or font style
            // affects only the drawing commands after it.
            for (command in commands) {
                appendCommands(command)
            }

            // Status is read after drawing; printlabel runs only when the printer reports exactly
            // "Ready", and any other status string is passed on to buildPrinterStatus.
            val status = mPrinter.status()
            Log.d("logTag", "TSC Printer Status => $status")
            if (status == "Ready") {
                val printState = mPrinter.printlabel(quantity, 1)
                // A reply of "1" from printlabel counts as success; any other reply lets
                // buildPrinterStatus fill in the map with its default status.
                if (printState == "1") {
                    printerStatus["is_success"] = true
                } else {
                    buildPrinterStatus(printerStatus, mPrinter)
                }
            } else {
                buildPrinterStatus(printerStatus, mPrinter, status)
            }

            mPrinter.closeport()
            result.success(printerStatus)
        }  catch (e: Exception) {
            printerStatus["error_message"] = "Can not connect to the printer. (${e.message}) => ${e.stackTrace}"
            printerStatus["is_success"] = false
            mPrinter.closeport()
            result.success(printerStatus)
        }
    }

    /**
     * Handles one command map. The when picks the first matching key in the order written, so a
     * map holding both appendText and appendAlignment only prints the text. Keys matched by no
     * branch are logged by the else branch.
     */
    private fun appendCommands(command: Map<String, Any?>) {
        if (command.keys.isEmpty()) return
        when {
            command.containsKey("appendCharacterSpace") -> {
                // TODO: set character space
            }
            command.containsKey("appendStep") -> {
                // TODO: set step
            }

            // TEXT
            command.containsKey("appendText") -> {
                // A null value becomes the text "null", because toString is called before trim.
                val text = command["appendText"].toString().trim()
                val fontName = getFontStyle(fontStyle).toString()
                val command =
                    generateTextCommand(text, alignment, paperWidth, fontName, x, y, multipleWidth, multipleHeight, 180)
                Log.d("PRINT", "==============>>> ${command}")
                mPrinter.sendcommand(command)
                // After each text command the cursor moves down one line at the current font and
                // height multiplier.
                y += lineHeight
            }
            command.containsKey("append") -> {
                // TODO: Print command
            }
            command.containsKey("appendBytes") -> {
                // TODO: Print command
            }
            command.containsKey("appendInternational") -> {
                // TODO: Print command
            }

            // SETTINGS
            command.containsKey("appendEncoding") -> {
                val encodingName = command["appendEncoding"].toString()
                // getEncoding maps the name to a Charset, which is kept in the encoding field.
                encoding = getEncoding(encodingName)
            }
            command.containsKey("appendRaw") -> {
                // TODO: Send append raw
            }
            command.containsKey("appendCodePage") -> {
                val codePageName = command["appendCodePage"]
                // Sent at once, so it replaces the UTF-8 code page set in print for everything
                // drawn afterwards.
                mPrinter.sendcommand("CODEPAGE ${codePageName}\r\n")
            }
            command.containsKey("appendFontStyle") -> {
                // Changes both the font of later text and lineHeight, and with it every later
                // line-based move.
                fontStyle = command["appendFontStyle"].toString()
            }


            command.containsKey("appendInvert") || command.containsKey("enableInvert") -> {
                // TODO: Send append invert
            }
            command.containsKey("appendUnderline") || command.containsKey("enableUnderline") -> {
                // TODO: Send append underline
            }
            command.containsKey("appendEmphasis") || command.containsKey("enableEmphasis") -> {
                // TODO: Send append emphasis
            }
            command.containsKey("appendColor") -> {
                // TODO: Send append font color
            }
            command.containsKey("appendBeep") -> {
            }
            command.containsKey("appendTextStyle") -> {
               
            }
            command.containsKey("appendUnitFeed") -> {
                // A non-positive feed advances by one line
                val length = command["appendUnitFeed"].toString().toInt();
                y += if (length > 0) length else lineHeight

            }
    
            // BARCODE
            command.containsKey("appendBarcode") -> {
                val barcodeText = command["appendBarcode"].toString()
                // The barcode map must also carry height, hri, alignment and symbology; a missing
                // height reads as "null" and fails to parse.
                val barcodeHeight = command["height"].toString().toInt()
                // The readable text is switched on (2) only when hri reads "true" in any letter
                // case; anything else gives 0.
                val hri = if (command["hri"].toString().toBoolean()) 2 else 0
                val barcodeAlignmentPosition = alignmentFromString(command["alignment"].toString())
                val barcodeSymbology = getBarcodeSymbology(command["symbology"].toString())
                // The computed width serves both to place the barcode and as the wide-bar width
                // passed to the printer.
                val barcodeWidth = getBarcodesWidth(barcodeText, command["symbology"].toString());
                // The barcode is placed across the full paper width in dots, using the barcode's
                // own alignment rather than the text alignment field.
                val barcodeXPosition = getBarcodeXPosition(paperSize, barcodeWidth, barcodeAlignmentPosition)
                Log.d("TESTESTS", "----------------> ${paperSize} / ${barcodeWidth} = ${barcodeXPosition}")

                mPrinter.barcode(
                    barcodeXPosition, 
                    y, 
                    barcodeSymbology,  // Barcode  TYPE
                    barcodeHeight,  // Barcode Height
                    hri,  // Human readable [0 = Not Shown]
                    0,  // Rotation
                    3,  // Narrow width
                    barcodeWidth,  // Wide width
                    barcodeText  // Text
                )

                // MOVE Y BELOW THE BARCODE
                var lineSpaceInt = 0;
                // Room for the printed digits: with height 80 and lineSpace 4, y grows by 4 + 80 +
                // 24 = 108 dots, or by 84 without them.
                if(hri > 0 ){
                    lineSpaceInt = lineSpace + 20;
                }
                y += lineSpace + barcodeHeight + lineSpaceInt

            }
            command.containsKey("appendQrcode") -> {
                val barcodeAlignmentPosition = alignmentFromString(command["alignment"].toString())
                // Error correction defaults to level L when no qrCodeLevel is given.
                val errorCorrectionLevel = if(command.containsKey("qrCodeLevel")) command["qrCodeLevel"].toString() else "L"
                val text = command["appendQrcode"].toString()
                val barcodeCellWidth = 4
                // Measured with the printed cell width, so alignment and the move of y match the code.
                val qrcodeWidth = getQrcodeWidth(text, barcodeCellWidth)
                val barcodeXPosition = getQrcodeXPosition(paperSize, qrcodeWidth, barcodeAlignmentPosition)
                mPrinter.qrcode(
                    barcodeXPosition, // x
                    y, //  y
                    errorCorrectionLevel, // ECC LEVEL [L=Low, M=Normal, Q=Good, H=Hight]
                    barcodeCellWidth.toString(), // Cell width
                    "A", // MODE Manual [S, M, A]
                    "0", //Rotation
                    "M2", // QR code model [M1=Model 1 QR Code (Standard), M2=Model 2 QR Code])
                    "S7", // MASK [S0,S1,S2,S3,S4,S5,S6,S7,S8] QR Code mask number. [S7 = mask: 7]
                    text // Text
                )

                // The code is square, so y moves down by its measured width, with no extra
                // spacing.
                y += qrcodeWidth;

            }
            command.containsKey("appendLogo") -> {
                // TODO: Send append LOGO
            }
            command.containsKey("appendTextSmooth") -> {
                // TODO: Send append TextSmooth
            }
            command.containsKey("appendLineFeed") -> {
                // The value must be an Int; any other type throws ClassCastException, caught in
                // print. For example, 2 lines at a lineHeight of 28 move y by 56 dots.
                val newLineCount = command["appendLineFeed"] as Int
                y += (lineHeight * newLineCount)
            }
            command.containsKey("appendLineSpace") -> {
                // Moves the cursor exactly like appendLineFeed; lineSpace itself is not changed.
                val newLineCount = command["appendLineSpace"] as Int
                y += (lineHeight * newLineCount)
            }
            command.containsKey("appendCutPaper") || command.containsKey("openCashDrawer") -> {
                
            }

            // ALIGN
            command.containsKey("appendAlignment") -> {
                // Affects only later text; barcodes and QR codes read their own alignment key.
                alignment = alignmentFromString(command["appendAlignment"].toString())
            }
            command.containsKey("appendMultiple") -> {
                // Both width and height keys are required; a missing one reads as "null" and fails
                // to parse.
                multipleWidth = command["width"].toString().toInt()
                multipleHeight = command["height"].toString().toInt()
            }
            command.containsKey("appendMultipleHeight") -> {
                multipleHeight = command["appendMultipleHeight"].toString().toInt()
            }
            command.containsKey("appendMultipleWidth") -> {
                multipleWidth = command["appendMultipleWidth"].toString().toInt()
            }
            command.containsKey("appendDoubleSize") -> {
                // Each side becomes 2 when its flag reads "true", otherwise it goes back to 1.
                multipleWidth = if(command["width"].toString().toBoolean()) 2 else 1
                multipleHeight = if(command["height"].toString().toBoolean()) 2 else 1
            }
            command.containsKey("appendDoubleWidth") -> {
                multipleWidth = if(command["appendDoubleWidth"].toString().toBoolean()) 2 else 1
            }
            command.containsKey("appendDoubleHeight") -> {
                multipleHeight = if(command["appendDoubleHeight"].toString().toBoolean()) 2 else 1
            }
            command.containsKey("appendBase64Bitmap") || command.containsKey("appendBitmap") || command.containsKey(
                "appendBitmapText"
            ) || command.containsKey("appendBitmapByteArray") -> {
     
            }
            else -> {
                // Unknown commands are only logged, so printing goes on with the rest of the list.
                Log.e("FlutterTSCPrnt", "command $command not exist")
            }
        }
    }


    /**
     * Returns true only when openport answers "1". Other answers and exceptions are logged and
     * give false, which callers turn into status "-1".
     */
    private fun connectPrinter(ip: String, port: Int): Boolean {
        var status = false
        Log.d(logTag, "Connect Printer $ip port: $port")
        try {
            val strResult = mPrinter.openport(ip, port)
            if (strResult == "1") {
                Log.d(logTag, "Printer $ip Connected ($strResult)")
                status = true
            } else {
                Log.e(logTag, "Printer $ip Disconnected ($strResult)")
            }
        } catch (e: Exception) {
            Log.e(logTag, "Connect Error ${e.message}", e)
        }

        return status
    }
}
