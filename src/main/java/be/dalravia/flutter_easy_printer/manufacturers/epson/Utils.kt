/*
 * Translates the plugin's text, boolean and integer settings into the values the Epson printer SDK
 * takes, and builds raw escape-byte commands for code page and international character selection.
 * It also turns a printer's status report into one error message and a flat map of flags.
 * buildPrinterStatus calls printerStatusError to fill its message. Apart from that, each function
 * stands alone: none keeps shared state, and they can be called in any order. Most lookups send an
 * unmatched name to the same value as one of the named cases.
 */
package be.dalravia.flutter_easy_printer.manufacturers.epson

import android.util.Log
import be.dalravia.flutter_easy_printer.common.getErrorMessage
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.starmicronics.starioextension.ICommandBuilder

/**
 * Picks one message from the printer's status. The checks run in a fixed order and each match
 * overwrites the one before, so the last match wins. For example, if the cover is open and paper
 * is 2, the result is the receipt-end message. A battery level of 0 overrides everything.
 */
fun printerStatusError(mPrinter: Printer?): String {
    if (mPrinter == null) return getErrorMessage("")

    // This stays empty when no check matches. That includes a null status, because every safe-call
    // comparison against null is false.
    var status = ""
    val printerStatus: PrinterStatusInfo? = mPrinter.status

    if (printerStatus?.online == Printer.FALSE) status = getErrorMessage("err_offline")

    if (printerStatus?.connection == Printer.FALSE) status = getErrorMessage("err_no_response")

    if (printerStatus?.coverOpen == Printer.TRUE) status = getErrorMessage("err_cover_open")

    if (printerStatus?.paper == 2) status = getErrorMessage("err_receipt_end")

    if (printerStatus?.paperFeed == Printer.TRUE || printerStatus?.panelSwitch == Printer.TRUE)
        status = getErrorMessage("err_paper_feed")

    if (printerStatus?.errorStatus == 3) status = getErrorMessage("err_unrecover")

    // Both error codes 1 and 2 give the same text: two messages joined with no separator.
    if (printerStatus?.errorStatus == 1 || printerStatus?.errorStatus == 2) {
        status = getErrorMessage("err_autocutter") + getErrorMessage("err_need_recover")
    }

    // The smart cast after the errorStatus == 4 test lets these lines read printerStatus without
    // safe calls. An autoRecoverError outside 0..3 leaves the earlier message unchanged.
    if (printerStatus?.errorStatus == 4) {
        if (printerStatus.autoRecoverError == 0) status = getErrorMessage("err_head")
        if (printerStatus.autoRecoverError == 1) status = getErrorMessage("err_motor")
        if (printerStatus.autoRecoverError == 2) status = getErrorMessage("err_battery")
        if (printerStatus.autoRecoverError == 3) status = getErrorMessage("err_wrong_paper")
    }

    if (printerStatus?.batteryLevel == 0) status = getErrorMessage("err_battery_real_end")

    return status
}

/**
 * Returns one map of status flags that the caller can pass on as it is. The caller must pass a
 * non-null printer, because !! throws on null, unlike printerStatusError, which accepts null. If
 * the status is null, is_success is false, the numeric entries are null and every boolean entry is
 * false.
 */
fun buildPrinterStatus(mPrinter: Printer?): MutableMap<String, Any?> {
    val printerStatus: PrinterStatusInfo? = mPrinter!!.status

    return mutableMapOf<String, Any?>().apply {
        this["is_success"] = printerStatus?.errorStatus == 0
        this["error_status"] = printerStatus?.errorStatus
        // The message comes from printerStatusError, so the same priority order decides the text
        // even when several flags are true.
        this["error_message"] = printerStatusError(mPrinter)
        // Both connection and offline are true when the printer reports FALSE, so like the other
        // flags they mark a problem.
        this["connection"] = printerStatus?.connection == Printer.FALSE
        this["offline"] = printerStatus?.online == Printer.FALSE
        this["coverOpen"] = printerStatus?.coverOpen == Printer.TRUE
        this["cutterError"] =
            printerStatus?.errorStatus == 1 || printerStatus?.errorStatus == 2
        this["autoRecoverError"] = printerStatus?.errorStatus == 4
        // Paper value 2 sets the empty flag and 1 sets the near-empty flag, so at most one of the
        // two is true.
        this["receiptPaperEmpty"] = printerStatus?.paper == 2
        this["receiptPaperNearEmpty"] = printerStatus?.paper == 1
        this["paperFeed"] = printerStatus?.paperFeed == Printer.TRUE || printerStatus?.panelSwitch == Printer.TRUE
        this["battery"] = printerStatus?.batteryLevel == 0
        this["panelSwitch"] = printerStatus?.panelSwitch == Printer.TRUE
        this["waitOnline"] = printerStatus?.waitOnline == Printer.TRUE
        this["buzzer"] = printerStatus?.buzzer == Printer.TRUE
        this["adapter"] = printerStatus?.adapter == Printer.TRUE
        this["batteryLevel"] = printerStatus?.batteryLevel
    }
}

