/*
 * Shows a list of orders in either a buyer or a seller layout, chosen by isSeller. Each row holds
 * a nested list of the order's goods, its price totals, a status label and an action button.
 * getView fills the row, builds a ListAdapter for the order's goods, then sets the button's text,
 * visibility and click handler from the order's status. Seller rows in ON_TRADING post a
 * confirm-send request and buyer rows in DELIVERED post a confirm-receipt request. Both requests
 * share one progress dialog, and on success they change the ShopCart in the list and call
 * notifyDataSetChanged to rebind. Tapping a goods entry opens the trade detail screen for that
 * order.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.ShopCart;
import com.quamenia.datahelper.ShopCartHelper;
import com.quamenia.gxb.activity.PaywayActivity;
import com.quamenia.gxb.activity.PriceEditActivity;
import com.quamenia.gxb.activity.TraddingSellerActivity;
import com.quamenia.gxb.activity.TradingActivity;
import com.quamenia.utils.DateUtil;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.CustomDialog;
import com.quamenia.view.MyListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class MySellerAdapter extends BaseAdapter{
	private Context context;
	/**
	 * The status filter this adapter was created with; only the confirm-receipt handler reads it,
	 * to decide whether a received order stays in the list or is removed.
	 */
	private int status;
	/**
	 * Fixed for the adapter's life, so a recycled row always has the layout this flag chose at
	 * inflation, along with the holder fields that layout fills.
	 */
	private boolean isSeller;
	private ArrayList<ShopCart> list;
	/**
	 * One progress dialog, made in the constructor and shared by every row's network action.
	 */
	private CustomDialog dialog;
	public MySellerAdapter(ArrayList<ShopCart> list,Context context,int status,boolean isSeller) {
		this.context=context;
		this.list=list;
		this.status=status;
		this.isSeller=isSeller;
		dialog = CustomDialog.createDialog(context);
	}
	@Override
	public int getCount() {
		return list==null?0:list.size();
	}

	@Override
	public ShopCart getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if (convertView==null) {
			holder=new ViewHolder();
			// The two layouts fill different holder fields. The buyer layout sets tv_owner, while
			// the seller layout binds the same R.id.owner view to tv_trade_no and also sets
			// tv_tade_time. Each branch below must read only the fields its own layout filled.
			if (!isSeller) {
				convertView=View.inflate(context, R.layout.order_item_list, null);//买家
				holder.listView=(MyListView) convertView.findViewById(R.id.myListView);
				holder.tv_owner=(TextView) convertView.findViewById(R.id.owner);
				holder.tv_status=(TextView) convertView.findViewById(R.id.status);
				holder.tv_total = (TextView) convertView.findViewById(R.id.total_money);
				holder.btn_submit=(TextView) convertView.findViewById(R.id.submit);
				holder.tv_line = (TextView) convertView.findViewById(R.id.line);
				holder.tv_heji = (TextView) convertView.findViewById(R.id.heji);
				holder.tv_old_fee = (TextView) convertView.findViewById(R.id.old_fee);
				convertView.setTag(holder);
			}else {
				convertView=View.inflate(context, R.layout.order_item_list_seller, null);
				holder.listView=(MyListView) convertView.findViewById(R.id.myListView);
				holder.tv_trade_no=(TextView) convertView.findViewById(R.id.owner);
				holder.tv_tade_time=(TextView) convertView.findViewById(R.id.time);
				holder.tv_total=(TextView) convertView.findViewById(R.id.total_money);
				holder.btn_submit=(TextView) convertView.findViewById(R.id.submit);
				holder.tv_status=(TextView) convertView.findViewById(R.id.status);
				holder.tv_line = (TextView) convertView.findViewById(R.id.line);
				holder.tv_heji = (TextView) convertView.findViewById(R.id.heji);
				holder.tv_old_fee = (TextView) convertView.findViewById(R.id.old_fee);
				convertView.setTag(holder);
			}
		}else {
			holder=(ViewHolder) convertView.getTag();
		}
		final ShopCart shopCart = list.get(position);
		//初始化内部适配器
		final ListAdapter adapter = new ListAdapter(shopCart.list,context);
        holder.listView.setAdapter(adapter);
        if (isSeller) {
			//-------------以卖家的身份显示---------------------------------
			holder.tv_trade_no.setText(shopCart.trade_no);
			holder.tv_tade_time.setText(DateUtil.date2Str(shopCart.trade_time));
			// An old total that is empty, null or the literal string "null" counts as absent;
			// otherwise it is shown struck through beside the current total.
			if (!TextUtils.isEmpty(shopCart.old_total_fee)&&!shopCart.old_total_fee.equals("null")) {
				holder.tv_old_fee.setVisibility(View.VISIBLE);
				holder.tv_old_fee.setText("￥"+shopCart.old_total_fee);
				holder.tv_total.setText("￥"+shopCart.total_fee);
				holder.tv_old_fee.getPaint().setFlags(holder.tv_old_fee.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.tv_heji.setText("合计（运费"+Tools.formatPrice(shopCart.yun_fee)+"元)");
			}else {
				holder.tv_old_fee.setText("");
				holder.tv_total.setText("￥"+shopCart.total_fee);
				holder.tv_heji.setText("合计（运费"+Tools.formatPrice(shopCart.yun_fee)+"元)");
			}
			// Each case sets the button's text, visibility, enabled state and listener together; a
			// status with no case here changes none of these views.
			switch (shopCart.status) {
			case ShopCartHelper.Status.NOT_PAY:
				holder.btn_submit.setText("待付款");
				holder.tv_status.setText("未付款");
				holder.btn_submit.setVisibility(View.VISIBLE);
				holder.tv_line.setVisibility(View.VISIBLE);
				holder.btn_submit.setClickable(true);
				holder.btn_submit.setEnabled(true);
				holder.btn_submit.requestFocusFromTouch();
				holder.btn_submit.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,PriceEditActivity.class);
						// Opens the price edit screen with this order's freight and trade number.
						intent.putExtra("yunfei", shopCart.yun_fee);
						intent.putExtra("trade_no", shopCart.trade_no);
						context.startActivity(intent);
					}
				});
				break;
			case ShopCartHelper.Status.ON_TRADING:
				holder.btn_submit.setText("确认发货");
				holder.tv_status.setText("交易中");
				holder.btn_submit.setVisibility(View.VISIBLE);
				holder.btn_submit.setClickable(true);
				holder.btn_submit.setEnabled(true);
				holder.btn_submit.requestFocusFromTouch();
				holder.tv_line.setVisibility(View.VISIBLE);
				holder.btn_submit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//进度条显示
						dialog.show();
						dialog.setMessage("正在进行发货");
						HttpUtils httpUtils = new HttpUtils();
						RequestParams params = new RequestParams("UTF-8");
						// The request body is a single "jsonStr" field holding the JSON that
						// ShopCartHelper.submit builds from the trade number and the "confirmSend"
						// action.
						params.addBodyParameter("jsonStr", ShopCartHelper.submit(shopCart.trade_no, "confirmSend").toString());
						httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/shop/API/receive.php",params, new RequestCallBack<String>() {
						
							@Override
							public void onFailure(HttpException error, String msg) {
								dialog.dismiss();
								Toast.makeText(context, "确认发货失败，网络异常", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								//进度条消失
								dialog.dismiss();
								// Only an HTTP 200 response is parsed; any other code just closes
								// the dialog with no message. A JSON parse failure is caught and
								// printed.
								if (responseInfo.statusCode==200) {
									try {
										LogUtils.logV("result:"+responseInfo.result);
										JSONObject object = new JSONObject(responseInfo.result);
										int resultCode = object.getInt("resultCode");
										// On resultCode 1 the order moves to DELIVERED and the
										// adapter rebinds, so this row switches to the disabled
										// waiting-for-receipt button. The toast after this block
										// shows the server's result text whether or not the code
										// was 1.
										if (resultCode==1) {
											//务必赋值
											shopCart.status=ShopCartHelper.Status.DELIVERED;
											// shopCart is the object read from the list at this
											// position, so set stores it back at that captured
											// position before the rebind.
											list.set(position, shopCart);
											notifyDataSetChanged();
										}
										Toast.makeText(context, Tools.getResultString(responseInfo.result), Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										e.printStackTrace();
									} 
								}
							}
						});
					}
				});
				break;
			// The seller can only wait in this state, so the button is shown but disabled.
			case ShopCartHelper.Status.DELIVERED:
				//等待收货，等待买家操作
				holder.btn_submit.setVisibility(View.VISIBLE);
				holder.tv_line.setVisibility(View.VISIBLE);
				holder.tv_status.setText("交易中");
				holder.btn_submit.setText("等待收货");
				holder.btn_submit.setEnabled(false);
				break;
			case ShopCartHelper.Status.FINISHED:
				holder.tv_status.setText("交易完成");
				holder.btn_submit.setVisibility(View.GONE);
				holder.tv_line.setVisibility(View.GONE);
				break;
			case ShopCartHelper.Status.TRADE_CLOSE:
				holder.tv_status.setText("交易关闭");
				holder.btn_submit.setText("交易关闭");
				holder.btn_submit.setEnabled(false);
				holder.btn_submit.setVisibility(View.GONE);
				holder.tv_line.setVisibility(View.GONE);
				break;
			}
		}else {
			holder.tv_owner.setText(shopCart.shop_name);
			// Same old-total rule as the seller branch, but the buyer caption calls the total
			// modified when an old total exists.
			if (!TextUtils.isEmpty(shopCart.old_total_fee)&&!shopCart.old_total_fee.equals("null")) {
				holder.tv_old_fee.setVisibility(View.VISIBLE);
				holder.tv_old_fee.setText("￥"+shopCart.old_total_fee);
				holder.tv_total.setText("￥"+shopCart.total_fee);
				holder.tv_old_fee.getPaint().setFlags(holder.tv_old_fee.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.tv_heji.setText("修改后合计（运费"+Tools.formatPrice(shopCart.yun_fee)+"元)");
			}else {
				holder.tv_old_fee.setText("");
				holder.tv_total.setText("￥"+shopCart.total_fee);
				holder.tv_heji.setText("金额合计（运费"+Tools.formatPrice(shopCart.yun_fee)+"元)");
			}
			switch (shopCart.status) {
			case ShopCartHelper.Status.NOT_PAY:
				holder.tv_status.setText("待付款");
				holder.btn_submit.setText("去结算");
				holder.btn_submit.setVisibility(View.VISIBLE);
				holder.tv_line.setVisibility(View.VISIBLE);
				holder.btn_submit.setClickable(true);
				holder.btn_submit.setEnabled(true);
				holder.btn_submit.requestFocusFromTouch();
				holder.btn_submit.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,PaywayActivity.class);
						// total_fee is parsed as a Double here, so a non-numeric value throws
						// NumberFormatException on tap.
						intent.putExtra("total", Double.valueOf(shopCart.total_fee));
						intent.putExtra("trade_no", shopCart.trade_no);
						// The payment screen receives the goods list along with the total and the
						// trade number.
						intent.putExtra("goodsList", shopCart.list);
						context.startActivity(intent);
					}
				});
				break;
			case ShopCartHelper.Status.ON_TRADING:
				holder.tv_status.setText("交易中");
				holder.btn_submit.setText("等待发货");
				holder.btn_submit.setEnabled(false);
				holder.btn_submit.setVisibility(View.VISIBLE);
				holder.tv_line.setVisibility(View.VISIBLE);
				break;

			case ShopCartHelper.Status.DELIVERED:
				holder.tv_status.setText("交易中");
				holder.btn_submit.setText("收货确认");
				holder.btn_submit.setVisibility(View.VISIBLE);
				holder.tv_line.setVisibility(View.VISIBLE);
				holder.btn_submit.setClickable(true);
				holder.btn_submit.setEnabled(true);
				holder.btn_submit.requestFocusFromTouch();
				// The holder is copied into a final local so the asynchronous callback can update
				// this row's views directly.
				final ViewHolder viewHolder = holder;
				viewHolder.btn_submit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//进度条显示
						dialog.show();
						dialog.setMessage("正在确认收货");
						HttpUtils httpUtils = new HttpUtils();
						RequestParams params = new RequestParams("UTF-8");
						// Same request shape as confirm-send, with the action "confirmOrder".
						params.addBodyParameter("jsonStr", ShopCartHelper.submit(shopCart.trade_no, "confirmOrder").toString());
						httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/shop/API/receive.php",params, new RequestCallBack<String>() {
						
							@Override
							public void onFailure(HttpException error, String msg) {
								dialog.dismiss();
								Toast.makeText(context, "确认收货失败，网络异常", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								//进度条消失
								dialog.dismiss();
								int statusCode = responseInfo.statusCode;
								try {
									if (statusCode==200) {
										JSONObject jo = new JSONObject(responseInfo.result);
										int resultCode = jo.getInt("resultCode");
										if (resultCode==1) {
											// Under the GET_ALL filter the order stays and becomes
											// FINISHED, with its views updated at once and again
											// on rebind. Under any other filter the order is
											// removed from the list, matched by object rather than
											// index, and the list rebinds one row shorter.
											if (status==ShopCartHelper.Status.GET_ALL) {
												shopCart.status=ShopCartHelper.Status.FINISHED;
												list.set(position, shopCart);
												viewHolder.tv_status.setText("交易完成");
												viewHolder.btn_submit.setVisibility(View.GONE);
												viewHolder.tv_line.setVisibility(View.GONE);
												notifyDataSetChanged();
											}else {
												//移除当前条目
												list.remove(shopCart);
												notifyDataSetChanged();
											}
										}
										// Shown for every 200 response, after any change to the
										// list.
										Toast.makeText(context, Tools.getResultString(responseInfo.result), Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

				});
				break;
			case ShopCartHelper.Status.FINISHED:
				holder.tv_status.setText("交易完成");
				holder.btn_submit.setVisibility(View.GONE);
				holder.tv_line.setVisibility(View.GONE);
				break;
			case ShopCartHelper.Status.TRADE_CLOSE:
				holder.tv_status.setText("交易关闭");
				holder.btn_submit.setText("交易关闭");
				holder.btn_submit.setEnabled(false);
				holder.btn_submit.setVisibility(View.GONE);
				holder.tv_line.setVisibility(View.GONE);
				break;
			}
		}
        //事件监听
        holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
 			// The listener is set again on every bind so that a recycled row's nested list opens
 			// the order it now shows; any goods entry in it opens the same detail screen, keyed by
 			// trade_no.
 			@Override
 			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 				
 				if (isSeller) {
 					//卖家
 					Intent intent = new Intent(context, TraddingSellerActivity.class);
 					intent.putExtra("trade_no", shopCart.trade_no);
 					context.startActivity(intent);
				}else {
					//买家
					Intent intent = new Intent(context, TradingActivity.class);
					intent.putExtra("trade_no", shopCart.trade_no);
					context.startActivity(intent);
				}
 			}
 		});
		return convertView;
	}
	/**
	 * Covers the views of both layouts; fields a layout lacks stay null.
	 */
	class ViewHolder{
		MyListView listView;
		TextView tv_owner;
		TextView tv_status;
		TextView tv_total;
		TextView btn_submit;
		TextView tv_trade_no;
		TextView tv_tade_time;
		TextView tv_line;
		TextView tv_heji;
		TextView tv_old_fee;
	}
	
	
	

}
