// Stand-in for the ACS smart-card library's Features: the reader's feature control codes (PC/SC part 10).
package com.acs.smartcard;

import java.util.HashMap;
import java.util.Map;

public class Features {
  private final Map<Integer, Integer> controlCodes = new HashMap<>();

  public void clear() {
    controlCodes.clear();
  }
}
