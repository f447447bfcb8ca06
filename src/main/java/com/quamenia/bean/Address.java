package com.quamenia.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A delivery address; status 1 marks the default address.
 */
public class Address implements Parcelable {
	public String id;
	public String easemob;
	public String linkman;
	public String phoneNumber;
	public String province;
	public String city;
	public String district;
	public String address;
	public int status;

	public Address() {
	}

	/** The address as the order screens show it. */
	@Override
	public String toString() {
		return province + city + district + address;
	}

	public Address(Parcel in) {
		id = in.readString();
		easemob = in.readString();
		linkman = in.readString();
		phoneNumber = in.readString();
		province = in.readString();
		city = in.readString();
		district = in.readString();
		address = in.readString();
		status = in.readInt();
	}

	public static final Creator<Address> CREATOR = new Creator<Address>() {
		@Override
		public Address[] newArray(int size) {
			return new Address[size];
		}

		@Override
		public Address createFromParcel(Parcel source) {
			return new Address(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(easemob);
		dest.writeString(linkman);
		dest.writeString(phoneNumber);
		dest.writeString(province);
		dest.writeString(city);
		dest.writeString(district);
		dest.writeString(address);
		dest.writeInt(status);
	}
}
