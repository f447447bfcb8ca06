/*
 * Lists the goods from MyShop.myShopHelper's sale list with a checkbox on each row, and keeps the
 * selection in `map` keyed by adapter position. The select-all handler `change`, each row's
 * checkbox listener and the row click all edit `map` and the `allChecked` flag together. While
 * anything is selected, they show the bottom bar and give the list a 50 dp bottom margin. Tapping
 * the bar sends the selected goods to LimitTimeSeting for a result, and an OK reply to that
 * request closes this screen. Rows show the promotion price with the struck-through regular price
 * only while the promotion's end time, in seconds, is still ahead.
 */
package com.quamenia.lct.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Size;
import com.quamenia.gxb.activity.BaseActivity;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.ScreenUtils;
import com.quamenia.utils.Tools;

import java.util.ArrayList;
import java.util.Date;

public class GoodsList extends BaseActivity {
	private ListView goods_list;
	private ArrayList<Goods> goods_lists;
	private boolean allChecked;
	/**
	 * Request code for startActivityForResult, so onActivityResult can tell the LimitTimeSeting
	 * reply apart from other replies.
	 */
	private static final int SETPARAMS=100;
	private RelativeLayout bottomContainer;
	private Button button;
	/**
	 * Selected goods keyed by row position; getView checks each box from this map, and its size is
	 * compared with goods_lists to decide whether everything is selected.
	 */
	private ArrayMap<Integer, Goods> map = new ArrayMap<Integer, Goods>();
	private Size size;
	private myAdapter adapter;
	/**
	 * Keyed by goods id; getView removes an entry once that goods' promotion has expired.
	 */
	private ArrayMap<String, Goods> timeList;
	
