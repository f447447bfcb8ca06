/*
 * Binds promotion Goods into goods_recommand_adapter cells with a picture, distance, name, prices
 * and a TimeLimitLayout countdown. Every bind restarts that cell's countdown on the adapter's
 * shared Handler. A stop listener switches the cell to the full price once the time runs out.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.TimeLimitLayout;

import java.util.ArrayList;

/**
 * Grid of promotion goods, each with its promotion and old price and a countdown to end_time
 * (epoch seconds) that the given handler drives.
 */
public class TimeLimitAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Goods> list;
	private Handler handler;
	private int width, height;

	public TimeLimitAdapter(Context context, ArrayList<Goods> list, Handler handler) {
		this.context = context;
		this.list = list;
		this.handler = handler;
		// The size of the loading drawable is measured once and used as the picture size of every
		// cell.
		width = Tools.getWidth(R.drawable.waiter_pic_loading, context);
		height = Tools.getHeight(R.drawable.waiter_pic_loading, context);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Goods getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.goods_recommand_adapter, parent, false);
			ViewGroup.LayoutParams params = convertView.findViewById(R.id.image).getLayoutParams();
			// The image height is set only when a view is inflated; recycled views keep it.
			params.height = height;
		}
		final Goods goods = list.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		// goods.url must have at least one entry, because url[0] is read without a check.
		PicassoUtils.getInstance(context).load(goods.url[0]).placeholder(R.drawable.waiter_pic_loading)
				.error(R.drawable.waiter_pic_loading).resize(width, height).centerCrop().into(image);
		TextView tv_dis = (TextView) convertView.findViewById(R.id.distance);
		// Above 1 after dividing by 1000 the distance is shown through formatDistance in km;
		// otherwise the raw value is shown in m.
		if (goods.distance / 1000 > 1) {
			tv_dis.setText(Tools.formatDistance(goods.distance / 1000) + "km");
		} else {
			tv_dis.setText(Tools.formatDistance(goods.distance) + "m");
		}
		((TextView) convertView.findViewById(R.id.name)).setText(goods.goods_name);
		final TextView tv_pro = (TextView) convertView.findViewById(R.id.pro_price);
		final TextView tv_old = (TextView) convertView.findViewById(R.id.old_price);
		final TimeLimitLayout time = (TimeLimitLayout) convertView.findViewById(R.id.time);
		tv_pro.setText("￥" + Tools.formatPrice(goods.promotion_price));
		tv_old.setText("￥" + Tools.formatPrice(goods.goods_price));
		// OR-ing in the strike-through flag keeps the paint's other flags.
		tv_old.getPaint().setFlags(tv_old.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		// The old price and the countdown are made visible again because a recycled cell may have
		// been hidden by an earlier stop.
		tv_old.setVisibility(View.VISIBLE);
		time.setVisibility(View.VISIBLE);
		// end_time is parsed with Long.valueOf, so a value that is not numeric throws.
		time.setTimes(Long.valueOf(goods.end_time));
		time.setOnStopListener(new TimeLimitLayout.OnStopListener() {
			@Override
			public void stop(boolean isStop) {
				// When the promotion is over the full price is shown without a countdown.
				if (isStop) {
					time.setRun(false);
					time.setVisibility(View.GONE);
					tv_old.setVisibility(View.INVISIBLE);
					tv_pro.setText("￥" + Tools.formatPrice(goods.goods_price));
				}
			}
		});
		time.setRun(true);
		// Removing the layout from both its own queue and the handler before posting leaves one
		// pending run per cell, so a recycled cell does not count down twice.
		time.removeCallbacks(time);
		handler.removeCallbacks(time);
		handler.post(time);
		return convertView;
	}
}
