package be.ralrilix.zsbleidlib.reader;

/**
 * Why a scan failed. The ordinal of the scan states is Android's ScanCallback error code (1 to 6);
 * BluetoothOff means no scanner was available.
 */
public enum BleScanState
{
	BluetoothOff,
	ScanFailedAlreadyStarted,
	ScanFailedApplicationRegistrationFailed,
	ScanFailedInternalError,
	ScanFailedFeatureUnsupported,
	ScanFailedOutOfHardwareResources,
	ScanFailedScanningTooFrequently
}
