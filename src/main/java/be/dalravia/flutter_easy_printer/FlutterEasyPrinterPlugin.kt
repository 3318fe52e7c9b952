/*
 * Bridges the "flutter_easy_printer" method channel to a manufacturer backend. Attaching to the
 * engine creates the channel and stores the application context, and attaching to an activity
 * stores the activity. The activity must be set before the first call, because MethodRunner reads
 * it while it is being built. Each incoming call gets a reply wrapper that posts to the main
 * thread, then runs on a new thread. On that thread the "manufacturer" argument picks an
 * EasyPrinter, the method name picks one of its five operations, and any exception becomes a
 * "PRINTER_ERROR" reply.
 */
package be.dalravia.flutter_easy_printer

import android.app.Activity
import android.content.Context
import be.dalravia.flutter_easy_printer.manufacturers.epson.EpsonPrinter
import be.dalravia.flutter_easy_printer.manufacturers.star.StarPrinter
import be.dalravia.flutter_easy_printer.manufacturers.tsc.TscPrinter
import be.dalravia.flutter_easy_printer.manufacturers.vivawallet.VivawalletPrinter
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** FlutterEasyPrinterPlugin */
class FlutterEasyPrinterPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel : MethodChannel
  private lateinit var context: Context
  /**
   * Set on attach and again on reattach after a configuration change; the detach callbacks leave
   * it unchanged.
   */
  private lateinit var activity: Activity

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity;
  }

  override fun onAttachedToEngine(
    flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
  ) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_easy_printer")
    context = flutterPluginBinding.applicationContext
    channel.setMethodCallHandler(this)
  }

  /**
   * Each onMethodCall will be executed on a separate thread.
   * To avoid thread conflict, the result is executed on the main thread using an Handler.
   */
  override fun onMethodCall(call: MethodCall, rawResult: Result) {
    // Wrapping lets backends reply from the worker thread, since every reply is posted to the main
    // looper.
    val result = MethodResultWrapper(rawResult)
    val runner = MethodRunner(call, result)
    // One new thread per call, so calls run concurrently with no ordering between them.
    Thread(runner).start()
  }

  inner class MethodRunner(private val call: MethodCall, private val result: Result) : Runnable {
    /**
     * Evaluated in the constructor, on the calling thread, before the worker starts. A fresh
     * backend is created per call, and "generic", unknown or missing (null) manufacturers all fall
     * back to StarPrinter.
     */
    private val plugin: EasyPrinter = when (call.argument<String>("manufacturer")) {
      "star" -> StarPrinter(context, activity)
      "epson" -> EpsonPrinter(context, activity)
      "tsc" -> TscPrinter(context, activity)
      "vivawallet" -> VivawalletPrinter(context, activity)
      "generic" -> StarPrinter(context, activity)
      else -> StarPrinter(context, activity)
    }

    override fun run() {
      try {

        when (call.method) {
          "checkStatus" -> plugin.checkStatus(call, result)
          "portDiscovery" -> plugin.portDiscovery(call, result)
          "connect" -> plugin.connect(call, result)
          "disconnect" -> plugin.disconnect(call, result)
          "print" -> {
            println("manufacturer : ${(call.argument<String>("manufacturer"))}")
            plugin.print(call, result)
          }

          else -> result.notImplemented()
        }

      } catch (e: Exception) {
        // Only exceptions thrown synchronously inside the backend method land here; the message is
        // the method name and the details are the exception text.
        result.error("PRINTER_ERROR", call.method, e.toString())
      }
    }
  }


  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops further calls from being delivered to this plugin.
    channel.setMethodCallHandler(null)
  }

  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity;
  }

  override fun onDetachedFromActivity() {

  }

}
