/*
 * A RelativeLayout that lays loading indicators over a content view: a centred animated spinner
 * with a caption, a 30dp orange text tip at the bottom, or a 50dp bottom bar with a spinner and a
 * caption. The bottom helpers do nothing until setContentView has given them a view. Each one
 * makes room by changing that view's bottom margin, and its remove counterpart sets the margin
 * back to zero. The centre and bottom spinners both write the single drawable field, so
 * removeBottomView stops and clears whichever animation was created most recently.
 * removeCenterView only hides and empties its container, which stays attached as a child.
 */
package com.quamenia.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamenia.R;

/**
 * 加载数据时等待控件，带有网络加载提示
 * 
 */
public class MyLoadingView<T extends View> extends RelativeLayout {

	/**普通的ListView模式*/
	public static final int MODE_LISTVIEW = 1;
	/**普通的GridView模式*/
	public static final int MODE_GRIDVIEW = 2;

	private static final String TAG = "MyLoadingView";
	private ImageView imageView;
	private TextView textView;
	private LinearLayout mLayout;
	private Context mContext;
	/**
	 * Animation of the spinner added most recently, by either addCenterView or addBottomView.
	 */
	private AnimationDrawable drawable;
	private LinearLayout bottomView;
	/**
	 * Content view whose bottom margin the bottom helpers adjust. Its layout params must be
	 * MarginLayoutParams, for example RelativeLayout.LayoutParams when it is a child here, or the
	 * casts throw ClassCastException.
	 */
	private T view;
	private TextView bottomTips;
	 
	public MyLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * 添加数据加载Loading在视图中部
	 */ 
	public void addCenterView() {
		mLayout = new LinearLayout(mContext);
		mLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		imageView = new ImageView(mContext);
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.loading_animation));
		// The cast assumes loading_animation resolves to an animation-list drawable.
		drawable = (AnimationDrawable) imageView.getDrawable();
		textView = new TextView(mContext);
		textView.setText("正在加载..");
		LinearLayout.LayoutParams layoutFrame = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(layoutFrame);
		// The cast holds because LinearLayout.LayoutParams extends MarginLayoutParams. The 15dp
		// top margin separates the caption from the spinner.
		ViewGroup.MarginLayoutParams margin = (MarginLayoutParams) textView
				.getLayoutParams();
		margin.topMargin = dp2px(15f);
		textView.setGravity(Gravity.CENTER);
		textView.setLayoutParams(margin);

		mLayout.addView(imageView);
		mLayout.addView(textView);
		mLayout.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(mLayout, lp);
		// The animation starts only after the container is attached, and a null drawable just
		// skips it.
		if(drawable!=null){
			drawable.start();
		}
	}

	/**
	 * 移除数据加载Loading在视图中部
	 */
	public void removeCenterView() {
		// A second call, or a call before addCenterView, finds mLayout null and does nothing.
		if (mLayout != null) {
			if(drawable!=null){
				drawable.stop();
				drawable.setCallback(null);
			}
			mLayout.setVisibility(View.GONE);
			// The emptied container stays in this layout as a GONE child, and each addCenterView
			// adds a fresh one.
			mLayout.removeAllViews();
			mLayout = null; 
		} 
	} 

	public void setContentView(T view) {
		this.view = view;
	}

	/**
	 * 添加底部提示数据内容
	 * 
	 * @param bottomText
	 *            底部提醒的文本
	 */
	public void addBottomTips(String bottomText) {
		if (view != null) {
			ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) view
					.getLayoutParams();
			mp.bottomMargin = dp2px(30f);
			view.setLayoutParams(mp);
			// Each call adds another tip, but only the newest is referenced, so removeBottomTips
			// removes just that one.
			bottomTips = new TextView(mContext);
			LayoutParams mLayoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, dp2px(30));
			// The tip fills the 30dp gap left under the content view.
			mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			bottomTips.setLayoutParams(mLayoutParams);
			bottomTips.setGravity(Gravity.CENTER);
			bottomTips.setTextSize(14);
			bottomTips.setTextColor(Color.parseColor("#ff9b34"));
			bottomTips.setText(bottomText);
			addView(bottomTips);
		}
	}

	public void removeBottomTips() {
		// Both the content view and a current tip are required, so repeated calls are no-ops.
		if (view != null && bottomTips!=null) {
			ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) view
					.getLayoutParams();
			mp.bottomMargin = dp2px(0f);
			view.setLayoutParams(mp);
			removeView(bottomTips);
			bottomTips = null;
		}
	}

	/**
	 * 这个控件添加到MyLoadingView的底部，通常是运行在ListView或者GridView类中
	 * 
	 */
	public void addBottomView() {
		if (view != null) {
			ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) view
					.getLayoutParams();
			// The 50dp margin matches the bar height, so the bar does not cover the end of the
			// content.
			mp.bottomMargin =  dp2px(50f);
			view.setLayoutParams(mp);
			bottomView = new LinearLayout(mContext);
			bottomView.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams mLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 
					dp2px(50));
			bottomView.setLayoutParams(mLayoutParams);
			bottomView.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageView imageView = new ImageView(mContext);
			
			TextView textView = new TextView(mContext);
			textView.setText("正在加载..");
			LinearLayout.LayoutParams layoutFrame = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.MATCH_PARENT);
			textView.setLayoutParams(layoutFrame);
			ViewGroup.MarginLayoutParams margin = (MarginLayoutParams) textView
					.getLayoutParams();
			margin.leftMargin = dp2px(15f);
			textView.setGravity(Gravity.CENTER);
			textView.setLayoutParams(margin);
			imageView.setImageResource(R.drawable.loading_animation);
			drawable = (AnimationDrawable) imageView.getDrawable();
			drawable.start();
			bottomView.addView(imageView);
			bottomView.addView(textView);
			// These params replace the ones set on bottomView above; the bar wraps its content and
			// is anchored bottom-centre.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			addView(bottomView, lp);
			bottomView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏并移除MyLoadingView底部的加载控件
	 * 
	 */
	public void removeBottomView() {
		// Requires a live bar, so calling it without a preceding addBottomView leaves the margin
		// and the drawable untouched.
		if (view != null && bottomView!=null) {
			ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) view
					.getLayoutParams();
			mp.bottomMargin =  dp2px(0f);
			view.setLayoutParams(mp);
			drawable.stop();
			bottomView.setVisibility(View.GONE);
			bottomView.removeAllViews(); 
 			bottomView = null;   
			// Detaching the callback keeps the animation from holding a reference to the discarded
			// ImageView.
			drawable.setCallback(null);
			drawable = null;
		}
	}
 
	/**
	 * Converts dp to pixels by screen density and truncates toward zero. For example, 30dp at
	 * density 1.5 gives 45px, and at density 2.75 gives 82px (82.5 truncated).
	 */
	private int dp2px(float size) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				size, mContext.getResources().getDisplayMetrics());
	}

}
