/*
 * Stateless helpers shared by the backends. They decode base64 images, render text into a white
 * bitmap, map status keys to readable English messages, and turn strings sent from Dart into a
 * Charset or an AlignmentPosition. The last two fall back to a default when the input doesn't
 * match.
 */
package be.dalravia.flutter_easy_printer.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Base64
import android.util.Log
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException

fun convertBase64toBitmap(base64Str: String): Bitmap
{
    // Base64.decode throws IllegalArgumentException when the input is not valid base64.
    val decodedBytes = Base64.decode(base64Str, Base64.DEFAULT)

    return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
}


/**
 * Wraps the text onto lines no wider than printWidth pixels, so the bitmap width equals printWidth
 * and its height grows with the number of wrapped lines. For example, text twice as wide as
 * printWidth gives roughly two lines of height.
 */
fun createBitmapFromText(printText: String, textSize: Float, printWidth: Int, typeface: Typeface): Bitmap {
    val paint = Paint()
    paint.textSize = textSize
    paint.typeface = typeface

    val bounds = Rect()
    paint.getTextBounds(printText, 0, printText.length, bounds)

    val textPaint = TextPaint(paint)
    // Line spacing multiplier 1 and extra spacing 0 keep the font's natural line height, and
    // includepad false drops the extra top and bottom padding.
    val staticLayout = StaticLayout(printText, textPaint, printWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0.0f, false)

    val bitmap = Bitmap.createBitmap(staticLayout.width, staticLayout.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // An ARGB_8888 bitmap starts transparent, so it is filled white before the black text is
    // drawn.
    canvas.drawColor(Color.WHITE)

    canvas.translate(0f, 0f)
    staticLayout.draw(canvas)

    return bitmap
}

/**
 * Known keys map to fixed English text, and an empty key gives a generic unknown-error message.
 * Any other key is returned unchanged, so free text passes straight through. With withNewLine
 * true, "err_paper_jam" yields "Paper Jam\n", so several results can be joined line by line.
 */
fun getErrorMessage(errorKey: String, withNewLine: Boolean = true): String
{
    var errorMessage: String;
    when (errorKey) {
        "err_overheat" -> errorMessage = "Please wait until error LED of the printer turns off. "
        "err_printer_pause" -> errorMessage = "Printer is paused"
        "err_cover_open" -> errorMessage = "Please close roll paper cover."
        "err_autocutter" -> errorMessage = "Please remove jammed paper and close roll paper cover.\nRemove any jammed paper or foreign substances in the printer, and then turn the printer off and turn the printer on again."
        "err_need_recover" -> errorMessage = "Then, If the printer doesn't recover from error, please cycle the power switch."
        "err_wrong_paper" -> errorMessage = "Please set correct roll paper."
        "err_receipt_end" -> errorMessage = "Please check roll paper."
        "warn_receipt_near_end" -> errorMessage = "Roll paper is nearly end."
        "err_battery_real_end" -> errorMessage = "Please connect AC adapter or change the battery.\nBattery of printer is almost empty."
        "err_unrecover" -> errorMessage = "Please cycle the power switch of the printer.\nIf same errors occurred even power cycled, the printer may out of orde"
        "err_head" -> errorMessage = "Print head of printer is hot."
        "err_motor" -> errorMessage = "Motor Driver IC of printer is hot."
        "err_battery" -> errorMessage = "Battery of printer is hot."
        "warn_battery_near_end" -> errorMessage = "Battery level of printer is low."
        "err_paper_jam" -> errorMessage = "Paper Jam"
        "err_ribbon_empty" -> errorMessage = "Ribbon Empty, please open head cover and check the ribbon or change it."
        "err_ribbon_jam" -> errorMessage = "Ribbon Jam, please open head cover and check the ribbon or change it."
        "err_paper_feed" -> errorMessage = "Please release a paper feed switch."
        "err_voltage_to_low" -> errorMessage = "Voltage is to low"
        "warn_cutting" -> errorMessage = "Cutter is busy. Please wait a moment"
        "warn_waiting_take_label" -> errorMessage = "Waiting to Take Label"
        "err_offline" -> errorMessage = "Printer is offline"
        "err_no_response" -> errorMessage = "Please check the connection of the printer and the mobile terminal.\nConnection get lost."
        "" -> errorMessage = "Unknown error. Please check the power and communication status of the printer."
        else -> errorMessage = errorKey;
    }

    return if (withNewLine) errorMessage + "\n" else errorMessage
}

/**
 * Matching is exact and case-sensitive: any name not listed, even a valid one such as
 * "windows-1252" or "UTF-16LE", resolves to US-ASCII.
 */
fun getEncoding(encoding: String): Charset
{
    Log.d("FLUTTER EASY PRINTER", "ENCODING: $encoding")

    // If this runtime lacks a listed charset, UnsupportedCharsetException is caught and UTF-8 is
    // used instead.
    val encodingUsed = try {
        when (encoding) {
            "US-ASCII" -> Charset.forName("US-ASCII")
            "ISO-8859-1" -> Charset.forName("ISO-8859-1")
            "UTF-8" -> Charset.forName("UTF-8")
            "UTF-16" -> Charset.forName("UTF-16")
            "Windows-1251" -> Charset.forName("Windows-1251")
            "Windows-1252" -> Charset.forName("Windows-1252")
            "Shift-JIS" -> Charset.forName("Shift-JIS")
            "Big5" -> Charset.forName("Big5")
            "GB2312" -> Charset.forName("GB2312")
            else -> Charset.forName("US-ASCII")
        }
    } catch (e: UnsupportedCharsetException) {
        Charset.forName("UTF-8")
    }
    return encodingUsed
}


/**
 * Exact, case-sensitive match, so "center" or an empty string yields Left.
 */
fun alignmentFromString(alignmentString: String) : AlignmentPosition {
    return when (alignmentString) {
        "Left" -> AlignmentPosition.Left
        "Center" -> AlignmentPosition.Center
        "Right" -> AlignmentPosition.Right
        else -> {
            AlignmentPosition.Left
        }
    }
}
