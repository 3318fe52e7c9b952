/*
 * Receives each BleScanner result (device, RSSI, raw record) or the failure reason.
 */
package be.ralrilix.zsbleidlib.reader;

import android.bluetooth.BluetoothDevice;

public interface SimpleScanCallback
{
	void onBleScan( BluetoothDevice device, int rssi, byte[] scanRecord );

	void onBleScanFailed( BleScanState failedState );
}
