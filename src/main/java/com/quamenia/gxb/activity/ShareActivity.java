/*
 * Shows a share sheet for one shop or goods item, read from the launching intent's "shop" and
 * "goods" extras, and posts it to Qzone, QQ, WeChat chat, WeChat timeline or Weibo. initView must
 * run before any share handler, because it creates the WeChat, QQ and Weibo API objects those
 * handlers use without null checks. It also starts a background download of a 100x100 thumbnail
 * into the shared bitmap field. Each send method prefers shop over goods, and falls back to the
 * bundled icon when no thumbnail has arrived yet. Weibo results come back through onNewIntent or
 * the launch intent and reach onResponse, which closes the activity.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Shop;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.util.ArrayList;

public class ShareActivity extends BaseActivity implements IWeiboHandler.Response{

	private static final String TAG = ShareActivity.class.getName();

	private IWXAPI wxApi;
	private Tencent mTencent;
	private Shop shop;
	private Goods goods;

	/**
	 * Shared thumbnail for WeChat and Weibo messages. It stays null until a download succeeds or a
	 * send method loads the bundled icon. A later successful download still replaces the icon,
	 * because onPostExecute only skips null results.
	 */
	private Bitmap bitmap;

	/** 微博分享接口实例 */
	private IWeiboShareAPI mWeiboShareAPI;

	/**
	 * Takes a View so it can serve as a click callback; it just closes the sheet.
	 */
	public void finish(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		LogUtils.logV(TAG + "  onDestroy ");
		ActivityManager.getInstance().popActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LogUtils.logV(TAG + "  onPause ");
		super.onPause();
	}

	@Override
	protected void onResume() {
		LogUtils.logV(TAG + "  onResume ");
		super.onResume();
	}

	@Override
	protected void onStop() {
		LogUtils.logV(TAG + "  onStop ");
		super.onStop();
	}

	@Override
	protected void onStart() {
		LogUtils.logV(TAG + "  onStart ");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		// Closing on restart means that once another app has stopped this activity, returning to
		// it dismisses the sheet instead of showing it again.
		LogUtils.logV(TAG + "onRestart ");
		finish();
		super.onRestart();
	}

	public void q_zone(View view) {
		sendToQQSpace();
	}

	public void wechat(View view) {
		// Both checks must pass before sending. If they fail, the first else branch handles a
		// missing app. The last branch only runs when the app is installed but its API is too old.
		// Any exception from building or sending the request is printed and swallowed, so the
		// sheet stays open.
		if (wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI()) {
			try {
				sendToWeChat();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(this, "没有安装微信", Toast.LENGTH_SHORT).show();
		} else if (!wxApi.isWXAppSupportAPI()) {
			Toast.makeText(this, "当前微信版本不支持该操作", Toast.LENGTH_SHORT).show();
		}
	}

	public void wechat_space(View view) {
		// Same install and API checks as wechat, but it posts to the timeline scene instead of a
		// chat.
		if (wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI()) {
			try {
				sendToWechatFriends();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(this, "没有安装微信", Toast.LENGTH_SHORT).show();
		} else if (!wxApi.isWXAppSupportAPI()) {
			Toast.makeText(this, "当前微信版本不支持该操作", Toast.LENGTH_SHORT).show();
		}
	}

	public void sina(View view) {
		sendToSina();
	}

	public void qq_space(View view) {
		sendToQQFriends();
	}
	
	private void sendToQQSpace(){
		// When shop and goods are both present, shop wins here and in every other send method.
		// When neither is present, a toast is shown and the activity closes.
		if (shop != null) {
			Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", shop.shop_name);
			params.putString("summary", shop.Introduction);
			params.putString("targetUrl", "http://www.quamenia.com/");
			ArrayList<String> imageUrls = new ArrayList<String>();
			// Qzone takes a list of image URLs, so every entry of the url array is copied. For
			// example, a shop with three URLs sends a three-element list.
			for (int i = 0; i < shop.url.length; i++) {
				imageUrls.add(shop.url[i]);
			}
			params.putStringArrayList("imageUrl", imageUrls);
			mTencent.shareToQzone(this, params, new BaseUiListener());
		} else if (goods != null) {
			Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", goods.goods_name);
			params.putString("summary", goods.introduction);
			params.putString("targetUrl", "http://www.quamenia.com/");

			ArrayList<String> imageUrls = new ArrayList<String>();
			for (int i = 0; i < goods.url.length; i++) {
				imageUrls.add(goods.url[i]);
			}
			params.putStringArrayList("imageUrl", imageUrls);
			mTencent.shareToQzone(this, params, new BaseUiListener());
		} else {
			Toast.makeText(getApplicationContext(), "请再试一次", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void sendToQQFriends() {
		if (shop != null) {
			Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", shop.shop_name);
			params.putString("summary", shop.Introduction);
			params.putString("targetUrl", "http://www.quamenia.com");
			// The QQ share sends a single image URL. For a shop it is shop_ad; for goods it is the
			// first url entry.
			params.putString("imageUrl", shop.shop_ad);
			params.putString("appName", "来自代忙网");
			mTencent.shareToQQ(this, params, new BaseUiListener());
		} else if (goods != null) {
			Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", goods.goods_name);
			params.putString("summary", goods.introduction);
			params.putString("targetUrl", "http://www.quamenia.com");
			params.putString("imageUrl", goods.url[0]);
			params.putString("appName", "来自代忙网");
			mTencent.shareToQQ(this, params, new BaseUiListener());
		} else {
			Toast.makeText(getApplicationContext(), "请再试一次", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void sendToSina() {

		// Without the Weibo client nothing is sent and the sheet stays open with only a toast.
		boolean isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();
		if (!isInstalledWeibo) {
			Toast.makeText(getApplicationContext(), "没有安装微博客户端", Toast.LENGTH_LONG).show();
		} else {
			sendMultiMessage();
		}

	}

	/**
	 * 第三方应用发送请求消息到微博，唤起微博分享界面。
	 */
	private void sendMultiMessage() {
		if (shop != null) {
			WebpageObject web = new WebpageObject();
			web.actionUrl = "http://www.quamenia.com";
			web.defaultText = shop.shop_name;
			web.description = shop.Introduction;
			web.title = "来自代忙网";
			// The icon is decoded only once, and it is stored in the field so later shares reuse
			// it. Both ImageObject and the web page thumbnail use the same bitmap.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			}
			ImageObject imgObject = new ImageObject();
			imgObject.setImageObject(bitmap);
			web.setThumbImage(bitmap);

			// A fresh GUID identifies this media object on each send.
			web.identify = Utility.generateGUID();
			web.schema = "";
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			weiboMessage.mediaObject = web;

			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			// The current time in milliseconds labels the request. Two sends in the same
			// millisecond would share a label.
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage;
			request.packageName = getPackageName();
			mWeiboShareAPI.sendRequest(this, request);
		} else if (goods != null) {
			WebpageObject web = new WebpageObject();
			web.actionUrl = "http://www.quamenia.com";
			web.defaultText = goods.goods_name;
			web.description = goods.introduction;
			web.title = "来自代忙网";
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			}
			ImageObject imgObject = new ImageObject();
			imgObject.setImageObject(bitmap);
			web.setThumbImage(bitmap);

			web.identify = Utility.generateGUID();
			web.schema = "";
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			weiboMessage.mediaObject = web;

			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage;
			request.packageName = getPackageName();
			mWeiboShareAPI.sendRequest(this, request);
		} else {
			Toast.makeText(getApplicationContext(), "请再试一次", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void sendToWechatFriends() {
		if (shop != null) {
			LogUtils.logV("分享到微信朋友圈...");
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://www.quamenia.com";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = shop.shop_name;
			msg.description = shop.Introduction;
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			}
			msg.setThumbImage(bitmap);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// WXSceneTimeline sends to the timeline, while sendToWeChat uses WXSceneSession for a
			// chat. Otherwise the two methods build identical messages.
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			wxApi.sendReq(req);
		} else if (goods != null) {
			LogUtils.logV("分享到微信朋友圈...");
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://www.quamenia.com";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = goods.goods_name;
			msg.description = goods.introduction;
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			}
			msg.setThumbImage(bitmap);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			wxApi.sendReq(req);
		} else {
			Toast.makeText(getApplicationContext(), "请再试一次", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void sendToWeChat() {
		if (shop != null) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://www.quamenia.com";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = shop.shop_name;
			msg.description = shop.Introduction;
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			}
			msg.setThumbImage(bitmap);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			wxApi.sendReq(req);
		} else if (goods != null) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://www.quamenia.com";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = goods.goods_name;
			msg.description = goods.introduction;
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			}
			msg.setThumbImage(bitmap);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			wxApi.sendReq(req);
		} else {
			Toast.makeText(getApplicationContext(), "请再试一次", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onResponse(BaseResponse baseResponse) {
		// Only codes 0, 1 and 2 show a toast and close the sheet. Any other code leaves the
		// activity open with no feedback. Only the failure toast includes the SDK's errMsg.
		switch (baseResponse.errCode) {
		case 0:
			Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_LONG).show();
			finish();
			break;
		case 1:
			Toast.makeText(getApplicationContext(), "分享取消", Toast.LENGTH_LONG).show();
			finish();
			break;
		case 2:
			Toast.makeText(getApplicationContext(), "分享失败" + baseResponse.errMsg, Toast.LENGTH_LONG).show();
			finish();
			break;
		}
	}

	/**
	 * Empty; this screen needs no work after its layout is set.
	 */
	@Override
	protected void setAfterContentView() {
		
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_share);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Weibo delivers its share result as a new intent to this running instance, and
		// handleWeiboResponse turns that into an onResponse call. Exceptions are only printed.
		super.onNewIntent(intent);
		try {
			LogUtils.logV(TAG + " onNewIntent ");
			mWeiboShareAPI.handleWeiboResponse(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initView() {
		// Clearing the decor padding and setting full width with wrap-content height makes the
		// window span the screen width while being only as tall as its content.
		Window win = getWindow();
		win.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lp);

		// Either extra may be absent and read as null; the send methods fall back to a toast and
		// finish when both are.
		shop = getIntent().getParcelableExtra("shop");
		goods = getIntent().getParcelableExtra("goods");

		LogUtils.logV(TAG + "  oncreate ");

		// Picasso's get() blocks, so the download runs in doInBackground. It requests url[0]
		// resized and center-cropped to 100x100. On an IOException it returns null and leaves the
		// field as it was. If both extras are present, both downloads run, and whichever finishes
		// last sets the field.
		if (shop != null) {
			new AsyncTask<String, Void, Bitmap>() {

				@Override
				protected Bitmap doInBackground(String... urls) {
					Bitmap bitmap = null;
					try {
						bitmap = PicassoUtils.getInstance(ShareActivity.this.getApplicationContext()).load(urls[0]).resize(100, 100).centerCrop().get();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					// Assigning in onPostExecute keeps the write on the main thread, where the
					// send methods read the field.
					if (result != null) {
						bitmap = result;
					}
				}
			}.execute(shop.url[0]);
		}

		if (goods != null) {
			new AsyncTask<String, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(String... urls) {
					Bitmap bitmap = null;
					try {
						bitmap = PicassoUtils.getInstance(ShareActivity.this.getApplicationContext()).load(urls[0]).resize(100, 100).centerCrop().get();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null) {
						bitmap = result;
					}
				}
			}.execute(goods.url[0]);
		}

		// The WeChat API must be registered with the app id before sendReq is used by the WeChat
		// handlers.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

		// 创建微博分享接口实例
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp(); // 将应用注册到微博客户端
		// Activity 被重新初始化时，接收微博客户端返回的数据
		mWeiboShareAPI.handleWeiboResponse(getIntent(), this);

	}

	@Override
	protected void registerListener() {
	}

	@Override
	protected void dataInit() {
	}

	/**
	 * Callback for both QQ and Qzone shares. It only shows a toast for cancel, completion or error
	 * and, unlike onResponse, never closes the activity.
	 */
	class BaseUiListener implements IUiListener {

		@Override
		public void onCancel() {
			Toast.makeText(ShareActivity.this, "分享取消  ", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete(Object response) {
			Toast.makeText(ShareActivity.this, "分享完成  ", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(UiError error) {
			Toast.makeText(ShareActivity.this, "分享错误  ", Toast.LENGTH_SHORT).show();
		}

	}
}
