/*
 * Shows a full-screen bottom popup for one goods item, where the user picks a type from a grid,
 * sets a quantity and submits both to an OnSubmitListener. The constructor shows the popup at
 * once, then binds the image, name, price and stock. It also wires the plus, minus and submit
 * buttons to the quantity field. The selected type lives in map: the adapter's radio buttons
 * rewrite it and the submit button reads it, and each selection also rewrites the shared price and
 * stock views. The listener is read only when submit is clicked, so it can be set after
 * construction.
 */
package com.quamenia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.GoodsType;
import com.quamenia.view.ExpandGridView;

import java.util.ArrayList;
import java.util.HashMap;

public class GoodsDesPopView extends PopupWindow {

	private Goods goods;

	/**
	 * Selected type keyed by its grid position. Each selection clears it before putting, so it
	 * holds at most one entry. It stays empty until a type is tapped, unless goods.list has
	 * exactly one type.
	 */
	private HashMap<Integer, GoodsType> map = new HashMap<>();

	private OnSubmitListener onSubmitListener;

	private TextView tv_count, tv_pro_price, tv_old_price;

	private Context mContext;

	@SuppressWarnings("deprecation")
	public GoodsDesPopView(final Context context, View view, Goods goods) {

		View contentView = LayoutInflater.from(context).inflate(
				R.layout.goods_detail_popview, null);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		// A background drawable is set so touches outside the popup and the back key can dismiss
		// it.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(contentView);
		setAnimationStyle(R.style.pop_window_style);
		showAtLocation(view, Gravity.BOTTOM, 0, 0);
		update();
		mContext = context;
		this.goods = goods;

		ImageView iv_image = (ImageView) contentView.findViewById(R.id.image);
		TextView tv_name = (TextView) contentView.findViewById(R.id.name);
		final ScrollView scrollView = (ScrollView) contentView
				.findViewById(R.id.scrollView);
		ImageView iv_close = (ImageView) contentView.findViewById(R.id.close);
		tv_pro_price = (TextView) contentView.findViewById(R.id.pro_price);
		tv_old_price = (TextView) contentView.findViewById(R.id.old_price);
		tv_count = (TextView) contentView.findViewById(R.id.total_count);
		ExpandGridView gridView = (ExpandGridView) contentView
				.findViewById(R.id.gridView);
		final ImageView iv_minus = (ImageView) contentView
				.findViewById(R.id.minus);
		ImageView iv_plus = (ImageView) contentView.findViewById(R.id.plus);
		final EditText et_number = (EditText) contentView
				.findViewById(R.id.et_number);
		Button btn = (Button) contentView.findViewById(R.id.submit);

		et_number.setText("1");

		iv_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Keeps minus enabled only while the quantity is above 1: "2" enables it, while "1", "0.5"
		// or an empty field disable it. Non-numeric text throws inside Double.valueOf, is caught,
		// and leaves the button as it was.
		et_number.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String number = et_number.getText().toString().trim();
				try {
					if (TextUtils.isEmpty(number)) {
						iv_minus.setImageResource(R.drawable.standard_btn_jian);
						iv_minus.setEnabled(false);
					} else if (!TextUtils.isEmpty(number)
							&& Double.valueOf(number) <= 1) {
						iv_minus.setImageResource(R.drawable.standard_btn_jian);
						iv_minus.setEnabled(false);
					} else if (!TextUtils.isEmpty(number)
							&& Double.valueOf(number) > 1) {
						iv_minus.setImageResource(R.drawable.standard_btn_jian_se);
						iv_minus.setEnabled(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// The placeholder is decoded only to read its size, so the loaded image is resized and
		// center-cropped to the same width and height. The bitmap is recycled once w and h are
		// read.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.standard_pic_jiazai);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// The watcher was added after the field was set to "1", so it never saw that value; the
		// initial disabled state has to be set here.
		iv_minus.setEnabled(false);

		bitmap.recycle();

		// Only the first image URL is loaded.
		PicassoUtils.getInstance(context).load(goods.url[0])
				.placeholder(R.drawable.standard_pic_jiazai)
				.error(R.drawable.standard_pic_jiazai).resize(w, h)
				.centerCrop().into(iv_image);

		tv_name.setText(goods.goods_name);
		// With a promotion, the promotion price is shown beside the struck-through regular price;
		// otherwise only the regular price shows and the old-price view is hidden.
		if (goods.is_promotion == 1) {
			tv_pro_price.setText("￥"
					+ Tools.formatPrice(goods.promotion_price));
			tv_old_price.setText("￥"
					+ Tools.formatPrice(goods.goods_price));
			tv_old_price.getPaint().setFlags(tv_old_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			tv_pro_price.setText("￥"
					+ Tools.formatPrice(goods.goods_price));
			tv_old_price.setVisibility(View.GONE);
		}

		// Stock starts from the first type's count. An empty type list shows a contact-the-seller
		// message instead.
		if (goods.list.size() > 0) {
			tv_count.setText(new StringBuilder("库存").append(
					goods.list.get(0).count).append("件").toString());
		} else {
			tv_count.setText("库存请联系卖家");
		}

		// A single type is preselected at position 0, so the grid shows it checked and submit
		// works without a tap.
		if (goods.list.size() == 1) {
			map.put(0, goods.list.get(0));
		}

		iv_plus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = et_number.getText().toString().trim();
				// Parsed as double then truncated. For example, "2.7" becomes 3 after plus, and 1
				// after minus. An empty field counts as 0, so plus gives 1.
				double i = TextUtils.isEmpty(number) ? 0 : Double.valueOf(number);
				int j = (int) i;
				j++;
				et_number.setText("" + j);
			}
		});

		// Parses without an empty check, relying on the watcher having disabled this button for
		// empty text or values of 1 or less.
		iv_minus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = et_number.getText().toString().trim();
				double i = Double.valueOf(number);
				int j = (int) i;
				j--;
				et_number.setText("" + j);
			}
		});

		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Submit needs a selected type and a whole quantity. A quantity that is not a whole
				// number, or is above that type's count, shows a toast, skips onSubmit and keeps
				// the popup open.
				if (map.size() == 0) {
					Toast.makeText(mContext, "请选择类型", Toast.LENGTH_SHORT).show();
				} else {
					if (null != getOnSubmitListener()) {
						ArrayList<GoodsType> collections = new ArrayList<GoodsType>(
								map.values());
						// map holds at most one entry, so this runs at most once and dismisses
						// after onSubmit. With no listener set, the click only dismisses.
						for (int i = 0; i < collections.size(); i++) {
							GoodsType type = collections.get(i);
							int number;
							try {
								number = Integer.valueOf(et_number.getText()
										.toString().trim());
							} catch (NumberFormatException e) {
								Toast.makeText(mContext, "请输入购买数量",
										Toast.LENGTH_SHORT).show();
								return;
							}
							if (number > type.count) {
								Toast.makeText(mContext, "库存不足",
										Toast.LENGTH_SHORT).show();
								return;
							}
							getOnSubmitListener().onSubmit(number, type);

							dismiss();
						}
					}
					dismiss();
				}
			}
		});
		// The adapter gets goods.list itself, the same list that the stock text and the
		// preselection read.
		MyAdapter adapter = new MyAdapter(context, goods.list);
		gridView.setAdapter(adapter);
		// Posted so the scroll runs after layout, once content height is known, leaving the popup
		// opened at its top.
		scrollView.post(new Runnable() {

			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_UP);
				scrollView.scrollTo(0, 0);
			}
		});
	}

	/**
	 * Draws each GoodsType as a radio button whose checked state comes from map rather than from
	 * the view, so recycled cells show the right selection.
	 */
	class MyAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<GoodsType> list;

		public MyAdapter(Context context, ArrayList<GoodsType> list) {

			this.context = context;
			this.list = list;

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			RadioButton tv = null;
			if (convertView == null) {
				view = View.inflate(context, R.layout.size_item, null);
				tv = (RadioButton) view.findViewById(R.id.size);
				// The RadioButton is kept as the view's tag so a recycled cell skips findViewById.
				view.setTag(tv);
			} else {
				view = convertView;
				tv = (RadioButton) view.getTag();
			}

			final GoodsType type = list.get(position);
			// The listener is replaced before setChecked below, so a recycled cell's listener for
			// its old position never fires. If setChecked turns this cell on, the new listener
			// runs and re-stores the same position.
			tv.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					if (isChecked) {

						// Clearing before put keeps a single selection. notifyDataSetChanged
						// rebinds every cell so the previous one unchecks and recolours.
						map.clear();
						map.put(position, type);
						
						MyAdapter.this.notifyDataSetChanged();

						// The promotion price is the type price times discount over 10, e.g. price
						// 100 with discount 8 shows 80, next to the full type price struck
						// through.
						if (goods.is_promotion == 1) {
							tv_pro_price.setText("￥"
									+ Tools.formatPrice(Double.valueOf(type.price * goods.discount / 10)));
							tv_old_price.setText("￥"
									+ Tools.formatPrice(Double.valueOf(type.price)));
							tv_old_price.getPaint().setFlags(tv_old_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} else {
							tv_pro_price.setText("￥"
									+ Tools.formatPrice(Double.valueOf(type.price)));
							tv_old_price.setVisibility(View.GONE);
						}

						tv_count.setText("库存" + type.count + "件");
					}
				}
			});

			tv.setText(type.type);
			// Checked state and colour both come from map, so only the selected position shows
			// orange and the rest grey.
			tv.setChecked(map.containsKey(position));

			if (tv.isChecked()) {
				tv.setTextColor(Color.parseColor("#ff9b34"));
			} else {
				tv.setTextColor(Color.parseColor("#999999"));
			}
			return view;
		}
	}

	/**
	 * Receives the whole-number quantity and the chosen type once submit passes its checks.
	 */
	public interface OnSubmitListener {
		void onSubmit(int number, GoodsType type);
	}

	public OnSubmitListener getOnSubmitListener() {
		return onSubmitListener;
	}

	public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
		this.onSubmitListener = onSubmitListener;
	}

}
