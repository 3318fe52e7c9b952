// Stand-in for the Flutter engine's binary messenger (a host): keeps the channel handlers by channel
// name and lets the Dart side, played by the start and the tests, call a method or listen to a stream.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  /** The Dart side calls METHOD on CHANNEL; a channel with no handler answers notImplemented. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), once(result));
    }
  }

  /** Like the engine's reply, only the first outcome of a call reaches the Dart side. */
  private static MethodChannel.Result once(MethodChannel.Result result) {
    boolean[] done = new boolean[1];
    return new MethodChannel.Result() {
      @Override
      public synchronized void success(Object value) {
        if (!done[0]) {
          done[0] = true;
          result.success(value);
        }
      }

      @Override
      public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
        if (!done[0]) {
          done[0] = true;
          result.error(errorCode, errorMessage, errorDetails);
        }
      }

      @Override
      public synchronized void notImplemented() {
        if (!done[0]) {
          done[0] = true;
          result.notImplemented();
        }
      }
    };
  }

  /** The Dart side listens to the event channel CHANNEL; events reach SINK. */
  public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler == null) {
      throw new IllegalStateException("No stream handler on " + channel);
    }
    handler.onListen(arguments, sink);
  }
}
