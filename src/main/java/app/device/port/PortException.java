/*
 * Port and LanCommands throw this, and Port keeps only the StarIO message.
 */
package app.device.port;

public class PortException extends Exception {
    public PortException(String message) {
        super(message);
    }
}
