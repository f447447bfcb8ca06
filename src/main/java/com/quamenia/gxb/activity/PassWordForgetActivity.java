/*
 * Verifies a phone number with an SMS code before handing off to PasswordResetActivity. Tapping
 * the code button checks for an 11-digit number, builds the request with UserHelper.getCode and
 * runs CodeGetAsyn. On success that task records the number in codePhone and starts a 60-second
 * countdown that keeps the button disabled. submit then compares the entered code and phone with
 * the code held by PreferenceUtils and with codePhone. It opens the reset screen for a result, so
 * this screen also closes once the password has been changed.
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
import com.quamenia.datahelper.UserHelper;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;

import org.json.JSONObject;

public class PassWordForgetActivity extends BaseActivity {


    private EditText et_phone;
    private EditText et_code;
    private Button btn_code;
    /**
     * Seconds left on the resend countdown; it goes back to 60 when it reaches 0.
     */
    private int number = 60;
    private String codePhone;//验证码发往的号码

    /**
     * Created along with the activity on the main thread, so countdown ticks run there and can
     * update btn_code.
     */
    private Handler handler = new Handler();

    /**
     * Request code for PasswordResetActivity; its RESULT_OK closes this screen too.
     */
    private static final int REQUEST_FINISH = 1;
    public void onBack(View view) {
        finish();
    }

    public void submit(View view) {
        String phoneNumber = et_phone.getText().toString();
        String code = et_code.getText().toString();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(getApplicationContext(), "验证码不能为空", Toast.LENGTH_LONG).show();
        }else if (!code.equals(PreferenceUtils.getInstance().getVerificationCode()) || !phoneNumber.equals(codePhone)) {
            Toast.makeText(getApplicationContext(), "验证码不正确", Toast.LENGTH_LONG).show();
        }else {
            Intent intent = new Intent(this , PasswordResetActivity.class);
            intent.putExtra("phoneNumber" , phoneNumber);
            startActivityForResult(intent, REQUEST_FINISH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reset closes this screen; backing out of the reset screen leaves the
        // user here.
        if (resultCode==RESULT_OK) {
            if (requestCode==REQUEST_FINISH) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setAfterContentView() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_pass_word_forget);
    }

    @Override
    protected void initView() {
        et_phone = (EditText) findViewById(R.id.username);
        et_code = (EditText)findViewById(R.id.veri);
        btn_code = (Button) findViewById(R.id.vericode);
    }

    @Override
    protected void registerListener() {
        btn_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone_number = et_phone.getText().toString();
                if (TextUtils.isEmpty(phone_number)) {
                    Toast.makeText(getApplicationContext() , "手机号码不能为空" , Toast.LENGTH_LONG).show();
                }else {
                    // Accepts exactly 11 digits; shorter, longer or non-digit input gets the
                    // format toast and sends no request.
                    if (TextUtils.isDigitsOnly(phone_number)&&(phone_number.length()==11)) {
                        JSONObject json = UserHelper.getCode(phone_number , 1);
                        CodeGetAsyn asyn = new CodeGetAsyn();
                        // The number is handed to the task before it starts, so the number that
                        // was requested is recorded even if the field changes during the request.
                        asyn.phone = phone_number;
                        asyn.execute(json);
                    }else {
                        Toast.makeText(getApplicationContext() , "手机号码格式不正确" , Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    protected void dataInit() {
    }


    class CodeGetAsyn extends AsyncTask<JSONObject, Void, String> {
        private String phone;

        @Override
        protected void onPreExecute() {
            showDialog();
            loadingDialog.setMessage("正在获取验证码");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(JSONObject... params) {
            return Tools.doHttpPost(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            dismiss();
            if (TextUtils.isEmpty(result)) {
                number = 0;
                Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
            }else {
                try {
                    // If veriCodeParser throws, codePhone is not recorded and no countdown starts;
                    // the exception message is shown instead.
                    UserHelper.veriCodeParser(result , PassWordForgetActivity.this);
                    codePhone = phone;
                    Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_LONG).show();
                    btn_code.setBackgroundResource(R.drawable.register_button_yz_bg_se);
                    btn_code.setEnabled(false);
                    // 每秒倒计时一次，归零后恢复按钮
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each tick counts down by one and re-posts itself a second later:
                            // from 60 the button shows 59s through 0s, and the following tick
                            // re-enables it and resets number to 60.
                            if (number == 0) {
                                btn_code.setBackgroundResource(R.drawable.register_button_yz_bg);
                                btn_code.setEnabled(true);
                                btn_code.setText("获取验证码");
                                number = 60;
                            } else {
                                number--;
                                btn_code.setText(number + "s");
                                handler.postDelayed(this, 1000);
                            }
                        }
                    }, 1000);

                }catch (Exception e){
                    number = 0;
                    Toast.makeText(getApplicationContext(), e.getMessage() ,Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            super.onPostExecute(result);
        }
    }

}
