/*
 * Adapts a list of Friends for search results. Each row shows the first non-empty of name or
 * username, and otherwise easemob. A tap hides the ListView passed in and opens FriendsMsgActivity
 * with the friend as the "friends" extra.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Friends;
import com.quamenia.gxb.activity.FriendsMsgActivity;

import java.util.List;

public class ContactSearchList extends ArrayAdapter<Friends> {
	private List<Friends> list;
	private Context context;
	private ListView listView;
	public ContactSearchList(ListView listView, Context context, int resource, int textViewResourceId, List<Friends> objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.list = objects;
		this.listView = listView;
	}
	@Override
	public int getCount() {
		// A null list counts as empty; otherwise the count comes from the ArrayAdapter holding the
		// same objects.
		return list == null ? 0 : super.getCount();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_text_view, null);
			holder = new ViewHolder();
			holder.tv = (TextView)convertView.findViewById(R.id.textView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		final Friends friends = list.get(position);
		if (!TextUtils.isEmpty(friends.name)) {
			holder.tv.setText(friends.name);
		}else if (!TextUtils.isEmpty(friends.username)){
			holder.tv.setText(friends.username);
		}else{
			holder.tv.setText(friends.easemob);
		}
		// The listener is replaced on every bind, so it captures the friend now shown in the row.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listView.setVisibility(View.GONE);
				Intent intent = new Intent(context, FriendsMsgActivity.class);
				intent.putExtra("friends", friends);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}
	class ViewHolder{
		TextView tv;
	}
}
