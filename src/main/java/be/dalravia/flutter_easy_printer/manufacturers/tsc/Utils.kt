/*
 * Helpers for driving a TSC label printer over Wi-Fi. They turn the printer's status text into
 * error messages and a flag map, and map caller-facing font, barcode and width options to printer
 * values. They also estimate the pixel width of text, barcodes and QR codes, and turn an estimated
 * width plus an alignment into a starting X coordinate or a full TSPL TEXT command. A typical
 * path: get a width from getTextWidth, getBarcodesWidth or getQrcodeWidth, then pass it with the
 * label width to the matching position function. No state is shared; every lookup table is a local
 * map rebuilt on each call.
 */
package be.dalravia.flutter_easy_printer.manufacturers.tsc

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log

import be.dalravia.flutter_easy_printer.common.AlignmentPosition
import be.dalravia.flutter_easy_printer.common.getErrorMessage

import com.example.tscdll.TscWifiActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

import java.util.Hashtable

/**
 * Matching is exact and case-sensitive. A null status, "Ready", or any text not listed leaves the
 * result as the empty string. "Paper Empty" resolves to a warning key, while "No Paper" resolves
 * to an error key.
 */
fun printerStatusError(status: String?) : String {
    var error = ""
    when(status) {
        "Paper Jam" -> error = getErrorMessage("err_paper_jam")
        "Printing Batch" -> error = getErrorMessage("warn_printing_batch")
        "Cutting" -> error = getErrorMessage("warn_cutting")
        "Paper Empty" -> error = getErrorMessage("warn_receipt_near_end")
        "Waiting to Take Label" -> error = getErrorMessage("warn_waiting_take_label")
        "Ribbon Empty" -> error = getErrorMessage("err_ribbon_empty")
        "No Paper" -> error = getErrorMessage("err_receipt_end")
        "Ribbon Jam" -> error = getErrorMessage("err_ribbon_jam")
        "-1" -> error = getErrorMessage("err_offline")
        "Pause" -> error = getErrorMessage("err_printer_pause")
        "Waiting to Press Print Key" -> error = getErrorMessage("err_need_recover")
        "Head Open" -> error = getErrorMessage("err_cover_open")
    }
    return error
}

/**
 * Fills the caller's map in place and returns that same map. Each flag is a strict string
 * comparison, so only "Ready" makes is_success true. A null status gives all flags false and an
 * empty error_message. "Paper Empty" sets no flag but still yields a message through
 * printerStatusError.
 */
fun buildPrinterStatus(resp: MutableMap<String, Any?>, mPrinter: TscWifiActivity, status: String? = null): MutableMap<String, Any?> {
    resp["offline"] = status == "-1"
    resp["is_success"] = status == "Ready"
    resp["error_status"] = status
    resp["error_message"] = printerStatusError(status)
    resp["coverOpen"] = status == "Head Open"
    resp["cutterError"] = status == "Cutting"
    resp["receiptPaperEmpty"] = status == "No Paper"
    resp["waitOnline"] = status == "Waiting to Take Label"
    resp["paperJam"] = status == "Paper Jam"
    return resp
}

/**
 * Styles A, B and C map to 3, 2 and 1. Any other style, including an empty string, falls back to
 * 3, the same as A.
 */
fun getFontStyle(fontStyle: String): Int {
    var newFontStyle = 3
    when(fontStyle){
        "A" -> newFontStyle = 3
        "B" -> newFontStyle  = 2
        "C" -> newFontStyle  = 1
    }
    return newFontStyle
}

/**
 * The base height per style is multiplied by multipleHeight. For example, style B with multiplier
 * 2 gives 13 * 2 = 26. An unknown style uses the base of 15.
 */
fun getFontHeight(fontStyle: String, multipleHeight: Int): Int {
    var height = 15 * multipleHeight
    when(fontStyle){
        "A" -> height = 15 * multipleHeight
        "B" -> height = 13 * multipleHeight
        "C" -> height = 8 * multipleHeight
    }
    return height
}

