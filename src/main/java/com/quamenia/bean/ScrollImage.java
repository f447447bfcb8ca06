/*
 * Plain data for one home banner slide, filled by field name, with no behaviour of its own.
 */
package com.quamenia.bean;

/**
 * A home banner slide; type tells what a click opens (2 shop, 3 goods, 4 time-limit, 5 recommend,
 * 6 new shops, 7 hot shops).
 */
public class ScrollImage {
	public int activity_id;
	public int type;
	public String subject;
	public String image_url;
	public String shopId;
	public String goods_id;
}
