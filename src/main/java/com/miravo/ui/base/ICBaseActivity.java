/*
 * Base of the scan screens: a barcode confirmed in the barcode field is handed to AnalysisBarCode
 * together with this activity. The activity then gets the outcome through the IAfterBarCode
 * callbacks. A material is shown as labelled fields, a rack as its name and id, and a failure as a
 * tone and a vibration. Each callback clears the scan-in-progress flag that a new scan sets.
 */
package com.miravo.ui.base;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.inter.IAfterBarCode;
import com.miravo.util.PlayerHelper;
import com.miravo.util.ic.AnalysisBarCode;
import com.miravo.util.ic.ShowBillInfoUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scan screen: a barcode entered in its field is parsed, and what the parser hands back is shown.
 */
public abstract class ICBaseActivity extends BaseActivity implements IAfterBarCode {

	public PlayerHelper playerHelper = new PlayerHelper();
	/**
	 * Plays on the notification stream at volume 100; released in onDestroy.
	 */
	private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
	private EditText et_barcode;
	private TextView tv_result;
	private boolean scanBegin;

	@Override
	public Integer getContentViewID() {
		return R.layout.activity_scan;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btn_titleBack).setOnClickListener(this);
		findViewById(R.id.btn_titlescan).setOnClickListener(this);
		tv_result = findViewById(R.id.tv_result);
		et_barcode = findViewById(R.id.et_barcode);
		et_barcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on the field's editor action, such as Enter from a keyboard or scanner.
				// Blank input is ignored, but the action is still consumed by returning true.
				String code = v.getText().toString().trim();
				if (code.length() > 0) {
					setScanBegin(true);
					AnalysisBarCode.analy_BarCode(ICBaseActivity.this, code, true, "");
				}
				return true;
			}
		});
	}

	@Override
	public void onBoClick(View view) {
		if (view.getId() == R.id.btn_titleBack) {
			finish();
		} else if (view.getId() == R.id.btn_titlescan) {
			// The scan button clears the field and focuses it for the next barcode.
			et_barcode.setText("");
			et_barcode.requestFocus();
		}
	}

	@Override
	protected void onDestroy() {
		toneGenerator.release();
		super.onDestroy();
	}

	public EditText getEt_barcode() {
		return et_barcode;
	}

	public void setScanBegin(boolean scanBegin) {
		this.scanBegin = scanBegin;
	}

	@Override
	public void afterMaterial(HashMap<String, String> barCodeMap, List<String> whereFields, String barcode) {
		// Builds the barcode line first, then one "name：value" line per parsed field, then the
		// where-field list in its List toString form, such as [a, b].
		StringBuilder text = new StringBuilder(getString(R.string.txt_barcode)).append("：").append(barcode);
		// the parser may hand on values of other types (a drug code's numbers as Gson parses them)
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) barCodeMap).entrySet()) {
			text.append('\n').append(fieldName(String.valueOf(entry.getKey()))).append("：").append(entry.getValue());
		}
		text.append("\n").append(whereFields);
		tv_result.setText(text);
		setScanBegin(false);
	}

	@Override
	public void afterRack(String pk_rack, String name) {
		tv_result.setText(getString(R.string.txt_hw) + "：" + name + " (" + pk_rack + ")");
		setScanBegin(false);
	}

	@Override
	public void playWarningSoundAndVibrate() {
		// A 300 ms negative tone together with a 300 ms vibration.
		toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 300);
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
		setScanBegin(false);
	}

	/** 显示字段的名称，不在显示字段中的用字段编码 */
	private String fieldName(String field) {
		// showFields and showFieldNames are parallel arrays. The name at the matching index is
		// looked up as a string resource of that name, and used as plain text when no such
		// resource exists. A field not listed keeps its code.
		for (int i = 0; i < ShowBillInfoUtil.showFields.length; i++) {
			if (field.equals(ShowBillInfoUtil.showFields[i])) {
				String name = ShowBillInfoUtil.showFieldNames[i];
				int id = getResources().getIdentifier(name, "string", getPackageName());
				return id == 0 ? name : getString(id);
			}
		}
		return field;
	}
}
