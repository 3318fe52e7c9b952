package be.ralrilix.zsbleidlib.domain;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class FTUtils
{
	/**
	 * A DER certificate as read from the card, or null when the bytes are no X.509 certificate.
	 */
	public static X509Certificate byteArraytoCertificate( byte[] data )
	{
		try
		{
			return (X509Certificate) CertificateFactory.getInstance( "X.509" ).generateCertificate( new ByteArrayInputStream( data ) );
		}
		catch( Exception ex )
		{
			LogUtil.Loge( "byteArraytoCertificate: " + ex.toString() );
			return null;
		}
	}
}
