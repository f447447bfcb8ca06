/*
 * Shows a full-screen, focusable popup that lists City items through a SearchAdapter and passes
 * the tapped City to a registered listener. The constructor builds the content, but the caller
 * must set the listener and show the popup, because this class never shows itself. A tap with no
 * listener set is ignored.
 */
package com.quamenia.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quamenia.R;
import com.quamenia.bean.City;
import com.quamenia.gxb.adapter.SearchAdapter;

import java.util.List;

public class SearchView extends PopupWindow {
    private OnItemClickListener onItemClickListener;
    private SearchAdapter adapter;

    public SearchView(final Context context, final List<City> data) {
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // Setting a background drawable together with focusable lets a back press or an outside
        // touch dismiss the popup.
        setBackgroundDrawable(new BitmapDrawable());
        View contentView = View.inflate(context, R.layout.list_view_layout, null);
        setContentView(contentView);
        ListView list = (ListView) contentView.findViewById(R.id.listview);
        adapter = new SearchAdapter(context, data);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes the caller's list with the row id rather than the position, so the
                // result is correct only if SearchAdapter's item ids equal list indexes.
                City city = data.get((int) id);
                if (getOnItemClickListener() != null) {
                    onItemClickListener.onItemOnclick(city);
                }
            }
        });
        update();
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public SearchAdapter getAdapter() {
        return adapter;
    }

    public static interface OnItemClickListener {
        public void onItemOnclick(City city);
    }
}
