/*
 * LanCommands.read stops at Success, while Incomplete keeps it reading until the timeout.
 */
package app.device.settings;

public enum ParseResult {
    Success, Incomplete
}
