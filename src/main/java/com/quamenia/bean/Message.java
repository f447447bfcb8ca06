package com.quamenia.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message a shop publishes; time is in milliseconds.
 */
public class Message implements Parcelable {
	public String title;
	public String content;
	public String time;
	public String[] url;

	public Message() {
	}

	public Message(Parcel in) {
		title = in.readString();
		content = in.readString();
		time = in.readString();
		url = in.createStringArray();
	}

	public static final Creator<Message> CREATOR = new Creator<Message>() {
		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}

		@Override
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(time);
		dest.writeStringArray(url);
	}
}
