/*
 * Binds each goods entry of one order to a row showing image, name, type, count and price. The
 * constructor measures the placeholder drawable once. That size is applied to every inflated image
 * view and passed to Picasso as the resize target, so the loaded picture, placeholder and error
 * image all share one box. getView reuses recycled rows through a ViewHolder kept in the view's
 * tag.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.GoodsCarts;
import com.quamenia.bean.Size;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.Tools;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter{
	private Context context;
	private Size size;
	private ArrayList<GoodsCarts> selectList;
	public ListAdapter(ArrayList<GoodsCarts> selectList,Context context) {
		this.context=context;
		this.selectList=selectList;
		// Decodes the placeholder only to read its pixel size; the bitmap is recycled right after,
		// so only the Size object is kept.
		Bitmap b=BitmapFactory.decodeResource(context.getResources(), R.drawable.orderconfirm_pic_jiazai);
		size=new Size(b.getWidth(), b.getHeight());
		b.recycle();
		
	}

	@Override
	public int getCount() {
		// A null list reports zero rows.
		return selectList==null?0:selectList.size();
	}

	@Override
	public GoodsCarts getItem(int position) {
		return selectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if (convertView==null) {
			holder=new ViewHolder();
			convertView=View.inflate(context, R.layout.order_confirm_item, null);
			holder.iv_image=(ImageView) convertView.findViewById(R.id.image);
			holder.tv_name=(TextView) convertView.findViewById(R.id.goods_name);
			holder.tv_price=(TextView) convertView.findViewById(R.id.price);
			holder.tv_type=(TextView) convertView.findViewById(R.id.type);
			holder.tv_number=(TextView) convertView.findViewById(R.id.number);
			holder.tv_nowPrice = (TextView) convertView.findViewById(R.id.now_price);
			// The image size is fixed only when a row is first inflated; recycled rows keep the
			// size they already have.
			ViewGroup.LayoutParams lp=holder.iv_image.getLayoutParams();
			lp.width=size.getWidth();
			lp.height=size.getHeight();
			holder.iv_image.setLayoutParams(lp);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder) convertView.getTag();
		}
		GoodsCarts goods=selectList.get(position);
		// The struck-through original price and the current price show together only when nowPrice
		// differs from price and is nonzero; a nowPrice of 0 shows the plain price alone.
		if (goods.price!=goods.nowPrice&&goods.nowPrice!=0) {
			holder.tv_price.setText("￥"+Tools.formatPrice(goods.price));
			holder.tv_nowPrice.setText("￥"+goods.nowPrice);
			// The flag is OR-ed in here and masked out in the other branch because rows are
			// recycled; without clearing it, a reused row would keep the strike-through from its
			// previous item.
			holder.tv_price.getPaint().setFlags(holder.tv_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}else {
			holder.tv_price.setText("￥"+Tools.formatPrice(goods.price));
			holder.tv_nowPrice.setText("");
			holder.tv_price.getPaint().setFlags(holder.tv_price.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
		// The count is prefixed with "x", so a count_no of 3 shows as "x3".
		holder.tv_number.setText("x"+goods.count_no);
		holder.tv_type.setText(goods.type);
		holder.tv_name.setText(goods.goods_name);
		PicassoUtils.getInstance(context).load(goods.image_url).resize(size.getWidth(), size.getHeight()).placeholder(R.drawable.orderconfirm_pic_jiazai).error(R.drawable.orderconfirm_pic_jiazai).centerCrop().into(holder.iv_image);
		
		return convertView;
	}
	/**
	 * Holds the child views found at inflation, stored as the row's tag so reuse skips
	 * findViewById.
	 */
	class ViewHolder{
		ImageView iv_image;
		TextView tv_price;
		TextView tv_name;
		TextView tv_type;
		TextView tv_number;
		TextView tv_nowPrice;
	}
   
	
    
}
