/*
 * Shows one system message: its title, its HTML content and its formatted timestamp. When the
 * message carries image URLs, it also shows a paged image strip with dot indicators.
 * setAfterContentView reads the Message parcel. initView sizes the pager and binds the text,
 * registerListener wires page changes and the back button, and dataInit builds one image view and
 * one dot per URL. Both initView and dataInit dereference msg, so setAfterContentView must run
 * first.
 */
package com.quamenia.gxb.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Message;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.Tools;
import com.easemob.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * 系统消息详情页
 */
public class MessageDetailActivity extends BaseActivity {
	/**
	 * Computed once in initView and reused as the size of every image and its Picasso resize in
	 * dataInit.
	 */
	private int width;
	private int height;
	private ViewPager cycleView;
	private TextView tv_title;
	private TextView article_title;
	private TextView tv_time;
	private Message msg;
	private TextView tv_content;
	private ArrayList<ImageView> imageList = new ArrayList<ImageView>();
	private ArrayList<ImageView> dotList = new ArrayList<ImageView>();
	private LinearLayout dotContainer;
	private ImageView iv_back;
	private Button btn_right;

	@Override
	protected void setAfterContentView() {
		msg = getIntent().getParcelableExtra("msg");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_message_detail);
	}

	@Override
	protected void initView() {
		iv_back = (ImageView)findViewById(R.id.back);
		tv_title = (TextView) findViewById(R.id.navigation_title_bar);
		article_title = (TextView) findViewById(R.id.title);
		tv_time = (TextView) findViewById(R.id.time);
		tv_content = (TextView) findViewById(R.id.content);
		cycleView = (ViewPager) findViewById(R.id.cycleView);
		dotContainer = (LinearLayout) findViewById(R.id.dot_container);
		btn_right = (Button) findViewById(R.id.navigation_btn_right);
		int sWidth = getResources().getDisplayMetrics().widthPixels;
		int oWidth = Tools.getWidth(R.drawable.xxxq_jiazai, this);
		width = sWidth;
		// The placeholder drawable is scaled to full screen width while keeping its aspect ratio.
		// For example, a 1080 px screen with a 540×300 drawable gives ratio 2.0 and a height of
		// 600.
		float ratio = (float) width / oWidth;
		height = (int) (ratio * Tools.getHeight(R.drawable.xxxq_jiazai, this));
		ViewGroup.LayoutParams params = cycleView.getLayoutParams();
		params.width = width;
		params.height = height;
		cycleView.setLayoutParams(params);
		// 设置适配器
		cycleView.setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public int getCount() {
				return imageList.size();
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Returns the view itself as the page key, which is why isViewFromObject can
				// compare by identity.
				ImageView imageView = imageList.get(position);
				container.addView(imageView);
				return imageView;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				ImageView imageView = imageList.get(position);
				container.removeView(imageView);
			}
		});
		// 将右上角的按钮设置为不可见
		btn_right.setVisibility(View.GONE);
		// 获取传递过来的店铺名称
		tv_title.setText(this.getIntent().getStringExtra("shop_name"));
		// 给文字设置对应的字段
		article_title.setText(msg.title);
		// 给内容设置对应的字段
		tv_content.setText(Html.fromHtml(msg.content));
		// 给时间控件设置对应的字段
		tv_time.setText(DateUtils.getTimestampString(new Date(Long
				.parseLong(msg.time))));
	}

	@Override
	protected void registerListener() {
		cycleView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				cycleView.setCurrentItem(position);
				// dotList indices match imageList indices: the selected page's dot gets
				// dot_icon_se and every other dot gets dot_icon_de.
				for (int i = 0; i < dotList.size(); i++) {
					if (i == position) {
						dotList.get(i).setImageResource(R.drawable.dot_icon_se);
					} else {
						dotList.get(i).setImageResource(R.drawable.dot_icon_de);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int position) {

			}
		});
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void dataInit() {
		// An empty URL array hides both the pager and the dot row.
		if(msg.url.length>0){
			cycleView.setVisibility(View.VISIBLE);
			dotContainer.setVisibility(View.VISIBLE);
			for (int i = 0; i < msg.url.length; i++) {
				ImageView imageView = new ImageView(this);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
				imageView.setLayoutParams(params);
				PicassoUtils.getInstance(this).load(msg.url[i]).resize(width, height).centerCrop()
				.placeholder(R.drawable.xxxq_jiazai)
				.into(imageView);
				// 往imageList中添加刚刚生成的imageView
				imageList.add(imageView);
				// 生成对应的dotImageView
				ImageView dotImageView = new ImageView(this);
				// The first dot starts selected to match item 0; each later dot gets 10 px left
				// padding to space it from the one before.
				if (i == 0) {
					dotImageView.setImageResource(R.drawable.dot_icon_se);
				} else {
					dotImageView.setImageResource(R.drawable.dot_icon_de);
					dotImageView.setPadding(10, 0, 0, 0);
				}
				dotContainer.addView(dotImageView);
				dotList.add(dotImageView);
			}
			// 刷新ViewPager
			cycleView.getAdapter().notifyDataSetChanged();
			cycleView.setCurrentItem(0);
		}else{
			cycleView.setVisibility(View.GONE);
			dotContainer.setVisibility(View.GONE);
		}
	}
}
