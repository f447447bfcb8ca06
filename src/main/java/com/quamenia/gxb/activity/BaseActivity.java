/*
 * Base for the app's screens. onCreate runs the subclass hooks in a fixed order: content view,
 * post-content setup, view setup, listeners, then data. The activity is registered with
 * ActivityManager until onDestroy, and resume and pause are reported to JPush. One LoadingDialog
 * fragment per activity is shown and hidden through showDialog and dismiss.
 */
package com.quamenia.gxb.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import cn.jpush.android.api.JPushInterface;

import com.quamenia.dialogFragment.LoadingDialog;
import com.quamenia.utils.ActivityManager;

/**
 * activity基类
 */
public abstract class BaseActivity extends FragmentActivity {

	protected LoadingDialog loadingDialog;

	abstract protected void setContentView();
	abstract protected void setAfterContentView();
	abstract protected void initView();
	abstract protected void registerListener();
	abstract protected void dataInit();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An exception from any hook is only printed, so the later hooks are skipped and the
		// screen stays open partly set up.
		try {
			getWindow().setBackgroundDrawable(null);
			loadingDialog = new LoadingDialog();
			ActivityManager.getInstance().pushActivity(this);
			// The no-title feature must be requested before setContentView adds content.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView();
			setAfterContentView();
			initView();
			registerListener();
			dataInit();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void showDialog(){
		try {
			// The isAdded check keeps the same fragment from being added twice.
			// commitAllowingStateLoss avoids the exception a plain commit throws after state has
			// been saved.
			if(!loadingDialog.isAdded()){
				getSupportFragmentManager().beginTransaction().add(loadingDialog,null).commitAllowingStateLoss();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void dismiss(){
		try {
			if(loadingDialog.isAdded()){
					getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		ActivityManager.getInstance().popActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
