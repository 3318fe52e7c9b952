/*
 * Answers Flutter's printer calls for Star devices. Discovery searches StarIO under each port
 * prefix that the "type" argument selects. Status, connect and print all pass through withPort,
 * which builds the port name from "type" and "ip_address" and turns any open or block failure into
 * an is_success false reply. print turns each map of "printCommands" into builder calls via
 * appendCommands, writes the finished bytes and answers with buildPrinterStatus. The only state
 * shared across calls is encoding, which appendEncoding changes and nothing resets.
 */
package be.dalravia.flutter_easy_printer.manufacturers.star

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.webkit.URLUtil

import be.dalravia.flutter_easy_printer.EasyPrinter
import be.dalravia.flutter_easy_printer.common.convertBase64toBitmap
import be.dalravia.flutter_easy_printer.common.createBitmapFromText
import be.dalravia.flutter_easy_printer.common.getEncoding
import be.dalravia.flutter_easy_printer.common.getErrorMessage

import com.starmicronics.stario.StarIOPort
import com.starmicronics.stario.StarPrinterStatus
import com.starmicronics.starioextension.ICommandBuilder
import com.starmicronics.starioextension.ICommandBuilder.AlignmentPosition
import com.starmicronics.starioextension.StarIoExt

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.nio.charset.Charset

/**
 * Drives a Star printer through StarIO. Each call opens its own port and releases it before
 * answering; print sends one StarPRNT document in a checked block.
 */
