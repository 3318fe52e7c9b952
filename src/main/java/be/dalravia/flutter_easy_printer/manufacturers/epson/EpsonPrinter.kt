/*
 * Connects a Flutter method channel to Epson printers through the ePOS2 SDK, handling discovery,
 * connect, status check, disconnect and print. Each handler reads its arguments from the
 * MethodCall and replies through MethodChannel.Result. Most failures come back as a map with
 * is_success false rather than as a channel error. One Printer object and its target string are
 * kept between calls. connectPrinter must run before appendCommands queues anything and before
 * sendData transmits the buffer. checkStatus and print always disconnect at the end, while connect
 * leaves the connection open. Discovery gathers devices into a shared list from the SDK callback
 * and answers only after a fixed delay.
 */
package be.dalravia.flutter_easy_printer.manufacturers.epson

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.URLUtil

import be.dalravia.flutter_easy_printer.EasyPrinter
import be.dalravia.flutter_easy_printer.common.convertBase64toBitmap
import be.dalravia.flutter_easy_printer.common.createBitmapFromText
import be.dalravia.flutter_easy_printer.common.getEncoding

import com.epson.epos2.Epos2Exception
import com.epson.epos2.discovery.Discovery
import com.epson.epos2.discovery.DiscoveryListener
import com.epson.epos2.discovery.FilterOption
import com.epson.epos2.printer.Printer

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.nio.charset.Charset

/**
 * Holds at most one ePOS2 Printer at a time. The connection, encoding and text-style fields below
 * keep their values between channel calls for as long as this instance lives.
 */
