package com.quamenia.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One goods line of a cart or order.
 */
public class GoodsCarts implements Parcelable {
	public int count_no;
	public int number;
	public int is_promotion;
	public String goods_id;
	public String goods_name;
	public String type;
	public String type_id;
	public String image_url;
	public String id;
	public double price;
	public double nowPrice;
	public double discount;

	public GoodsCarts() {
	}

	public GoodsCarts(Parcel in) {
		count_no = in.readInt();
		number = in.readInt();
		is_promotion = in.readInt();
		goods_id = in.readString();
		goods_name = in.readString();
		type = in.readString();
		type_id = in.readString();
		image_url = in.readString();
		id = in.readString();
		price = in.readDouble();
		nowPrice = in.readDouble();
		discount = in.readDouble();
	}

	public static final Creator<GoodsCarts> CREATOR = new Creator<GoodsCarts>() {
		@Override
		public GoodsCarts[] newArray(int size) {
			return new GoodsCarts[size];
		}

		@Override
		public GoodsCarts createFromParcel(Parcel source) {
			return new GoodsCarts(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(count_no);
		dest.writeInt(number);
		dest.writeInt(is_promotion);
		dest.writeString(goods_id);
		dest.writeString(goods_name);
		dest.writeString(type);
		dest.writeString(type_id);
		dest.writeString(image_url);
		dest.writeString(id);
		dest.writeDouble(price);
		dest.writeDouble(nowPrice);
		dest.writeDouble(discount);
	}
}
