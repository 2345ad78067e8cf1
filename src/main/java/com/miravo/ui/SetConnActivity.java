/*
 * Settings screen: restores saved connection options into its controls and fills the tenant
 * spinner from the cached login answer. The organization and warehouse spinners are filled from
 * the local tables. Download refreshes organizations, then warehouses, from the cloud. Confirm
 * saves the chosen tenant, organization and warehouse and opens the home screen. Each action first
 * writes the check boxes and addresses back to the preferences, confirm only after its checks
 * pass.
 */
package com.miravo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.miravo.api.service.JsonWebService;
import com.miravo.db.DBCrud;
import com.miravo.db.DataMagDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.BaseActivity;
import com.miravo.util.CacheUtils;
import com.miravo.util.DownLoadData;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;
import com.miravo.vo.DataManagerVO;
import com.miravo.vo.LoginBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 设置：租户、组织、仓库、记住登录、语音播报、私有云网关及单点登录地址
 */
public class SetConnActivity extends BaseActivity {

	private Spinner sp_tenant;
	private Spinner sp_org;
	private Spinner sp_stordoc;
	private CheckBox cb_remember;
	private CheckBox cb_yybb;
	private CheckBox cb_private;
	private EditText et_gateway;
	private EditText et_loginurl;
	/**
	 * Parallel to the tenant spinner's names: position i of the spinner is tenant
	 * tenantIds.get(i).
	 */
	private final List<String> tenantIds = new ArrayList<String>();
	/**
	 * Rows behind the organization and warehouse spinners, each map holding id and name, in the
	 * same order as the spinner items. They are replaced whenever the spinners are refilled.
	 */
	private List<HashMap<String, String>> orgs = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> stordocs = new ArrayList<HashMap<String, String>>();

	@Override
	public Integer getContentViewID() {
		return R.layout.activity_setconn;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btn_titleBack).setOnClickListener(this);
		findViewById(R.id.btn_titlescan).setVisibility(View.GONE);
		for (int id : new int[] { R.id.btn_download, R.id.btn_testconn, R.id.btn_sso, R.id.btn_confirm }) {
			findViewById(id).setOnClickListener(this);
		}
		sp_tenant = findViewById(R.id.sp_tenant);
		sp_org = findViewById(R.id.sp_org);
		sp_stordoc = findViewById(R.id.sp_stordoc);
		cb_remember = findViewById(R.id.cb_remember);
		cb_yybb = findViewById(R.id.cb_yybb);
		cb_private = findViewById(R.id.cb_private);
		et_gateway = findViewById(R.id.et_gateway);
		et_loginurl = findViewById(R.id.et_loginurl);

		cb_remember.setChecked(SharedPreferenceUtil.getBooleanData("isChecked"));
		cb_yybb.setChecked(SharedPreferenceUtil.getBooleanData("yybbCheck"));
		cb_private.setChecked(SharedPreferenceUtil.getBooleanData("isPrivateCloud"));
		et_gateway.setText(SharedPreferenceUtil.getStringData("gatewayUrl"));
		et_loginurl.setText(SharedPreferenceUtil.getStringData("loginurl"));