fun getFontSize(fontStyle: String, multipleHeight: Int, multipleWidth: Int): Int {
    // Height wins whenever it is above 1; otherwise width is used if above 1, else 1. For example,
    // height 1 and width 3 gives multiple 3, so style C yields 8 * 3 = 24. Height 2 and width 3
    // gives 2, ignoring width. Zero or negative values fall through to width or 1.
    var multiple = if(multipleHeight <= 1){
        if(multipleWidth > 1) multipleWidth
        else 1
    }else multipleHeight
    var fontSize = 15 * multiple
    when(fontStyle){
        "A" -> {fontSize = 15 * multiple }
        "B" -> {fontSize = 13 * multiple }
        "C" -> {fontSize = 8 * multiple }
    }
    return fontSize
}

/**
 * Same table as getFontSize with a multiple of 1, so the result equals getFontSize(style, 1, 1).
 */
fun getFontBaseSize(fontStyle: String): Int {
    var fontSize = 15
    when(fontStyle){
        "A" -> {fontSize = 15 }
        "B" -> {fontSize = 13 }
        "C" -> {fontSize = 8 }
    }
    return fontSize
}

/**
 * Caller-facing names become printer symbology codes; JAN8 and JAN13 become EAN8 and EAN13, and
 * ITF becomes ITF14. Unknown names produce "128".
 */
fun getBarcodeSymbology(barcodeSymbology: String): String {
    var newBarcodeSymbology = "128"
    when(barcodeSymbology){
        "Code39" -> newBarcodeSymbology = "39"
        "Code128" -> newBarcodeSymbology = "128"
        "Codabar" -> newBarcodeSymbology = "CODA"
        "JAN8" -> newBarcodeSymbology = "EAN8"
        "JAN13" -> newBarcodeSymbology = "EAN13"
        "Code93" -> newBarcodeSymbology = "93"
        "ITF" -> newBarcodeSymbology = "ITF14"
        "UPCA" -> newBarcodeSymbology = "UPCA"
        "UPCE" -> newBarcodeSymbology = "UPCE"
        "NW7" -> newBarcodeSymbology = "NW7"
    }
    return newBarcodeSymbology
}

/**
 * Mode1 to Mode6 map to their own number, Mode7 to Mode9 all give 6, and anything else gives 3.
 */
fun getBarcodeWidth(barcodeWidth: String): Int {
    var width = 3
    when(barcodeWidth){
        "Mode1" -> width = 1
        "Mode2" -> width = 2
        "Mode3" -> width = 3
        "Mode4" -> width = 4
        "Mode5" -> width = 5
        "Mode6" -> width = 6
        "Mode7" -> width = 6
        "Mode8" -> width = 6
        "Mode9" -> width = 6
    }
    return width
}

/**
 * labelWidth is in millimetres and x is only a right-side margin. Integer multiplication happens
 * before the floating division. For example, 50 mm at 203 dpi is 10150 / 25.4 = 399.6, truncated
 * to 399 px. Double quotes in the text are written as \["] so they do not end the quoted string in
 * the command.
 */
fun generateTextCommand(
    text: String,
    alignment: AlignmentPosition,
    labelWidth: Int,
    fontName: String,
    x: Int,
    y: Int,
    scaleX: Int,
    scaleY: Int,
    dpi: Int = 203
): String {
    // Trim leading and trailing spaces from the input text
    val trimmedText = text.trim()

    // Convert label width to pixels (dpi defaults to 203)
    val labelWidthInPx = (labelWidth * dpi / 25.4).toInt() // Conversion from mm to px

    // Calculate the estimated text width
    val textWidth = getTextWidth(trimmedText, fontName, scaleX)

    Log.d("logTag", "textWidthInPx: $labelWidthInPx / $textWidth")

    // Calculate the X position based on alignment; the x offset only applies to right alignment
    var xPosition = when (alignment) {
        AlignmentPosition.Left -> 0
        // Integer division truncates. For example, text "ABC" in font "2" at scaleX 1 is 39 px
        // wide, so centring on 399 px gives (399 - 39) / 2 = 180. Right alignment with x = 10
        // gives 399 - 39 - 10 = 350.
        AlignmentPosition.Center -> (labelWidthInPx - textWidth) / 2
        AlignmentPosition.Right -> labelWidthInPx - textWidth - x
    }

    // Ensure xPosition is within label bounds
    xPosition = if (xPosition < 0) 0 else xPosition

    Log.d("logTag", "TEXT $xPosition,$y,\"$fontName\",0,$scaleX,$scaleY,\"$trimmedText\"\r\n")

    // Generate the TSPL TEXT command
    return "TEXT $xPosition,$y,\"$fontName\",0,$scaleX,$scaleY,\"${trimmedText.replace("\"", "\\[\"]")}\"\r\n"
}

