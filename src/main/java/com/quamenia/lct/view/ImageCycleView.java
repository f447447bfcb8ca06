/*
 * A banner that places a row of dots over a ViewPager and turns its pages on a timer.
 * setImageResources copies the slides, rebuilds the dots and a fresh CycleAdapter, then starts the
 * timer. The turn runnable moves one page on every CYCLE_DELAY milliseconds on the main thread and
 * posts itself again. Each page change redraws the dots, a touch pauses the timer until the finger
 * lifts, and pushImageCycle stops it. The listener must be set before any slides are shown,
 * because the pages call it to load their pictures and to report clicks.
 */
package com.quamenia.lct.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quamenia.R;
import com.quamenia.bean.ScrollImage;

import java.util.ArrayList;

/**
 * 首页轮播: a banner pager that turns to the next slide by itself while cycling, with a dot per
 * slide. The listener displays each slide's picture and is told of a click on the current one.
 */
public class ImageCycleView extends FrameLayout {
	/**
	 * Milliseconds between turns; also the wait after a finger lifts.
	 */
	private static final long CYCLE_DELAY = 3000;
	private final ViewPager pager;
	private final LinearLayout dots;
	/**
	 * Bound to the main looper so that turn runs on the thread that owns the pager.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ArrayList<ScrollImage> infos = new ArrayList<ScrollImage>();
	private ImageCycleViewListener listener;
	/**
	 * Stops turn from being posted twice, which would halve the interval, and tells the touch
	 * handler whether to resume.
	 */
	private boolean cycling;
	private final Runnable turn = new Runnable() {
		@Override
		public void run() {
			if (infos.size() > 1) {
				// Wraps from the last page to the first: with 3 slides, page 2 goes to (2 + 1) % 3
				// = 0. With one slide or none, there is no page to turn to.
				pager.setCurrentItem((pager.getCurrentItem() + 1) % infos.size(), true);
			}
			// Posted again in every case, so the timer keeps ticking while cycling, even with no
			// slides.
			handler.postDelayed(this, CYCLE_DELAY);
		}
	};

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pager = new ViewPager(context);
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dots = new LinearLayout(context);
		addView(dots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		// Keeps the dots in step with swipes as well as with timed turns.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
	}

	/** Shows these slides from the first one and starts cycling. */
	public void setImageResources(ArrayList<ScrollImage> list, ImageCycleViewListener listener) {
		this.listener = listener;
		// A copy, so later changes to the caller's list cannot change the adapter's count.
		setSlides(new ArrayList<ScrollImage>(list));
		startImageCycle();
	}

	/** Removes the slides. */
	public void onRefresh() {
		// Cycling is not stopped here; the timer keeps ticking over an empty pager.
		setSlides(new ArrayList<ScrollImage>());
	}

	public void startImageCycle() {
		// Starting again while already cycling does nothing.
		if (!cycling) {
			cycling = true;
			handler.postDelayed(turn, CYCLE_DELAY);
		}
	}

	/** Stops cycling. */
	public void pushImageCycle() {
		cycling = false;
		// Also drops any pending turn, so no page changes after this call.
		handler.removeCallbacks(turn);
	}

	/** A finger on the banner holds the cycle until it is lifted. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// A touch down cancels the pending turn but leaves cycling set, so the cycle can resume.
		if (action == MotionEvent.ACTION_DOWN) {
			handler.removeCallbacks(turn);
		} else if (cycling && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			handler.removeCallbacks(turn);
			handler.postDelayed(turn, CYCLE_DELAY);
		}
		// The event still reaches the pager, so swipes and clicks keep working.
		return super.dispatchTouchEvent(event);
	}

	private void setSlides(ArrayList<ScrollImage> list) {
		infos = list;
		// One dot per slide, rebuilt every time the slides change.
		dots.removeAllViews();
		// A 3 dp margin in pixels; at density 2 that is 6 px on each side.
		int margin = Math.round(3 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < infos.size(); i++) {
			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, margin, margin, margin);
			dots.addView(dot, params);
		}
		// A new adapter returns the pager to its first page, which is why the first dot is lit.
		pager.setAdapter(new CycleAdapter());
		showDot(0);
	}

	private void showDot(int position) {
		// Only the dot at position gets the selected image; every other dot gets the idle one.
		for (int i = 0; i < dots.getChildCount(); i++) {
			((ImageView) dots.getChildAt(i)).setImageResource(i == position ? R.drawable.dot_icon_se
					: R.drawable.dot_icon_de);
		}
	}

	private class CycleAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own ImageView.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final ScrollImage info = infos.get(position);
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// info and position are captured when the page is created, so a click reports
					// the slide that page shows.
					listener.onImageClick(info, position, v);
				}
			});
			container.addView(imageView);
			// The listener loads the picture; the view draws nothing of its own.
			listener.displayImage(info, imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages that scroll out of range are removed, and instantiateItem builds a new view if
			// the page comes back.
			container.removeView((View) object);
		}
	}

	public interface ImageCycleViewListener {
		/** Loads the slide's picture into the view. */
		void displayImage(ScrollImage info, ImageView imageView);

		void onImageClick(ScrollImage info, int position, View imageView);
	}
}
