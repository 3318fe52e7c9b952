/*
 * Applies and loads a steady-LAN setting through a port opened by address. Each call opens its own
 * port, closes it in finally, and rewraps PortException as StarIODeviceSettingException. apply()
 * maps the enum to a byte and writes it followed by a fixed second command. load() reads through a
 * LanSettingParser and copies its result into a new StarNetworkSetting.
 */
package com.starmicronics.stariodevicesetting;

import app.device.port.Port;
import app.device.port.PortException;
import app.device.settings.LanCommands;
import app.device.settings.LanSettingParser;

import android.content.Context;

import java.util.HashMap;

public class StarNetworkManager {
    public final String address;
    public final Context context;

    /**
     * Only portName is checked; a null context is stored and passed to Port.open later.
     */
    public StarNetworkManager(String portName, Context context) throws StarIODeviceSettingException {
        if (portName == null) {
            throw new StarIODeviceSettingException("The specified parameter is null.");
        } else {
            this.address = portName;
            this.context = context;
        }
    }

    public void apply(StarNetworkSetting starNetworkSetting) throws StarIODeviceSettingException {
        SteadyLanSetting sls = starNetworkSetting.getSteadyLanSetting();
        HashMap<SteadyLanSetting, Byte> slsMap = new HashMap<>();
        // A setting missing from this map, including null, leaves command empty, so only the fixed
        // second command is written.
        slsMap.put(SteadyLanSetting.Disable, (byte) 0);
        slsMap.put(SteadyLanSetting.iOS, (byte) 1);
        slsMap.put(SteadyLanSetting.Android, (byte) 2);
        slsMap.put(SteadyLanSetting.Windows, (byte) 3);
        byte[] command = new byte[0];
        if (slsMap.containsKey(sls)) {
            byte value = slsMap.get(sls);
            command = new byte[]{27, 29, 41, 78, 3, 0, 57, 1, value};
        }

        byte[] setNumberCommand = new byte[]{27, 29, 41, 78, 3, 0, 112, 1, 0};
        // The total is 18 bytes with a mapped setting and 9 without.
        byte[] commands = new byte[command.length + setNumberCommand.length];
        System.arraycopy(command, 0, commands, 0, command.length);
        System.arraycopy(setNumberCommand, 0, commands, command.length, setNumberCommand.length);
        // Starts as null so the finally block still runs when Port.open throws before assigning a
        // port.
        Port port = null;

        try {
            port = Port.open(this.address, "", 10000, this.context);
            LanCommands.write(commands, port);
        } catch (PortException e) {
            // Only the message is carried into the new exception.
            throw new StarIODeviceSettingException(e.getMessage());
        } finally {
            try {
                // Close failures are swallowed so they cannot replace an exception already thrown
                // by open or write.
                Port.close(port);
            } catch (PortException ignored) {
            }

        }

    }

    public StarNetworkSetting load() throws StarIODeviceSettingException {
        LanSettingParser parser = new LanSettingParser();
        Port port = null;

        try {
            port = Port.open(this.address, "", 10000, this.context);
            LanCommands.read(parser, port);
        } catch (PortException e) {
            throw new StarIODeviceSettingException(e.getMessage());
        } finally {
            try {
                Port.close(port);
            } catch (PortException ignored) {
            }

        }

        // The result is built after the port is closed and sets only the steady-LAN field.
        StarNetworkSetting starNetworkSetting = new StarNetworkSetting();
        starNetworkSetting.setSteadyLanSetting(parser.lanSetting);
        return starNetworkSetting;
    }
}