/**
 * null is treated the same as false.
 */
fun getPrinterTrueFalse(enable: Boolean?): Int {
    return if (enable == true) {
        Printer.TRUE
    } else if (enable == false) {
        Printer.FALSE
    } else {
        Printer.FALSE // by default
    }
}

/**
 * Any value other than Printer.TRUE, including null and unknown integers, gives false.
 */
fun setPrinterTrueFalse(enable: Int?): Boolean {
    return if (enable == Printer.TRUE) {
        true
    } else if (enable == Printer.FALSE) {
        false
    } else {
        false // by default
    }
}

/**
 * Maps a text-encoding name to a printer table number. Big5 and GB2312 share 20, and the UTF and
 * ISO-8859-1 names share one table.
 */
fun getEncodingCmd(encoding: String): ByteArray {
    val code = when (encoding) {
        "Shift-JIS" -> 1
        "Big5" -> 20
        "GB2312" -> 20
        "UTF-8" -> PrinterCodePage.ISO885915
        "UTF-16" -> PrinterCodePage.ISO885915
        "Windows-1251" -> PrinterCodePage.CP1251
        "Windows-1252" -> PrinterCodePage.CP1252
        "ISO-8859-1" -> PrinterCodePage.ISO885915
        else -> PrinterCodePage.CP437
    }
    // ESC 't' followed by the table number, for example "Windows-1252" gives [0x1b, 0x74, 16].
    // Unknown names send table 0.
    return byteArrayOf(0x1b, 0x74, code.toByte())
}

/**
 * Builds the bytes 27, 82, code, which is ESC 'R' followed by a one-byte selector. The selector is
 * the ordinal of the matching enum constant, meaning its position in the enum declaration.
 * Reordering that enum would change the bytes sent.
 */
fun getInternationalCmd(international: String): ByteArray {
    Log.d("FLUTTER EASY PRINTER", "INTERNATIONAL: $international")
    val code = when (international) {
        "USA" -> 0
        "France" -> ICommandBuilder.InternationalType.France.ordinal
        "Germany" -> ICommandBuilder.InternationalType.Germany.ordinal
        "UK" -> ICommandBuilder.InternationalType.UK.ordinal
        "Denmark2" -> ICommandBuilder.InternationalType.Denmark2.ordinal
        "Sweden" -> ICommandBuilder.InternationalType.Sweden.ordinal
        "Italy" -> ICommandBuilder.InternationalType.Italy.ordinal
        "Spain" -> ICommandBuilder.InternationalType.Spain.ordinal
        "Japan" -> ICommandBuilder.InternationalType.Japan.ordinal
        "Norway" -> ICommandBuilder.InternationalType.Norway.ordinal
        "Denmark" -> ICommandBuilder.InternationalType.Denmark.ordinal
        "Spain2" -> ICommandBuilder.InternationalType.Spain2.ordinal
        "LatinAmerica" -> ICommandBuilder.InternationalType.LatinAmerica.ordinal
        "Korea" -> ICommandBuilder.InternationalType.Korea.ordinal
        "Legal" -> ICommandBuilder.InternationalType.Legal.ordinal
        "Ireland" -> ICommandBuilder.InternationalType.Ireland.ordinal
        else ->
            0
    }

    return byteArrayOf(27, 82, code.toByte())
}

