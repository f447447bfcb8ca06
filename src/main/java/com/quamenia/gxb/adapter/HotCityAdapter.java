/*
 * Shows the hot-city grid with SearchAdapter's text_item rows of city names, unchanged.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;

import com.quamenia.bean.City;

import java.util.ArrayList;

/**
 * Grid of the hot cities' names: the same rows of city names as SearchAdapter.
 */
public class HotCityAdapter extends SearchAdapter {

	public HotCityAdapter(Context context, ArrayList<City> list) {
		super(context, list);
	}
}