// Function to estimate the width of the text based on the font and its size
fun getTextWidth(text: String, fontType: String, scaleX: Int): Int {

    // Only font names "1", "2" and "3" are known; any other name uses 15 px. For example, "Hello"
    // in font "1" at scaleX 2 estimates 5 * 10 * 2 = 100 px. Length counts UTF-16 chars, not
    // rendered glyphs.
    val fontWidths = mapOf(
        "1" to 10, // Font 1 makes each character around 10px wide
        "2" to 13, // Font 2 makes each character around 13px wide
        "3" to 15, // Font 3 makes each character around 15px wide
    )

    // Width of the text = (number of characters) * (width per character) * scaleX
    return text.length * (fontWidths[fontType] ?: 15) * scaleX
}

// Function to estimate the height of the text based on the font and its size
fun getTextHeight(fontType: String, scaleY: Int): Int {
    // Define heights for common fonts (in pixels)
    val fontHeights = mapOf(
        "1" to 10, // Font 1 makes each character around 10px high
        "2" to 13, // Font 2 makes each character around 13px high
        "3" to 15, // Font 3 makes each character around 15px high
    )

    // Height of the text = (height per character) * scaleY
    return (fontHeights[fontType] ?: 15) * scaleY
}

/**
 * Sums a fixed width per character; characters missing from the table, such as non-ASCII letters,
 * add 0. No start, stop or check symbol is added. For example, "A1 " gives 13 + 13 + 11 = 37, and
 * an empty string gives 0.
 */
fun calculLargeurCode128(contenu: String): Int {
    val peWidthMap = mapOf(
        ' ' to 11, '!' to 11, '"' to 13, '#' to 13, '$' to 13, '%' to 13, '&' to 13,
        '\'' to 11, '(' to 13, ')' to 13, '*' to 13, '+' to 13, ',' to 11, '-' to 13,
        '.' to 13, '/' to 13, '0' to 13, '1' to 13, '2' to 13, '3' to 13, '4' to 13,
        '5' to 13, '6' to 13, '7' to 13, '8' to 13, '9' to 13, ':' to 11, ';' to 13,
        '<' to 13, '=' to 13, '>' to 13, '?' to 13, '@' to 13, 'A' to 13, 'B' to 13,
        'C' to 13, 'D' to 13, 'E' to 13, 'F' to 13, 'G' to 13, 'H' to 13, 'I' to 13,
        'J' to 13, 'K' to 13, 'L' to 13, 'M' to 13, 'N' to 13, 'O' to 13, 'P' to 13,
        'Q' to 13, 'R' to 13, 'S' to 13, 'T' to 13, 'U' to 13, 'V' to 13, 'W' to 13,
        'X' to 13, 'Y' to 13, 'Z' to 13, '[' to 13, '\\' to 13, ']' to 13, '^' to 13,
        '_' to 13, '`' to 13, 'a' to 13, 'b' to 13, 'c' to 13, 'd' to 13, 'e' to 13,
        'f' to 13, 'g' to 13, 'h' to 13, 'i' to 13, 'j' to 13, 'k' to 13, 'l' to 13,
        'm' to 13, 'n' to 13, 'o' to 13, 'p' to 13, 'q' to 13, 'r' to 13, 's' to 13,
        't' to 13, 'u' to 13, 'v' to 13, 'w' to 13, 'x' to 13, 'y' to 13, 'z' to 13
    )

    var widthTotal = 0
    for ((index, char) in contenu.withIndex()) {
        widthTotal += peWidthMap[char] ?: 0
    }
    return widthTotal
}

/**
 * Only uppercase letters, digits and the listed symbols count, at 13 each; lowercase letters add
 * 0. For example, "AB-" gives 39.
 */
