package be.ralrilix.zsbleidlib.beid;

/**
 * Names the two card keys a caller can choose: authentication and non-repudiation.
 */
public enum KeyType
{
	KT_AUTHENTICATION_KEY,
	KT_NONREPUDIATION_KEY;
}
