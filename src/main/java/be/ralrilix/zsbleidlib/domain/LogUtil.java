/*
 * Thin wrappers over android.util.Log that write debug, info and error messages, all under the
 * single tag ZsBleIdLib.
 */
package be.ralrilix.zsbleidlib.domain;

import android.util.Log;

public class LogUtil
{
	private static final String TAG = "ZsBleIdLib";

	public static void Logd( String message )
	{
		Log.d( TAG, message );
	}

	public static void Logi( String message )
	{
		Log.i( TAG, message );
	}

	public static void Loge( String message )
	{
		Log.e( TAG, message );
	}
}