fun calculLargeurCode39(contenu: String): Int {
    val peWidthMap = mapOf(
        '0' to 13, '1' to 13, '2' to 13, '3' to 13, '4' to 13,
        '5' to 13, '6' to 13, '7' to 13, '8' to 13, '9' to 13,
        'A' to 13, 'B' to 13, 'C' to 13, 'D' to 13, 'E' to 13,
        'F' to 13, 'G' to 13, 'H' to 13, 'I' to 13, 'J' to 13,
        'K' to 13, 'L' to 13, 'M' to 13, 'N' to 13, 'O' to 13,
        'P' to 13, 'Q' to 13, 'R' to 13, 'S' to 13, 'T' to 13,
        'U' to 13, 'V' to 13, 'W' to 13, 'X' to 13, 'Y' to 13,
        'Z' to 13, '-' to 13, '.' to 13, ' ' to 13, '$' to 13,
        '/' to 13, '+' to 13, '%' to 13, '*' to 13
    )

    var widthTotal = 0
    for ((index, char) in contenu.withIndex()) {
        widthTotal += peWidthMap[char] ?: 0
    }
    return widthTotal
}

/**
 * Reads indexes 0 to 6 only, so input shorter than 7 chars throws StringIndexOutOfBoundsException,
 * and characters after index 6 are not read. Seven digits give 3 + 7 * 7 + 3 = 55.
 */
fun calculLargeurEAN8(contenu: String): Int {
    val peWidthMap = mapOf(
        '0' to 7, '1' to 7, '2' to 7, '3' to 7, '4' to 7,
        '5' to 7, '6' to 7, '7' to 7, '8' to 7, '9' to 7
    )

    val marginLeft = 3
    val marginRight = 3

    var widthTotal = marginLeft
    for (i in 0 until 7) {
        widthTotal += peWidthMap[contenu[i]] ?: 0
    }
    widthTotal += marginRight

    return widthTotal
}

/**
 * Adds a 10 left margin, indexes 0 to 5, a 10 centre gap, indexes 7 to 12, and a 10 right margin;
 * index 6 is not counted. Input must have at least 13 chars or indexing throws. Thirteen digits
 * give 10 + 144 + 10 + 144 + 10 = 318. Each running total is logged under tag PRT.
 */
fun calculLargeurEAN13(contenu: String): Int {
    val peWidthMap = mapOf(
        '0' to 24, '1' to 24, '2' to 24, '3' to 24, '4' to 24,
        '5' to 24, '6' to 24, '7' to 24, '8' to 24, '9' to 24
    )
    val marginLeft = 10
    val marginRight = 10
    val marginCenter = 10
    var widthTotal = marginLeft
    Log.d("PRT", "---> ${widthTotal}")
    for (i in 0 until 6) {
        widthTotal += peWidthMap[contenu[i]] ?: 0
        Log.d("PRT", "---> ${widthTotal}")
    }
    widthTotal += marginCenter
    Log.d("PRT", "---> ${widthTotal}")
    for (i in 7 until 13) {
        widthTotal += peWidthMap[contenu[i]] ?: 0
        Log.d("PRT", "---> ${widthTotal}")
    }
    widthTotal += marginRight
    Log.d("PRT", "---> ${widthTotal}")
    return widthTotal
}

/**
 * Every listed character counts 9 and lowercase letters add 0. For example, "AB12" gives 36.
 */
fun calculLargeurCode93(contenu: String): Int {
    val peWidthMap = mapOf(
        '0' to 9, '1' to 9, '2' to 9, '3' to 9, '4' to 9,
        '5' to 9, '6' to 9, '7' to 9, '8' to 9, '9' to 9,
        'A' to 9, 'B' to 9, 'C' to 9, 'D' to 9, 'E' to 9,
        'F' to 9, 'G' to 9, 'H' to 9, 'I' to 9, 'J' to 9,
        'K' to 9, 'L' to 9, 'M' to 9, 'N' to 9, 'O' to 9,
        'P' to 9, 'Q' to 9, 'R' to 9, 'S' to 9, 'T' to 9,
        'U' to 9, 'V' to 9, 'W' to 9, 'X' to 9, 'Y' to 9,
        'Z' to 9, '-' to 9, '.' to 9, ' ' to 9, '$' to 9,
        '/' to 9, '+' to 9, '%' to 9, '!' to 9, '&' to 9,
        '(' to 9, ')' to 9, '*' to 9, '@' to 9, '\'' to 9, '#' to 9, '^' to 9
    )

    var widthTotal = 0
    for ((index, char) in contenu.withIndex()) {
        widthTotal += peWidthMap[char] ?: 0
    }
    return widthTotal
}

