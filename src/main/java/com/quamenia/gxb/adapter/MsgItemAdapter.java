/*
 * Binds one shop's Message items into msg_item rows. Every row shows the same shopName, while
 * picture, title, HTML content and time come from each message. Pictures load through
 * PicassoUtils, and the time is formatted by the chat library's DateUtils.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Message;
import com.quamenia.utils.PicassoUtils;
import com.easemob.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Rows of one shop's news: its first picture, title, time (milliseconds) and text. The list's item
 * listener opens a row.
 */
public class MsgItemAdapter extends BaseAdapter {

	private String shopName;
	private ArrayList<Message> list;
	private Context context;

	public MsgItemAdapter(String shopName, ArrayList<Message> list, Context context) {
		this.shopName = shopName;
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Message getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.msg_item, parent, false);
		}
		Message msg = list.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		// The image view is hidden when a message has no URLs, and shown again otherwise, because
		// a recycled row may have been hidden.
		if (msg.url != null && msg.url.length > 0) {
			image.setVisibility(View.VISIBLE);
			// Only the first URL is loaded, with a placeholder shown until it arrives.
			PicassoUtils.getInstance(context).load(msg.url[0]).placeholder(R.drawable.xxxq_jiazai).into(image);
		} else {
			image.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(shopName);
		((TextView) convertView.findViewById(R.id.title)).setText(msg.title);
		((TextView) convertView.findViewById(R.id.content)).setText(Html.fromHtml(String.valueOf(msg.content)));
		((TextView) convertView.findViewById(R.id.time)).setText(DateUtils.getTimestampString(new Date(Long.parseLong(msg.time))));
		return convertView;
	}
}
