/*
 * Lets the user create or edit a delivery address. It fills the form from an Address in the
 * "address" Intent extra (edit mode), or starts blank (add mode). The user picks province, city
 * and district on three linked wheels. The form is checked, sent as JSON to the server and, on
 * success, handed back to the caller. onCreate must call initView before dataInit, because
 * dataInit reads the mode and address that initView sets. Wheel changes cascade through onChanged,
 * then updateCities, then updateAreas, sharing the current province and city names held by the
 * base class.
 */
package com.quamenia.gxb.activity;

import com.quamenia.utils.Tools;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Address;
import com.quamenia.lct.activity.BaseActivity;
import com.quamenia.utils.PreferenceUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressEditActivity extends BaseActivity implements OnWheelChangedListener {
    /**
     * Stays null in add mode until submit builds one. In edit mode it is the caller's object:
     * submit overwrites its fields and the success callback returns it.
     */
    private Address address;
    @ViewInject(R.id.name)
    private EditText et_name;
    @ViewInject(R.id.phone)
    private EditText et_phone;
    @ViewInject(R.id.detail)
    private EditText et_detail;
    @ViewInject(R.id.city)
    private TextView tv_city;
    @ViewInject(R.id.area)
    private TextView tv_district;
    @ViewInject(R.id.province)
    private TextView tv_province;
    @ViewInject(R.id.navigation_title_bar)
    private TextView tv_title;

    @ViewInject(R.id.navigation_btn_right)
    private Button submit;
    @ViewInject(R.id.address_selector)
    private LinearLayout address_container;
    @ViewInject(R.id.ok)
    private RelativeLayout confirm;
    @ViewInject(R.id.cb)
    private CheckBox status;
    private InputMethodManager manager;
    @ViewInject(R.id.id_province)
    private WheelView viewProvince;
    @ViewInject(R.id.id_city)
    private WheelView viewCity;
    @ViewInject(R.id.id_district)
    private WheelView viewDistrict;

    /**
     * Set by initView. It picks the transCode, the source of the initial wheel position, whether
     * the server's id is read back, and the "update" result extra.
     */
    private boolean modify = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        initView();
        registerListener();
        dataInit();
    }

    public void initView() {
        // Fills every @ViewInject field and binds the @OnClick methods, so it must run before any
        // view field is touched.
        ViewUtils.inject(this);
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        tv_title.setText("编辑收货地址");
        submit.setText("完成");
        submit.setTextColor(Color.parseColor("#ff9b34"));
        // The wheel panel and its confirm bar start hidden and only appear when a region label is
        // tapped.
        address_container.setVisibility(View.GONE);
        confirm.setVisibility(View.GONE);
        // Add mode defaults the checkbox to checked. Edit mode overwrites it below, checked only
        // when status equals 1.
        status.setChecked(true);
        // Whether this extra is present alone decides between edit mode and add mode.
        address = getIntent().getParcelableExtra("address");
        if (address != null) {
            modify = true;
            et_name.setText(address.linkman);
            et_phone.setText(address.phoneNumber);
            et_detail.setText(address.address);
            tv_city.setText(address.city);
            tv_province.setText(address.province);
            tv_district.setText(address.district);
            status.setChecked(address.status == 1);
        } else {
            modify = false;
        }
    }

    public void hidenKeyBoard() {
        // Skips the call when the window is already set to keep the keyboard hidden. A focused
        // view is needed because its window token identifies the keyboard to close.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Any of the three region labels opens the selector. The keyboard is hidden so it does not
     * cover the wheels.
     */
    @OnClick({R.id.city, R.id.area, R.id.province})
    public void click(View view){
        address_container.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.VISIBLE);
        hidenKeyBoard();
    }

    @OnClick(R.id.navigation_btn_right)
    public void submit(View view) {
        // Checks run in order: name, then phone, then detail. Only the first failure is shown and
        // nothing is sent. Region labels are not checked. Phone example: "13800000000" is 11
        // digits and passes, a 10-digit or 13-digit value fails, and "+8613800000000" fails the
        // digits-only test.
        String name = et_name.getText().toString().trim();
        String phone = et_phone.getText().toString().trim();
        String provice = tv_province.getText().toString().trim();
        String city = tv_city.getText().toString().trim();
        String district = tv_district.getText().toString().trim();
        String detail = et_detail.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(phone) || !TextUtils.isDigitsOnly(phone) || phone.length() < 11 || phone.length() > 12) {
            Toast.makeText(this, "手机号码输入不正确", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(detail)) {
            Toast.makeText(this, "详细地址输入不正确", Toast.LENGTH_SHORT).show();
        } else {
            if (modify) {
                // The fields are copied into the Address before the request, so the success
                // callback can return this same object.
                address.address = detail;
                address.province = provice;
                address.city = city;
                address.district = district;
                address.phoneNumber = phone;
                address.easemob = PreferenceUtils.getInstance().getEasemob();
                address.linkman = name;
                address.status = status.isChecked() ? 1 : 0;
                JSONObject jsonMain = new JSONObject();
                JSONObject jsonSub = new JSONObject();
                try {
                    // The update payload carries the existing id and uses the keys "provice" and
                    // "phone", while the add payload below uses "province" and "phoneNumber".
                    jsonMain.put("transCode", "updateAddress");
                    jsonSub.put("easemob",PreferenceUtils.getInstance().getEasemob());
                    jsonSub.put("linkman", name);
                    jsonSub.put("provice", provice);
                    jsonSub.put("city", city);
                    jsonSub.put("id",address.id);
                    jsonSub.put("district", district);
                    jsonSub.put("address", detail);
                    jsonSub.put("phone", phone);
                    jsonSub.put("status", status.isChecked() ?1:0);
                    jsonMain.put("data", jsonSub);
                    // The request is asynchronous. The activity stays open until the success
                    // callback finishes it.
                    addressSubit(jsonMain);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A new Address has no id yet. It is filled in from the server reply in
                // addressSubit.
                address = new Address();
                address.address = detail;
                address.province = provice;
                address.city = city;
                address.district = district;
                address.phoneNumber = phone;
                address.easemob = PreferenceUtils.getInstance().getEasemob();
                address.linkman = name;
                address.status = status.isChecked() ? 1 : 0;
                JSONObject jsonMain = new JSONObject();
                JSONObject jsonSub = new JSONObject();
                try {
                    jsonMain.put("transCode", "addAddress");
                    jsonSub.put("easemob", PreferenceUtils.getInstance().getEasemob());
                    jsonSub.put("linkman", name);
                    jsonSub.put("province", provice);
                    jsonSub.put("city", city);
                    jsonSub.put("district", district);
                    jsonSub.put("address", detail);
                    jsonSub.put("phoneNumber", phone);
                    jsonSub.put("status", status.isChecked() ?1:0);
                    jsonMain.put("data", jsonSub);
                    addressSubit(jsonMain);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @OnClick(R.id.navigation_btn_left)
    public void back(View view) {
        // No result is set here, so the caller receives Android's default RESULT_CANCELED.
        finish();
    }


    /**
     * Only hides the panel. The labels keep whatever the wheels last wrote into them.
     */
    public void confrim(View view) {
        address_container.setVisibility(View.GONE);
        confirm.setVisibility(View.GONE);

    }

    /**
     * Finds the province by exact match and sets the wheel. It then finds the city in that
     * province's list and the district in that city's list, and stops at the first full match.
     * Example: province at index 3, city at 2, district at 5. The province wheel goes to 3.
     * updateCities loads that province's cities and resets the city wheel to 0. The city wheel
     * goes to 2. updateAreas loads city 2's districts. The district wheel goes to 5. If the
     * province is not found, nothing changes.
     */
    private void initshuju(String currentprovince, String currentcity, String currentdistrict) {
        for (int i = 0; i < mProvinceDatas.length; i++) {
            if (mProvinceDatas[i].equals(currentprovince)) {
                viewProvince.setCurrentItem(i);
                tv_province.setText(currentprovince);
                for (int j = 0; j < mCitisDatasMap.get(currentprovince.trim()).length; j++) {
                    if (mCitisDatasMap.get(currentprovince)[j].equals(currentcity.trim())) {
                        // updateCities reads the province wheel that was just set, so this call
                        // must come after setCurrentItem(i) and before setCurrentItem(j).
                        updateCities();
                        viewCity.setCurrentItem(j);
                        tv_city.setText(currentcity.trim());
                        for (int k = 0; k < mDistrictDatasMap.get(currentcity).length; k++) {
                            if (mDistrictDatasMap.get(currentcity)[k].equals(currentdistrict.trim())) {
                                // Same ordering: updateAreas reads the city wheel set above, then
                                // the district index is applied.
                                updateAreas();
                                viewDistrict.setCurrentItem(k);
                                tv_district.setText(currentdistrict.trim());
                                return;
                            }
                        }
                    }
                }

            }

        }
    }


    /**
     * Looks up the city through mCurrentProviceName, so updateCities must have set that name
     * first.
     */
    private void updateAreas() {
        int pCurrent = viewCity.getCurrentItem();
        mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
        String[] areas = mDistrictDatasMap.get(mCurrentCityName);
        tv_city.setText(mCurrentCityName);
        // Without districts the wheel shows one blank row and the district label keeps its old
        // text. Otherwise the label takes the first district, matching the wheel's reset to 0.
        if (areas == null) {
            areas = new String[]{""};
        } else tv_district.setText(areas[0]);

        viewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
        viewDistrict.setCurrentItem(0);

    }

    /**
     * Ends with updateAreas, so a province change always resets both the city and district wheels
     * to their first entries.
     */
    private void updateCities() {
        int pCurrent = viewProvince.getCurrentItem();
        mCurrentProviceName = mProvinceDatas[pCurrent];
        tv_province.setText(mCurrentProviceName);
        String[] cities = mCitisDatasMap.get(mCurrentProviceName);
        if (cities == null) {
            cities = new String[]{""};
        }
        viewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
        viewCity.setCurrentItem(0);
        updateAreas();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == viewProvince) {
            updateCities();
        } else if (wheel == viewCity) {
            updateAreas();
        } else if (wheel == viewDistrict) {
            mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[newValue];
            mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
            tv_district.setText(mCurrentDistrictName);
        }
    }

    /**
     * Posts the JSON as the form field "jsonStr" in UTF-8. Both callbacks dismiss the loading
     * dialog first.
     */
    public void addressSubit(JSONObject json) {
        showDialog();
        loadingDialog.setMessage("请稍后..");
        HttpUtils httputils = new HttpUtils();
        RequestParams params = new RequestParams("UTF-8");
        params.addBodyParameter("jsonStr", json.toString());
        httputils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/example/API/receive.php", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                dismiss();
                Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> result) {
                dismiss();
                // Only HTTP 200 with resultCode 1 counts as success. Any other HTTP status shows
                // nothing. Malformed JSON only prints a stack trace, and the activity stays open.
                int backCode = result.statusCode;
                try {
                    if (backCode == 200) {
                        JSONObject jsResult = new JSONObject(result.result);
                        if (jsResult.getInt("resultCode") == 1) {
                            String data = jsResult.getString("data");
                            JSONObject jsd = new JSONObject(data);
                            Toast.makeText(getApplicationContext(), "操作成功", Toast.LENGTH_SHORT).show();
                            // In edit mode the id already exists, so only a newly added address
                            // takes the id from the reply's data object.
                            if(!modify){
                                address.id = jsd.getString("id");
                            }
                            Intent intent = new Intent();
                            intent.putExtra("address", address);
                            // Tells the caller whether to replace an existing entry or add a new
                            // one.
                            intent.putExtra("update",modify);
                            setResult(RESULT_OK,intent);
                            finish();
                        } else
                            Toast.makeText(getApplicationContext(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void registerListener() {
        // The activity listens to all three wheels and onChanged tells them apart.
        viewProvince.addChangingListener(this);
        viewCity.addChangingListener(this);
        viewDistrict.addChangingListener(this);
    }

    protected void dataInit() {
        // The province adapter must exist before initshuju, which indexes into the province list.
        // The city and district adapters are attached later by updateCities and updateAreas.
        viewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this, mProvinceDatas));
        viewProvince.setVisibleItems(7);
        viewCity.setVisibleItems(7);
        viewDistrict.setVisibleItems(7);
        if (modify) {
            initshuju(address.province, address.city, address.district);
        } else {
            // Add mode starts the wheels at the province, city and area saved in preferences.
            initshuju(PreferenceUtils.getInstance().getProvince(),
                    PreferenceUtils.getInstance().getCurrentCity(), PreferenceUtils.getInstance().getUserArea());
        }

    }

    protected void setContentView() {
        setContentView(R.layout.activity_address_edit);
    }
}
