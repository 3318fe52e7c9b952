package app.device.settings;

import app.device.port.Port;
import app.device.port.PortException;

import java.util.Arrays;

/** Sends the LAN-setting commands over an open port and reads their answer. */
public class LanCommands {
    public static void write(byte[] commands, Port port) throws PortException {
        port.write(commands);
    }

    /**
     * Sends the parser's query, then reads until the parser says Success; fails when the port's
     * timeout passes first.
     */
    public static void read(LanSettingParser parser, Port port) throws PortException {
        port.write(parser.getQueryCommand());
        byte[] response = new byte[0];
        byte[] buffer = new byte[1024];
        long end = System.currentTimeMillis() + port.timeout;
        while (System.currentTimeMillis() < end) {
            int n = port.read(buffer, 0, buffer.length);
            if (n > 0) {
                response = Arrays.copyOf(response, response.length + n);
                System.arraycopy(buffer, 0, response, response.length - n, n);
                if (parser.parseResponse(response, response.length) == ParseResult.Success) {
                    return;
                }
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new PortException("Interrupted");
                }
            }
        }
        throw new PortException("There was no response of the printer within the timeout period.");
    }
}