/**
 * Reads indexes 0 to 11 in two halves, so input needs at least 12 chars. '0' counts 7 and other
 * digits 11. For example, "012345678905" has two zeros and ten other digits, so 3 + 14 + 110 + 3 =
 * 130.
 */
fun calculLargeurUPCA(contenu: String): Int {
    val peWidthMap = mapOf(
        '0' to 7, '1' to 11, '2' to 11, '3' to 11, '4' to 11,
        '5' to 11, '6' to 11, '7' to 11, '8' to 11, '9' to 11
    )

    val marginLeft = 3
    val marginRight = 3

    var widthTotal = marginLeft
    for (i in 0 until 6) {
        widthTotal += peWidthMap[contenu[i]] ?: 0
    }
    for (i in 6 until 12) {
        widthTotal += peWidthMap[contenu[i]] ?: 0
    }
    widthTotal += marginRight

    return widthTotal
}

/**
 * Reads indexes 0 to 5 only, so input needs at least 6 chars. For example, "123456" gives 3 + 6 *
 * 9 + 3 = 60.
 */
fun calculLargeurUPCE(contenu: String): Int {
    val peWidthMap = mapOf(
        '0' to 7, '1' to 9, '2' to 9, '3' to 9, '4' to 9,
        '5' to 9, '6' to 9, '7' to 9, '8' to 9, '9' to 9
    )

    val marginLeft = 3
    val marginRight = 3

    var widthTotal = marginLeft
    for (i in 0 until 6) {
        widthTotal += peWidthMap[contenu[i]] ?: 0
    }
    widthTotal += marginRight

    return widthTotal
}

/**
 * Start and stop letters A to D count like any other character, at 7 each. For example, "A123B"
 * gives 35.
 */
fun calculLargeurCodabar(contenu: String): Int {
    val peWidthMap = mapOf(
        '0' to 7, '1' to 7, '2' to 7, '3' to 7, '4' to 7,
        '5' to 7, '6' to 7, '7' to 7, '8' to 7, '9' to 7,
        '-' to 7, '$' to 7, ':' to 7, '/' to 7, '.' to 7,
        '+' to 7, 'A' to 7, 'B' to 7, 'C' to 7, 'D' to 7
    )

    var widthTotal = 0
    for ((index, char) in contenu.withIndex()) {
        widthTotal += peWidthMap[char] ?: 0
    }
    return widthTotal
}

/**
 * Each character adds its table width (0 if not a digit) plus 3 at even indexes or 1 at odd ones,
 * and then 3 is added at the end. For example, "1234" gives 36 + 8 + 3 = 47.
 */
fun calculLargeurITF14(contenu: String): Int {
    val peWidthMap = mapOf(
        '0' to 9, '1' to 9, '2' to 9, '3' to 9, '4' to 9,
        '5' to 9, '6' to 9, '7' to 9, '8' to 9, '9' to 9
    )
    var widthTotal = 0
    for ((index, char) in contenu.withIndex()) {
        widthTotal += peWidthMap[char] ?: 0
        widthTotal += if (index % 2 == 0) {
            3
        } else {
            1
        }
    }
    widthTotal += 3
    return widthTotal
}

/**
 * Same table and summing as calculLargeurCodabar, so both give equal results for equal input.
 */
fun calculLargeurNW7(code: String): Int {
    val peWidthMap = mapOf(
        '0' to 7, '1' to 7, '2' to 7, '3' to 7, '4' to 7,
        '5' to 7, '6' to 7, '7' to 7, '8' to 7, '9' to 7,
        '-' to 7, '$' to 7, ':' to 7, '/' to 7, '.' to 7,
        '+' to 7, 'A' to 7, 'B' to 7, 'C' to 7, 'D' to 7
    )
    var widthTotal = 0
    for ((index, char) in code.withIndex()) {
        widthTotal += peWidthMap[char] ?: 0
    }
    return widthTotal
}