class StarPrinter(
    private val context: Context,
    activity: Activity
) : EasyPrinter(context, activity) {

    private var logTag = "FlutterStarPrnt"
    /**
     * Starts as UTF-8 and is never reset, so a charset chosen in one print also applies to later
     * prints on this instance.
     */
    private var encoding: Charset = Charset.forName("UTF-8")

    override fun portDiscovery(call: MethodCall, result: MethodChannel.Result) {
        // A missing "type" throws here, before the try, so the call fails instead of answering
        // PORT_DISCOVERY_ERROR.
        val systemType = call.argument<String>("type")!!
        try {
            // Any type value other than LAN, Bluetooth or USB searches all port types.
            val types = portPrefixes.filterKeys { it == systemType || systemType !in portPrefixes }
            // For example, "Bluetooth" keeps only BT:, while "All" keeps all three, searched in
            // the order LAN, Bluetooth, USB. Each printer found is tagged with the type it was
            // found under.
            val printers = types.flatMap { (type, prefix) ->
                StarIOPort.searchPrinter(prefix, context).map {
                    // The port name after its prefix: an IP address, a Bluetooth name or "SN:serial".
                    val target = it.portName.substringAfter(":")
                    // device_name falls back to the target when StarIO gives an empty model name,
                    // while model_name stays empty.
                    mapOf(
                        "ip_address" to target,
                        "device_name" to it.modelName.ifEmpty { target },
                        "model_name" to it.modelName,
                        "mac_address" to it.macAddress,
                        "type" to type,
                        "manufacturer" to "star"
                    )
                }
            }
            // When nothing is found under any prefix, the answer is an empty list, not an error.
            result.success(printers)
        } catch (e: Exception) {
            // One failing search aborts the whole discovery and drops printers already found under
            // earlier prefixes.
            result.error("PORT_DISCOVERY_ERROR", e.message, e)
        }
    }

    override fun disconnect(call: MethodCall, result: MethodChannel.Result) {
        // No port outlives a call, so there is nothing left to close.
        result.success(null)
    }

    override fun checkStatus(call: MethodCall, result: MethodChannel.Result) {
        // is_success is true whenever the status can be read, even if it shows a fault, and
        // error_message then names that fault. Only a port that cannot be opened or read answers
        // false.
        result.success(withPort(call) { port -> buildPrinterStatus(port.retreiveStatus(), true) })
    }

    /**
     * No port is kept open, so connect is just a status check that proves the port can be reached.
     */
    override fun connect(call: MethodCall, result: MethodChannel.Result) = checkStatus(call, result)

    override fun print(call: MethodCall, result: MethodChannel.Result) {
        // A missing list is treated as empty.
        val printCommands =
            call.argument<ArrayList<Map<String, Any>>>("printCommands") ?: arrayListOf()
        result.success(withPort(call) { port ->
            if (printCommands.isEmpty()) {
                // The port is still opened first, so an unreachable printer fails. Nothing is
                // written, though, and these flags are fixed rather than read; overTemp is not
                // among them.
                mutableMapOf<String, Any?>(
                    "offline" to false,
                    "coverOpen" to false,
                    "cutterError" to false,
                    "receiptPaperEmpty" to false,
                    "receiptPaperNearEmpty" to false,
                    "info_message" to "No data to print",
                    "is_success" to true
                )
            } else {
                // Each print gets a new builder, so commands never carry over between prints; only
                // encoding does.
                val builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarPRNT)
                builder.beginDocument()
                for (command in printCommands) {
                    // A command that throws while converting its values, such as a non-numeric
                    // "appendLineFeed", escapes this loop and reaches withPort's catch, so nothing
                    // is printed.
                    appendCommands(builder, command)
                }
                builder.endDocument()
                val commands = builder.commands
                try {
                    // The checked block waits until the printer has printed what it was sent.
                    port.beginCheckedBlock()
                    port.writePort(commands, 0, commands.size)
                    // Set after the write but before endCheckedBlock, the call that does the
                    // waiting, allowing it up to 30000 ms.
                    port.setEndCheckedBlockTimeoutMillis(30000)
                    val status = port.endCheckedBlock()
                    // Here is_success follows only offline; other faults still appear in the flags
                    // and in error_message.
                    buildPrinterStatus(status, !status.offline)
                } catch (e: Exception) {
                    // Any failure in the checked block lands here. If retreiveStatus then throws
                    // as well, withPort's catch answers instead.
                    Log.e(logTag, "Print error", e)
                    // The status tells why; a status with no fault keeps the exception's text.
                    buildPrinterStatus(port.retreiveStatus(), false).apply {
                        if (this["error_message"] == "") this["error_message"] = e.message
                    }
                }
            }
        })
    }

    /**
     * Opens the port named by "type" and "ip_address", runs block and releases the port. A port
     * that cannot be opened, or a block that throws, gives is_success false and the message.
     */
    private fun withPort(
        call: MethodCall,
        block: (StarIOPort) -> MutableMap<String, Any?>
    ): MutableMap<String, Any?> {
        // Unknown types fall back to TCP:. A discovery entry round-trips: type "Bluetooth" with
        // ip_address "Star" opens "BT:Star". A missing "type" or "ip_address" throws before the
        // try, so no error reply is built.
        val portName = (portPrefixes[call.argument<String>("type")!!] ?: "TCP:") + call.argument<String>("ip_address")!!
        // Declared outside the try so that finally can see it. It stays null when getPort throws,
        // and then nothing is released.
        var port: StarIOPort? = null
        return try {
            // Opens with empty port settings and a 10000 ms timeout.
            port = StarIOPort.getPort(portName, "", 10000, context)
            block(port)
        } catch (e: Exception) {
            Log.e(logTag, "Cannot use $portName", e)
            // The exception's message is appended directly after the looked-up text, with no
            // separator.
            mutableMapOf(
                "is_success" to false,
                "error_message" to getErrorMessage("err_no_response") + e.message
            )
        } finally {
            try {
                // A release failure is only logged, and the reply from the block still goes back.
                if (port != null) StarIOPort.releasePort(port)
            } catch (e: Exception) {
                Log.e(logTag, "Release error", e)
            }
        }
    }

    /**
     * Every value is read through toString, so 3 and "3" both work. A missing key reads as "null":
     * int throws, flag gives false and bytes encodes the word null. flag is true only for "true",
     * in any letter case.
     */
    private fun appendCommands(builder: ICommandBuilder, command: Map<String, Any?>) {
        Log.d(logTag, "onGenerateCommand: $command")
        fun text(key: String) = command[key].toString()
        fun int(key: String) = text(key).toInt()
        fun flag(key: String) = text(key).toBoolean()
        fun bytes(key: String) = text(key).toByteArray(encoding)
        // Only the first matching key in this order is handled.
        when {
            command.containsKey("appendCharacterSpace") -> builder.appendCharacterSpace(int("appendCharacterSpace"))
            command.containsKey("appendText") -> builder.append(bytes("appendText"))
            command.containsKey("append") -> builder.append(bytes("append"))
            // The value must already be a ByteArray; anything else throws ClassCastException.
            command.containsKey("appendBytes") -> builder.append(command["appendBytes"] as ByteArray)
            command.containsKey("appendInternational") ->
                builder.appendInternational(enumOf(command["appendInternational"], ICommandBuilder.InternationalType.USA))
            // The charset stays on this instance for the later text of the same print.
            command.containsKey("appendEncoding") -> encoding = getEncoding(text("appendEncoding"))
            command.containsKey("appendRaw") -> builder.appendRaw(bytes("appendRaw"))
            command.containsKey("appendCodePage") ->
                builder.appendCodePage(enumOf(command["appendCodePage"], ICommandBuilder.CodePageType.CP437))
            command.containsKey("appendFontStyle") ->
                builder.appendFontStyle(enumOf(command["appendFontStyle"], ICommandBuilder.FontStyleType.A))
            command.containsKey("appendInvert") -> builder.appendInvert(flag("appendInvert"))
            command.containsKey("enableInvert") -> builder.appendInvert(flag("enableInvert"))
            command.containsKey("appendUnderline") -> builder.appendUnderLine(flag("appendUnderline"))
            command.containsKey("enableUnderline") -> builder.appendUnderLine(flag("enableUnderline"))
            command.containsKey("appendEmphasis") -> builder.appendEmphasis(flag("appendEmphasis"))
            command.containsKey("enableEmphasis") -> builder.appendEmphasis(flag("enableEmphasis"))
            // The channel comes from the "number" key, as for the other printers.
            command.containsKey("appendBeep") ->
                builder.appendSound(enumOf(command["number"], ICommandBuilder.SoundChannel.No1))
            // Sets all three styles at once from "invert", "underline" and "bold"; a missing key
            // turns its style off.
            command.containsKey("appendTextStyle") -> {
                builder.appendInvert(flag("invert"))
                builder.appendUnderLine(flag("underline"))
                builder.appendEmphasis(flag("bold"))
            }
            command.containsKey("appendUnitFeed") -> builder.appendUnitFeed(int("appendUnitFeed"))
            // height is required, and a missing hri gives false.
            command.containsKey("appendBarcode") -> builder.appendBarcode(
                bytes("appendBarcode"),
                enumOf(command["symbology"], ICommandBuilder.BarcodeSymbology.Code128),
                enumOf(command["width"], ICommandBuilder.BarcodeWidth.Mode2),
                int("height"),
                flag("hri")
            )
            command.containsKey("appendQrcode") -> builder.appendQrCodeWithAlignment(
                bytes("appendQrcode"),
                if (text("model") == "1") ICommandBuilder.QrCodeModel.No1 else ICommandBuilder.QrCodeModel.No2,
                enumOf(command["level"], ICommandBuilder.QrCodeLevel.H),
                // "Mode4" or 4: the cell size in dots, 3 when missing.
                text("size").removePrefix("Mode").toIntOrNull() ?: 3,
                enumOf(command["alignment"], AlignmentPosition.Center)
            )
            // data must be an Int, and the logo size is always Normal.
            command.containsKey("appendLogo") -> builder.appendLogo(ICommandBuilder.LogoSize.Normal, command["data"] as Int)
            command.containsKey("appendLineFeed") -> builder.appendLineFeed(int("appendLineFeed"))
            command.containsKey("appendLineSpace") -> builder.appendLineSpace(int("appendLineSpace"))
            command.containsKey("appendCutPaper") ->
                builder.appendCutPaper(enumOf(command["appendCutPaper"], ICommandBuilder.CutPaperAction.PartialCutWithFeed))
            command.containsKey("openCashDrawer") ->
                builder.appendPeripheral(enumOf(command["openCashDrawer"], ICommandBuilder.PeripheralChannel.No1))
            command.containsKey("appendAlignment") ->
                builder.appendAlignment(enumOf(command["appendAlignment"], AlignmentPosition.Left))
            // Reads "width" and "height", not its own key, and both are required.
            command.containsKey("appendMultiple") -> builder.appendMultiple(int("width"), int("height"))
            command.containsKey("appendMultipleHeight") -> builder.appendMultipleHeight(int("appendMultipleHeight"))
            command.containsKey("appendMultipleWidth") -> builder.appendMultipleWidth(int("appendMultipleWidth"))
            // For example, width true with height absent gives appendMultiple(2, 1).
            command.containsKey("appendDoubleSize") ->
                builder.appendMultiple(if (flag("width")) 2 else 1, if (flag("height")) 2 else 1)
            command.containsKey("appendDoubleWidth") ->
                builder.appendMultipleWidth(if (flag("appendDoubleWidth")) 2 else 1)
            command.containsKey("appendDoubleHeight") ->
                builder.appendMultipleHeight(if (flag("appendDoubleHeight")) 2 else 1)
            // Base64 images default to 500 dots wide, while the other bitmap commands default to
            // 360.
            command.containsKey("appendBase64Bitmap") ->
                appendBitmap(builder, command, 500) { convertBase64toBitmap(text("appendBase64Bitmap")) }
            command.containsKey("appendBitmap") -> appendBitmap(builder, command, 360) {
                val source = text("appendBitmap")
                // Strings that URLUtil accepts as a URL are loaded through the content resolver;
                // anything else is treated as a file path.
                if (URLUtil.isValidUrl(source)) {
                    MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.parse(source))
                } else {
                    BitmapFactory.decodeFile(source)
                }
            }
            // The text is drawn into a bitmap of the given width with a monospace font.
            command.containsKey("appendBitmapText") -> appendBitmap(builder, command, 360) {
                // The same "width" sizes the drawn text and, in appendBitmap, the scaled image. A
                // width that is not an Int throws inside appendBitmap, and the image is dropped.
                createBitmapFromText(
                    text("appendBitmapText"),
                    command["fontSize"]?.toString()?.toFloat() ?: 25.0f,
                    command["width"] as Int? ?: 360,
                    Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
                )
            }
            command.containsKey("appendBitmapByteArray") -> appendBitmap(builder, command, 360) {
                val byteArray = command["appendBitmapByteArray"] as ByteArray
                BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            }
            else -> Log.e(logTag, "command $command not exist")
        }
    }

    /** Adds the image scaled to "width" dots (or width), aligned by "alignment" (Center). */
    private fun appendBitmap(builder: ICommandBuilder, command: Map<String, Any?>, width: Int, bitmap: () -> Bitmap) {
        // The bitmap is built inside this try, so anything that throws while loading or appending
        // drops only the image, and the rest of the document still prints.
        try {
            builder.appendBitmapWithAlignment(
                bitmap(),
                true,
                command["width"] as Int? ?: width,
                true,
                enumOf(command["alignment"], AlignmentPosition.Center)
            )
        } catch (e: Exception) {
            Log.e(logTag, "appendbitmap failed", e)
        }
    }
}

