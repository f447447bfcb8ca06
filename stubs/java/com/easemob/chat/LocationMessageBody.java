/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.LocationMessageBody: a place sent in a chat message.
 */
package com.easemob.chat;

public class LocationMessageBody extends MessageBody {

	private final String address;
	final double latitude;
	final double longitude;

	public LocationMessageBody(String address, double latitude, double longitude) {
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}
}
