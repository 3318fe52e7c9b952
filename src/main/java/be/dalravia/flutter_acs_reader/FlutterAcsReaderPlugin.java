/*
 * Exposes an Acr1222LReader to Dart through a method channel and an event channel. The channels
 * are created when the plugin attaches to the engine, but the reader exists only while an activity
 * is attached. onAttachedToActivity must therefore run before any method call or listen can
 * succeed. Method calls are dispatched by name to the reader, and listening asks the reader for a
 * receiver that pushes to the event sink.
 */
package be.dalravia.flutter_acs_reader;

import android.content.BroadcastReceiver;
import android.util.Log;

import be.dalravia.flutter_acs_reader.reader.models.Acr1222LReader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterAcsReaderPlugin
    implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware {
  private static final String CHANNEL_ACS_READER = "be.dalravia.flutter_acs_reader.nfc_channel";
  private static final String STREAM_ACS_READER = "be.dalravia.flutter_acs_reader.nfc_stream";

  private FlutterActivity flutterActivity;
  private Acr1222LReader acr1222LReader;
  private MethodChannel methodChannel;
  private EventChannel eventChannel;
  private BroadcastReceiver tagReceiver;

  /**
   * One instance handles both channels, so method calls and stream listeners share its reader
   * field.
   */
  private static void setup(FlutterAcsReaderPlugin instance, BinaryMessenger binaryMessenger) {
    instance.methodChannel = new MethodChannel(binaryMessenger, CHANNEL_ACS_READER);
    instance.methodChannel.setMethodCallHandler(instance);

    instance.eventChannel = new EventChannel(binaryMessenger, STREAM_ACS_READER);
    instance.eventChannel.setStreamHandler(instance);
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    FlutterAcsReaderPlugin.setup(this, flutterPluginBinding.getBinaryMessenger());
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Clearing the handlers stops the engine from delivering further calls to this instance.
    methodChannel.setMethodCallHandler(null);
    eventChannel.setStreamHandler(null);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    // The cast throws if the host activity is not a FlutterActivity.
    flutterActivity = (FlutterActivity) binding.getActivity();
    acr1222LReader = Acr1222LReader.getInstance(flutterActivity);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {}

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    // The destroyed activity is let go; calls fail again until an activity attaches.
    acr1222LReader.release();
    acr1222LReader = null;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    try {
      // getDeviceName and getAcsDevicesList return their own values. The other named methods, and
      // any unrecognised name, fall through to success(true).
      if (call.method.equals("getDeviceName")) {
        result.success(acr1222LReader.getDeviceName());
        return;
      } else if (call.method.equals("getAcsDevicesList")) {
        result.success(acr1222LReader.getAcsDevicesList());
        return;
      } else if (call.method.equals("connectToDevice")) {
        final String productName = call.argument("productName");
        Log.d("ACR 1222L", "Try to connect to ACS :  " + productName);
        acr1222LReader.connectToDevice(productName);
      } else if (call.method.equals("clearLcd")) {
        acr1222LReader.clearLCD();
      } else if (call.method.equals("displayText")) {
        final String text = call.argument("value");
        // Unboxing the "line" argument throws NullPointerException when it is missing, which the
        // catch below reports as an error.
        final int lineNumber = call.argument("line");
        Log.d("ACR 1222L", "Acs Write " + text);
        acr1222LReader.displayText(text, lineNumber);
      }
      result.success(true);
    } catch (Exception e) {
      // Any exception, including calls made while no activity is attached and the reader is null,
      // becomes an error with code "ACR 1222L".
      result.error("ACR 1222L", e.getClass().toString(), e.getMessage());
    }
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink emitter) {
    // The receiver is kept only in this field; onCancel drops the reference without calling the
    // reader.
    tagReceiver = acr1222LReader.createTagReceiver(emitter);
  }

  @Override
  public void onCancel(Object arguments) {
    tagReceiver = null;
  }
}
