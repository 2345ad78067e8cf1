package com.miravo.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class BaseActivity extends Activity implements View.OnClickListener {

	public abstract Integer getContentViewID();

	public abstract void onBoClick(View view);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewID());
	}

	@Override
	public void onClick(View view) {
		onBoClick(view);
	}
}
