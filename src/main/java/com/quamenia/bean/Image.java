package com.quamenia.bean;

/**
 * A user's photo URL and name, cached by easemob id.
 */
public class Image {
	public String path;
	public String user_name;
}
