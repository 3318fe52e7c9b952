/*
 * Starts and stops an Android BLE scan, passing each result's device, RSSI and raw record bytes to
 * the SimpleScanCallback, and each failure as a BleScanState. A timed scan posts a stop task to
 * the main looper, and an earlier stopBleScan removes that task. The mScanning flag keeps stopScan
 * from being called on a scan that never started or has already failed.
 */
package be.ralrilix.zsbleidlib.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import be.ralrilix.zsbleidlib.domain.LogUtil;

/**
 * Scans for BLE devices through Android's BluetoothLeScanner and hands every result to the
 * SimpleScanCallback. A scan runs until stopped, or for a given number of seconds.
 */
public class BleScanner
{
	private final SimpleScanCallback mCallback;
	private final Handler mHandler = new Handler( Looper.getMainLooper() );
	private BluetoothLeScanner mScanner;
	/**
	 * Set only after a scanner was obtained and started; cleared on stop or on failure.
	 */
	private boolean mScanning;

	private final ScanCallback mScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult( int callbackType, ScanResult result )
		{
			mCallback.onBleScan( result.getDevice(), result.getRssi(), result.getScanRecord().getBytes() );
		}

		@Override
		public void onScanFailed( int errorCode )
		{
			mScanning = false;
			BleScanState[] states = BleScanState.values();
			// Android's codes 1 to 6 match the ordinals, so code 2 gives
			// ScanFailedApplicationRegistrationFailed; any larger code falls back to the last
			// state.
			mCallback.onBleScanFailed( states[Math.min( errorCode, states.length - 1 )] );
		}
	};

	private final Runnable mStop = this::stopBleScan;

	public BleScanner( Context context, SimpleScanCallback callback )
	{
		mCallback = callback;
	}

	public boolean isScanning()
	{
		return mScanning;
	}

	public void startBleScan()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		mScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if( mScanner == null )
		{
			mCallback.onBleScanFailed( BleScanState.BluetoothOff );
			return;
		}
		LogUtil.Logd( "startBleScan" );
		mScanning = true;
		mScanner.startScan( mScanCallback );
	}

	public void startBleScan( long nseconds )
	{
		startBleScan();
		if( mScanning )
		{
			mHandler.postDelayed( mStop, nseconds * 1000 );
		}
	}

	public void stopBleScan()
	{
		mHandler.removeCallbacks( mStop );
		if( mScanning )
		{
			LogUtil.Logd( "stopBleScan" );
			mScanning = false;
			mScanner.stopScan( mScanCallback );
		}
	}
}
