// Stand-in for the Bixolon config utility's network search: finds no printers.
package com.bxl.config.util;

import android.content.Context;
import java.util.HashSet;
import java.util.Set;

public class BXLNetwork {
  public static Set<CharSequence> getNetworkPrinters(Context context, int option) {
    return new HashSet<>();
  }
}
