/*
 * Sets a new password for the phone number passed in by PassWordForgetActivity. submit rejects an
 * empty entry, builds the request with UserHelper.passwordUpdate and runs PasswordAsynTask. On
 * success the task reports RESULT_OK, so the calling screen closes as well.
 */
package com.quamenia.gxb.activity;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.datahelper.UserHelper;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.Tools;

import org.json.JSONObject;

public class PasswordResetActivity extends BaseActivity{

    private EditText et_password;
    /**
     * Kept in a field so that onPostExecute can pass the same password to pwdUpdateParser.
     */
    private String password;
    /**
     * Target phone number taken from the intent in initView; sent with the new password.
     */
    private String phoneNumber;

    public void onBack(View view) {
        finish();
    }

    public void submit(View view) {
        password = et_password.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_LONG).show();
        }else {
            JSONObject json = UserHelper.passwordUpdate(password , phoneNumber);
            PasswordAsynTask task = new PasswordAsynTask();
            task.execute(json);
        }
    }

    @Override
    protected void setAfterContentView() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_password_reset);
    }

    @Override
    protected void initView() {
        // The password is read from the view with id username in this layout.
        et_password = (EditText) findViewById(R.id.username);
        phoneNumber = getIntent().getStringExtra("phoneNumber");
    }

    @Override
    protected void registerListener() {

    }

    @Override
    protected void dataInit() {

    }


    class PasswordAsynTask extends AsyncTask<JSONObject, Void, String> {

        @Override
        protected void onPreExecute() {
            showDialog();
            loadingDialog.setMessage("正在修改密码");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(JSONObject... params) {
            return Tools.doHttpPost(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            LogUtils.logV("返回数据" + result);
            // Both branches dismiss the dialog before showing any toast.
            if (TextUtils.isEmpty(result)) {
                dismiss();
                Toast.makeText(PasswordResetActivity.this, "网络异常，请重试", Toast.LENGTH_LONG).show();
            }else {
                dismiss();
                // 去掉返回内容中JSON之前的部分
                int index = result.indexOf("{");
                // indexOf gives -1 when there is no brace, and Math.max turns that into 0 so the
                // whole reply is parsed; for "ab{...}" the index is 2 and parsing starts at the
                // brace.
                String s = result.substring(Math.max(index, 0));
                try{
                    // pwdUpdateParser signals failure by throwing; its message is shown and the
                    // screen stays open so the user can retry.
                    UserHelper.pwdUpdateParser(getApplicationContext(), s , password);
                    Toast.makeText(getApplicationContext(), "密码修改成功", Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells PassWordForgetActivity to finish as well, so the user
                    // returns past both screens.
                    setResult(RESULT_OK);
                    finish();
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                super.onPostExecute(s);

            }

        }
    }

}
