/*
 * Lists the user's delivery addresses fetched from the server, lets the user pick one and, on
 * leaving, hands the choice back to the calling screen as its result. A pull-down clears the list
 * and calls refresh(), whose reply getAddressList parses into list and map. The adapter draws list
 * and keeps each row's checkbox in step with map. Adding and editing run AddressEditActivity under
 * REQUEST_UPDATE, and onActivityResult merges the returned address into list without refetching. A
 * long press asks for confirmation, stores the row in toDelete and calls dataDelete. The default
 * address (status 1) is placed at the front, and the merge code only checks the first row when
 * demoting an old default.
 */
package com.quamenia.gxb.activity;

import com.quamenia.utils.Tools;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Address;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.view.QuameniaTipsDialog;
import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressManagerActivity extends BaseActivity{

	@ViewInject(R.id.navigation_btn_right)
	private Button btn_add;
	@ViewInject(R.id.listView)
	private PullToRefreshListView listView;
	private MyAdapter adapter;
	/**
	 * Rows in display order; the adapter reads this list directly, so each change is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Address> list = new ArrayList<Address>();
	/**
	 * Holds the chosen address keyed by its id, which stays with it when rows move; checking a row
	 * clears it first, so it has at most one entry.
	 */
	private HashMap<String, Address> map = new HashMap<String,Address>();
	private static final int REQUEST_UPDATE = 1;
	private QuameniaTipsDialog tDialog;
	private Address toDelete;
	@ViewInject(R.id.navigation_title_bar)
	private TextView tv_title;
	
	@Override
	protected void setAfterContentView() {
		
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_addressmanager);
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		tv_title.setText("收货地址");
		btn_add.setText("新增");
		btn_add.setTextColor(Color.parseColor("#ff9b34"));
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		// One dialog instance is reused for every row's delete confirmation.
		tDialog = QuameniaTipsDialog.modeNomarl(this);
		// Only pull-down refresh is enabled; the pull-up handler below is empty.
		listView.setMode(Mode.PULL_FROM_START);
	}

	@OnClick(R.id.back)
	public void back(View view){
		// With a selection, returns it under the "address" extra; with none, still reports
		// RESULT_OK but with no data.
		if(map.size() > 0){
			// The values are copied to a list only to take the single entry.
			Address address = new ArrayList<>(map.values()).get(0);
			Intent intent = new Intent();
			intent.putExtra("address",address);
			setResult(Activity.RESULT_OK,intent);
		}else{
			setResult(Activity.RESULT_OK);
		}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Same as back(), except that with no selection no result is set here before the default
		// back handling runs.
		if(map.size() > 0){
			Address address = new ArrayList<>(map.values()).get(0);
			Intent intent = new Intent();
			intent.putExtra("address",address);
			setResult(Activity.RESULT_OK,intent);
		}
		super.onBackPressed();
	}
	
	@OnClick(R.id.navigation_btn_right)
	public void add(View view){
		Intent intent = new Intent(this,AddressEditActivity.class);
		startActivityForResult(intent,REQUEST_UPDATE);
	}
	
	/**
	 * requestCode is not checked; the "update" extra decides between merging an edit and inserting
	 * a new address.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK){
			Address address = data.getParcelableExtra("address");
			boolean update = data.getBooleanExtra("update", false);
			LogUtils.logV("地址新增: upate="+update);
			if(update){//更新
				// Edits are merged only into a non-empty list.
				if(list.size() > 0){
					Address add = list.get(0);
					// Editing the row already at the front replaces it in place, whatever its
					// status.
					if(add.id.equals(address.id)){
						list.set(0, address);
					}else{
						// The edited row became the default: demote the first row if it is
						// default, then move the edited row to the front. E.g. [A(default), B, C]
						// with C made default gives A.status 0 and [C, A, B]. If the id is not
						// found, A is still demoted but nothing is inserted.
						if(address.status == 1){
							if(add.status == 1){
								add.status = 0;
								list.set(0, add);
							}
							for(int i = 0; i < list.size(); i++){
								if(address.id.equals(list.get(i).id)){
									list.remove(i);
									list.add(0, address);
									break;
								}
							}
						}else if(address.status == 0){
							// A non-default edit is replaced at its current position.
							for(int i = 0; i < list.size(); i++){
								if(address.id.equals(list.get(i).id)){
									list.set(i, address);
									break;
								}
							}
						}
					}
				}
			}else{
				LogUtils.logV("地址新增");
				// A new default goes to the front, and the old first row is demoted first because
				// the current default is expected at index 0. E.g. [A(default), B] plus a new
				// default D becomes [D, A, B] with A.status 0.
				if(address.status == 1){
					if(list.size() >= 1){
						if(list.get(0).status == 1){
							Address addr = list.get(0);
							addr.status = 0;
							list.remove(0);
							list.add(0, addr);
						}
					}
					list.add(0, address);
				}else{
					// A non-default new address is appended.
					list.add(address);
				}
			}
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Each row's checkbox mirrors whether map holds that row's id. Its tap, edit and long-press
	 * handlers capture that row's Address.
	 */
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Address getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so an id changes when rows move.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are recycled; the ViewHolder on the tag caches the child lookups.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.address_manager_item, null);
				holder.cb_item = (CheckBox) convertView.findViewById(R.id.cb_select);
				holder.tv_name = (TextView) convertView.findViewById(R.id.name);
				holder.tv_phone = (TextView) convertView.findViewById(R.id.phone);
				holder.tv_address = (TextView) convertView.findViewById(R.id.address);
				holder.iv_update = (ImageView) convertView.findViewById(R.id.iv_edit);
				holder.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
				holder.content = (RelativeLayout) convertView.findViewById(R.id.content);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Address address = list.get(position);
			// The listener is replaced before setChecked below, so that call fires this row's
			// listener and not the one captured for the view's previous row. Syncing with the old
			// listener could drop another row's selection. The containsKey checks then make the
			// sync leave map unchanged.
			holder.cb_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					System.out.println("isChecked:"+isChecked);
					// Checking clears map and adds this row, so only one selection remains; the
					// redraw unchecks the previously selected row.
					if(isChecked){
						if(!map.containsKey(address.id)){
							map.clear();
							map.put(address.id, address);
							notifyDataSetChanged();
							System.out.println("isChecked=true:"+map.size());
						}
					}else{
						// Unchecking the selected row leaves nothing selected, so back() returns
						// no address.
						if(map.containsKey(address.id)){
							map.remove(address.id);
							notifyDataSetChanged();
							System.out.println("isChecked=false:"+map.size());
						}
					}
				}
			});
			
			if(address.status == 1){
				holder.iv_status.setVisibility(View.VISIBLE);
			}else{
				holder.iv_status.setVisibility(View.INVISIBLE);
			}
			holder.cb_item.setChecked(map.containsKey(address.id));
			// The full address is province, city, district and street joined with no separators.
			holder.tv_address.setText(address.province + address.city + address.district + address.address);
			holder.tv_name.setText(address.linkman);
			holder.tv_phone.setText(address.phoneNumber);
			holder.iv_update.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Edit passes this row's address, and onActivityResult merges the reply.
					Intent intent = new Intent(getApplicationContext(), AddressEditActivity.class);
					intent.putExtra("address", address);
					startActivityForResult(intent,REQUEST_UPDATE);
				}
			});
			
			holder.content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the row body toggles the checkbox, so the selection goes through the
					// same listener.
					holder.cb_item.setChecked(!holder.cb_item.isChecked());
				}
			});
			holder.content.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// The shared dialog's listener is replaced here, so Confirm acts on this row's
					// address.
					tDialog.setTitle("提示");
					tDialog.setMessage("确认删除该条记录吗?");
					tDialog.setOnTextViewClickListener(new QuameniaTipsDialog.OnTextViewOnClickListener() {
						
						@Override
						public void onConfirm(View view, QuameniaTipsDialog dialog) {
							// dataDelete reads the target from toDelete, so it must be set before the
							// call.
							toDelete = address;
							tDialog.dismiss();
							dataDelete();
						}
						
						@Override
						public void onCancel(View view, QuameniaTipsDialog dialog) {
							tDialog.dismiss();
						}
					});
					tDialog.show();
					return false;
				}
			});
			return convertView;
		}
		
		
		class ViewHolder{
			RelativeLayout content;
			CheckBox cb_item;
			TextView tv_name;
			TextView tv_phone;
			TextView tv_address;
			ImageView iv_update;
			ImageView iv_status;
		}
	}
	
	/**
	 * Deletes the address in toDelete on the server. The list and selection change only when the reply is HTTP 200
	 * with resultCode 1; other replies and parse errors only dismiss the dialog.
	 */
	public void dataDelete(){
		// The request body is a jsonStr form field holding transCode deleteAddress and data.id,
		// posted to the same endpoint as refresh().
		showDialog();
		loadingDialog.setMessage("正在删除..");
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("transCode", "deleteAddress");
			data.put("id", toDelete.id);
			json.put("data", data);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params,new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// A network failure leaves list and selection unchanged.
				dismiss();
				Toast.makeText(getApplicationContext(), "删除失败，网络异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				dismiss();
				if(arg0.statusCode == 200){
					try {
						JSONObject json = new JSONObject(arg0.result);
						int resultCode = json.getInt("resultCode");
						if(resultCode == 1){
							Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
							// Removes the row matching toDelete by equals. If that address was
							// selected, map is cleared so back() cannot return a deleted address.
							list.remove(toDelete);
							if(map.containsValue(toDelete)){
								map.clear();
							}
							adapter.notifyDataSetChanged();
						}else{
							Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Appends to the current list, which the pull-down handler clears beforehand. Each default
	 * address goes to the front and is selected. If there is no default, the first row
	 * is preselected.
	 */
	private void getAddressList(JSONObject json){
		try {
			JSONArray array = json.getJSONArray("data");
			for(int i = 0; i < array.length(); i++){
				Address address = new Address();
				// Each array element is read as a string and parsed again as an object. A missing
				// key or wrong type throws, which stops the loop and skips the notify call,
				// leaving rows parsed so far in list.
				JSONObject jo = new JSONObject(array.getString(i));
				address.address = jo.getString("address");
				address.id = jo.getString("id");
				address.linkman = jo.getString("linkman");
				address.city = jo.getString("city");
				address.phoneNumber = jo.getString("phoneNumber");
				address.province = jo.getString("province");
				address.status = jo.getInt("status");
				address.district = jo.getString("district");
				// E.g. server order [B, A(default), C] produces [A, B, C] with A selected.
				if(address.status == 1){
					list.add(0, address);
					map.put(address.id, address);
				}else{
					list.add(address);
				}
			}
			if(list.size() > 0){
				if(map.isEmpty()){
					map.put(list.get(0).id, list.get(0));
				}
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void registerListener() {
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Emptied before the request so the appended results do not duplicate earlier
				// rows; the selection goes with them and the reload preselects again.
				list.clear();
				map.clear();
				adapter.notifyDataSetChanged();
				refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}
		});
	}

	@Override
	protected void dataInit() {
		listView.start();
	}
	
	/**
	 * Posts getAddress with the user's easemob value and passes a resultCode 1 reply to
	 * getAddressList. Other codes, non-200 statuses and parse errors leave the list empty after
	 * the pull-down cleared it.
	 */
	private void refresh() {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("transCode", "getAddress");
		    data.put("easemob", PreferenceUtils.getInstance().getEasemob());
		   json.put("data", data);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.addBodyParameter("jsonStr",json.toString());
		System.out.println("getAddress:"+json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// Both callbacks end the pull indicator first, whatever the outcome.
				listView.onRefreshComplete();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				listView.onRefreshComplete();
				if(arg0.statusCode == 200){
					JSONObject json;
					try {
						json = new JSONObject(arg0.result);
						int resultCode = json.getInt("resultCode");
						if(resultCode == 1){
							System.out.println("address:"+arg0.result);
							getAddressList(json);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
