/*
 * Shows the image paths of one FileTraversal in a grid, lets the user tick some of them, and hands
 * the ticked paths back to the activity that started it. dataInit reads the traversal from the
 * "data" extra and the number of pictures already chosen from "pic_num", then wires the grid
 * adapter to onItemClickClass. That callback keeps filelist in step with each checkbox and
 * enforces the limit of four pictures. The right navigation button returns filelist under "files"
 * with RESULT_OK, while the back icon finishes with no result set.
 */
package com.quamenia.lct.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.lct.adapter.ImgsAdapter;
import com.quamenia.utils.FileTraversal;
import com.quamenia.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class ImgsActivity extends com.quamenia.gxb.activity.BaseActivity {

	Bundle bundle;
	FileTraversal fileTraversal;
	GridView imgGridView;
	ImgsAdapter imgsAdapter;
	HashMap<Integer, ImageView> hashImage;
	/**
	 * Paths ticked here, in tick order. This is the list returned under "files".
	 */
	ArrayList<String> filelist;
	Util util;
	/**
	 * Pictures the caller says were already chosen, 0 when the extra is absent. It shrinks how
	 * many may be ticked here.
	 */
	private int pic_num = 0;

	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photogrally);
	}

	@Override
	protected void initView() {
		initNavigationBar();
		imgGridView = (GridView) findViewById(R.id.gridView1);
	}

	@Override
	protected void registerListener() {

	}

	@Override
	protected void dataInit() {
		// imgGridView must already be set by initView, because the adapter is attached to it
		// below.
		bundle = getIntent().getExtras();
		pic_num = getIntent().getIntExtra("pic_num", 0);
		fileTraversal = bundle.getParcelable("data");
		// filecontent serves both as the grid's items and as the path lookup by position in the
		// click callback.
		imgsAdapter = new ImgsAdapter(this, fileTraversal.filecontent,
				onItemClickClass);
		imgGridView.setAdapter(imgsAdapter);
		hashImage = new HashMap<Integer, ImageView>();
		filelist = new ArrayList<String>();
		util = new Util(this);
	}

	class BottomImgIcon implements AdapterView.OnItemClickListener {
		int index;

		public BottomImgIcon(int index) {
			this.index = index;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	}

	// Toggles a picture; at most 4 pictures in total, counting those chosen before
	ImgsAdapter.OnItemClickClass onItemClickClass = new ImgsAdapter.OnItemClickClass() {
		// The checkbox state is flipped by hand here, so the box and filelist stay paired.
		public void OnItemClick(View v, int position, CheckBox checkBox) {

			String filePath = fileTraversal.filecontent.get(position);
			if (checkBox.isChecked()) {
				checkBox.setChecked(false);
				filelist.remove(filePath);
			} else {
				checkBox.setChecked(true);
				filelist.add(filePath);
				// The path is added first and removed again if over the limit. With pic_num 2, two
				// ticks pass (2+2=4), and a third makes 5 and is undone.
				if (filelist.size() + pic_num > 4) {
					Toast.makeText(ImgsActivity.this,
							"最多选择4张图片，您之前已经选择了" + pic_num + "张图片，现在最多只能选择"+(4-pic_num)+"张图片",
							Toast.LENGTH_SHORT).show();
					checkBox.setChecked(false);
					filelist.remove(filePath);
				}
			}

		}
	};

	private void initNavigationBar() {
		TextView title = (TextView) findViewById(R.id.navigation_title_bar);
		ImageView iv = (ImageView) findViewById(R.id.back);
		title.setText("图片选择");
		Button navigation_btn_right = (Button) findViewById(R.id.navigation_btn_right);
		navigation_btn_right.setText("完成");
		navigation_btn_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The launching intent is reused, so its original extras go back along with
				// "files".
				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("files", filelist);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void back(View v) {
		finish();
	}

}
