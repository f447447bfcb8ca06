/*
 * Lets the user change their display name. initView fills the field with the stored name. submit
 * checks the trimmed text and posts an upDateUserInfo request carrying the stored easemob id and
 * the new name. On a 200 answer it writes the name into the application's contact-list entry for
 * that id and into PreferenceUtils, then closes the screen; each failed check shows its own toast
 * instead.
 */
package com.quamenia.lbj.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.gxb.activity.BaseActivity;
import com.quamenia.utils.IsInputUtil;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置用户昵称界面
 * @ClassName: MySetNameActivity
 */
public class MySetNameActivity extends BaseActivity {
	private EditText et_name;
	private String result_data;
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			result_data=(String) msg.obj;
		}
	};
	/**
	 * 返回方法
	 * @param content
	 */
	public void back(View content){
		finish();
	}
	/**
	 * 提交方法
	 * @param content
	 */
	public void submit(View content){
		// Trimming means surrounding spaces never count toward the length limit or the character
		// check: "  abc  " is sent as "abc".
		final String name=et_name.getText().toString().trim();
		
		if (!TextUtils.isEmpty(name)) {
			// length() counts UTF-16 units, so twelve common Chinese characters pass while a
			// thirteenth is rejected.
			if (name.length()<=12) {
				if (IsInputUtil.isHanziLettersOrDigits(name)) {
					final HttpUtils httpUtils = new HttpUtils();
					RequestParams params = new RequestParams();
					JSONObject mjson = new JSONObject();
					JSONObject mdata = new JSONObject();
					try {
						// The dialog is closed by dismiss in both network callbacks, whichever way
						// the request ends.
						showDialog();
						mjson.put("transCode", "upDateUserInfo");
						mdata.put("easemob",
								PreferenceUtils.getInstance().getEasemob());
						mdata.put("user_name", name);

						mjson.put("data", mdata);
						LogUtils.logV("请求数据："+mjson.toString());
						// The whole request travels as one form field, jsonStr, for example
						// {"transCode":"upDateUserInfo","data":{"easemob":…,"user_name":"abc"}}.
						params.addBodyParameter("jsonStr", mjson.toString());
						httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php",
								params, new RequestCallBack<String>() {

									@Override
									public void onFailure(HttpException error,
											String msg) {
										dismiss();
										Toast.makeText(
												getApplicationContext(),
												"修改失败", Toast.LENGTH_SHORT)
												.show();
									}

									@Override
									public void onSuccess(
											ResponseInfo<String> responseInfo) {
										dismiss();
										// Only a 200 status changes local state; any other status
										// just closes the dialog and leaves the screen open with
										// the old name stored.
										if (responseInfo.statusCode == 200) {
											Toast.makeText(getApplicationContext(),Tools.getResultString(responseInfo.result),
													Toast.LENGTH_SHORT).show();

											// The same Friends object is edited in place and put
											// back under the same easemob key, so holders of that
											// contact see the new name.
											Friends friends = QuameNiaApplication.getInstance().getContactList().get(PreferenceUtils.getInstance().getEasemob());
											friends.username=name;
											friends.name=name;
											QuameNiaApplication.getInstance().getContactList().put(PreferenceUtils.getInstance().getEasemob(),friends);

											// Saving the name here is what makes initView show it
											// the next time this screen opens.
											PreferenceUtils.getInstance().setUserName(name);
											finish();
										}
									}
								});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this, "用户名只能由汉字、数字与字母组成",  Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "用户名不多于12个字", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_LONG).show();
		}
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_my_set_name);
	}
	@Override
	protected void setAfterContentView() {
	}
	@Override
	protected void initView() {
		et_name=(EditText) findViewById(R.id.update_user_name);
		et_name.setText(PreferenceUtils.getInstance().getUserName());
	}
	@Override
	protected void registerListener() {
	}
	@Override
	protected void dataInit() {
	}
}
