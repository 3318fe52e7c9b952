package app.device.port;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

/**
 * A printer port opened through StarIO. The timeout given to open also bounds how long a read
 * waits for a whole answer.
 */
public class Port {
    private final StarIOPort port;
    public final int timeout;

    private Port(StarIOPort port, int timeout) {
        this.port = port;
        this.timeout = timeout;
    }

    public static Port open(String portName, String portSettings, int timeout, Context context) throws PortException {
        try {
            return new Port(StarIOPort.getPort(portName, portSettings, timeout, context), timeout);
        } catch (StarIOPortException e) {
            throw new PortException(e.getMessage());
        }
    }

    /** A null port is left alone. */
    public static void close(Port port) throws PortException {
        if (port == null) {
            return;
        }
        try {
            StarIOPort.releasePort(port.port);
        } catch (StarIOPortException e) {
            throw new PortException(e.getMessage());
        }
    }

    public void write(byte[] data) throws PortException {
        try {
            port.writePort(data, 0, data.length);
        } catch (StarIOPortException e) {
            throw new PortException(e.getMessage());
        }
    }

    /** Reads what has arrived, up to length bytes at offset; 0 when nothing has. */
    public int read(byte[] buffer, int offset, int length) throws PortException {
        try {
            return port.readPort(buffer, offset, length);
        } catch (StarIOPortException e) {
            throw new PortException(e.getMessage());
        }
    }
}