/** The StarIO enum constant named by value; a missing or unknown name gives default. */
private inline fun <reified T : Enum<T>> enumOf(value: Any?, default: T): T =
    enumValues<T>().firstOrNull { it.name == value?.toString() } ?: default

/** The "type" values and StarIO's port name prefixes; any other type is LAN. */
private val portPrefixes = mapOf("LAN" to "TCP:", "Bluetooth" to "BT:", "USB" to "USB:")

/**
 * The reply for a status. success is is_success; error_message names the last matching fault
 * through getErrorMessage, or is empty.
 */
fun buildPrinterStatus(status: StarPrinterStatus, success: Boolean): MutableMap<String, Any?> {
    // Later checks overwrite earlier ones, so the last fault in this order wins. For example, a
    // cover open with paper empty gives err_receipt_end, and unrecoverableError beats all.
    // Near-empty paper never sets a message.
    var error = ""
    if (status.offline) error = getErrorMessage("err_offline")
    if (status.coverOpen) error = getErrorMessage("err_cover_open")
    if (status.receiptPaperEmpty) error = getErrorMessage("err_receipt_end")
    if (status.cutterError) error = getErrorMessage("err_autocutter")
    if (status.overTemp) error = getErrorMessage("err_overheat")
    if (status.unrecoverableError) error = getErrorMessage("err_unrecover")
    return mutableMapOf(
        "is_success" to success,
        "error_message" to error,
        "offline" to status.offline,
        "coverOpen" to status.coverOpen,
        "cutterError" to status.cutterError,
        "overTemp" to status.overTemp,
        "receiptPaperEmpty" to status.receiptPaperEmpty,
        "receiptPaperNearEmpty" to (status.receiptPaperNearEmptyInner || status.receiptPaperNearEmptyOuter)
    )
}