		List<String> tenantNames = new ArrayList<String>();
		// The login answer cached as VERSION_UPDATA supplies the tenants. With no cache or no
		// tenant list, both lists stay empty and the spinner has no items.
		LoginBean user = (LoginBean) CacheUtils.readObject(this, CacheUtils.VERSION_UPDATA);
		if (user != null && user.getData() != null && user.getData().getTenantList() != null) {
			for (LoginBean.DataBean.TenantListBean tenant : user.getData().getTenantList()) {
				tenantIds.add(tenant.getTenantId());
				tenantNames.add(tenant.getTenantName());
			}
		}
		sp_tenant.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tenantNames));
		// A saved tenantId that is not in the list gives -1, which select ignores, leaving the
		// spinner on its first item.
		select(sp_tenant, tenantIds.indexOf(SharedPreferenceUtil.getStringData("tenantId")));
		// Changing the organization reloads the warehouses that belong to it.
		sp_org.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				loadStordocs();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Fills the organization spinner, which in turn fills the warehouse spinner.
		loadOrgs();
	}

	@Override
	public void onBoClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_titleBack) {
			finish();
		} else if (id == R.id.btn_download) {
			// Saved before the tenant check, so the connection settings are kept even when no
			// tenant is chosen.
			saveConnection();
			if (ValueFormat.isNull(selectedTenant())) {
				Toast.makeText(this, R.string.msg_qxzzhzzck, Toast.LENGTH_SHORT).show();
				return;
			}
			// The chosen tenant is saved before either download starts.
			SharedPreferenceUtil.SaveData("tenantId", selectedTenant());
			// Organizations (101) download first, and warehouses (103) only when that succeeded.
			// err is null on success, so one toast shows either success or the first error.
			String err = download(101);
			if (ValueFormat.isNull(err)) {
				err = download(103);
			}
			Toast.makeText(this, ValueFormat.isNull(err) ? getString(R.string.msg_xzcg) : err, Toast.LENGTH_SHORT).show();
			// Refills both spinners from the freshly downloaded tables.
			loadOrgs();
		} else if (id == R.id.btn_testconn) {
			saveConnection();
			try {
				// Tests the connection with the gateway address typed in the field, which was
				// saved just before.
				new JsonWebService(this).toConnect(et_gateway.getText().toString());
				Toast.makeText(this, R.string.msg_ljcg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.btn_sso) {
			saveConnection();
			startActivity(new Intent(this, LoginSSOActivity.class));
		} else if (id == R.id.btn_confirm) {
			HashMap<String, String> org = selected(sp_org, orgs);
			HashMap<String, String> stordoc = selected(sp_stordoc, stordocs);
			// Confirm needs all three choices; if any is missing, nothing is saved, not even the
			// connection settings.
			if (ValueFormat.isNull(selectedTenant()) || org == null || stordoc == null) {
				Toast.makeText(this, R.string.msg_qxzzhzzck, Toast.LENGTH_SHORT).show();
				return;
			}
			saveConnection();
			SharedPreferenceUtil.SaveData("tenantId", selectedTenant());
			SharedPreferenceUtil.SaveData("orgId", org.get("id"));
			SharedPreferenceUtil.SaveData("orgName", org.get("name"));
			// The warehouse id goes to Pfxx, while tenant and organization go straight to the
			// preferences.
			Pfxx.setPk_stordoc(stordoc.get("id"));
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	/** 记住登录、语音播报、私有云网关和单点登录地址 */
	private void saveConnection() {
		SharedPreferenceUtil.SaveData("isChecked", cb_remember.isChecked());
		SharedPreferenceUtil.SaveData("yybbCheck", cb_yybb.isChecked());
		SharedPreferenceUtil.SaveData("isPrivateCloud", cb_private.isChecked());
		SharedPreferenceUtil.SaveData("gatewayUrl", et_gateway.getText().toString().trim());
		SharedPreferenceUtil.SaveData("loginurl", et_loginurl.getText().toString().trim());
		// Pfxx.initPfxx runs only after all five values are written.
		Pfxx.initPfxx(this, true);
	}

	/**
	 * Clears the manager's local table, then downloads its rows with an empty condition and
	 * loading false. Returns null on success or the error text.
	 */
	private String download(int idata) {
		DataManagerVO manag = DataMagDBCrud.getDataManager(this, idata);
		// A table name cannot be a bound parameter, so it is concatenated; for 101 this empties
		// mapp_org_stockorg.
		DBCrud.execSql(this, "delete from " + manag.getIdatatable());
		return DownLoadData.doDataDown(this, manag, new JSONObject(), false);
	}

	private String selectedTenant() {
		int position = sp_tenant.getSelectedItemPosition();
		// Gives null when nothing is selected or the spinner has no tenants.
		return position < 0 || position >= tenantIds.size() ? null : tenantIds.get(position);
	}

	private void loadOrgs() {
		orgs = DBCrud.select(this, "select id,name from mapp_org_stockorg order by code");
		sp_org.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names(orgs)));
		// Prefers the saved orgId; indexOf falls back to 0, the first row, when that id is absent.
		select(sp_org, indexOf(orgs, SharedPreferenceUtil.getStringData("orgId")));
		loadStordocs();
	}

	private void loadStordocs() {
		HashMap<String, String> org = selected(sp_org, orgs);
		// With no organization selected, the query compares org_id with the empty string instead
		// of an organization's id.
		stordocs = DBCrud.select(this, "select id,name from mapp_bd_stordoc where org_id = ? order by code",
				org == null ? "" : org.get("id"));
		sp_stordoc.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names(stordocs)));
		// Keeps the warehouse saved in Pfxx selected when this organization has it, otherwise the
		// first one.
		select(sp_stordoc, indexOf(stordocs, Pfxx.getPk_stordoc()));
	}

	private static List<String> names(List<HashMap<String, String>> rows) {
		List<String> names = new ArrayList<String>();
		for (HashMap<String, String> row : rows) {
			names.add(row.get("name"));
		}
		return names;
	}

	/**
	 * Gives the position of the row whose id equals id, or 0 when none does. For ids [A, B], B
	 * gives 1 and C gives 0. On an empty list, 0 is out of range and select leaves the spinner
	 * alone.
	 */
	private static int indexOf(List<HashMap<String, String>> rows, String id) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).get("id").equals(id)) {
				return i;
			}
		}
		return 0;
	}

	private static void select(Spinner spinner, int position) {
		// Out-of-range positions, such as -1 for an unknown tenant or 0 on an empty spinner, are
		// ignored.
		if (position >= 0 && position < spinner.getCount()) {
			spinner.setSelection(position);
		}
	}

	private static HashMap<String, String> selected(Spinner spinner, List<HashMap<String, String>> rows) {
		int position = spinner.getSelectedItemPosition();
		// Gives null when nothing is selected, or when the position is past the end of rows.
		return position < 0 || position >= rows.size() ? null : rows.get(position);
	}
}
