/*
 * Contract that each manufacturer backend implements, built with the application context and
 * current activity: every channel method gets the raw MethodCall and must answer through the given
 * result.
 */
package be.dalravia.flutter_easy_printer

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

abstract class EasyPrinter(private val applicationContext: Context, val applicationActivity: Activity) {
    abstract fun checkStatus(call: MethodCall, result: MethodChannel.Result)
    abstract fun portDiscovery(call: MethodCall, result: MethodChannel.Result)
    abstract fun disconnect(call: MethodCall, result: MethodChannel.Result)
    abstract fun print(call: MethodCall, result: MethodChannel.Result)
    abstract fun connect(call: MethodCall, result: MethodChannel.Result)
}