	/**
	 * Toggles on allChecked: when set, it removes every position from map and drops the bottom
	 * margin; otherwise it puts each position into map and shows the bar with a 50 dp margin.
	 * Either way the button text flips to match the new state.
	 */
	public void change(View view){
		Button btn = (Button) view;
		int count;
		if(allChecked){
			count=goods_lists.size();
			for(int i=0;i<count;i++){
				if(map.containsKey(i))
					map.remove(i);
			}
			// Redrawing makes getView re-set every visible checkbox from the now-changed map.
			adapter.notifyDataSetChanged();
			allChecked=false;
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) goods_list.getLayoutParams();
			params.bottomMargin=0;
			goods_list.setLayoutParams(params);
			btn.setText("全选");
			return;
		}
		count=goods_lists.size();
		for(int i=0;i<count;i++){
			map.put(i, goods_lists.get(i));
		}
		adapter.notifyDataSetChanged();
		bottomContainer.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) goods_list.getLayoutParams();
		params.bottomMargin=ScreenUtils.dp2px(50, this);
		goods_list.setLayoutParams(params);
		allChecked=true;
		btn.setText("取消全选");
	}
	
	public void back(View v){
		finish();
	}
	
	/**
	 * Only an OK reply to SETPARAMS closes this screen; any other reply leaves the list and the
	 * selection as they were.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==Activity.RESULT_OK){
			if(requestCode==SETPARAMS){
				finish();
			}
		}
	}

	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.goods_list);
	}

	@Override
	protected void initView() {
		// Size of this drawable is the fixed width and height for every row image and for
		// Picasso's resize.
		size = Tools.getWidthandHeight(R.drawable.goods_pic, this);
		goods_lists = MyShop.myShopHelper.getSaleList();
		button = (Button) findViewById(R.id.navigation_btn_right);
		bottomContainer = (RelativeLayout) findViewById(R.id.edit);
		// Starts with no bottom bar and a zero margin, which matches the empty selection.
		bottomContainer.setVisibility(View.GONE);
		goods_list = (ListView) findViewById(R.id.goods_list);
		timeList = MyShop.myShopHelper.getTimeLimitList();
		adapter = new myAdapter();
		goods_list.setAdapter(adapter);
		goods_list.setItemsCanFocus(true);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) goods_list.getLayoutParams();
		params.bottomMargin=0;
		goods_list.setLayoutParams(params);
	}

	@Override
	protected void registerListener() {
		bottomContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GoodsList.this, LimitTimeSeting.class);
				// Sends only the selected goods, taken from map's values, under the "list" extra.
				ArrayList<Goods> list = new ArrayList<Goods>(map.values());
				intent.putParcelableArrayListExtra("list", list);
				startActivityForResult(intent,SETPARAMS);
			}
		});
	}

	@Override
	protected void dataInit() {

	}

	class ViewHolder {
		ImageView goodsImageView;
		TextView name;
		TextView price;
		TextView old_goods_price;
		CheckBox cb;
		TextView collectionNumber;
		TextView releaseTime;
	}

	class myAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Before initView fills goods_lists, a null list yields zero rows.
			return goods_lists==null?0:goods_lists.size();
		}

		@Override
		public Object getItem(int position) {
			return goods_lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.single_goods_display, null);
				viewHolder = new ViewHolder();
				viewHolder.goodsImageView = (ImageView) convertView.findViewById(R.id.goods_pic);
				viewHolder.name = (TextView) convertView.findViewById(R.id.goods_name);
				viewHolder.price = (TextView) convertView.findViewById(R.id.goods_price);
				viewHolder.cb = (CheckBox) convertView.findViewById(R.id.select);
				viewHolder.collectionNumber = (TextView) convertView.findViewById(R.id.goods_collection_number);
				viewHolder.releaseTime = (TextView) convertView.findViewById(R.id.goods_release_time);
				viewHolder.old_goods_price = (TextView) convertView.findViewById(R.id.old_goods_price);
				viewHolder.old_goods_price.getPaint().setAntiAlias(true);
				// Strike-through is added only when the row is inflated; recycled rows keep the
				// flag already set on their paint.
				viewHolder.old_goods_price.getPaint().setFlags(viewHolder.old_goods_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				viewHolder.cb.setVisibility(View.VISIBLE);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final Goods goods = goods_lists.get(position);
			viewHolder.cb.setTag(goods);
			android.view.ViewGroup.LayoutParams lp = viewHolder.goodsImageView.getLayoutParams();
			lp.height = size.getHeight();
			lp.width = size.getWidth();
			// Loads the first entry of goods.url, so each goods needs at least one image URL or
			// indexing throws.
			PicassoUtils.getInstance(GoodsList.this).load(goods.url[0]).resize(size.getWidth(), size.getHeight())
					.centerCrop().into(viewHolder.goodsImageView);
			viewHolder.name.setText(goods.goods_name);
			if(goods.is_promotion==1){
				// end_time is parsed as seconds and compared with the clock's milliseconds divided
				// by 1000; e.g. end 1700 with the clock at 1701 s counts as expired and shows the
				// regular price.
				long end_time = Long.valueOf(goods.end_time);
				Date date = new Date();
				long currents = date.getTime()/1000;
				if(currents>end_time){
					if(timeList.containsKey(goods.goods_id)){
						timeList.remove(goods.goods_id);
					}
					viewHolder.price.setText("￥" +Tools.formatPrice(goods.goods_price));
					viewHolder.old_goods_price.setVisibility(View.GONE);
				}else{
					viewHolder.price.setText("￥"+Tools.formatPrice(goods.promotion_price));
					viewHolder.old_goods_price.setText("￥"+Tools.formatPrice(goods.goods_price));
					viewHolder.old_goods_price.setVisibility(View.VISIBLE);
				}
			}else{
				viewHolder.price.setText("￥"+Tools.formatPrice(goods.goods_price));
				viewHolder.old_goods_price.setVisibility(View.GONE);
			}
			viewHolder.collectionNumber.setText(""+goods.collection_num);
			viewHolder.releaseTime.setText(goods.add_time);
			// The listener is attached before setChecked below, so restoring a recycled row fires
			// it for this position whenever the box changes. Because the box is set to match map,
			// the listener then leaves map unchanged: it re-puts the same goods or finds nothing
			// to remove.
			viewHolder.cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						map.put(position, goods);	
						bottomContainer.setVisibility(View.VISIBLE);
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) goods_list.getLayoutParams();
						params.bottomMargin=ScreenUtils.dp2px(50, getApplicationContext());
						goods_list.setLayoutParams(params);
						// With 3 goods and 2 already selected, checking the third makes map size
						// 3, so the select-all state and button text switch on.
						if(map.size()==goods_lists.size()){
							allChecked=true;
							button.setText("取消全选");
						}
					}else{
						// Clearing any one box also ends the select-all state.
						if(map.containsKey(position)){
							map.remove(position);
							if(allChecked){
								allChecked=false;
								button.setText("全选");
							}
						}
						// The bar and the 50 dp margin stay while at least one item is selected;
						// at zero both go away.
						if(map.size()>0){
							bottomContainer.setVisibility(View.VISIBLE);
							ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) goods_list.getLayoutParams();
							params.bottomMargin=ScreenUtils.dp2px(50, getApplicationContext());
							goods_list.setLayoutParams(params);
						}else{
							bottomContainer.setVisibility(View.GONE);
							ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) goods_list.getLayoutParams();
							params.bottomMargin=0;
							goods_list.setLayoutParams(params);
						}
					}
					
				}
			});
			if (map.containsKey(position)) {
				viewHolder.cb.setChecked(true);
			} else {
				viewHolder.cb.setChecked(false);
			}
			final ViewHolder holder = viewHolder;
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap anywhere on the row flips the box, which runs the same checked
					// listener as tapping the box itself.
					holder.cb.setChecked(!holder.cb.isChecked());
				}
			});
			return convertView;
		}

	}
}
