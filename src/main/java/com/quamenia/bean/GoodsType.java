package com.quamenia.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A type (variant) of a goods item: name, stock and price; id is empty until saved.
 */
public class GoodsType implements Parcelable {
	public String id;
	public String type;
	public int count;
	public double price;

	public GoodsType() {
	}

	public GoodsType(Parcel in) {
		id = in.readString();
		type = in.readString();
		count = in.readInt();
		price = in.readDouble();
	}

	public static final Creator<GoodsType> CREATOR = new Creator<GoodsType>() {
		@Override
		public GoodsType[] newArray(int size) {
			return new GoodsType[size];
		}

		@Override
		public GoodsType createFromParcel(Parcel source) {
			return new GoodsType(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(type);
		dest.writeInt(count);
		dest.writeDouble(price);
	}
}
