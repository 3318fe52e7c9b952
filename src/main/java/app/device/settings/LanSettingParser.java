/*
 * Builds a fixed query command and scans a device reply for the matching response, turning its
 * value byte into a SteadyLanSetting. A caller sends getQueryCommand's bytes, then passes the
 * reply bytes gathered so far to parseResponse until it returns Success. The decoded value is left
 * in the public lanSetting field, which keeps any earlier value while results are Incomplete.
 */
package app.device.settings;

import com.starmicronics.stariodevicesetting.SteadyLanSetting;

public class LanSettingParser {

    public byte[] getQueryCommand(){
        return new byte[]{0x1b, 0x1d, 0x29, 0x4e, 0x02, 0x00, 0x49, 0x01};
    }

    public ParseResult parseResponse(byte[] response, int length) {
        // A match spans 11 bytes: the eight query bytes echoed back, a value byte, then two fixed
        // bytes. The last start checked is therefore length - 11; with length 10 the loop never
        // runs and Incomplete is returned.
        for (int i = 0; i <= length - 11; i++) {
            if (response[i] == 0x1b 
                    && response[i + 1] == 0x1d 
                    && response[i + 2] == 0x29 
                    && response[i + 3] == 0x4e 
                    && response[i + 4] == 0x02 
                    && response[i + 5] == 0x00 
                    && response[i + 6] == 0x49 
                    && response[i + 7] == 0x01
                    && response[i + 9] == 0x0a
                    && response[i + 10] == 0x00) {
                // Response value
                switch (response[i + 8]) {
                    case 0x00:
                        lanSetting = SteadyLanSetting.Disable;
                        break;
                    case 0x01:
                        lanSetting = SteadyLanSetting.iOS;
                        break;
                    case 0x02:
                        lanSetting = SteadyLanSetting.Android;
                        break;
                    case 0x03:
                        lanSetting = SteadyLanSetting.Windows;
                        break;
                    default:
                        lanSetting = SteadyLanSetting.Unspecified;
                        break;
                }
                return ParseResult.Success;
            }
        }
        
        return ParseResult.Incomplete;
    }

    public SteadyLanSetting lanSetting;
}
