/*
 * Screen that only shows its layout and has empty setup hooks; its two click handlers either close
 * it or replace it with the PartyIntroduction screen.
 */
package com.quamenia.lct.activity;

import android.content.Intent;
import android.view.View;

import com.quamenia.R;
import com.quamenia.gxb.activity.BaseActivity;

public class AddParty extends BaseActivity{

	@Override
	protected void setAfterContentView() {
		
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.add_party);
	}

	@Override
	protected void initView() {
		
	}

	@Override
	protected void registerListener() {
		
	}

	@Override
	protected void dataInit() {
		
	}
	
	public void back(View view){
		finish();
		
	}
	
	public void limit(View view){
		Intent intent = new Intent(this,PartyIntroduction.class);
		startActivity(intent);
		// Finishing after starting the next screen takes this one off the back stack, so going
		// back from PartyIntroduction skips it.
		finish();
	}


}
