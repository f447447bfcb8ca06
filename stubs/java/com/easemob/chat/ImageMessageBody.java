/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.ImageMessageBody: an image message, as the
 * name of its file.
 */
package com.easemob.chat;

public class ImageMessageBody extends MessageBody {

	private final String fileName;

	ImageMessageBody(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
