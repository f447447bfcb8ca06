/*
 * An image carousel header. initData inflates main_scroll and fills a tip line from the shop's
 * delivery and discount fields. It then creates one full-width ImageView and one indicator dot per
 * URL and binds the images to a ViewPager. The adapter hands out the stored ImageViews themselves.
 * The page listener swaps dot images so that only the dot at the current position shows the
 * selected drawable. Both constructors call init(), which creates the lists that initData fills.
 */
package com.quamenia.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Shop;
import com.quamenia.utils.PicassoUtils;

import java.util.ArrayList;

public class TopView extends LinearLayout {
	
	private Context context;
	/**
	 * Pages and dots share an index: entry i of each list belongs to url[i].
	 */
	private ArrayList<ImageView> imageViewList;
	private ArrayList<ImageView> dotViewList;
	private ViewPager viewPager;
	private LinearLayout dotContainer;
	private TextView tv_tips;

	public TopView(Context context) {
		super(context);
		this.context = context;
	    init();
	}
	
	public TopView(Context context,AttributeSet attributeSet) {
		super(context,attributeSet);
		this.context = context;
		init();
	}
	
	public void init() {
		imageViewList = new ArrayList<ImageView>();
		dotViewList = new ArrayList<ImageView>();
	}
	
	public void initData(Shop shop, Goods goods,final String[] url,int defaultImage,int height,boolean cutView) {
		View self = LayoutInflater.from(context).inflate(R.layout.main_scroll,null);
		this.addView(self);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		dotContainer = (LinearLayout) findViewById(R.id.dot_container);
		tv_tips = (TextView) findViewById(R.id.tips);
		// The tip only changes when exactly one of shop and goods is given. If both or neither are
		// set, the inflated tip view keeps its layout defaults.
		if (shop!=null && goods==null) {
			if (shop.delivery_distance>0) {
				tv_tips.setVisibility(View.VISIBLE);
				// Example: distance 3, limit 20, discount 8 and is_promotion 1 give a text
				// combining the distance, the free-delivery threshold and the discount. A discount
				// counts only when it is strictly between 0 and 10 and is_promotion is 1.
				if (shop.delivery_limit>0 && shop.discount>0 && shop.discount<10 && shop.is_promotion==1) {
					tv_tips.setText(shop.delivery_distance+"公里内"+shop.delivery_limit+"元以上免费配送"+"  全场 "+shop.discount+"折起");
				}
				else if (shop.delivery_limit>0 && shop.is_promotion!=1) {
					tv_tips.setText(shop.delivery_distance+"公里内"+shop.delivery_limit+"元以上免费配送");
				}
				else{
					tv_tips.setText(shop.delivery_distance+"公里内免费配送");
				}
			}
			else if (shop.discount>0 && shop.discount<10 && shop.is_promotion==1) {
				tv_tips.setText("全场 "+shop.discount+"折起");
			}
			else{
				tv_tips.setVisibility(View.GONE);
			}
		}
		if (shop==null && goods!=null) {
			tv_tips.setVisibility(View.GONE);
		}
		// The pager spans the full screen width at the given height. param is the pager's own
		// LayoutParams object, and it is then set on every ImageView.
		RelativeLayout.LayoutParams scrollParam = new RelativeLayout.LayoutParams(screenWidth, height);
		viewPager.setLayoutParams(scrollParam);
		// Keeps one page on each side of the current one attached.
		viewPager.setOffscreenPageLimit(1);
		ViewGroup.LayoutParams param = viewPager.getLayoutParams();
		param.width = screenWidth;
		param.height = height;
		for (int i = 0; i <url.length; i++) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(param);
			String path = url[i];
			// defaultImage serves as both placeholder and error image. Images are scaled to the page size
			// and center-cropped.
			PicassoUtils.getInstance(context)
						.load(path)
						.placeholder(defaultImage)
						.error(defaultImage)
						.resize(screenWidth, height)
						.centerCrop()
						.into(imageView);
			imageViewList.add(imageView);

			ImageView dotView = new ImageView(context);
			// The first dot starts selected to match setCurrentItem(0). The others get 10 pixels
			// of left padding to space them apart.
			if (i == 0) {
				dotView.setImageResource(R.drawable.dot_icon_se);
			} else {
				dotView.setImageResource(R.drawable.dot_icon_de);
				dotView.setPadding(10, 0, 0, 0);
			}
			dotContainer.addView(dotView);
			dotViewList.add(dotView);
		}
		ViewPagerAdapter adapter = new ViewPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				viewPager.setCurrentItem(position);
				for (int i = 0; i < dotViewList.size(); i++) {
					ImageView dotView = dotViewList.get(i);
					if (position == i) {
						dotView.setImageResource(R.drawable.dot_icon_se);
					} else {
						dotView.setImageResource(R.drawable.dot_icon_de);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView, so an identity comparison is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are never recreated: destroyItem detaches the stored view, and instantiateItem
			// attaches the same view again later.
			container.removeView(imageViewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			ImageView view = imageViewList.get(position);
			container.addView(imageViewList.get(position));
			return view;
		}
	}

}
