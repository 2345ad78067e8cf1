/*
 * Base screen that sets the subclass's layout and writes the activity title into tv_title, which
 * each layout must contain. Clicks on views that use it as listener are routed to onBoClick.
 */
package com.miravo.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miravo.qilibcScmBIP.R;

public abstract class BaseActivity extends Activity implements View.OnClickListener {

	public abstract Integer getContentViewID();

	public abstract void onBoClick(View view);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewID());
		// 标题栏显示界面名称
		((TextView) findViewById(R.id.tv_title)).setText(getTitle());
	}

	@Override
	public void onClick(View view) {
		onBoClick(view);
	}
}
