package be.ralrilix.zsbleidlib.beid;

import be.ralrilix.zsbleidlib.domain.Util;

import java.io.UnsupportedEncodingException;

/**
 * Identity and address tags share numbers, so the target object decides how each tag is read.
 */
public class BeID
{
	/**
	 *  Parses tag-length-value program data into the identity or, when no identity is given, the address.
	 */
	private static void parse(byte[] data, Identity id, Address addr) throws UnsupportedEncodingException {
		int i = 0;

		int N = data.length;
		// Parsing runs until fewer than two bytes remain. A record running past the end stops
		// parsing but keeps the fields set so far, so truncated data yields a partly filled
		// object. Empty data leaves every field null.
		while (i < N - 1) {
			// The tag is a signed byte, so values from 0x80 upward become negative and match no
			// case, which means those records are skipped.
			int tag = data[i++];
			// length is stored in 7-bit groups, the high bit marks a following byte
			int len = data[i++] & 0x7F;
			// Example: the bytes 81 05 give 1, then (1 << 7) + 5 = 133.
			while ((data[i - 1] & 0x80) == 0x80) {
				// Checked before each extra byte so the read stays in bounds. It also keeps len
				// below N before shifting, so the shift cannot overflow.
				if (i >= N || len > N - i) {
					return;
				}
				len = len << 7;
				len += data[i++] & 0x7F;
			}

			if (len > N - i) {
				return;
			}

			// Tag 0 is skipped without copying its bytes.
			if (tag == 0) {
				i += len;
				continue;
			}

			byte[] bytes = new byte[len];
			System.arraycopy(data, i, bytes, 0, len);
			i += len;

			// Unknown tags are copied and dropped, and a repeated tag overwrites the earlier
			// value.
			if (id != null) {
				switch (tag) {
					case EidConstants.BEID_TAG_CARDNUMBER:
						id.cardNumber = new String(bytes, "ASCII");
						break;

					case EidConstants.BEID_TAG_CHIPNUMBER:
						id.chipNumber = Util.byteArrayToHexString(bytes);
						break;

					case EidConstants.BEID_TAG_CARDVALIDITYDATEBEGIN:
						id.cardValidityDateBegin = new String(bytes, "ASCII");
						break;

					case EidConstants.BEID_TAG_CARDVALIDITYDATEEND:
						id.cardValidityDateEnd = new String(bytes, "ASCII");
						break;

					case EidConstants.BEID_TAG_CARDDELIVERYMUNICIPALITY:
						id.cardDeliveryMunicipality = new String(bytes, "UTF-8");
						break;

					case EidConstants.BEID_TAG_NATIONALNUMBER:
						id.nationalNumber = new String(bytes, "ASCII");
						break;

					case EidConstants.BEID_TAG_LASTNAME:
						id.name = new String(bytes, "UTF-8");
						break;

					case EidConstants.BEID_TAG_FIRSTNAME:
						id.firstName = new String(bytes, "UTF-8");
						break;

					case EidConstants.BEID_TAG_THIRDNAME:
						id.otherName = new String(bytes, "UTF-8");
						break;

					case EidConstants.BEID_TAG_NATIONALITY:
						id.nationality = new String(bytes, "UTF-8");
						break;

					case EidConstants.BEID_TAG_PLACE_OF_BIRTH:
						id.birthLocation = new String(bytes, "UTF-8");
						break;

					case EidConstants.BEID_TAG_BIRTHDAY:
						id.birthDate = new String(bytes, "UTF-8");
						break;

					case EidConstants.BEID_TAG_GENDER:
						id.sex = new String(bytes, "ASCII");
						break;

					case EidConstants.BEID_TAG_NOBLECONDITION:
						id.nobleCondition = new String(bytes, "UTF-8");
						break;

					case EidConstants.BEID_TAG_DOC_TYPE:
						id.documentType = new String(bytes, "ASCII");
						break;

					case EidConstants.BEID_TAG_SPECIALSTATUS:
						id.specialStatus = new String(bytes, "ASCII");
						break;

					case EidConstants.BEID_TAG_PHOTO_DIGEST:
						id.hashPhoto = Util.byteArrayToHexString(bytes);
						break;

					case EidConstants.BEID_TAG_DUPLICATE:
						id.duplicata = new String(bytes, "UTF-8");
						break;

					case EidConstants.BEID_TAG_SPECIALORGANISATION:
						id.specialOrganisation = new String(bytes, "UTF-8");
						break;

					case EidConstants.BEID_TAG_MEMBEROFFAMILY:
						id.memberOfFamily = new String(bytes, "UTF-8");
						break;

					case 21:
						id.dateAndCountryOfProtection = new String(bytes, "UTF-8");
						break;

					case 22:
						id.workPermitMention = new String(bytes, "UTF-8");
						break;

					case 23:
						id.vatNumber1 = new String(bytes, "UTF-8");
						break;

					case 24:
						id.vatNumber2 = new String(bytes, "UTF-8");
						break;

					case 25:
						id.regionNumber = new String(bytes, "UTF-8");
						break;
				}
			}
			else {
				// addr must be non-null whenever id is null.
				switch (tag) {
					case EidConstants.BEID_TAG_STREET:
						addr.streetAndNumber = new String(bytes, "UTF-8");
						break;

					case EidConstants.BEID_TAG_ZIP_CODE:
						addr.zip = new String(bytes, "UTF-8");
						break;

					case EidConstants.BEID_TAG_MUNICIPALITY:
						addr.municipality = new String(bytes, "UTF-8");
						break;
				}
			}
		}
	}

	/**
	 * Parses an identity program data byte array and returns an Identity object with the data.
	 *
	 * @param data  Identity program data read from the card.
	 * @return      Identity object with fields set from the data. null if an error occurs.
	 */
	public static Identity parseIdentity(byte[] data)
	{
		Identity id = new Identity();
		// Every Java platform must support both charset names used in parse, so this null return
		// is not expected. Null data throws NullPointerException.
		try {
			parse(data, id, null);
		}
		catch (UnsupportedEncodingException e) {
			return null;
		}

		return id;
	}

	/**
	 * Parses an address program data byte array and returns an Address object with the data.
	 *
	 * @param data  Address program data read from the card.
	 * @return      Address object with fields set from the data. null if an error occurs.
	 */
	public static Address parseAddress(byte[] data)
	{
		Address addr = new Address();
		try {
			parse(data, null, addr);
		}
		catch (UnsupportedEncodingException e) {
			return null;
		}

		return addr;
	}
}
