/*
 * Binds a list of GoodsType models to rows and reports taps on each row's edit control. The click
 * listener is attached once per inflated row. It reads the row's current position from the edit
 * view's tag, which getView rewrites on every bind, so a recycled row reports the model it now
 * shows. The adapter stores the caller's list itself, so changes the caller makes to it appear
 * after notifyDataSetChanged.
 */
package com.quamenia.lct.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.GoodsType;
import com.quamenia.utils.Tools;

import java.util.ArrayList;

/**
 * Rows of a goods item's models: name, price and stock. The row's edit control reports the model;
 * the rest of the row is left to the list (a long press deletes).
 */
public class GoodsTypeAdapter extends BaseAdapter {

	public interface onItemClickListener {
		public void OnItemClickListener(int position, GoodsType type);
	}

	private Context context;
	private ArrayList<GoodsType> list;
	/**
	 * Optional; when none is set, taps on edit do nothing.
	 */
	private onItemClickListener listener;

	public GoodsTypeAdapter(Context context, ArrayList<GoodsType> list) {
		this.context = context;
		this.list = list;
	}

	public void setOnItemClickListener(onItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public GoodsType getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.goods_type_item, parent, false);
			convertView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (listener != null) {
						// The model is looked up when the tap happens, so it is the entry at that
						// position at that moment.
						listener.OnItemClickListener(position, list.get(position));
					}
				}
			});
		}
		// The price is shown with two decimals after the ￥ sign, so 8.5 shows as ￥8.50; the stock
		// count follows the 库存 label.
		GoodsType type = list.get(position);
		// This must be set on every bind, because the click handler has no other way to learn
		// which position the row now shows.
		convertView.findViewById(R.id.edit).setTag(position);
		((TextView) convertView.findViewById(R.id.type)).setText(type.type);
		((TextView) convertView.findViewById(R.id.price)).setText("￥" + Tools.formatPrice(type.price));
		((TextView) convertView.findViewById(R.id.count)).setText("库存" + type.count);
		return convertView;
	}
}
