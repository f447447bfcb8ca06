/*
 * Runs the sign-up screen in two server round trips: getCode asks the server to send a code to the
 * typed phone, and submit checks the form locally and then posts the registration. Both requests
 * go through PostTask, whose isCode flag picks the loading message and the parser for the answer.
 * After a successful registration the task swaps the shared UserHelper login listener for a
 * ChatLogin and starts the chat login. ChatLogin's callbacks then close the screen or report the
 * error. The login screen's listener is saved in initView and put back in onDestroy, so it holds
 * again once this screen is gone.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.User;
import com.quamenia.datahelper.FriendsHelper;
import com.quamenia.datahelper.UserHelper;
import com.quamenia.utils.IsInputUtil;
import com.quamenia.utils.PasswordUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration, opened by the login screen for a result: phone, verification code (checked
 * against the one the server sent, as the password reset does), password and name. On success the
 * account is stored and logged in to chat like a login; then RESULT_OK closes the login screen too,
 * and after a log-out or a conflict (the login screen's extras) the home opens.
 */
public class UserRegisterActivity extends BaseActivity {

	public static final String TRANS_CODE = "userRegister";

	private EditText et_phone, et_code, et_password, et_name;
	private Button btn_code;
	private Handler handler = new Handler();
	/**
	 * Read from the intent in initView; when either is true, a successful chat login also starts
	 * QuameniaActivity before closing.
	 */
	private boolean confilct, exit;
	private UserHelper userHelper = new UserHelper();
	/** The login screen's listener, given back when this screen closes. */
	private UserHelper.OnLoginListener loginListener;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_user_register);
	}

	@Override
	protected void setAfterContentView() {
	}

	@Override
	protected void initView() {
		et_phone = (EditText) findViewById(R.id.phone);
		et_code = (EditText) findViewById(R.id.veri);
		et_password = (EditText) findViewById(R.id.password);
		et_name = (EditText) findViewById(R.id.name);
		btn_code = (Button) findViewById(R.id.vericode);
		confilct = getIntent().getBooleanExtra("confilct", false);
		exit = getIntent().getBooleanExtra("exit", false);
		// Saved before ChatLogin replaces the listener, so onDestroy can put it back.
		loginListener = userHelper.getOnLoginListener();
	}

	@Override
	protected void onDestroy() {
		userHelper.setOnLoginListener(loginListener);
		super.onDestroy();
	}

	@Override
	protected void registerListener() {
	}

	@Override
	protected void dataInit() {
	}

	public void back(View view) {
		finish();
	}

	/**
	 * Shows a toast for the first rule that fails. For example, a 10-digit number fails the length
	 * check and shows the format message.
	 */
	private boolean isPhone(String phone) {
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_LONG).show();
			return false;
		}
		if (!TextUtils.isDigitsOnly(phone) || phone.length() != 11) {
			Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/** "获取验证码": the server sends a code for a new number (forget 0). */
	public void getCode(View view) {
		if (isPhone(et_phone.getText().toString())) {
			// The request JSON is built by UserHelper.getCode; PostTask(true) posts it and handles
			// the answer as a code request.
			new PostTask(true).execute(UserHelper.getCode(et_phone.getText().toString(), 0));
		}
	}

	public void submit(View view) {
		String phone = et_phone.getText().toString();
		String code = et_code.getText().toString();
		String password = et_password.getText().toString();
		String name = et_name.getText().toString().trim();
		if (!isPhone(phone)) {
			return;
		}
		// The typed code must equal the code kept in PreferenceUtils; an empty field never passes.
		if (TextUtils.isEmpty(code) || !code.equals(PreferenceUtils.getInstance().getVerificationCode())) {
			Toast.makeText(this, "验证码不正确", Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
		} else if (!IsInputUtil.isHanziLettersOrDigits(name)) {
			Toast.makeText(this, "昵称只能是汉字、字母或数字", Toast.LENGTH_LONG).show();
		} else {
			User user = new User();
			user.phoneNumber = phone;
			user.verificationCode = code;
			// The typed password goes through PasswordUtils.generatePassword before it is put in
			// the request.
			user.password = PasswordUtils.generatePassword(password);
			user.user_name = name;
			user.clientId = PreferenceUtils.getInstance().getClientId();
			JSONObject json = new JSONObject();
			try {
				json.put("transCode", TRANS_CODE);
				json.put("data", user.toJson());
			} catch (JSONException e) {
				// On a JSONException the object is still posted with whatever fields were already
				// put.
				e.printStackTrace();
			}
			new PostTask(false).execute(json);
		}
	}

	class PostTask extends AsyncTask<JSONObject, Void, String> {
		private boolean isCode;

		PostTask(boolean isCode) {
			this.isCode = isCode;
		}

		@Override
		protected void onPreExecute() {
			showDialog();
			loadingDialog.setMessage(isCode ? "正在获取验证码" : "正在注册");
		}

		@Override
		protected String doInBackground(JSONObject... params) {
			return Tools.doHttpPost(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			dismiss();
			try {
				if (isCode) {
					// If the parser throws, the catch below shows its message, and the button
					// stays enabled.
					UserHelper.veriCodeParser(result, UserRegisterActivity.this);
					Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_LONG).show();
					// The button stays disabled for 60000 ms, that is 60 seconds, before the
					// delayed runnable enables it again.
					btn_code.setEnabled(false);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							btn_code.setEnabled(true);
						}
					}, 60000);
				} else {
					UserHelper.Registerparser(result);
					// The dialog is shown again because it stays up across the chat login, and
					// ChatLogin dismisses it on either outcome.
					showDialog();
					userHelper.setOnLoginListener(new ChatLogin());
					// The chat id and password are read from PreferenceUtils right after
					// Registerparser has run.
					UserHelper.userLogin(PreferenceUtils.getInstance().getEasemob(),
							PreferenceUtils.getInstance().getPassword(), getApplicationContext());
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	/** The chat login of the new account: the new user's contacts, then as after a login. */
	class ChatLogin implements UserHelper.OnLoginListener {
		@Override
		public void onSuccess() {
			// The callback's thread is not known, so the dialog, the activity start and finish are
			// posted to the UI thread; sendLocation runs on the callback thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismiss();
					FriendsHelper.register();
					if (confilct || exit) {
						startActivity(new Intent(UserRegisterActivity.this, QuameniaActivity.class));
					}
					setResult(RESULT_OK);
					finish();
				}
			});
			UserHelper.sendLocation();
		}

		@Override
		public void onError(int code, final String message) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismiss();
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					// The stored chat id is cleared after a failed chat login.
					PreferenceUtils.getInstance().setEasemob("");
				}
			});
		}
	}
}
