/*
 * Feeds a ListView of shops, one Shop per row with its image, full address, distance, a discount
 * label, an update label and four status badges. getView inflates and sizes a row only when no
 * recycled view is given, caches its views in a ViewHolder kept in the row's tag, and then binds
 * every field for the current position. The constructor also installs a scroll listener, but that
 * listener only logs state changes and does not pause image loading. Image loads run at high
 * priority inside a try block whose exceptions are printed, so binding of the badges after it
 * still goes ahead.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Shop;
import com.quamenia.utils.BitmapFormation;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ShopListAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<Shop> shopList;
	PreferenceUtils mPreferenceUtils;
	Object tag = new Object();
	private int width;
	private int height;

	public ShopListAdapter(ListView listview, Context context, ArrayList<Shop> shopList)
	{

		this.context = context;
		this.shopList = shopList;
		mPreferenceUtils = PreferenceUtils.getInstance();
		listview.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int state)
			{
				LogUtils.logV("onScrollStateChanged:");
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
		// A null list means zero rows.
		return shopList == null ? 0 : shopList.size();

	}

	@Override
	public Object getItem(int position)
	{
		return shopList.get(position);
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
		// Child views are looked up only when a row is first inflated; recycled rows get them back
		// from the holder in their tag.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.shop_collect_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.shop_image = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.shop_name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.shop_dis = (TextView) convertView.findViewById(R.id.dis);
			viewHolder.shop_address = (TextView) convertView.findViewById(R.id.address);
			viewHolder.is_new = (ImageView) convertView.findViewById(R.id.is_new);
			viewHolder.is_limit = (ImageView) convertView.findViewById(R.id.is_limit);
			viewHolder.is_recommend = (ImageView) convertView.findViewById(R.id.is_recommend);
			viewHolder.is_hot = (ImageView) convertView.findViewById(R.id.is_hot);
			viewHolder.tv_new = (TextView) convertView.findViewById(R.id.has_new);
			viewHolder.tv_discount = (TextView) convertView.findViewById(R.id.discount);
			ViewGroup.LayoutParams params = viewHolder.shop_image.getLayoutParams();
			// Worked example for the special-phone branch: a screen 1080 pixels wide sets both
			// layout sides to 288. Otherwise the placeholder drawable's measured size is used.
			if (Tools.isSpecialPhone(context))
			{
				// image side is 4/15 of the screen width
				params.height = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.2666666666667f);
				params.width = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.2666666666667f);
				width = params.width;
				height = params.width;
			}
			else
			{
				params.height = Tools.getHeight(R.drawable.home_search_picture_loaing, context);
				params.width = Tools.getWidth(R.drawable.home_search_picture_loaing, context);
				width = params.width;
				height = params.width;
			}
			viewHolder.shop_image.setLayoutParams(params);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Shop shop = shopList.get(position);

		// Province, city, area and street are joined with no separator; by string concatenation a
		// null part appears as the text "null".
		viewHolder.shop_address.setText(shop.shopAddressProvince + shop.shopAddressCity + shop.shopAddressArea + shop.address);
		viewHolder.shop_name.setText(shop.shop_name);
		// Over 1000, the distance is divided by 1000 and suffixed with km, so 1500 shows
		// formatDistance(1.5) + "km". Up to 1000, it stays in m.
		if (shop.distance / 1000.0 > 1.0)
		{
			viewHolder.shop_dis.setText(Tools.formatDistance(shop.distance / 1000.0) + "km");
		}
		else
		{
			viewHolder.shop_dis.setText(Tools.formatDistance(shop.distance) + "m");
		}

		// The discount is boxed into the label's tag and read back below, where the casts need the
		// boxed value to be a Double.
		viewHolder.tv_discount.setTag(shop.discount);
		// Three checks run in order, and each later one can hide the label. A discount in range
		// with a promotion shows it, so 7.0 gives "全场7.0折起". A stored value of exactly 10 or 0
		// then hides it, and so does a promotion flag of 0.
		if (shop.discount > 0.0 && shop.discount < 10.0&&shop.is_promotion ==1)
		{
			viewHolder.tv_discount.setVisibility(View.VISIBLE);
			viewHolder.tv_discount.setText("全场" + shop.discount + "折起");
		}
		else if (shop.discount == 10.0)
		{
			viewHolder.tv_discount.setVisibility(View.GONE);
		}

		if (((Double) viewHolder.tv_discount.getTag()) == 10.0 || ((Double) viewHolder.tv_discount.getTag()) == 0.0)
		{
			viewHolder.tv_discount.setVisibility(View.GONE);
		}
		if (shop.is_promotion == 0)
		{
			viewHolder.tv_discount.setVisibility(View.GONE);
		}

		// The update label shows only for the exact string "1". Otherwise it becomes INVISIBLE and
		// keeps its space in the row.
		if (!TextUtils.isEmpty(shop.update) && shop.update.equals("1"))
		{
			viewHolder.tv_new.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.tv_new.setVisibility(View.INVISIBLE);
		}
		try
		{
			// shop.url must hold at least one entry; an empty array throws inside the try and the
			// exception is only printed.
			PicassoUtils.getInstance(context).load(shop.url[0]).placeholder(R.drawable.home_search_picture_loaing).priority(Picasso.Priority.HIGH)
					.transform(new BitmapFormation(shop.url[0], width, height)).resize(width, height).centerCrop().into(viewHolder.shop_image);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Badges are rebound on every call, each shown only for a flag of exactly 1.
		viewHolder.is_new.setVisibility(shop.is_new == 1 ? View.VISIBLE : View.GONE);
		viewHolder.is_limit.setVisibility(shop.is_promotion == 1 ? View.VISIBLE : View.GONE);
		viewHolder.is_recommend.setVisibility(shop.is_recommand == 1 ? View.VISIBLE : View.GONE);
		viewHolder.is_hot.setVisibility(shop.is_hot == 1 ? View.VISIBLE : View.GONE);

		return convertView;

	}

	/**
	 * Caches one row's child views so that recycled rows skip findViewById.
	 */
	class ViewHolder
	{

		ImageView shop_image;
		TextView shop_name;
		TextView shop_dis;
		TextView shop_address;
		ImageView is_recommend;
		ImageView is_new;
		ImageView is_limit;
		ImageView is_hot;
		TextView tv_new;
		TextView tv_discount;
	}

}
