/*
 * Holds card command strings, document type codes and tag numbers that are shared by the
 * card-reading code. Command strings are text, with each byte written as two hex digits and
 * separated by spaces, so a caller has to convert them to bytes before sending. The tag numbers
 * are what BeID's parser matches against. Everything is static, so the class is never
 * instantiated.
 */
package be.ralrilix.zsbleidlib.beid;

public class EidConstants
{
	/*--------------------------------------------------------------------
	 *  Constants
	 *--------------------------------------------------------------------*/

	public static String generateSignatureCmd                            = "00 2A 9E 9A 14";   // 20=hashlength
	/**
	 * The letter case of hex digits varies across these strings (for example "2f", "3a" next to
	 * "A4", "3F"), so the byte conversion must accept both cases.
	 */
	public static String retrieveSignatureCmd                            = "00 C0 00 00 80";   // 80= length
	public static String prepareNonRepudiationCmd                        = "00 22 41 B6 05 04 80 01 84 83";
	/**
	 * The six prepare commands are identical except for the eighth byte (01, 02 or 04) and the
	 * last byte (83 or 82).
	 */
	public static String prepareAuthenticationCmd                        = "00 22 41 B6 05 04 80 01 84 82";
	public static String prepareNonRepudiationSHA1Cmd                    = "00 22 41 B6 05 04 80 02 84 83";
	public static String prepareAuthenticationSHA1Cmd                    = "00 22 41 B6 05 04 80 02 84 82";
	public static String prepareNonRepudiationMD5Cmd                     = "00 22 41 B6 05 04 80 04 84 83";
	public static String prepareAuthenticationMD5Cmd                     = "00 22 41 B6 05 04 80 04 84 82";

    /**
     * selectMF and selectFileCmd differ only in the fourth byte ("0C" against "00") and in letter
     * case.
     */
    public static String selectMF							            = "00 A4 02 0C 02 3F 00";
    public static String readBinary                                      = "00 B0 00 00 00";

	public static String beid_apdu_change_pin                           = "00 24 00 01 10 2f ff ff ff ff ff ff ff 2f ff ff ff ff ff ff ff"; //10=lengte, ff=padding (hier: new pin)
	public static String verifyPinApdu                                  = "00 20 00 01 08 2f ff ff ff ff ff ff ff"; //08=lengte, ff=padding
	public static String unblockCardApdu                                = "00 2c 00 01 08 2c FF FF FF FF FF FF FF";
	public static String selectFileCmd									= "00 a4 02 00 02 3f 00";
	/**
	 * This is the only command string here with four bytes and no length byte after them.
	 */
	public static String logoutApdu                                     = "80 E6 00 00";

	// select cmds
	public static String select_Belpic_AID	                            = "00 A4 04 0C 0C A0 00 00 01 77 50 4B 43 53 2D 31 35 00";
	public static String select_ID_AID	                              = "00 A4 04 0C 0C A0 00 00 01 77 49 64 46 69 6C 65 73 00";
	public static String selectDF00			                            = "00 A4 02 0C 02 DF 00";
	public static String selectDF01			                            = "00 A4 02 0C 02 DF 01";
    /**
     * These five selects share all bytes but the last, which runs 31 through 35.
     */
    public static String selectIdentityFileCmd			            = "00 A4 02 0C 02 40 31";
    public static String selectIdentityFileSignatureCmd			    = "00 A4 02 0C 02 40 32";
    public static String selectAddressFileCmd						    = "00 A4 02 0C 02 40 33";
    public static String selectAddressFileSignatureCmd			    = "00 A4 02 0C 02 40 34";
    public static String selectPhotoCommand							= "00 A4 02 0C 02 40 35";
    /**
     * These five selects share one path prefix and differ only in the last byte.
     */
    public static String selectCaCertificateCmd	                        = "00 A4 08 0C 06 3F 00 DF 00 50 3a";
	public static String selectRootCaCertificateCmd	                    = "00 A4 08 0C 06 3F 00 DF 00 50 3b";
	public static String selectAuthenticationCertificateCmd				= "00 A4 08 0C 06 3F 00 DF 00 50 38";
	public static String selectNonRepudiationCertificateCmd				= "00 A4 08 0C 06 3F 00 DF 00 50 39";
	public static String selectSerialCmd									= "00 A4 08 0C 06 3F 00 DF 00 50 32";
	public static String selectRRNCommand							= "00 A4 02 0C 02 50 3C";

