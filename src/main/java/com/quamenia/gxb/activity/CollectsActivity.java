/*
 * Shows a two-tab screen of saved shops and saved goods, each tab a fragment in the same
 * container. initView adds both fragments once, or takes back the ones the fragment manager
 * restored, and opens the shop tab. The shop and goods handlers restyle the two labels and
 * underline images and switch which fragment is visible. index records the open tab (0 shop, 1
 * goods) and decides in updateMsg whether unread pushes light the dot or reload the shop fragment.
 */
package com.quamenia.gxb.activity;

import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.gxb.fragment.GoodsCollecFragment;
import com.quamenia.gxb.fragment.ShopCollecFragment;

public class CollectsActivity extends BaseActivity{
	private ImageView iv_line1,iv_line2,iv_dot;
	private TextView tv_shop,tv_goods;
	private ShopCollecFragment scf;
	private GoodsCollecFragment gcf;
	private int index;
	/**
	 * The unread count is the size of the stack from getGetuiStack(); with none, nothing changes.
	 * On the goods tab the dot appears; on the shop tab the dot is hidden and the shop fragment's
	 * onRefresh reloads it.
	 */
	public void updateMsg(){
		int unReadMsg=QuameNiaApplication.getInstance().getGetuiStack().size();
		if(unReadMsg>0&&index==1){
			iv_dot.setVisibility(View.VISIBLE);
		}else if(unReadMsg>0&&index==0){
			iv_dot.setVisibility(View.GONE);
			scf.onRefresh();
		}
	}
	
	
	@Override
	protected void initView() {
		iv_line1=(ImageView) findViewById(R.id.line1);
		iv_line2=(ImageView) findViewById(R.id.line2);
		
		tv_shop=(TextView) findViewById(R.id.shop);
		tv_goods=(TextView) findViewById(R.id.goods);
		iv_dot=(ImageView) findViewById(R.id.dot_1);
		
		iv_line1.setVisibility(View.VISIBLE);
		iv_line2.setVisibility(View.INVISIBLE);
		iv_dot.setVisibility(View.GONE);
		
		scf=new ShopCollecFragment();
		gcf=new GoodsCollecFragment();
		index=0;
		tv_shop.setTextSize(20F);
		tv_shop.setTextColor(Color.parseColor("#ff9b34"));
		tv_goods.setTextSize(17F);
		tv_goods.setTextColor(Color.parseColor("#8b8b8b"));
		
		FragmentManager fm=getSupportFragmentManager();
		FragmentTransaction ft=fm.beginTransaction();
		// Both fragments are added once and then only shown or hidden, so each keeps its state;
		// a recreated screen takes back the ones the fragment manager restored. The shop tab
		// starts visible.
		if (fm.findFragmentByTag("shop") == null) {
			ft.add(R.id.content, scf, "shop").add(R.id.content, gcf, "goods");
		} else {
			scf = (ShopCollecFragment) fm.findFragmentByTag("shop");
			gcf = (GoodsCollecFragment) fm.findFragmentByTag("goods");
		}
		ft.show(scf).hide(gcf);
		ft.commit();
	}
	public void back(View view){
		finish();
	}
	/**
	 * The open tab's label is drawn at 20sp in orange and the other at 17sp in grey. The dot is
	 * hidden because the shop tab is now open, and the fragment is added first only if the manager
	 * does not hold it yet.
	 */
	public void shop(View view){
		tv_shop.setTextSize(20F);
		iv_dot.setVisibility(View.GONE);
		index=0;
		tv_shop.setTextColor(Color.parseColor("#ff9b34"));
		tv_goods.setTextSize(17F);
		tv_goods.setTextColor(Color.parseColor("#8b8b8b"));
		iv_line1.setVisibility(View.VISIBLE);
		iv_line2.setVisibility(View.INVISIBLE);
		if(!scf.isAdded()){
			FragmentManager fm=getSupportFragmentManager();
			FragmentTransaction ft=fm.beginTransaction();
			ft.add(R.id.content, scf).show(scf).hide(gcf);
			ft.commit();
		}else{
			FragmentManager fm=getSupportFragmentManager();
			FragmentTransaction ft=fm.beginTransaction();
			ft.show(scf).hide(gcf);
			ft.commit();			
		}		
	}
	/**
	 * Unlike shop, this leaves iv_dot as it is, so a dot shown for unread messages stays visible
	 * while the goods tab is open.
	 */
	public void goods(View view){
		tv_shop.setTextSize(17F);
		index=1;
		tv_shop.setTextColor(Color.parseColor("#8b8b8b"));
		tv_goods.setTextSize(20F);
		tv_goods.setTextColor(Color.parseColor("#ff9b34"));		
		iv_line1.setVisibility(View.INVISIBLE);
		iv_line2.setVisibility(View.VISIBLE);
		if(!gcf.isAdded()){
			FragmentManager fm=getSupportFragmentManager();
			FragmentTransaction ft=fm.beginTransaction();
			ft.add(R.id.content, gcf).show(scf).hide(gcf);
			ft.commit();
		}else{			
			FragmentManager fm=getSupportFragmentManager();
			FragmentTransaction ft=fm.beginTransaction();
			ft.show(gcf).hide(scf);
			ft.commit();			
		}		
	}	

	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_collects);
	}

	@Override
	protected void registerListener() {
		
	}

	@Override
	protected void dataInit() {
		
	}
}
