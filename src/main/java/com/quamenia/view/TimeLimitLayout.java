/*
 * Shows a countdown to an end time given in epoch seconds and refreshes it once a second. run()
 * recomputes the text and posts itself again with postDelayed for as long as run is true.
 * compute() also tells the OnStopListener on each tick whether time is up. One call to run()
 * starts the loop, and setRun(false) ends it at the next tick.
 */
package com.quamenia.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class TimeLimitLayout extends TextView implements Runnable {
	private long endTime;
	private long time;
	private long day;
	private long hour;
	private long minite;
	private long seconds;
	private long time_left;
	private boolean run = true;

	public interface OnStopListener {
		public void stop(boolean isStop);
	};
	private OnStopListener onStopListener;

	public TimeLimitLayout(Context context) {
		super(context);
	}

	public TimeLimitLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeLimitLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTimes(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public void setSingleLine(boolean singleline) {
		super.setSingleLine(singleline);
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
	}
	
	public void setTextColor(String color){
		setTextColor(Color.parseColor(color));
	}

	public void setTextSize(int size) {
		super.setTextSize(size);
	}

	@Override
	public void setBackgroundResource(int bg) {
		super.setBackgroundResource(bg);
	}

	public OnStopListener getOnStopListener() {
		return onStopListener;
	}

	public void setOnStopListener(OnStopListener onStopListener) {
		this.onStopListener = onStopListener;
	}

	public void compute() {
		time = System.currentTimeMillis() / 1000;
		time_left = endTime - time;
		// One second or less left counts as finished. The listener gets true and the text is left
		// as it was.
		if (time_left <= 1) {
			if (getOnStopListener()!=null) {
				getOnStopListener().stop(true);
			}
		} else {
			if (getOnStopListener()!=null) {
				getOnStopListener().stop(false);	
			}
			// Example: 90061 seconds left gives 1 day, 1 hour, 1 minute and 1 second. The largest
			// nonzero unit chooses the format: days with hours and minutes, hours with minutes,
			// minutes with seconds, or seconds alone.
			day = time_left / 86400;
			hour = ((time_left) % (86400)) / 3600;
			minite = (((time_left) % (86400)) % 3600) / 60;
			seconds = (((time_left) % (86400)) % 3600) % 60;
			if (day > 0) {
				setText("还剩" + day + "天" + hour + "时" + minite + "分");
			}
			if (hour > 0 && day == 0) {
				setText("还剩" + hour + "时" + minite + "分");
			}
			if (hour == 0 && day == 0 && minite > 0) {
				setText("还剩" + minite + "分" + seconds + "秒");
			}
			if (hour == 0 && day == 0 && minite == 0 && seconds > 0) {
				setText("还剩" + seconds + "秒");
			}
		}

	}

	public void setRun(boolean run) {
		this.run = run;
	}

	@Override
	public void run() {
		if (run) {
			compute();
			postDelayed(this, 1000);
		}
	}
}
