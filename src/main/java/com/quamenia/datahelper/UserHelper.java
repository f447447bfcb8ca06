/*
 * Builds the JSON request bodies for user-related server calls and parses their replies, storing
 * account fields from a successful login or registration in the PreferenceUtils singleton. Every
 * request has one shape: a transCode naming the operation, taken from TransCode, plus a nested
 * data object. The parsers expect a reply with an integer resultCode, where only 1 means success,
 * and a data field holding either error text or a nested JSON object. After login, userLogin signs
 * in to the chat service on a background thread, reports through the single static
 * OnLoginListener, then binds the push alias from the stored easemob id, which sendLocation also
 * needs before it posts coordinates.
 */
package com.quamenia.datahelper;

import com.quamenia.utils.Tools;
import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PasswordUtils;
import com.quamenia.utils.PreferenceUtils;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserHelper {
	public static JSONObject loginJson(String username,String password){
		JSONObject mainJson = new JSONObject();
		JSONObject data = new JSONObject();
		
		// Any JSONException is only printed, and the object built so far is still returned, so
		// callers always get a non-null request.
		try {
			mainJson.put("transCode", TransCode.USRE_LOGIN);
			data.put("phoneNumber", username);
			// The password goes through PasswordUtils.generatePassword, so the server receives
			// that output rather than the typed text.
			data.put("password", PasswordUtils.generatePassword(password));
			mainJson.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mainJson;
	}
	
	/**
	 * Wraps an authorization code for the GET_OPEN_ID operation; it differs from submit(transCode,
	 * easeMob) only by argument count.
	 */
	public static JSONObject submit(String code){
		JSONObject jsn = new JSONObject();
		try {
			jsn.put("transCode", TransCode.GET_OPEN_ID);
			JSONObject j = new JSONObject();
			j.put("code",code);
			jsn.put("data", j);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsn;
	}
	
	/**
	 * The outgoing password is passed through generatePassword, while pwdUpdateParser later stores
	 * the raw password argument locally.
	 */
	public static JSONObject passwordUpdate(String password, String phoneNumber){
		JSONObject jsn = new JSONObject();
		JSONObject j = new JSONObject();
		try {
			jsn.put("transCode", TransCode.PASSWORD_UPDATE);
			j.put("password", PasswordUtils.generatePassword(password));
			j.put("phoneNumber", phoneNumber);
			jsn.put("data", j);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsn;
	}
	
	/**
	 * Call with the server reply to passwordUpdate. On resultCode 1 it stores the password
	 * argument as given; otherwise it throws with the server's data text as the message. An empty
	 * or null reply throws before any parsing.
	 */
	public static void pwdUpdateParser(Context context,String data,String password)
			throws Exception{
		if (TextUtils.isEmpty(data)) {
			throw new Exception("网络异常");
		}
		JSONObject main = new JSONObject(data);
		int resultCode = main.getInt("resultCode");
		String result = main.getString("data");
		
		if (resultCode != 1) {
			throw new Exception(result);
		}else{
			PreferenceUtils mPreferenceUtils = PreferenceUtils
					.getInstance();
			mPreferenceUtils.setPassword(password);
		}
	}
	
	/**
	 * Any resultCode other than 1 throws one fixed message, whatever text the server sent. The
	 * data text is then parsed again as an object. A missing required field (easemob, photo,
	 * password, shop_id, user_name) throws JSONException after the fields before it are already
	 * stored.
	 */
	public static void parser(String data) throws Exception {
		if (TextUtils.isEmpty(data)) {
			throw new Exception("网络异常");
		}
		JSONObject main = new JSONObject(data);
		int resultCode = main.getInt("resultCode");
		String result = main.getString("data");
		
		if (resultCode != 1) {
			throw new Exception("用户名或者密码不正确");
		}
		PreferenceUtils mPreferenceUtils = PreferenceUtils
				.getInstance();
		JSONObject sub = new JSONObject(result);
		mPreferenceUtils.setEasemob(sub.getString("easemob"));
		mPreferenceUtils.setPhoto(sub.getString("photo"));
		mPreferenceUtils.setPassword(sub.getString("password"));
		// A shop_id of "0" is stored as an empty string, so a user without a shop has no shop id,
		// while "12" is stored as is.
		if ("0".equals(sub.getString("shop_id"))) {
			mPreferenceUtils.setShopId("");
		}else{
			mPreferenceUtils.setShopId(sub.getString("shop_id"));
		}
		mPreferenceUtils.setUserName(sub.getString("user_name"));
		// These three fields are optional and share one try. If province is missing, city and
		// phoneNumber are skipped too, and the exception is dropped.
		try {
			mPreferenceUtils.setMyProvince(sub.getString("province"));
			mPreferenceUtils.setMyCity(sub.getString("city"));
			mPreferenceUtils.setPhoneNumber(sub.getString("phoneNumber"));
		} catch (Exception e) {}
		
		System.gc();
	}

	/**
	 * Follows the same steps as parser, for a registration reply, with its own fixed failure
	 * message and without province or city.
	 */
	public static void Registerparser(String data) throws Exception {
		if (TextUtils.isEmpty(data)) {
			throw new Exception("网络异常");
		}
		JSONObject main = new JSONObject(data);
		int resultCode = main.getInt("resultCode");
		String result = main.getString("data");
		
		if (resultCode != 1) {
			throw new Exception("注册失败");
		}
		PreferenceUtils mPreferenceUtils = PreferenceUtils
				.getInstance();
		JSONObject sub = new JSONObject(result);
		mPreferenceUtils.setEasemob(sub.getString("easemob"));
		mPreferenceUtils.setPhoto(sub.getString("photo"));
		mPreferenceUtils.setPassword(sub.getString("password"));
		if ("0".equals(sub.getString("shop_id"))) {
			mPreferenceUtils.setShopId("");
		}else{
			mPreferenceUtils.setShopId(sub.getString("shop_id"));
		}
		mPreferenceUtils.setUserName(sub.getString("user_name"));
		try {
			mPreferenceUtils.setPhoneNumber(sub.getString("phoneNumber"));
		} catch (Exception e) {}
		
		System.gc();
	}
	
	/**
	 * The code only passes forget through as an integer, so its meaning lies with the server.
	 */
	public static JSONObject getCode(String phoneNumber, int forget){
		JSONObject mainJson = new JSONObject();
		JSONObject data = new JSONObject();
		
		try {
			mainJson.put("transCode", TransCode.VERICODE);
			data.put("phoneNumber", phoneNumber);
			data.put("forget", forget);
			mainJson.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mainJson;
	}
	
	/**
	 * Unlike the other parsers, data is parsed as an object in both branches. On failure, its
	 * resultString becomes the exception message. On success, the code field is cached through
	 * setVerificationCode and resultString is returned.
	 */
	public static String veriCodeParser(String data, Context context)
			throws Exception {
		String result;
		if (TextUtils.isEmpty(data)) {
			throw new Exception("网络异常");
		}
		JSONObject main = new JSONObject(data);
		int resultCode = main.getInt("resultCode");
		result = main.getString("data");
		
		if (resultCode != 1) {
			JSONObject j = new JSONObject(result);
			String s = j.getString("resultString");
			throw new Exception(s);
		} else{
			JSONObject j = new JSONObject(result);
			result = j.getString("resultString");
			String code = j.getString("code");
			PreferenceUtils.getInstance().setVerificationCode(code);
			return result;
		}
	}
	
	/**
	 * resId is used as the data key, so one call sets one field named by the caller; for example,
	 * resId "sex" with value "1" gives data {"easemob":…, "sex":"1"}.
	 */
	public static JSONObject updataUserInfo(String resId,String easemob,String value){
		JSONObject jsn = new JSONObject();
		JSONObject j = new JSONObject();
		try {
			jsn.put("transCode", TransCode.UPDATE_USER_INFO);
			j.put("easemob", easemob);
			j.put(resId,value);
			jsn.put("data", j);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsn;
	}
	
	public static class InerUser{
		public String username = "user_name" ;
		public int sex;
	}

	public static class TransCode{
		public final static String USRE_LOGIN = "userLogin";
		public final static String GET_USRE_INFO = "getUserInfo";
		public final static String GET_OPEN_ID = "getOpenId";
		public final static String VERICODE = "VerificationCode";
		public final static String UPDATE_USER_INFO = "updateUserInfo";
		public static final String GET_USER_PHOTO = "getUserPhoto";
		public static final String PASSWORD_UPDATE = "passwordUpdate";
		public static final String SEND_LOCATION = "sendLocation";
	}
	
	/**
	 * One listener is shared by all callers. userLogin's callbacks read this field only when the
	 * login finishes, so they use whatever listener is set at that moment.
	 */
	static OnLoginListener onLoginListener = null;
	
		/**
		 *  绑定推送
		 */
		public static void bindAilias(Context context){
			// The stored easemob id becomes the push alias, so parser or Registerparser must have
			// run first; the callback result is ignored.
			String easeMobName = PreferenceUtils.getInstance().getEasemob();
			JPushInterface.setAlias(context.getApplicationContext(), easeMobName, new TagAliasCallback() {
				
				@Override
				public void gotResult(int arg0, String arg1, Set<String> arg2) {
				}
			});
			
		}
		
		/**
		 * 解除绑定推送
		 */
		public static void unBindAilias(Context context){
			// The alias is reset to a fixed shared value rather than cleared; the result is
			// ignored.
			JPushInterface.setAlias(context.getApplicationContext(), "quamenia", new TagAliasCallback() {
				
				@Override
				public void gotResult(int arg0, String arg1, Set<String> arg2) {
					
				}
			});
		}
		
		/**
		 * 登录聊天服务器
		 */
		public static void userLogin(final String username, final String password, final Context context) {
			// 登陆环信服务器
			System.out.println("登录聊天服务器。。");
			// The chat login runs on a new thread, so userLogin returns at once and the outcome
			// arrives only through onLoginListener.
			new Thread() {
				public void run() {
					EMChatManager.getInstance().login(
							username,
							password,
							new EMCallBack() {
								// Conversations are loaded before the listener is told, and the
								// push alias is bound afterwards, even when no listener is set.
								@Override
								public void onSuccess() {
									// 加载所有会话到内存
									EMChatManager.getInstance().loadAllConversations();
									
									if (null != onLoginListener) {
										LogUtils.logV("登录聊天服务器。。成功...");
										onLoginListener.onSuccess();
									}
									
									bindAilias(context);
									
									LogUtils.logV("登录聊天服务器。。绑定别名...");
								}

								@Override
								public void onProgress(int progress, String status) {
									
								}
								
								@Override
								public void onError(final int code, final String message) {
									LogUtils.logV("登录聊天服务器。。失败..." + message);
									if (null != onLoginListener) {
										// The SDK's own error code is replaced by 1; only its
										// message is passed on.
										onLoginListener.onError(1, message);
									}
								}
							});
				};
			}.start();
		}
		
		
		/**
		 * 上传位置
		 */
		public static void sendLocation(){
			// Does nothing until an easemob id is stored. Otherwise it posts the stored lat and
			// lng with that id as form field jsonStr to receive.php and ignores the outcome.
			String easeMob = PreferenceUtils.getInstance().getEasemob();
			if(!TextUtils.isEmpty(easeMob)){
				double lat = PreferenceUtils.getInstance().getLat();
				double lng = PreferenceUtils.getInstance().getLng();
				
				JSONObject jsn = new JSONObject();
				JSONObject j = new JSONObject();
				try {
					jsn.put("transCode", TransCode.SEND_LOCATION);
					j.put("lat", lat);
					j.put("lng", lng);
					j.put("easemob", easeMob);
					jsn.put("data", j);
					
					HttpUtils httpUtils = new HttpUtils();
					RequestParams params = new RequestParams("UTF-8");
					params.addBodyParameter("jsonStr", jsn.toString());
					httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params, new RequestCallBack<String>(){

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							
						}

						@Override
						public void onSuccess(ResponseInfo<String> akey) {
							
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
		}}

	public OnLoginListener getOnLoginListener() {
		return onLoginListener;
	}

	/**
	 * This instance setter writes the static field, so the last listener set through any instance
	 * replaces the earlier one.
	 */
	public void setOnLoginListener(OnLoginListener onLoginListener) {
		UserHelper.onLoginListener = onLoginListener;
	}

	public interface OnLoginListener {
		public void onSuccess();

		public void onError(int code, String message);
	}
	
	/**
	 * 以环信id为参数构造请求
	 */
	public static JSONObject submit(String transCode,String easeMob){
			JSONObject jsn = new JSONObject();
			JSONObject j = new JSONObject();
			try {
				// transCode is taken as given, for example a TransCode constant, so one builder
				// serves every request whose only data is the easemob id.
				jsn.put("transCode", transCode);
				j.put("easemob", easeMob);
				jsn.put("data", j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsn;
	}
	
	
	public static final int TYPE_LOGIN = 1;//登录环信服务器
	public static final int TYPE_FRIENDS_INIT = 2;//初始化好友信息
	public static final int TYPE_LOGIN_SUCCESS = 3;//登录成功
	public static final int TYPE_EXIT_SUCCESS = 4; //退出
}
