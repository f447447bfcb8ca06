/*
 * Binds City items into city_item rows and shows the header on the first row of each run of equal
 * headers, so the list must already be grouped by header. getPositionForSection matches a section
 * index against the first char of each header.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.City;

import java.util.ArrayList;

/**
 * The sorted city list, with a letter header above the first city of each letter. As in
 * ContactAdapter, a section index is the letter's char code, for the letter bar.
 */
public class CityAdapter extends BaseAdapter implements SectionIndexer {

	private Context context;
	private ArrayList<City> list;

	public CityAdapter(Context context, ArrayList<City> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.city_item, parent, false);
		}
		TextView tv_header = (TextView) convertView.findViewById(R.id.header);
		City city = list.get(position);
		// The header is shown when it differs from the previous row's header. For headers A, A, B,
		// rows 0 and 2 show one and row 1 hides its header.
		if (position == 0 || !city.header.equals(list.get(position - 1).header)) {
			tv_header.setVisibility(View.VISIBLE);
			tv_header.setText(city.header);
		} else {
			tv_header.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(city.cityName);
		return convertView;
	}

	@Override
	public Object[] getSections() {
		// No section objects are given, so any letter bar relies only on getPositionForSection.
		return null;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Linear scan for the first row whose header starts with the char whose code is
		// sectionIndex; for example, 66 matches a header starting with 'B'. Returns -1 when there
		// is none or the list is null.
		for (int i = 0; list != null && i < list.size(); i++) {
			String header = list.get(i).header;
			if (!TextUtils.isEmpty(header) && header.charAt(0) == sectionIndex) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}
}
