/*
 * A support-library ViewPager subclass that adds a list of ScrollImage entries.
 */
package com.quamenia.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.quamenia.bean.ScrollImage;

import java.util.ArrayList;

public class DMViewPager extends ViewPager {
	private ArrayList<ScrollImage> dataList = new ArrayList<ScrollImage>();

	/**
	 * LayoutInflater uses this two-argument constructor when it builds the view from layout XML.
	 */
	public DMViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	
}
