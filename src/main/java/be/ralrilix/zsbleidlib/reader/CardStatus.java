/*
 * Card presence as a reader reports it: present, absent or unknown.
 */
package be.ralrilix.zsbleidlib.reader;

public enum CardStatus
{
	CardPresent,
	CardUnknown,
	CardAbsent
}