/**
 * Any type other than Bluetooth or USB, including an empty string, gives "TCP".
 */
fun getConnectionType(type: String): String {
    return when (type) {
        "Bluetooth" -> "BLE"
        "USB" -> "USB"
        else -> "TCP"
    }
}

/**
 * Several series share one value: TM_M30, TM_M50 and TM_M30II give 1; TM_T90 and TM_T100 give 13;
 * TM_T83 and TM_T83III give 11. Unknown names give 0, the same as TM_M10.
 */
fun getPrinterConstant(series: String): Int {
    return when (series) {
        "TM_M10" -> 0
        "TM_M30" -> 1
        "TM_M50" -> 1
        "TM_P20" -> 2
        "TM_P60" -> 3
        "TM_P80" -> 5
        "TM_T20" -> 6
        "TM_T60" -> 7
        "TM_T70" -> 8
        "TM_T81" -> 9
        "TM_T82" -> 10
        "TM_T83" -> 11
        "TM_T88" -> 12
        "TM_T90" -> 13
        "TM_L90" -> 17
        "TM_H6000" -> 18
        "TM_M30II" -> 1
        "TM_P60II" -> 4
        "TM_T100" -> 13
        "TM_U220" -> 15
        "TM_U330" -> 16
        "TM_T83III" -> 11
        else -> 0 // by default
    }
}

/**
 * Uses the same ESC 't' frame as getEncodingCmd, but takes a code page name directly.
 */
fun getCodePageCmd(codePageType: String): ByteArray {
    Log.d("FLUTTER EASY PRINTER", "CODEPAGE: $codePageType")
    val codePage = when (codePageType) {
        "CP437" -> PrinterCodePage.CP437
        "CP737" -> PrinterCodePage.CP737
        "CP772" -> PrinterCodePage.CP772
        "CP774" -> PrinterCodePage.CP774
        "CP850" -> PrinterCodePage.CP850
        "CP851" -> PrinterCodePage.CP851
        "CP852" -> PrinterCodePage.CP852
        "CP855" -> PrinterCodePage.CP855
        "CP857" -> PrinterCodePage.CP857
        "CP858" -> PrinterCodePage.CP858
        "CP860" -> PrinterCodePage.CP860
        "CP861" -> PrinterCodePage.CP861
        "CP862" -> PrinterCodePage.CP862
        "CP863" -> PrinterCodePage.CP863
        "CP864" -> PrinterCodePage.CP864
        "CP865" -> PrinterCodePage.CP865
        "CP869" -> PrinterCodePage.CP869
        "CP874" -> PrinterCodePage.CP874
        "CP928" -> PrinterCodePage.CP928
        "CP932" -> PrinterCodePage.CP932
        "CP999" -> PrinterCodePage.CP999
        "ISO885915" -> PrinterCodePage.ISO885915
        "ISO88592" -> PrinterCodePage.ISO88592
        "UTF8" -> PrinterCodePage.UTF8
        "CP1001" -> PrinterCodePage.CP1001
        "CP1250" -> PrinterCodePage.CP1250
        "CP1251" -> PrinterCodePage.CP1251
        "CP1252" -> PrinterCodePage.CP1252
        "CP2001" -> PrinterCodePage.CP2001
        "CP3001" -> PrinterCodePage.CP3001
        "CP3002" -> PrinterCodePage.CP3002
        "CP3011" -> PrinterCodePage.CP3011
        "CP3012" -> PrinterCodePage.CP3012
        "CP3021" -> PrinterCodePage.CP3021
        "CP3041" -> PrinterCodePage.CP3041
        "CP3840" -> PrinterCodePage.CP3840
        "CP3841" -> PrinterCodePage.CP3841
        "CP3843" -> PrinterCodePage.CP3843
        "CP3845" -> PrinterCodePage.CP3845
        "CP3846" -> PrinterCodePage.CP3846
        "CP3847" -> PrinterCodePage.CP3847
        "CP3848" -> PrinterCodePage.CP3848
        "Blank" -> PrinterCodePage.Blank
        else -> PrinterCodePage.CP437 // by default
    }
    Log.d("", "appendCodePage $codePage")

    // toByte keeps only the low 8 bits. A value above 127 becomes a negative Byte with the same
    // bit pattern.
    return byteArrayOf(0x1b, 0x74, codePage.toByte())
}

