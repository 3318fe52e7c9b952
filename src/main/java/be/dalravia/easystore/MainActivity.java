/*
 * Hosts the Flutter UI and wires named platform channels to native code: the YomaniTerminal and
 * Eid singletons, a ping probe, the public Download directory path and the device's Google account
 * names. Each method channel replies the same way: a value on success, notImplemented for
 * UnsupportedOperationException, and error details for any other exception. Event channels hand
 * their sink to the matching singleton when Dart starts listening. The context field is set in
 * configureFlutterEngine before any handler is registered, and stopping the activity calls cancel
 * on YomaniTerminal.
 */
package be.dalravia.easystore;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Environment;

import be.dalravia.plugins.Eid;
import be.dalravia.plugins.YomaniTerminal;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class MainActivity extends FlutterActivity {
  private static final String CHANNEL_EIK = "be.dalravia.plugins/eik";
  private static final String STREAM_EIK = "be.dalravia.plugins/eikstream";
  private static final String CHANNEL_EID = "be.dalravia.plugins/eid";
  private static final String STREAM_EID = "be.dalravia.plugins/eidstream";
  private static final String GET_EMAIL_ACCOUNT = "be.dalravia.plugins/getemailaccount";
  private static final String CHANNEL_HOSTNAME = "be.dalravia.plugins/hostname";
  private static final String EXTERNAL_STORAGE_PUBLIC = "be.dalravia.plugins/externalstoragepublic";
  private static final String CHANNEL_PING = "be.dalravia.plugins/ping";
  private static final String CHANNEL_TSC_LABEL_PRINTER = "be.dalravia.plugins/tsclabelprinter";

  /**
   * Set to this activity in configureFlutterEngine and read by the EID and account handlers; it is
   * null until that method runs.
   */
  private Context context;

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onStop() {
    // Called before super.onStop, so the terminal is told to cancel each time the activity stops
    // being visible, not only when it is destroyed.
    YomaniTerminal.getInstance().cancel();
    super.onStop();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);

    context = this;

    // EIK
    new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), STREAM_EIK)
        .setStreamHandler(
            new EventChannel.StreamHandler() {
              @Override
              public void onListen(Object arguments, EventChannel.EventSink events) {
                // The sink is stored on the shared singleton, so terminal events reach Dart
                // through it after this call has returned.
                YomaniTerminal.getInstance().setEvents(events);
              }

              @Override
              public void onCancel(Object arguments) {}
            });
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_EIK)
        .setMethodCallHandler(
            (call, result) -> {
              try {
                // The value returned by handleMethod becomes the Dart result; a handler reports an
                // unknown method by throwing UnsupportedOperationException.
                result.success(YomaniTerminal.getInstance().handleMethod(call));
              } catch (UnsupportedOperationException eNotImplemented) {
                result.notImplemented();
              } catch (Exception e) {
                // The message becomes the error code, falling back to toString when the message is
                // null; a NullPointerException with no message gives the code
                // "java.lang.NullPointerException".
                String error = Objects.toString(e.getMessage(), e.toString());
                result.error(error, e.getLocalizedMessage(), Arrays.toString(e.getStackTrace()));
              }
            });

    // PING
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_PING)
        .setMethodCallHandler(
            (call, result) -> {
              try {
                // call.argument returns null when Dart omits "host", and String.valueOf in the
                // exec call then turns it into the text "null".
                String host = call.argument("host");
                // ping blocks until it gives up, so it runs off the main thread; the reply goes back on it.
                new Thread(() -> {
                  boolean isConnected = isConnectedToThisServer(host);

                  runOnUiThread(() -> result.success(isConnected));
                }).start();
              } catch (UnsupportedOperationException eNotImplemented) {
                result.notImplemented();
              } catch (Exception e) {
                String error = Objects.toString(e.getMessage(), e.toString());
                result.error(error, e.getLocalizedMessage(), Arrays.toString(e.getStackTrace()));
              }
            });

    // EXTERNAL STORAGE PUBLIC DIRECTORY
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EXTERNAL_STORAGE_PUBLIC)
        .setMethodCallHandler(
            (call, result) -> {
              try {
                // Only the path is returned as a string; the directory is neither created nor
                // checked for existence.
                result.success(Environment.getExternalStoragePublicDirectory("Download").toString());
              } catch (UnsupportedOperationException eNotImplemented) {
                result.notImplemented();
              } catch (Exception e) {
                String error = Objects.toString(e.getMessage(), e.toString());
                result.error(error, e.getLocalizedMessage(), Arrays.toString(e.getStackTrace()));
              }
            });

    // EID
    new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), STREAM_EID)
        .setStreamHandler(
            new EventChannel.StreamHandler() {
              @Override
              public void onListen(Object arguments, EventChannel.EventSink events) {
                // Eid.getInstance takes the context, so this relies on configureFlutterEngine
                // having set it before Dart listens.
                Eid.getInstance(context).setEvents(events);
              }

              @Override
              public void onCancel(Object arguments) {}
            });
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_EID)
        .setMethodCallHandler(
            (call, result) -> {
              try {
                result.success(Eid.getInstance(context).handleMethod(call));
              } catch (UnsupportedOperationException eNotImplemented) {
                result.notImplemented();
              } catch (Exception e) {
                String error = Objects.toString(e.getMessage(), e.toString());
                result.error(error, e.getLocalizedMessage(), Arrays.toString(e.getStackTrace()));
              }
            });

    // GET ACCOUNTS EMAIL
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), GET_EMAIL_ACCOUNT)
        .setMethodCallHandler(
            (call, result) -> {
              try {
                ArrayList<String> emails = new ArrayList<>();
                AccountManager acm = AccountManager.get(context);
                // Only accounts of type "com.google" are listed; when there are none, Dart
                // receives an empty list rather than an error.
                Account[] accounts = acm.getAccountsByType("com.google");

                for (Account account : accounts) {
                  emails.add(account.name);
                }

                result.success(emails);
              } catch (UnsupportedOperationException eNotImplemented) {
                result.notImplemented();
              } catch (Exception e) {
                String error = Objects.toString(e.getMessage(), e.toString());
                result.error(error, e.getLocalizedMessage(), Arrays.toString(e.getStackTrace()));
              }
            });
  }

  /**
   * Runs the system ping binary for a single packet and treats exit code 0 as reachable. A failure
   * to start the process, or an interruption while waiting, prints the stack trace and yields
   * false.
   */
  public boolean isConnectedToThisServer(String host) {
    Runtime runtime = Runtime.getRuntime();
    try {
      // Host is passed as a single argument so it cannot add extra ping options
      Process ipProcess =
          runtime.exec(new String[] {"/system/bin/ping", "-c", "1", String.valueOf(host)});
      // waitFor blocks until ping exits, which is why the ping channel calls this from a
      // background thread.
      int exitValue = ipProcess.waitFor();

      return (exitValue == 0);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    return false;
  }
}
