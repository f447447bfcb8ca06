/*
 * Lists cart items in an order confirmation, showing image, name, type, quantity and price, with
 * the original price struck through when a different current price is set. Tapping a row posts a
 * getGoodsInfo request for that item and, on a 200 reply that parses, opens GoodsDetailActivity
 * with the Goods. One progress dialog and one image Size are created in the constructor and shared
 * by all rows and requests.
 */
package com.quamenia.gxb.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.GoodsCarts;
import com.quamenia.bean.Size;
import com.quamenia.datahelper.GoodsHelper;
import com.quamenia.gxb.activity.GoodsDetailActivity;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.CustomDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter {
	private ArrayList<GoodsCarts> selectList;
	private Context context;
	/**
	 * A single dialog shared by all rows; it is shown on tap and dismissed in both callbacks.
	 */
	private CustomDialog dialog;
	/**
	 * Pixel size of the placeholder image, used both for the ImageView layout and for the Picasso
	 * resize.
	 */
	private Size size;
	public ItemAdapter(ArrayList<GoodsCarts> selectList, Context context) {
		this.context  = context;
		this.selectList = selectList;
		dialog = CustomDialog.createDialog(context);
		// Decoded once only to measure it, then recycled after the width and height are copied.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.orderconfirm_pic_jiazai);
		size = new Size(bitmap.getWidth(), bitmap.getHeight());
		bitmap.recycle();
	}

	@Override
	public int getCount() {
		return selectList == null ? 0 : selectList.size();
	}

	@Override
	public GoodsCarts getItem(int position) {
		return selectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null ) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.order_confirm_item1, null);
			holder.iv_image = (ImageView)convertView.findViewById(R.id.image);
			holder.tv_name = (TextView)convertView.findViewById(R.id.goods_name);
			holder.tv_price = (TextView)convertView.findViewById(R.id.price);
			holder.tv_type = (TextView)convertView.findViewById(R.id.type);
			holder.tv_number = (TextView)convertView.findViewById(R.id.number);
			holder.tv_nowPrice = (TextView)convertView.findViewById(R.id.now_price);
			
			ViewGroup.LayoutParams params = holder.iv_image.getLayoutParams();
			params.width = size.getWidth();
			params.height = size.getHeight();
			holder.iv_image.setLayoutParams(params);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		final GoodsCarts carts = selectList.get(position);
		// Equal prices or a zero current price show a single price with no strike. Price 99 with
		// nowPrice 79 shows the 99 struck through and 79 beside it.
		if (carts.price == carts.nowPrice || carts.nowPrice == 0) {
			holder.tv_price.setText("￥" +Tools.formatPrice(carts.price));
			holder.tv_nowPrice.setText("");	
			// The strike flag is cleared explicitly because a recycled row may still carry it from
			// a discounted item.
			holder.tv_price.getPaint().setFlags(holder.tv_price.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			holder.tv_price.setText("￥" +Tools.formatPrice(carts.price));
			holder.tv_nowPrice.setText("￥" +carts.nowPrice);
			//Otherwise, set the TextView to 'Paint strike through the text' 
			holder.tv_price.getPaint().setFlags(holder.tv_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);	
		}
		holder.tv_number.setText("x"+carts.count_no);
		holder.tv_type.setText(carts.type);
		holder.tv_name.setText(carts.goods_name);
		System.out.println("url:"+carts.image_url);
		// Images are resized to the placeholder size and center-cropped, so every row's picture
		// matches the layout set above.
		PicassoUtils.getInstance(context).load(carts.image_url)
			.resize(size.getWidth(), size.getHeight())
			.placeholder(R.drawable.orderconfirm_pic_jiazai).centerCrop()
			.into(holder.iv_image);
		// The listener is set again on each bind, so it captures the cart item the row now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.setMessage("正在获取商品信息");
				dialog.show();
				HttpUtils httpUtils = new HttpUtils();
				// The request body carries one jsonStr field holding the GoodsHelper JSON for
				// getGoodsInfo with this item's goods_id.
				RequestParams params = new RequestParams("UTF-8");
				params.addBodyParameter("jsonStr", 
						GoodsHelper.submit("getGoodsInfo", carts.goods_id)
						.toString());
				httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php",
						params, new RequestCallBack<String>() {
							
							@Override
							public void onFailure(HttpException exception,
									String message) {
								// The dialog is closed before the toast, so a failed request does
								// not leave it showing.
								dialog.dismiss();
								Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
							}
							
							@Override
							public void onSuccess(ResponseInfo<String> response) {
								dialog.dismiss();
								// Any other status code ends silently after the dialog closes.
								if (response.statusCode == 200) {
									try {
										Goods goods = GoodsHelper.parser(response.result);
										Intent intent = new Intent(context, GoodsDetailActivity.class);
										intent.putExtra("goods", goods);
										context.startActivity(intent);
									} catch (Exception e) {
										// A parse error shows the exception message as a short
										// toast instead of opening the detail screen.
										Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
			}
		});
		return convertView;
	}
	class ViewHolder{
		ImageView iv_image;
		TextView tv_name;
		TextView tv_price;
		TextView tv_type;
		TextView tv_number;
		TextView tv_nowPrice;
	}

}
