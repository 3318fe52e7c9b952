/*
 * Connects the plugin's EasyPrinter contract to Bixolon printers: Flutter method-channel calls
 * arrive in the override methods, which answer through MethodChannel.Result. Port discovery maps
 * the "type" argument to a port filter and passes it to getPortDiscovery, which runs the Bixolon
 * Bluetooth LE and network searches and logs any search exception instead of stopping. Private
 * helpers render text into a white bitmap with StaticLayout and collect paired Bluetooth devices
 * into bondedDevices as "name (address)" strings, refreshing arrayAdapter when one is set.
 */
package be.dalravia.flutter_easy_printer.manufacturers.bixolon

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.widget.ArrayAdapter

import be.dalravia.flutter_easy_printer.EasyPrinter

import com.bxl.config.util.BXLBluetoothLE
import com.bxl.config.util.BXLNetwork

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.nio.charset.Charset

import jpos.JposException

class BixolonPrinter(private val context: Context, applicationActivity: Activity) : EasyPrinter(context, applicationActivity) {
    private val DEVICE_ADDRESS_START: String = " ("  // 장치 이름과 주소를 연결하는 시작 부분
    private val DEVICE_ADDRESS_END: String = ")"     // 장치 이름과 주소를 연결하는 끝 부분
    private var REQUEST_PERMISSION: Int = 0
    private var encoding: Charset = Charset.forName("UTF-8")
    private var arrayAdapter: ArrayAdapter<CharSequence>? = null
    private var portType: Int = 0
    /**
     * Filled only by setPairedDevices, which clears it first, so repeated calls replace the
     * entries instead of adding duplicates.
     */
    private val bondedDevices: ArrayList<CharSequence> = ArrayList()

    override fun portDiscovery(call: MethodCall, result: MethodChannel.Result) {
        // The "type" argument must be present: a null fails this cast before the try block, so it
        // is not reported as PORT_DISCOVERY_ERROR.
        val portType = call.argument<String>("type") as String
        try {
            // Matching is exact, so any other value, including "usb" or "bluetooth" in a different
            // case, falls through to "All" and runs every search.
            val list = when (portType) {
                "USB"-> getPortDiscovery("USB")
                "LAN"-> getPortDiscovery("LAN")
                "Bluetooth"-> getPortDiscovery("Bluetooth")
                else-> getPortDiscovery("All")
            }
            result.success(list)
        } catch (e: Exception) {
            // Any exception from discovery goes back to Dart as PORT_DISCOVERY_ERROR, with the
            // exception's message as the error message.
            result.error("PORT_DISCOVERY_ERROR", e.message, null)
        }
    }

    override fun checkStatus(call: MethodCall, result: MethodChannel.Result) {
        result.error("", "Not implemented!", null)
    }

    private fun appendCommands(builder: Any, it: Map<String, Any>, context: Context) {
    }

    override fun connect(call: MethodCall, result: MethodChannel.Result) {
        result.error("", "Not implemented!", null)
    }

    override fun print(call: MethodCall, result: MethodChannel.Result) {
        result.error("", "Not implemented!", null)
    }

    override fun disconnect(call: MethodCall, result: MethodChannel.Result) {
        result.error("", "Not implemented!", null)
    }

    /**
     * Port options: All, USB, LAN or Bluetooth
     */
    private fun getPortDiscovery(portType: String): List<Map<String, Any?>> {
        val blePrinters = ArrayList<BluetoothDevice>()
        val networkPrinters = ArrayList<Any>()

        // "All" passes both this check and the LAN check below, so both searches run one after the
        // other.
        if(portType == "Bluetooth" || portType == "All"){
            // Each search has its own try, so a failed Bluetooth search is logged under the
            // PrinterDiscover tag and the network search still runs.
            try {
                for (btleDevice in discoverBLEPrinter()) { // Bluetooth
                    blePrinters.add(btleDevice)
                }
            } catch (e: Exception) {
                val exceptionMsg = "No bluetooth printer found"
                Log.d("PrinterDiscover", exceptionMsg, e)
            }
        }

        if(portType == "LAN" || portType == "All"){
            // Network
            try {
                discoverNetworkPrinter()
            } catch (e: Exception) {
                val exceptionMsg = "No network printer found"
                Log.d("PrinterDiscover", exceptionMsg, e)
            }

        }

        if(portType == "USB" || portType == "All"){

        }

        throw Exception("Not Implemented!")
    }

    /**
     * Convert text to image
     * @param printText The text that will be converted to image
     * @param textSize The size of the text, e.g: 24 (sp)
     * @param printWidth The lenght of the paper
     * @param typeface The typeface used to draw the text
     */
    private fun createBitmapFromText(
        printText: String,
        textSize: Float,
        printWidth: Int,
        typeface: Typeface
    ): Bitmap {
        val paint = Paint()
        paint.textSize = textSize
        paint.typeface = typeface
        paint.getTextBounds(printText, 0, printText.length, Rect())
        // TextPaint copies the size and typeface set above; StaticLayout wraps the text at
        // printWidth pixels, with a spacing multiplier of 1.0, no extra spacing and no font
        // padding.
        val textPaint = TextPaint(paint)
        val staticLayout = StaticLayout(
            printText,
            textPaint,
            printWidth,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            false
        )
        // Create bitmap
        val bitmap =
            Bitmap.createBitmap(staticLayout.width, staticLayout.height, Bitmap.Config.ARGB_8888)

        // Create canvas
        val canvas = Canvas(bitmap)
        // A new ARGB_8888 bitmap starts fully transparent; filling it white gives the text a solid
        // background.
        canvas.drawColor(Color.WHITE)
        canvas.translate(0.0f, 0.0f)
        // Text is drawn in the Paint's default colour, black, on the white background.
        staticLayout.draw(canvas)
        return bitmap
    }

    private fun sendCommand(
        portName: String,
        portSettings: String,
        commands: ByteArray,
        context: Context,
        result: MethodChannel.Result
    ) {
        result.error("BIXOLON_PORT_EXCEPTION", "Not implemented", null)
    }

    /**
     * Retrieves information regarding paired bluetooth print
     */
    private fun setPairedDevices() {
        bondedDevices.clear()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val devices = adapter.bondedDevices
        for (device in devices) {
            val currentDevices = StringBuilder()
            // Each entry is the device name, then " (", the address, then ")".
            currentDevices.append(device.name).append(DEVICE_ADDRESS_START)
                .append(device.address).append(DEVICE_ADDRESS_END)
            bondedDevices.add(currentDevices.toString())
        }
        // Tells any list view bound to the adapter that bondedDevices has changed.
        if (arrayAdapter != null) {
            arrayAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Search for bluetooth printer
     * @return a set of BLE devices
     */
    private fun discoverBLEPrinter(): Set<BluetoothDevice> {
        return try {
            BXLBluetoothLE.setBLEDeviceSearchOption(5, 1f)

            BXLBluetoothLE.getBLEPrinters(applicationActivity, 2)
        } catch (e: NumberFormatException) {
            HashSet()
        } catch (e: JposException) {
            HashSet()
        }
    }

    /**
     * Search network  printer
     * @return a set of network printers
     */
    private fun discoverNetworkPrinter(): Set<CharSequence> {
        return try {
            BXLBluetoothLE.setBLEDeviceSearchOption(5, 1f)

            BXLNetwork.getNetworkPrinters(applicationActivity, 2)
        } catch (e: NumberFormatException) {
            HashSet()
        } catch (e: JposException) {
            HashSet()
        }
    }


}
