/*
 * Lists chat conversations, one row per MessageDetail, with the shop avatar, name, last message,
 * time and an unread badge. When a row is first inflated, getView picks the avatar box size and
 * stores it in the width and height fields. Every later bind passes those fields to Picasso as the
 * resize target. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.MessageDetail;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.Tools;
import com.easemob.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class MsgAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<MessageDetail> list;
	private LayoutInflater inflater;
	/**
	 * Avatar size in pixels, written whenever a row is inflated and read on every bind; both
	 * branches compute it from the same inputs each time, so all rows get the same value.
	 */
	private int width;
	private int height;

	public MsgAdapter(Context context,ArrayList<MessageDetail> list) {
		this.context = context;
		this.list=list;
		inflater = LayoutInflater.from(context);
		
	}

	@Override
	public int getCount() {
		// A null list reports zero rows.
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_chat_history, null);
			holder.iv_header = (ImageView) convertView.findViewById(R.id.iv_header);
			holder.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_number = (TextView) convertView.findViewById(R.id.number);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			// Example for this branch: a screen 1000 px wide gives 1000*100/720 = 138 px per side,
			// because integer division drops the fraction.
			if (Tools.isSpecialPhone(context)) {
				ViewGroup.LayoutParams lp = holder.iv_header.getLayoutParams();
				lp.width=context.getResources().getDisplayMetrics().widthPixels*100/720;			
				lp.height=context.getResources().getDisplayMetrics().widthPixels*100/720;
				holder.iv_header.setLayoutParams(lp);
				width = lp.width;
				height = lp.height;
			}else {
				ViewGroup.LayoutParams lp = holder.iv_header.getLayoutParams();
				// Otherwise the box takes the size Tools reports for the chat_head drawable, the
				// same image used as the placeholder and the error image.
				lp.width=Tools.getWidth(R.drawable.chat_head, context);			
				lp.height=Tools.getHeight(R.drawable.chat_head, context);
				holder.iv_header.setLayoutParams(lp);
				width = lp.width;
				height = lp.height;
			}
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		MessageDetail msg = list.get(position);
		PicassoUtils.getInstance(context).load(msg.shop_url).placeholder(R.drawable.chat_head).error(context.getResources().getDrawable(R.drawable.chat_head)).resize(width, height).centerCrop().into(holder.iv_header);
		holder.tv_name.setText(msg.shop_name);
		holder.tv_number.setTag(msg.easemob);
		// An unread count of 0 hides the badge; a positive count shows it with the number as its
		// text.
		if (msg.unReadMsg==0) {
			holder.tv_number.setVisibility(View.GONE);
		}else if (msg.unReadMsg>0&&msg.easemob.equals(holder.tv_number.getTag())){
			holder.tv_number.setVisibility(View.VISIBLE);
			holder.tv_number.setText(msg.unReadMsg+"");
		}
		holder.tv_msg.setText(msg.title);
		// time holds seconds as a numeric string and is multiplied by 1000 to get milliseconds for
		// Date, so "60" becomes 60000 ms; a non-numeric value makes parseLong throw. An empty or
		// null time falls back to the current moment.
		if (!TextUtils.isEmpty(msg.time)) {
			holder.tv_time.setText(DateUtils.getTimestampString(new Date(Long.parseLong(msg.time)*1000)));
		}else {
			holder.tv_time.setText(DateUtils.getTimestampString(new Date()));
		}
		return convertView;
	}

	/**
	 * Cached child views of one row, stored as the row's tag.
	 */
	class ViewHolder {

		/** 和谁聊天 */
		TextView tv_name;
		/** 消息未读数 */
		TextView tv_number;
		/** 最后一条消息的内容 */
		TextView tv_msg;
		/** 最后一条消息的时间 */
		TextView tv_time;
		/** 用户头像 */
		ImageView iv_header;

	}



}
