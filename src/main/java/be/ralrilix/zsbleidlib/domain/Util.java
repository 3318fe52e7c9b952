package be.ralrilix.zsbleidlib.domain;

public class Util
{
	/**
	 * "00 a4 02 0C" to bytes: spaces are skipped and both cases of hex digits are accepted.
	 */
	public static byte[] hexStringToByteArray( String hex )
	{
		String digits = hex.replace( " ", "" );
		byte[] bytes = new byte[digits.length() / 2];
		for( int i = 0; i < bytes.length; i++ )
		{
			bytes[i] = (byte) Integer.parseInt( digits.substring( 2 * i, 2 * i + 2 ), 16 );
		}
		return bytes;
	}

	/**
	 * Bytes to upper-case hex text without separators.
	 */
	public static String byteArrayToHexString( byte[] bytes )
	{
		StringBuilder hex = new StringBuilder();
		for( byte b : bytes )
		{
			hex.append( String.format( "%02X", b ) );
		}
		return hex.toString();
	}
}
