/*
 * Adds a new FlutterAcsReaderPlugin and then a new FlutterEasyPrinterPlugin to the given engine's
 * plugin registry on each call.
 */
package io.flutter.plugins;

import be.dalravia.flutter_acs_reader.FlutterAcsReaderPlugin;
import be.dalravia.flutter_easy_printer.FlutterEasyPrinterPlugin;
import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's plugins with the engine. */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new FlutterAcsReaderPlugin());
    flutterEngine.getPlugins().add(new FlutterEasyPrinterPlugin());
  }
}
