/*
 * A countdown display built from six TextViews inflated from time_layout, with two digits each for
 * hours, minutes and seconds. setTimes supplies the starting values and the Handler that run()
 * uses to schedule itself every second, so it must be called before run(). Each tick takes a
 * second off while the view is shown, reports to the OnStopListener and rewrites the digits.
 */
package com.quamenia.view;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamenia.R;

public class TimeLinearLayout extends LinearLayout implements Runnable {
	private Paint mPaint;
	private Context mContext;
	private LayoutInflater mLayoutInfalter;
	private TextView tv_hours1;
	private TextView tv_hours2;
	private TextView tv_minute1;
	private TextView tv_minute2;
	private TextView tv_second1;
	private TextView tv_second2;
	private Handler mHandler;
	/**
	 * The array passed to setTimes, read as hours, minutes and seconds at indexes 0, 1 and 2. The
	 * countdown works on mhour, mmin and msecond, and this class does not change the array.
	 */
	private long[] times;
	private long mhour;
	private long mmin;
	private long msecond;
	/**
	 * True while time remains and false once all three fields reach zero. run() does not read it.
	 */
	private boolean run = false;
	private boolean isStop = false;

	public interface OnStopListener {
		public boolean isStop(boolean isStop);
	};

	private OnStopListener onStopListener;

	public TimeLinearLayout(Context context) {
		super(context);
		mLayoutInfalter = LayoutInflater.from(context);
		init();
	}

	public TimeLinearLayout(Context context, AttributeSet attr) {
		super(context, attr);
		mLayoutInfalter = LayoutInflater.from(context);
		init();
	}

	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	public void init() {
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		setLayoutParams(param);
		// Inflated without a parent and then added, so the inflated root becomes a child of this
		// layout.
		View mView = mLayoutInfalter.inflate(R.layout.time_layout, null);
		tv_hours1 = (TextView) mView.findViewById(R.id.hours1);
		tv_hours2 = (TextView) mView.findViewById(R.id.hours2);
		tv_minute1 = (TextView) mView.findViewById(R.id.minute1);
		tv_minute2 = (TextView) mView.findViewById(R.id.minute2);
		tv_second1 = (TextView) mView.findViewById(R.id.second1);
		tv_second2 = (TextView) mView.findViewById(R.id.second2);
		addView(mView);
	}

	public long[] getTimes() {
		return this.times;
	}

	public void setTimes(long[] times, Handler mHandler) {
		this.mHandler = mHandler;
		this.times = times;
		this.mhour = times[0];
		this.mmin = times[1];
		this.msecond = times[2];
	}

	/**
	 * One tick takes one second off, borrowing from minutes and hours when the seconds are already 0.
	 * Example: 0:05:30 becomes 0:05:29 and 1:00:00 becomes 0:59:59. While time remains, the listener
	 * gets false on every tick.
	 */
	private void ComputeTime() {
		if ((msecond > 0 || mmin != 0 || mhour != 0)) {
			if (msecond != 0) {
				msecond--;
			} else if (mmin > 0) {
				mmin--;
				msecond = 59;
			} else if (mhour > 0) {
				mhour--;
				mmin = 59;
				msecond = 59;
			}
			run = true;
			if (onStopListener != null)
				getOnStopListener().isStop(false);

		}
		// Once all fields are zero, every later tick reports true again, because run() keeps
		// rescheduling itself.
		if (msecond == 0 && mmin == 0 && mhour == 0) {
			run = false;
			if (onStopListener != null)
				getOnStopListener().isStop(true);
		}
	}

	public boolean isRun() {
		return run;
	}

	public void setRun(boolean run) {
		this.run = run;
	}

	@Override
	public void run() {
		// While the view is hidden the count pauses, but the digits are still rewritten and the
		// next tick is still posted.
		if (isShown())
			ComputeTime();
		if (mhour <= 9) {
			tv_hours1.setText("0");
			tv_hours2.setText(String.valueOf(mhour));
		} else {
			char[] hour = String.valueOf(mhour).toCharArray();
			// Hours above 99 do not fit two views. The first view shows the whole number and the
			// second shows the hour character, so 123 hours shows "123" followed by that
			// character.
			if (hour.length > 2) {
				tv_hours1.setText(mhour + "");
				tv_hours2.setText("时");
			} else {
				tv_hours1.setText(String.valueOf(hour[0]));
				tv_hours2.setText(String.valueOf(hour[1]));
			}
		}
		if (mmin <= 9) {
			tv_minute1.setText("0");
			tv_minute2.setText(mmin + "");
		} else {
			// Only the first two characters are shown. Values reached by borrowing are at most 59.
			char[] min = String.valueOf(mmin).toCharArray();
			tv_minute1.setText(String.valueOf(min[0]));
			tv_minute2.setText(String.valueOf(min[1]));
		}
		if (msecond <= 9) {
			tv_second1.setText("0");
			tv_second2.setText(msecond + "");
		} else {
			char[] msec = String.valueOf(msecond).toCharArray();
			tv_second1.setText(String.valueOf(msec[0]));
			tv_second2.setText(String.valueOf(msec[1]));
		}
		mHandler.postDelayed(this, 1000);
	}

	public OnStopListener getOnStopListener() {
		return onStopListener;
	}

	public void setOnStopListener(OnStopListener onStopListener) {
		this.onStopListener = onStopListener;
	}

}