/**
 * Only "B" chooses a different font. Every other string uses FONT_A.
 */
fun getFontStyle(fontStyle: String): Int {
    return when (fontStyle) {
        "A" -> Printer.FONT_A
        "B" -> 1
        else -> Printer.FONT_A // by default
    }
}

/**
 * Full and partial cuts give the same numbers. Only the WithFeed suffix changes the result, from 0
 * to 1, and unknown names also give 1.
 */
fun getCutPaperAction(cutPaperAction: String): Int {
    return when (cutPaperAction) {
        "FullCut" -> 0
        "FullCutWithFeed" -> 1
        "PartialCut" -> 0
        "PartialCutWithFeed" -> 1
        else -> 1 // by default
    }
}

/**
 * Unknown names give 0, the same as Left.
 */
fun getAlignment(alignment: String): Int {
    return when (alignment) {
        "Left" -> 0
        "Center" -> 1
        "Right" -> 2
        else -> 0
    }
}

/**
 * Unknown names give 1, the same as Black.
 */
fun getColor(color: String): Int {
    return when (color) {
        "Black" -> 1
        "Red" -> 2
        "Green" -> 3
        "Blue" -> 4
        else -> 1
    }
}

/**
 * Unlike most lookups here, an unknown name gives -2, a value no named case uses.
 */
fun getPeripheralChannel(peripheralChannel: String): Int {
    return when (peripheralChannel) {
        "No1" -> 0
        "No2" -> 1
        else -> -2
    }
}

/**
 * Each 100 step in the name moves the result by one, from 0 to 4. Unknown names give -2, the same
 * as getPeripheralChannel.
 */
fun getPulseDuration(strTime: String): Int {
    return when (strTime) {
        "PULSE_100" -> 0
        "PULSE_200" -> 1
        "PULSE_300" -> 2
        "PULSE_400" -> 3
        "PULSE_500" -> 4
        else -> -2
    }
}

/**
 * Unknown names give 10, the same as Code128.
 */
fun getBarcodeSymbology(barcodeSymbology: String): Int {
    return when (barcodeSymbology) {
        "UPCA" -> 0
        "UPCE" -> 1
        "JAN13" -> 2
        "JAN8" -> 4
        "Code39" -> 6
        "ITF" -> 7
        "Code93" -> 9
        "Code128" -> 10
        else -> 10 // by default
    }
}

/**
 * Mode5 through Mode9 all give 6, and unknown names give 3, the same as Mode2.
 */
fun getBarcodeWidth(barcodeWidth: String): Int {
    return when (barcodeWidth) {
        "Mode1" -> 2
        "Mode2" -> 3
        "Mode3" -> 4
        "Mode4" -> 5
        "Mode5" -> 6
        "Mode6" -> 6
        "Mode7" -> 6
        "Mode8" -> 6
        "Mode9" -> 6
        else -> 3
    }
}

/**
 * Mode1 and Mode2 both give 2. "Mode3" has no case of its own, so it reaches the default of 3.
 */
fun getQrcodeWidth(qrcodeWidth: String): Int {
    return when (qrcodeWidth) {
        "Mode1" -> 2
        "Mode2" -> 2
        "Mode4" -> 4
        "Mode5" -> 5
        "Mode6" -> 6
        "Mode7" -> 7
        "Mode8" -> 8
        "Mode9" -> 9
        else -> 3 // by default
    }
}

/**
 * Unknown names give 12, the same as "H".
 */
fun getQrcodeLevel(qrcodeLevel: String): Int {
    return when (qrcodeLevel) {
        "L" -> 9
        "M" -> 10
        "Q" -> 11
        "H" -> 12
        else -> 12
    }
}

/**
 * Takes a number, not a name. For example, 0 or 1 give 2, 3 gives 4, and 2 or any other value
 * gives 3.
 */
fun getQrcodeModel(model: Int): Int {
    return when (model) {
        0 -> 2
        1 -> 2
        3 -> 4
        else -> 3
    }
}
