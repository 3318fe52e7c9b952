/*
 * Converts the string options used for printing (encoding name, font style, alignment, barcode
 * symbology and sizes) into charsets, numbers and symbology names, and turns an integer printer
 * status code into a result map. Each converter matches exact, case-sensitive strings and returns
 * a fixed default for unknown input instead of throwing. buildPrinterStatus calls
 * printerStatusError, which picks a text and passes it to the common getErrorMessage. None of the
 * functions hold state.
 */
package be.dalravia.flutter_easy_printer.manufacturers.vivawallet

import android.util.Log
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException

/**
 * The two fallbacks differ. A listed name whose charset the runtime lacks becomes UTF-8, while an
 * unlisted name becomes US-ASCII, so "utf-8" in lower case gives US-ASCII.
 */
fun getEncoding(encoding: String): Charset {
    Log.d("FLUTTER EASY PRINTER", "ENCODING: $encoding")
    return when (encoding) {
        "US-ASCII" -> Charset.forName("US-ASCII")
        "Shift-JIS" -> try {
            // Japanese
            Charset.forName("Shift-JIS")
        } catch (uce: UnsupportedCharsetException) {
            // Not supported, fall back to UTF-8
            Charset.forName("UTF-8")
        }
        "UTF-8" -> Charset.forName("UTF-8")
        "UTF-16" -> try {
            Charset.forName("UTF-16")
        } catch (uce: UnsupportedCharsetException) {
            // Not supported, fall back to UTF-8
            Charset.forName("UTF-8")
        }
        "Windows-1251" -> try {
            // Russian
            Charset.forName("Windows-1251")
        } catch (uce: UnsupportedCharsetException) {
            // Not supported, fall back to UTF-8
            Charset.forName("UTF-8")
        }
        "Windows-1252" -> try {
            // Western European languages
            Charset.forName("Windows-1252")
        } catch (uce: UnsupportedCharsetException) {
            // Not supported, fall back to UTF-8
            Charset.forName("UTF-8")
        }
        "ISO-8859-1" -> try {
            // Latin-1
            Charset.forName("ISO-8859-1")
        } catch (uce: UnsupportedCharsetException) {
            // Not supported, fall back to UTF-8
            Charset.forName("UTF-8")
        }
        "Big5" -> try {
            // Traditional Chinese
            Charset.forName("Big5")
        } catch (uce: UnsupportedCharsetException) {
            // Not supported, fall back to UTF-8
            Charset.forName("UTF-8")
        }
        "GB2312" -> try {
            // Simplified Chinese
            Charset.forName("GB2312")
        } catch (uce: UnsupportedCharsetException) {
            // Not supported, fall back to UTF-8
            Charset.forName("UTF-8")
        }
        else ->
            Charset.forName("US-ASCII")
    }

}

/**
 * Null and unknown styles get the same value as "A".
 */
fun getFontStyle(fontStyle: String?): Byte {
    return when (fontStyle) {
        "A" -> 24
        "B" -> 16
        else -> 24
    }
}

/**
 * Returns 0, 1 or 2, and any other input, including lower-case "left", gives 0.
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
 * Writes into the caller's map and returns that same map. The four hardware flags are always
 * false, so only statusInfo sets the rest: -1 gives is_success false, error_status "-1" and
 * receiptPaperEmpty true.
 */
fun buildPrinterStatus(resp: MutableMap<String, Any>, statusInfo: Int): MutableMap<String, Any> {
    resp["offline"] = false
    resp["coverOpen"] = false
    resp["cutterError"] = false
    resp["waitOnline"] = false
    resp["is_success"] = (statusInfo == 0)
    resp["error_status"] = statusInfo.toString()
    resp["error_message"] = printerStatusError(statusInfo)
    resp["receiptPaperEmpty"] = (statusInfo == -1)
    return resp
}


fun printerStatusError(status: Int): String {

    var desc = ""
    // Several codes share a text: 8 and 9, pairs such as 1001 and -1001, and the six codes from
    // -1012 through -1007.
    when (status) {
        0 -> desc = "Success"
        8, 9 -> desc = "Instruction reply disorder"
        -2 -> desc = "err_head"
        -3 -> desc = "err_voltage_to_low"
        -1 -> desc = "warn_receipt_near_end"
        in -1012..-1007 -> desc = "Print times exceeds limit"
        -1023 -> desc = "Status error"
        1001, -1001 -> desc = "Send Fail"
        1002, -1002 -> desc = "Recieve Timeout"
        -1016, -1000, -1004, -1003, -1017, -1018, -1019, -1020 -> desc =
            "Print timeout"
        -1021, -1015, -1014 -> desc = "err_receipt_end"
        -1022 -> desc = "err_head"
    }

    // The chosen text is passed through the common getErrorMessage rather than returned directly.
    return be.dalravia.flutter_easy_printer.common.getErrorMessage(desc)
}

/**
 * Unknown names fall back to "CODE_128", the same result as "Code128".
 */
fun getBarcodeSymbology(barcodeSymbology: String): String {
    return when (barcodeSymbology) {
        "Code128" -> "CODE_128"
        "Code93" -> "CODE_93"
        "JAN13" -> "EAN_13"
        "Code39" -> "CODE_39"
        "PDF417" -> "PDF_417"
        "QrCode" -> "QR_CODE"
        "NW7" -> "NW7"
        "JAN8" -> "EAN_8"
        "UPCA" -> "UPCA"
        "UPCE" -> "UPCE"
        "ITF" -> "ITF"
        else -> "CODE_128"
    }
}


/**
 * Every mode and any other input give 380.
 */
fun getBarcodeWidth(barcodeWidth: String): Int {
    return when (barcodeWidth) {
        "Mode1" -> 380
        "Mode2" -> 380
        "Mode3" -> 380
        "Mode4" -> 380
        "Mode5" -> 380
        "Mode6" -> 380
        "Mode7" -> 380
        "Mode8" -> 380
        "Mode9" -> 380
        else -> 380
    }
}


/**
 * Widths grow from 200 for "Mode1" to 380 from "Mode4" on, and unknown input gives 300, the same
 * as "Mode3".
 */
fun getQrcodeWidth(qrcodeWidth: String): Int {
    return when (qrcodeWidth) {
        "Mode1" -> 200
        "Mode2" -> 250
        "Mode3" -> 300
        "Mode4" -> 380
        "Mode5" -> 380
        "Mode6" -> 380
        "Mode7" -> 380
        "Mode8" -> 380
        "Mode9" -> 380
        else -> 300
    }

}
