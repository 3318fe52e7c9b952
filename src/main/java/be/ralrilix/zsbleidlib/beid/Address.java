package be.ralrilix.zsbleidlib.beid;

/**
 * Address file of the card, filled by BeID.parseAddress. A field stays null when its tag is absent.
 */
public class Address
{
	public String streetAndNumber;
	public String zip;
	public String municipality;
}
