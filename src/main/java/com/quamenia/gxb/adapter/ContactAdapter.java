/*
 * Shows a contact list with optional section headers, a divider line, an avatar and a name. Only
 * the "new_friends" entry can show an unread badge. A row shows its section header when its header
 * differs from the previous row's. getPositionForSection finds the first row whose header starts
 * with a given character code. The avatar is sized to the contact_group_icon bitmap.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Friends;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.Tools;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter implements SectionIndexer{
	private Context context;
	private ArrayList<Friends> contactList;

	public ContactAdapter(Context context, ArrayList<Friends> contactList){
		this.context = context;
		this.contactList = contactList;
	}
	
	@Override
	public int getCount() {
		return contactList == null? 0 : contactList.size();
	}

	@Override
	public Friends getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if(view == null){
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.row_contact, null);
			holder.iv_header = (ImageView) view.findViewById(R.id.iv_header);
			holder.tv_header = (TextView) view.findViewById(R.id.tv_header);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_unMsg = (TextView) view.findViewById(R.id.tv_number);
			holder.tv_line = (TextView) view.findViewById(R.id.sigLine1);
			holder.tv_unMsg.setVisibility(View.INVISIBLE);
			holder.tv_header.setVisibility(View.GONE);
			// The bitmap is decoded only to read its pixel size for the avatar, then recycled at
			// once, once per new row view.
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_group_icon);
				ViewGroup.LayoutParams params = holder.iv_header.getLayoutParams();
				params.width = bitmap.getWidth();
				params.height = bitmap.getHeight();
				holder.iv_header.setLayoutParams(params);
			bitmap.recycle();
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		
		Friends friends = contactList.get(position);
		String easemob = friends.easemob;
		String header = friends.header;
		// Headers A, A, B give row 0 the header "A", row 1 a divider, and row 2 the header "B". An
		// empty header hides the header and leaves the divider as it was.
		if(position != 0 && (header == null || header.equals(getItem(position - 1).header))){
			holder.tv_header.setVisibility(View.GONE);
			holder.tv_line.setVisibility(View.VISIBLE);
		}else if("".equals(header)){
			holder.tv_header.setVisibility(View.GONE);
		}else{
			holder.tv_header.setVisibility(View.VISIBLE);
			holder.tv_header.setText(header);
			holder.tv_line.setVisibility(View.GONE);
		}
		// The new-friends entry uses a fixed icon and no divider. Its badge shows unReaderMsg when
		// positive, and INVISIBLE keeps its space.
		if(easemob.equals("new_friends")){
			holder.tv_name.setText(Tools.getDisplayName(friends));
			PicassoUtils.getInstance(context).load(R.drawable.address_icon_xdhy).placeholder(R.drawable.address_icon_xdhy).into(holder.iv_header);
			holder.tv_line.setVisibility(View.GONE);
			if (friends.unReaderMsg > 0) {
				holder.tv_unMsg.setVisibility(View.VISIBLE);
				holder.tv_unMsg.setText(String.valueOf(friends.unReaderMsg));	
			}else{
				holder.tv_unMsg.setVisibility(View.INVISIBLE);
			}
		}else{
			// Every other contact hides the badge, so a recycled new-friends row does not leak its
			// count.
			holder.tv_unMsg.setVisibility(View.INVISIBLE);
			holder.tv_name.setText(Tools.getDisplayName(friends));
			if (!TextUtils.isEmpty(friends.photo)) {
				PicassoUtils.getInstance(context).load(friends.photo).placeholder(R.drawable.contact_head).into(holder.iv_header);
			}else{
				PicassoUtils.getInstance(context).load(R.drawable.contact_head).placeholder(R.drawable.contact_head).into(holder.iv_header);
			}
		}
		return view;
	}

	@Override
	public Object[] getSections() {
		// No section objects are supplied; sections are matched by character code in
		// getPositionForSection.
		return null;
	}

	/**
	 * Compares sectionIndex with the first character's code: 66 ('B') returns the first row whose
	 * header starts with B. Empty headers are skipped, and a null or empty list or no match gives
	 * -1.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		if (contactList != null && contactList.size() > 0) {
			for (int i = 0; i < contactList.size(); i++) {
				String header = contactList.get(i).header;
				if (TextUtils.isEmpty(header)){
					continue;
				}else{
					int firstChar = header.charAt(0);
					if (firstChar == sectionIndex) {
						return i;
					}
				}
			}
		}else {
			return -1;
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}
	
	class ViewHolder{
		ImageView iv_header;
		TextView tv_header;
		TextView tv_name;
		TextView tv_unMsg;
		TextView tv_line;
	}
}
