// Stand-in for the Epson ePOS2 SDK's discovery filter: the port type to search.
package com.epson.epos2.discovery;

public class FilterOption {
  public int portType = Discovery.PORTTYPE_ALL;
}
