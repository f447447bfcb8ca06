/*
 * Grid cells for one folder's picture paths, each a square thumbnail with a check box. A tap hands
 * the cell's check box to OnItemClickClass, which decides whether the box is ticked. The adapter
 * then records that tick in checked, by position. Because cells are recycled, getView sets the box
 * from checked instead of trusting the reused view, and it reloads the thumbnail.
 */
package com.quamenia.lct.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.quamenia.R;
import com.quamenia.utils.PicassoUtils;

import java.io.File;
import java.util.List;

/**
 * Thumbnails of one folder's pictures, each with a check box. A tap is reported with the cell's
 * check box; the listener ticks it.
 */
public class ImgsAdapter extends BaseAdapter {

	public interface OnItemClickClass {
		public void OnItemClick(View v, int position, CheckBox checkBox);
	}

	private Context context;
	private List<String> data;
	private OnItemClickClass onItemClickClass;
	/**
	 * A third of the screen width in pixels, used as both the cell height and the thumbnail size;
	 * on a 1080 px wide screen it is 360.
	 */
	private int size;
	/** the ticks, by position, as the listener left them */
	private SparseBooleanArray checked = new SparseBooleanArray();

	public ImgsAdapter(Context context, List<String> data, OnItemClickClass onItemClickClass) {
		this.context = context;
		this.data = data;
		this.onItemClickClass = onItemClickClass;
		size = context.getResources().getDisplayMetrics().widthPixels / 3;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public String getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.imgs_item, parent, false);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener, a tap neither changes nor records anything.
					if (onItemClickClass != null) {
						CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb);
						onItemClickClass.OnItemClick(v, (Integer) v.getTag(), checkBox);
						// Read after the listener has run, so the stored value is whatever the
						// listener left, including a tick it refused.
						checked.put((Integer) v.getTag(), checkBox.isChecked());
					}
				}
			});
		}
		// The position is kept in the tag because the click handler is bound once per view and the
		// view may later show another position; the box is then set from checked, where a position
		// never tapped reads false.
		convertView.setTag(position);
		((CheckBox) convertView.findViewById(R.id.cb)).setChecked(checked.get(position));
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		// Setting the height before the load starts makes the cell square even before the picture
		// arrives.
		image.getLayoutParams().height = size;
		// Loads the local file, scaled and centre-cropped to size x size.
		PicassoUtils.getInstance(context).load(new File(data.get(position))).resize(size, size).centerCrop().into(image);
		return convertView;
	}
}
