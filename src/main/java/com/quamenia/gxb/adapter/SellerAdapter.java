/*
 * Shows the goods of one shop's cart in a ListView, with a shop header above the first row and a
 * footer below the last, so the rows read as one block. The constructor decodes the placeholder
 * drawable once, only to read its pixel size, and every row's image view then takes that size.
 * getView inflates rows only when none is recycled and keeps their views in a ViewHolder in the
 * row's tag. Each bind writes the shop name and status from the shared ShopCart and toggles the
 * header and footer by position.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.GoodsCarts;
import com.quamenia.bean.ShopCart;
import com.quamenia.bean.Size;
import com.quamenia.datahelper.ShopCartHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

public class SellerAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<GoodsCarts> list;
	/**
	 * One cart shared by all rows; its name and status are written into each row's header views.
	 */
	private ShopCart shopCart;
	/**
	 * Placeholder bitmap size, fixed at construction and applied to every inflated image view.
	 */
	private Size size;

	public SellerAdapter(ShopCart shopCart, ArrayList<GoodsCarts> list,
			Context context) {
		this.shopCart = shopCart;
		this.list = list;
		this.context = context;
		// The bitmap is decoded only to measure it and is recycled right away, so only its two
		// dimensions are kept in memory.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.orderconfirm_pic_jiazai);
		size = new Size(bitmap.getWidth(), bitmap.getHeight());
		bitmap.recycle();
	}

	@Override
	public int getCount() {
		// A null list reads as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Views are looked up by id and stored in the holder only on first inflate; reused rows
		// get the holder back from their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item,
					null);
			viewHolder = new ViewHolder();
			ViewUtils.inject(convertView);
			viewHolder.re_header = (RelativeLayout) convertView.findViewById(R.id.header);
			viewHolder.tv_status = (TextView) convertView.findViewById(R.id.status);
			viewHolder.tv_shopname = (TextView) convertView.findViewById(R.id.owner);
			viewHolder.line_header = (TextView) convertView.findViewById(R.id.line_header);

			viewHolder.iv_image = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.tv_price = (TextView) convertView.findViewById(R.id.price);
			viewHolder.tv_nowPrice = (TextView) convertView.findViewById(R.id.now_price);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.goods_name);
			viewHolder.tv_type = (TextView) convertView.findViewById(R.id.type);
			viewHolder.tv_number = (TextView) convertView.findViewById(R.id.number);

			viewHolder.re_footer = (RelativeLayout) convertView.findViewById(R.id.footer_view);
			viewHolder.tv_line_footer = (TextView) convertView
					.findViewById(R.id.line_footer);
			viewHolder.tv_old_fee = (TextView) convertView.findViewById(R.id.old_fee);
			viewHolder.tv_heiji = (TextView) convertView.findViewById(R.id.heji);
			viewHolder.tv_total_fee = (TextView) convertView.findViewById(R.id.total_money);
			viewHolder.btn_submit = (Button) convertView.findViewById(R.id.submit);
			viewHolder.tv_line = (TextView) convertView.findViewById(R.id.line);
			viewHolder.tv_fenge = (TextView) convertView.findViewById(R.id.fenge);
			// Every inflated row's image view gets the placeholder's exact width and height in
			// pixels.
			ViewGroup.LayoutParams params = viewHolder.iv_image.getLayoutParams();
			params.width = size.getWidth();
			params.height = size.getHeight();
			viewHolder.iv_image.setLayoutParams(params);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tv_shopname.setText(shopCart.shop_name);
		// Only the FINISHED status writes a status text; this switch handles no other case.
		switch (shopCart.status) {
		case ShopCartHelper.Status.FINISHED:
			viewHolder.tv_status.setText("交易完成");
			break;
		}
		// The header shows only on the first row and the footer only on the last, so a one-item
		// list shows both on the same row. Each branch also hides its part, because a recycled row
		// may have shown it before.
		if (position == 0) {
			viewHolder.re_header.setVisibility(View.VISIBLE);
		} else {
			viewHolder.re_header.setVisibility(View.GONE);
		}
		if (position == list.size() - 1) {
			viewHolder.re_footer.setVisibility(View.VISIBLE);
		} else {
			viewHolder.re_footer.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds one row's child views; the fields are filled by the findViewById calls in getView.
	 */
	class ViewHolder {
		@ViewInject(R.id.header)
		RelativeLayout re_header;
		@ViewInject(R.id.status)
		TextView tv_status;
		@ViewInject(R.id.owner)
		TextView tv_shopname;
		@ViewInject(R.id.line_header)
		TextView line_header;
		@ViewInject(R.id.image)
		ImageView iv_image;
		@ViewInject(R.id.price)
		TextView tv_price;
		@ViewInject(R.id.now_price)
		TextView tv_nowPrice;
		@ViewInject(R.id.goods_name)
		TextView tv_name;
		@ViewInject(R.id.type)
		TextView tv_type;
		@ViewInject(R.id.number)
		TextView tv_number;
		@ViewInject(R.id.footer_view)
		RelativeLayout re_footer;
		@ViewInject(R.id.line_footer)
		TextView tv_line_footer;
		@ViewInject(R.id.old_fee)
		TextView tv_old_fee;
		@ViewInject(R.id.heji)
		TextView tv_heiji;
		@ViewInject(R.id.total_money)
		TextView tv_total_fee;
		@ViewInject(R.id.submit)
		Button btn_submit;
		@ViewInject(R.id.line)
		TextView tv_line;
		TextView tv_fenge;
	}

}
