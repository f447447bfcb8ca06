/*
 * One shop's cart or order as parsed. It holds the buyer and seller chat ids, the totals and fees,
 * the delivery address and its goods lines in list.
 */
package com.quamenia.bean;

import java.util.ArrayList;

/**
 * A cart or order of one shop; status holds a ShopCartHelper.Status value.
 */
public class ShopCart {
	public int delivery_number;
	public int payment_type;
	public int total_no;
	public int status;
	public Address address;
	public String seller_easemob;
	public String buyer_easemob;
	public String easemob;
	public String shop_id;
	public String shop_name;
	public String trade_no;
	public String introduction;
	public String total_fee;
	public String old_total_fee;
	public String trade_time;
	public double yun_fee;
	public ArrayList<GoodsCarts> list = new ArrayList<GoodsCarts>();
}