// Function to estimate the width of the barcode
fun getBarcodesWidth(contenu: String, barcodeSymbology: String): Int {

    // Keys are the caller-facing names, with EAN8 and EAN13 also accepted. Codes returned by
    // getBarcodeSymbology, such as "128" or "ITF14", reach the else branch and are measured as
    // EAN13, which needs at least 13 chars.
    return when(barcodeSymbology){
        "Code39" -> { calculLargeurCode39(contenu) }
        "Code128" -> { calculLargeurCode128(contenu) }
        "EAN8" -> { calculLargeurEAN8(contenu) }
        "JAN8" -> { calculLargeurEAN8(contenu) }
        "EAN13" -> { calculLargeurEAN13(contenu) }
        "JAN13" -> { calculLargeurEAN13(contenu) }
        "Code93" -> { calculLargeurCode93(contenu) }
        "UPCA" -> { calculLargeurUPCA(contenu) }
        "UPCE" -> { calculLargeurUPCE(contenu) }
        "Codabar" -> { calculLargeurCodabar(contenu) }
        "ITF" -> { calculLargeurITF14(contenu) }
        "NW7" -> { calculLargeurNW7(contenu) }
        else -> { calculLargeurEAN13(contenu) }
    }
}

// Function to estimate the x location
fun getBarcodeXPosition(labelWidth: Int, barcodeWidth: Int, alignment: AlignmentPosition): Int {
    // Calculate the X position based on alignment
    return when (alignment) {
        AlignmentPosition.Left -> 0
        // Unlike generateTextCommand, results are not clamped, so a barcode wider than the label
        // gives a negative X. Both widths must be in the same unit. For example, a 400 px label
        // and a 318 px barcode centre at 41.
        AlignmentPosition.Center -> (labelWidth - barcodeWidth) / 2
        AlignmentPosition.Right -> labelWidth - barcodeWidth
    }
}

// Function to estimate the width of the qrCode
fun getQrcodeWidth(qrCodeContent: String, qrCodeSize: Int): Int {
    // ZXing scales the matrix up to the requested size or to the code's own minimum if that is
    // larger, so the result can exceed qrCodeSize. A WriterException is printed and 200 is
    // returned; ZXing's IllegalArgumentException for empty content is not caught.
    try {
        // Configurer les hints pour le QRCode
        val hints = Hashtable<EncodeHintType, Any>()
        // Encoding content as UTF-8 lets non-ASCII text be stored in the code, at the cost of more
        // bytes and possibly a denser symbol.
        hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
        // Définir la taille du QRCode en pixels
        val bitMatrix = QRCodeWriter().encode(qrCodeContent, BarcodeFormat.QR_CODE, qrCodeSize, qrCodeSize, hints )
        // Obtenir la largeur de l'image
        val width = bitMatrix.width
        // Créer une image pour le QRCode
        val qrCodeBitmap = Bitmap.createBitmap(width,
            bitMatrix.height, Bitmap.Config.RGB_565)
        for (x in 0 until width) {
            for (y in 0 until bitMatrix.height) {
                qrCodeBitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        // Obtenir la largeur de l'image ===> equivalente à la taille du qrcode
        return qrCodeBitmap.width
    } catch (e : WriterException) {
        e.printStackTrace()
    }
    // Fallback width, reached only after a WriterException.
    return 200
}

// Function to estimate the x location
fun getQrcodeXPosition(labelWidth: Int, qrcodeWidth: Int, alignment: AlignmentPosition): Int {
    // Calculate the X position based on alignment
    return when (alignment) {
        AlignmentPosition.Left -> 0
        // Same formula as getBarcodeXPosition, with no clamping. For example, label 399 and QR 200
        // give (199) / 2 = 99 when centred, and 199 when right-aligned.
        AlignmentPosition.Center -> (labelWidth - qrcodeWidth) / 2
        AlignmentPosition.Right -> labelWidth - qrcodeWidth
    }
}
