/*
 * Checked exception that carries only a message, with no cause.
 */
package com.starmicronics.stariodevicesetting;

public class StarIODeviceSettingException extends Exception {
    public StarIODeviceSettingException(String message) {
        super(message);
    }
}
