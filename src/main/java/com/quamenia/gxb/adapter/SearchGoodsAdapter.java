/*
 * Feeds a ListView with goods search results, one Goods item per row with its image, name, price,
 * distance and badges for promotion and recommendation. The constructor installs a scroll listener
 * that pauses Picasso requests under the adapter's tag object while the list moves and resumes
 * them when it goes idle. getView inflates and sizes a row only when no recycled view is given,
 * and stores a ViewHolder in the row's tag. Later calls reuse that holder and only rebind data.
 * The width and height fields carry the image size found at inflate time into every image load.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.utils.BitmapFormation;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.Tools;

import java.util.ArrayList;

public class SearchGoodsAdapter extends BaseAdapter
{

	private Context context;
	private ArrayList<Goods> dataList;
	/**
	 * Shared key passed to pauseTag and resumeTag; only requests carrying this same object as
	 * their tag are affected.
	 */
	private Object tag = new Object();
	/**
	 * Image size in pixels, set when a row is inflated and reused by every later load, including
	 * loads for rows bound from recycled views.
	 */
	private int width;
	private int height;

	public SearchGoodsAdapter(ListView listview, Context context, ArrayList<Goods> dataList)
	{

		this.context = context;
		this.dataList = dataList;
		listview.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int state)
			{
				// Loads resume only once scrolling stops; both touch scrolling and flinging count
				// as moving and pause them.
				if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					PicassoUtils.getInstance(context).resumeTag(tag);
				}
				else
				{
					PicassoUtils.getInstance(context).pauseTag(tag);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});

	}

	@Override
	public int getCount()
	{
		// A null list reads as empty, so the ListView shows no rows.
		return dataList == null ? 0 : dataList.size();

	}

	@Override
	public Object getItem(int position)
	{
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		ViewHolder viewHolder = null;
		// A null convertView means there is no row to recycle, so child views are looked up once
		// here and cached in the holder kept in the row's tag.
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.search_list_layout, null);
			viewHolder.goods_image = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.tv_dis = (TextView) convertView.findViewById(R.id.dis);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.tv_price = (TextView) convertView.findViewById(R.id.price);
			viewHolder.is_limit = (ImageView) convertView.findViewById(R.id.is_limit);
			viewHolder.is_recommand = (ImageView) convertView.findViewById(R.id.is_recommend);
			ViewGroup.LayoutParams params = viewHolder.goods_image.getLayoutParams();
			// Worked example for the special-phone branch: a screen 1080 pixels wide gives
			// round(1080 × 0.2667) = 288 on each side. On other phones the image takes the
			// placeholder drawable's size, so the loaded picture fills the same box as the
			// placeholder.
			if (Tools.isSpecialPhone(context))
			{
				// image side is 4/15 of the screen width
				params.height = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.2666666666667f);
				params.width = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.2666666666667f);
				width = params.width;
				height = params.height;
				LogUtils.logV("params.width=" + params.width);
				LogUtils.logV("params.height=" + params.height);
			}
			else
			{
				params.height = Tools.getHeight(R.drawable.home_search_picture_loaing, context);
				params.width = Tools.getWidth(R.drawable.home_search_picture_loaing, context);
				width = params.width;
				height = params.height;
			}
			viewHolder.goods_image.setLayoutParams(params);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Goods goods = dataList.get(position);

		// goods.url must hold at least one entry; the image is transformed, resized to the cached
		// size and center-cropped, and the placeholder shows until it arrives.
		PicassoUtils.getInstance(context).load(goods.url[0]).placeholder(R.drawable.home_search_picture_loaing).transform(new BitmapFormation(goods.url[0], width, height))
				.resize(width, height).centerCrop().into(viewHolder.goods_image);

		viewHolder.tv_name.setText(goods.goods_name);
		// A promotion flag of exactly 1 shows the promotion price and the limit badge. Any other
		// value shows the regular price and hides the badge, so a recycled row never keeps a stale
		// badge.
		if (goods.is_promotion == 1)
		{
			viewHolder.tv_price.setText("￥"+Tools.formatPrice(goods.promotion_price));
			viewHolder.is_limit.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.tv_price.setText("￥"+Tools.formatPrice(goods.goods_price));
			viewHolder.is_limit.setVisibility(View.GONE);
		}
		// Distances over 1000 are divided by 1000 and suffixed with km, so 2500 becomes
		// formatDistance(2.5) + "km". A value of 1000 or less keeps its raw number with m.
		if (goods.distance / 1000.0 > 1.0)
		{
			viewHolder.tv_dis.setText(Tools.formatDistance(goods.distance / 1000.0) + "km");
		}
		else
		{
			viewHolder.tv_dis.setText(Tools.formatDistance(goods.distance) + "m");
		}
		// Any nonzero recommendation flag shows the badge, while the promotion check above needs
		// exactly 1.
		viewHolder.is_recommand.setVisibility(goods.is_recommand == 0 ? View.GONE : View.VISIBLE);
		return convertView;
	}

	/**
	 * Caches a row's child views so that getView skips findViewById when a row is recycled.
	 */
	class ViewHolder
	{
		ImageView goods_image;
		TextView tv_name;
		TextView tv_dis;
		TextView tv_price;
		ImageView is_limit;
		ImageView is_recommand;
	}

}
