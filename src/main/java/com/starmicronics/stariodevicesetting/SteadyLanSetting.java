/*
 * The values a StarNetworkSetting's steady LAN setting can hold.
 */
package com.starmicronics.stariodevicesetting;

public enum SteadyLanSetting {
    Disable, iOS, Android, Windows, Unspecified
}
