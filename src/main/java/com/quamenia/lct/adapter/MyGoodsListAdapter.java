/*
 * Rows of the seller's goods in one state, on sale or taken down, as isSale fixes it at
 * construction. getView fills in the picture, name, price and badges and stores two tags: the
 * Goods on the edit control for the host's handler, and the position on the sale button. The sale
 * button's click listener is set once per inflated row. A tap on it passes the position, the goods
 * and isSale to OnChangeListener, which carries out the change.
 */
package com.quamenia.lct.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.Tools;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * The seller's goods, on sale or taken down. Each row has an edit control (android:onClick "edit"
 * of the host, with the Goods as its tag) and a control that asks the listener to change the
 * goods' sale state.
 */
public class MyGoodsListAdapter extends BaseAdapter {

	public interface OnChangeListener {
		public void OnChange(int position, Goods goods, boolean isSale);
	}

	private Context context;
	private ArrayList<Goods> list;
	/**
	 * Sets the button text and tells the listener which way the change goes; true means the listed
	 * goods are on sale.
	 */
	private boolean isSale;
	private OnChangeListener onChangeListener;

	public MyGoodsListAdapter(PullToRefreshListView listView, Context context, ArrayList<Goods> list, boolean isSale) {
		this.context = context;
		this.list = list;
		this.isSale = isSale;
	}

	public OnChangeListener getOnChangeListener() {
		return onChangeListener;
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.my_goods_item, parent, false);
			convertView.findViewById(R.id.sale).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (onChangeListener != null) {
						// The goods are read from the list when the tap happens, so they match the
						// position the row now shows.
						onChangeListener.OnChange(position, list.get(position), isSale);
					}
				}
			});
		}
		// The state text holds the 推荐 badge when is_recommand is 1 and the 限时 badge when
		// is_promotion is 1; when both flags are 0 the text is empty.
		Goods goods = list.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		// Only the first picture url is loaded; when there are no urls, no load is started.
		if (goods.url != null && goods.url.length > 0) {
			PicassoUtils.getInstance(context).load(goods.url[0]).placeholder(R.drawable.goods_pic_loading).into(image);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(goods.goods_name);
		((TextView) convertView.findViewById(R.id.price)).setText("￥" + Tools.formatPrice(goods.goods_price));
		((TextView) convertView.findViewById(R.id.state)).setText((goods.is_recommand == 1 ? "推荐 " : "") + (goods.is_promotion == 1 ? "限时" : ""));
		// The host's edit handler gets the Goods itself through this tag, not a position.
		convertView.findViewById(R.id.edit).setTag(goods);
		Button sale = (Button) convertView.findViewById(R.id.sale);
		// Rewritten on every bind so that the listener, bound once, reports the position this row
		// now shows.
		sale.setTag(position);
		// 下架 on the on-sale list, 上架 on the other.
		sale.setText(isSale ? "下架" : "上架");
		return convertView;
	}
}
