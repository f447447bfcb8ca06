/*
 * A shop record, read and written by field and passed between screens as a Parcelable. Its
 * constructor and writeToParcel share one field order: fourteen strings, six doubles, seven ints,
 * then the url array and the shopCat list. Parcel values are positional, so a field added to one
 * side only corrupts every value after it.
 */
package com.quamenia.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A shop; update is "1" for a shop with pushed news and is sorted on, so it starts as "".
 */
public class Shop implements Parcelable {
	public String shop_id;
	public String shop_name;
	public String Introduction;
	public String easemob;
	public String address;
	public String shopAddressProvince;
	public String shopAddressCity;
	public String shopAddressArea;
	public String sale_start_time;
	public String sale_end_time;
	public String telNumber;
	public String phoneNumber;
	public String shop_ad;
	public String update = "";
	public double distance;
	public double lat;
	public double lng;
	public double discount;
	public double delivery_distance;
	public double delivery_limit;
	public int is_hot;
	public int is_new;
	public int is_promotion;
	public int is_recommand;
	public int is_open;
	public int collec;
	public int view;
	public String[] url;
	/**
	 * Begins empty, but a shop rebuilt from a Parcel whose list was written as null gets null
	 * here, because createStringArrayList returns null for a null list.
	 */
	public List<String> shopCat = new ArrayList<String>();

	public Shop() {
	}

	/**
	 * Each read must sit at the same position as its write in writeToParcel, since a Parcel
	 * carries no field names, only order.
	 */
	public Shop(Parcel in) {
		shop_id = in.readString();
		shop_name = in.readString();
		Introduction = in.readString();
		easemob = in.readString();
		address = in.readString();
		shopAddressProvince = in.readString();
		shopAddressCity = in.readString();
		shopAddressArea = in.readString();
		sale_start_time = in.readString();
		sale_end_time = in.readString();
		telNumber = in.readString();
		phoneNumber = in.readString();
		shop_ad = in.readString();
		update = in.readString();
		distance = in.readDouble();
		lat = in.readDouble();
		lng = in.readDouble();
		discount = in.readDouble();
		delivery_distance = in.readDouble();
		delivery_limit = in.readDouble();
		is_hot = in.readInt();
		is_new = in.readInt();
		is_promotion = in.readInt();
		is_recommand = in.readInt();
		is_open = in.readInt();
		collec = in.readInt();
		view = in.readInt();
		// A null url array is written as a null marker and read back as null, so url can be null
		// after unparcelling.
		url = in.createStringArray();
		shopCat = in.createStringArrayList();
	}

	public static final Creator<Shop> CREATOR = new Creator<Shop>() {
		@Override
		public Shop[] newArray(int size) {
			return new Shop[size];
		}

		@Override
		public Shop createFromParcel(Parcel source) {
			return new Shop(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(shop_id);
		dest.writeString(shop_name);
		dest.writeString(Introduction);
		dest.writeString(easemob);
		dest.writeString(address);
		dest.writeString(shopAddressProvince);
		dest.writeString(shopAddressCity);
		dest.writeString(shopAddressArea);
		dest.writeString(sale_start_time);
		dest.writeString(sale_end_time);
		dest.writeString(telNumber);
		dest.writeString(phoneNumber);
		dest.writeString(shop_ad);
		dest.writeString(update);
		dest.writeDouble(distance);
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		dest.writeDouble(discount);
		dest.writeDouble(delivery_distance);
		dest.writeDouble(delivery_limit);
		dest.writeInt(is_hot);
		dest.writeInt(is_new);
		dest.writeInt(is_promotion);
		dest.writeInt(is_recommand);
		dest.writeInt(is_open);
		dest.writeInt(collec);
		dest.writeInt(view);
		dest.writeStringArray(url);
		dest.writeStringList(shopCat);
	}
}
