package com.quamenia.gxb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.City;

import java.util.ArrayList;

/**
 * Grid of the hot cities' names.
 */
public class HotCityAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<City> list;

	public HotCityAdapter(Context context, ArrayList<City> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public City getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.text_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.text)).setText(list.get(position).cityName);
		return convertView;
	}
}
