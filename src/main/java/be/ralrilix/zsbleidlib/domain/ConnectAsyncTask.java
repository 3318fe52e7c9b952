package be.ralrilix.zsbleidlib.domain;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import be.ralrilix.zsbleidlib.feitian.FtReader;

/**
 * Opens an FtReader for the device in the background, has it report card status to the handler,
 * and hands the reader (null on failure) to the delegate on the main thread.
 */
public class ConnectAsyncTask extends AsyncTask<BluetoothDevice, Void, FtReader>
{
	public interface ConnectAsyncTaskDelegates
	{
		void didConnectAsyncTaskFinished( FtReader ftReader );
	}

	private final Context mContext;
	private final Handler mHandler;
	private ConnectAsyncTaskDelegates mDelegates;

	public ConnectAsyncTask( Context context, Handler handler )
	{
		mContext = context;
		mHandler = handler;
	}

	public void registerDelegates( ConnectAsyncTaskDelegates delegates )
	{
		mDelegates = delegates;
	}

	@Override
	protected FtReader doInBackground( BluetoothDevice... devices )
	{
		try
		{
			FtReader reader = new FtReader( devices[0].getAddress(), mContext );
			reader.registerCardStatusMonitoring( mHandler );
			return reader;
		}
		catch( Exception ex )
		{
			LogUtil.Loge( "Can't create FT Reader: " + ex.toString() );
			return null;
		}
	}

	@Override
	protected void onPostExecute( FtReader ftReader )
	{
		if( mDelegates != null )
		{
			mDelegates.didConnectAsyncTaskFinished( ftReader );
		}
	}
}
