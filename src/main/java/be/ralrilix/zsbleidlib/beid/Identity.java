/*
 * Holds one card holder's identity as public string fields and lets Android pass it between
 * components as a Parcelable. BeID fills the fields from parsed tag data, and any tag missing from
 * that data leaves its field null. writeToParcel and CREATOR.createFromParcel handle all 25 fields
 * in one shared order, which differs from the order they are declared in.
 */
package be.ralrilix.zsbleidlib.beid;

import android.os.Parcel;
import android.os.Parcelable;

/**************************************************************************************************
 * Identity
 **************************************************************************************************/

public class Identity implements Parcelable
{
	/* Public properties */
	public String name;
	public String firstName;
	public String otherName;
	public String birthDate;
	public String nationality;
	public String sex;
	public String nationalNumber;
	public String documentType;
	public String specialStatus;

	// string fields are parsed from the signed identity data
	public String chipNumber;
	/**
	 * chipNumber and hashPhoto are filled with hex text made from raw bytes, while the others are
	 * decoded as ASCII or UTF-8 text.
	 */
	public String cardNumber;
	public String cardValidityDateBegin;
	public String cardValidityDateEnd;
	public String cardDeliveryMunicipality;
	public String nobleCondition;
	public String birthLocation;
	public String hashPhoto;
	public String regionNumber;
	public String specialOrganisation;
	public String duplicata;
	public String memberOfFamily;

	public String dateAndCountryOfProtection;
	public String workPermitMention;
	public String vatNumber1;
	public String vatNumber2;


	/* Object */

	public Identity()
	{
	}


	/* Parcelable */

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match createFromParcel exactly, so a new field has to be added at the
		// same position in both. writeString and readString carry nulls, so unset fields come back
		// as null.
		dest.writeString(cardNumber);
		dest.writeString(chipNumber);
		dest.writeString(cardValidityDateBegin);
		dest.writeString(cardValidityDateEnd);
		dest.writeString(cardDeliveryMunicipality);
		dest.writeString(nationalNumber);
		dest.writeString(name);
		dest.writeString(firstName);
		dest.writeString(otherName);
		dest.writeString(nationality);
		dest.writeString(birthLocation);
		dest.writeString(birthDate);
		dest.writeString(sex);
		dest.writeString(nobleCondition);
		dest.writeString(documentType);
		dest.writeString(specialStatus);
		dest.writeString(hashPhoto);
		dest.writeString(duplicata);
		dest.writeString(specialOrganisation);
		dest.writeString(memberOfFamily);
		dest.writeString(dateAndCountryOfProtection);
		dest.writeString(workPermitMention);
		dest.writeString(vatNumber1);
		dest.writeString(vatNumber2);
		dest.writeString(regionNumber);
	}

	/**
	 * Android looks up this field by the name CREATOR to rebuild Identity objects from a Parcel.
	 */
	public static final Parcelable.Creator<Identity> CREATOR = new Parcelable.Creator<Identity>() {
		@Override
		public Identity createFromParcel(Parcel in) {
			Identity identity = new Identity();
			identity.cardNumber = in.readString();
			identity.chipNumber = in.readString();
			identity.cardValidityDateBegin = in.readString();
			identity.cardValidityDateEnd = in.readString();
			identity.cardDeliveryMunicipality = in.readString();
			identity.nationalNumber = in.readString();
			identity.name = in.readString();
			identity.firstName = in.readString();
			identity.otherName = in.readString();
			identity.nationality = in.readString();
			identity.birthLocation = in.readString();
			identity.birthDate = in.readString();
			identity.sex = in.readString();
			identity.nobleCondition = in.readString();
			identity.documentType = in.readString();
			identity.specialStatus = in.readString();
			identity.hashPhoto = in.readString();
			identity.duplicata = in.readString();
			identity.specialOrganisation = in.readString();
			identity.memberOfFamily = in.readString();
			identity.dateAndCountryOfProtection = in.readString();
			identity.workPermitMention = in.readString();
			identity.vatNumber1 = in.readString();
			identity.vatNumber2 = in.readString();
			identity.regionNumber = in.readString();
			return identity;
		}

		@Override
		public Identity[] newArray(int size) {
			// Returns an array of the requested size filled with nulls, as Parcelable.Creator
			// expects.
			return new Identity[size];
		}
	};
}