	//Card Manager
	public static String selectCardMgr = "00 A4 04 00 07 A0 00 00 00 03 00 00";
	public static String selectBEIDApplet = "00 A4 04 00 0F A0 00 00 00 30 29 05 70 00 AD 13 10 01 01 FF";
	//------------------------------
	// card types
	//------------------------------
    public static int DOCYPE_BELGIAN_CITIZEN                            = 1;    // Belgian citizens (Type EID)
    public static int DOCYPE_KIDS_CARD                                  = 6;    // kids card (Type KIDS)
    public static int DOCYPE_BOOTSTRAP_CARD                             = 7;    // bootstrap card (Type BOOTSTRAP)
    public static int DOCYPE_HABILITATION_CARD                          = 8;    // Habilitation card (Professional card) (Type HABILITATION)
    public static int DOCYPE_FOREIGNER_A                                = 11;   // Foreigner card A (Type FOREIGNER_A)
    public static int DOCYPE_FOREIGNER_B                                = 12;   // Foreigner card B (Type FOREIGNER_B)
    public static int DOCYPE_FOREIGNER_C                                = 13;   // Foreigner card C (Type FOREIGNER_C)
    public static int DOCYPE_FOREIGNER_D                                = 14;   // Foreigner card D (Type FOREIGNER_D)
    public static int DOCYPE_FOREIGNER_E                                = 15;   // Foreigner card E (Type FOREIGNER_E)
    public static int DOCYPE_FOREIGNER_E_PLUS                           = 16;   // Foreigner card E+ (Type FOREIGNER_Eplus)
    public static int DOCYPE_FOREIGNER_F                                = 17;   // Foreigner card F (Type FOREIGNER_F)
    public static int DOCYPE_FOREIGNER_F_PLUS                           = 18;   // Foreigner card F+ (Type FOREIGNER_Fplus)
    public static int DOCYPE_EUROPEAN_BLUE_CARD_H                       = 19;   // European blue card (title card) (Type EBC_CARD)

	/**
	 * These tags are final compile-time constants, which BeID needs because it uses them as switch
	 * case labels. Identity tags cover 1 to 20; BeID handles tags 21 to 25 with literal numbers
	 * instead.
	 */
	public static final int BEID_TAG_CARDNUMBER                               = 1;
	public static final int BEID_TAG_CHIPNUMBER                               = 2;
	public static final int BEID_TAG_CARDVALIDITYDATEBEGIN                    = 3;
	public static final int BEID_TAG_CARDVALIDITYDATEEND                      = 4;
	public static final int BEID_TAG_CARDDELIVERYMUNICIPALITY                 = 5;
	public static final int BEID_TAG_NATIONALNUMBER                           = 6;
	public static final int BEID_TAG_LASTNAME                                 = 7;
	public static final int BEID_TAG_FIRSTNAME                                = 8;
	public static final int BEID_TAG_THIRDNAME                                = 9;
	public static final int BEID_TAG_NATIONALITY                              = 10;
    public static final int BEID_TAG_PLACE_OF_BIRTH                           = 11;
    public static final int BEID_TAG_BIRTHDAY                                 = 12;
    public static final int BEID_TAG_GENDER                                   = 13;
	public static final int BEID_TAG_NOBLECONDITION                           = 14;
	public static final int BEID_TAG_DOC_TYPE                                 = 15;
	public static final int BEID_TAG_SPECIALSTATUS                            = 16;
	public static final int BEID_TAG_PHOTO_DIGEST                             = 17;
	public static final int BEID_TAG_DUPLICATE                                = 18;
	public static final int BEID_TAG_SPECIALORGANISATION                      = 19;
	public static final int BEID_TAG_MEMBEROFFAMILY                           = 20;

	/**
	 * Address tags reuse the values 1 to 3, the same as card number, chip number and validity
	 * start. BeID tells them apart only by whether it is filling an Identity or an Address.
	 */
	public static final int BEID_TAG_STREET                                   = 1;
	public static final int BEID_TAG_ZIP_CODE                                 = 2;
	public static final int BEID_TAG_MUNICIPALITY                             = 3;

    public static int BEID_READ_BINARY_MAX_LEN                          = 250;

}
