package com.quamenia.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact, keyed by easemob; name is the remark, header the index letter (sex: 1 male, 0 female).
 */
public class Friends implements Parcelable {
	public String username;
	public String easemob;
	public String name;
	public String header;
	public String photo;
	public String shopId;
	public String province;
	public String city;
	public int sex;
	public int isFriends;
	public int unReaderMsg;
	public double lat;
	public double lng;
	public String[] url;

	public Friends() {
	}

	public Friends(Parcel in) {
		username = in.readString();
		easemob = in.readString();
		name = in.readString();
		header = in.readString();
		photo = in.readString();
		shopId = in.readString();
		province = in.readString();
		city = in.readString();
		sex = in.readInt();
		isFriends = in.readInt();
		unReaderMsg = in.readInt();
		lat = in.readDouble();
		lng = in.readDouble();
		url = in.createStringArray();
	}

	public static final Creator<Friends> CREATOR = new Creator<Friends>() {
		@Override
		public Friends[] newArray(int size) {
			return new Friends[size];
		}

		@Override
		public Friends createFromParcel(Parcel source) {
			return new Friends(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(username);
		dest.writeString(easemob);
		dest.writeString(name);
		dest.writeString(header);
		dest.writeString(photo);
		dest.writeString(shopId);
		dest.writeString(province);
		dest.writeString(city);
		dest.writeInt(sex);
		dest.writeInt(isFriends);
		dest.writeInt(unReaderMsg);
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		dest.writeStringArray(url);
	}
}
