/*
 * Binds a list of district names into text_item rows for a grid. Each row's position is kept in
 * its view tag. Only when the context is AreaSelectActivity does a row get its own click listener,
 * which stores the tapped district in PreferenceUtils and finishes that activity.
 */
package com.quamenia.gxb.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.gxb.activity.AreaSelectActivity;
import com.quamenia.utils.PreferenceUtils;

import java.util.ArrayList;

/**
 * Grid of district names. On the district screen (AreaSelectActivity, which sets no item listener)
 * a tap picks the district and closes the screen; elsewhere the grid's own listener handles taps.
 */
public class AreaAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> list;

	public AreaAdapter(Context context, ArrayList<String> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public String getItem(int position) {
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
			if (context instanceof AreaSelectActivity) {
				// The listener is attached once, when the view is inflated. It reads the position
				// from the tag at tap time, so a recycled row still picks the district it
				// currently shows.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The same choice the shop list makes: the district, no located address,
						// and a refresh of the home screen.
						PreferenceUtils.getInstance().setDstArea(list.get((Integer) v.getTag()));
						PreferenceUtils.getInstance().setMyLocationAddress("");
						PreferenceUtils.getInstance().setRefresh(true);
						((Activity) context).finish();
					}
				});
			}
		}
		// The tag is set on every bind, because a recycled view moves to a new position.
		convertView.setTag(position);
		((TextView) convertView.findViewById(R.id.text)).setText(list.get(position));
		return convertView;
	}
}
