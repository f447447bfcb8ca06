package com.quamenia.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A goods item; start_time and end_time are epoch seconds, list holds its types (parsers only add to it).
 */
public class Goods implements Parcelable {
	public String goods_id;
	public String goods_name;
	public String shop_id;
	public String shop_name;
	public String introduction;
	public String phoneNumber;
	public String easemob;
	public String add_time;
	public String start_time;
	public String end_time;
	public double goods_price;
	public double promotion_price;
	public double discount;
	public double distance;
	public double delivery_distance;
	public double delivery_limit;
	public int is_promotion;
	public int is_recommand;
	public int is_sale;
	public int collection_num;
	public String[] url;
	public ArrayList<GoodsType> list = new ArrayList<GoodsType>();

	public Goods() {
	}

	public Goods(Parcel in) {
		goods_id = in.readString();
		goods_name = in.readString();
		shop_id = in.readString();
		shop_name = in.readString();
		introduction = in.readString();
		phoneNumber = in.readString();
		easemob = in.readString();
		add_time = in.readString();
		start_time = in.readString();
		end_time = in.readString();
		goods_price = in.readDouble();
		promotion_price = in.readDouble();
		discount = in.readDouble();
		distance = in.readDouble();
		delivery_distance = in.readDouble();
		delivery_limit = in.readDouble();
		is_promotion = in.readInt();
		is_recommand = in.readInt();
		is_sale = in.readInt();
		collection_num = in.readInt();
		url = in.createStringArray();
		list = in.createTypedArrayList(GoodsType.CREATOR);
	}

	public static final Creator<Goods> CREATOR = new Creator<Goods>() {
		@Override
		public Goods[] newArray(int size) {
			return new Goods[size];
		}

		@Override
		public Goods createFromParcel(Parcel source) {
			return new Goods(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(goods_id);
		dest.writeString(goods_name);
		dest.writeString(shop_id);
		dest.writeString(shop_name);
		dest.writeString(introduction);
		dest.writeString(phoneNumber);
		dest.writeString(easemob);
		dest.writeString(add_time);
		dest.writeString(start_time);
		dest.writeString(end_time);
		dest.writeDouble(goods_price);
		dest.writeDouble(promotion_price);
		dest.writeDouble(discount);
		dest.writeDouble(distance);
		dest.writeDouble(delivery_distance);
		dest.writeDouble(delivery_limit);
		dest.writeInt(is_promotion);
		dest.writeInt(is_recommand);
		dest.writeInt(is_sale);
		dest.writeInt(collection_num);
		dest.writeStringArray(url);
		dest.writeTypedList(list);
	}
}
