package be.dalravia.easystore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side: launches MainActivity, calls its channels and listens to its streams. */
public final class Dart {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final BinaryMessenger messenger;
  /** Every outcome line, in the start's format, in the order it came. */
  public final List<String> lines = new ArrayList<>();

  public Dart() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
  }

  /** Calls METHOD on CHANNEL and waits, idling the main looper, up to 60 s for its one outcome line. */
  public String call(String channel, String method, Object arguments) {
    String[] outcome = new String[1];
    messenger.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        outcome[0] = add("reply " + channel + " " + method + ": " + json(result));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        outcome[0] = add("error " + channel + " " + method + ": " + errorCode + " " + errorMessage);
      }

      @Override
      public void notImplemented() {
        outcome[0] = add("notImplemented " + channel + " " + method);
      }
    });
    for (long waited = 0; outcome[0] == null && waited < 60_000; waited += 10) {
      idle(10);
    }
    return outcome[0];
  }

  /** The value that METHOD on CHANNEL replies; fails when the call answers anything else. */
  public Object reply(String channel, String method, Object arguments) throws JSONException {
    String line = call(channel, method, arguments);
    String prefix = "reply " + channel + " " + method + ": ";
    if (line == null || !line.startsWith(prefix)) {
      throw new AssertionError(line);
    }
    return parse(line.substring(prefix.length()));
  }

  /** Subscribes to the event channel CHANNEL; its events come as lines. */
  public void listen(String channel) {
    messenger.listen(channel, null, new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        add("event " + channel + ": " + json(event));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        add("event-error " + channel + ": " + errorCode + " " + errorMessage);
      }

      @Override
      public void endOfStream() {}
    });
  }

  /** The outcome lines that start with PREFIX. */
  public synchronized List<String> linesStarting(String prefix) {
    List<String> found = new ArrayList<>();
    for (String line : lines) {
      if (line.startsWith(prefix)) {
        found.add(line);
      }
    }
    return found;
  }

  private synchronized String add(String line) {
    lines.add(line);
    System.out.println(line);
    return line;
  }

  /** Lets MS milliseconds pass, in real time and on the main looper's clock, running what is due. */
  public static void idle(long ms) {
    long end = System.currentTimeMillis() + ms;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    } while (System.currentTimeMillis() < end);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** JSON text to the values the Flutter codec hands over: objects as maps, arrays as lists. */
  public static Object parse(String text) throws JSONException {
    return plain(new JSONTokener(text).nextValue());
  }

  private static Object plain(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(object.get(key)));
      }
      return map;
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(plain(array.get(i)));
      }
      return list;
    }
    return value == JSONObject.NULL ? null : value;
  }

  /** A value as JSON text (slashes left unescaped). */
  public static String json(Object value) {
    if (value instanceof String) {
      return JSONObject.quote((String) value).replace("\\/", "/");
    } else if (value instanceof Map || value instanceof Collection
        || (value != null && value.getClass().isArray())) {
      return String.valueOf(JSONObject.wrap(value)).replace("\\/", "/");
    }
    return String.valueOf(value);
  }
}
