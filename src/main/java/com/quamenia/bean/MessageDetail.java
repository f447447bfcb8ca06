/*
 * Holds one entry of a followed shop's latest-message list and carries it between components as a
 * Parcelable. The Parcel constructor and writeToParcel walk the same seven fields in the same
 * order.
 */
package com.quamenia.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The latest message of a followed shop.
 */
public class MessageDetail implements Parcelable {
	public String shop_name;
	public String title;
	public String time;
	public String easemob;
	public String shop_id;
	public String shop_url;
	public int unReadMsg;

	public MessageDetail() {
	}

	/**
	 * Reads six strings and then the unread count, in exactly the order writeToParcel writes them.
	 * Adding or moving a field on one side only shifts every later read.
	 */
	public MessageDetail(Parcel in) {
		shop_name = in.readString();
		title = in.readString();
		time = in.readString();
		easemob = in.readString();
		shop_id = in.readString();
		shop_url = in.readString();
		unReadMsg = in.readInt();
	}

	public static final Creator<MessageDetail> CREATOR = new Creator<MessageDetail>() {
		@Override
		public MessageDetail[] newArray(int size) {
			return new MessageDetail[size];
		}

		@Override
		public MessageDetail createFromParcel(Parcel source) {
			return new MessageDetail(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(shop_name);
		dest.writeString(title);
		dest.writeString(time);
		dest.writeString(easemob);
		dest.writeString(shop_id);
		dest.writeString(shop_url);
		dest.writeInt(unReadMsg);
	}
}
