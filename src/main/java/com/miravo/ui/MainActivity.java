/*
 * Home screen: hides the title bar's back and scan buttons and sends each of five buttons to its
 * screen. The two stock-in scan screens are opened with scanIsRKFlag set to Y.
 */
package com.miravo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miravo.api.service.JsonWebService;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.BaseActivity;
import com.miravo.ui.homemade.HomeMadeLLSMSCgrkActivity;
import com.miravo.ui.rkgl.CgrkCollectDataActivity;
import com.miravo.ui.sscx.WlxclActivity;
import com.miravo.util.Pfxx;

/** 首页 */
public class MainActivity extends BaseActivity {

	@Override
	public Integer getContentViewID() {
		return R.layout.activity_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btn_titleBack).setVisibility(View.GONE);
		findViewById(R.id.btn_titlescan).setVisibility(View.GONE);
		// The activity itself is the listener; BaseActivity's onClick hands each click on to
		// onBoClick.
		for (int id : new int[] { R.id.btn_wlxcl, R.id.btn_cgrk, R.id.btn_llsms, R.id.btn_setconn, R.id.btn_logout }) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onBoClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_wlxcl) {
			startActivity(new Intent(this, WlxclActivity.class));
		} else if (id == R.id.btn_cgrk) {
			startActivity(new Intent(this, CgrkCollectDataActivity.class).putExtra("scanIsRKFlag", "Y"));
		} else if (id == R.id.btn_llsms) {
			startActivity(new Intent(this, HomeMadeLLSMSCgrkActivity.class).putExtra("scanIsRKFlag", "Y"));
		} else if (id == R.id.btn_setconn) {
			startActivity(new Intent(this, SetConnActivity.class));
		} else if (id == R.id.btn_logout) {
			// A failed logout call is only shown as a toast, and the local logout below runs
			// either way. It clears the login flag and opens LoginActivity with loginOut 1 before
			// this screen finishes.
			try {
				new JsonWebService(this).toLogout();
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			Pfxx.setIs_login(false);
			startActivity(new Intent(this, LoginActivity.class).putExtra("loginOut", 1));
			finish();
		}
	}
}