class EpsonPrinter(
    private val context: Context,
    activity: Activity
) : EasyPrinter(context, activity) {

    /**
     * Current SDK printer object. connectPrinter creates it and disconnectPrinter sets it back to
     * null. appendCommands does nothing while it is null.
     */
    private var mPrinter: Printer? = null
    /**
     * Connection string the current printer was built for: the value from getConnectionType, a
     * colon, then the address. connectPrinter compares it with the new target to decide whether
     * the existing printer object can be reused.
     */
    private var mTarget: String? = null
    private var logTag = "Epson_ePOS"
    /**
     * Devices found by the current discovery run. The SDK listener fills it, and it is copied out
     * on the main thread when the discovery delay ends.
     */
    private var printers: MutableList<Map<String, Any>?> = mutableListOf()
    /**
     * Charset used to encode text for appendText, append and appendRaw. An appendEncoding command
     * replaces it, and the new value stays in force for later commands and for later print calls
     * on this instance.
     */
    private var encoding: Charset = Charset.forName("UTF-8")
    /**
     * These four fields hold the current text style. addTextStyle takes all four at once, so each
     * single-style command updates its own field and then resends all of them, keeping the other
     * styles. Example: appendUnderline true followed by appendEmphasis true sends underline on and
     * bold on in the second call.
     */
    private var reverse = Printer.PARAM_DEFAULT
    private var underline = Printer.PARAM_DEFAULT
    private var bold = Printer.PARAM_DEFAULT
    private var color = Printer.PARAM_DEFAULT

    /**
     * Called by the SDK for each device report while discovery runs. Reports with a null or empty
     * device name are logged and dropped.
     */
    private val mDiscoveryListener = DiscoveryListener { deviceInfo ->
        Log.d(logTag, "Found: ${deviceInfo?.deviceName}")
        if (deviceInfo?.deviceName != null && deviceInfo.deviceName != "") {
            // Entry shape returned to Dart for each discovered device.
            val printer = mapOf(
                "ip_address" to deviceInfo.ipAddress,
                "device_name" to deviceInfo.deviceName,
                "model_name" to deviceInfo.deviceName,
                "mac_address" to deviceInfo.macAddress,
                "type" to "LAN",
                "manufacturer" to "epson"
            )
            // Devices are keyed by IP address. A later report for the same IP replaces the earlier
            // entry instead of adding a duplicate. The list is also read on the main thread, so it
            // is only touched while holding its lock.
            synchronized(printers) {
                // indexOfFirst gives -1 when no stored entry has this IP, which selects the add
                // branch below. Otherwise the entry at that index is overwritten with the newer
                // report.
                val printerId = printers.indexOfFirst {
                    it?.get("ip_address") == deviceInfo.ipAddress
                }
                when (printerId > -1) {
                    true -> {
                        printers[printerId] = printer
                    }
                    false -> {
                        printers.add(printer)
                    }
                }
            }
        }
    }

    /**
     * Maps the requested type onto a discovery port filter. Any type other than LAN, Bluetooth or
     * USB searches all port types. The reply is sent later by getPortDiscovery, not by this
     * method.
     */
    override fun portDiscovery(call: MethodCall, result: MethodChannel.Result) {
        // Because of the !!, a missing type argument throws here, before the try block. It leaves
        // the method as an exception rather than as a PORT_DISCOVERY_ERROR reply.
        val systemType = call.argument<String>("type")!!
        try {
            when (systemType) {
                "LAN" -> getPortDiscovery("LAN", result)
                "Bluetooth" -> getPortDiscovery("Bluetooth", result)
                "USB" -> getPortDiscovery("USB", result)
                else -> getPortDiscovery("All", result)
            }
        } catch (e: Exception) {
            result.error("PORT_DISCOVERY_ERROR", e.message, e)
        }
    }

    /**
     * Ends any open connection and answers success with null, including when there was nothing to
     * disconnect.
     */
    override fun disconnect(call: MethodCall, result: MethodChannel.Result) {
        disconnectPrinter()
        result.success(null)
    }

    /**
     * Closes the SDK connection and forgets both the printer object and its target, so the next
     * connectPrinter builds a fresh Printer. Called from the finally blocks of checkStatus and
     * print, and from connectPrinter after a failed connect.
     */
    private fun disconnectPrinter() {
        if (mPrinter == null) {
            Log.d(logTag, "disconnectPrinter mPrinter null")
            return
        }
        // Retries disconnect while the printer is still processing (ERR_PROCESSING), and clears
        // the queued commands after each failed attempt. Any other failure, such as a printer that
        // never connected, ends the loop.
        while (true) {
            try {
                mPrinter!!.disconnect()
                break
            } catch (e: Exception) {
                mPrinter!!.clearCommandBuffer()
                if ((e as? Epos2Exception)?.errorStatus != Epos2Exception.ERR_PROCESSING) break
            }
        }
        // Cleared even when disconnect failed, so the next call always starts from a new printer
        // object.
        mPrinter = null
        mTarget = null
    }

    /**
     * Opens a connection only to read the printer status and reply with it. The finally block
     * disconnects on every path, including the early returns, after the reply has been sent.
     */
    override fun checkStatus(call: MethodCall, result: MethodChannel.Result) {
        val ipAddress = call.argument<String>("ip_address")!!
        val systemType = call.argument<String>("type")!!
        val series = call.argument<String>("series")!!
        // The same target string built here is stored in mTarget by connectPrinter.
        val target: String = getConnectionType(systemType) + ":" + ipAddress
        var map: MutableMap<String, Any?> = mutableMapOf()
        try {
            // connectPrinter returns false only after catching an Epos2Exception, and by then it
            // has already disconnected. A failure thrown outside its try block, such as from the
            // Printer constructor, reaches the catch below instead.
            val connectPrinter = connectPrinter(call, result, target, series)
            if (!connectPrinter) {
                map["is_success"] = false
                map["error_message"] = "Can not connect to the printer."
                Log.e("logTag", "Cannot ConnectPrinter " + map.toString())
                result.success(map)
                return
            }
            val printerStatus = buildPrinterStatus(mPrinter)
            Log.d(logTag, "Printing " + printerStatus.toString())
            result.success(printerStatus)
            return
        } catch (e: Exception) {
            e.printStackTrace()
            map["is_success"] = false
            map["error_message"] = "Print error"
            result.success(map)
            return
        } finally {
            disconnectPrinter()
        }
    }

    /**
     * Unlike checkStatus and print, leaves the connection open on success, so later calls with the
     * same target reuse mPrinter. The single reply after the try block is either the status map
     * with is_success true or an error map.
     */
    override fun connect(call: MethodCall, result: MethodChannel.Result) {
        val ipAddress = call.argument<String>("ip_address")!!
        val systemType = call.argument<String>("type")!!
        val series = call.argument<String>("series")!!
        val target: String = getConnectionType(systemType) + ":" + ipAddress
        var map: MutableMap<String, Any?> = mutableMapOf()
        try {
            val connect = connectPrinter(call, result, target, series)
            if (!connect) {
                map["is_success"] = false
                map["error_message"] = "Can not connect to the printer."
                Log.e("logTag", "Cannot ConnectPrinter " + map.toString())
                mPrinter?.clearCommandBuffer()
            } else {
                val status = buildPrinterStatus(mPrinter)
                // The map from buildPrinterStatus becomes the reply itself, so is_success is added
                // to it rather than to the empty map.
                map = status
                map["is_success"] = true
                Log.d(logTag, "Printing " + map.toString())
            }

        } catch (e: Exception) {
            e.printStackTrace()
            map["is_success"] = false
            map["error_message"] = "Print error"
        }

        result.success(map)
    }

    /**
     * Connects, queues every command in list order through appendCommands, sends the buffer and
     * replies with the printer status. The finally block disconnects afterwards on all paths, so a
     * connection opened earlier by connect also ends here.
     */
    override fun print(call: MethodCall, result: MethodChannel.Result) {
        val ipAddress = call.argument<String>("ip_address")!!
        val systemType = call.argument<String>("type")!!
        val series = call.argument<String>("series")!!
        // A missing printCommands argument counts as an empty list, which takes the no-data branch
        // below.
        val printCommands =
            call.argument<ArrayList<Map<String, Any>>>("printCommands") ?: arrayListOf()

        val target: String = getConnectionType(systemType) + ":" + ipAddress
        // Starts as a failure map; each error path only adds an error_message before replying.
        var map: MutableMap<String, Any?> = mutableMapOf<String, Any?>().apply {
            put("is_success", false)
        }
        println("Espon La fonction print() a été appelée avec les arguments suivants:")
        try {
            val connectPrinter = connectPrinter(call, result, target, series)
            if (!connectPrinter) {
                map["error_message"] = "Can not connect to the printer."
                result.success(map)
                Log.e("logTag", "Cannot ConnectPrinter " + map.toString())
                mPrinter?.clearCommandBuffer()
                return
            }

            Log.e("logTag", "Printer Connected " + map.toString())

            // Any exception thrown while building commands is outside the inner try, so it ends in
            // the outer catch with "Print error". Examples are a value that cannot be parsed as an
            // Int, or a value of the wrong type in a cast.
            if (printCommands.size >= 1) {
                for (printCommand in printCommands) {
                    appendCommands(printCommand)
                }
                try {
                    // The status read here is only logged. It does not stop the send when the
                    // printer reports offline, cover open or no paper.
                    val status = mPrinter!!.status
                    Log.d(
                        logTag,
                        "Printing $target $series Connection: ${status?.connection} online: ${status?.online} cover: ${status?.coverOpen} Paper: ${status?.paper} ErrorSt: ${status?.errorStatus} Battery Level: ${status?.batteryLevel}"
                    )

                    // Transmits everything queued by appendCommands in one go. PARAM_DEFAULT
                    // leaves the timeout to the SDK default.
                    mPrinter!!.sendData(Printer.PARAM_DEFAULT)
                    Log.d(logTag, "Printed $target $series")
                    val printerStatus = buildPrinterStatus(mPrinter)
                    result.success(printerStatus)
                    return

                } catch (e: Epos2Exception) {
                    e.printStackTrace()
                    map["error_message"] = "sendData Error " + e.errorStatus
                    Log.e(logTag, "sendData Error " + e.errorStatus, e)
                    result.success(map)
                    return
                }
            } else {
                // With no commands the printer is still connected and then disconnected, but
                // nothing is sent. The reply is a fixed map with every fault flag false and
                // is_success true; it is not a reading from the printer.
                val status: MutableMap<String, Any?> = mutableMapOf<String, Any?>().apply {
                    put("offline", false)
                    put("coverOpen", false)
                    put("cutterError", false)
                    put("receiptPaperEmpty", false)
                    put("receiptPaperNearEmpty", false)
                    put("info_message", "No data to print")
                    put("is_success", true)
                }
                result.success(status)
                return
            }


        } catch (e: Exception) {
            e.printStackTrace()
            map["is_success"] = false
            map["error_message"] = "Print error"
            result.success(map)
        } finally {
            disconnectPrinter()
        }
    }

    /**
     * Turns one command map into ePOS2 buffer calls on mPrinter. The when checks keys in branch
     * order, so a map carrying two command keys runs only the earlier branch. Values arrive as Any
     * and are mostly read through toString, so a missing key becomes the text null: toBoolean then
     * gives false, and toInt throws NumberFormatException out to print.
     */
    private fun appendCommands(command: Map<String, Any?>) {
        if (mPrinter == null) {
            return
        }
        Log.d(logTag, "onGenerateCommand: $command")
        when {
            command.containsKey("appendCharacterSpace") -> {
                val amount = command["appendCharacterSpace"].toString().toInt()
                Log.d(logTag, "appendCharacterSpace: $amount")
                // The command bytes are built but not sent to the printer.
                val commandString = "${0x1B.toString(16)}${0x20.toString(16)}${amount.toString(16)}"
                commandString.toByteArray(Charsets.UTF_16)
            }
            command.containsKey("appendText") -> {
                // Encoding and decoding with the same charset keeps only characters that charset
                // can represent. Java substitutes its replacement bytes for the rest, so the text
                // handed to addText can differ from the input.
                val data = command["appendText"].toString().toByteArray(encoding)
                Log.d(logTag, "appendText: $data")
                mPrinter!!.addText(String(data, encoding))
            }
            command.containsKey("append") -> {
                val data: ByteArray = command["append"].toString().toByteArray(encoding)
                Log.d(logTag, "append: $data")
                mPrinter!!.addText(String(data, encoding))
            }
            command.containsKey("appendBytes") -> {
                // The value must already be a ByteArray; anything else throws ClassCastException
                // out of this method.
                val byteData = command["appendBytes"] as ByteArray
                Log.d(logTag, String(byteData, encoding))
                mPrinter!!.addCommand(byteData)
            }
            command.containsKey("appendInternational") -> {
                val appendInternational = command["appendInternational"].toString()
                Log.d(logTag, "appendInternational: ")
                mPrinter!!.addCommand(getInternationalCmd(appendInternational))
            }
            command.containsKey("appendEncoding") -> {
                val charsetName = command["appendEncoding"].toString()
                // Only changes the stored charset. No bytes are queued for this command; it
                // affects the text commands that follow it.
                encoding = getEncoding(charsetName)
                Log.d(logTag, "appendEncoding: $charsetName")
            }
            command.containsKey("appendRaw") -> {
                // Queued as raw command bytes rather than as text, after encoding with the current
                // charset.
                val raw = command["appendRaw"].toString().toByteArray(encoding)
                Log.d(logTag, "appendRaw: $raw")
                mPrinter!!.addCommand(raw);
            }
            command.containsKey("appendCodePage") -> {
                val codePage = command["appendCodePage"].toString()
                Log.d(logTag, "appendCodePage: $codePage")
                mPrinter!!.addCommand(getCodePageCmd(codePage))
            }
            command.containsKey("appendFontStyle") -> {
                val fontStyle = command["appendFontStyle"].toString()
                Log.d(logTag, "appendFontStyle: $fontStyle")
                mPrinter!!.addTextFont(getFontStyle(fontStyle))
            }
            command.containsKey("appendInvert") -> {
                val invert = command["appendInvert"].toString().toBoolean()
                Log.d(logTag, "appendInvert: $invert")
                // appendInvert and enableInvert behave the same, and so do the underline and
                // emphasis pairs below.
                reverse = getPrinterTrueFalse(invert)
                mPrinter!!.addTextStyle(reverse, underline, bold, color)
            }
            command.containsKey("enableInvert") -> {
                val invert = command["enableInvert"].toString().toBoolean()
                Log.d(logTag, "enableInvert: $invert")
                reverse = getPrinterTrueFalse(invert)
                mPrinter!!.addTextStyle(reverse, underline, bold, color)
            }
            command.containsKey("appendUnderline") -> {
                val underlining = command["appendUnderline"].toString().toBoolean()
                Log.d(logTag, "appendUnderline: $underlining")
                underline = getPrinterTrueFalse(underlining)
                mPrinter!!.addTextStyle(reverse, underline, bold, color)
            }
            command.containsKey("enableUnderline") -> {
                val enable = command["enableUnderline"].toString().toBoolean()
                Log.d(logTag, "enableUnderline: $enable")
                underline = getPrinterTrueFalse(enable)
                mPrinter!!.addTextStyle(reverse, underline, bold, color)
            }
            command.containsKey("appendEmphasis") -> {
                val emphasis = command["appendEmphasis"].toString().toBoolean()
                Log.d(logTag, "appendEmphasis: $emphasis")

                bold = getPrinterTrueFalse(emphasis)
                mPrinter!!.addTextStyle(reverse, underline, bold, color)
            }
            command.containsKey("enableEmphasis") -> {
                val enable = command["enableEmphasis"].toString().toBoolean()
                Log.d(logTag, "enableEmphasis: $enable")
                bold = getPrinterTrueFalse(enable)
                mPrinter!!.addTextStyle(reverse, underline, bold, color)
            }
            command.containsKey("appendColor") -> {
                val appendColor = command["appendColor"].toString()
                Log.d(logTag, "appendColor: $appendColor")
                color = getColor(appendColor)
                mPrinter!!.addTextStyle(reverse, underline, bold, color)
            }
            command.containsKey("appendBeep") -> {
                // Unlike most commands, the beep takes its channel and length from the number and
                // duration keys, not from the appendBeep value.
                val number = command["number"].toString()
                val appendBeep = command["duration"].toString()
                Log.d(logTag, "appendBeep: $number of $appendBeep sec")
                mPrinter!!.addPulse(getPeripheralChannel(number), getPulseDuration(appendBeep))
            }

            command.containsKey("appendTextStyle") -> {
                val invert = command["invert"].toString().toBoolean()
                val underlining = command["underline"].toString().toBoolean()
                val emphasis = command["bold"].toString().toBoolean()
                val appendColor = command["color"].toString()
                Log.d(
                    logTag,
                    "appendTextStyle: revert:$invert underline:$underlining bold:$emphasis color:$appendColor"
                )
                // Sends the four styles at once but leaves the stored style fields unchanged. A
                // later single-style command therefore resends the other three from those fields,
                // not from this call.
                mPrinter!!.addTextStyle(
                    getPrinterTrueFalse(invert),
                    getPrinterTrueFalse(underlining),
                    getPrinterTrueFalse(emphasis),
                    getColor(appendColor)
                )
            }
            command.containsKey("appendUnitFeed") -> {
                val unit = command["appendUnitFeed"].toString().toInt()
                Log.d(logTag, "appendUnitFeed: $unit")
                mPrinter!!.addFeedUnit(unit)
            }
            command.containsKey("appendBarcode") -> {
                val data = command["appendBarcode"].toString()
                val barcodeSymbology = getBarcodeSymbology(command["symbology"].toString())
                val barcodeWidth = getBarcodeWidth(command["width"].toString())
                val barcodeHeight = command["height"].toString().toInt()
                // When hri is true, the human-readable text is printed above the bars in font A;
                // otherwise no text is printed.
                val barcodeHri = command["hri"].toString().toBoolean()
                Log.d(logTag, "appendBarcode: $data")
                mPrinter!!.addBarcode(
                    data,
                    barcodeSymbology,
                    if (barcodeHri) Printer.HRI_ABOVE else Printer.HRI_NONE,
                    Printer.FONT_A,
                    barcodeWidth,
                    barcodeHeight
                )
            }
            command.containsKey("appendQrcode") -> {
                val data = command["appendQrcode"].toString()
                // The size value is used as both the width and height argument of addSymbol. The
                // alignment, Center when absent, is queued ahead of the symbol.
                val qrcodeModel = getQrcodeModel(command["model"].toString().toInt())
                val qrcodeWidth = getQrcodeWidth(command["size"].toString())
                val qrcodeLevel = getQrcodeLevel(command["level"].toString())
                val alignment = getAlignment(command["alignment"] as String? ?: "Center")
                mPrinter!!.addTextAlign(alignment)
                Log.d(logTag, "appendQrcode: $data")
                mPrinter!!.addSymbol(
                    data,
                    qrcodeModel,
                    qrcodeLevel,
                    qrcodeWidth,
                    qrcodeWidth,
                    Printer.PARAM_UNSPECIFIED
                )
            }
            // A data value that is not an Int throws ClassCastException, which this catch does not
            // take. Only an SDK error from addLogo is logged and skipped, so the remaining
            // commands still run.
            command.containsKey("appendLogo") -> {
                try {
                val data = command["data"] as Int
                Log.d(logTag, "appendLogo: $data")
                mPrinter!!.addLogo(data, Printer.PARAM_DEFAULT)
                    Log.d(logTag, "appendLogo $data success")
                } catch (e : Epos2Exception){
                    Log.e(logTag, "appendLogo Error : " + e.localizedMessage + " " + e.message, e)
                }

            }

            command.containsKey("appendTextSmooth") -> {
                val data = command["appendTextSmooth"].toString().toBoolean()
                Log.d(logTag, "appendTextSmooth: $data")
                mPrinter!!.addTextSmooth(getPrinterTrueFalse(data))
            }
            command.containsKey("appendLineFeed") -> {
                val lines = command["appendLineFeed"].toString().toInt()
                Log.d(logTag, "appendLineFeed: $lines")
                mPrinter!!.addFeedLine(lines)
            }
            command.containsKey("appendLineSpace") -> {
                command["appendLineSpace"].toString().toInt()

            }
            command.containsKey("appendCutPaper") -> {
                val appendCutPaper = command["appendCutPaper"].toString()
                Log.d(logTag, "appendCutPaper: $appendCutPaper")
                mPrinter!!.addCut(getCutPaperAction(appendCutPaper))
            }
            command.containsKey("openCashDrawer") -> {
                val openCashDrawer = command["openCashDrawer"].toString()
                Log.d(logTag, "openCashDrawer: $openCashDrawer")
                // Only the drawer channel comes from the value; the pulse length is the SDK
                // default.
                mPrinter!!.addPulse(getPeripheralChannel(openCashDrawer), Printer.PARAM_DEFAULT)
            }
            command.containsKey("appendAlignment") -> {
                val appendAlignment = command["appendAlignment"].toString()
                Log.d(logTag, "appendAlignment: $appendAlignment")
                mPrinter!!.addTextAlign(getAlignment(appendAlignment))
            }
            // Both scale factors come from the separate width and height keys, not from the
            // appendMultiple value.
            command.containsKey("appendMultiple") -> {
                val width = command["width"].toString().toInt()
                val height = command["height"].toString().toInt()
                Log.d(logTag, "appendMultiple: $width $height")
                mPrinter!!.addTextSize(width, height)
            }
            command.containsKey("appendMultipleHeight") -> {
                val multipleHeight = command["appendMultipleHeight"].toString().toInt()
                Log.d(logTag, "appendMultipleHeight: $multipleHeight")
                mPrinter!!.addTextSize(Printer.PARAM_DEFAULT, multipleHeight)
            }
            command.containsKey("appendMultipleWidth") -> {
                val multipleWidth = command["appendMultipleWidth"].toString().toInt()
                Log.d(logTag, "appendMultipleWidth: $multipleWidth")
                mPrinter!!.addTextSize(multipleWidth, Printer.PARAM_DEFAULT)
            }
            command.containsKey("appendDoubleSize") -> {
                val height = command["height"].toString().toBoolean()
                val width = command["width"].toString().toBoolean()
                Log.d(logTag, "appendDoubleSize: $height $width")
                // Each flag becomes the value getPrinterTrueFalse returns plus one, used as the
                // size factor for that direction.
                mPrinter!!.addTextSize(
                    getPrinterTrueFalse(width) + 1,
                    getPrinterTrueFalse(height) + 1
                )
            }
            command.containsKey("appendDoubleWidth") -> {
                val doubleWidth = command["appendDoubleWidth"].toString().toBoolean()
                Log.d(logTag, "appendDoubleWidth: $doubleWidth")
                mPrinter!!.addTextSize(getPrinterTrueFalse(doubleWidth) + 1, Printer.PARAM_DEFAULT)
            }
            command.containsKey("appendDoubleHeight") -> {
                val doubleHeight = command["appendDoubleHeight"].toString().toBoolean()
                Log.d(logTag, "appendDoubleHeight: $doubleHeight")
                mPrinter!!.addTextSize(Printer.PARAM_DEFAULT, getPrinterTrueFalse(doubleHeight) + 1)
            }
            command.containsKey("appendBase64Bitmap") -> {
                try {
                    val base64 = command["appendBase64Bitmap"].toString()
                    val bmp = convertBase64toBitmap(base64)
                    // Missing or null size and position values default to 500 x 500 at 0,0, or to
                    // the bitmap's own size where it is smaller. The bitmap is not rescaled here,
                    // unlike the other image commands.
                    val width = command["width"] as Int? ?: minOf(bmp.width, 500)
                    // Example: a 300 x 800 bitmap with no size keys is added with width 300 and
                    // height 500. Any failure here, such as bad base64 or a non-Int size, is
                    // logged, and only this command is skipped.
                    val height = command["height"] as Int? ?: minOf(bmp.height, 500)
                    val posX = command["posX"] as Int? ?: 0
                    val posY = command["posY"] as Int? ?: 0
                    val alignment = getAlignment(command["alignment"] as String? ?: "Center")
                    Log.d(logTag, "appendBitmap: $width x $height $posX $posY bitmap $bmp")
                    mPrinter!!.addTextAlign(alignment)
                    mPrinter!!.addImage(
                        bmp,
                        posX,
                        posY,
                        width,
                        height,
                        Printer.PARAM_DEFAULT,
                        Printer.PARAM_DEFAULT,
                        Printer.PARAM_DEFAULT,
                        1.0,
                        Printer.COMPRESS_AUTO
                    )
                } catch (e: Exception) {

                    Log.e(logTag, "onGenerateCommand Error" + e.localizedMessage)
                }
            }




            // Loads the image from a URL through MediaStore and the content resolver, or otherwise
            // treats the string as a file path. It scales the image to the requested size, 360 x
            // 360 by default. Unlike the other image commands, a failure is logged and rethrown,
            // ending the whole print in print's outer catch.
            command.containsKey("appendBitmap") -> {
                try {
                    var source = command["appendBitmap"].toString()
                    val width = command["width"] as Int? ?: 360
                    val height = command["height"] as Int? ?: 360
                    val posX = command["posX"] as Int? ?: 0
                    val posY = command["posY"] as Int? ?: 0
                    val alignment = getAlignment(command["alignment"] as String? ?: "Center")
                    val bmp: Bitmap = if (URLUtil.isValidUrl(source)) {
                        MediaStore.Images.Media.getBitmap(
                            context.contentResolver,
                            Uri.parse(source)
                        )
                    } else {
                        // decodeFile yields null for a path it cannot decode. Assigning that to
                        // the non-null Bitmap type throws, and the catch below rethrows it.
                        BitmapFactory.decodeFile(source)
                    }
                    // The scale ignores aspect ratio, with filtering off. Example: a 720 x 360
                    // image with default size keys is squeezed to 360 x 360.
                    val resized = Bitmap.createScaledBitmap(bmp, width, height, false)

                    mPrinter!!.addTextAlign(alignment)
                    mPrinter!!.addImage(
                        resized,
                        posX,
                        posY,
                        width,
                        height,
                        Printer.PARAM_DEFAULT,
                        Printer.PARAM_DEFAULT,
                        Printer.PARAM_DEFAULT,
                        1.0,
                        Printer.PARAM_DEFAULT
                    )
                } catch (e: Exception) {
                    Log.e("FlutterStarPrnt", "appendbitmap failed", e)
                    throw e
                }
            }

            // Renders the text into a bitmap using a monospace typeface at fontSize, 25 when the
            // key is absent, and the given width. Any error is logged and only this command is
            // skipped.
            command.containsKey("appendBitmapText") -> {
                try {
                    val width = command["width"] as Int? ?: 360
                    val height = command["height"] as Int? ?: 360
                    val posX = command["posX"] as Int? ?: 0
                    val posY = command["posY"] as Int? ?: 0
                    val alignment = getAlignment(command["alignment"] as String? ?: "Center")
                    val fontSize = if (command.containsKey("fontSize")) {
                        command["fontSize"].toString().toFloat()
                    } else {
                        25.0f // Taille de police par défaut si la clé "fontSize" n'est pas trouvée
                    }
                    val text = command["appendBitmapText"].toString()
                    val typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
                    val textImage = createBitmapFromText(
                        text,
                        fontSize,
                        width,
                        typeface
                    )
                    mPrinter!!.addTextAlign(alignment)
                    mPrinter!!.addImage(
                        textImage,
                        posX,
                        posY,
                        width,
                        height,
                        Printer.PARAM_DEFAULT,
                        Printer.PARAM_DEFAULT,
                        Printer.PARAM_DEFAULT,
                        1.0,
                        Printer.PARAM_DEFAULT
                    )
                } catch (e: Exception) {
                    Log.e("FlutterStarPrnt", "appendbitmap failed", e)
                }
            }

            // Decodes raw image bytes, scales them to width x height (360 x 360 by default) and
            // adds the image at the scaled size. Only Epos2Exception is caught, so a failed decode
            // or a wrong value type propagates to print.
            command.containsKey("appendBitmapByteArray") -> {
                try {
                    val byteArray = command["appendBitmapByteArray"] as ByteArray
                    val width = command["width"] as Int? ?: 360
                    val height = command["height"] as Int? ?: 360
                    val posX = command["posX"] as Int? ?: 0
                    val posY = command["posY"] as Int? ?: 0
                    val alignment = getAlignment(command["alignment"] as String? ?: "Center")
                    val bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                    val resized = Bitmap.createScaledBitmap(bmp, width, height, false)
                    mPrinter!!.addTextAlign(alignment)
                    mPrinter!!.addImage(
                        resized,
                        posX,
                        posY,
                        resized.width,
                        resized.height,
                        Printer.PARAM_DEFAULT,
                        Printer.PARAM_DEFAULT,
                        Printer.PARAM_DEFAULT,
                        1.0,
                        Printer.PARAM_DEFAULT
                    );
                } catch (e: Epos2Exception) {
                    Log.e("FlutterStarPrnt", "appendbitmap failed: ${e.message}", e)
                }
            }

            else -> {
                // Unknown keys are logged and skipped; print goes on with the next command.
                Log.e("FlutterStarPrnt", "command $command not exist")
            }
        }
    }

    /**
     * Returns true once the printer is ready. An existing Printer for the same target is reused,
     * and if its status reports online no new connect is made. With no printer or a different
     * target, a new Printer is built for the series constant with MODEL_ANK. An Epos2Exception
     * from the status read or connect disconnects and yields false. The constructor sits outside
     * the try, so its failure propagates to the caller.
     */
    private fun connectPrinter(
        call: MethodCall,
        result: MethodChannel.Result,
        target: String,
        series: String
    ): Boolean {
        val constant = getPrinterConstant(series)
        var isBeginTransaction = false
        // Example: after connect to one address, a print for the same type and address reuses this
        // object, while a different address replaces it.
        if (mPrinter == null || mTarget != target) {
            mPrinter = Printer(constant, Printer.MODEL_ANK, context)
            mTarget = target;
        }
        Log.d(logTag, "Connect Printer $series constant: $constant via $target")
        try {
            if (mPrinter != null) {
                val status = mPrinter!!.status
                // A null status, or any online value other than TRUE, leads to a fresh connect
                // with the SDK default timeout.
                if(status?.online == Printer.TRUE) {
                    isBeginTransaction = true
                } else {
                    mPrinter!!.connect(target, Printer.PARAM_DEFAULT)
                    isBeginTransaction = true
                }
                Log.d(logTag, "Connect Success")
            } else {
                Log.e(logTag, "Connect Error")
            }

        } catch (e: Epos2Exception) {
            disconnectPrinter()
            Log.e(logTag, "Connect Error " + e.errorStatus, e)
            isBeginTransaction = false
            return isBeginTransaction
        }
        return isBeginTransaction
    }

    /**
     * Stops SDK discovery. ERR_PROCESSING is ignored silently, and other SDK errors are only
     * logged.
     */
    private fun stopDiscovery() {
        try {
            Discovery.stop()
        } catch (e: Epos2Exception) {
            if (e.errorStatus != Epos2Exception.ERR_PROCESSING) {
                Log.e(logTag, "Disconnect Error " + e.message, e)
            }
        }
    }

    /**
     * Starts SDK discovery with a port-type filter. After 7000 ms on the main looper it answers
     * with a copy of the devices found so far, then stops discovery. TCP is treated like LAN.
     * Reports arriving after the copy is taken are not part of the reply.
     */
    private fun getPortDiscovery(inter: String, result: MethodChannel.Result) {
        var filterOption = FilterOption()
        filterOption.portType = Discovery.PORTTYPE_ALL
        if (inter == "Bluetooth") {
            filterOption.portType = Discovery.PORTTYPE_BLUETOOTH
        }

        if (inter == "LAN" || inter == "TCP") {
            filterOption.portType = Discovery.PORTTYPE_TCP
        }

        if (inter == "USB") {
            filterOption.portType = Discovery.PORTTYPE_USB
        }

        if (inter == "All") {
            filterOption.portType = Discovery.PORTTYPE_ALL
        }
        // Emptied before each start, so a run reports only devices heard since it began.
        printers.clear()
        try {
            Discovery.start(context, filterOption, mDiscoveryListener)
            Handler(Looper.getMainLooper()).postDelayed({
                // Copied under the lock because the listener may still be adding entries while the
                // copy is taken.
                result.success(synchronized(printers) { printers.toList() })
                stopDiscovery()
            }, 7000)
        } catch (e: Exception) {
            Log.e("PrinterDiscoveryError", "Start getPortDiscovery not working", e);
            e.printStackTrace()
            // When Discovery.start throws, the reply is a channel error and no delayed reply is
            // scheduled.
            result.error("PORT_DISCOVERY_ERROR", e.message, e.toString())
        }
    }
}
