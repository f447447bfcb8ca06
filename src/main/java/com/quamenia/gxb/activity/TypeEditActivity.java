/*
 * Edits one product variant's price, stock and name, either a GoodsType passed in the "type" extra
 * or a new one, and returns it to the caller. dataInit picks the mode and pre-fills the fields.
 * The title-bar button calls submit, which checks the inputs in turn and, once all pass, sends the
 * type back with RESULT_OK and finishes.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.GoodsType;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeEditActivity extends BaseActivity{

	@ViewInject(R.id.navigation_btn_right)
	private Button btn_submit;
	@ViewInject(R.id.navigation_title_bar)
	private TextView tv_title;
	@ViewInject(R.id.goods_price)
	private EditText et_price;
	@ViewInject(R.id.goods_count)
	private EditText et_count;
	@ViewInject(R.id.type_count)
	private EditText et_type;
	
	private GoodsType type;

	/**
	 * True only when a type came in the intent; submit then updates that object instead of
	 * creating one.
	 */
	private boolean modify;
	
	@OnClick(R.id.navigation_btn_back)
	public void back(View view){
		finish();
	}
	
	public void submit(){
		String price=et_price.getText().toString().trim();
		String goods_count=et_count.getText().toString().trim();
		String typeName=et_type.getText().toString().trim();
		// The checks run price, then stock, then name, and stop at the first failure, whose toast
		// is the only one shown.
		if(TextUtils.isEmpty(price)){
			Toast.makeText(getApplicationContext(), "商品价格不能为空", Toast.LENGTH_SHORT).show();
		}else if(!reg(price)){
			Toast.makeText(getApplicationContext(), "商品价格格式不能有非数字", Toast.LENGTH_SHORT).show();
		}else if(Float.valueOf(price)>=1000001){
			Toast.makeText(getApplicationContext(), "商品价格不能超过100万元", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(goods_count)){
			Toast.makeText(getApplicationContext(), "商品库存不能为空", Toast.LENGTH_SHORT).show();
		}else if(!TextUtils.isDigitsOnly(goods_count)){
			Toast.makeText(getApplicationContext(), "商品库存不能包含非数字", Toast.LENGTH_SHORT).show();
		}else if(goods_count.length()>9){
			// The stock is an int: nine digits always fit.
			Toast.makeText(getApplicationContext(), "商品库存不能超过9位数", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(typeName)){
			Toast.makeText(getApplicationContext(), "商品型号不能为空", Toast.LENGTH_SHORT).show();
		}else{
			
			if(modify){
				//修改型号
				type.count=Integer.valueOf(goods_count);
				type.price=Double.valueOf(price);
				type.type=typeName;
			}else{
				type=new GoodsType();
				type.count=Integer.valueOf(goods_count);
				type.price=Double.valueOf(price);
				type.type=typeName;
			}
			
			// The type goes back in the "type" extra; leaving through back() finishes without
			// setting a result.
			Intent intent=new Intent();
			intent.putExtra("type", type);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	
	
	/**
	 * 验证是否为正数
	 */
	public static boolean reg(String content) {
		// Accepts a number that starts with 1-9, such as "12", "12." or "12.50", or a zero-led
		// fraction that ends in a nonzero digit, such as "0.05". "0", "0.10", "012", "-1" and ".5"
		// fail, because matches() must cover the whole string.
		String reg = "([1-9]\\d*\\.?\\d*)|(0\\.\\d*[1-9])";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(content);
		return matcher.matches();
	}

	@Override
	protected void setAfterContentView() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_type_edit);
	}

	@Override
	protected void initView() {
		ViewUtils.inject(this);
		tv_title.setText("添加型号");
		btn_submit.setText("确定");
		btn_submit.setTextColor(Color.parseColor("#ff9b34"));
	}

	@Override
	protected void registerListener() {
		btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	@Override
	protected void dataInit() {
		// A "type" extra switches to edit mode, pre-fills the three fields and replaces the add
		// title set in initView.
		type=getIntent().getParcelableExtra("type");
		if(type!=null){
			modify=true;
			tv_title.setText("修改型号");
			et_price.setText(""+type.price);
			et_count.setText(""+type.count);
			et_type.setText(""+type.type);
		}
	}

}
