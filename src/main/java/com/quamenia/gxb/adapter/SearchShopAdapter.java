/*
 * Feeds a ListView with shop search results, one Shop per row with its ad image, name, address,
 * distance, four status badges and a discount label. As in the goods list, the constructor
 * registers a scroll listener that pauses Picasso requests under the adapter's tag object during
 * scrolling and resumes them at idle. Here every image load is tagged with that object, so the
 * pause reaches those loads. getView inflates and sizes a row only when nothing is recycled and
 * caches the row's views in a ViewHolder stored in the row's tag. It then rebinds every shown
 * field on each call.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Shop;
import com.quamenia.utils.BitmapFormation;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.Tools;

import java.util.ArrayList;

public class SearchShopAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<Shop> shopList;
	/**
	 * Links the scroll listener to each image load in getView: both use this same object.
	 */
	private Object tag = new Object();
	private int width;
	private int height;

	public SearchShopAdapter(ListView listview, Context context, ArrayList<Shop> shopList)
	{
		this.context = context;
		this.shopList = shopList;
		listview.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int state)
			{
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
		// A null list means zero rows.
		return shopList == null ? 0 : shopList.size();
	}

	/**
	 * Returns the Shop itself, narrowing BaseAdapter's Object return type, so callers need no
	 * cast.
	 */
	@Override
	public Shop getItem(int position)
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

		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.shop_collect_layout, null);
			viewHolder.shop_image = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.shop_name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.shop_dis = (TextView) convertView.findViewById(R.id.dis);
			viewHolder.shop_address = (TextView) convertView.findViewById(R.id.address);
			viewHolder.is_hot = (ImageView) convertView.findViewById(R.id.is_hot);
			viewHolder.is_limit = (ImageView) convertView.findViewById(R.id.is_limit);
			viewHolder.is_new = (ImageView) convertView.findViewById(R.id.is_new);
			viewHolder.is_recommend = (ImageView) convertView.findViewById(R.id.is_recommend);
			viewHolder.container = (LinearLayout) convertView.findViewById(R.id.cat_container);
			ViewGroup.LayoutParams params = viewHolder.shop_image.getLayoutParams();
			// The has-new label is hidden once at inflate time and is not bound again in this
			// adapter.
			viewHolder.tx_has_new = (TextView) convertView.findViewById(R.id.has_new);
			viewHolder.tx_has_new.setVisibility(View.GONE);
			viewHolder.tv_discount = (TextView) convertView.findViewById(R.id.discount);
			// Worked example for the special-phone branch: a screen 720 pixels wide gives
			// round(720 × 0.2667) = 192 for both sides. Otherwise the placeholder drawable's
			// measured dimensions are used.
			if (Tools.isSpecialPhone(context))
			{
				// image side is 4/15 of the screen width
				params.height = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.2666666666667f);
				params.width = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.2666666666667f);
				width = params.width;
				height = params.height;
			}
			else
			{
				params.height = Tools.getHeight(R.drawable.home_search_picture_loaing, context);
				params.width = Tools.getWidth(R.drawable.home_search_picture_loaing, context);
				width = params.width;
				height = params.height;
			}
			viewHolder.shop_image.setLayoutParams(params);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Shop shop = shopList.get(position);
		// Tagging the request lets the scroll listener pause it. The ad image is transformed,
		// resized to the cached row size and center-cropped.
		PicassoUtils.getInstance(context).load(shop.shop_ad).tag(tag).placeholder(R.drawable.home_search_picture_loaing)
				.transform(new BitmapFormation(shop.shop_ad, width, height)).resize(width, height).centerCrop().into(viewHolder.shop_image);
		// Each badge is set on every bind and shown only for a flag of exactly 1, so a recycled
		// row does not carry badges from an earlier shop.
		if (shop.is_hot == 1)
		{
			viewHolder.is_hot.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.is_hot.setVisibility(View.GONE);
		}
		if (shop.is_new == 1)
		{
			viewHolder.is_new.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.is_new.setVisibility(View.GONE);
		}
		if (shop.is_promotion == 1)
		{
			viewHolder.is_limit.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.is_limit.setVisibility(View.GONE);
		}
		if (shop.is_recommand == 1)
		{
			viewHolder.is_recommend.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.is_recommend.setVisibility(View.GONE);
		}
		// When all four flags are 0, the badge container becomes INVISIBLE rather than GONE,
		// keeping its space so the row layout does not shift. A nonzero flag other than 1 hides
		// its own badge but still keeps the container visible.
		if (shop.is_hot == 0 && shop.is_new == 0 && shop.is_promotion == 0 && shop.is_recommand == 0)
		{
			viewHolder.container.setVisibility(View.INVISIBLE);
		}
		else
		{
			viewHolder.container.setVisibility(View.VISIBLE);
		}

		viewHolder.shop_address.setText(shop.address);
		viewHolder.shop_name.setText(shop.shop_name);
		// The threshold 0.1 km means anything over 100 is shown in km, with the raw double text:
		// 250 becomes "0.25km". Otherwise the double's text adds ".0": 80 becomes "80.0m".
		if (shop.distance / 1000.0 > 0.1)
		{

			viewHolder.shop_dis.setText((shop.distance / 1000.0) + "km");
		}
		else
		{
			viewHolder.shop_dis.setText(shop.distance + "m");
		}
		// The label appears only for a promotion whose discount lies strictly between 0 and 10;
		// 8.5, for example, gives "全场8.5折起". A discount of 0 or 10, or no promotion, hides it.
		if (shop.discount > 0.0 && shop.discount < 10.0&&shop.is_promotion==1)
		{
			viewHolder.tv_discount.setVisibility(View.VISIBLE);
			viewHolder.tv_discount.setText("全场" + shop.discount + "折起");
		}
		else
		{
			viewHolder.tv_discount.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds a row's child views. They are filled once at inflate time and read back from the row's
	 * tag on reuse.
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
		TextView tx_has_new;
		LinearLayout container;
		TextView tv_discount;

	}

}
